/*
 * Fetches the maintenance history of one unit of one property through
 * WorkOrderMaintenanceHistoryWS on a background thread and caches the result. The property and
 * unit codes are fixed at construction. loadInBackground sends the query and keeps the list only
 * when the service reports the Ok error code; otherwise it shows the service's error message.
 * onStartLoading reuses the cached list once a load has produced one and forces a new load in
 * every other case. Exceptions are logged, and their message is toasted through a Handler on the
 * thread that created the loader.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderMaintenanceHistoryWS;

import java.util.ArrayList;

//************************************************************************************
/**
 * Loader used to load list of units history for a 
 * particular property code from web service.
 *
 */
public class UnitHistoryLoader extends AsyncTaskLoader<ArrayList<MaintenanceHistory>>
{
    //********************************************************************************
    private final static String LOG_TAG = "evremex.Android.WorkOrder.loader.AssetLocationLoader"; //$NON-NLS-1$
    //********************************************************************************
    private Handler mHandler = new Handler();
    /**
     * Becomes true after the first loadInBackground, whether it succeeded or not.
     */
    private boolean attemptedLoad = false;

    private ArrayList<MaintenanceHistory> mMaintenanceHistory;
    private String mProperty;
    private String mUnit;
    //********************************************************************************
    /**
     * Constructor for a new loader to get unit history list from web service.
     *  
     * @param context - The application context. 
     */
    public UnitHistoryLoader(Context context, String propCode, String unitCode)
    {
        super(context);
        
        mProperty = propCode;
        mUnit = unitCode;
    }
    //********************************************************************************
    @Override
    public ArrayList<MaintenanceHistory> loadInBackground() 
    {
        try
        {
            // Cleared first so that a failed call or a non-Ok response returns null rather than a
            // list from an earlier load.
            mMaintenanceHistory = null;
            
            WorkOrderMaintenanceHistoryWS maintHist = new WorkOrderMaintenanceHistoryWS(getContext(), mProperty, mUnit);
            maintHist.sendWebServiceQuery();
            
            // Any error code other than Ok leaves the history null and shows getErrorMessage to
            // the user instead of throwing.
            if(maintHist.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index())
            {
                mMaintenanceHistory = maintHist.getMaintenanceList();
            }
            else
            {
                // show error message
                postMessage(maintHist.getErrorMessage());
            }
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), ex);
            postMessage(ex.getMessage());
        }

        attemptedLoad = true;
        return  mMaintenanceHistory;
    }
    //********************************************************************************
    @Override
    protected void onStartLoading() {
        // A null cached history, such as after a failed load, makes every restart query the web
        // service again.
        if ((mMaintenanceHistory != null) && attemptedLoad) {
            deliverResult(mMaintenanceHistory);
        } else {
            forceLoad();
        }
    }
    //************************************************************************
    /**
     * Display a toast message to user.
     * 
     * @param message message to be displayed
     */
    private void postMessage(final String message)
    {
        // postMessage is called from the worker thread; posting to the Handler moves the Toast
        // creation onto the Handler's Looper thread.
        mHandler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //************************************************************************
}
//************************************************************************************
//################################################################################
//************************************************************************************
