package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.dataclasses.setup.Unit;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WorkOrderEditTest
{
	private WorkOrderMainActivity a;

	@Before
	public void setUp() throws Exception
	{
		a = WorkOrderScreen.open();
	}

	private Dialog editHeader(String code)
	{
		WorkOrderMainFragment f = WorkOrderScreen.openRow(a, code);
		f.getView().findViewById(R.id.btnEdit).performClick();
		return WorkOrderScreen.dialog(a, "work_order_info");
	}

	private void option(Dialog info, int item)
	{
		info.findViewById(R.id.btnOptions).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		TestSupport.drain();
	}

	private static String text(Dialog d, int id)
	{
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String server(String xpath) throws Exception
	{
		return TestSupport.server.query(xpath);
	}

	/** "New WO" opens a blank header; Save stores it queued under a local (negative) code; the sync posts it and the server numbers it. */
	@Test
	public void createsAWorkOrderThatTheSyncPosts() throws Exception
	{
		a.findViewById(R.id.addWO).performClick();
		Dialog d = WorkOrderScreen.dialog(a, "work_order_info");
		WorkOrderScreen.type(d, R.id.etProperty, "P100");
		WorkOrderScreen.type(d, R.id.etUnit, "102");
		WorkOrderScreen.type(d, R.id.etBriefDesc, "Dripping tap 36");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinPriority), "Low");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinCategory), "Plumbing");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinSubCategory), "Leak");
		WorkOrderScreen.click(d, R.id.btnSave);
		assertNull(WorkOrderScreen.alert(), WorkOrderScreen.alert());
		String code = WorkOrderScreen.text("select code from workorder w join workorderinfo i on i.wo_id=w._id where i.briefDescNew='Dripping tap 36'");
		assertTrue(code, Long.parseLong(code) < 0);
		assertEquals("Queued", WorkOrderScreen.text("select syncstatus from workorder where code=?", code));
		TestSupport.sync();
		String wo = "//WorkOrder[WorkOrderInformation/BriefDesc='Dripping tap 36']/", info = wo + "WorkOrderInformation/";
		assertEquals("P100|102|Low|Plumbing|Leak|Call", server("concat(" + info + "PropertyCode,'|'," + info + "Unit,'|'," + info + "Priority,'|',"
			+ info + "Category,'|'," + info + "SubCategory,'|'," + info + "Status)"));
		assertEquals(server(wo + "WOId"), WorkOrderScreen.text("select code from workorder w join workorderinfo i on i.wo_id=w._id where i.briefDescOrig='Dripping tap 36'"));
		assertNull(WorkOrderScreen.text("select code from workorder where code < 0"));
	}

	/** The server rejects a unit the app's stale setup still lists; the sync stores its messages and the pane shows them. */
	@Test
	public void showsTheSyncErrorsOfARejectedPost() throws Exception
	{
		for(Property p : ((Global) a.getApplication()).WorkOrderSetup().getProperties())
			if(p.getCode().equals("P100"))
				p.getUnits().add(new Unit("109", ""));
		a.findViewById(R.id.addWO).performClick();
		Dialog d = WorkOrderScreen.dialog(a, "work_order_info");
		WorkOrderScreen.type(d, R.id.etProperty, "P100");
		WorkOrderScreen.type(d, R.id.etUnit, "109");
		WorkOrderScreen.type(d, R.id.etBriefDesc, "Unit 109 rejected");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinPriority), "Low");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinCategory), "Plumbing");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinSubCategory), "Clog");
		WorkOrderScreen.click(d, R.id.btnSave);
		TestSupport.sync();
		assertEquals("0", server("count(//WorkOrder[WorkOrderInformation/BriefDesc='Unit 109 rejected'])"));
		assertEquals("Failure", WorkOrderScreen.text("select syncresult from workorder where code < 0"));
		WorkOrderMainFragment f = (WorkOrderMainFragment) a.getFragmentManager().findFragmentByTag("work_order_main");
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.btnError).getVisibility());
		assertEquals(Color.RED, ((TextView) f.getView().findViewById(R.id.tvUnitLabel)).getCurrentTextColor());
		f.getView().findViewById(R.id.btnError).performClick();
		assertEquals(a.getString(R.string.wo_info_error) + "\nUnit 109 is not valid\n\n", WorkOrderScreen.alert());
	}

	/** An edited header is validated, queued, and after the sync the server holds the new values. */
	@Test
	public void editsTheHeaderThatTheSyncPosts() throws Exception
	{
		Dialog d = editHeader("1002");
		WorkOrderScreen.type(d, R.id.etBriefDesc, "Replace air filter and belt");
		WorkOrderScreen.type(d, R.id.etCallerEmail, "tenant@");
		WorkOrderScreen.click(d, R.id.btnSave);
		assertEquals(a.getString(R.string.invalid_email), WorkOrderScreen.alert());
		WorkOrderScreen.type(d, R.id.etCallerEmail, "tenant@example.com");
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinStatus), "In Progress");
		WorkOrderScreen.click(d, R.id.btnSave);
		assertEquals("Queued", WorkOrderScreen.text("select syncstatus from workorder where code='1002'"));
		TestSupport.sync();
		String info = "//WorkOrder[WOId='1002']/WorkOrderInformation/";
		assertEquals("Replace air filter and belt|tenant@example.com|In Progress",
			server("concat(" + info + "BriefDesc,'|'," + info + "ContactEmail,'|'," + info + "Status)"));
	}

	/** A header posted without a tenant edit keeps the occupant's name apart from the bill-to tenant. */
	@Test
	public void postsTheOccupantNameOfAnEditedHeader() throws Exception
	{
		Dialog d = editHeader("1001");
		WorkOrderScreen.type(d, R.id.etBriefDesc, "Sink leaking again");
		WorkOrderScreen.click(d, R.id.btnSave);
		TestSupport.sync();
		String info = "//WorkOrder[WOId='1001']/WorkOrderInformation/";
		assertEquals("Sink leaking again|Ann Tenant|T0001", server("concat(" + info + "BriefDesc,'|'," + info + "OccupantName,'|'," + info + "BillTo)"));
	}

	/** A queued header whose due date was not edited is posted with one DueDate element. */
	@Test
	public void postsOneDueDateForAnEditedHeader() throws Exception
	{
		Dialog d = editHeader("1001");
		WorkOrderScreen.type(d, R.id.etBriefDesc, "Sink leaking again");
		WorkOrderScreen.click(d, R.id.btnSave);
		String xml = WorkOrder.getWorkOrderFromCode(a, 1001).buildXML(a);
		Document posted = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		assertEquals("1", XPathFactory.newInstance().newXPath().evaluate("count(//WorkOrderInformation/DueDate)", posted));
	}

	/** The header's checks, in the order save() makes them. */
	@Test
	public void validatesTheHeader() throws Exception
	{
		Dialog d = editHeader("1001");
		String[][] cases = {
			{"etProperty", "", "req_property"}, {"etProperty", "P999", "invalid_property"}, {"etProperty", "P100", null},
			{"etUnit", "999", "invalid_unit"}, {"etUnit", "101", null},
			{"etAsset", "PUMP-1", "invalid_asset"}, {"etAsset", "WH-101", null},
			{"etBriefDesc", "", "required_brief_desc"}, {"etBriefDesc", "Leak", null}};
		for(String[] c : cases)
		{
			WorkOrderScreen.type(d, a.getResources().getIdentifier(c[0], "id", a.getPackageName()), c[1]);
			if(c[2] == null)
				continue;
			WorkOrderScreen.click(d, R.id.btnSave);
			assertEquals(c[0] + "=" + c[1], a.getString(a.getResources().getIdentifier(c[2], "string", a.getPackageName())), WorkOrderScreen.alert());
			ShadowDialog.getLatestDialog().dismiss();
		}
		WorkOrderScreen.select((Spinner) d.findViewById(R.id.spinStatus), "On Hold");
		WorkOrderScreen.click(d, R.id.btnSave);
		assertEquals(a.getString(R.string.required_reason, "On Hold"), WorkOrderScreen.alert());
		assertNotEquals("Queued", WorkOrderScreen.text("select syncstatus from workorder where code='1001'"));
	}

	/** The tenant row and a server-backed user-defined field fetch their choices from the server. */
	@Test
	public void looksUpTenantsAndUserDefinedValues() throws Exception
	{
		Dialog d = editHeader("1002");
		WorkOrderScreen.type(d, R.id.etUnit, "102");
		d.findViewById(R.id.llTenantRow).performClick();
		WorkOrderScreen.pick(a, "lookup", "T0002");
		assertEquals("T0002", text(d, R.id.tvTenant));
		d.findViewById(R.id.llUserDefined2).performClick();
		WorkOrderScreen.pick(a, "lookup", "CC-200");
		assertEquals("CC-200", text(d, R.id.etUserDefined2));
	}

	/** "Load" fills the form from a server template and adds its items; nothing is stored before Save. */
	@Test
	public void loadsATemplate() throws Exception
	{
		a.findViewById(R.id.addWO).performClick();
		Dialog d = WorkOrderScreen.dialog(a, "work_order_info");
		option(d, R.id.load);
		WorkOrderScreen.pick(a, "filter_lookup", "FILTERCHG");
		assertEquals("FILTERCHG|P100|HVAC-1|Replace air filter", text(d, R.id.tvTemplate) + "|" + text(d, R.id.etProperty) + "|" + text(d, R.id.etAsset) + "|" + text(d, R.id.etBriefDesc));
		assertEquals("Cooling", ((Spinner) d.findViewById(R.id.spinSubCategory)).getSelectedItem());
		assertNull(WorkOrderScreen.text("select _id from workorder where code <= 0"));
	}

	/** "Scan" starts the scanner app; the tag it hands back is resolved to the asset's code. */
	@Test
	public void fillsTheAssetFromAScannedTag() throws Exception
	{
		Dialog d = editHeader("1002");
		option(d, R.id.scan);
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TAG-5002"));
		TestSupport.drain();
		assertEquals("WH-101", text(d, R.id.etAsset));
	}

	/** Discard asks first, then removes the work order's rows and its detail pane. */
	@Test
	public void discardsAWorkOrder() throws Exception
	{
		WorkOrderMainFragment f = WorkOrderScreen.openRow(a, "1003");
		f.getView().findViewById(R.id.btnDiscard).performClick();
		TestSupport.drain();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		assertNull(WorkOrderScreen.text("select _id from workorder where code='1003'"));
		assertNull(a.getFragmentManager().findFragmentById(R.id.fragment_main));
		assertTrue(WorkOrderScreen.codes(a), WorkOrderScreen.codes(a).contains("1001,1002") && !WorkOrderScreen.codes(a).contains("1003"));
	}
}
