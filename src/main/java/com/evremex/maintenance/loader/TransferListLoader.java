/*
 * Loads the full transfer list off the main thread through InventoryUtility.getTransfers and
 * caches it in the loader. loadInBackground stores the fetched list and marks that a load was
 * tried. onStartLoading then hands back the cached list instead of fetching again, but only when
 * that list is non-null. Any exception during the fetch is logged, and its message is shown as a
 * toast posted through a Handler, so the toast is made on the thread that built the loader rather
 * than on the worker thread.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.utilities.InventoryUtility;

import java.util.ArrayList;

//************************************************************************************
/**
 * Loader to get the full list of transfers.
 */
public class TransferListLoader extends AsyncTaskLoader<ArrayList<ICTransfer>> 
{
    //********************************************************************************
    /**
     * Defined debugging tag to be used by logger class.
     */
    public final static String LOG_TAG = "TransferListLoader";
    //********************************************************************************
    /**
     * Keeps track of handler for making toasts.
     */
    private Handler mHandler;
    //********************************************************************************
    /**
     * Keeps track of if have attempted load.
     */
    private boolean attemptedLoad;
    //********************************************************************************
    /**
     * Keeps track of transfer list. 
     */
    private ArrayList<ICTransfer> mTransferList;
    //********************************************************************************
    public TransferListLoader(Context context) 
    {
        super(context);
        
        // Handler() binds to the Looper of the constructing thread, so postMessage can run toasts
        // there from loadInBackground's worker thread.
        mHandler = new Handler();
        mTransferList = null;
    }
    //********************************************************************************
    @Override
    public ArrayList<ICTransfer> loadInBackground() 
    {
        try
        {
            // On an exception this assignment never happens, so the previous list is returned; on
            // the first load that is null.
            mTransferList = InventoryUtility.getTransfers(getContext());
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), ex);
            postMessage(ex.getMessage());
        }

        // Set even after a failure; with a null list, onStartLoading still forces a fresh load
        // next time.
        attemptedLoad = true;
        
        return mTransferList;
    }
    //********************************************************************************
    @Override
    protected void onStartLoading() 
    {
        // Both conditions must hold. An earlier load that produced a list delivers it at once,
        // while a null result or no load yet triggers forceLoad.
        if ((mTransferList != null) && attemptedLoad)
        {
            deliverResult(mTransferList);
        } 
        else 
        {
            forceLoad();
        }
    }
    //********************************************************************************
    private void postMessage(final String message)
    {
        mHandler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //********************************************************************************
}
//************************************************************************************
//################################################################################
//************************************************************************************
