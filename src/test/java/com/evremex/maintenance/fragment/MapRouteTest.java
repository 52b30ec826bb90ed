package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.db.MobileManagerHelper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

/** A route for an employee and day from a typed start, saved, reordered by dragging a stop and loaded; driving directions for one leg. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = {MapSupport.ShadowPlay.class, MapSupport.ShadowInit.class, MapSupport.ShadowMap.class, MapSupport.ShadowPlaces.class})
public class MapRouteTest
{
	private static final LatLng DEPOT = new LatLng(39.7, -89.6), APT = new LatLng(39.801, -89.651), ELM = new LatLng(39.9, -89.7);

	@Before
	public void setUp() throws Exception
	{
		MapSupport.setUp();
	}

	/** The route screen for TECH1 today, from the depot, with the route calculated; 1002's visit is moved to TECH1's day, so two stops. */
	private static WorkOrderMainActivity route() throws Exception
	{
		MapSupport.place("Apt 101", APT.latitude, APT.longitude, "10 Elm Street, Apt 101");
		MapSupport.place("10 Elm Street", ELM.latitude, ELM.longitude, "10 Elm Street");
		MapSupport.place("1 Depot Road", DEPOT.latitude, DEPOT.longitude, "1 Depot Road");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
			.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		WorkOrderMainActivity wo = WorkOrderScreen.open();
		String day = "employeeCode, employeeOrig_id, scheduledStartDateOrig, scheduledStartTimeOrig, scheduledFinishDateOrig, scheduledFinishTimeOrig";
		new MobileManagerHelper(wo).getWritableDatabase().execSQL("update timelog set (" + day + ") = (select " + day + " from timelog where woDetailId=2101) where woDetailId=2102");
		wo.findViewById(R.id.mapBtn).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.route_map));
		TestSupport.drain();
		WorkOrderScreen.select(wo.findViewById(R.id.spinEmployee), "TECH1");
		((TextView) wo.findViewById(R.id.etStartLocation)).setText("1 Depot Road");
		wo.findViewById(R.id.routeBtn).performClick();
		TestSupport.drain();
		return wo;
	}

	/** Drags a stop's handle onto the row below it. */
	private static void drag(ListView stops, int row)
	{
		View handle = stops.getChildAt(row).findViewById(R.id.sortHandle);
		Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		stops.offsetDescendantRectToMyCoords(handle, r);
		int below = stops.getChildAt(row + 1).getTop() + stops.getChildAt(row + 1).getHeight() / 2;
		stops.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		stops.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, r.centerX(), below, 0));
		stops.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, r.centerX(), below, 0));
		TestSupport.drain();
	}

	@Test
	public void routeIsPlannedSavedReorderedAndLoaded() throws Exception
	{
		WorkOrderMainActivity wo = route();
		MapSupport.Recorder map = MapSupport.map;
		// from the depot to both stops and back, framed on the map
		assertTrue(map.markers.get(0).title().startsWith("1 Depot Road"));
		assertEquals(DEPOT, map.markers.get(0).position());
		assertEquals(Arrays.asList(DEPOT, ELM, APT, DEPOT), map.polylines.get(map.polylines.size() - 1).points());
		assertEquals("newLatLngBounds", map.moves.get(map.moves.size() - 1));
		ListView stops = ((ListFragment) wo.getFragmentManager().findFragmentByTag("work_order_route_list_filters")).getListView();
		assertEquals(4, stops.getAdapter().getCount());

		Button save = wo.findViewById(R.id.saveDeleteBtn), load = wo.findViewById(R.id.routeBtn), edit = wo.findViewById(R.id.editBtn);
		save.performClick();
		TestSupport.drain();
		assertEquals("4", WorkOrderScreen.text("select count(*) from routedetail where routeHeaderId=(select max(_id) from routeheader)"));
		assertEquals(wo.getString(R.string.delete), save.getText().toString());

		// in edit mode the first stop's handle drags it behind the second; the saved route takes the new order
		edit.performClick();
		TestSupport.drain();
		drag(stops, 1);
		edit.performClick();
		TestSupport.drain();
		assertEquals(Arrays.asList(DEPOT, APT, ELM, DEPOT), map.polylines.get(map.polylines.size() - 1).points());

		// a saved route is loaded as it was saved, without the start being looked up again
		MapSupport.ShadowPlaces.places.clear();
		map.polylines.clear();
		load.performClick();
		TestSupport.drain();
		assertEquals(Arrays.asList(DEPOT, APT, ELM, DEPOT), map.polylines.get(map.polylines.size() - 1).points());

		save.performClick();
		TestSupport.drain();
		assertEquals("0", WorkOrderScreen.text("select count(*) from routeheader"));
		assertEquals(wo.getString(R.string.save), save.getText().toString());
	}

	/** Leaving the route screen before the first GPS fix: the fix that comes later finds no listener of it. */
	@Test
	public void fixAfterLeavingTheRouteScreenIsIgnored() throws Exception
	{
		WorkOrderMainActivity wo = route();
		wo.findViewById(R.id.addWO).performClick();
		TestSupport.drain();
		assertNull(wo.getFragmentManager().findFragmentByTag("work_order_route_list_filters"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(DEPOT.latitude);
		fix.setLongitude(DEPOT.longitude);
		shadowOf((LocationManager) wo.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestSupport.drain();
	}

	@Test
	public void legOpensDrivingDirections() throws Exception
	{
		WorkOrderMainActivity wo = route();
		ListView stops = ((ListFragment) wo.getFragmentManager().findFragmentByTag("work_order_route_list_filters")).getListView();
		stops.getAdapter().getView(1, null, stops).findViewById(R.id.ivMapIcon).performClick();
		Intent maps = shadowOf((Activity) wo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?saddr=39.7,-89.6&daddr=39.9,-89.7&mode=driving", maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
	}
}
