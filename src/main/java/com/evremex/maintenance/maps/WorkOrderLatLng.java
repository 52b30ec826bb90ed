/*
 * Pairs one work order coordinate with the map objects drawn for it, a Marker and a Polyline, plus
 * an optional timestamp. Only the coordinate is set at construction; the marker, polyline and
 * timestamp stay null until a caller attaches them.
 */
package com.evremex.maintenance.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.Date;

//************************************************************************************
/**
 * Container class for a single work order lat/lng with its map marker and polyline.
 *
 */
public class WorkOrderLatLng
{
    //********************************************************************************
    private LatLng mLatLng;
    //********************************************************************************
    private Marker mMarker;
    //********************************************************************************
    private Polyline mPolyline;
    //********************************************************************************
    private Date mTimestamp;
    //********************************************************************************
    public WorkOrderLatLng(LatLng latlng)
    {
        // Goes through setLatLng, so the coordinate is stored exactly as passed, null included.
        setLatLng(latlng);
    }
    //********************************************************************************
    public Date getTimestamp() {
        // Null unless setTimestamp was called.
        return mTimestamp;
    }
    //********************************************************************************
    public void setTimestamp(Date timestamp) {
        // Accepts null, which puts the entry back to having no time.
        mTimestamp = timestamp;
    }
    //********************************************************************************
    public LatLng getLatLng() {
        return mLatLng;
    }
    //********************************************************************************
    public void setLatLng(LatLng latlng) {
        mLatLng = latlng;
    }
    //********************************************************************************
    public Marker getMarker() {
        // Null until setMarker attaches one, so callers should check it before use.
        return mMarker;
    }
    //********************************************************************************
    public void setMarker(Marker marker) {
        // Only the reference is kept; removing the marker from the map does not clear this field.
        mMarker = marker;
    }
    //********************************************************************************
    public Polyline getPolyline() {
        // Null until setPolyline is called.
        return mPolyline;
    }
    //********************************************************************************
    public void setPolyline(Polyline polyline) {
        // Replacing the polyline here does not remove the previous one from the map; only the
        // reference changes.
        mPolyline = polyline;
    }
    //********************************************************************************
}
//************************************************************************************
//################################################################################
//************************************************************************************
