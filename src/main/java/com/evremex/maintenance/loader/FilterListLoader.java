/*
 * Loads the stored work order filters in the background and calls getFilteredWorkOrderCount on
 * each filter marked for display before returning the list. Once a load has run, the result is
 * cached and redelivered on later starts; failures are logged and shown as a toast.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import java.util.ArrayList;

public class FilterListLoader extends AsyncTaskLoader<ArrayList<WorkOrderFilter>> {
    public static final String LOG_TAG = "com.evremex.maintenance.loader.FilterListLoader";
    final Handler mHandler = new Handler();
    private ArrayList<WorkOrderFilter> mFilterList;
    private String mWorkErrorMessage;
    private boolean attemptedLoad;
    private Context mContext;

    public FilterListLoader(Context context) {
        super(context);
        mFilterList = null;
        mContext = context;
        attemptedLoad = false;
    }

    @Override
    public ArrayList<WorkOrderFilter> loadInBackground() {
        try {
            mFilterList = WorkOrderFilterUtility.WOFilterList(mContext);

            // Filters not marked for display are skipped, and the return value of the count call
            // is discarded.
            for (WorkOrderFilter filter : mFilterList) {
                if (!filter.getDisplay()) {
                    continue;
                }
                filter.getFilteredWorkOrderCount(mContext);
            }
            if (mWorkErrorMessage != null && !mWorkErrorMessage.equals("")) {
                postMessage(mWorkErrorMessage);
            }
        } catch (Exception exception) {
            Common.SaveExceptionToLog(getContext(), exception, LOG_TAG);
            postMessage(exception.getMessage());
        }

        // Set even after a failure, but a null list still forces a new load on the next start.
        attemptedLoad = true;

        return mFilterList;
    }

    @Override
    protected void onStartLoading() {
        if (mFilterList != null && attemptedLoad) {
            deliverResult(mFilterList);
        } else {
            forceLoad();
        }
    }

    private void postMessage(final String msg) {
        // Posted to the handler so that the toast is shown on the thread that created the loader.
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
