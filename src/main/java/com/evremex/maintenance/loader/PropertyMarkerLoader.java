/*
 * Builds the list of property map markers in the background from a content provider query of work
 * orders. One constructor queries with the applied filter's employee, property, category, priority
 * and status. The other limits the query to one employee and, when a date is given, also collects
 * the codes of work orders whose scheduled time logs cover that day. The cursor and that code list
 * go to the application's PropertyMarkerList, which produces the markers, and the result is cached
 * for later starts once a load has run.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PropertyMarkerLoader extends AsyncTaskLoader<ArrayList<PropertyMarker>> {
    public static final String LOG_TAG = "com.evremex.maintenance.loader.PropertyMarkerLoader";
    final Handler mHandler = new Handler();
    private ArrayList<PropertyMarker> mPropertyMarkers = null;
    private Context mContext;
    private Global mApplication;
    /**
     * Never null after construction, because a null filter argument is replaced by a default
     * WorkOrderFilter.
     */
    private WorkOrderFilter mAppliedFilter;
    private boolean attemptedLoad;
    /**
     * Set only by the second constructor; when non-null, the query uses this employee instead of
     * the applied filter's fields.
     */
    private String mEmployee;
    /**
     * Day that time logs are matched against; when it is null no code list is built and
     * PropertyMarkerList receives null.
     */
    private Calendar mDate;
    /**
     * Passed to the time log display getters, whose empty result marks a missing scheduled start
     * or finish.
     */
    private DateFormat mLocalDF;

    public PropertyMarkerLoader(Context context, WorkOrderFilter workOrderFilterArg, Global applicationArg) {
        super(context);
        mContext = context;
        mApplication = applicationArg;
        if (workOrderFilterArg == null) {
            mAppliedFilter = new WorkOrderFilter();
        } else {
            mAppliedFilter = workOrderFilterArg;
        }
        attemptedLoad = false;
        mLocalDF = Common.LocaleDateFormat(mContext);
    }

    public PropertyMarkerLoader(Context context,
                                WorkOrderFilter workOrderFilterArg,
                                Global applicationArg,
                                String employeeArg,
                                Calendar date) {
        super(context);
        mContext = context;
        mApplication = applicationArg;
        if (workOrderFilterArg == null) {
            mAppliedFilter = new WorkOrderFilter();
        } else {
            mAppliedFilter = workOrderFilterArg;
        }
        mEmployee = employeeArg;
        mDate = date;

        attemptedLoad = false;
        mLocalDF = Common.LocaleDateFormat(mContext);
    }

    @Override
    public ArrayList<PropertyMarker> loadInBackground() {
        try {
            getPropertyMarkers();
        } catch (Exception exception) {
            Common.SaveExceptionToLog(getContext(), exception, LOG_TAG);
            postMessage(exception.getMessage());
        }

        // Set even when the load fails; onStartLoading reuses only a non-null marker list.
        attemptedLoad = true;

        return mPropertyMarkers;
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "Convert2streamapi", "ConstantConditions"})
    public void getPropertyMarkers() throws Exception {
        WorkOrderFilter workOrderFilter;
        // Stays null unless mDate is set, and may hold the same code more than once when a work
        // order has several matching time logs.
        ArrayList<Long> woCodeWithTimeLog = null;

        Cursor cursor = null;

        try {
            if (mEmployee == null) {
                // The query filter is always sorted by work order number in ascending order; the
                // applied filter's own sort settings are not used.
                workOrderFilter = new WorkOrderFilter("",
                        mAppliedFilter.getEmployee(),
                        mAppliedFilter.getProperty(),
                        mAppliedFilter.getCategory(),
                        mAppliedFilter.getPriority(),
                        Common.SortByEnum.SortByWONumber,
                        Common.SortByOrder.Ascend,
                        mAppliedFilter.getStatus(),
                        -1);
            } else {
                // In employee mode, property, category, priority and status are passed as empty
                // strings rather than the applied filter's values.
                workOrderFilter = new WorkOrderFilter("",
                        mEmployee,
                        "",
                        "",
                        "",
                        Common.SortByEnum.SortByWONumber,
                        Common.SortByOrder.Ascend,
                        "",
                        -1);
            }

            WorkOrderFilter.Selection selection = workOrderFilter.getSelection();

            Uri uri;

            // The selection decides whether the work order URI that is joined with time logs is
            // needed.
            if (selection.innerJoinTimeLog()) {
                uri = ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI;
            } else {
                uri = ManagerUris.CONTENT_WORKORDERS_URI;
            }

            if (mDate != null) {
                woCodeWithTimeLog = new ArrayList<>();
                // Time logs are read with the same filter as the marker query, so only the work
                // orders that filter selects are considered.
                ArrayList<TimeLog> timeLogs = TimeLog.getTimeLogs(mContext, workOrderFilter);
                for (TimeLog timeLog : timeLogs) {
                    // Logs with no employee code, flagged deleted, or lacking a scheduled start
                    // are ignored.
                    if (timeLog.getEmployeeCode().equals("")) {
                        continue;
                    } else if (timeLog.getIsDeleted().equalsIgnoreCase("yes")) {
                        continue;
                    } else if (timeLog.getScheduledStartDateToDisplay(mLocalDF).equals("")) {
                        continue;
                    } else {
                        Date finishDate = null;
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTime(timeLog.getLocalScheduledStartDateTime());

                        String scheduledFinishDateToDisplay = timeLog.getScheduledFinishDateToDisplay(mLocalDF);
                        Calendar finishCalendar = Calendar.getInstance();
                        finishCalendar.clear();

                        // Without a scheduled finish, the start must fall on mDate itself,
                        // compared by day of year and year.
                        if (scheduledFinishDateToDisplay.equals("")) {
                            if ((startCalendar.get(Calendar.DAY_OF_YEAR) != mDate.get(Calendar.DAY_OF_YEAR)) ||
                                    (startCalendar.get(Calendar.YEAR) != mDate.get(Calendar.YEAR))) {
                                continue;
                            }

                            if (startCalendar.get(Calendar.HOUR_OF_DAY) < 0) {
                                continue;
                            }
                        } else {
                            // With a finish, the log is kept when mDate lies between the start and
                            // finish days inclusive, comparing year first and then day of year.
                            // For example, a start of 30 Dec 2023, a finish of 2 Jan 2024 and
                            // mDate 1 Jan 2024 pass both tests, because the year differs from the
                            // start's and day 1 is not after day 2.
                            if (((mDate.get(Calendar.DAY_OF_YEAR) < startCalendar.get(Calendar.DAY_OF_YEAR)) && (mDate.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR))) ||
                                    (mDate.get(Calendar.YEAR) < startCalendar.get(Calendar.YEAR))) {
                                continue;
                            }

                            finishCalendar.setTime(timeLog.getLocalScheduledFinishDateTime());

                            if (((mDate.get(Calendar.DAY_OF_YEAR) > finishCalendar.get(Calendar.DAY_OF_YEAR)) && (mDate.get(Calendar.YEAR) == finishCalendar.get(Calendar.YEAR))) ||
                                    (mDate.get(Calendar.YEAR) > finishCalendar.get(Calendar.YEAR))) {
                                continue;
                            }
                        }

                        if (!scheduledFinishDateToDisplay.equals("")) {
                            finishDate = finishCalendar.getTime();
                        }

                        if (((mDate.get(Calendar.DAY_OF_YEAR) == startCalendar.get(Calendar.DAY_OF_YEAR)) &&
                                (mDate.get(Calendar.YEAR) == startCalendar.get(Calendar.YEAR))) &&
                                (startCalendar.get(Calendar.HOUR_OF_DAY) >= 24)) {
                            continue;
                        }

                        if (finishDate != null) {
                            if (((mDate.get(Calendar.DAY_OF_YEAR) == finishCalendar.get(Calendar.DAY_OF_YEAR)) &&
                                    (mDate.get(Calendar.YEAR) == finishCalendar.get(Calendar.YEAR))) &&
                                    (finishCalendar.get(Calendar.HOUR_OF_DAY) < 0)) {
                                continue;
                            }
                        }

                        // Looks up the work order header through the time log's WOLaborForeignKey
                        // and records its code.
                        TimeLog.WOEventHeader woEventHeader = TimeLog.getWOCodeForTimeLog(mContext, timeLog.getWOLaborForeignKey());

                        //noinspection ConstantConditions
                        woCodeWithTimeLog.add(woEventHeader.woCode);
                    }
                }
            }

            // The where clause, arguments and sort order all come from the selection;
            // PropertyMarkerList builds the markers from this cursor together with the collected
            // codes.
            cursor = getContext().getContentResolver().query(uri, PropertyMarker.Projection, selection.toWhereClause(), selection.toSelectionArgs(), selection.toSortOrder());
            mPropertyMarkers = mApplication.PropertyMarkerList(cursor, woCodeWithTimeLog);
        } catch (Exception pie) {
            throw pie;
        } finally {
            // The cursor is closed even when the query or the marker building throws; the
            // exception then reaches loadInBackground, which logs it and shows a toast.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // A fresh load is forced on the first start and whenever the last load produced no list.
        if (mPropertyMarkers != null && attemptedLoad) {
            deliverResult(mPropertyMarkers);
        } else {
            forceLoad();
        }
    }

    private void postMessage(final String msg) {
        // The handler was created with the loader, so the toast is shown on that thread rather
        // than on the background one.
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
