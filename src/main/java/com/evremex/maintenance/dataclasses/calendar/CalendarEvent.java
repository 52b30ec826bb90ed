/*
 * Holds one calendar entry: ids, title, work type, employee, start and finish dates, a work info
 * list, color, opacity and an editable flag. Projection is a column list for queries over
 * workorder and timelog rows. It folds the new, original, actual and scheduled date and time
 * columns into four values: startDate, startTime, finishDate and finishTime. No method here reads
 * a cursor; values arrive through the full constructor or the setters.
 */
package com.evremex.maintenance.dataclasses.calendar;

import android.content.Context;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Date;

public class CalendarEvent {

    /**
     * For each of the four values, NULLIF turns -1 into NULL, and the first non-null value wins in
     * the order actual new, scheduled new, actual orig, scheduled orig. For example,
     * actualStartDateNew = -1 with scheduledStartDateNew = 20 gives startDate 20; when all four
     * are -1 the result is NULL.
     */
    public final static String[] Projection = {
            "workorder._id",
            "code",
            "syncState",
            "timelog._id",
            "woDetailId",
            "employeeCode",
            "IFNULL" +
                    "("    +
                    "IFNULL(NULLIF(actualStartDateNew, -1),"   +
                    "NULLIF(scheduledStartDateNew, -1))" +
                    " , " +
                    "IFNULL(NULLIF(actualStartDateOrig, -1),"   +
                    "NULLIF(scheduledStartDateOrig, -1))" +
                    ") AS startDate",
            "IFNULL" +
                    "("    +
                    "IFNULL(NULLIF(actualStartTimeNew, -1),"   +
                    "NULLIF(scheduledStartTimeNew, -1))" +
                    " , " +
                    "IFNULL(NULLIF(actualStartTimeOrig, -1),"   +
                    "NULLIF(scheduledStartTimeOrig, -1))" +
                    ") AS startTime",
            "IFNULL" +
                    "("    +
                    "IFNULL(NULLIF(actualFinishDateNew, -1),"   +
                    "NULLIF(scheduledFinishDateNew, -1))" +
                    " , " +
                    "IFNULL(NULLIF(actualFinishDateOrig, -1),"   +
                    "NULLIF(scheduledFinishDateOrig, -1))" +
                    ") AS finishDate",
            "IFNULL" +
                    "("    +
                    "IFNULL(NULLIF(actualFinishTimeNew, -1),"   +
                    "NULLIF(scheduledFinishTimeNew, -1))" +
                    " , " +
                    "IFNULL(NULLIF(actualFinishTimeOrig, -1),"   +
                    "NULLIF(scheduledFinishTimeOrig, -1))" +
                    ") AS finishTime"};

    private long mId;
    private String mTitle;
    /**
     * No constructor sets this or mSecondaryColumnId; both stay 0 until their setters are called.
     */
    private long mColumnId;
    private long mSecondaryId;
    private long mSecondaryColumnId;
    /**
     * The full constructor sets this to null; only setPropertyCode gives it a value.
     */
    private String mPropertyCode;

    private Common.WorkTypeEnum mWorkType;
    private Employee mEmployee;
    private Date mStartDate;
    private Date mFinishDate;
    private ArrayList<WorkInfo> mWorkInfoList;
    private Common.PriorityDrawableColorEnum mEventColorEnum;
    private float mAlpha;
    private boolean mIsEditable;

    /**
     * Leaves every field at its Java default: objects null, numbers 0, alpha 0.0f and editable
     * false.
     */
    public CalendarEvent (){}

    /**
     * Stores the given work info list reference as is, and the dates and employee too, so later
     * changes made through those references show up here.
     */
    public CalendarEvent(String title,
                         long id,
                         long secondaryId,
                         Common.WorkTypeEnum workType,
                         Employee employee,
                         Date startDate,
                         Date finishDate,
                         ArrayList<WorkInfo> workInfoList,
                         Common.PriorityDrawableColorEnum priorityEnum,
                         float alpha,
                         boolean isEditable){
        mTitle = title;
        mId = id;
        mSecondaryId = secondaryId;
        mWorkType = workType;
        mEmployee = employee;
        mStartDate = startDate;
        mFinishDate = finishDate;
        mWorkInfoList = workInfoList;
        mEventColorEnum = priorityEnum;
        mAlpha = alpha;
        mIsEditable = isEditable;
        mPropertyCode = null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getColumnId() {

        return mColumnId;
    }

    public void setColumnId(long columnId) {
        mColumnId = columnId;
    }

    public long getSecondaryId() {
        return mSecondaryId;
    }

    public void setSecondaryId(long secondaryId) {
        mSecondaryId = secondaryId;
    }

    /**
     * Positive ids print as plain numbers. Negative ids go through the new_wo_hdr_short format
     * with their absolute value, so -7 is formatted with 7. Zero prints as "0".
     */
    public String displaySecondaryId(Context context) {
        if (mSecondaryId > 0){
            return Long.toString(mSecondaryId);
        } else if (mSecondaryId < 0){
            return context.getResources().getString(R.string.new_wo_hdr_short, Math.abs(mSecondaryId));
        }else{
            return Integer.toString(0);
        }
    }

    public long getSecondaryColumnId() {
        return mSecondaryColumnId;
    }

    public void setSecondaryColumnId(long secondaryColumnId) {
        this.mSecondaryColumnId = secondaryColumnId;
    }

    public String getPropertyCode() {
        return mPropertyCode;
    }

    public void setPropertyCode(String mPropertyCode) {
        this.mPropertyCode = mPropertyCode;
    }

    public Common.WorkTypeEnum getWorkType() {
        return mWorkType;
    }

    public void setWorkType(Common.WorkTypeEnum workType) {
        this.mWorkType = workType;
    }

    public Employee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(Employee employee) {
        this.mEmployee = employee;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        this.mStartDate = startDate;
    }

    public Date getFinishDate() {
        return mFinishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.mFinishDate = finishDate;
    }

    public ArrayList<WorkInfo> getWorkInfoList() {
        return mWorkInfoList;
    }

    public void setWorkInfoList(ArrayList<WorkInfo> workInfoList) {
        mWorkInfoList = workInfoList;
    }

    public Common.PriorityDrawableColorEnum getEventColorEnum() {
        return mEventColorEnum;
    }

    public void setEventColorEnum(Common.PriorityDrawableColorEnum eventColorEnum) {
        this.mEventColorEnum = eventColorEnum;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * Getter for the flag set by the full constructor or setIsEditable.
     */
    public boolean getIsEditable() {
        return mIsEditable;
    }

    public void setIsEditable(boolean isEditable) {
        mIsEditable = isEditable;
    }

}
