/*
 * Loads the POReceive list through InventoryUtility in the background and caches it for later
 * starts once a load has run; failures are logged and shown as a toast.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.utilities.InventoryUtility;

import java.util.ArrayList;

public class ReceiveListLoader extends AsyncTaskLoader<ArrayList<POReceive>> {
    public static final String LOG_TAG = "com.evremex.maintenance.loader.ReceiveListLoader";
    private Handler mHandler;
    private ArrayList<POReceive> mReceiveList;
    /**
     * Starts false by Java's field default and is set after every load, whether it succeeds or
     * not.
     */
    private boolean attemptedLoad;

    public ReceiveListLoader(Context context) {
        super(context);
        // Created in the constructor, so postMessage shows toasts on the thread that built the
        // loader.
        mHandler = new Handler();
        mReceiveList = null;
    }

    @Override
    public ArrayList<POReceive> loadInBackground() {
        try {
            mReceiveList = InventoryUtility.getReceives(getContext());
        } catch (Exception e) {
            Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
            postMessage(e.getMessage());
        }

        attemptedLoad = true;

        return mReceiveList;
    }

    @Override
    protected void onStartLoading() {
        // A failed load leaves the list unchanged, so if no load has ever succeeded the null list
        // forces another load on the next start.
        if (mReceiveList != null && attemptedLoad) {
            deliverResult(mReceiveList);
        } else {
            forceLoad();
        }
    }

    private void postMessage(final String msg) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
