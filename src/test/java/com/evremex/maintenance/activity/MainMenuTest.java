package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.fragment.MainMenuWOCountGridFragment;
import com.evremex.maintenance.fragment.MainMenuWOCountGridFragment.CountCellTag;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.service.ManagerService;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Common.DashboardGroupByEnum;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Setup, the dashboard grid and its regrouping, filtered lists, module moves, system info. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	/** A device with no sync running. */
	public static void freshDevice() throws Exception
	{
		TestSupport.setUp();
		ManagerService.Is_Syncing = false;
		ManagerService.Cancel_Sync = false;
	}

	@Before
	public void setUp() throws Exception
	{
		freshDevice();
	}

	/** Count cells of the grid: "row|column" -> shown count (headers have one side ""). */
	static Map<String, String> cells(View v, Map<String, String> out)
	{
		if(v.getTag() instanceof CountCellTag)
		{
			CountCellTag t = (CountCellTag) v.getTag();
			out.put(t.getRow() + "|" + t.getColumn(), ((TextView) v.findViewById(R.id.tvCount)).getText().toString());
		}
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				cells(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static View cell(View v, String row, String column)
	{
		if(v.getTag() instanceof CountCellTag && ((CountCellTag) v.getTag()).getRow().equals(row) && ((CountCellTag) v.getTag()).getColumn().equals(column))
			return v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = cell(((ViewGroup) v).getChildAt(i), row, column);
				if(f != null)
					return f;
			}
		return null;
	}

	/** The work orders the server holds per "row|column" of two of its information fields. */
	static Map<String, String> serverCounts(String rowField, String columnField) throws Exception
	{
		Map<String, String> m = new TreeMap<String, String>();
		int n = Integer.parseInt(TestSupport.server.query("count(//WorkOrder)"));
		for(int i = 1; i <= n; i++)
		{
			String info = "(//WorkOrder)[" + i + "]/WorkOrderInformation/";
			String key = TestSupport.server.query(info + rowField) + "|" + TestSupport.server.query(info + columnField);
			m.put(key, String.valueOf(m.containsKey(key) ? Integer.parseInt(m.get(key)) + 1 : 1));
		}
		return m;
	}

	static Map<String, String> gridCounts(Activity a)
	{
		Map<String, String> m = new TreeMap<String, String>();
		for(Map.Entry<String, String> e : cells(a.findViewById(R.id.lvWOCountGrid), new HashMap<String, String>()).entrySet())
			if(!e.getValue().isEmpty() && !e.getValue().equals("0"))
				m.put(e.getKey(), e.getValue());
		return m;
	}

	static MotionEvent twoFingers(int action, float x, float y)
	{
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for(int i = 0; i < 2; i++)
		{
			pp[i].id = i;
			pc[i].x = x + 40 * i;
			pc[i].y = y;
		}
		return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void setupIsRetrievedIntoTheDatabaseAndKeptWhileUnchanged() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		Global g = (Global) menu.getApplication();
		assertTrue(g.setupExists());
		g.clearSetup();
		assertEquals(Integer.parseInt(TestSupport.server.query("count(/Seed/Category)")), g.WorkOrderSetup().getCategories().size());
		assertEquals(TestSupport.server.query("/Seed/Property[2]/@Code"), g.WorkOrderSetup().getProperties().get(1).getCode());

		// Get Setup again: the stored md5sum matches the server's, so the setup in use is kept, not rewritten
		WorkOrderSetup kept = g.WorkOrderSetup();
		menu.findViewById(R.id.btnGetSetUp).performClick();
		TestSupport.drain();
		assertSame(kept, g.WorkOrderSetup());
		assertEquals(Integer.parseInt(TestSupport.server.query("count(/Seed/Status)")), g.WorkOrderSetup().getStatuses().size());
	}

	@Test
	public void dashboardCountsWorkOrdersAndRegroupsOnTwoFingerSwipes() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		TestSupport.sync();
		assertEquals(serverCounts("Category", "Status"), gridCounts(menu));

		// across: the row titles scroll from Category to Priority
		MainMenuWOCountGridFragment grid = (MainMenuWOCountGridFragment) menu.getFragmentManager().findFragmentByTag(MainMenuWOCountGridFragment.TAG);
		View body = menu.findViewById(R.id.lvWOCountGrid);
		for(int x = 180; x >= 20; x -= 20)
		{
			body.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x, 100));
			frames(menu);
		}
		body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(DashboardGroupByEnum.ByPriority, grid.getCurrentRowGroupBy());
		assertEquals(serverCounts("Priority", "Status"), gridCounts(menu));

		// down: the column titles move on from Status
		body.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 20, 100));
		body.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 20, 300));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(DashboardGroupByEnum.ByCategory, grid.getCurrentColumnGroupBy());
		assertEquals(serverCounts("Priority", "Category"), gridCounts(menu));
	}

	/** Draws the window a few times, as the screen would: the title strip's scroll advances only while frames are drawn. */
	static void frames(Activity a)
	{
		View root = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for(int i = 0; i < 10; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	@Test
	public void gridCellOpensTheWorkOrderListFilteredByItsRowAndColumn() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		TestSupport.sync();
		String category = TestSupport.server.query("(//WorkOrder)[1]/WorkOrderInformation/Category");
		String status = TestSupport.server.query("(//WorkOrder)[1]/WorkOrderInformation/Status");
		cell(menu.findViewById(R.id.lvWOCountGrid), category, status).performClick();

		Intent next = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(WorkOrderMainActivity.class.getName(), next.getComponent().getClassName());
		WorkOrderFilter f = WorkOrderFilterUtility.getAppliedFilter(menu);
		assertEquals(category, f.getCategory());
		assertEquals(status, f.getStatus());
	}

	@Test
	public void childScreensOpenTheirSiblingsThroughTheMenu() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		menu.findViewById(R.id.btnViewAssets).performClick();
		Intent assets = shadowOf(menu).getNextStartedActivity();
		assertEquals(AssetActivity.class.getName(), assets.getComponent().getClassName());

		shadowOf(menu).receiveResult(assets, Activity.RESULT_OK, new Intent().putExtra(MainMenuActivity.START_INVENTORY_ACTIVITY, true));
		Intent inventory = shadowOf(menu).getNextStartedActivity();
		assertEquals(InventoryActivity.class.getName(), inventory.getComponent().getClassName());

		shadowOf(menu).receiveResult(inventory, Activity.RESULT_OK, new Intent().putExtra(MainMenuActivity.START_WOMAIN_ACTIVITY, true));
		assertEquals(WorkOrderMainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.btnInventory).performClick();
		assertEquals(InventoryActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void systemInfoShowsAttachmentStorageUse() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		File dir = new File(Common.getAssetAttachmentPath(menu), "5001");
		dir.mkdirs();
		try(FileOutputStream o = new FileOutputStream(new File(dir, "pump.jpg")))
		{
			o.write(new byte[3000]);
		}
		long wo = 0;
		try(Cursor c = menu.getContentResolver().query(ManagerUris.CONTENT_ATTACHMENT_URI, new String[] {"length(data)"}, null, null, null))
		{
			while(c.moveToNext())
				wo += c.getLong(0);
		}

		menu.findViewById(R.id.ibSysInfo).performClick();
		TestSupport.drain();
		DialogFragment d = (DialogFragment) menu.getFragmentManager().findFragmentByTag("system_info_fragment_dialog");
		View v = d.getDialog().getWindow().getDecorView();
		assertEquals(Formatter.formatFileSize(menu, 3000), ((TextView) v.findViewById(R.id.tvAssetSize)).getText().toString());
		assertEquals(Formatter.formatFileSize(menu, wo), ((TextView) v.findViewById(R.id.tvWOSize)).getText().toString());
		assertEquals(Formatter.formatFileSize(menu, wo + 3000), ((TextView) v.findViewById(R.id.tvTotalSize)).getText().toString());
	}
}
