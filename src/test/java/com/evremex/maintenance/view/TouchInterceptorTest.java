package com.evremex.maintenance.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The route list's reordering: a drag by a row's sort handle reports drop(from, to), kept off the fixed first and last rows. */
@RunWith(RobolectricTestRunner.class)
public class TouchInterceptorTest
{
	private static final int ROW = 50;
	private TouchInterceptor mList;
	private final List<String> mDrops = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mList = (TouchInterceptor) activity.getLayoutInflater().inflate(R.layout.route_list, null).findViewById(android.R.id.list);
		((ViewGroup) mList.getParent()).removeView(mList);
		mList.setDividerHeight(0);
		mList.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] { "Start", "A", "B", "C", "End" })
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				LinearLayout row = new LinearLayout(getContext());
				View handle = new View(getContext());
				handle.setId(R.id.sortHandle);
				row.addView(handle, new LinearLayout.LayoutParams(40, ROW));
				TextView text = new TextView(getContext());
				text.setText(getItem(position));
				row.addView(text);
				row.setLayoutParams(new AbsListView.LayoutParams(300, ROW));
				return row;
			}
		});
		mList.setDropListener(new TouchInterceptor.DropListener()
		{
			public void drop(int from, int to)
			{
				mDrops.add(from + ">" + to);
			}
		});
		mList.setInvalids(0, 4);
		mList.setEditable(true);
		FrameLayout root = new FrameLayout(activity);
		root.addView(mList, new FrameLayout.LayoutParams(300, 5 * ROW));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void drag(int x, int fromRow, int toY)
	{
		long t = SystemClock.uptimeMillis();
		int y = fromRow * ROW + ROW / 2;
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, toY, 0));
		mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragByTheHandleReordersBetweenTheFixedEnds()
	{
		drag(20, 1, 3 * ROW + 10);
		drag(20, 3, 4 * ROW + 10);
		drag(20, 2, 5);
		assertEquals(List.of("1>3", "2>1"), mDrops);

		mDrops.clear();
		drag(200, 1, 3 * ROW + 10);
		mList.setEditable(false);
		drag(20, 1, 3 * ROW + 10);
		assertEquals(List.of(), mDrops);
	}
}
