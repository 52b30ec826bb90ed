/*
 * Collects static helpers used in field work. They escape XML text, order map markers into a round
 * trip by nearest insertion, and give that route per-leg distances and letter labels. They also
 * check location services and permission, build a device identifier that falls back through
 * several sources to a stored random UUID, and delete every row behind the app's content URIs. The
 * route methods share one shape: a list that starts and ends with the same home marker.
 * InsertLocationIntoNearestSlot grows that list in place, and setRouteDistances and
 * setRouteIndexLabels then write values onto its markers.
 */
package com.evremex.maintenance.utilities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;
import java.util.UUID;

public class Utils {
	/**
	 * Multiplying kilometres by this gives miles, so 10 km is 6.2137 mi; the route distances set
	 * below are in kilometres.
	 */
	public static final double KM_TO_MI_FACTOR = 0.62137;
	/**
	 * Letters that setRouteIndexLabels gives to stops; index 0 is "A".
	 */
	public static String[] ALPHABET_ARRAY = new String[] { "A", "B", "C", "D", "E", "F", "G", "H",
		"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Escapes the five predefined XML entities; null becomes "". The & must be replaced first, or
	 * the ampersands the later replacements add would be escaped again. For example, "a<b" becomes
	 * "a&lt;b".
	 */
	public static String getXMLPredefinedEntities(String data) {

		if (data == null)
		{
			return "";
		}

		// Replaces XML Entities
		data = data.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">",
		"&gt;");

		return data;
	}
	
	/**
	 * Builds a closed tour that starts and ends at currentMarker. It first links currentMarker to
	 * its single nearest marker and back, then inserts each other marker where it adds the least
	 * detour. An empty markersOnMap returns a one-element route with no distances or labels set.
	 * Every marker needs coordinates, or getDistance throws.
	 */
	public static ArrayList<PropertyMarker> SortLocationNearestInsertion(PropertyMarker currentMarker, ArrayList<PropertyMarker> markersOnMap)
	{
		ArrayList<PropertyMarker> optimizedRoute = new ArrayList<PropertyMarker>();
		optimizedRoute.add(currentMarker);

		if (markersOnMap.size() <= 0)
		{
			return optimizedRoute;
		}

		//Initialization step

		double shortestDist = -1;
		ArrayList<PropertyMarker> markersToInsert = new ArrayList<PropertyMarker>();
		PropertyMarker nextClosestMarker = null;
		for (int i = 0; i < markersOnMap.size(); i++) 
		{
			double currentDist = getDistance(currentMarker, markersOnMap.get(i));

			// A negative shortestDist means no distance has been taken yet, so the first marker
			// always becomes the candidate; on ties the earlier marker is kept.
			if (shortestDist < 0 || currentDist < shortestDist)
			{
				nextClosestMarker = markersOnMap.get(i);
				shortestDist = currentDist;
			}

			markersToInsert.add(markersOnMap.get(i));
		}

		// The tour is now [start, nearest, start]. The second copy of the start is what later
		// insertions are placed in front of, and setRouteIndexLabels leaves it unlabelled.
		optimizedRoute.add(nextClosestMarker);
		optimizedRoute.add(currentMarker);
		// List.remove drops only the first entry equal to the nearest marker, so a duplicate of it
		// in markersOnMap is still inserted later.
		markersToInsert.remove(nextClosestMarker);

		//Insertion Step
		for (PropertyMarker currentMarkerToInsert : markersToInsert) 
		{
			// Markers are inserted in their input order with startIndex 0, so every edge of the
			// growing tour is a candidate slot.
			InsertLocationIntoNearestSlot(currentMarkerToInsert, optimizedRoute, 0);
		}

		// Distances and labels are set only after all insertions, because each insertion shifts
		// positions and changes a marker's predecessor.
		setRouteDistances(optimizedRoute);
		setRouteIndexLabels(optimizedRoute);
		
		return optimizedRoute;
	}

	/**
	 * Re-plans the stops after startIndex while keeping indices 0 through startIndex in place. The
	 * last entry of currentMarkers is left out, and index 0 is appended as the new end. For
	 * example, [H, A, B, C, H] with startIndex 1 starts as [H, A, H] and then inserts B and C only
	 * into slots from A onward. startIndex must be below currentMarkers.size(), or get throws.
	 * Only distances are refreshed here, not index labels.
	 */
	public static ArrayList<PropertyMarker> reRouteLocations(ArrayList<PropertyMarker> currentMarkers, int startIndex) 
	{
		//Initialization step
		ArrayList<PropertyMarker> onMapMarkers = currentMarkers;
		ArrayList<PropertyMarker> optimizedRoute = new ArrayList<PropertyMarker>();

		//first add all locations we have already visited into new optimized route
		for (int i = 0; i <= startIndex; i++) 
		{
			optimizedRoute.add(onMapMarkers.get(i));
		}

		//now add locations that we haven't visited yet and exclude home location
		ArrayList<PropertyMarker> markersToInsert = new ArrayList<PropertyMarker>();
		for (int i = startIndex + 1; i < onMapMarkers.size() - 1; i ++) 
		{
			markersToInsert.add(onMapMarkers.get(i));
		}

		//add home location to end of optimized route
		optimizedRoute.add(onMapMarkers.get(0));

		//Insertion Step
		for (PropertyMarker currentMarkerToInsert : markersToInsert) 
		{
			// Passing startIndex keeps new stops out of the already visited part of the route.
			InsertLocationIntoNearestSlot(currentMarkerToInsert, optimizedRoute, startIndex);
		}

		setRouteDistances(optimizedRoute);

		return optimizedRoute;
	}

	//Arrange markers in nearest insertion order
	private static void InsertLocationIntoNearestSlot(PropertyMarker markerToInsert, ArrayList<PropertyMarker> currentRoute, int startIndex)
	{
		// -1 means no slot was found. It stays -1 when the route has fewer than startIndex + 2
		// entries, and the marker is then not inserted.
		int newLocationLocationRouteIndex = -1;
		int currentLocationRouteIndex = 0;
		int nextLocationRouteIndex = 1;
		double shortestDcost = -1;

		for (int i = startIndex; i < currentRoute.size() - 1; i++) 
		{
			currentLocationRouteIndex = i;
			nextLocationRouteIndex = i + 1;

			//calculate d(VI,VK)+d(VK,VL)-d(VI,VL) and try to find minimum
			PropertyMarker VI = currentRoute.get(currentLocationRouteIndex);
			PropertyMarker VL = currentRoute.get(nextLocationRouteIndex);
			// Detour cost of placing the marker between neighbours VI and VL: with d(VI,K)=2 km,
			// d(K,VL)=3 km and d(VI,VL)=4 km, the route grows by 1 km.
			double currentCost = getDistance(VI, markerToInsert) + getDistance(VL, markerToInsert) - getDistance(VI, VL);

			// The first slot checked always sets the minimum; later slots replace it only when
			// strictly cheaper, so ties go to the earliest slot.
			if (i == startIndex || currentCost < shortestDcost) 
			{ 
				shortestDcost = currentCost;
				newLocationLocationRouteIndex = nextLocationRouteIndex;
			}
		}
		if (newLocationLocationRouteIndex > 0) 
		{
			// Inserting at the later neighbour's index puts the marker between the two neighbours
			// and shifts the rest of the route right.
			currentRoute.add(newLocationLocationRouteIndex, markerToInsert);  
		}
	}

	//get distance between locations
	public static double getDistance(PropertyMarker inputLoc1, PropertyMarker inputLoc2) 
	{
		// Returns the distance in metres from Location.distanceBetween, widened from float. A null
		// marker or null coordinates throw IllegalArgumentException before any distance is
		// computed.
		if (inputLoc1 == null || inputLoc2 == null
				|| inputLoc1.getLatLng() == null || inputLoc2.getLatLng() == null)
		{
			throw new IllegalArgumentException("Must pass locations with valid Latitude/Longitude coordinates");
		}

		float[] results = new float[1];
		Location.distanceBetween(inputLoc1.getLatLng().latitude, inputLoc1.getLatLng().longitude, inputLoc2.getLatLng().latitude, inputLoc2.getLatLng().longitude, results);
		return (results[0]);
	}

	/**
	 * Stores on each marker after the first the length of the leg that arrives at it, converted
	 * from metres to kilometres, so a 2500 m leg sets 2.5. The first marker's distance is not
	 * touched.
	 */
	private static void setRouteDistances(ArrayList<PropertyMarker> optimizedRoute) 
	{
		//calculate total route distance
		for (int i = 1; i < optimizedRoute.size(); i++) 
		{
			double calculatedDistance = getDistance(optimizedRoute.get(i - 1), optimizedRoute.get(i))/1000;
			optimizedRoute.get(i).setDistance(calculatedDistance);
		}
	}

	public static void setRouteIndexLabels(ArrayList<PropertyMarker> optimizedRoute){

		// Skips the first and last positions, which hold the start marker. With five entries the
		// middle three get A, B and C; through the modulo, the 27th stop wraps back to A.
		for (int i = 1; i < optimizedRoute.size() -1 ; i++) 
		{
			optimizedRoute.get(i).setIndexLabel(ALPHABET_ARRAY[(i-1) % 26]);
		}
	}

	/**
	 * Returns true when either the GPS or the network provider is enabled; an exception from
	 * either check counts as that provider being off.
	 */
	public static boolean isLocationServicesEnabled(Context context)
	{
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try{gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
		if(gps_enabled ||        
			network_enabled){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks only ACCESS_FINE_LOCATION, so a grant of coarse location alone returns false.
	 */
	public static boolean hasLocationPermissions(Context context)
	{		
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tries sources in order until one is non-empty by Common.isEmpty: ANDROID_ID, then the Wi-Fi
	 * MAC address when ACCESS_WIFI_STATE is granted, then the telephony device id, then a UUID
	 * saved earlier in SecurePreferences. If all are empty, a new random UUID is saved under
	 * "DeviceID", so later calls that reach this step return that same value.
	 */
	@SuppressLint("MissingPermission")
	public static String getDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (Common.isEmpty(deviceId))
		{		
			boolean hasWifiPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;

			if (hasWifiPermission) {
				WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (manager != null)
				{
					WifiInfo wInfo = manager.getConnectionInfo();
					if (wInfo != null)
					{
						deviceId = wInfo.getMacAddress();
					}
				}
			}
		}
		if (Common.isEmpty(deviceId))
		{
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null)
			{
				deviceId = manager.getDeviceId();
			}			
		}

		// Created before both checks because the fallback read and the save both use it.
		SecurePreferences sps = new SecurePreferences(context);
		if (Common.isEmpty(deviceId))
		{
			//Fallback. 
			deviceId = sps.getDecryptedString("DeviceID", "");
		}
		if (Common.isEmpty(deviceId))
		{
			//Autogenerate.
			deviceId = UUID.randomUUID().toString();
			SecurePreferences.Editor editor = sps.edit();
			editor.putEncryptedString("DeviceID", deviceId);
			editor.commit();
		}
		return deviceId;
	}
	
	/**
	 * Calls delete with no selection on each app content URI, which asks its provider to remove
	 * all rows. The first exception stops the sequence, is logged through
	 * Common.SaveExceptionToLog and returns false; deletes already done are not undone here.
	 */
	public static boolean wipeDevice(Context context)
	{
		try
		{
			context.getContentResolver().delete(ManagerUris.CONTENT_ADDNEW_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ADDRESS_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ADDUPC_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_APPLIEDFILTER_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ASSET_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ASSETLOOKUP_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ATTACHMENT_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ATTACHMENTSYNC_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_CALLCENTERCALL_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_CATEGORY_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_EMPLOYEE_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_FILTER_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_GRID_WORKORDERS_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_HISTORY_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ICTRANSFER_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_INFO_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_INVENTORYLOCATION_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ITEM_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ITEMTYPE_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_NOTES_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_PHYSICALINVENTORY_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_PORECEIVE_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_PRIORITY_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_PROPERTY_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_REASON_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ROUTEDETAIL_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_ROUTEHEADER_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_SETUP_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_SIGNATURE_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_SIGNATURESYNC_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_STATUS_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_SUBCATEGORY_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_SUBTASK_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_SYNCRESULTMSG_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_TEMPLATE_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_TIMELOG_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_TRACKINGINFO_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_UNIT_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_VENDORLOOKUP_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WOCHECKINOUT_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WOHEADER_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WOINFO_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WOLABOR_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WOMATERIAL_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKLISTDETAIL_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKLISTDETAILUPC_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKORDER_COUNT_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKORDER_SUBTASK_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKORDER_TIMELOG_COUNT_URI, null, null);
			context.getContentResolver().delete(ManagerUris.CONTENT_WORKORDERS_URI, null, null);
			
			return true;
		}
		catch (Exception e)
		{
			Common.SaveExceptionToLog(context, e, "Utils.wipeDevice");
			return false;
		}
	}
}
