package com.evremex.maintenance.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.db.MobileManagerHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens a synced work order as its users do: main menu, work-order list, a row. */
final class WorkOrderDetailSupport
{
	static WorkOrderMainActivity activity;

	private WorkOrderDetailSupport() {}

	static WorkOrderMainFragment open(long code) throws Exception
	{
		activity = WorkOrderScreen.open();
		return WorkOrderScreen.openRow(activity, String.valueOf(code));
	}

	static long query(String sql, String... args)
	{
		Cursor c = new MobileManagerHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
		try
		{
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
		finally
		{
			c.close();
		}
	}

	static String text(String sql, String... args)
	{
		Cursor c = new MobileManagerHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	static <T extends Fragment> T dialog(String tag)
	{
		TestSupport.drain();
		return (T) activity.getFragmentManager().findFragmentByTag(tag);
	}

	/** The window of a dialog fragment shown by the app. */
	static View dialogView(String tag)
	{
		return ((android.app.DialogFragment) dialog(tag)).getDialog().getWindow().getDecorView();
	}

	/** Checks a tab of the work order's detail pane. */
	static void tab(WorkOrderMainFragment f, int id)
	{
		((android.widget.RadioButton) f.getView().findViewById(id)).setChecked(true);
		TestSupport.drain();
	}

	/** Taps a row of the detail pane's list. */
	static void row(WorkOrderMainFragment f, int position)
	{
		ListView lv = (ListView) f.getView().findViewById(R.id.detailsList);
		lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
		TestSupport.drain();
	}

	static String message(android.app.Dialog d)
	{
		return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static void click(View root, int id)
	{
		root.findViewById(id).performClick();
		TestSupport.drain();
	}
}
