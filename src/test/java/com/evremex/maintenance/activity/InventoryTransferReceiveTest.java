package com.evremex.maintenance.activity;

import static com.evremex.maintenance.activity.InventoryScreens.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventoryTransferReceiveTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	/** Types an item type code and leaves the field, as the user does. */
	private static void itemType(Dialog line, String code)
	{
		View v = line.findViewById(R.id.etItemType);
		type(line, R.id.etItemType, code);
		v.getOnFocusChangeListener().onFocusChange(v, false);
	}

	/** Adds a line of the tracked item type PUMP with the quantity. */
	private static Dialog pumpLine(InventoryActivity inv, String quantity)
	{
		inv.findViewById(R.id.btnAddItem).performClick();
		Dialog line = dialog(inv, "transaction_detail_dialog");
		itemType(line, "PUMP");
		type(line, R.id.etQuantity, quantity);
		return line;
	}

	/** A tracked pump moved from the warehouse to the truck; the ids must match the quantity; posted at the next sync. */
	@Test
	public void transferTrackedItem() throws Exception
	{
		InventoryActivity inv = open().get();
		double truck = Double.parseDouble("0" + TestSupport.server.query("//ItemType[@Code='PUMP']/Stock[@Location='TRUCK1']/@Quantity"));
		inv.findViewById(R.id.btnTransfer).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addTransferBtn).performClick();
		Dialog d = dialog(inv, "transfer_dialog");
		type(d, R.id.etFromLocation, "WH1");
		type(d, R.id.etToLocation, "WH1");
		click(d, R.id.btnSave);
		assertEquals(inv.getString(R.string.duplicate_inv_loc), alert());
		type(d, R.id.etToLocation, "TRUCK1");
		click(d, R.id.btnSave);
		assertFalse(alert(), d.isShowing());

		Dialog line = pumpLine(inv, "2");
		assertEquals(View.VISIBLE, line.findViewById(R.id.btnSelectTrackingIds).getVisibility());
		click(line, R.id.btnSelectTrackingIds);
		pick(inv, "lookup", "PMP-002");
		dialog(inv, "lookup").dismiss();
		click(line, R.id.btnSave);
		assertEquals(inv.getString(R.string.must_choose_id, 2), alert());
		type(line, R.id.etQuantity, "1");
		click(line, R.id.btnSave);
		assertFalse(alert(), line.isShowing());
		inv.findViewById(R.id.btnSubmit).performClick();

		TestSupport.sync();
		assertEquals("TRUCK1", TestSupport.server.query("//Tracking[@Id='PMP-002']/@Location"));
		assertEquals(truck + 1, Double.parseDouble(TestSupport.server.query("//ItemType[@Code='PUMP']/Stock[@Location='TRUCK1']/@Quantity")), 0.001);
	}

	/** Clearing the chosen tracking ids leaves none, so a tracked line of one is refused. */
	@Test
	public void clearedTrackingIdsAreRefused() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.btnTransfer).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addTransferBtn).performClick();
		Dialog d = dialog(inv, "transfer_dialog");
		type(d, R.id.etFromLocation, "WH1");
		type(d, R.id.etToLocation, "TRUCK1");
		click(d, R.id.btnSave);

		Dialog line = pumpLine(inv, "1");
		click(line, R.id.btnSelectTrackingIds);
		pick(inv, "lookup", "PMP-002");
		click(dialog(inv, "lookup"), R.id.clearBtn);
		dialog(inv, "lookup").dismiss();
		click(line, R.id.btnSave);
		assertEquals(inv.getString(R.string.must_choose_id, 1), alert());
		assertTrue(line.isShowing());
	}

	/** A scanned PO ("Po" is no PO barcode), a tracked line with one tracking id and serial per unit; posted at the next sync. */
	@Test
	public void receiveTrackedUnits() throws Exception
	{
		InventoryActivity inv = open().get();
		double received = Double.parseDouble(TestSupport.server.query("//PurchaseOrder[@Id='9001']/Line[@ItemType='PUMP']/@Received"));
		inv.findViewById(R.id.btnReceive).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addReceiveBtn).performClick();
		Dialog d = dialog(inv, "receive_dialog");
		click(d, R.id.btnScan);
		scan(inv, "Po9001");
		assertEquals(inv.getString(R.string.invalid_po_barcode), alert());
		click(d, R.id.btnScan);
		scan(inv, "PO9001");
		assertEquals("9001", text(d, R.id.etPOId));
		type(d, R.id.etInventoryLocation, "WH1");
		click(d, R.id.btnSave);
		assertFalse(alert(), d.isShowing());

		Dialog line = pumpLine(inv, "2");
		click(line, R.id.btnSelectTrackingIds);
		Dialog ids = dialog(inv, "transaction_detail_dialog");
		ViewGroup rows = ids.findViewById(R.id.llMainContainer);
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.btnScanTrackingId).performClick();
		scan(inv, "PMP-201");
		((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.etSerialNumber)).setText("SN2201");
		((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.etTrackingId)).setText("PMP-202");
		click(ids, R.id.btnSave);
		assertFalse(alert(), ids.isShowing());
		click(line, R.id.btnSave);
		assertFalse(alert(), line.isShowing());
		inv.findViewById(R.id.btnSubmit).performClick();

		TestSupport.sync();
		assertEquals(received + 2, Double.parseDouble(TestSupport.server.query("//PurchaseOrder[@Id='9001']/Line[@ItemType='PUMP']/@Received")), 0.001);
		assertEquals("SN2201", TestSupport.server.query("//Tracking[@Id='PMP-201']/@Serial"));
		assertEquals("WH1", TestSupport.server.query("//Tracking[@Id='PMP-201']/@Location"));
		assertEquals("0", TestSupport.server.query("count(//Tracking[@Id='PMP-202'])"));
	}

	/** Saving the tracking ids with no rows (quantity cleared) hands back none, so the old ids are not offered again. */
	@Test
	public void savingNoTrackingRowsClearsTheIds() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.btnReceive).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addReceiveBtn).performClick();
		Dialog d = dialog(inv, "receive_dialog");
		click(d, R.id.btnScan);
		scan(inv, "PO9001");
		type(d, R.id.etInventoryLocation, "WH1");
		click(d, R.id.btnSave);
		Dialog line = pumpLine(inv, "1");
		click(line, R.id.btnSelectTrackingIds);
		Dialog ids = dialog(inv, "transaction_detail_dialog");
		type(ids, R.id.etTrackingId, "PMP-201");
		type(ids, R.id.etSerialNumber, "SN2201");
		click(ids, R.id.btnSave);

		type(line, R.id.etQuantity, "");
		click(line, R.id.btnSelectTrackingIds);
		click(dialog(inv, "transaction_detail_dialog"), R.id.btnSave);
		type(line, R.id.etQuantity, "1");
		click(line, R.id.btnSelectTrackingIds);
		assertEquals("", text(dialog(inv, "transaction_detail_dialog"), R.id.etTrackingId));
	}
}
