package com.evremex.maintenance.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.view.DashboardButton;
import com.evremex.maintenance.db.MobileManagerHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opens the work-order screen as the app reaches it (login, sync, "View all WO") and drives its lists and dialogs. */
final class WorkOrderScreen
{
	private WorkOrderScreen() {}

	static WorkOrderMainActivity open() throws Exception
	{
		TestSupport.setUp();
		MainMenuActivity menu = TestSupport.login();
		// the menu's window is covered once the work-order screen opens; it lays out no more
		menu.getWindowManager().removeViewImmediate(menu.getWindow().getDecorView());
		TestSupport.sync();
		menu.findViewById(R.id.btnViewAllWO).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		WorkOrderMainActivity wo = Robolectric.buildActivity(WorkOrderMainActivity.class, next).setup().visible().get();
		TestSupport.drain();
		return wo;
	}

	static WorkOrderListFragment listFragment(Activity a)
	{
		return (WorkOrderListFragment) a.getFragmentManager().findFragmentByTag("work_order_list");
	}

	/** The work-order codes the list shows, in order. */
	static String codes(Activity a)
	{
		TestSupport.drain();
		ListView lv = listFragment(a).getListView();
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			b.append(b.length() == 0 ? "" : ",").append(text("select code from workorder where _id=?", String.valueOf(lv.getAdapter().getItemId(i))));
		return b.toString();
	}

	static WorkOrderMainFragment openRow(Activity a, String code)
	{
		ListView lv = listFragment(a).getListView();
		String id = text("select _id from workorder where code=?", code);
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			if(String.valueOf(lv.getAdapter().getItemId(i)).equals(id))
				lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
		TestSupport.drain();
		return (WorkOrderMainFragment) a.getFragmentManager().findFragmentByTag("work_order_main");
	}

	static DashboardButton filterButton(Activity a, String name)
	{
		TestSupport.drain();
		android.view.ViewGroup bar = a.findViewById(R.id.filtersList);
		for(int i = 0; i < bar.getChildCount(); i++)
			if(((DashboardButton) bar.getChildAt(i)).getNameLabel().equals(name))
				return (DashboardButton) bar.getChildAt(i);
		return null;
	}

	static Dialog dialog(Activity a, String tag)
	{
		TestSupport.drain();
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getDialog();
	}

	/** Taps the row of a lookup dialog whose text is value. */
	static void pick(Activity a, String tag, String value)
	{
		ListView lv = dialog(a, tag).findViewById(R.id.lvLookup);
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			if(value.equals(lv.getAdapter().getItem(i) instanceof BaseLookupItem ? ((BaseLookupItem) lv.getAdapter().getItem(i)).getCode() : String.valueOf(lv.getAdapter().getItem(i))))
			{
				lv.performItemClick(null, i, i);
				TestSupport.drain();
				return;
			}
		throw new AssertionError(value + " not offered in " + tag);
	}

	static void select(Spinner s, String value)
	{
		for(int i = 0; i < s.getAdapter().getCount(); i++)
			if(String.valueOf(s.getAdapter().getItem(i)).equals(value))
			{
				s.setSelection(i);
				TestSupport.drain();
				return;
			}
		throw new AssertionError(value + " not offered");
	}

	static void type(Dialog d, int id, String value)
	{
		((TextView) d.findViewById(id)).setText(value);
	}

	static void click(Dialog d, int id)
	{
		d.findViewById(id).performClick();
		TestSupport.drain();
	}

	/** The message of the alert shown last, or null. */
	static String alert()
	{
		TestSupport.drain();
		Dialog d = ShadowDialog.getLatestDialog();
		if(d == null || !d.isShowing() || !(d instanceof android.app.AlertDialog))
			return null;
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	static String text(String sql, String... args)
	{
		try(Cursor c = new MobileManagerHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args))
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
