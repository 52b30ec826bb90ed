package com.evremex.maintenance.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.fragment.AssetMainFragment;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		AssetScreens.setUp();
	}

	private static int count(android.net.Uri uri, String where, String... args)
	{
		try(Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null))
		{
			return c.getCount();
		}
	}

	private static List<String> rows(AssetActivity a)
	{
		return TestSupport.visibleTexts(AssetScreens.list(a));
	}

	/** The main menu opens the screen; property and unit come from their lookups; "get" fetches the unit's assets. */
	@Test
	public void findsAssetsForPropertyAndUnit() throws Exception
	{
		AssetActivity a = AssetScreens.open();
		a.findViewById(R.id.propertyFilterLink).performClick();
		AssetScreens.tapRow((ListView) AssetScreens.dialog(a, "lookup").getDialog().findViewById(R.id.lvLookup), "P100");
		a.findViewById(R.id.unitFilterLink).performClick();
		AssetScreens.tapRow((ListView) AssetScreens.dialog(a, "lookup").getDialog().findViewById(R.id.lvLookup), "101");
		assertEquals("101", ((TextView) a.findViewById(R.id.tvUnitFilter)).getText().toString());
		a.findViewById(R.id.getAssetsBtn).performClick();
		TestSupport.drain();
		List<String> rows = rows(a);
		assertTrue(rows.toString(), rows.contains("HVAC-1") && rows.contains("WH-101") && !rows.contains("PUMP-1"));
		assertEquals(2, count(ManagerUris.CONTENT_ASSET_URI, "propcode = ? and unitcode = ?", "P100", "101"));
		Button filter = a.findViewById(R.id.filterValueBtn);
		assertEquals(a.getString(R.string.filter), filter.getText().toString());
		filter.performClick();
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.llAssetFilterContainer).getVisibility());
		assertEquals(0, AssetScreens.list(a).getAdapter().getCount());
	}

	/** Rules of the shell: a property is required, a positive AssetId opens that asset, the nav buttons hand the caller a sibling. */
	@Test
	public void requiresPropertyOpensAssetIdAndNavigates() throws Exception
	{
		AssetActivity a = AssetScreens.load("", "");
		assertEquals(a.getString(R.string.req_property), AssetScreens.alert());
		long id;
		AssetActivity b = AssetScreens.load("P100", "101");
		try(Cursor c = b.getContentResolver().query(ManagerUris.CONTENT_ASSET_URI, new String[]{"_id"}, "code = ?", new String[]{"WH-101"}, null))
		{
			c.moveToFirst();
			id = c.getLong(0);
		}
		Intent wo = new Intent().putExtra(MainMenuActivity.START_ASSET_ACTIVITY, true).putExtra("AssetId", id);
		AssetScreens.menu.onActivityResult(MainMenuActivity.WORK_ORDER_MAIN_ACTIVITY_CODE, Activity.RESULT_OK, wo);
		AssetActivity c = AssetScreens.start(shadowOf(AssetScreens.menu).getNextStartedActivity());
		assertNotNull(c.getFragmentManager().findFragmentByTag("asset_main"));
		assertEquals("WH-101", ((TextView) c.findViewById(R.id.tvAssetHeader)).getText().toString());
		c.findViewById(R.id.btnViewAllWO).performClick();
		assertTrue(c.isFinishing());
		assertTrue(shadowOf(c).getResultIntent().getBooleanExtra(MainMenuActivity.START_WOMAIN_ACTIVITY, false));
	}

	/** Refresh drops the property's cached rows and attachment files, then reloads from the server. */
	@Test
	public void refreshReloadsFromServer() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		ContentValues v = new ContentValues();
		v.put("name", "stale name");
		a.getContentResolver().update(ManagerUris.CONTENT_ASSET_URI, v, "code = ?", new String[]{"HVAC-1"});
		File cached = new File(Common.getAssetAttachmentPath(a, 5001), "old.pdf");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		AssetScreens.popup(a, R.id.refresh_assets);
		assertFalse(cached.exists());
		assertTrue(rows(a).toString(), rows(a).contains("Rooftop unit"));
		assertEquals(0, count(ManagerUris.CONTENT_ASSET_URI, "name = ?", "stale name"));
	}

	/** History for all listed assets, with the inspection's failed steps. */
	@Test
	public void pullsHistoryForListedAssets() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.popup(a, R.id.pull_history);
		assertTrue(rows(a).contains("HVAC-1"));
		assertEquals(2, count(ManagerUris.CONTENT_HISTORY_URI, null));
		assertEquals(1, count(ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, null));
	}

	/** Clear all cached assets and their attachment files. */
	@Test
	public void clearsAllCachedAssets() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		AssetScreens.popup(a, R.id.pull_history);
		File cached = new File(Common.getAssetAttachmentPath(a, 5001), "old.pdf");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		AssetScreens.popup(a, R.id.clear_assets);
		assertEquals(0, count(ManagerUris.CONTENT_ASSET_URI, null));
		assertEquals(0, count(ManagerUris.CONTENT_HISTORY_URI, null));
		assertFalse(cached.exists());
		assertEquals(0, AssetScreens.list(a).getAdapter().getCount());
	}

	/** Scanning a tag opens that asset, also while another one is open; an unknown tag gives "no_asset". */
	@Test
	public void opensAssetByScannedTag() throws Exception
	{
		AssetActivity a = AssetScreens.open();
		AssetScreens.popup(a, R.id.scan_asset);
		AssetScreens.scan(a, "TAG-5003");
		AssetMainFragment f = (AssetMainFragment) a.getFragmentManager().findFragmentByTag("asset_main");
		assertNotNull(f);
		assertEquals("PUMP-1", ((TextView) a.findViewById(R.id.tvAssetHeader)).getText().toString());
		AssetScreens.popup(a, R.id.scan_asset);
		AssetScreens.scan(a, "TAG-5002");
		android.view.View pane = a.getFragmentManager().findFragmentByTag("asset_main").getView();
		assertEquals(List.of("WH-101", "P100", "101"), List.of(((TextView) pane.findViewById(R.id.tvAssetHeader)).getText().toString(),
			((TextView) pane.findViewById(R.id.tvProperty)).getText().toString(), ((TextView) pane.findViewById(R.id.tvUnit)).getText().toString()));
		AssetScreens.popup(a, R.id.scan_asset);
		AssetScreens.scan(a, "NO-SUCH-TAG");
		assertEquals(a.getString(R.string.no_asset, "NO-SUCH-TAG"), AssetScreens.alert());
	}

	/** Typing in the search bar filters the list in memory. */
	@Test
	public void searchesTheList() throws Exception
	{
		AssetActivity a = AssetScreens.load("P100", "101");
		((TextView) a.findViewById(R.id.etSearch)).setText("heater");
		TestSupport.drain();
		assertEquals(1, AssetScreens.list(a).getAdapter().getCount());
		assertTrue(rows(a).contains("WH-101"));
		((TextView) a.findViewById(R.id.etSearch)).setText("");
		TestSupport.drain();
		assertEquals(2, AssetScreens.list(a).getAdapter().getCount());
	}
}
