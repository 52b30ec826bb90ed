package com.evremex.maintenance.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListPopupWindow;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.AssetActivity;
import com.evremex.maintenance.activity.AssetScreens;
import com.evremex.maintenance.dataclasses.asset.AssetLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Set;

/** The asset map clusters the assets that have a position; a cluster lists them and a chosen one opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapSupport.ShadowPlay.class, MapSupport.ShadowInit.class, MapSupport.ShadowMap.class, MapSupport.ShadowPlaces.class})
public class MapAssetsTest
{
	@Before
	public void setUp() throws Exception
	{
		AssetScreens.setUp();
		MapSupport.setUp();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void assetsAreClusteredAndOpened() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AssetActivity a = AssetScreens.open();
		a.findViewById(R.id.filterValueBtn).performClick();
		TestSupport.drain();
		AssetMapFragment fragment = (AssetMapFragment) a.getFragmentManager().findFragmentByTag("asset_maps");
		MapSupport.Recorder map = MapSupport.map;
		ClusterManager<AssetLocation> clusters = (ClusterManager<AssetLocation>) map.listener("setOnMarkerClickListener", ClusterManager.class);

		// the assets with a position are the cluster items; with no device fix the camera frames them
		ArrayList<String> codes = new ArrayList<String>();
		for(AssetLocation l : clusters.getAlgorithm().getItems())
			codes.add(l.getTitle() + "@" + l.getPosition());
		assertTrue(codes.toString(), codes.toString().contains("(40.7128,-74.006)") && codes.toString().contains("(40.7129,-74.0061)"));
		assertEquals("newLatLngBoundsWithSize", map.moves.get(map.moves.size() - 1));
		assertEquals(40.71285, map.camera.target.latitude, 1e-6);

		// at city zoom both are one cluster; a tap pans to it and the list shows once the camera settles
		Set<? extends Cluster<AssetLocation>> all = clusters.getAlgorithm().getClusters(10);
		Cluster<AssetLocation> both = null;
		for(Cluster<AssetLocation> c : all)
			if(c.getSize() >= 2)
				both = c;
		assertNotNull(all.toString(), both);
		fragment.onClusterClick(both);
		assertEquals(both.getPosition(), map.camera.target);
		map.listener("setOnCameraIdleListener", GoogleMap.OnCameraIdleListener.class).onCameraIdle();
		ListPopupWindow list = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(list.isShowing());
		assertEquals(both.getSize(), list.getListView().getAdapter().getCount());

		// choosing one looks the asset up (downloading it when it is not local) and opens it
		int row = 0;
		while(((AssetLocation) list.getListView().getAdapter().getItem(row)).getId() != 5002)
			row++;
		list.performItemClick(row);
		TestSupport.drain();
		AssetMainFragment main = (AssetMainFragment) a.getFragmentManager().findFragmentByTag("asset_main");
		assertNotNull(main);
		assertEquals("WH-101", WorkOrderScreen.text("select code from asset where serverid=5002"));
	}
}
