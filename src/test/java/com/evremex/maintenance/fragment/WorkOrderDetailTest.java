package com.evremex.maintenance.fragment;

import static com.evremex.maintenance.fragment.WorkOrderDetailSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MediaDialog;
import com.evremex.maintenance.activity.UnitHistoryActivity;
import com.evremex.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Details, custom tables, call recordings, unit history, jump to the asset. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void readsTheDetailsOfASyncedWorkOrder() throws Exception
	{
		View v = open(1001).getView();
		assertEquals("Kitchen sink leaking", text(v, R.id.tvBriefDesc));
		assertEquals("Elm Street Apartments", text(v, R.id.tvPropertyName));
		assertEquals("In Progress", text(v, R.id.tvStatus));
		assertEquals("WH-101", text(v, R.id.tvAsset));
		assertTrue(text(v, R.id.laborBtn).contains("1"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.lyCountDown).getVisibility());
		v.findViewById(R.id.llProblemDescRow).performClick();
		assertEquals("Leak under the kitchen sink, cabinet wet.", message(ShadowDialog.getLatestDialog()));
		v.findViewById(R.id.llCallerEmailRow).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	/** The first custom table of 1001, open and loaded. */
	private static View customTable() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.customTableBtn);
		row(f, 0);
		View d = dialogView("CustomTableDialogFragment");
		TestSupport.drain();
		return d;
	}

	@Test
	public void editsACustomOneToOneTable() throws Exception
	{
		View d = customTable();
		((EditText) d.findViewWithTag("Hours")).setText("2.5");
		click(d, R.id.btnSave);
		assertEquals("2.5", TestSupport.server.query("//CustomValue[@WO='1001' and @Column='Hours']"));
		assertEquals("Yes", TestSupport.server.query("//CustomValue[@WO='1001' and @Column='PowerOff']"));
	}

	/** With the largest text size the posting message wraps in the shown progress dialog; the save still posts. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void postsACustomTableWhileItsProgressDialogIsShown() throws Exception
	{
		RuntimeEnvironment.setFontScale(2f);
		View d = customTable();
		((EditText) d.findViewWithTag("Hours")).setText("3.5");
		d.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.drain();
		assertEquals("3.5", TestSupport.server.query("//CustomValue[@WO='1001' and @Column='Hours']"));
	}

	/** In a NUM column of scale 0, a whole number and a value of ten million pass the scale check and are posted. */
	@Test
	public void postsWholeNumbersToACustomColumnOfScaleZero() throws Exception
	{
		String seed = new String(Files.readAllBytes(Paths.get("stubs/seed.xml")), StandardCharsets.UTF_8);
		TestSupport.server.stop();
		TestSupport.server = StubServer.start(new ByteArrayInputStream(seed.replace("Type=\"NUM\" Size=\"5\" Required=\"no\" DisplayOrder=\"3\" DisplayType=\"\" ReadOnly=\"no\" NumberScale=\"2\"",
			"Type=\"NUM\" Size=\"10\" Required=\"no\" DisplayOrder=\"3\" DisplayType=\"\" ReadOnly=\"no\" NumberScale=\"0\"").getBytes(StandardCharsets.UTF_8)));
		View d = customTable();
		for(String value : new String[] {"12", "12000000"})
		{
			((EditText) d.findViewWithTag("Hours")).setText(value);
			click(d, R.id.btnSave);
			assertEquals(value, TestSupport.server.query("//CustomValue[@WO='1001' and @Column='Hours']"));
		}
	}

	@Test
	public void playsACallCenterRecording() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.callBtn);
		row(f, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaDialog.class.getName(), play.getComponent().getClassName());
		assertEquals(7001L, play.getLongExtra("callLogId", 0));
		assertTrue(query("select length(data) from callcentercall where calllogid=7001") > 800);
		MediaDialog media = Robolectric.buildActivity(MediaDialog.class, play).setup().get();
		TestSupport.drain();
		assertTrue(!media.isFinishing());
	}

	@Test
	public void playsACallCenterRecordingAgainAfterLeavingItWhilePlaying() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.callBtn);
		row(f, 0);
		ActivityController<MediaDialog> player = Robolectric.buildActivity(MediaDialog.class, shadowOf(activity).getNextStartedActivity()).setup();
		MediaDialog media = player.get();
		TestSupport.drain();
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		media.start();
		player.pause().stop().restart().start().resume();
		TestSupport.drain();
		assertSame("no error is shown on return", shown, ShadowDialog.getLatestDialog());
		media.start();
		assertTrue(media.isPlaying());
	}

	@Test
	public void showsTheMaintenanceHistoryOfTheUnit() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		f.getView().findViewById(R.id.tvUnitLabel).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("101", next.getStringExtra("unit"));
		UnitHistoryActivity history = Robolectric.buildActivity(UnitHistoryActivity.class, next).setup().get();
		TestSupport.drain();
		List<String> shown = TestSupport.visibleTexts(history);
		assertTrue(shown.toString(), shown.contains("Filter change"));
		assertEquals(shown.toString(), history.getString(R.string.work_order), shown.get(shown.indexOf("PPM-77") - 1));
	}

	/** Two history rows tapped in quick succession: back shows the first one's own details, also after recreation. */
	@Test
	public void eachUnitHistoryDetailKeepsItsOwnHistory() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		f.getView().findViewById(R.id.tvUnitLabel).performClick();
		ActivityController<UnitHistoryActivity> c = Robolectric.buildActivity(UnitHistoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		TestSupport.drain();
		ListView list = c.get().findViewById(android.R.id.list);
		for(String desc : new String[] {"Filter change", "Annual inspection"})
			for(int i = 0; i < list.getAdapter().getCount(); i++)
				if(TestSupport.visibleTexts(list.getAdapter().getView(i, null, list)).contains(desc))
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		TestSupport.drain();
		assertTrue(TestSupport.visibleTexts(c.get()).toString(), TestSupport.visibleTexts(c.get()).contains("Annual inspection"));
		assertTrue("back", c.get().getFragmentManager().popBackStackImmediate());
		TestSupport.drain();
		List<String> shown = TestSupport.visibleTexts(c.get());
		assertTrue(shown.toString(), shown.contains("Filter change") && !shown.contains("Annual inspection"));
		UnitHistoryActivity history = c.recreate().get();
		TestSupport.drain();
		shown = TestSupport.visibleTexts(history);
		assertTrue(shown.toString(), shown.contains("Filter change") && shown.contains("P100:101"));
	}

	@Test
	public void jumpsFromTheWorkOrderToItsAsset() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		f.getView().findViewById(R.id.tvAssetLabel).performClick();
		TestSupport.drain();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(result.getBooleanExtra("StartAssetActivity", false));
		assertTrue(result.getLongExtra("AssetId", 0) > 0);
	}
}
