package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WorkOrderFilterTest
{
	private static WorkOrderFilterFragment filterScreen(WorkOrderMainActivity a)
	{
		TestSupport.drain();
		return (WorkOrderFilterFragment) a.getFragmentManager().findFragmentByTag("work_order_filter");
	}

	private static int row(ListView rows, String name)
	{
		for(int i = 0; i < rows.getChildCount(); i++)
			if(((TextView) rows.getChildAt(i).findViewById(R.id.tvFilterName)).getText().toString().equals(name))
				return i;
		return -1;
	}

	/** Long-presses the row named from and drops it on the row named to. */
	private static void drag(ListView rows, String from, String to)
	{
		int f = row(rows, from);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(f), f, f);
		assertNull(WorkOrderScreen.alert());
		CalendarSupport.drop(String.valueOf(f), rows.getChildAt(row(rows, to)));
	}

	/** The Drag filters' stored order, then their order on the bar. */
	private static String dragOrder(WorkOrderMainActivity a)
	{
		android.view.ViewGroup bar = a.findViewById(R.id.filtersList);
		boolean aFirst = bar.indexOfChild(WorkOrderScreen.filterButton(a, "Drag A")) < bar.indexOfChild(WorkOrderScreen.filterButton(a, "Drag B"));
		return WorkOrderScreen.text("select group_concat(name) from (select name from workorderfilter where name like 'Drag %' order by position)")
			+ "|" + (aFirst ? "Drag A,Drag B" : "Drag B,Drag A");
	}

	private static String filterRow(String name)
	{
		return WorkOrderScreen.text("select category || '|' || display || '|' || sortBy || '|' || sortByOrder from workorderfilter where name=?", name);
	}

	/** The filter screen's lookups build a filter; Done saves it under its name, applies it and adds its button. */
	@Test
	public void buildsAppliesAndSavesAFilter() throws Exception
	{
		WorkOrderMainActivity a = WorkOrderScreen.open();
		a.findViewById(R.id.filterBtn).performClick();
		WorkOrderFilterFragment f = filterScreen(a);
		f.getView().findViewById(R.id.tvSortBy).performClick();
		WorkOrderScreen.pick(a, "filter_lookup", Common.SortByEnum.SortByCallDate.stringToDisplay(a));
		f.getView().findViewById(R.id.categoryFilterLink).performClick();
		WorkOrderScreen.pick(a, "filter_lookup", "HVAC");
		assertEquals("HVAC", ((TextView) f.getView().findViewById(R.id.tvCategoryFilter)).getText().toString());
		((Switch) f.getView().findViewById(R.id.swSortOrder)).setChecked(true);
		((TextView) f.getView().findViewById(R.id.etNewFilterName)).setText("all");
		f.getView().findViewById(R.id.doneBtn).performClick();
		assertEquals(a.getString(R.string.invalid_filter_name), WorkOrderScreen.alert());
		((TextView) f.getView().findViewById(R.id.etNewFilterName)).setText("HVAC jobs");
		f.getView().findViewById(R.id.doneBtn).performClick();
		assertNull(filterScreen(a));
		assertEquals("HVAC|1|2|1", filterRow("HVAC jobs"));
		assertEquals("HVAC jobs", WorkOrderFilterUtility.getAppliedFilter(a).getName());
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).contains("1002,1003") && !WorkOrderScreen.codes(a).contains("1001"));
		assertNotNull(WorkOrderScreen.filterButton(a, "HVAC jobs"));
	}

	/** The manage screen edits and renames a saved filter, hides it from the bar, and deletes it from storage and from the list. */
	@Test
	public void managesSavedFilters() throws Exception
	{
		WorkOrderMainActivity a = WorkOrderScreen.open();
		new WorkOrderFilter("Urgent", "", "", "", "Emergency", Common.SortByEnum.SortByWONumber, Common.SortByOrder.Ascend, "", 5).write(a);
		a.findViewById(R.id.filterBtn).performClick();
		filterScreen(a).getView().findViewById(R.id.manageFilters).performClick();
		TestSupport.drain();
		ManageFiltersFragment m = (ManageFiltersFragment) a.getFragmentManager().findFragmentByTag("work_order_manage_filters");
		ListView rows = m.getListView();
		rows.getChildAt(row(rows, "Urgent")).findViewById(R.id.goToEditBtn).performClick();
		WorkOrderFilterFragment edit = filterScreen(a);
		assertEquals("Urgent", ((TextView) edit.getView().findViewById(R.id.etNewFilterName)).getText().toString());
		((TextView) edit.getView().findViewById(R.id.etNewFilterName)).setText("Hot");
		edit.getView().findViewById(R.id.priorityFilterLink).performClick();
		WorkOrderScreen.pick(a, "filter_lookup", "Normal");
		((android.widget.CheckBox) edit.getView().findViewById(R.id.displayCheckBox)).setChecked(false);
		edit.getView().findViewById(R.id.doneBtn).performClick();
		assertNull(WorkOrderScreen.text("select _id from workorderfilter where name='Urgent'"));
		assertEquals("Emergency^Normal|0", WorkOrderScreen.text("select priority || '|' || display from workorderfilter where name='Hot'"));
		assertNull(WorkOrderScreen.filterButton(a, "Hot"));
		m.getView().findViewById(R.id.editBtn).performClick();
		TestSupport.drain();
		rows.getChildAt(row(rows, "Hot")).findViewById(R.id.deleteBtn).performClick();
		TestSupport.drain();
		assertNull(WorkOrderScreen.text("select _id from workorderfilter where name='Hot'"));
		assertEquals(-1, row(rows, "Hot"));
	}

	/** A long press drags a saved filter; dropping it on another row stores the new order and the bar follows it, also after an edit. */
	@Test
	public void reordersSavedFiltersByDrag() throws Exception
	{
		WorkOrderMainActivity a = WorkOrderScreen.open();
		new WorkOrderFilter("Drag A", "", "", "", "Emergency", Common.SortByEnum.SortByWONumber, Common.SortByOrder.Ascend, "", 5).write(a);
		new WorkOrderFilter("Drag B", "", "", "", "Low", Common.SortByEnum.SortByWONumber, Common.SortByOrder.Ascend, "", 6).write(a);
		a.findViewById(R.id.filterBtn).performClick();
		filterScreen(a).getView().findViewById(R.id.manageFilters).performClick();
		TestSupport.drain();
		ListView rows = ((ManageFiltersFragment) a.getFragmentManager().findFragmentByTag("work_order_manage_filters")).getListView();
		drag(rows, "Drag A", "Drag B");
		assertEquals("Drag B,Drag A|Drag B,Drag A", dragOrder(a));
		rows.getChildAt(row(rows, "Drag A")).findViewById(R.id.goToEditBtn).performClick();
		filterScreen(a).getView().findViewById(R.id.doneBtn).performClick();
		TestSupport.drain();
		drag(rows, "Drag A", "Drag B");
		assertEquals("Drag A,Drag B|Drag A,Drag B", dragOrder(a));
	}

	/** The filter's query: multi-values become IN lists, "Unassigned" joins time logs, call dates bound it, sort columns follow the choice. */
	@Test
	public void buildsTheFilterQuery() throws Exception
	{
		WorkOrderFilter f = new WorkOrderFilter("x", "Unassigned^TECH1", "P100^P200", "HVAC", "", Common.SortByEnum.SortByUnit, Common.SortByOrder.Descend, "Open^On Hold", 100L, 200L, 1);
		WorkOrderFilter.Selection s = f.getSelection();
		String w = s.toWhereClause();
		assertTrue(w, w.contains("propertyCode in (?,?)") && w.contains("category in (?)") && w.contains("status in (?,?)") && !w.contains("priority in"));
		assertTrue(w, w.contains("callms >= 100") && w.contains("callms <= 200"));
		assertTrue(w, w.contains("(timelog._id is null or  (employeeCode in (?) and deleted = 0))"));
		assertEquals(Arrays.asList("P100", "P200", "HVAC", "Open", "On Hold", "TECH1"), Arrays.asList(s.toSelectionArgs()));
		assertTrue(s.innerJoinTimeLog());
		assertEquals("propertyCode desc, unit desc, code asc", s.toSortOrder());
		f = new WorkOrderFilter("y", "", "", "", "", Common.SortByEnum.SortByPriority, Common.SortByOrder.Ascend, "", 1);
		assertFalse(f.getSelection().innerJoinTimeLog());
		assertEquals(0, f.getSelection().toSelectionArgs().length);
		assertEquals("priority asc, code asc", f.getSelection().toSortOrder().toLowerCase());
	}
}
