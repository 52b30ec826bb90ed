package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reaches InventoryActivity as the main menu opens it and drives its dialogs and the scanner app. */
final class InventoryScreens
{
	private InventoryScreens() {}

	static ActivityController<InventoryActivity> open() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		menu.findViewById(R.id.btnInventory).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(InventoryActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<InventoryActivity> c = Robolectric.buildActivity(InventoryActivity.class, next).setup();
		TestSupport.drain();
		return c;
	}

	static Dialog dialog(Activity a, String tag)
	{
		TestSupport.drain();
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getDialog();
	}

	static void click(Dialog d, int id)
	{
		d.findViewById(id).performClick();
		TestSupport.drain();
	}

	static void type(Dialog d, int id, String text)
	{
		((TextView) d.findViewById(id)).setText(text);
	}

	static String text(Dialog d, int id)
	{
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Hands the scanner app's answer back for the scan the screen just started. */
	static void scan(Activity a, String value)
	{
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
		TestSupport.drain();
	}

	/** Taps the row of a lookup dialog's list that shows the text. */
	static void pick(Activity a, String tag, String text)
	{
		android.widget.ListView l = dialog(a, tag).findViewById(R.id.lvLookup);
		for(int i = 0; i < l.getChildCount(); i++)
			if(TestSupport.visibleTexts(l.getChildAt(i)).contains(text))
			{
				l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
				TestSupport.drain();
				return;
			}
		throw new AssertionError(text + " not offered in " + tag);
	}

	/** The message of the alert shown last, or null. */
	static String alert()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if(d == null || !d.isShowing() || !(d instanceof android.app.AlertDialog))
			return null;
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** Fails, with the last alert's message, while any dialog is still showing. */
	static void noDialogShowing()
	{
		for(Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(alert(), shown.isShowing());
	}
}
