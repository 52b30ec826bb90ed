package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.fragment.AssetMainFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Reaches AssetActivity as the main menu opens it and drives its list, popup and dialogs. */
public final class AssetScreens
{
	public static MainMenuActivity menu;
	/** Drives the screen that start opened last, e.g. to recreate it. */
	public static ActivityController<AssetActivity> controller;

	private AssetScreens() {}

	public static void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	public static AssetActivity open() throws Exception
	{
		menu = TestSupport.login();
		menu.findViewById(R.id.btnViewAssets).performClick();
		return start(shadowOf(menu).getNextStartedActivity());
	}

	public static AssetActivity start(Intent intent)
	{
		assertEquals(AssetActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(AssetActivity.class, intent).setup();
		AssetActivity a = controller.get();
		a.findViewById(R.id.listController).performClick();
		TestSupport.drain();
		return a;
	}

	/** Opens the screen and gets the assets of a property (and unit) through the filter panel. */
	public static AssetActivity load(String property, String unit) throws Exception
	{
		AssetActivity a = open();
		((TextView) a.findViewById(R.id.tvPropertyFilter)).setText(property);
		((TextView) a.findViewById(R.id.tvUnitFilter)).setText(unit);
		a.findViewById(R.id.getAssetsBtn).performClick();
		TestSupport.drain();
		return a;
	}

	public static ListView list(AssetActivity a)
	{
		return a.findViewById(android.R.id.list);
	}

	/** Taps the row (of any adapter view) whose texts include the given one. */
	public static void tapRow(AdapterView<?> list, String text)
	{
		Adapter ad = list.getAdapter();
		for(int i = 0; i < ad.getCount(); i++)
		{
			View row = ad.getView(i, null, list);
			if(TestSupport.visibleTexts(row).contains(text))
			{
				list.performItemClick(row, i, ad.getItemId(i));
				TestSupport.drain();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	public static AssetMainFragment openAsset(AssetActivity a, String code)
	{
		tapRow(list(a), code);
		AssetMainFragment f = (AssetMainFragment) a.getFragmentManager().findFragmentByTag("asset_main");
		assertNotNull(f);
		return f;
	}

	/** Presses the refresh button and picks an item of the popup it shows. */
	public static void popup(AssetActivity a, int item)
	{
		a.findViewById(R.id.refreshBtn).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
		TestSupport.drain();
	}

	public static DialogFragment dialog(AssetActivity a, String tag)
	{
		TestSupport.drain();
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f;
	}

	/** The message of the latest alert. */
	public static String alert()
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Hands the scanner app's answer back to the scan the screen just started. */
	public static void scan(AssetActivity a, String code)
	{
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(a).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		TestSupport.drain();
	}
}
