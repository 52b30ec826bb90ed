/*
 * Fetches the work order asset locations on a worker thread through WorkOrderAssetLocationsWS and
 * caches them for later starts. The list is kept only when the service reports the Ok error code,
 * and any other result leaves it null and shows the service's error message as a toast. Exceptions
 * are logged and shown the same way, and onStartLoading either delivers the cached list or forces
 * a fresh load.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.AssetLocation;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderAssetLocationsWS;

import java.util.ArrayList;

public class AssetLocationLoader extends AsyncTaskLoader<ArrayList<AssetLocation>> {

	private Handler mHandler = new Handler();
	private ArrayList<AssetLocation> mAssetLocation;
	private boolean attemptedLoad = false;
	private static final String LOG_TAG = "evremex.Android.WorkOrder.loader.AssetLocationLoader";

	public AssetLocationLoader (Context context)
	{
		super (context);
	}

	@Override
	public ArrayList<AssetLocation> loadInBackground() 
	{
		try
		{
			// Cleared first, so a failed query returns null rather than the list from an earlier
			// load.
			mAssetLocation = null;
			WorkOrderAssetLocationsWS getAssetLocations = new WorkOrderAssetLocationsWS(getContext());
			getAssetLocations.sendWebServiceQuery();
			// Only an Ok code keeps the result; anything else shows the service's own message.
			if (getAssetLocations.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index())
			{
				mAssetLocation = getAssetLocations.getAssetLocations();
			}     
			else  
			{
				postMessage(getAssetLocations.getErrorMessage());
			}
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
			postMessage(e.getMessage());
		}
		
		// Marks a finished attempt; onStartLoading still reloads while the list is null.
		attemptedLoad = true;
		return mAssetLocation;

	}
	
	@Override
	protected void onStartLoading() 
	{
		// A cached non-null list is delivered without a new query; otherwise the query runs again.
		if (mAssetLocation != null && attemptedLoad)
		{
			deliverResult(mAssetLocation);
		}
		else
		{
			forceLoad();
		}

	}
	
	/**
	 * Toast runs through the Handler because loadInBackground is not on the thread that created
	 * the loader.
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
