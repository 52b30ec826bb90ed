package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WorkOrderListTest
{
	private WorkOrderMainActivity a;

	@Before
	public void setUp() throws Exception
	{
		a = WorkOrderScreen.open();
	}

	/** The synced work orders are listed; a row opens its detail pane, a second tap closes it. */
	@Test
	public void browsesAndOpensAWorkOrder() throws Exception
	{
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).matches("(.*,)?1001,1002,1003(,.*)?"));
		WorkOrderMainFragment f = WorkOrderScreen.openRow(a, "1002");
		assertNotNull(f);
		assertEquals(WorkOrderScreen.text("select _id from workorder where code='1002'"), String.valueOf(f.getWorkOrderId()));
		assertTrue(TestSupport.visibleTexts(f.getView()).toString(), TestSupport.visibleTexts(f.getView()).contains("Quarterly filter change"));
		WorkOrderScreen.openRow(a, "1002");
		assertNull(a.getFragmentManager().findFragmentById(R.id.fragment_main));
		assertEquals(0, WorkOrderScreen.listFragment(a).getSelectedWorkOrderId());
	}

	/** The search box narrows the list to code, property, unit, category or brief text. */
	@Test
	public void searchesTheListByText() throws Exception
	{
		((TextView) a.findViewById(R.id.tvSearchFilter)).setText("air filter");
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).matches("(.*,)?1002(,.*)?") && !WorkOrderScreen.codes(a).contains("1001"));
		((TextView) a.findViewById(R.id.tvSearchFilter)).setText("Cooling");
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).contains("1002,1003") && !WorkOrderScreen.codes(a).contains("1001"));
		((TextView) a.findViewById(R.id.tvSearchFilter)).setText("1001");
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).startsWith("1001") && !WorkOrderScreen.codes(a).contains("1002"));
	}

	/** A saved filter's button on the filter bar applies it to the list and is highlighted. */
	@Test
	public void appliesASavedFilterFromTheBar() throws Exception
	{
		WorkOrderFilter saved = new WorkOrderFilter("Cooling", "", "", "HVAC", "", Common.SortByEnum.SortByWONumber, Common.SortByOrder.Descend, "", 5);
		saved.write(a);
		a.updateFilterList();
		WorkOrderScreen.filterButton(a, "Cooling").performClick();
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).contains("1003,1002") && !WorkOrderScreen.codes(a).contains("1001"));
		assertEquals("Cooling", WorkOrderFilterUtility.getAppliedFilter(a).getName());
		assertEquals(a.getResources().getColor(R.color.activeFilterButtonText), WorkOrderScreen.filterButton(a, "Cooling").getCurrentTextColor());
		WorkOrderScreen.filterButton(a, a.getString(R.string.filter_all)).performClick();
		assertTrue(WorkOrderScreen.codes(a).contains("1001,1002,1003"));
	}

	/** A row's due countdown ends with the screen: after the screen is recreated the old row is never told it is overdue. */
	@Test
	public void countdownsEndWithTheScreen() throws Exception
	{
		TextView due = dueTimer("1001");
		String shown = due.getText().toString();
		assertFalse(shown.isEmpty());
		a.recreate();
		TestSupport.drain();
		shadowOf(getMainLooper()).idleFor(Duration.ofDays(2));
		assertEquals(shown, due.getText().toString());
	}

	/** A search that drops a row ends the countdown of the row it showed. */
	@Test
	public void countdownsEndWhenTheListChanges() throws Exception
	{
		TextView due = dueTimer("1002");
		String shown = due.getText().toString();
		assertFalse(shown.isEmpty());
		((TextView) a.findViewById(R.id.tvSearchFilter)).setText("1001");
		assertFalse(WorkOrderScreen.codes(a).contains("1002"));
		shadowOf(getMainLooper()).idleFor(Duration.ofDays(6));
		assertEquals(shown, due.getText().toString());
	}

	/** The due countdown of the row showing code. */
	private TextView dueTimer(String code)
	{
		ListView lv = WorkOrderScreen.listFragment(a).getListView();
		for(int i = 0; i < lv.getChildCount(); i++)
			if(((TextView) lv.getChildAt(i).findViewById(R.id.tvWorkOrder)).getText().toString().equals(code))
				return lv.getChildAt(i).findViewById(R.id.tvDueDateTimer);
		throw new AssertionError(code + " not shown");
	}
}
