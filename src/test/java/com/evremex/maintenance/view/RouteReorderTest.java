package com.evremex.maintenance.view;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.evremex.maintenance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** 8.4 edit mode: route stops are reordered by dragging their sort handle; the start and the return stay put. */
@RunWith(RobolectricTestRunner.class)
public class RouteReorderTest
{
	private final List<String> drops = new ArrayList<String>();

	private TouchInterceptor route(boolean editable)
	{
		android.app.Activity c = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		TouchInterceptor list = new TouchInterceptor(c, null);
		c.setContentView(list);
		list.setAdapter(new ArrayAdapter<String>(c, 0, new String[] {"start", "A", "B", "C", "D", "home"})
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				LinearLayout row = new LinearLayout(getContext());
				row.setLayoutParams(new AbsListView.LayoutParams(400, 50));
				View handle = new View(getContext());
				handle.setId(R.id.sortHandle);
				row.addView(handle, new LinearLayout.LayoutParams(40, 50));
				return row;
			}
		});
		list.setInvalids(0, 5);
		list.setEditable(editable);
		list.setDropListener(new TouchInterceptor.DropListener()
		{
			public void drop(int from, int to)
			{
				drops.add(from + ">" + to);
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 300);
		return list;
	}

	private static void drag(TouchInterceptor list, float x, float fromY, float toY)
	{
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void handleDragsReportStopMovesWithinTheRoute()
	{
		TouchInterceptor list = route(true);
		drag(list, 20, 75, 175);		// A onto C
		drag(list, 20, 175, 275);		// C onto home: stays before the return
		drag(list, 20, 225, 25);		// D onto start: stays after the start
		drag(list, 20, 25, 125);		// the start cannot be picked up
		drag(list, 200, 75, 175);		// outside the handle: no drag
		drag(list, 20, 125, 140);		// dropped where it was: nothing to report
		assertEquals("[1>3, 3>4, 4>1]", drops.toString());

		drops.clear();
		drag(route(false), 20, 75, 175);	// outside edit mode rows stay put
		assertTrue(drops.isEmpty());
	}
}
