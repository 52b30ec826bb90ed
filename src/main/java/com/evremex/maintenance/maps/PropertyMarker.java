/*
 * Holds one map marker for a property: its position, title and snippet, address, property code,
 * and the work order ids gathered at that location. The static Projection lists the columns to
 * request when reading property and work order rows for markers, including the WorkOrderFilter
 * aliases and the qualified workorder._id. Beyond what the constructor sets, a marker carries a
 * distance, a list position, an index label and a new-location flag, which callers fill in
 * afterwards through the setters. Every field is reached only through plain getters and setters
 * with no checks, so null values are stored as given.
 */
package com.evremex.maintenance.maps;

import com.google.android.gms.maps.model.LatLng;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;

import java.util.ArrayList;

//************************************************************************************
/**
 * Data class used to load and store a Property Lat/Lng
 * values from the local phone database.
 *
 */
public class PropertyMarker
{
    //********************************************************************************
	public static String[] Projection = {   "code",
                                            "unitOrig",
                                            "address1",
                                            "address2",
                                            "address3",
                                            "address4",
                                            "city",
                                            "state",
                                            "zipCode",
                                            "workorder._id",                                            
		                                    WorkOrderFilter.PROPERTY_ALIAS,
                                            WorkOrderFilter.UNIT_ALIAS,
                                    	    WorkOrderFilter.STATUS_ALIAS,
                                    	    WorkOrderFilter.CATEGORY_ALIAS,
                                    	    WorkOrderFilter.PRIORITY_ALIAS,
                                            "country",
    										"propertyCodeNew",
    	                                    "propertyCodeOrig",
    	                                    "unitNew"};
    //********************************************************************************
    private LatLng mLatLng;
    //********************************************************************************
    private String mTitle;
    //********************************************************************************
    private String mSnippet;
    //********************************************************************************
    private String mPropCode;
    //********************************************************************************
    private String mAddress;
    //********************************************************************************
    private double mDistance;
    //********************************************************************************
    private ArrayList<Long> mWorkOrderCodes;
    //********************************************************************************
    private int mPosition;
    //********************************************************************************
    private String mIndexLabel;
    //********************************************************************************
    private boolean mNewLocation;
    //********************************************************************************
    public PropertyMarker(LatLng latLng, String title, String snippet, ArrayList<Long> workOrderCode, String propCode, String address)
    {
        // The constructor goes through the setters, so each field starts with exactly the argument
        // given. Position is left at 0 and the index label at null until they are set.
        setLatLng(latLng);
        setTitle(title);
        setSnippet(snippet);
        setWorkOrderCodes(workOrderCode);
        setPropCode(propCode);
        setAddress(address);
        // Distance starts at 0 and stays there until a caller computes one and calls setDistance.
        setDistance(0);
        // New markers start flagged as not new; callers must call setIsNewLocation(true)
        // themselves.
        setIsNewLocation(false);
    }
    //********************************************************************************
    public ArrayList<Long> getWorkOrderCodes() {
        // Returns the stored list itself, so changes a caller makes to it show up in this marker.
        return mWorkOrderCodes;
    }
    //********************************************************************************
    public void setWorkOrderCodes(ArrayList<Long> workOrderCodes) {
        // Keeps the reference it is given without copying, so the caller and this marker share one
        // list.
        mWorkOrderCodes = workOrderCodes;
    }
    //********************************************************************************
    public LatLng getLatLng() {
        return mLatLng;
    }
    //********************************************************************************
    public void setLatLng(LatLng latLng) {
        // Stored as given; a null LatLng is accepted here.
        mLatLng = latLng;
    }
    //********************************************************************************
    public String getTitle() {
        return mTitle;
    }
    //********************************************************************************
    public void setTitle(String title) {
        mTitle = title;
    }
    //********************************************************************************
    public String getSnippet() {
        return mSnippet;
    }
    //********************************************************************************
    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }
    //********************************************************************************
    public String getPropCode() {
        return mPropCode;
    }
    //********************************************************************************
    public void setPropCode(String propCode) {
        // The property code is kept apart from the display title, which the constructor takes as
        // its own argument.
        mPropCode = propCode;
    }
    //********************************************************************************
    public String getAddress() {
        return mAddress;
    }
    //********************************************************************************
    public void setAddress(String address) {
        mAddress = address;
    }
    //********************************************************************************
    public double getDistance() {
        // Carries no unit of its own; it is whatever value the last setDistance call stored, 0 by
        // default.
        return mDistance;
    }
    //********************************************************************************
    public void setDistance(double distance) {
        // No range check, so negative values are stored as they are.
        mDistance = distance;
    }
    //********************************************************************************
    public String getIndexLabel() {
        // Null until setIndexLabel is called, since the constructor does not set it.
        return mIndexLabel;
    }
    //********************************************************************************
    public void setIndexLabel(String indexLabel) {
        mIndexLabel = indexLabel;
    }
    //********************************************************************************
    public int getPosition() {
        // Defaults to 0 when never set, which cannot be told apart from an explicit position of 0.
        return mPosition;
    }
    //********************************************************************************
    public void setPosition(int position) {
        mPosition = position;
    }
    //********************************************************************************
    public boolean getIsNewLocation() {
        // False unless setIsNewLocation(true) was called after construction.
        return mNewLocation;
    }
    //********************************************************************************
    public void setIsNewLocation(boolean newLocation) {
        mNewLocation = newLocation;
    }
    //********************************************************************************
}
//************************************************************************************
//################################################################################
//************************************************************************************
