/*
 * Builds a month grid of day cells and fills each cell with the calendar events that fall on it,
 * running the work in the background as an AsyncTaskLoader. A static helper lays out the grid:
 * trailing days of the previous month, every day of the chosen month, then leading days of the
 * next month to finish the last week. The background load takes its date span from the first and
 * last cells of the list passed in. It refreshes the application's cached PPM task and inspection
 * list when needed and merges that list with the filtered time logs into a table keyed by day. It
 * then writes each day's events into the matching cell in place and delivers that same list, which
 * is kept for later starts.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.calendar.CalendarEvent;
import com.evremex.maintenance.dataclasses.calendar.DayCell;
import com.evremex.maintenance.dataclasses.calendar.Work;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderRetrieveWorkWS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

public class EventByMonthLoader extends AsyncTaskLoader<ArrayList<DayCell>> {
    public static final String LOG_TAG = "com.evremex.maintenance.loader.EventByMonthLoader";
    /**
     * Created with the no-argument constructor while the loader is being built, so it posts to
     * that thread's looper; postMessage relies on it to show toasts from the background load.
     */
    final Handler mHandler = new Handler();
    /**
     * Month lengths for a non-leap year, indexed by zero-based month. February's extra leap-year
     * day is added separately wherever February is used.
     */
    private static final int[] mDaysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private Global mApplication;
    /**
     * Set after each background run, whether it failed or not; onStartLoading then delivers the
     * cached cells instead of loading again.
     */
    private boolean attemptedLoad;
    private WorkOrderFilter mAppliedFilter;
    /**
     * Grid cells supplied by the caller; the load reads its date range from the first and last
     * entries, adds events to these same objects and returns this list as the result.
     */
    private ArrayList<DayCell> mDayCells = null;
    private String mWorkErrorMessage;

    /**
     * A null filter is replaced by a default WorkOrderFilter, so mAppliedFilter is never null when
     * time logs are queried.
     */
    public EventByMonthLoader(Context context, WorkOrderFilter workOrderFilterArg, Global applicationArg, ArrayList<DayCell> dayCellListArg) {
        super(context);
        mApplication = applicationArg;
        if (workOrderFilterArg == null) {
            mAppliedFilter = new WorkOrderFilter();
        } else {
            mAppliedFilter = workOrderFilterArg;
        }
        mDayCells = dayCellListArg;

        attemptedLoad = false;
    }

    @SuppressWarnings("WeakerAccess")
    public static ArrayList<DayCell> getDayCellListByMonthAndYear(int displayMonth, int displayYear) {
        ArrayList<DayCell> dayCellList = new ArrayList<>();
        Calendar todayCalendar = Calendar.getInstance();

        int month = (displayMonth - 1);
        int year = displayYear;
        int dayLastDayOfMonth = mDaysOfMonth[month];
        int prevMonth, prevYear, prevDayLastDayOfMonth, nextMonth, nextYear;

        GregorianCalendar calendar = new GregorianCalendar(year, month, 1);

        // December and January need the neighbouring month's year rolled over; in these two
        // branches the previous month is November or December, neither of which needs the leap-day
        // adjustment made in the general branch.
        if (month == 11) {
            prevMonth = month - 1;
            prevDayLastDayOfMonth = mDaysOfMonth[prevMonth];
            prevYear = year;
            nextMonth = 0;
            nextYear = year + 1;
        } else if (month == 0) {
            prevMonth = 11;
            prevDayLastDayOfMonth = mDaysOfMonth[prevMonth];
            prevYear = year - 1;
            nextMonth = 1;
            nextYear = year;
        } else {
            prevMonth = month - 1;
            // Adds the leap day when the previous month is February, e.g. for March 2024 the
            // previous month ends on the 29th.
            prevDayLastDayOfMonth = mDaysOfMonth[prevMonth] + (((prevMonth == 1) && calendar.isLeapYear(year)) ? 1 : 0);
            nextMonth = month + 1;
            nextYear = year;
            prevYear = year;
        }

        // DAY_OF_WEEK counts from Sunday = 1, so this is the number of slots before the 1st; March
        // 2024 starts on a Friday (6), giving 5.
        int daysToPaintOnCalendar = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        //Add previous month's calendar days
        for (int loop = 0; loop < daysToPaintOnCalendar; loop++) {
            // Fills those slots with the last days of the previous month in ascending order; for
            // March 2024 that is 29 - (5 - 1) + 0 = 25 up to 29, drawn light grey.
            dayCellList.add(new DayCell(prevYear, prevMonth, prevDayLastDayOfMonth - (daysToPaintOnCalendar - 1) + loop, Color.LTGRAY));
        }

        int calendarDaysInSelectedMonth;

        // Leap-year February gets 29 days here because the table holds 28.
        if ((calendar.isLeapYear(calendar.get(Calendar.YEAR))) && (month == 1)) {
            calendarDaysInSelectedMonth = dayLastDayOfMonth + 1;
        } else {
            calendarDaysInSelectedMonth = dayLastDayOfMonth;
        }

        //add current selected month calendar days and events
        for (int loop = 1; loop <= calendarDaysInSelectedMonth; loop++) {
            // Only the cell matching today's year, month and day is drawn blue and gets the extra
            // true argument; all others are black.
            if ((year == todayCalendar.get(Calendar.YEAR)) && (month == todayCalendar.get(Calendar.MONTH)) && (loop == todayCalendar.get(Calendar.DAY_OF_MONTH))) {
                dayCellList.add(new DayCell(year, month, loop, Color.BLUE, true));
            } else {
                dayCellList.add(new DayCell(year, month, loop, Color.BLACK));
            }
        }

        //add next month's calendar days until the last week is complete
        for (int loop = 0; loop < dayCellList.size() % 7; loop++) {
            dayCellList.add(new DayCell(nextYear, nextMonth, loop + 1, Color.LTGRAY));
        }

        return dayCellList;
    }

    @Override
    protected void onStartLoading() {
        // Cached cells are reused only after a load has run; otherwise, including the first start,
        // a fresh background load is forced.
        if (mDayCells != null && attemptedLoad) {
            deliverResult(mDayCells);
        } else {
            forceLoad();
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public ArrayList<DayCell> loadInBackground() {
        // Any exception, including one from a null or empty cell list, is logged and shown as a
        // toast, and mDayCells is still returned, null if none was given.
        try {
            getSchedulerMonthDayListFromMonth();
            if (mWorkErrorMessage != null && !mWorkErrorMessage.equals("")) {
                postMessage(mWorkErrorMessage);
            }
        } catch (Exception exception) {
            Common.SaveExceptionToLog(getContext(), exception, LOG_TAG);
            postMessage(exception.getMessage());
        }

        attemptedLoad = true;

        return mDayCells;
    }

    /**
     * The toast is posted to the handler rather than shown directly, because this runs on the
     * background thread.
     */
    private void postMessage(final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs a non-empty mDayCells: the range starts at 00:00 on the first cell's date and ends at
     * 23:59 on the last cell's date, with seconds and milliseconds left at zero by clear().
     */
    private void getSchedulerMonthDayListFromMonth() throws Exception {
        Calendar calendarDateFrom = Calendar.getInstance();
        calendarDateFrom.clear();
        calendarDateFrom.set(mDayCells.get(0).getYear(), mDayCells.get(0).getMonth(), mDayCells.get(0).getDay());
        calendarDateFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarDateFrom.set(Calendar.MINUTE, 0);

        Calendar calendarDateTo = Calendar.getInstance();
        calendarDateTo.clear();
        calendarDateTo.set(mDayCells.get(mDayCells.size() - 1).getYear(), mDayCells.get(mDayCells.size() - 1).getMonth(), mDayCells.get(mDayCells.size() - 1).getDay());
        calendarDateTo.set(Calendar.HOUR_OF_DAY, 23);
        calendarDateTo.set(Calendar.MINUTE, 59);

        SecurePreferences securePreferences = new SecurePreferences(getContext());
        boolean showPPMTask = securePreferences.getBoolean("ShowPpmTasks", false);
        boolean showInspections = securePreferences.getBoolean("ShowInspections", false);

        // The two preferences decide whether PPM tasks and inspections are fetched at all; with
        // both off, the application's cached work list is cleared so none are shown.
        if ((!showPPMTask) && (!showInspections)) {
            mApplication.clearWorkList();
        } else if (mApplication.WorkList() == null ||
                (calendarDateFrom.getTimeInMillis() < mApplication.getWorkListDateFrom().getTime()) ||
                (calendarDateTo.getTimeInMillis() > mApplication.getWorkListDateTo().getTime())) {
            // A fetch happens when nothing is cached or the new range reaches before or after the
            // cached one. The cached bounds are replaced by this range, not widened: a cache for
            // 25 Feb to 6 Apr and a new range of 31 Mar to 11 May refetches only 31 Mar to 11 May.
            mApplication.setWorkListDateFrom(calendarDateFrom.getTime());
            mApplication.setWorkListDateTo(calendarDateTo.getTime());
            WorkOrderRetrieveWorkWS workOrderRetrieveWorkWS = new WorkOrderRetrieveWorkWS(getContext(), Common.DateFormat.format(calendarDateFrom.getTime()),
                    Common.DateFormat.format(calendarDateTo.getTime()), showPPMTask, showInspections);
            // Reset before the attempt so the message reflects only this fetch; when offline, the
            // query is skipped and a resource message is reported instead.
            mWorkErrorMessage = "";
            try {
                if (mApplication.isConnectedToInternet()) {
                    workOrderRetrieveWorkWS.sendWebServiceQuery();
                    mWorkErrorMessage = workOrderRetrieveWorkWS.getErrorMessage();
                } else {
                    mWorkErrorMessage = mApplication.getResources().getString(R.string.cannot_get_ppm_tasks);
                }
            } catch (Exception ex) {
                mWorkErrorMessage = ex.toString();
            }
            // Runs after every attempt, including a failed or offline one, and stores whatever
            // list the web service object holds.
            mApplication.setWorkList(workOrderRetrieveWorkWS.getWorkList());
        }

        Hashtable<String, ArrayList<CalendarEvent>> hashtableCalendarEvents = GetCalendarEventsByDay(getContext(), mAppliedFilter, mApplication.WorkList(),
                calendarDateFrom, calendarDateTo, mApplication.WorkOrderSetup());

        for (DayCell cell : mDayCells) {
            // Must match the keys built in GetCalendarEventsByDay: day, zero-based month and year
            // written with Locale.US, so 5 March 2024 is 5/2/2024. Cells with no matching key keep
            // whatever event list they already had.
            String key = String.format(Locale.US, "%d/%d/%d", cell.getDay(), cell.getMonth(), cell.getYear());

            if (hashtableCalendarEvents.containsKey(key)) {
                ArrayList<CalendarEvent> calendarEvents = hashtableCalendarEvents.get(key);

                cell.setEventList(calendarEvents);
            }
        }
    }

    /**
     * Turns the filtered time logs and the cached PPM tasks and inspections into CalendarEvent
     * objects, then files each event under its start day and the following days it covers inside
     * the range. Throws when from is after to.
     */
    private Hashtable<String, ArrayList<CalendarEvent>> GetCalendarEventsByDay(Context context, WorkOrderFilter workOrderFilter, ArrayList<Work> workList,
                                                                               Calendar calendarDateFrom, Calendar calendarDateTo, WorkOrderSetup workOrderSetup) throws Exception {
        if (calendarDateFrom.getTimeInMillis() > calendarDateTo.getTimeInMillis()) {
            throw new Exception(context.getResources().getString(R.string.date_reverse));
        }

        ArrayList<TimeLog> timeLogDataClasses = TimeLog.getTimeLogs(context, workOrderFilter);
        ArrayList<CalendarEvent> calendarEvents = new ArrayList<>();

        for (TimeLog timeLog : timeLogDataClasses) {
            // Time logs without an employee code, or flagged deleted (yes in any case), are
            // skipped, as are those with neither an actual nor a scheduled start to display.
            if (!Common.isEmpty(timeLog.getEmployeeCode()) && !timeLog.getIsDeleted().equalsIgnoreCase("yes")) {
                if ((!Common.isEmpty(timeLog.getActualStartDateToDisplay())) || (!Common.isEmpty(timeLog.getScheduledStartDateToDisplay()))) {
                    Calendar startDateLocal = Calendar.getInstance();
                    startDateLocal.clear();
                    boolean isActualTime = false;
                    // An actual start takes priority over the scheduled one, and the finish is
                    // then read from the same kind of time, so an event never mixes actual and
                    // scheduled values.
                    if (timeLog.getLocalActualStartDateTime() != null) {
                        startDateLocal.setTime(timeLog.getLocalActualStartDateTime());
                        isActualTime = true;
                    } else {
                        startDateLocal.setTime(timeLog.getLocalScheduledStartDateTime());
                    }

                    String finishDate;
                    if (isActualTime) {
                        finishDate = timeLog.getActualFinishDateToDisplay();
                    } else {
                        finishDate = timeLog.getScheduledFinishDateToDisplay();
                    }

                    Calendar finishDateLocal = Calendar.getInstance();
                    finishDateLocal.clear();

                    // Without a finish, the start alone must lie in the range. With one, the event
                    // is kept when it overlaps the range: 20 Feb to 3 Mar passes for a range
                    // starting 25 Feb because its finish is not before the range start.
                    if (Common.isEmpty(finishDate)) {
                        if (startDateLocal.getTimeInMillis() < calendarDateFrom.getTimeInMillis()) {
                            continue;
                        }

                        if (startDateLocal.getTimeInMillis() > calendarDateTo.getTimeInMillis()) {
                            continue;
                        }
                    } else {
                        if (isActualTime) {
                            finishDateLocal.setTime(timeLog.getLocalActualFinishDateTime());
                        } else {
                            finishDateLocal.setTime(timeLog.getLocalScheduledFinishDateTime());
                        }

                        if (finishDateLocal.getTimeInMillis() < calendarDateFrom.getTimeInMillis()) {
                            continue;
                        }

                        if (startDateLocal.getTimeInMillis() > calendarDateTo.getTimeInMillis()) {
                            continue;
                        }
                    }

                    Date eventStartDate = startDateLocal.getTime();
                    Date eventEndDate = null;

                    if (!Common.isEmpty(finishDate)) {
                        eventEndDate = finishDateLocal.getTime();
                    }

                    CalendarEvent calendarEvent;
                    TimeLog.WOEventHeader woEventHeader = TimeLog.getWOCodeForTimeLog(context, timeLog.getWOLaborForeignKey());
                    // The title puts the work order code into the wo_number string resource; the
                    // priority colour comes from the work order setup.
                    String title = String.format(Locale.US, context.getResources().getString(R.string.wo_number), woEventHeader.woCode);
                    Common.PriorityDrawableColorEnum priority = workOrderSetup.getPriorityDrawableColorEnumByPriority(woEventHeader.priority);
                    float opacity = 1;

                    // Actual-time events are drawn faded at 0.4 opacity, and only scheduled events
                    // on fully editable work orders can be dragged.
                    if (isActualTime) {
                        opacity = 0.4f;
                    }

                    boolean draggable = (!isActualTime) && woEventHeader.editable == Common.EditableTypeEnum.Full;
                    calendarEvent = new CalendarEvent(title, timeLog.getWODetailId(), woEventHeader.woCode, Common.WorkTypeEnum.WODetail, timeLog.getEmployee(), eventStartDate, eventEndDate, null, priority, opacity, draggable);
                    // The time log id and the work order header id are stored on the event as its
                    // two column ids.
                    calendarEvent.setColumnId(timeLog.getId());
                    calendarEvent.setSecondaryColumnId(woEventHeader.id);

                    calendarEvents.add(calendarEvent);
                }
            }
        }

        // PPM tasks and inspections have no finish, so like time logs without one they are kept
        // only when their scheduled start lies inside the range. They are never draggable.
        if (workList != null) {
            for (Work work : workList) {
                // Entries without an employee or a scheduled time are also left out; both ends of
                // the range are inclusive.
                if (work.getEmployee() != null && work.getScheduledDateTime() != null && work.getScheduledDateTime().getTime() >= calendarDateFrom.getTimeInMillis()
                        && work.getScheduledDateTime().getTime() <= calendarDateTo.getTimeInMillis()) {
                    calendarEvents.add(new CalendarEvent(work.getCode(), work.getId(), 0, work.getWorkType(), work.getEmployee(), work.getScheduledDateTime(), null, work.getWorkInfoList(), Common.PriorityDrawableColorEnum.Default, 1, false));
                }
            }
        }

        Hashtable<String, ArrayList<CalendarEvent>> hashtableCalendarEvents = new Hashtable<>();

        for (CalendarEvent event : calendarEvents) {
            //Add each Start Date of event as well as each day of that event
            Date eventStartDate = event.getStartDate();

            //If the date is null, ignore it
            if (eventStartDate == null) {
                continue;
            }

            // Formatting and re-parsing with Common.DateFormat cuts the start down to what that
            // format keeps before the day key is read; the end date below is treated the same way.
            String eventStringDate = Common.DateFormat.format(eventStartDate);
            Calendar eventStartDateCalendar = Calendar.getInstance();
            eventStartDateCalendar.clear();
            eventStartDateCalendar.setTime(Common.DateFormat.parse(eventStringDate));

            String key;

            // Events starting before the range are filed under its first day so that they still
            // show in the first cell.
            if (eventStartDateCalendar.getTimeInMillis() < calendarDateFrom.getTimeInMillis()) {
                key = String.format(Locale.US, "%d/%d/%d", calendarDateFrom.get(Calendar.DAY_OF_MONTH), calendarDateFrom.get(Calendar.MONTH), calendarDateFrom.get(Calendar.YEAR));
            } else {
                key = String.format(Locale.US, "%d/%d/%d", eventStartDateCalendar.get(Calendar.DAY_OF_MONTH), eventStartDateCalendar.get(Calendar.MONTH), eventStartDateCalendar.get(Calendar.YEAR));
            }

            if (hashtableCalendarEvents.containsKey(key)) {
                ArrayList<CalendarEvent> existingEvents = hashtableCalendarEvents.get(key);
                existingEvents.add(event);
            } else {
                ArrayList<CalendarEvent> newEvents = new ArrayList<>();
                newEvents.add(event);
                hashtableCalendarEvents.put(key, newEvents);
            }

            Date eventEndDate = event.getFinishDate();
            boolean isLastDay;

            // Events without a finish, which includes every PPM task and inspection, appear only
            // on their start day.
            if (eventEndDate == null) {
                continue;
            }

            String eventStringEndDate = Common.DateFormat.format(eventEndDate);
            Calendar eventEndDateCalendar = Calendar.getInstance();
            eventEndDateCalendar.clear();
            eventEndDateCalendar.setTime(Common.DateFormat.parse(eventStringEndDate));

            // When the end lies past the range, isLastDay lets the loop run to the range end
            // regardless of the end date.
            if (eventEndDateCalendar.getTimeInMillis() > calendarDateTo.getTimeInMillis()) {
                isLastDay = true;
            } else {
                isLastDay = false;
            }

            Calendar calendarLoop = Calendar.getInstance();

            // Filling starts the day after the later of the event start and the range start; in
            // the second branch the loop advances eventStartDateCalendar itself, which is not read
            // again afterwards.
            if (eventStartDateCalendar.getTimeInMillis() < calendarDateFrom.getTimeInMillis()) {
                calendarLoop.clear();
                calendarLoop.setTimeInMillis(calendarDateFrom.getTimeInMillis());
            } else {
                calendarLoop = eventStartDateCalendar;
            }

            calendarLoop.add(Calendar.DAY_OF_YEAR, 1);

            // The range end is 23:59 on the last cell's date, so that day's midnight still passes
            // the first test. For example, a normalised start of 3 Mar 00:00 with an end of 5 Mar
            // 08:00 adds 4 Mar and 5 Mar, while an end of exactly 5 Mar 00:00 stops after 4 Mar.
            while (calendarLoop.getTimeInMillis() < calendarDateTo.getTimeInMillis() && (calendarLoop.getTimeInMillis() < eventEndDateCalendar.getTimeInMillis() || isLastDay)) {
                key = String.format(Locale.US, "%d/%d/%d", calendarLoop.get(Calendar.DAY_OF_MONTH), calendarLoop.get(Calendar.MONTH), calendarLoop.get(Calendar.YEAR));

                if (hashtableCalendarEvents.containsKey(key)) {
                    ArrayList<CalendarEvent> existingEvents = hashtableCalendarEvents.get(key);
                    existingEvents.add(event);
                } else {
                    ArrayList<CalendarEvent> newEvents = new ArrayList<>();
                    newEvents.add(event);
                    hashtableCalendarEvents.put(key, newEvents);
                }

                calendarLoop.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        return hashtableCalendarEvents;
    }
}
