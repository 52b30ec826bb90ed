package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.calendar.DayCell;
import com.evremex.maintenance.dataclasses.calendar.Work;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The month calendar, scheduling a work order by drag and drop, moving and unscheduling an event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MonthViewTest
{
	private WorkOrderMainActivity wo;
	private GridView grid;

	@Before
	public void openMonth() throws Exception
	{
		wo = WorkOrderScreen.open();
		wo.findViewById(R.id.calendar).performClick();
		TestSupport.drain();
		grid = (GridView) wo.findViewById(R.id.gvCalendar);
	}

	@Test
	public void monthShowsScheduledLaborAndFlingsToNextMonth() throws Exception
	{
		Calendar today = Calendar.getInstance();
		Button month = (Button) wo.findViewById(R.id.currentMonth);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(today.getTime()), month.getText().toString());
		assertEquals(0, grid.getAdapter().getCount() % 7);
		int pos = cellOf(today);
		assertTrue(cellEvents(pos).contains("WO #1001"));
		assertFalse(cellEvents(pos).contains("WO #1003"));

		nextMonth();
		today.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(today.getTime()), month.getText().toString());
	}

	@Test
	public void droppingWorkOrderOnDaySchedulesItForTheManager() throws Exception
	{
		int pos = 30;
		String day = date(pos);
		String mine = "count(//WorkOrder[WOId=1002]//TimeLog[EmployeeCode='MGR1' and starts-with(ScheduledStartDate,'" + day + "') and contains(ScheduledStartTime,'08:00')])";
		int before = Integer.parseInt(TestSupport.server.query(mine));

		dragWorkOrder(1002, pos);
		assertEquals(wo.getString(R.string.create_success), ShadowToast.getTextOfLatestToast());
		assertTrue(cellEvents(pos).contains("WO #1002"));

		TestSupport.sync();
		assertEquals(String.valueOf(before + 1), TestSupport.server.query(mine));
	}

	@Test
	public void draggingEventToAnotherDayMovesItAndRemoveBarUnschedulesIt() throws Exception
	{
		int from = 28, to = 29;
		String onDay = "count(//WorkOrder[WOId=1002]//TimeLog[starts-with(ScheduledStartDate,'%s')])";
		dragWorkOrder(1002, from);
		TestSupport.sync();
		int fromBefore = Integer.parseInt(TestSupport.server.query(String.format(onDay, date(from))));
		int toBefore = Integer.parseInt(TestSupport.server.query(String.format(onDay, date(to))));

		eventView(from, "WO #1002").performLongClick();
		CalendarSupport.drop(Common.DraggableContentEnum.CalendarEvent.toString(), cell(to), wo.findViewById(R.id.llRemove));
		assertTrue(cellEvents(to).contains("WO #1002"));
		TestSupport.sync();
		assertEquals(String.valueOf(fromBefore - 1), TestSupport.server.query(String.format(onDay, date(from))));
		assertEquals(String.valueOf(toBefore + 1), TestSupport.server.query(String.format(onDay, date(to))));

		// the remove bar shows while an event is dragged and unschedules what is dropped on it
		View remove = wo.findViewById(R.id.llRemove);
		eventView(to, "WO #1002").performLongClick();
		remove.dispatchDragEvent(CalendarSupport.event(android.view.DragEvent.ACTION_DRAG_STARTED, null));
		assertEquals(View.VISIBLE, wo.findViewById(R.id.btnRemove).getVisibility());
		CalendarSupport.drop(Common.DraggableContentEnum.CalendarEvent.toString(), remove);
		assertEquals(View.GONE, wo.findViewById(R.id.btnRemove).getVisibility());
		assertEquals(toBefore, count(cellEvents(to)));
		TestSupport.sync();
		assertEquals(String.valueOf(toBefore), TestSupport.server.query(String.format(onDay, date(to))));
	}

	@Test
	public void ppmTasksAndInspectionsAreRetrievedForTheShownMonthsWhenAsked() throws Exception
	{
		new SecurePreferences(wo).edit().putBoolean("ShowPpmTasks", true).putBoolean("ShowInspections", true).commit();
		((MonthViewFragment) wo.getFragmentManager().findFragmentByTag("month_view")).updateCalendar();
		TestSupport.drain();
		StringBuilder work = new StringBuilder();
		for(Work w : ((Global) wo.getApplication()).WorkList())
			work.append(w.getCode()).append(' ').append(w.getWorkType()).append(' ').append(w.getEmployee().getEmployeeCode()).append(';');
		assertTrue(work.toString(), work.toString().contains("PPM-78 PpmTask TECH1;") && work.toString().contains("INS-13 Inspection TECH2;"));
		// each shows, not draggable, on its day's cell (the next month's grid when the day lies past this one)
		int shown = Calendar.getInstance().get(Calendar.MONTH);
		for(Work w : ((Global) wo.getApplication()).WorkList())
		{
			Calendar day = Calendar.getInstance();
			day.setTime(w.getScheduledDateTime());
			if(day.get(Calendar.MONTH) != shown)
				nextMonth();
			shown = day.get(Calendar.MONTH);
			assertFalse(eventView(cellOf(day), w.getCode()).isLongClickable());
		}
	}

	private void nextMonth()
	{
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 300, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 300, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
		TestSupport.drain();
	}

	private void dragWorkOrder(long code, int pos)
	{
		ListView list = ((WorkOrderListFragment) wo.getFragmentManager().findFragmentByTag("work_order_list")).getListView();
		int row = rowOf(list, code);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		CalendarSupport.drop(Common.DraggableContentEnum.WorkOrder.toString(), cell(pos));
	}

	private static int count(String events)
	{
		return events.split("WO #1002", -1).length - 1;
	}

	private String date(int pos)
	{
		DayCell c = (DayCell) grid.getAdapter().getItem(pos);
		return String.format(Locale.US, "%04d-%02d-%02d", c.getYear(), c.getMonth() + 1, c.getDay());
	}

	private int cellOf(Calendar day)
	{
		for(int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			DayCell c = (DayCell) grid.getAdapter().getItem(i);
			if(c.getYear() == day.get(Calendar.YEAR) && c.getMonth() == day.get(Calendar.MONTH) && c.getDay() == day.get(Calendar.DAY_OF_MONTH))
				return i;
		}
		throw new AssertionError("no cell for " + day.getTime());
	}

	private View cell(int pos)
	{
		return grid.getChildAt(pos - grid.getFirstVisiblePosition()).findViewById(R.id.calendar_day_gridcell);
	}

	private String cellEvents(int pos)
	{
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
		return TestSupport.visibleTexts(grid.getChildAt(pos - grid.getFirstVisiblePosition()).findViewById(R.id.labors)).toString();
	}

	private View eventView(int pos, String title)
	{
		cellEvents(pos);
		LinearLayout labors = (LinearLayout) grid.getChildAt(pos - grid.getFirstVisiblePosition()).findViewById(R.id.labors);
		for(int i = 0; i < labors.getChildCount(); i++)
			if(((TextView) labors.getChildAt(i)).getText().toString().equals(title))
				return labors.getChildAt(i);
		throw new AssertionError(title + " not in cell " + pos);
	}

	private static int rowOf(ListView list, long code)
	{
		for(int i = 0; i < list.getCount(); i++)
			if(TestSupport.visibleTexts(list.getChildAt(i - list.getFirstVisiblePosition())).contains(String.valueOf(code)))
				return i;
		throw new AssertionError("no row for " + code);
	}
}
