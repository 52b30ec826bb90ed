/*
 * Loads the work order check-in and check-out entries from InventoryUtility on a worker thread and
 * caches them in the loader. onStartLoading reuses the cached list once a load has produced it,
 * and otherwise forces a new load. Exceptions are logged, and a toast is posted through a Handler
 * that was built on the constructing thread.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.utilities.InventoryUtility;

import java.util.ArrayList;

public class CheckInOutListLoader extends AsyncTaskLoader<ArrayList<WOCheckInOut>> {

	private Handler mHandler = new Handler();
	private ArrayList<WOCheckInOut> mCheckInOutList = null;
	private boolean attemptedLoad;
	
	// Constants
	public static final String LOG_TAG = "com.evremex.maintenance.loader.CheckInOutListLoader";

	public CheckInOutListLoader (Context context)
	{
		super (context); 
	}

	@Override
	public ArrayList<WOCheckInOut> loadInBackground() 
	{
		try
		{
			// On an exception this field keeps its previous value, which is null until a load
			// succeeds.
			mCheckInOutList = InventoryUtility.getCheckOuts(getContext());
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
			postMessage(e.getMessage());
		}
		
		// Set regardless of outcome; a null list still causes a reload on the next start.
		attemptedLoad = true;
		
		return mCheckInOutList;
	}
	
	@Override
	protected void onStartLoading() 
	{
		// Delivers the cached entries without touching InventoryUtility again.
		if (mCheckInOutList != null && attemptedLoad)
		{
			deliverResult(mCheckInOutList);
		}
		else
		{
			forceLoad();
		}

	}

	/**
	 * Posts to the Handler so the toast is shown on the thread that built the loader.
	 */
	private void postMessage(String message) 
	{
		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();    		
			}
		  });
	}
}
