package com.evremex.maintenance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.MainMenuTest;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.service.SyncController.SyncStateEnum;
import com.evremex.maintenance.utilities.ExceptionLogUtility;
import com.evremex.maintenance.utilities.InventoryUtility;
import com.evremex.maintenance.utilities.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The full sync, its cancel, the exception log and the sync states; the sync's answer branches. */
@RunWith(RobolectricTestRunner.class)
public class ManagerServiceTest
{
	@Before
	public void setUp() throws Exception
	{
		MainMenuTest.freshDevice();
	}

	static WorkOrder workOrder(Context c, long code) throws Exception
	{
		return WorkOrder.getWorkOrders(c, "code = ?", new String[] {String.valueOf(code)}, null).get(0);
	}

	static boolean startedSync(MainMenuActivity menu)
	{
		for(Intent i; (i = shadowOf(menu).getNextStartedService()) != null; )
			if(i.getComponent().getClassName().equals(ManagerService.class.getName()))
				return true;
		return false;
	}

	/** Presses the menu's sync button and runs the ManagerService it starts. */
	static void pressSync(MainMenuActivity menu) throws Exception
	{
		menu.findViewById(R.id.btnSync).performClick();
		assertTrue(startedSync(menu));
		TestSupport.sync();
	}

	@Test
	public void syncPostsQueuedWorkOrdersAndAppliesTheServersVersion() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		TestSupport.sync();
		String text = "Sink replaced " + System.nanoTime();
		WorkOrder wo = workOrder(menu, 1001);
		wo.getWorkOrderInformation().setBriefDescNew(text);
		wo.setSyncStatus("Queued");
		wo.write(menu);

		pressSync(menu);
		assertEquals(text, TestSupport.server.query("//WorkOrder[WOId='1001']/WorkOrderInformation/BriefDesc"));
		wo = workOrder(menu, 1001);
		assertEquals("Unknown", wo.getSyncStatus()); // the server's version, downloaded again after the post
		assertEquals(text, wo.getWorkOrderInformation().getBriefDescToDisplay());
		assertEquals(menu.getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSyncButtonCancelsARunningSync() throws Exception
	{
		final MainMenuActivity menu = TestSupport.login();
		final ManagerService service = Robolectric.setupService(ManagerService.class);
		final Method handle = ManagerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Thread t = new Thread(() -> {
			try
			{
				handle.invoke(service, new Intent(menu, ManagerService.class));
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		synchronized(TestSupport.server)
		{
			t.start();
			while(!ManagerService.Is_Syncing)
				Thread.sleep(10);
			menu.findViewById(R.id.btnSync).performClick();
		}
		assertTrue(ManagerService.Cancel_Sync);
		assertEquals(menu.getString(R.string.cancel_sync), ((TextView) menu.findViewById(R.id.sync_label)).getText().toString());
		assertFalse(startedSync(menu));
		t.join();
		TestSupport.drain();
		assertEquals(0, WorkOrder.getWorkOrders(menu).size());
		assertEquals(menu.getString(R.string.cancelled_sync), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedExceptionsAreUploadedByTheNextSync() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		int before = Integer.parseInt(TestSupport.server.query("count(//ClientException)"));
		new SecurePreferences(menu).edit().putString("WSURL", "http://127.0.0.1:1/none").commit();
		menu.findViewById(R.id.btnGetSetUp).performClick();
		TestSupport.drain();
		int logged = ExceptionLogUtility.getExceptions(menu).size();
		assertTrue(logged > 0);

		new SecurePreferences(menu).edit().putString("WSURL", TestSupport.server.wsUrl()).commit();
		pressSync(menu);
		assertEquals(0, ExceptionLogUtility.getExceptions(menu).size());
		assertEquals(before + logged, Integer.parseInt(TestSupport.server.query("count(//ClientException)")));
	}

	@Test
	public void loggedExceptionsAreKeptWhenTheirUploadFails() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		new SecurePreferences(menu).edit().putString("WSURL", "http://127.0.0.1:1/none").commit();
		menu.findViewById(R.id.btnGetSetUp).performClick();
		TestSupport.drain();
		long first = ExceptionLogUtility.getExceptions(menu).get(0).getId();

		pressSync(menu);
		assertEquals(first, ExceptionLogUtility.getExceptions(menu).get(0).getId());
	}

	@Test
	public void syncLocksPostedWorkOrdersAndResetsOnlyItsOwnStates() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		TestSupport.sync();
		final List<Intent> minor = new ArrayList<Intent>();
		menu.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				if(i.hasExtra(ManagerService.EXTRA_LOCK))
					minor.add(i);
			}
		}, new IntentFilter(ManagerService.SYNC_UPDATE_UI_MINOR));
		WorkOrder editing = workOrder(menu, 1001), stale = workOrder(menu, 1002), queued = workOrder(menu, 1003);
		editing.getSyncController().setSyncState(menu, SyncStateEnum.IsEditing);
		stale.getSyncController().setSyncState(menu, SyncStateEnum.InQueue);
		queued.setQueued(menu);

		TestSupport.sync();
		assertTrue(minor.get(0).getBooleanExtra(ManagerService.EXTRA_LOCK, false));
		assertEquals(String.valueOf(queued.getId()), minor.get(0).getStringExtra(ManagerService.EXTRA_ID_LIST));
		assertFalse(minor.get(1).getBooleanExtra(ManagerService.EXTRA_LOCK, true));
		assertEquals(SyncStateEnum.IsEditing, editing.getSyncController().getSyncState(menu));
		assertEquals(SyncStateEnum.Normal, stale.getSyncController().getSyncState(menu));
		assertEquals(SyncStateEnum.Normal, queued.getSyncController().getSyncState(menu));

		Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertEquals(SyncStateEnum.Normal, editing.getSyncController().getSyncState(menu));
	}

	@Test
	public void queuedInventoryPostsAreDeletedOnOkKeptOnUpdateErrorAndLoginErrorAsksToLogInAgain() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		String upc = String.valueOf(System.nanoTime());
		for(String item : new String[] {"FAUCET", "NOSUCHITEM"})
		{
			ItemTypeAddUPC u = new ItemTypeAddUPC();
			u.setItemTypeCode(item);
			u.setUPC(upc);
			u.setRandomGUID();
			u.write(menu);
		}
		new SecurePreferences(menu).edit().putEncryptedString("EncryptedPassword", "wrong").commit();
		pressSync(menu);
		assertEquals(2, InventoryUtility.getAddUPCsToPost(menu).size());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.invalid_login), shadowOf(d).getTitle().toString());

		new SecurePreferences(menu).edit().putEncryptedString("EncryptedPassword", TestSupport.PASSWORD).commit();
		pressSync(menu);
		assertEquals(0, InventoryUtility.getAddUPCsToPost(menu).size());
		assertEquals("FAUCET", TestSupport.server.query("//ItemType[UPC='" + upc + "']/@Code"));
		ItemTypeAddUPC kept = ItemTypeAddUPC.getItemTypeAddUPC(menu, 2);
		assertEquals("NOSUCHITEM", kept.getItemTypeCode());
		assertTrue(kept.getErrorMessage().contains("NOSUCHITEM"));
	}
}
