package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** An employee's trail for a day; a work order's address on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapSupport.ShadowPlay.class, MapSupport.ShadowInit.class, MapSupport.ShadowMap.class, MapSupport.ShadowPlaces.class})
public class MapEmployeeTest
{
	@Before
	public void setUp() throws Exception
	{
		MapSupport.setUp();
	}

	@Test
	public void trailOfADayShowsUpToTheChosenTime() throws Exception
	{
		WorkOrderMainActivity wo = WorkOrderScreen.open();
		wo.findViewById(R.id.employeeLocations).performClick();
		TestSupport.drain();
		MapSupport.Recorder map = MapSupport.map;
		Spinner who = wo.findViewById(R.id.spinEmployee);
		WorkOrderScreen.select(who, "TECH2");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		wo.findViewById(R.id.tvDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) WorkOrderScreen.dialog(wo, "date_picker");
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.drain();

		// the seed's two positions of that day, joined by one arrow
		LatLng first = new LatLng(40.7, -74.01), second = new LatLng(40.71, -74.02);
		assertEquals(2, map.markers.size());
		assertEquals("Tina Fixer", map.markers.get(0).title());
		assertEquals(first, map.markers.get(0).position());
		assertEquals(second, map.markers.get(1).position());
		assertEquals(1, map.polylines.size());
		assertEquals(second, map.polylines.get(0).points().get(1));

		SeekBar time = wo.findViewById(R.id.sbTime);
		time.setProgress(9 * 60 + 15);
		assertTrue(map.markers.get(0).visible());
		assertFalse(map.markers.get(1).visible() || map.polylines.get(0).visible());
		assertEquals(first, map.camera.target);
		assertEquals(wo.getString(R.string.locations_count, 1, 2), ((TextView) wo.findViewById(R.id.tvProgress)).getText().toString());
		time.setProgress(23 * 60);
		assertTrue(map.markers.get(1).visible() && map.polylines.get(0).visible());
		assertEquals(second, map.camera.target);

		// an employee without positions that day: told so, the trail is cleared
		WorkOrderScreen.select(who, "MGR1");
		assertEquals(wo.getString(R.string.no_locations), ShadowToast.getTextOfLatestToast());
		assertEquals(0, map.markers.size());

		// last known location of every employee
		WorkOrderScreen.select(who, wo.getString(R.string.last_known_location));
		assertEquals(new LatLng(40.7306, -73.9866), map.marker("Tina Fixer").position());
		assertNotNull(map.marker("Tom Tech"));
	}

	private static MapSupport.Recorder openAddressMap() throws Exception
	{
		WorkOrderMainActivity wo = WorkOrderScreen.open();
		WorkOrderMainFragment main = WorkOrderScreen.openRow(wo, "1001");
		main.getView().findViewById(R.id.mapIcon).performClick();
		TestSupport.drain();
		assertNotNull(wo.getFragmentManager().findFragmentByTag("employee_map"));
		return MapSupport.map;
	}

	@Test
	public void workOrderAddressIsPlacedAmongTheCrews() throws Exception
	{
		MapSupport.place("Apt 101", 39.801, -89.651, "10 Elm Street, Apt 101");
		MapSupport.Recorder map = openAddressMap();
		MapSupport.Drawn address = null;
		for(MapSupport.Drawn d : map.markers)
			if(d.title().contains("Apt 101"))
				address = d;
		assertNotNull(address);
		assertEquals(new LatLng(39.801, -89.651), address.position());
		assertEquals(address.position(), map.camera.target);
		assertNotNull(map.marker("Tina Fixer"));
	}

	@Test
	public void unknownAddressIsReported() throws Exception
	{
		MapSupport.Recorder map = openAddressMap();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.addr_not_found), ShadowToast.getTextOfLatestToast());
		assertNotNull(map.marker("Tina Fixer"));
	}
}
