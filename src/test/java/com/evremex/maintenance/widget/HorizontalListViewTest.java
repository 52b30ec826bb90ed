package com.evremex.maintenance.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evremex.maintenance.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The dashboard's group-by title strip: items laid out left to right, drags move them and report scroll and the idle state the strip snaps on. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest
{
	private HorizontalListView mList;
	private final List<String> mReports = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mList = new HorizontalListView(activity, null);
		String[] items = new String[10];
		for(int i = 0; i < items.length; i++)
			items[i] = "Item " + i;
		mList.setAdapter(new ArrayAdapter<String>(activity, 0, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView v = convertView == null ? new TextView(getContext()) : (TextView) convertView;
				v.setText(getItem(position));
				v.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
				return v;
			}
		});
		mList.setOnScrollListener(new AbsHorizontalListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsHorizontalListView view, int scrollState)
			{
				mReports.add("state " + scrollState);
			}

			public void onScroll(AbsHorizontalListView view, int first, int visible, int total)
			{
				mReports.add(first + "/" + visible + "/" + total);
			}
		});
		FrameLayout root = new FrameLayout(activity);
		root.addView(mList, new FrameLayout.LayoutParams(300, 80));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void drag(int... xs)
	{
		mReports.clear();
		for(int i = 0; i < xs.length; i++)
			mList.dispatchTouchEvent(MotionEvent.obtain(0, i * 1000L, i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 40, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lefts()
	{
		StringBuilder s = new StringBuilder();
		for(int i = 0; i < mList.getChildCount(); i++)
			s.append(((TextView) mList.getChildAt(i)).getText()).append('@').append(mList.getChildAt(i).getLeft()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void laysOutAndScrollsItemsHorizontally()
	{
		assertEquals("Item 0@0 Item 1@100 Item 2@200", lefts());
		assertEquals(80, mList.getChildAt(0).getHeight());

		drag(250, 200, 50, 50);
		assertEquals("Item 1@-50 Item 2@50 Item 3@150 Item 4@250", lefts());
		assertEquals(1, mList.getFirstVisiblePosition());
		assertEquals(List.of("state 1", "0/3/10", "1/4/10", "state 0"), mReports);

		drag(290, 250, -5000, -5000);
		assertEquals("Item 7@0 Item 8@100 Item 9@200", lefts());
		drag(10, 50, 5000, 5000);
		assertEquals("Item 0@0 Item 1@100 Item 2@200", lefts());

		mList.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Item 4@0 Item 5@100 Item 6@200", lefts());
	}
}
