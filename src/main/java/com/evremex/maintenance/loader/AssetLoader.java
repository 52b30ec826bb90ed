/*
 * Loads a list of Asset objects on a worker thread, picking one of four AssetUtility calls by the
 * LoadType given to the constructor. onStartLoading hands back the cached list once a load has
 * produced a non-null one, and otherwise starts loadInBackground through forceLoad. When a load
 * throws, the exception is logged, its message is shown as a short toast through the Handler, and
 * the list held from before is returned, which is null if nothing has loaded yet.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;

import java.util.ArrayList;

public class AssetLoader extends AsyncTaskLoader<ArrayList<Asset>> {

	/**
	 * Created with the constructing thread's looper, so toasts posted from the worker thread run
	 * back on that thread.
	 */
	private Handler mHandler = new Handler();
	private LoadType mType;
	private String mProperty;
	private String mUnit;
	private ArrayList<Asset> mAssetList;
	private boolean attemptedLoad;
	public static final String LOG_TAG = "AssetLoader";
	
	/**
	 * Selects which AssetUtility call loadInBackground makes; ClearAll ignores the property and
	 * unit.
	 */
	public enum LoadType
	{
		Pull,
		Refresh,
		GetMaintenanceHistory,
		ClearAll
	}
	
	public LoadType getType()
	{
		return mType;
	}
	
	public AssetLoader (Context context, LoadType type, String property, String unit)
	{
		super (context); 
		mType = type;
		mProperty = property;
		mUnit = unit;
		// Starting null makes the first onStartLoading force a load.
		mAssetList = null;
	}

	@Override
	public ArrayList<Asset> loadInBackground() 
	{
		try
		{
			switch (mType)
			{
			case Pull:
				mAssetList = com.evremex.maintenance.utilities.AssetUtility.getAssetList(getContext(), mProperty, mUnit);
				break;
			case Refresh:
				mAssetList = com.evremex.maintenance.utilities.AssetUtility.refreshAssetList(getContext(), mProperty, mUnit);
				break;
			case GetMaintenanceHistory:
				mAssetList = com.evremex.maintenance.utilities.AssetUtility.getAssetListWithHistory(getContext(), mProperty, mUnit);
				break;
			case ClearAll:
				mAssetList = com.evremex.maintenance.utilities.AssetUtility.deleteAll(getContext());
				break;
			}
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, getContext().getResources().getString(R.string.error), e);
			postMessage(e.getMessage());
		}
		
		// Set even after a failure, so a later start delivers the cached list only if a load
		// actually produced one.
		attemptedLoad = true;
		return mAssetList;
		
	}

	@Override
	protected void onStartLoading() 
	{
		// Both checks are needed: a failed load leaves the list null, and a restart then loads
		// again.
		if (mAssetList != null && attemptedLoad)
		{
			deliverResult(mAssetList);
		}
		else
		{
			forceLoad();
		}
	}
	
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
