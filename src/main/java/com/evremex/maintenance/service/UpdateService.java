package com.evremex.maintenance.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.webservice.WorkOrderGPSLocationWS;
import com.evremex.maintenance.webservice.WorkOrderManagerSyncAllCountWS;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service that periodically asks the server how many work orders changed. On web service
 * major version 2 or later it also reports one device location per tick.
 */
public class UpdateService extends Service
{
	private static final String LOG_TAG = UpdateService.class.getCanonicalName();
	
	public static final String NOTIFY_UPDATE_COUNT = "notifyCount";
	public static final String EXTRA_COUNT = "count";
	
	/**
	 * These static flags stop a second update check or location request from starting while one is
	 * still running. Only the workers themselves set and clear them.
	 */
	public static boolean IsCheckingForUpdates;
	
	public static boolean IsSendingLocation;
	
	//for service binding
	private final IBinder mChangeBinder = new UpdateBinder();
	public class UpdateBinder extends Binder
	{
		public UpdateService getService()
		{
			return UpdateService.this;
		}
	}
	
	private Handler mHandler = new Handler();
	private Handler mLocationTimeout = new Handler();
	
	private Timer mTimer;
	private Location mLocation;
	private Runnable mLocationRunnable;
	
	private LocationManager mLocationManager;
	private LocationListener mGPSLocationListener;
	
	private static final String[] SyncHeaderProjection = new String[] {"_id", "code", "md5sum"};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			initTimedSync();
		}
		catch (Exception ex)
		{
			// A scheduling failure is shown to the user instead of aborting service creation.
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mTimer != null)
			mTimer.cancel();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mChangeBinder;
	}
	
	/**
	 * Any earlier timer is cancelled first, so calling this again never leaves two schedules
	 * running.
	 */
	public void initTimedSync()
	{
		Log.i(LOG_TAG, "Initializing update counter service");
		if (mTimer != null)
			mTimer.cancel();
		
		mTimer = new Timer();
		SecurePreferences prefs = new SecurePreferences(this);
		
		long interval = prefs.getLong("AutoSyncInterval", 0);
		
		// An interval of 0 or a missing preference disables auto sync; the new timer gets no task.
		if (interval <= 0)
			return;
		
		final WebserviceVersion wsVersion = new WebserviceVersion(prefs.getString("WebserviceVersion", ""));
		
		TimerTask timerTask = new TimerTask()
		{
			public void run()
			{
				// Timer runs on its own thread, so the checks are posted to mHandler, which
				// belongs to the thread that created the service.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						Global global = (Global)getApplication();
						
						// Nothing runs during a full sync, so the count cannot compete with it.
						if (!ManagerService.Is_Syncing)
						{
							if (global.isConnectedToInternet())
							{
								if (!IsCheckingForUpdates)
									new UpdateThread().start();
								
								if ((!IsSendingLocation) && (wsVersion.getMajor() >= 2))
									startLocationListener();
							}
						}
					}
				});
			}
		};
		
		// The first run comes one interval after scheduling, then repeats every interval
		// milliseconds.
		mTimer.schedule(timerTask, interval, interval);
	}
	
	private void postMessage(final String message)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(UpdateService.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private class UpdateThread extends Thread
	{
		public void run()
		{
			IsCheckingForUpdates = true;
			
			try
			{
				int updateCount = doUpdateCheck();
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(UpdateService.NOTIFY_UPDATE_COUNT);
				broadcastIntent.putExtra(UpdateService.EXTRA_COUNT, updateCount);
				
				// The count is dropped if a full sync started while the check was in progress.
				if (!ManagerService.Is_Syncing)
					sendBroadcast(broadcastIntent);
			}
			catch(Exception ex)
			{
				postMessage(ex.getMessage());
			}
			
			IsCheckingForUpdates = false;
		}
	}
	
	/**
	 * Returns updated plus removed counts from the server, e.g. 3 and 2 give 5. It returns 0 after
	 * posting the message on any failure.
	 */
	private int doUpdateCheck()
	{
		Cursor managerCursor = null;
		Cursor unknownCursor = null;
		
		int recordCount = 0;
		
		ArrayList<WorkOrderManagerSyncAllCountWS.WorkOrderCountBaseHeader> baseHeaders = new ArrayList<WorkOrderManagerSyncAllCountWS.WorkOrderCountBaseHeader>();
		ArrayList<WorkOrderManagerSyncAllCountWS.WorkOrderSyncCountHeader> syncHeaders = new ArrayList<WorkOrderManagerSyncAllCountWS.WorkOrderSyncCountHeader>();
		
		try
		{
			// First list holds headers whose last sync failed, is out of sync, or is queued. Only
			// id and code are sent for these.
			managerCursor = getContentResolver().query(ManagerUris.CONTENT_WOHEADER_URI, SyncHeaderProjection,
					"syncresult in (?,?) or "
					+ "syncstatus = 'Queued' ", new String[] { "Failure", "OutOfSync" }, null);
			
			if ((managerCursor != null) && (managerCursor.getCount() > 0))
			{
				managerCursor.moveToFirst();
				
				do
				{
					baseHeaders.add(new WorkOrderManagerSyncAllCountWS.WorkOrderCountBaseHeader(managerCursor.getLong(0), managerCursor.getLong(1)));
				} while (managerCursor.moveToNext());
			}
			
			// Second list holds Unknown headers, sorted by code and sent with their md5sum. The
			// exclusion keeps any header from appearing in both lists.
			unknownCursor = getContentResolver().query(ManagerUris.CONTENT_WOHEADER_URI, SyncHeaderProjection,
					"syncstatus = 'Unknown'" + getWOExclusionClause(baseHeaders), null, "code");
			
			if ((unknownCursor != null) && (unknownCursor.getCount() > 0))
			{
				unknownCursor.moveToFirst();
				
				do
				{
					syncHeaders.add(new WorkOrderManagerSyncAllCountWS.WorkOrderSyncCountHeader(unknownCursor.getLong(0), unknownCursor.getLong(1), unknownCursor.getString(2)));
				} while (unknownCursor.moveToNext());				
			}
			
			WorkOrderManagerSyncAllCountWS ws = new WorkOrderManagerSyncAllCountWS(getApplicationContext(), baseHeaders, syncHeaders);
			ws.sendWebServiceQuery();
			
			// A login error becomes an exception so its message is posted like any other failure.
			if (ws.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index())
				throw new Common.VoyagerLoginException();
			else if (ws.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index())
			{
				int updCount, remCount;
				updCount = ws.getUpdateCount();
				remCount = ws.getRemoveCount();
				
				//get the update count back
				recordCount = updCount + remCount;				
			}
			else
			{
				throw new Exception(ws.getErrorMessage());
			}
		}
		catch (Exception ex)
		{
			postMessage(ex.getMessage());
		}
		finally
		{
			if (managerCursor != null)
				managerCursor.close();
			
			if (unknownCursor != null)
				unknownCursor.close();
		}
		
		return recordCount;
	}
	
	/**
	 * Ids 4 and 9 give " and _id not in (4,9)". No headers gives "", leaving only the Unknown
	 * condition.
	 */
	private String getWOExclusionClause(ArrayList<WorkOrderManagerSyncAllCountWS.WorkOrderCountBaseHeader> headers)
	{
		if (headers.size() == 0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		sb.append(" and ").append("_id").append(" not in (").append(getCommaDelimitedIDList(headers));
		sb.append(")");
		
		return sb.toString();
	}
	
	private String getCommaDelimitedIDList(ArrayList<WorkOrderManagerSyncAllCountWS.WorkOrderCountBaseHeader> headers)
	{
		if (headers.size() == 0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(headers.get(0).getId());
		
		for (int i = 1; i < headers.size(); i++)
		{
			sb.append(",");
			sb.append(headers.get(i).getId());
		}
		
		return sb.toString();
	}
	
	private void startLocationListener()
	{
		if (Utils.hasLocationPermissions(getApplicationContext()))
		{
			IsSendingLocation = true;
		
			// Cleared so the timeout can tell whether a fix arrived during this attempt.
			mLocation = null;
			
			mLocationRunnable = new Runnable()
			{
				public void run()
				{
					// With no fix after the timeout, stop listening and clear the flag so a later
					// tick can retry.
					if ((mLocation == null) && (mGPSLocationListener != null))
					{
						mLocationManager.removeUpdates(mGPSLocationListener);
						IsSendingLocation = false;
					}
				}
			};
			
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			mGPSLocationListener = new LocationListener()
			{
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
					switch (status)
					{
						case LocationProvider.OUT_OF_SERVICE:
							mLocationManager.removeUpdates(this);
							mLocationTimeout.removeCallbacks(mLocationRunnable);
							IsSendingLocation = false;
							break;
						default:
							break;
					}
				}
				
				public void onProviderEnabled(String provider)
				{
				}
				
				public void onProviderDisabled(String provider)
				{
					mLocationManager.removeUpdates(this);
					mLocationTimeout.removeCallbacks(mLocationRunnable);
					IsSendingLocation = false;
				}
				
				// Each listener takes one fix. It unregisters and cancels the timeout before
				// sending.
				public void onLocationChanged(Location location)
				{
					mLocation = location;
					mLocationManager.removeUpdates(this);
					mLocationTimeout.removeCallbacks(mLocationRunnable);
					IsSendingLocation = false;
					
					if (mLocation != null)
						new SyncLocationTask().execute();
				}
			};
			
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			
			String bestProvider = mLocationManager.getBestProvider(criteria, true);
			
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))	//gps or network is enabled - any is better than none
			{
				// Zero minimum time and distance let the first available fix through at once.
				mLocationManager.requestLocationUpdates(bestProvider, 0, 0, mGPSLocationListener);
				mLocationTimeout.postDelayed(mLocationRunnable, 60000);	//try for 1 min
			}
		}
	}
	
	/**
	 * Result is empty on success, otherwise the message to show.
	 */
	private class SyncLocationTask extends AsyncTask<Void, String, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			StringBuffer sb = new StringBuffer();
			
			try
			{
				if (mLocation != null)
				{
					WorkOrderGPSLocationWS ws = new WorkOrderGPSLocationWS(getApplicationContext(), mLocation);
					ws.sendWebServiceQuery();
					
					if (ws.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index())
						sb.append(getResources().getString(R.string.invalid_login));
					else if (ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index())
						sb.append(ws.getErrorMessage());
				}
			}
			catch (Exception ex)
			{
				// Drops any partial text so only the exception message is shown.
				sb = new StringBuffer();
				sb.append(ex.getMessage());
			}
			
			return sb.toString();
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Any non-empty result is shown, an invalid login included; empty means the upload
			// succeeded.
			if (result.equals(getResources().getString(R.string.invalid_login)))
			{
				postMessage(result);
			}
			else if (!result.equals(""))
			{
				postMessage(result);
			}
		}
	}
}
