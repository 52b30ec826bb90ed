/*
 * Groups the WorkOrderLatLng entries recorded for one named user, kept in insertion order in an
 * ArrayList.
 */
package com.evremex.maintenance.maps;

import java.util.ArrayList;

//************************************************************************************
/**
 * Container class for lat/lng list of workorders for a particular user
 *
 */
public class WorkOrderMobileLocation 
{
    //********************************************************************************
    private String mName;
    //********************************************************************************
    private ArrayList<WorkOrderLatLng> mWorkOrderLatLngList;
    //********************************************************************************
    public WorkOrderMobileLocation()
    {
        // Starts with an empty list, so addWorkOrderLatLng works right after construction.
        mWorkOrderLatLngList = new ArrayList<WorkOrderLatLng>();
    }
    //********************************************************************************
    public String getName() {
        // Null until setName is called.
        return mName;
    }
    //********************************************************************************
    public void setName(String name) {
        mName = name;
    }
    //********************************************************************************
    public ArrayList<WorkOrderLatLng> getWorkOrderLatLngs() {
        // Returns the live list, so entries added through it or through addWorkOrderLatLng are
        // seen by both.
        return mWorkOrderLatLngList;
    }
    //********************************************************************************
    public void setWorkOrderLatLngs(ArrayList<WorkOrderLatLng> workOrderLatLngList) {
        // Replaces the list with the caller's reference; passing null makes later
        // addWorkOrderLatLng calls throw NullPointerException.
        mWorkOrderLatLngList = workOrderLatLngList;
    }
    //********************************************************************************
    public void addWorkOrderLatLng(WorkOrderLatLng workOrderLatLng) {
        // Appends without checking for duplicates or null, so the same entry can appear more than
        // once.
        mWorkOrderLatLngList.add(workOrderLatLng);
    }    
    //********************************************************************************
        
}
//************************************************************************************
//################################################################################
//************************************************************************************
