/*
 * Draws a work-order route on a Google Map and keeps the map's selection in step with a route list
 * fragment. setRoute is the single drawing path: it clears the map, places a start marker,
 * numbered stop markers and connecting polylines, highlights the selected leg in green, and writes
 * stop count and total distance into a progress label. Marker clicks change mSelectedMarkerIndex,
 * redraw through setRoute with the stored origin and list, push the index to the list fragment and
 * toggle the info window. The map is only usable after the async ready callback sets mMap;
 * setRoute calls made before that store their arguments and draw nothing.
 */
package com.evremex.maintenance.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class WorkOrderRouteFragment extends BaseFragment
{
	public static final String TAG = "work_order_routes";
	/**
	 * Maps the id of each stop marker drawn by the latest setRoute to its PropertyMarker; it is
	 * rebuilt on every non-empty redraw, so ids from an earlier drawing are never found.
	 */
	private Hashtable<String, PropertyMarker> mPropertyMarkerHash;
	public static final String LOG_TAG = "com.evremex.maintenance.WorkOrderRouteFragment";
	
	private MapView mMapView;
	private GoogleMap mMap;
	/**
	 * Index into mSortedList of the highlighted stop; 1 to size-2 highlights a stop, size-1
	 * highlights the return leg, and any other value (including -1 from indexOf) highlights
	 * nothing.
	 */
	private int mSelectedMarkerIndex;
	private PropertyMarker mCurrentOrigin;
	private ArrayList<PropertyMarker> mSortedList;
	private Context mContext;	
	private TextView mProgressText;
    /**
     * Marker whose info window was last opened by a click, used to make a second click on the same
     * marker close it instead of reopening it.
     */
    private Marker mLastOpened;
    private Marker mOriginMarker;
    private Marker mSelectedMarker;
	
	public static WorkOrderRouteFragment newInstance() {
		final WorkOrderRouteFragment fragment = new WorkOrderRouteFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keep the application context for map initialization
		mContext = getActivity().getApplicationContext();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
            // mMapView is assigned in onCreateView, which runs before onActivityCreated, so it is
            // non-null here.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                	mMap = googleMap;
                	mMap.getUiSettings().setZoomControlsEnabled(true);
                	mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
        			
        			
        			@Override
        			public boolean onMarkerClick(Marker marker) {
        				try{
        									
        					// Checked before setRoute, because the redraw replaces every Marker
        					// and the clicked one no longer matches anything afterwards.
        					boolean wasOpen = marker.equals(mLastOpened);
        					if(mPropertyMarkerHash.containsKey(marker.getId()))
        					{
        						PropertyMarker selected = mPropertyMarkerHash.get(marker.getId());
        						// Redrawing with the new index turns this stop's icon and its
        						// incoming leg green.
        						mSelectedMarkerIndex = mSortedList.indexOf(selected);
        						setRoute(mCurrentOrigin, mSortedList, false);
        						// setRoute redrew the map, so use the redrawn marker
        						marker = mSelectedMarker;
        						// Keeps the list fragment's selection aligned with the map; when
        						// that fragment is not attached the map alone is updated.
        						WorkOrderRouteListFragment fragment = (WorkOrderRouteListFragment)getFragmentManager().findFragmentByTag("work_order_route_list_filters");        						
                    			if(fragment != null){
            						fragment.setSelectedIndex(mSelectedMarkerIndex);
            					}
        					}
        					// Marker not tracked in the hash, e.g. the origin
        					else
        					{
        						// Any untracked marker, such as the start marker, selects the last
        						// index, which setRoute draws as the green return leg.
        						mSelectedMarkerIndex = mSortedList.size() - 1;
        						setRoute(mCurrentOrigin, mSortedList, false);
        						// setRoute redrew the map, so use the redrawn origin marker
        						marker = mOriginMarker;
        						WorkOrderRouteListFragment fragment = (WorkOrderRouteListFragment)getFragmentManager().findFragmentByTag("work_order_route_list_filters");        						
                    			if(fragment != null){
            						fragment.setSelectedIndex(mSelectedMarkerIndex);
            					}
        					}
                			
        					// setRoute cleared the map, which already closed the info window.
        					// Is the marker the same marker that was already open
        					if (wasOpen || marker == null) {
        	                    // Nullify the last opened marker var so the markers don't get opened next time
        	                    mLastOpened = null;
        	                    // Return so that the info window isn't opened again
        	                    return true;
        	                }

        	                // Returning true consumes the click, so the map's default camera move
        	                // and info window are suppressed and only this explicit showInfoWindow
        	                // runs.
        	                mLastOpened = marker;
        	                mLastOpened.showInfoWindow();
        	                return true;
        					
        				}
        				catch(Exception e){
        					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            				return true;
            			}		
        	
        			}
        		});
                }
            });
		}catch(Exception e){
			// Save exception to log and show popup with exception alert to the user
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.workorder_map, container, false);		
		mMapView = (MapView)v.findViewById(R.id.mapview);
		mProgressText = (TextView) v.findViewById(R.id.tvProgress);
		// MapView needs every lifecycle event forwarded; onCreate, onResume, onPause, onLowMemory,
		// onSaveInstanceState and onDestroy below each pass theirs on.
		mMapView.onCreate(savedInstanceState);
		return v;
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  mMapView.onResume();
	}

	@Override
	public void onPause() {
	  super.onPause();
	  mMapView.onPause();
	}

	@Override
	public void onLowMemory() {
	  super.onLowMemory();
	  mMapView.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		mMapView.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	
	/**
	 * Initializes the Maps library with the application context and enables zoom controls; it
	 * dereferences mMap, so the map must already be ready.
	 */
	private void setUpMap() {
		// Initialize Google Map	
		try{
			MapsInitializer.initialize(mContext);
    	}catch(Exception e){
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_map)).show();
		}
		
		mMap.getUiSettings().setZoomControlsEnabled(true);
		
	}
	
	/**
	 * Moves the camera to the first marker whose work-order codes contain the given order's code,
	 * keeping the current zoom, bearing and tilt. Hashtable enumeration order is unspecified, so
	 * if several markers share a code any one of them may be chosen; if none match, the camera
	 * stays put.
	 */
	public void centerOnProperty(long workOrderId){
		// This should be called after setRoute not before
		if(workOrderId == 0)
			return;
				
		try{
			WorkOrder wo = WorkOrder.getWorkOrder(getActivity(), workOrderId);
			Enumeration<PropertyMarker> e = mPropertyMarkerHash.elements();
			while(e.hasMoreElements()){
				PropertyMarker pm = e.nextElement();
				if(pm.getWorkOrderCodes().contains(wo.getWorkOrderCode())){
					CameraPosition currentPosition = mMap.getCameraPosition();
					float zoom = currentPosition.zoom;
					float bearing = currentPosition.bearing;
					float tilt = currentPosition.tilt;

					CameraPosition newPosition = new CameraPosition.Builder()
	                .target(pm.getLatLng()) 
	                .zoom(zoom)          
	                .bearing(bearing)      
	                .tilt(tilt)           
	                .build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
					return;
				}
			}

		}
		catch(Exception e){
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	/**
	 * Expects markers to hold the start at index 0, stops at 1..size-2 and the return-home point
	 * at size-1. For size 5 with selection 2: the grey path runs 0 to 1, the green line runs 1 to
	 * 2, a new grey path runs 2 to 3 and back to 0, and the label reports 3 stops.
	 */
	public void setRoute(PropertyMarker origin, ArrayList<PropertyMarker> markers, boolean recenter){
		
		// Stored even when the map is not ready so a later marker click can redraw the same route.
		mCurrentOrigin = origin;
		mSortedList = markers;
		// Don't do anything if map is not initialized
		if(mMap == null)
			return;
		
		mMap.clear();
		// Cleared so a redraw with no highlighted stop leaves the click handler with null rather
		// than a removed marker.
		mSelectedMarker = null;
	
		if(origin == null ||  markers == null || markers.size() == 0){
			mProgressText.setVisibility(View.VISIBLE);		
			mProgressText.setText(getResources().getString(R.string.no_locations));
			return;
		}
		else{
			// Set bounds for auto centering and zooming to display all markers
			double minLat = origin.getLatLng().latitude;
			double minLon = origin.getLatLng().longitude;
			double maxLat = origin.getLatLng().latitude;
			double maxLon = origin.getLatLng().longitude;
			PolylineOptions path = new PolylineOptions().width(3).geodesic(true).zIndex(1);
			PolylineOptions selected = new PolylineOptions().width(3).geodesic(true).color(Color.GREEN).zIndex(2);
			LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One inflated view is reused for all stop icons; each icon is snapshotted to a bitmap
			// before the pin and label change for the next stop.
			View v = mInflater.inflate(R.layout.custom_map_marker, null);
			ImageView markerPin = (ImageView)v.findViewById(R.id.ivMarkerImage);
			TextView index = (TextView)v.findViewById(R.id.tvMarkerOrder);
			index.setText(markers.get(0).getIndexLabel());
			// Create marker for origin and start path
			mOriginMarker = mMap.addMarker(new MarkerOptions()
	                .position(markers.get(0).getLatLng())
	                .title(markers.get(0).getAddress())
	                .anchor(0.5f, 1)
	            	.icon(BitmapDescriptorFactory.fromResource(R.drawable.employee_map_icon)));
			path.add(markers.get(0).getLatLng());
			
			
			mPropertyMarkerHash = new Hashtable<String, PropertyMarker>();
			
			Marker newMarker;
			PropertyMarker newPropertyMarker;
			double totalDistance = 0.0;
			// For each marker, add to path and determine size of bounding box
			for(int i = 1; i < markers.size()-1; i++){
				newPropertyMarker = markers.get(i);
				index.setText(newPropertyMarker.getIndexLabel());
				if(i == mSelectedMarkerIndex){
					markerPin.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon_selected));
					
					// Close the current line
					selected.add(markers.get(i-1).getLatLng());

					// Add new marker for building
					newMarker = mMap.addMarker(new MarkerOptions()
				                .position(newPropertyMarker.getLatLng())
				                .anchor(0.5f, 1)
				                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(v))));					
					mPropertyMarkerHash.put(newMarker.getId(), newPropertyMarker);
					mSelectedMarker = newMarker;
					// Add a line to the current stop
					selected.add(newPropertyMarker.getLatLng());
					// Put the current line on the map
					mMap.addPolyline(selected);
					// Everything before the selected stop is committed as one grey polyline, then
					// a fresh path continues from the selected stop so later legs stay grey.
					mMap.addPolyline(path);
					
					// Start a new line
					path = new PolylineOptions().width(3).geodesic(true);
					path.add(newPropertyMarker.getLatLng());
				}
				else{					
					// If this new location, use a different icon
					if(newPropertyMarker.getIsNewLocation()){
						markerPin.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon_green1));
					}
					// If no work orders, use different icon
					else if(newPropertyMarker.getWorkOrderCodes().size() == 0){
						markerPin.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon_red));
					}
					else{
						markerPin.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon));
					}
					
					newMarker = mMap.addMarker(new MarkerOptions()
	                .position(newPropertyMarker.getLatLng())
	                .anchor(0.5f, 1)
	            	.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(v))));				
					mPropertyMarkerHash.put(newMarker.getId(), newPropertyMarker);	                
					path.add(newPropertyMarker.getLatLng());
				}
				
				// Add to bounding box
				maxLat = Math.max(newPropertyMarker.getLatLng().latitude, maxLat);
				minLat = Math.min(newPropertyMarker.getLatLng().latitude, minLat);
				maxLon = Math.max(newPropertyMarker.getLatLng().longitude, maxLon);
				minLon = Math.min(newPropertyMarker.getLatLng().longitude, minLon);
				// The total sums getDistance of each stop plus, after the loop, that of element 0.
				totalDistance += newPropertyMarker.getDistance();
			}
			
			// Adds distance from the last property back to start
			if(markers.size() > 1){
				
				// If selected marker is the return home location, make the last line green
				if(mSelectedMarkerIndex == markers.size() - 1){
					// Green return leg from the last stop to the final element, drawn instead of
					// closing the grey path back to the start.
					selected.add(markers.get(markers.size() - 2).getLatLng());
					selected.add(markers.get(markers.size() - 1).getLatLng());
					mMap.addPolyline(selected);
				}
				else{
					// Add the last line - return home
					path.add(markers.get(0).getLatLng());
				}
				
				totalDistance += markers.get(0).getDistance();
				
				 // Use bounds of all markers to reposition map
				LatLngBounds bounds = new LatLngBounds(
			            new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
				if(recenter)
				{
		            // The 50 is padding in pixels kept between the markers and the map edge.
		            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				}
				                
				// Display total distance and number of stops
				mProgressText.setVisibility(View.VISIBLE);
				// Miles are shown only for the exact US locale; every other locale, including
				// other English ones, gets kilometres.
				if(this.getResources().getConfiguration().locale.equals(Locale.US)){
					// Convert distance to miles
					mProgressText.setText(getResources().getString(R.string.route_details_miles, (markers.size() - 2), String.format("%f", (0.62137 * totalDistance))));
				}
				else{
					mProgressText.setText(getResources().getString(R.string.route_details_km, (markers.size() - 2), String.format("%f", totalDistance)));
				}
			}
			
			// Adds the open grey path; when a stop was selected this is the segment from that stop
			// onward.
			mMap.addPolyline(path);

		}
		
	}

	@Override
	public void lockOnIds(ArrayList<Long> ids) {
		// Not using this method
	}

	@Override
	public void unlock() {
		// Not using this method
	}
	
	/**
	 * Renders the view into an ARGB bitmap at its measured size for use as a marker icon, laying
	 * it out against the screen size because it is never attached to a window.
	 */
	private Bitmap createDrawableFromView(View view) {		
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);      
	    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
	    view.buildDrawingCache();
	    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    view.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * Only stores the index; the map changes on the next setRoute call.
	 */
	public void setSelectedIndex(int selected)
	{
		mSelectedMarkerIndex = selected;
	}

}
