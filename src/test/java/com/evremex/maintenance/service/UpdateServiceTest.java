package com.evremex.maintenance.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.MainMenuTest;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderCheckInOutWS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The timed server-change count, the timed GPS post and the GPS post at the start of a sync. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest
{
	private UpdateService mService;

	@Before
	public void setUp() throws Exception
	{
		MainMenuTest.freshDevice();
		RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), UpdateService.class), new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mService = ((UpdateService.UpdateBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {}
		}, Context.BIND_AUTO_CREATE);
	}

	@After
	public void stopTimer()
	{
		if(mService != null)
			mService.onDestroy();
	}

	/** Logs in with the given auto-sync interval (what the login saves from the server) and starts the timer from the sync button. */
	static MainMenuActivity loginWithTimer(long interval) throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		new SecurePreferences(menu).edit().putLong("AutoSyncInterval", interval).commit();
		menu.findViewById(R.id.btnSync).performClick();
		return menu;
	}

	static Location fix(double lat, double lng)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static void enableGps(Context c)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Hands the location shadow a fix until the server holds it (the timer runs on its own thread). */
	static String awaitPosition(Context c, double lat) throws Exception
	{
		String xpath = "count(//Position[@Employee='TECH1' and @Lat='" + lat + "'])";
		for(int i = 0; i < 100 && TestSupport.server.query(xpath).equals("0"); i++)
		{
			shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(lat, -87.625));
			TestSupport.drain();
			Thread.sleep(20);
		}
		return TestSupport.server.query(xpath);
	}

	/** Restarts the timer and returns the count it shows; on return the timer is stopped and its last check has ended. */
	private String poll(MainMenuActivity menu) throws Exception
	{
		TextView label = (TextView) menu.findViewById(R.id.update_label);
		label.setText("");
		mService.initTimedSync();
		for(int i = 0; i < 100 && label.getText().length() == 0; i++)
		{
			TestSupport.drain();
			Thread.sleep(20);
		}
		mService.onDestroy();
		for(int i = 0; i < 5 || UpdateService.IsCheckingForUpdates && i < 100; i++)
		{
			TestSupport.drain();
			Thread.sleep(20);
		}
		return label.getText().toString();
	}

	private static String changes(MainMenuActivity menu, int n)
	{
		return menu.getResources().getQuantityString(R.plurals.server_changes, n, String.valueOf(n));
	}

	/** Before a sync every work order is a change; after a clean sync none is, until the server's copy of one changes. */
	@Test
	public void timerShowsTheServersChangeCount() throws Exception
	{
		MainMenuActivity menu = loginWithTimer(50);
		String shown = poll(menu);
		TestSupport.sync();
		int n;
		try(Cursor c = menu.getContentResolver().query(ManagerUris.CONTENT_WOHEADER_URI, null, null, null, null))
		{
			n = c.getCount();
		}
		assertEquals(changes(menu, n), shown);
		assertEquals(changes(menu, 0), poll(menu));

		// A filter checked out against work order 1002 elsewhere changes the server's copy of it.
		WOCheckInOut out = new WOCheckInOut();
		out.setWOId(1002);
		out.setInventoryLocation("WH1");
		out.setRandomGUID();
		TransactionDetail filter = new TransactionDetail();
		filter.setItemTypeCode("FILTER");
		filter.setQuantity(1);
		out.getDetails().add(filter);
		new WorkOrderCheckInOutWS(menu, out).sendWebServiceQuery();
		assertEquals(changes(menu, 1), poll(menu));
	}

	@Test
	public void timerPostsTheDevicesPosition() throws Exception
	{
		MainMenuActivity menu = loginWithTimer(50);
		enableGps(menu);
		assertEquals("1", awaitPosition(menu, 41.25));
	}

	@Test
	public void syncPostsOneDevicePosition() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		enableGps(menu);
		menu.findViewById(R.id.btnSync).performClick();
		assertEquals("1", awaitPosition(menu, 41.5));
	}
}
