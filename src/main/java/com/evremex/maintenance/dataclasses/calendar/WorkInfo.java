package com.evremex.maintenance.dataclasses.calendar;

/**
 * A label and value pair shown with a scheduled work item.
 */
public class WorkInfo {

    private String mLabel;
    private String mValue;

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
