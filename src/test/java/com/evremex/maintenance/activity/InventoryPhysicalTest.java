package com.evremex.maintenance.activity;

import static com.evremex.maintenance.activity.InventoryScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.utilities.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InventoryPhysicalTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	/** Location, PI code and work list picked in the select dialog; the work list is downloaded and opened. */
	private InventoryActivity download() throws Exception
	{
		InventoryActivity inv = open().get();
		inv.findViewById(R.id.btnPhysicalInventory).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addPhysicalInventoryBtn).performClick();
		Dialog d = dialog(inv, "physical_inventory_select_dialog");
		click(d, R.id.llInventoryLocationRow);
		pick(inv, "filter_lookup", "WH1");
		assertEquals("WH1", text(d, R.id.etInventoryLocation));
		click(d, R.id.llPhysicalInventoryRow);
		pick(inv, "physical_inventory_lookup", "PI-2024");
		assertEquals("PI-2024", text(d, R.id.etPhysicalInventory));
		click(d, R.id.llWorkListRow);
		pick(inv, "lookup", "WL-A");
		assertEquals("WL-A", text(d, R.id.etWorkList));
		click(d, R.id.btnSelect);
		assertNotNull(alert(), inv.getFragmentManager().findFragmentByTag("physicalinventory_main"));
		return inv;
	}

	/** The physical inventory lookup open across a rotation still offers the location's codes. */
	@Test
	public void physicalInventoryLookupAcrossRotation() throws Exception
	{
		ActivityController<InventoryActivity> c = open();
		InventoryActivity inv = c.get();
		inv.findViewById(R.id.btnPhysicalInventory).performClick();
		TestSupport.drain();
		inv.findViewById(R.id.addPhysicalInventoryBtn).performClick();
		Dialog d = dialog(inv, "physical_inventory_select_dialog");
		click(d, R.id.llInventoryLocationRow);
		pick(inv, "filter_lookup", "WH1");
		click(d, R.id.llPhysicalInventoryRow);
		dialog(inv, "physical_inventory_lookup");
		inv = c.recreate().get();
		Dialog l = dialog(inv, "physical_inventory_lookup");
		ListView list = l.findViewById(R.id.lvLookup);
		assertNotNull(list.getAdapter());
		assertTrue(TestSupport.visibleTexts(list.getAdapter().getView(0, null, list)).contains("PI-2024"));
	}

	private static PhysicalInventory local(Activity a) throws Exception
	{
		return PhysicalInventory.getPhysicalInventory(a, "WH1", "PI-2024", "WL-A");
	}

	private static WorkListDetail line(PhysicalInventory pi, String item)
	{
		for(WorkListDetail d : pi.getDetails())
			if(d.getCodeToDisplay().equals(item))
				return d;
		return null;
	}

	/** Scans a UPC on the work list and saves the count entered in the dialog it opens. */
	private static void count(InventoryActivity inv, String upc, String qty)
	{
		inv.findViewById(R.id.btnScan).performClick();
		scan(inv, upc);
		Dialog d = dialog(inv, "worklist_detail_dialog");
		type(d, R.id.etQuantity, qty);
		click(d, R.id.btnSave);
		assertFalse(alert(), d.isShowing());
	}

	/** The count that the work list shows on an item's row. */
	private static String shownCount(InventoryActivity inv, String item)
	{
		ListView list = inv.findViewById(R.id.lvDetailsList);
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if(((TextView) row.findViewById(R.id.tvItemType)).getText().toString().equals(item))
				return ((TextView) row.findViewById(R.id.tvQuantity)).getText().toString();
		}
		return null;
	}

	@Test
	public void startPhysicalInventoryCount() throws Exception
	{
		InventoryActivity inv = download();
		PhysicalInventory pi = local(inv);
		assertEquals(2, pi.getDetails().size());
		assertEquals(Double.parseDouble(TestSupport.server.query("//ItemType[@Code='FILTER']/Stock[@Location='WH1']/@Quantity")),
			line(pi, "FILTER").getSystemQuantity(), 0.001);
		assertEquals("WL-A", ((android.widget.TextView) inv.findViewById(R.id.tvWorkList)).getText().toString());
	}

	/** A scanned UPC opens its line; an unknown UPC is refused; a blank count means not counted. */
	@Test
	public void countItemsByScan() throws Exception
	{
		InventoryActivity inv = download();
		count(inv, "098765432109", "38");
		count(inv, "012345678905", "");
		inv.findViewById(R.id.btnScan).performClick();
		scan(inv, "000000000000");
		assertEquals(inv.getString(R.string.upc_no_item_type, "000000000000"), alert());
		PhysicalInventory pi = local(inv);
		assertEquals(38, line(pi, "FILTER").getQuantity(), 0.001);
		assertEquals(-1, line(pi, "FAUCET").getQuantity(), 0.001);
	}

	/** The required signer blocks the submit until signed; the signed count is posted at the next sync, a line left alone stays uncounted. */
	@Test
	public void signAndSubmitCount() throws Exception
	{
		InventoryActivity inv = download();
		count(inv, "012345678905", "11");
		assertEquals("", shownCount(inv, "FILTER"));
		assertEquals("Counted by*", ((android.widget.TextView) inv.findViewById(R.id.tvSigner1Caption)).getText().toString());
		inv.findViewById(R.id.btnSubmit).performClick();
		assertEquals(inv.getString(R.string.signatures_required), alert());
		assertEquals(Common.ICTransactionStatusType.Pending.index(), local(inv).getStatus());

		inv.findViewById(R.id.llSignature1).performClick();
		Intent sign = shadowOf(inv).getNextStartedActivity();
		assertEquals("Signer1", sign.getStringExtra("SignerIdentity"));
		PhysicalInventorySignatureActivity s = Robolectric.buildActivity(PhysicalInventorySignatureActivity.class, sign).setup().get();
		android.app.AlertDialog name = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.signerName)).setText("Tom Tech");
		name.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		android.view.View pad = s.findViewById(R.id.viewSignature);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 35, 0));
		s.findViewById(R.id.btnOk).performClick();
		assertTrue(s.isFinishing());
		shadowOf(inv).receiveResult(sign, Activity.RESULT_OK, null);
		TestSupport.drain();
		assertEquals("Tom Tech", local(inv).getSigner1_Name());
		assertEquals("Tom Tech", ((android.widget.TextView) inv.findViewById(R.id.tvSigner1Name)).getText().toString());

		inv.findViewById(R.id.btnSubmit).performClick();
		TestSupport.sync();
		assertNull(local(inv));
		assertEquals("11.0", TestSupport.server.query("//WorkList[@Code='WL-A']/Line[@ItemType='FAUCET']/@Counted"));
		assertEquals("", TestSupport.server.query("//WorkList[@Code='WL-A']/Line[@ItemType='FILTER']/@Counted"));
		assertEquals("Tom Tech", TestSupport.server.query("//PhysicalInventory[@Code='PI-2024']/Signature[last()]/@Signer"));
	}

	/** Discarding asks first and then drops the local count and its lines; nothing is sent. */
	@Test
	public void discardCount() throws Exception
	{
		InventoryActivity inv = download();
		long id = local(inv).getDetails().get(0).getId();
		inv.findViewById(R.id.btnDiscard).performClick();
		TestSupport.drain();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		assertNull(local(inv));
		assertNull(WorkListDetail.getWorkListDetail(inv, id));
	}
}
