/*
 * Holds a work item: its id, code, assigned employee, work type, scheduled date and time, and a
 * list of work info entries.
 */
package com.evremex.maintenance.dataclasses.calendar;

import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Date;

public class Work {

    private long mId;
    private String mCode;
    private Employee mEmployee;
    private Common.WorkTypeEnum mWorkType;
    private Date mScheduledDateTime;

    private ArrayList<WorkInfo> mWorkInfoList;

    /**
     * Defaults: id 0, an empty code, a null employee, work type and schedule, and an empty work
     * info list, so getWorkInfoList returns a usable list until setWorkInfoList replaces it.
     */
    public Work() {
        mId = 0;
        mCode = "";
        mEmployee = null;
        mWorkType = null;
        mScheduledDateTime = null;
        mWorkInfoList = new ArrayList<>();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public Employee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(Employee employee) {
        this.mEmployee = employee;
    }

    public Common.WorkTypeEnum getWorkType() {
        return mWorkType;
    }

    public void setWorkType(Common.WorkTypeEnum workType) {
        this.mWorkType = workType;
    }

    public Date getScheduledDateTime() {
        return mScheduledDateTime;
    }

    public void setScheduledDateTime(Date scheduledDateTime) {
        this.mScheduledDateTime = scheduledDateTime;
    }

    public ArrayList<WorkInfo> getWorkInfoList() {
        return mWorkInfoList;
    }

    public void setWorkInfoList(ArrayList<WorkInfo> workInfoList){
        this.mWorkInfoList = workInfoList;
    }

}
