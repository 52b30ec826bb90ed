package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

/** The work-order map marks each geocoded property address and today's crews; the list and marker taps move between them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapSupport.ShadowPlay.class, MapSupport.ShadowInit.class, MapSupport.ShadowMap.class, MapSupport.ShadowPlaces.class})
public class MapWorkOrdersTest
{
	private static final LatLng APT = new LatLng(39.801, -89.651), ELM = new LatLng(39.8, -89.65);

	@Before
	public void setUp() throws Exception
	{
		MapSupport.setUp();
	}

	/** The work order screen with its map shown. */
	static WorkOrderMainActivity openMap() throws Exception
	{
		WorkOrderMainActivity wo = WorkOrderScreen.open();
		wo.findViewById(R.id.mapBtn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.wo_map));
		TestSupport.drain();
		return wo;
	}

	/** The property marker (one without a title) at a point, or null. */
	static MapSupport.Drawn property(MapSupport.Recorder map, LatLng at)
	{
		for(MapSupport.Drawn d : map.markers)
			if(d.title() == null && at.equals(d.position()))
				return d;
		return null;
	}

	@Test
	public void propertiesAndCrewsAreMarked() throws Exception
	{
		MapSupport.place("Apt 101", APT.latitude, APT.longitude, "10 Elm Street, Apt 101");
		MapSupport.place("10 Elm Street", ELM.latitude, ELM.longitude, "10 Elm Street");
		WorkOrderMainActivity wo = openMap();
		MapSupport.Recorder map = MapSupport.map;

		MapSupport.Drawn apt = property(map, APT), elm = property(map, ELM);
		assertNotNull(apt);
		assertNotNull(elm);
		assertTrue(apt.snippet(), apt.snippet().matches("\\n\\d+ Work Orders"));
		// the looked-up points are kept for the next time
		assertEquals("39.801", WorkOrderScreen.text("select latitude from addressLocation where addressString like ?", "10 Elm Street\nApt 101%"));
		// today's crews: each employee's latest position
		assertEquals(new LatLng(40.7306, -73.9866), map.marker("Tina Fixer").position());
		assertNotNull(map.marker("Tom Tech"));
		assertEquals(false, map.tap(map.marker("Tina Fixer")));

		// choosing a work order in the list centers the map on its property
		WorkOrderScreen.openRow(wo, "1002");
		assertEquals(ELM, map.camera.target);
		WorkOrderScreen.openRow(wo, "1001");
		assertEquals(APT, map.camera.target);

		// a tap on the other property pans there, then lists its work orders; choosing one opens it
		assertEquals(true, map.tap(elm));
		map.fire("setOnCameraIdleListener");
		TestSupport.drain();
		assertEquals(ELM, map.camera.target);
		ListPopupWindow list = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(list.isShowing());
		assertEquals(elm.snippet(), "\n" + list.getListView().getAdapter().getCount() + " Work Orders");
		long id = list.getListView().getAdapter().getItemId(0);
		list.performItemClick(0);
		wo.getFragmentManager().executePendingTransactions();
		assertFalse(list.isShowing());
		assertEquals(id, WorkOrderScreen.listFragment(wo).getSelectedWorkOrderId());
		assertNotNull(wo.getFragmentManager().findFragmentByTag("work_order_main"));
		// the next frame lays out the fading popup's list, whose cursor the map fragment has let go of
		shadowOf(getMainLooper()).idle();
	}

	/** Recreated while its loader already holds the properties, the map draws them and today's crews again without an error. */
	@Test
	public void crewsAreMarkedAgainAfterRecreation() throws Exception
	{
		MapSupport.place("10 Elm Street", ELM.latitude, ELM.longitude, "10 Elm Street");
		WorkOrderMainActivity wo = openMap();
		MapSupport.Recorder first = MapSupport.map;
		wo.recreate();
		TestSupport.drain();
		assertNotSame(first, MapSupport.map);
		for(Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
		assertNotNull(MapSupport.map.marker("Tina Fixer"));
		assertNotNull(property(MapSupport.map, ELM));
	}

	/** A tap on another property ends the due countdowns of the list shown for the one before. */
	@Test
	public void countdownsEndWhenAnotherPropertyIsTapped() throws Exception
	{
		MapSupport.place("Apt 101", APT.latitude, APT.longitude, "10 Elm Street, Apt 101");
		MapSupport.place("10 Elm Street", ELM.latitude, ELM.longitude, "10 Elm Street");
		openMap();
		MapSupport.Recorder map = MapSupport.map;
		MapSupport.Drawn apt = property(map, APT), elm = property(map, ELM);
		map.tap(elm);
		map.fire("setOnCameraIdleListener");
		TestSupport.drain();
		ListPopupWindow list = ShadowListPopupWindow.getLatestListPopupWindow();
		TextView due = null;
		for(int i = 0; i < list.getListView().getChildCount(); i++)
			if(((TextView) list.getListView().getChildAt(i).findViewById(R.id.tvWorkOrder)).getText().toString().equals("1002"))
				due = list.getListView().getChildAt(i).findViewById(R.id.tvDueDateTimer);
		String shown = due.getText().toString();
		assertFalse(shown.isEmpty());
		list.dismiss();
		map.tap(apt);
		map.fire("setOnCameraIdleListener");
		TestSupport.drain();
		shadowOf(getMainLooper()).idleFor(Duration.ofDays(6));
		assertEquals(shown, due.getText().toString());
	}
}
