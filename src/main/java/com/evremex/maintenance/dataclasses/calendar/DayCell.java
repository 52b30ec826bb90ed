/*
 * Holds one day in a calendar grid: year, month and day, the color used for the day number, a
 * today flag, and the events on that day. Only the event list can be replaced after construction.
 */
package com.evremex.maintenance.dataclasses.calendar;

import java.util.ArrayList;

public class DayCell {

    private int mYear;
    private int mMonth;
    private int mDay;
    private int mNumberColor;
    private boolean mIsToday;

    private ArrayList<CalendarEvent> mEventList;

    /**
     * Same as the five-argument constructor with isToday false; both start with an empty, non-null
     * event list.
     */
    public DayCell(int year, int month, int day, int numberColor){
        mYear = year;
        mMonth = month;
        mDay = day;
        mNumberColor = numberColor;
        mEventList = new ArrayList<>();
        mIsToday = false;
    }

    public DayCell(int year, int month, int day, int numberColor, boolean isToday){
        mYear = year;
        mMonth = month;
        mDay = day;
        mNumberColor = numberColor;
        mEventList = new ArrayList<>();
        mIsToday = isToday;
    }

    public int getYear(){
        return mYear;
    }

    public int getMonth(){
        return mMonth;
    }

    public int getDay(){
        return mDay;
    }

    public int getColor(){
        return mNumberColor;
    }

    public ArrayList<CalendarEvent> getEventList(){
        return mEventList;
    }

    public void setEventList(ArrayList<CalendarEvent> list){
        mEventList = list;
    }

    public boolean getIsToday(){
        return mIsToday;
    }
}
