/*
 * Pairs one employee with that employee's calendar events. It starts with no employee and an empty
 * event list.
 */
package com.evremex.maintenance.dataclasses.calendar;

import com.evremex.maintenance.dataclasses.setup.Employee;

import java.util.ArrayList;

public class EmployeeSchedule {

    private Employee mEmployee;
    private ArrayList<CalendarEvent> mEventList;

    /**
     * The list is set through setEventList, so getEventList never returns null unless null is set
     * later.
     */
    public EmployeeSchedule() {
        mEmployee = null;
        setEventList(new ArrayList<CalendarEvent>());
    }

    public Employee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(Employee employee) {
        this.mEmployee = employee;
    }

    public ArrayList<CalendarEvent> getEventList() {
        return mEventList;
    }

    public void setEventList(ArrayList<CalendarEvent> eventList) {
        this.mEventList = eventList;
    }
}
