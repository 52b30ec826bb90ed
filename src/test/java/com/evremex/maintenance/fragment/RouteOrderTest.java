package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;

import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.utilities.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The route ordering that the route map draws: nearest insertion, re-routing after visited stops, stop labels. */
@RunWith(RobolectricTestRunner.class)
public class RouteOrderTest
{
	private static PropertyMarker at(String code, double lat)
	{
		return new PropertyMarker(new LatLng(lat, 0), code, "", new ArrayList<Long>(), code, code);
	}

	private static String codes(ArrayList<PropertyMarker> route)
	{
		StringBuilder s = new StringBuilder();
		for(PropertyMarker m : route)
			s.append(m.getPropCode()).append(m.getIndexLabel() == null ? "" : m.getIndexLabel()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void nearestInsertionVisitsStopsInLineAndReturnsHome()
	{
		PropertyMarker home = at("H", 0);
		ArrayList<PropertyMarker> route = Utils.SortLocationNearestInsertion(home,
			new ArrayList<PropertyMarker>(Arrays.asList(at("P3", 0.03), at("P1", 0.01), at("P2", 0.02))));
		// out and back along the street: every stop once, labelled in order, no leg walked twice
		assertEquals(5, route.size());
		assertSame(home, route.get(0));
		assertSame(home, route.get(4));
		double km = 0;
		String labels = "";
		for(int i = 1; i < 5; i++)
			km += route.get(i).getDistance();
		for(int i = 1; i < 4; i++)
			labels += route.get(i).getIndexLabel();
		assertEquals("ABC", labels);
		assertTrue(codes(route), codes(route).matches("H (P\\d[ABC] ){3}H") && codes(route).contains("P1") && codes(route).contains("P2") && codes(route).contains("P3"));
		assertEquals(6.63, km, 0.01);

		assertEquals("H", codes(Utils.SortLocationNearestInsertion(home, new ArrayList<PropertyMarker>())));

		// after the first stop is visited, the rest are reinserted behind it and the route still ends at home
		ArrayList<PropertyMarker> visited = new ArrayList<PropertyMarker>(Arrays.asList(home, at("P3", 0.03), at("P1", 0.01), at("P2", 0.02), home));
		ArrayList<PropertyMarker> rerouted = Utils.reRouteLocations(visited, 1);
		assertEquals(Arrays.asList("H", "P3", "P2", "P1", "H"), Arrays.asList(rerouted.get(0).getPropCode(), rerouted.get(1).getPropCode(),
			rerouted.get(2).getPropCode(), rerouted.get(3).getPropCode(), rerouted.get(4).getPropCode()));
	}

	@Test
	public void labelsSkipStartAndReturnAndWrapAfterZ()
	{
		ArrayList<PropertyMarker> route = new ArrayList<PropertyMarker>();
		for(int i = 0; i < 29; i++)
			route.add(at("S" + i, i * 0.001));
		Utils.setRouteIndexLabels(route);
		assertNull(route.get(0).getIndexLabel());
		assertEquals("A", route.get(1).getIndexLabel());
		assertEquals("Z", route.get(26).getIndexLabel());
		assertEquals("A", route.get(27).getIndexLabel());
		assertNull(route.get(28).getIndexLabel());
		try
		{
			Utils.getDistance(route.get(0), new PropertyMarker(null, "", "", null, "", ""));
			fail("a stop without coordinates has no distance");
		}
		catch(IllegalArgumentException expected) {}
	}
}
