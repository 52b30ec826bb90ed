/*
 * Places a calendar event on one day split into 15-minute segments, numbered 0 to 96. getTimeSpan
 * compares the event's start and finish with the given day to pick a segment range and builds a
 * TimeSpan from it. The setters clamp values into that range and keep the start segment below the
 * end segment.
 */
package com.evremex.maintenance.dataclasses.calendar;

import java.util.Calendar;
import java.util.Date;

public class TimeSpan {

    private CalendarEvent mEvent;
    private int mStartSegment;
    private int mEndSegment;
    private boolean mIsStartOnly;

    public TimeSpan(int startSegment, int endSegment, boolean isStartOnly, CalendarEvent event) {
        mStartSegment = startSegment;
        mEndSegment = endSegment;
        mIsStartOnly = isStartOnly;
        mEvent = event;
    }

    /**
     * The startSegment and endSegment arguments are overwritten on every path, so their passed
     * values never reach the result. event.getStartDate() must not be null.
     */
    public static TimeSpan getTimeSpan(CalendarEvent event, int startSegment, int endSegment, Calendar dayCalendar) {

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.clear();
        startCalendar.setTime(event.getStartDate());

        boolean isStartOnly = false;
        Calendar finishCalendar;
        boolean endsDayAfter;
        boolean startsDayBefore;
        boolean startsOnDate;
        boolean startsOnTime;

        // With no finish date the span is start-only: the end stays -1 and the start is worked out
        // from the time of day below.
        if (event.getFinishDate() == null) {
            isStartOnly = true;
            startSegment = -1;
            endSegment = -1;
        } else {
            finishCalendar = Calendar.getInstance();
            finishCalendar.clear();
            finishCalendar.setTime(event.getFinishDate());

            //means finishDay > dayCalendar, or finishYear > dayCalendar year
            endsDayAfter = ((dayCalendar.get(Calendar.DAY_OF_YEAR) < finishCalendar.get(Calendar.DAY_OF_YEAR)) && (dayCalendar.get(Calendar.YEAR) == finishCalendar.get(Calendar.YEAR)) ||
                    (dayCalendar.get(Calendar.YEAR) < finishCalendar.get(Calendar.YEAR)));
            // True when the given day comes after the start day within the same year, or falls in
            // a later year.
            startsDayBefore = ((dayCalendar.get(Calendar.DAY_OF_YEAR) > startCalendar.get(Calendar.DAY_OF_YEAR)) && (dayCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR)) ||
                    (dayCalendar.get(Calendar.YEAR) > startCalendar.get(Calendar.YEAR)));
            startsOnDate = (dayCalendar.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR)) && (dayCalendar.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR));
            // True when the event starts exactly at 00:00; together with startsOnDate, this counts
            // a start at midnight of this day as covering the day from its beginning.
            startsOnTime = (startCalendar.get(Calendar.HOUR_OF_DAY) == 0 && startCalendar.get(Calendar.MINUTE) == 0);

            if (endsDayAfter && (startsDayBefore || (startsOnDate && startsOnTime))) { // ends after this day and started before it or at midnight of it: covers the whole day
                startSegment = 0;
                endSegment = 24 * 4; //24 hour * 4 segments per hour (15 minutes per segment)
            } else {
                // Partial coverage: an end past this day pins the end at 96, and a start before
                // this day pins the start at 0. Otherwise -1 marks the value to be computed from
                // the clock.
                if (endsDayAfter) {
                    endSegment = 24 * 4; //24 hour * 4 segments per hour (15 minutes per segment)
                } else {
                    endSegment = -1;
                }

                if (startsDayBefore) {
                    startSegment = 0;
                } else {
                    startSegment = -1;
                }
            }

            // if endSegment == -1, then the end date & time is within this day, need to calculate the segment based on the finishCalendar
            if (endSegment == -1) {
                // Integer division rounds down to a whole segment; for example, a finish at 17:50
                // gives 17 * 4 + 50 / 15 = 68 + 3 = 71.
                endSegment = finishCalendar.get(Calendar.HOUR_OF_DAY) * 4 + finishCalendar.get(Calendar.MINUTE)/15;
            }
        }

        // if startSegment == -1, then the start date & time is within this day, need to calculate the segment based on the startCalendar
        if (startSegment == -1) {
            // For example, a start at 9:40 gives 9 * 4 + 40 / 15 = 36 + 2 = 38.
            startSegment = startCalendar.get(Calendar.HOUR_OF_DAY) * 4 + startCalendar.get(Calendar.MINUTE)/15;
        }

        return new TimeSpan(startSegment, endSegment, isStartOnly, event);
    }

    public int getStartSegment() {
        return mStartSegment;
    }

    /**
     * The checks run in order: below 0 becomes 0 and above 96 becomes 96. Only after that is a
     * value at or past the end moved to end - 1; for example, with end 40, setting 45 gives 39. A
     * value of 100 becomes 96 even when the end is 96, because the earlier branch is taken.
     */
    public void setStartSegment(int startSegment) {
        if (startSegment < 0){
            mStartSegment = 0;
        } else if (startSegment > (24 * 4)){
            mStartSegment = (24 * 4);
        } else if (startSegment >= mEndSegment){
            mStartSegment = mEndSegment - 1;
        } else {
            mStartSegment = startSegment;
        }
    }

    public int getEndSegment() {
        return mEndSegment;
    }

    /**
     * The checks run in order: above 96 becomes 96, below 0 becomes 0, then a value at or before
     * the start becomes start + 1; for example, with start 40, setting 30 gives 41.
     */
    public void setEndSegment(int endSegment) {
        if (endSegment > (24 * 4)){
            mEndSegment = (24 * 4);
        } else if (endSegment < 0){
            mEndSegment = 0;
        } else if (endSegment <= mStartSegment){
            mEndSegment = mStartSegment + 1;
        } else {
            mEndSegment = endSegment;
        }
    }

    public boolean isStartOnly(){
        return mIsStartOnly;
    }

    public void setIsStartOnly(boolean isStartOnly) {
        mIsStartOnly = isStartOnly;
    }

    public CalendarEvent getEvent() {
        return mEvent;
    }

    public void setEvent(CalendarEvent event) {
        mEvent = event;
    }

}
