package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

/** 8.4 a route for an employee and day from a typed start, saved and loaded; 8.5 driving directions for one leg. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapSupport.ShadowPlay.class, MapSupport.ShadowInit.class, MapSupport.ShadowMap.class, MapSupport.ShadowPlaces.class})
public class MapRouteTest
{
	private static final LatLng DEPOT = new LatLng(39.7, -89.6), APT = new LatLng(39.801, -89.651);

	@Before
	public void setUp() throws Exception
	{
		MapSupport.setUp();
	}

	/** The route screen for TECH1 today, from the depot, with the route calculated. */
	private static WorkOrderMainActivity route() throws Exception
	{
		MapSupport.place("Apt 101", APT.latitude, APT.longitude, "10 Elm Street, Apt 101");
		MapSupport.place("1 Depot Road", DEPOT.latitude, DEPOT.longitude, "1 Depot Road");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
			.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		WorkOrderMainActivity wo = WorkOrderScreen.open();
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

	@Test
	public void routeIsPlannedSavedAndLoaded() throws Exception
	{
		WorkOrderMainActivity wo = route();
		MapSupport.Recorder map = MapSupport.map;
		// from the depot to the work order's address and back, framed on the map
		assertTrue(map.markers.get(0).title().startsWith("1 Depot Road"));
		assertEquals(DEPOT, map.markers.get(0).position());
		MapSupport.Drawn stop = map.markers.get(map.markers.size() - 1);
		assertEquals(APT, stop.position());
		List<LatLng> path = map.polylines.get(map.polylines.size() - 1).points();
		assertEquals(Arrays.asList(DEPOT, APT, DEPOT), path);
		assertEquals("newLatLngBounds", map.moves.get(map.moves.size() - 1));
		ListView stops = ((ListFragment) wo.getFragmentManager().findFragmentByTag("work_order_route_list_filters")).getListView();
		assertEquals(3, stops.getAdapter().getCount());

		Button save = wo.findViewById(R.id.saveDeleteBtn), load = wo.findViewById(R.id.routeBtn);
		save.performClick();
		TestSupport.drain();
		assertEquals("3", WorkOrderScreen.text("select count(*) from routedetail where routeHeaderId=(select max(_id) from routeheader)"));
		assertEquals(wo.getString(R.string.delete), save.getText().toString());

		// a saved route is loaded as it was saved, without the start being looked up again
		MapSupport.ShadowPlaces.places.clear();
		map.polylines.clear();
		load.performClick();
		TestSupport.drain();
		assertEquals(Arrays.asList(DEPOT, APT, DEPOT), map.polylines.get(map.polylines.size() - 1).points());

		save.performClick();
		TestSupport.drain();
		assertEquals("0", WorkOrderScreen.text("select count(*) from routeheader"));
		assertEquals(wo.getString(R.string.save), save.getText().toString());
	}

	@Test
	public void legOpensDrivingDirections() throws Exception
	{
		WorkOrderMainActivity wo = route();
		ListView stops = ((ListFragment) wo.getFragmentManager().findFragmentByTag("work_order_route_list_filters")).getListView();
		stops.getAdapter().getView(1, null, stops).findViewById(R.id.ivMapIcon).performClick();
		Intent maps = shadowOf((Activity) wo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("http://maps.google.com/maps?saddr=39.7,-89.6&daddr=39.801,-89.651&mode=driving", maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
	}
}
