package com.evremex.maintenance.activity;

import static com.evremex.maintenance.activity.InventoryScreens.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.utilities.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InventoryCheckInOutTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	private double stock(String item, String loc) throws Exception
	{
		return Double.parseDouble(TestSupport.server.query("//ItemType[@Code='" + item + "']/Stock[@Location='" + loc + "']/@Quantity"));
	}

	/** A scanned work order, a line checked out from the truck, submitted and posted at the next sync. */
	@Test
	public void checkOutAgainstScannedWorkOrder() throws Exception
	{
		InventoryActivity inv = open().get();
		double before = stock("FAUCET", "TRUCK1");
		int items = Integer.parseInt(TestSupport.server.query("count(//WorkOrder[WOId='1002']//Item)"));
		inv.findViewById(R.id.addCheckInOutBtn).performClick();
		Dialog d = dialog(inv, "checkout_dialog");
		click(d, R.id.btnScan);
		scan(inv, "PO1002");
		assertEquals(inv.getString(R.string.invalid_wo_barcode), alert());
		click(d, R.id.btnScan);
		scan(inv, "WO1002");
		assertEquals("1002", text(d, R.id.etWOId));
		type(d, R.id.etInventoryLocation, "TRUCK1");
		click(d, R.id.btnSave);
		assertFalse(alert(), d.isShowing());

		inv.findViewById(R.id.btnAddItem).performClick();
		Dialog line = dialog(inv, "transaction_detail_dialog");
		type(line, R.id.etItemType, "FAUCET");
		click(line, R.id.tvIncrementQuantity);
		click(line, R.id.tvIncrementQuantity);
		click(line, R.id.btnSave);
		assertFalse(alert(), line.isShowing());
		assertEquals(1, ((ListView) inv.findViewById(R.id.lvDetailsList)).getCount());
		assertEquals(View.VISIBLE, inv.findViewById(R.id.btnSubmit).getVisibility());
		inv.findViewById(R.id.btnSubmit).performClick();

		TestSupport.sync();
		assertEquals(before - 2, stock("FAUCET", "TRUCK1"), 0.001);
		assertEquals(items + 1, Integer.parseInt(TestSupport.server.query("count(//WorkOrder[WOId='1002']//Item)")));
		assertEquals("2.0", TestSupport.server.query("//WorkOrder[WOId='1002']//Item[last()]/Quantity"));
	}

	/** Check in/out is shown first; another function swaps the list, clears the main pane and survives recreation. */
	@Test
	public void chooseInventoryFunction() throws Exception
	{
		ActivityController<InventoryActivity> c = open();
		InventoryActivity inv = c.get();
		assertNotNull(inv.getFragmentManager().findFragmentByTag("checkinout_list"));
		inv.findViewById(R.id.addCheckInOutBtn).performClick();
		dialog(inv, "checkout_dialog").dismiss();
		assertNotNull(inv.getFragmentManager().findFragmentById(R.id.fragment_main));
		inv.findViewById(R.id.btnReceive).performClick();
		TestSupport.drain();
		assertNotNull(inv.getFragmentManager().findFragmentByTag("receive_list"));
		assertNull(inv.getFragmentManager().findFragmentById(R.id.fragment_main));
		inv = c.recreate().get();
		TestSupport.drain();
		assertNotNull(inv.getFragmentManager().findFragmentByTag("receive_list"));
		assertNull(inv.getFragmentManager().findFragmentByTag("checkinout_list"));
	}

	/** A check-out dialog open across a rotation is shown once, and its save fills the pane. */
	@Test
	public void checkOutDialogAcrossRotation() throws Exception
	{
		ActivityController<InventoryActivity> c = open();
		c.get().findViewById(R.id.addCheckInOutBtn).performClick();
		dialog(c.get(), "checkout_dialog");
		InventoryActivity inv = c.recreate().get();
		Dialog d = dialog(inv, "checkout_dialog");
		type(d, R.id.etWOId, "1001");
		type(d, R.id.etInventoryLocation, "WH1");
		click(d, R.id.btnSave);
		noDialogShowing();
		assertEquals("WH1", ((android.widget.TextView) inv.findViewById(R.id.tvValue1)).getText().toString());
	}

	/** A scanned UPC fills the line and a repeat adds one; breakdown items and zero are refused; a check-in may be negative; an unknown UPC offers Add UPC. */
	@Test
	public void transactionLineRules() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.addCheckInOutBtn).performClick();
		Dialog d = dialog(inv, "checkout_dialog");
		type(d, R.id.etWOId, "1001");
		type(d, R.id.etInventoryLocation, "WH1");
		click(d, R.id.btnSave);
		inv.findViewById(R.id.btnAddItem).performClick();
		Dialog line = dialog(inv, "transaction_detail_dialog");
		click(line, R.id.btnScan);
		scan(inv, "012345678905");
		assertEquals("FAUCET", text(line, R.id.etItemType));
		assertEquals("1", text(line, R.id.etQuantity));
		click(line, R.id.btnScan);
		scan(inv, "012345678905");
		assertEquals("2", text(line, R.id.etQuantity));
		type(line, R.id.etItemType, "FILTER");
		click(line, R.id.btnSave);
		assertEquals(inv.getString(R.string.invalid_item_type), alert());
		type(line, R.id.etItemType, "FAUCET");
		type(line, R.id.etQuantity, "0");
		click(line, R.id.btnSave);
		assertEquals(inv.getString(R.string.no_zero), alert());
		click(line, R.id.tvDecrementQuantity);
		assertEquals("-1", text(line, R.id.etQuantity));
		click(line, R.id.btnSave);
		assertFalse(alert(), line.isShowing());
		assertEquals(1, ((ListView) inv.findViewById(R.id.lvDetailsList)).getCount());

		inv.findViewById(R.id.btnAddItem).performClick();
		line = dialog(inv, "transaction_detail_dialog");
		click(line, R.id.btnScan);
		scan(inv, "999999999999");
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("999999999999", text(dialog(inv, "addupc_dialog"), R.id.etUPC));
	}

	/** A submitted check-out is queued; a post the server refuses comes back as Pending with its error, shown by the error button. */
	@Test
	public void refusedCheckOutKeepsError() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.addCheckInOutBtn).performClick();
		Dialog d = dialog(inv, "checkout_dialog");
		type(d, R.id.etWOId, "999999");
		type(d, R.id.etInventoryLocation, "WH1");
		click(d, R.id.btnSave);
		inv.findViewById(R.id.btnAddItem).performClick();
		Dialog line = dialog(inv, "transaction_detail_dialog");
		type(line, R.id.etItemType, "FAUCET");
		type(line, R.id.etQuantity, "1");
		click(line, R.id.btnSave);
		inv.findViewById(R.id.btnSubmit).performClick();
		ListView list = ((android.app.ListFragment) inv.getFragmentManager().findFragmentByTag("checkinout_list")).getListView();
		long id = list.getAdapter().getItemId(0);
		assertEquals(Common.ICTransactionStatusType.Queued.index(), WOCheckInOut.getWOCheckInOut(inv, id).getStatus());

		TestSupport.sync();
		WOCheckInOut c = WOCheckInOut.getWOCheckInOut(inv, id);
		assertEquals(Common.ICTransactionStatusType.Pending.index(), c.getStatus());
		assertEquals("Work order 999999 not found", c.getErrorMessage());
		InventoryActivity again = org.robolectric.Robolectric.buildActivity(InventoryActivity.class).setup().get();
		TestSupport.drain();
		list = ((android.app.ListFragment) again.getFragmentManager().findFragmentByTag("checkinout_list")).getListView();
		list.performItemClick(list.getChildAt(0), 0, id);
		TestSupport.drain();
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnError).getVisibility());
		again.findViewById(R.id.btnError).performClick();
		assertEquals("Work order 999999 not found", alert());
	}
}
