package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.AssetActivity;
import com.evremex.maintenance.activity.AssetScreens;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.utilities.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetMainFragmentTest
{
	@Before
	public void setUp() throws Exception
	{
		AssetScreens.setUp();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of all rows of a list, laid out or not. */
	private static List<String> texts(Activity a, int id)
	{
		ListView list = a.findViewById(id);
		List<String> all = new java.util.ArrayList<>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			all.addAll(TestSupport.visibleTexts(list.getAdapter().getView(i, null, list)));
		return all;
	}

	private static AlertDialog latest()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A row tap shows the asset's header, info rows, attributes and tab counts; a second tap closes it. */
	@Test
	public void viewsAssetDetails() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "HVAC-1");
		assertEquals("HVAC-1", text(a, R.id.tvAssetHeader));
		assertEquals("Rooftop unit", text(a, R.id.tvAssetDesc));
		assertEquals(TestSupport.server.query("//FixedAsset[@Id='5001']/@MeterCount"), text(a, R.id.tvMeterCount));
		List<String> info = texts(a, R.id.lvAssetInfo);
		assertTrue(info.toString(), info.contains("Asset Tag") && info.contains("Filter size") && info.contains("20x25"));
		a.findViewById(R.id.attributesBtn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.svAssetAttributes).getVisibility());
		assertEquals("Manufacturer", text(a, R.id.tvAttributeLabel1));
		assertEquals("Carrier", text(a, R.id.tvAttributeValue1));
		AssetScreens.tapRow(AssetScreens.list(a), "HVAC-1");
		assertNull(a.getFragmentManager().findFragmentByTag("asset_main"));
	}

	/** The history tab fetches the asset's history; a row shows its info and failed inspection steps, titled by its type. */
	@Test
	public void showsMaintenanceHistory() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "HVAC-1");
		ListView history = a.findViewById(R.id.lvDetailsList);
		assertEquals(2, history.getAdapter().getCount());
		AssetScreens.tapRow(history, "INS-12");
		Dialog d = AssetScreens.dialog(a, "history_info").getDialog();
		List<String> shown = TestSupport.visibleTexts(d.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Belt tension") && shown.contains("Belt worn") && shown.contains("Annual inspection"));
		assertTrue(shown.toString(), shown.contains(a.getString(R.string.inspection) + " INS-12"));
	}

	/** A history entry open across a rotation still shows its asset, info and failed steps. */
	@Test
	public void showsMaintenanceHistoryAcrossRotation() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "HVAC-1");
		AssetScreens.tapRow((ListView) a.findViewById(R.id.lvDetailsList), "INS-12");
		AssetScreens.dialog(a, "history_info");
		a = AssetScreens.controller.recreate().get();
		Dialog d = AssetScreens.dialog(a, "history_info").getDialog();
		List<String> shown = TestSupport.visibleTexts(d.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("HVAC-1") && shown.contains("Annual inspection") && shown.contains("Belt worn"));
		assertTrue(shown.toString(), shown.contains(a.getString(R.string.inspection) + " INS-12"));
	}

	/** A new meter reading is kept pending, shown, and posted by the next sync; revert brings the current one back. */
	@Test
	public void recordsNewMeterReading() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "HVAC-1");
		String current = text(a, R.id.tvMeterCount), reading = String.valueOf(Integer.parseInt(current) + 250);
		a.findViewById(R.id.btnEditMeterCount).performClick();
		AlertDialog d = latest();
		((TextView) d.findViewById(R.id.etMeterCount)).setText(reading);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		assertEquals(reading, text(a, R.id.tvMeterCount));
		a.findViewById(R.id.btnEditMeterCount).performClick();
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.drain();
		assertEquals(current, text(a, R.id.tvMeterCount));
		a.findViewById(R.id.btnEditMeterCount).performClick();
		d = latest();
		((TextView) d.findViewById(R.id.etMeterCount)).setText(reading);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		TestSupport.sync();
		assertEquals(reading, TestSupport.server.query("//FixedAsset[@Id='5001']/@MeterCount"));
	}

	/** The Asset Tag row's action opens the tag dialog; its scan fills the field; the new tag is posted by the next sync. */
	@Test
	public void changesAssetTagByScanning() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "WH-101");
		String tag = "TAG-" + System.nanoTime() % 100000;
		ListView info = a.findViewById(R.id.lvAssetInfo);
		for(int i = 0; i < info.getAdapter().getCount(); i++)
		{
			View row = info.getAdapter().getView(i, null, info);
			if(TestSupport.visibleTexts(row).contains("Asset Tag"))
				row.findViewById(R.id.ivInfoAction).performClick();
		}
		AlertDialog d = latest();
		assertEquals(TestSupport.server.query("//FixedAsset[@Id='5002']/@Tag"), ((TextView) d.findViewById(R.id.etAssetTag)).getText().toString());
		d.findViewById(R.id.scanButton).performClick();
		AssetScreens.scan(a, tag);
		assertEquals(tag, ((TextView) d.findViewById(R.id.etAssetTag)).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		assertTrue(texts(a, R.id.lvAssetInfo).contains(tag));
		TestSupport.sync();
		assertEquals(tag, TestSupport.server.query("//FixedAsset[@Id='5002']/@Tag"));
	}

	/** The location dialog takes the device's GPS fix; saved, it is posted by the next sync. */
	@Test
	@Config(shadows = {MapSupport.ShadowPlay.class, MapSupport.ShadowInit.class, MapSupport.ShadowMap.class})
	public void setsAssetPositionFromGps() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "WH-101");
		a.findViewById(R.id.btnChangeLocation).performClick();
		Dialog d = AssetScreens.dialog(a, "asset_location_dialog").getDialog();
		android.text.Editable latitude = ((android.widget.EditText) d.findViewById(R.id.txtLatitude)).getText();
		latitude.clear();
		latitude.append("9").append("1");	// typed key by key: past 90 degrees the key is refused
		assertEquals("9", latitude.toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.25);
		fix.setLongitude(-87.5);
		fix.setAltitude(180);
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
		TestSupport.drain();
		d.findViewById(R.id.btn_update_loc).performClick();
		assertEquals("41.25", ((TextView) d.findViewById(R.id.txtLatitude)).getText().toString());
		d.findViewById(R.id.btnSave).performClick();
		TestSupport.drain();
		TestSupport.sync();
		assertEquals("41.25", TestSupport.server.query("//FixedAsset[@Id='5002']/@Lat"));
		assertEquals("-87.5", TestSupport.server.query("//FixedAsset[@Id='5002']/@Lng"));
		assertEquals("180.0", TestSupport.server.query("//FixedAsset[@Id='5002']/@Alt"));
	}

	/** A tracked asset is transferred to another inventory location; the queued transfer is posted by the next sync. */
	@Test
	public void transfersTrackedAsset() throws Exception
	{
		AssetActivity a = AssetScreens.load("P200", "S100");
		AssetScreens.openAsset(a, "PUMP-1");
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnTransfer).getVisibility());
		a.findViewById(R.id.btnTransfer).performClick();
		AssetScreens.tapRow((ListView) AssetScreens.dialog(a, "filter_lookup").getDialog().findViewById(R.id.lvLookup), "WH1");
		assertEquals(a.getString(R.string.duplicate_inv_loc), AssetScreens.alert());
		a.findViewById(R.id.btnTransfer).performClick();
		AssetScreens.tapRow((ListView) AssetScreens.dialog(a, "filter_lookup").getDialog().findViewById(R.id.lvLookup), "TRUCK1");
		assertEquals(a.getString(R.string.transfer_queued), AssetScreens.alert());
		TestSupport.sync();
		assertEquals("TRUCK1", TestSupport.server.query("//FixedAsset[@Id='5003']/@InventoryLocation"));
	}

	/** "New work order" hands asset, property and unit to the main menu, which opens a new work order for them. */
	@Test
	public void createsWorkOrderForAsset() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		Intent opened = shadowOf(AssetScreens.menu).getNextStartedActivityForResult().intent;
		AssetScreens.openAsset(a, "HVAC-1");
		a.findViewById(R.id.btnNewWO).performClick();
		assertTrue(a.isFinishing());
		shadowOf(AssetScreens.menu).receiveResult(opened, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		Intent wo = shadowOf(AssetScreens.menu).getNextStartedActivity();
		assertEquals(WorkOrderMainActivity.class.getName(), wo.getComponent().getClassName());
		assertEquals("HVAC-1", wo.getStringExtra("asset"));
		assertEquals("P100", wo.getStringExtra("property"));
		assertEquals("101", wo.getStringExtra("unit"));
	}

	/** An attachment row downloads the file into the asset's folder and opens it in a viewer. */
	@Test
	public void opensAssetAttachment() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.openAsset(a, "HVAC-1");
		a.findViewById(R.id.attachmentsBtn).performClick();
		TestSupport.drain();
		AssetScreens.tapRow((ListView) a.findViewById(R.id.lvDetailsList), "manual.pdf");
		assertTrue(new File(Common.getAssetAttachmentPath(a, 5001), "manual.pdf").length() > 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}
}
