package com.evremex.maintenance.activity;

import static com.evremex.maintenance.activity.InventoryScreens.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InventoryItemTypeTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	/** A new UPC scanned, the item type found by scanning one of its known barcodes; posted at the next sync. */
	@Test
	public void addUpcToItemType() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.btnItemTypeAddUPC).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addNewUPCBtn).performClick();
		Dialog d = dialog(inv, "addupc_dialog");
		click(d, R.id.btnScanNewUPC);
		scan(inv, "400000000011");
		click(d, R.id.btnScanItemType);
		scan(inv, "012345678905");
		assertEquals("FAUCET", text(d, R.id.etItemType));
		assertEquals("Kitchen faucet", text(d, R.id.etDescription));
		click(d, R.id.btnSave);
		assertFalse(alert(), d.isShowing());
		TestSupport.sync();
		assertEquals("FAUCET", TestSupport.server.query("//ItemType[UPC='400000000011']/@Code"));
	}

	/** The item type must be known: a typed unknown code is refused and nothing is queued. */
	@Test
	public void addUpcRefusesUnknownItemType() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.btnItemTypeAddUPC).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addNewUPCBtn).performClick();
		Dialog d = dialog(inv, "addupc_dialog");
		type(d, R.id.etUPC, "400000000028");
		type(d, R.id.etItemType, "NOSUCH");
		click(d, R.id.btnSave);
		assertEquals(inv.getString(R.string.invalid_item_type), alert());
		TestSupport.sync();
		assertEquals("", TestSupport.server.query("//ItemType[UPC='400000000028']/@Code"));
	}

	/** A new item type with a scanned UPC and stock at a location; negative prices are refused; posted at the next sync. */
	@Test
	public void addNewItemType() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.btnItemTypeAddNew).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addNewItemTypeBtn).performClick();
		Dialog d = dialog(inv, "itemtype_addnew_dialog");
		click(d, R.id.btnScan);
		scan(inv, "500000000017");
		assertEquals("500000000017", text(d, R.id.etUPC));
		type(d, R.id.etInventoryLocation, "WH1");
		type(d, R.id.etCode, "VALVE");
		type(d, R.id.etDescription, "Ball valve");
		type(d, R.id.etQuantity, "7");
		type(d, R.id.etCostPrice, "-1");
		click(d, R.id.btnSave);
		assertEquals(inv.getString(R.string.cost_no_neg), alert());
		type(d, R.id.etCostPrice, "4.5");
		type(d, R.id.etMake, "Flowline");
		click(d, R.id.btnSave);
		assertFalse(alert(), d.isShowing());
		TestSupport.sync();
		assertEquals("Ball valve", TestSupport.server.query("//ItemType[@Code='VALVE']/@Description"));
		assertEquals("500000000017", TestSupport.server.query("//ItemType[@Code='VALVE']/UPC"));
		assertEquals("7.0", TestSupport.server.query("//ItemType[@Code='VALVE']/Stock[@Location='WH1']/@Quantity"));
	}

	/** The new item dialog, open while the screen turns, is shown once and still saves. */
	@Test
	public void addNewItemTypeAcrossRotation() throws Exception
	{
		ActivityController<InventoryActivity> c = open();
		c.get().findViewById(R.id.btnItemTypeAddNew).performClick();
		TestSupport.drain();
		c.get().findViewById(R.id.addNewItemTypeBtn).performClick();
		dialog(c.get(), "itemtype_addnew_dialog");
		InventoryActivity inv = c.recreate().get();
		Dialog d = dialog(inv, "itemtype_addnew_dialog");
		type(d, R.id.etUPC, "500000000024");
		type(d, R.id.etInventoryLocation, "WH1");
		type(d, R.id.etCode, "HOSE");
		type(d, R.id.etDescription, "Garden hose");
		type(d, R.id.etQuantity, "3");
		click(d, R.id.btnSave);
		noDialogShowing();
		TestSupport.sync();
		assertEquals("Garden hose", TestSupport.server.query("//ItemType[@Code='HOSE']/@Description"));
	}
}
