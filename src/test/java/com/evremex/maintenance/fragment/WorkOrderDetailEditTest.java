package com.evremex.maintenance.fragment;

import static com.evremex.maintenance.fragment.WorkOrderDetailSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.utilities.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;

/** Labor time log, materials (with the scan), subtask status; and the rules their saves check. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailEditTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	private static void set(View d, int id, String value)
	{
		((TextView) d.findViewById(id)).setText(value);
	}

	/** Fills the actual start and finish of a new labor entry for TECH1; hours relative to 08:00 today. */
	private static View labor(WorkOrderMainFragment f, int startHour, int finishHour)
	{
		click(f.getView(), R.id.addNew);
		View d = dialogView("labor_detail");
		DateFormat df = Common.LocaleDateFormat(activity), tf = Common.LocaleTimeFormat(activity);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, startHour);
		c.set(Calendar.MINUTE, 0);
		set(d, R.id.etActualDateIn, df.format(c.getTime()));
		set(d, R.id.etActualTimeIn, tf.format(c.getTime()));
		c.set(Calendar.HOUR_OF_DAY, finishHour);
		set(d, R.id.etActualDateOut, df.format(c.getTime()));
		set(d, R.id.etActualTimeOut, tf.format(c.getTime()));
		((Spinner) d.findViewById(R.id.spinEmployee)).setSelection(1);
		click(d, R.id.btnSave);
		return d;
	}

	@Test
	public void addsALaborTimeLogThatIsPostedOnSync() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		labor(f, 8, 10);
		assertEquals("Queued", text("select syncstatus from workorder where code=1001"));
		assertEquals(2, query("select count(*) from timelog t join workorderlabor l on t.wolabor_id=l._id join workorder w on l.wo_id=w._id where w.code=1001"));
		TestSupport.sync();
		assertEquals("2", TestSupport.server.query("count(//WorkOrder[WOId='1001']/WorkOrderLabor/TimeLog)"));
	}

	@Test
	public void laborSaveRejectsAStartNotBeforeTheFinishAndATimeWithoutItsDate() throws Exception
	{
		WorkOrderMainFragment f = open(1002);
		tab(f, R.id.laborBtn);
		View d = labor(f, 10, 10);
		assertEquals(activity.getString(R.string.labor_validation_6), message(ShadowDialog.getLatestDialog()));
		set(d, R.id.etActualDateIn, "");
		click(d, R.id.btnSave);
		assertEquals(activity.getString(R.string.labor_validation_3), message(ShadowDialog.getLatestDialog()));
		assertEquals(1, query("select count(*) from timelog t join workorderlabor l on t.wolabor_id=l._id join workorder w on l.wo_id=w._id where w.code=1002"));
	}

	/** A German device: the quantity is typed with a decimal comma and reaches the server as a number. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void addsAScannedMaterialThatIsPostedOnSync() throws Exception
	{
		WorkOrderMainFragment f = open(1002);
		tab(f, R.id.materialBtn);
		click(f.getView(), R.id.addNew);
		View d = dialogView("material_detail");
		click(d, R.id.scanButton);
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012345678905"));
		TestSupport.drain();
		assertEquals("FAUCET", ((TextView) d.findViewById(R.id.etItemType)).getText().toString());
		assertEquals("Kitchen faucet", ((TextView) d.findViewById(R.id.etDescription)).getText().toString());
		set(d, R.id.etInventoryLocation, "WH1");
		set(d, R.id.etQuantity, "2,5");
		click(d, R.id.btnSave);
		assertEquals("Queued", text("select syncstatus from workorder where code=1002"));
		TestSupport.sync();
		assertEquals("2.5", TestSupport.server.query("number(//WorkOrder[WOId='1002']//Item[ItemTypeCode='FAUCET' and InvLocationCode='WH1']/Quantity)"));
	}

	@Test
	public void materialSaveRejectsZeroAndATypeThatDoesNotFitTheLocation() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.materialBtn);
		click(f.getView(), R.id.addNew);
		View d = dialogView("material_detail");
		set(d, R.id.etInventoryLocation, "WH1");
		set(d, R.id.etItemType, "LABOR");
		set(d, R.id.etQuantity, "0");
		click(d, R.id.btnSave);
		assertEquals(activity.getString(R.string.no_zero), message(ShadowDialog.getLatestDialog()));
		set(d, R.id.etQuantity, "1");
		click(d, R.id.btnSave);
		assertEquals(activity.getString(R.string.invalid_item_type), message(ShadowDialog.getLatestDialog()));
		set(d, R.id.etInventoryLocation, "");
		click(d, R.id.btnSave);
		assertEquals("Service call", text("select itemTypeDescNew from item where itemTypeCodeNew='LABOR'"));
	}

	@Test
	public void updatesASubtaskStatusThatIsPostedOnSync() throws Exception
	{
		WorkOrderMainFragment f = open(1002);
		row(f, 0);
		View d = dialogView("task_detail");
		Spinner status = (Spinner) d.findViewById(R.id.spinStatus);
		for(int i = 0; i < status.getCount(); i++)
			if("In Progress".equals(status.getItemAtPosition(i)))
				status.setSelection(i);
		click(d, R.id.btnSave);
		assertEquals("In Progress", text("select statusNew from subtask where subwo_id=1003"));
		assertEquals("Queued", text("select syncstatus from workorder where code=1002"));
		TestSupport.sync();
		assertEquals("In Progress", TestSupport.server.query("//WorkOrder[WOId='1002']//SubTask[SubTaskWOId='1003']/SubTaskStatus"));
	}
}
