package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The day schedule per employee, scheduling into a time slot, reassigning, adjusting with gestures, going to the work order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DayViewTest
{
	private WorkOrderMainActivity wo;
	private ExpandableListView slots;
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Before
	public void openDay() throws Exception
	{
		wo = WorkOrderScreen.open();
		wo.findViewById(R.id.calendar).performClick();
		TestSupport.drain();
		wo.findViewById(R.id.dayView).performClick();
		TestSupport.drain();
		slots = (ExpandableListView) wo.findViewById(R.id.exlvTimeSlots);
	}

	@Test
	public void dayShowsEachEmployeesEventsAndGoesToTheWorkOrder() throws Exception
	{
		assertNotNull(wo.getFragmentManager().findFragmentByTag("day_view"));
		View event = child("1001");
		String groups = TestSupport.visibleTexts(slots).toString();
		assertTrue(groups, groups.contains("TECH1 (") && groups.contains("TECH2 (") && groups.contains("MGR1 ("));
		event.findViewById(R.id.goToWOMainBtn).performClick();
		TestSupport.drain();
		WorkOrderMainFragment main = (WorkOrderMainFragment) wo.getFragmentManager().findFragmentByTag("work_order_main");
		assertNotNull(main);
		assertTrue(TestSupport.visibleTexts(wo).toString(), TestSupport.visibleTexts(wo).contains("Kitchen sink leaking"));
	}

	@Test
	public void droppingWorkOrderOnTimeSlotSchedulesIt() throws Exception
	{
		String mine = "count(//WorkOrder[WOId=1002]//TimeLog[EmployeeCode='TECH2' and starts-with(ScheduledStartDate,'" + today + "') and contains(ScheduledStartTime,'13:00')])";
		int before = Integer.parseInt(TestSupport.server.query(mine));
		ListView list = ((WorkOrderListFragment) wo.getFragmentManager().findFragmentByTag("work_order_list")).getListView();
		for(int i = 0; i < list.getChildCount(); i++)
			if(TestSupport.visibleTexts(list.getChildAt(i)).contains("1002"))
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i + list.getFirstVisiblePosition(), list.getItemIdAtPosition(i + list.getFirstVisiblePosition()));
		CalendarSupport.drop(Common.DraggableContentEnum.WorkOrder.toString(), slot("TECH2", "01:00 PM"));
		assertEquals(wo.getString(R.string.create_success), ShadowToast.getTextOfLatestToast());
		TestSupport.sync();
		assertEquals(String.valueOf(before + 1), TestSupport.server.query(mine));
	}

	@Test
	public void eventDroppedOnAnotherEmployeeIsReassignedKeepingItsLength() throws Exception
	{
		String moved = "count(//WorkOrder[WOId=1001]//TimeLog[EmployeeCode='MGR1' and contains(ScheduledStartTime,'14:00') and contains(ScheduledFinishTime,'16:00')])";
		int before = Integer.parseInt(TestSupport.server.query(moved));
		View event = child("1001");
		int flat = slots.getPositionForView(event);
		slots.getOnItemLongClickListener().onItemLongClick(slots, event, flat, slots.getExpandableListPosition(flat));
		CalendarSupport.drop(Common.DraggableContentEnum.CalendarEvent.toString(), slot("MGR1", "02:00 PM"));
		TestSupport.sync();
		assertEquals(String.valueOf(before + 1), TestSupport.server.query(moved));
	}

	@Test
	public void gesturesShiftAndStretchAnEventAndAQuickReleaseSavesIt() throws Exception
	{
		String start = "//TimeLog[WODetailId=2101]/ScheduledStartTime", finish = "//TimeLog[WODetailId=2101]/ScheduledFinishTime";
		Date before = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TestSupport.server.query(start));
		Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TestSupport.server.query(finish));
		String expected = new SimpleDateFormat("HH:mm").format(new Date(before.getTime() + 30 * 60000));
		String expectedEnd = new SimpleDateFormat("HH:mm").format(new Date(end.getTime() + 60 * 60000));
		View event = child("1001");
		int flat = slots.getPositionForView(event);
		slots.performItemClick(event, flat, slots.getItemIdAtPosition(flat));
		View grabber = wo.GestureGrabber;
		assertEquals(View.VISIBLE, grabber.getVisibility());
		long t = SystemClock.uptimeMillis();
		// one finger 50 px to the right: two quarter hours later
		grabber.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		grabber.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
		assertFalse(((TextView) wo.findViewById(R.id.adjust_descriptor)).getText().toString().isEmpty());
		// then two fingers 50 px further right: two quarter hours longer
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		c[0].x = 200;
		c[1].x = 300;
		grabber.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_MOVE, 2, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0));
		grabber.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 50, 0));
		TestSupport.drain();
		assertEquals(View.GONE, grabber.getVisibility());
		assertEquals(wo.getString(R.string.event_success), ShadowToast.getTextOfLatestToast());
		TestSupport.sync();
		assertTrue(TestSupport.server.query(start), TestSupport.server.query(start).contains(" " + expected));
		assertTrue(TestSupport.server.query(finish), TestSupport.server.query(finish).contains(" " + expectedEnd));
	}

	@Test
	public void nextDayShowsTheRetrievedPpmTaskInItsEmployeesRowNotDraggable() throws Exception
	{
		new SecurePreferences(wo).edit().putBoolean("ShowPpmTasks", true).commit();
		long t = SystemClock.uptimeMillis();
		slots.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 300, 0));
		slots.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 300, 0));
		slots.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
		TestSupport.drain();
		// a PPM task belongs to no work order, so its header shows 0
		long pos = slots.getExpandableListPosition(slots.getPositionForView(child("0")));
		int group = ExpandableListView.getPackedPositionGroup(pos);
		assertTrue(TestSupport.visibleTexts(slots.getChildAt(slots.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - slots.getFirstVisiblePosition())).toString().contains("TECH1 ("));
		assertFalse(slots.getExpandableListAdapter().isChildSelectable(group, ExpandableListView.getPackedPositionChild(pos)));
	}

	private View child(String code)
	{
		slots.measure(View.MeasureSpec.makeMeasureSpec(slots.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(slots.getHeight(), View.MeasureSpec.EXACTLY));
		slots.layout(slots.getLeft(), slots.getTop(), slots.getRight(), slots.getBottom());
		for(int i = 0; i < slots.getChildCount(); i++)
		{
			TextView h = (TextView) slots.getChildAt(i).findViewById(R.id.tvEventHeader);
			if(h != null && h.getText().toString().equals(code))
				return slots.getChildAt(i);
		}
		throw new AssertionError(code + " not in " + TestSupport.visibleTexts(slots));
	}

	private View slot(String employee, String time)
	{
		for(int i = 0; i < slots.getChildCount(); i++)
		{
			TextView h = (TextView) slots.getChildAt(i).findViewById(R.id.tvEmployee_header);
			if(h != null && h.getText().toString().startsWith(employee + " ("))
				return find((ViewGroup) slots.getChildAt(i).findViewById(R.id.add_event_area), time);
		}
		throw new AssertionError(employee + " not in " + TestSupport.visibleTexts(slots));
	}

	private static View find(ViewGroup g, String tag)
	{
		for(int i = 0; i < g.getChildCount(); i++)
		{
			View v = g.getChildAt(i);
			if(tag.equals(v.getTag()))
				return v;
			if(v instanceof ViewGroup && find((ViewGroup) v, tag) != null)
				return find((ViewGroup) v, tag);
		}
		return null;
	}
}
