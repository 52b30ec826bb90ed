/*
 * Shows properties with work orders and employees' recorded positions as markers on a Google map
 * inside a MapView, whose lifecycle the fragment passes on to it. Once the map is ready,
 * onActivityCreated adds camera-idle and marker-click listeners, starts the property marker loader
 * and starts a background task that fetches employee locations. Loader results become property
 * markers, stored in a hashtable keyed by marker id; clicking one of them queries that property's
 * work orders into a ListPopupWindow sized from the screen, and picking a row selects that work
 * order in the list fragment. The mMarkerClicked flag passes the popup from the click to the
 * camera-idle callback whenever the camera must move first. Employee MarkerOptions are kept so
 * they can be added again after a reload clears the map.
 */
package com.evremex.maintenance.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.WorkOrderCursorAdapter;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.loader.PropertyMarkerLoader;
import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.maps.WorkOrderLatLng;
import com.evremex.maintenance.maps.WorkOrderMobileLocation;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.webservice.WorkOrderMobileLocationWS;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Loader callbacks deliver property markers; the same LOADER_ID is used for the first load and for
 * later reloads, so a restart replaces the earlier loader.
 */
public class WorkOrderMapFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ArrayList<PropertyMarker>> {
	public final static String LOG_TAG = "com.evremex.maintenance.WorkOrderMapFragment";
	private static final int LOADER_ID = 1;

	/**
	 * Null until onMapReady runs; the loader callbacks and centerOnProperty use it without a null
	 * check, so they rely on the map being ready first.
	 */
	private GoogleMap mMap;
	private MapView mMapView;
	/**
	 * Maps a map Marker id to its PropertyMarker. It is rebuilt on every finished load and stays
	 * null before the first one, which the click handler and centerOnProperty check for.
	 */
	private Hashtable<String, PropertyMarker> mPropertyMarkerHash;
	private Context mContext;
	/**
	 * Cursor behind the popup that is open now; it is closed through the adapter's
	 * changeCursor(null), not directly.
	 */
	private Cursor mWOListCursor;
	private WorkOrderCursorAdapter mWOListAdapter;
	private ListPopupWindow mListPopupWindow;
	/**
	 * Set when a click leaves a popup waiting for the camera animation to end; cleared when that
	 * popup is shown.
	 */
	private boolean mMarkerClicked;
	private TextView mProgressText;
	/**
	 * Options for every employee marker added, kept so the markers can be placed again after
	 * mMap.clear() removes them.
	 */
	private ArrayList<MarkerOptions> mEmployeeMarkers;
	/**
	 * True while employee markers are on the map; onCreateLoader resets it because clearing the
	 * map removes them.
	 */
	private boolean mEmployeeMarkersAdded;

	public final static String TAG = "work_order_maps";
	public static WorkOrderMapFragment newInstance() {
		return new WorkOrderMapFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives the activity; it is used for the popup, the adapter,
		// the web service and toasts.
		mContext = this.getActivity().getApplicationContext();
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mMapView is already set here because onCreateView runs before onActivityCreated.
		try {
	        // Gets to GoogleMap from the MapView and does initialization stuff
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					mMap.getUiSettings().setZoomControlsEnabled(true);
		        	mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
		        		@Override
		        		public void onCameraIdle() {
		        			// Camera idle also fires after the user pans or zooms, so the flag
		        			// limits the popup to idle events that follow a marker click.
		        			if (mMarkerClicked  && mListPopupWindow != null)
		        			{
		        				mMarkerClicked = false;
				        		mListPopupWindow.show();
		        			}
			        	}
			        });
			        		
		        	mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				        @Override
				        public boolean onMarkerClick(Marker marker) {
				        // Takes the previous click's cursor out of its popup's adapter, which closes it and
				        // ends its rows' countdowns, before a new one replaces it.
				        if (mWOListAdapter != null)mWOListAdapter.changeCursor(null);
						try {
				        		// Markers missing from the hash, such as employee markers, skip
				        		// all of this.
				        		if (mPropertyMarkerHash != null && mPropertyMarkerHash.containsKey(marker.getId()))
				        		{
				        			mMarkerClicked = true;
				        			CameraPosition position = mMap.getCameraPosition();
				        			boolean isMoved = false;
									// The recentering keeps zoom, bearing and tilt and animates
									// for 250 ms; when it ends, the idle listener shows the popup.
									if (!Common.compareLatLng(position.target, marker.getPosition()))
									{
										float cameraZoom = position.zoom;
										float cameraBearing = position.bearing;
										float cameraTilt = position.tilt;
									    // Centers the map on the clicked marker
						            	CameraPosition cameraPosition = new CameraPosition.Builder()
						            	.target(marker.getPosition())
						            	.zoom(cameraZoom)
						            	.bearing(cameraBearing)
						            	.tilt(cameraTilt)
						            	.build();
						            	mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 250, null);
										isMoved = true;
									}
									mListPopupWindow = new ListPopupWindow(mContext);
				                    mListPopupWindow.setModal(true);
									TextView tvPrompt; 

									// Use the mWOListCursor.
					                PropertyMarker propertyMarker = mPropertyMarkerHash.get(marker.getId());
									// The selection restricts the "code" column to this marker's
									// work order codes, so the popup lists only that property's
									// work orders.
									String idString = SQLiteUtils.getIDListClause("code", true, propertyMarker.getWorkOrderCodes(), false);
									mWOListCursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI, WorkOrderCursorAdapter.Projection, idString, null, null);
			                    	Global global = (Global)getActivity().getApplication();
									mWOListAdapter = new WorkOrderCursorAdapter(mContext, mWOListCursor, global.WorkOrderSetup(), Common.SortByEnum.SortByWONumber);
									
									mListPopupWindow.setAdapter(mWOListAdapter);
									// The anchor is this fragment's own view, looked up by TAG, so
									// the fragment must have been added with that tag.
									mListPopupWindow.setAnchorView(getFragmentManager().findFragmentByTag(WorkOrderMapFragment.TAG).getView());
									// Get the screen size
									Display display = getActivity().getWindowManager().getDefaultDisplay();
									int width, height;
									// Older platforms only offer getWidth/getHeight; newer ones
									// fill a Point through getSize.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
										//pre-Honeycomb & Honeycomb
								        // Get screen width and height
								        width = display.getWidth();
								        height = display.getHeight();
										
									} else {
										//Honeycomb MR2+
										Point size = new Point();
										display.getSize(size);

								        // Get screen width and height
										width = size.x;
										height = size.y;
									}
									
									// Calculate the layout size
									int verticalOffset;
									int horizontalOffset;
									int listWidth;
									 
									// Landscape 1920x1080 gives verticalOffset 30+540=570,
									// horizontalOffset (int)(0.67*1920/2)=643, listWidth
									// (int)633.6=633. Portrait 1080x1920 gives listWidth
									// (int)(1920*0.33)=633, horizontalOffset 361-60=301,
									// verticalOffset 960-60=900. Portrait takes the width from the
									// height, so the list has the same width in both orientations.
									if (width > height)
									{
										// Landscape mode
										verticalOffset = 30 +  height / 2; 
										horizontalOffset = (int)(0.67 * width / 2);
										listWidth = (int) (0.33 * width);
									}
									else
									{
										// Portrait mode
										listWidth = (int)(height * 0.33);
										horizontalOffset = (int)(width * 0.67 / 2) - 60;
										verticalOffset = height / 2 - 60;
									}

									LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									tvPrompt = (TextView)inflater.inflate(R.layout.workorder_map_prompt, null);
									tvPrompt.setWidth(listWidth);
									tvPrompt.setText(propertyMarker.getPropCode());
									
									mListPopupWindow.setPromptView(tvPrompt);
									mListPopupWindow.setWidth(listWidth);
			                        // One row and two rows each have their own height; zero rows
			                        // or three and more rows use map_list_height3.
			                        int recordCount = mWOListCursor.getCount();
			                        int listHeight = 0;
			                        if (recordCount == 1)
			                        	listHeight = getResources().getDimensionPixelSize(R.dimen.map_list_height1);
			                        else if (recordCount == 2)
			                        	listHeight = getResources().getDimensionPixelSize(R.dimen.map_list_height2);
			                        else
			                        	listHeight = getResources().getDimensionPixelSize(R.dimen.map_list_height3);
				                    mListPopupWindow.setHeight(listHeight);
				                    // Set vertical and horizontal offset for pop up window
				                    mListPopupWindow.setVerticalOffset(-verticalOffset);
				                    mListPopupWindow.setHorizontalOffset(horizontalOffset);
				                    
				                    // Implement the click listener - get the ID of the work order selected and 
				                    // scroll to the work order in the work order list;
				                    mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
											// The id is the adapter's item id for the row picked;
											// the list fragment is used only if it is a
											// WorkOrderListFragment.
											Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_list);
                        					if (fragment instanceof WorkOrderListFragment) {
                        						((WorkOrderListFragment)fragment).selectWorkOrderAndScrollTo(id);
											}
		                            		((WorkOrderMainActivity)getActivity()).presentMain();
											mListPopupWindow.dismiss();
										}
				                    });

				                    if (!isMoved) {
				                    	// The camera is already on the marker, so no idle callback
				                    	// will show the popup; show it here.
					            		mMarkerClicked = false;
					    				mListPopupWindow.show();
				                    }
			                    }	            		
							}
							catch (Exception e) {
								Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							
								Common.getSimpleAlertDialog
										(
												getActivity(), 														
												getResources().getString(R.string.error), 
												e.getMessage()
										).show();
							}
				        finally { return (mPropertyMarkerHash != null && mPropertyMarkerHash.containsKey(marker.getId())); }
				        }
				    });
						
					// The list must exist before the loader finishes, because onLoadFinished reads
					// its size.
					mEmployeeMarkers = new ArrayList<MarkerOptions>();
					getLoaderManager().initLoader(LOADER_ID, null, WorkOrderMapFragment.this);
					mEmployeeMarkersAdded = false;
					// initLoader calls onCreateLoader at once, which clears the map and the flag
					// before this task runs. If the load finishes first, the list is still empty
					// and the task adds the employee markers later. If the task finishes first,
					// the flag is already true and the load skips them. A later restart clears
					// them and the load adds them again from mEmployeeMarkers.
					new RetrieveLocationsTask().execute();
				}
			});
		}
		catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		
			Common.getSimpleAlertDialog
					(
							getActivity(), 														
							getResources().getString(R.string.error), 
							e.getMessage()
					).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent; the fragment framework attaches the returned
		// view.
		View rootView = inflater.inflate(R.layout.workorder_map, null);

		// Gets the MapView from the XML layout and creates it

		mMapView = (MapView) rootView.findViewById(R.id.mapview);
		mProgressText = (TextView) rootView.findViewById(R.id.tvProgress);
		// MapView needs the fragment's lifecycle calls passed on to it; this and the overrides
		// below do so.
		mMapView.onCreate(savedInstanceState);
		return rootView;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup's size and offsets come from the old screen size, so it is closed rather than
		// left out of place.
		if (mListPopupWindow != null) {
			mListPopupWindow.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Dismisses the popup and takes the cursor out of its adapter before closing it: the popup's
		// list still lays out while it fades out.
		if (mListPopupWindow != null) {
			mListPopupWindow.dismiss();
		}
		if (mWOListAdapter != null) {
			mWOListAdapter.changeCursor(null);
		}
	}

	private void setUpMap() {
		try {
	        // Initializes the Maps API
			MapsInitializer.initialize(mContext);
		}
		catch (Exception e)
		{
				// Failure is reported with the no_map string instead of the exception message, and
				// zoom controls are still enabled after the alert.
				Common.getSimpleAlertDialog
						(
								getActivity(), 														
								getResources().getString(R.string.error), 
								getResources().getString(R.string.no_map)
						).show();
		}
		// Enables the zoom controls on the map.
		mMap.getUiSettings().setZoomControlsEnabled(true);
	}
	
	// Fill this in if you want to implement locking
	@Override
	public void lockOnIds(ArrayList<Long> mItemIds) {
		return;
	}

	// Fill this in if you want to implement unlocking
	@Override
	public void unlock() {
		return;
	}

    /**
     * Restarting discards the current loader and calls onCreateLoader again, so the map is cleared
     * and the markers are rebuilt under the filter applied now.
     */
    public void initPropertyMapOverlay() {
    	getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
   
	@Override
	public Loader<ArrayList<PropertyMarker>> onCreateLoader(int id, Bundle args) {
		// clear() removes every marker, employee markers included, which is why the flag is reset
		// next.
		mMap.clear();
		mEmployeeMarkersAdded = false;
		mProgressText.setText(getResources().getString(R.string.load_properties));
		mProgressText.setVisibility(View.VISIBLE);
		WorkOrderMainActivity woMainActivity = (WorkOrderMainActivity) getActivity();
		// The loader receives the filter applied now, so only properties that pass it get markers.
		return new PropertyMarkerLoader(getActivity(), WorkOrderFilterUtility.getAppliedFilter(getActivity()),
				(Global)woMainActivity.getApplication());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<PropertyMarker>> loader,
			ArrayList<PropertyMarker> propertyMarkers) {


		try {
			if (propertyMarkers != null) {
				// A fresh table replaces the old one, because the old marker ids went away with
				// mMap.clear().
				mPropertyMarkerHash = new Hashtable<String, PropertyMarker>();
				for (PropertyMarker propertyMarker : propertyMarkers) {
					// Anchor (0.5, 0.9) puts the map position near the bottom centre of the icon.
					Marker mapMarker = mMap.addMarker(new MarkerOptions()
					.position(propertyMarker.getLatLng())
					.snippet(propertyMarker.getSnippet())
					.anchor(0.5f, 0.9f)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.property_map_icon)));
					mPropertyMarkerHash.put(mapMarker.getId(), propertyMarker);
				}
	
				// Each finished load moves the view to the first property at zoom 10, bearing 300
				// and tilt 0, whatever the user had before.
				if (propertyMarkers.size() > 0) {
	
					// Centers the map on the first property marker
	
					CameraPosition cameraPosition = new CameraPosition.Builder()
		
							.target(propertyMarkers.get(0).getLatLng()).zoom(10)
		
							.bearing(300).tilt(0).build();
		
					mMap.animateCamera(CameraUpdateFactory
		
							.newCameraPosition(cameraPosition));
				}
			}
			// Adds the saved employee markers again when a reload cleared them and the task has
			// already filled the list.
			if (!mEmployeeMarkersAdded && mEmployeeMarkers.size() > 0) {
				for (MarkerOptions options : mEmployeeMarkers) {
	   				mMap.addMarker(options);
				}
				mEmployeeMarkersAdded = true;
			}
		}
		catch(Exception e)
    	{
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		
			Common.getSimpleAlertDialog
				(
					 	getActivity(), 														
						getResources().getString(R.string.error), 
						e.getMessage()
				).show();
    	}
		finally{mProgressText.setVisibility(View.GONE);}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<PropertyMarker>> loader) {
		// The reset loader's markers go away with everything else on the map.
		mMap.clear();
	}
	
	public void centerOnProperty(long workOrderId) {
		// An id of 0 means nothing is selected, so the camera is left alone.
		if (workOrderId == 0) return;
		try {
			WorkOrder workOrder = WorkOrder.getWorkOrder(getActivity(), workOrderId);
			if (mPropertyMarkerHash != null) {
				Enumeration<PropertyMarker> markers = mPropertyMarkerHash.elements();
				while (markers.hasMoreElements()) {
					PropertyMarker propertyMarker = markers.nextElement();
					// The first property found whose code list holds this work order's code gets
					// the camera; Hashtable enumeration order is not defined, so if several match,
					// any one of them may win.
					if (propertyMarker.getWorkOrderCodes().contains(workOrder.getWorkOrderCode()))
					{
						// Keep the current zoom, bearing, and tilt
						// Centers the map on the property marker
						CameraPosition cameraPosition = mMap.getCameraPosition();
						float cameraZoom = cameraPosition.zoom;
						float cameraBearing = cameraPosition.bearing;
						float cameraTilt = cameraPosition.tilt;
				    	CameraPosition newCamPosition = new CameraPosition.Builder()
				    	.target(propertyMarker.getLatLng())
				    	.zoom(cameraZoom)
				    	.bearing(cameraBearing)
				    	.tilt(cameraTilt)
				    	.build();
			    	mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPosition));
					return;
					}
				}
			}
		}
		catch(Exception e)
    	{
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		
			Common.getSimpleAlertDialog
				(
					 	getActivity(), 														
						getResources().getString(R.string.error), 
						e.getMessage()
				).show();
    	}
	}
	
	private class RetrieveLocationsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shown while the web service runs and not cancellable.
		 */
		private final ProgressDialog mPd;
		private WorkOrderMobileLocationWS mWorkOrderMobileLocationWS;
		
		public RetrieveLocationsTask() {
			mPd = new ProgressDialog(getActivity());
			Calendar calendar = Calendar.getInstance();
			// Both date arguments are the same instant, the time at which the task was created.
			mWorkOrderMobileLocationWS = new WorkOrderMobileLocationWS(mContext, calendar.getTime(), calendar.getTime(), null, true);
		}

		@Override
		protected void onPreExecute() {
			mPd.setMessage(getResources().getString(R.string.retrieve_locations));
			mPd.setCancelable(false);
			mPd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The web service call runs on the worker thread; its results and error state are read
			// in onPostExecute.
			mWorkOrderMobileLocationWS.sendWebServiceQuery();
			if (mPd.isShowing()) {
				mPd.dismiss();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A non-Ok error code is turned into an exception so that it follows the same
				// toast path as other failures.
				if (mWorkOrderMobileLocationWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
					throw new Exception(mWorkOrderMobileLocationWS.getErrorMessage());
				}
				
				ArrayList<WorkOrderMobileLocation> workOrderMobileLocations = mWorkOrderMobileLocationWS.getWorkOrderMobileLocations();
				// An empty result counts as an error and shows the no_employee_loc message.
				if (workOrderMobileLocations.size() <= 0) {
					throw new Exception(getResources().getString(R.string.no_employee_loc));
				}
				else {
	   				DateFormat dateFormat = Common.LocaleDateFormat(getActivity());
	   			    // Timestamps are formatted in the device's default time zone.
	   			    dateFormat.setTimeZone(TimeZone.getDefault());
	   				DateFormat timeFormat = Common.LocaleTimeFormat(getActivity());
	   			    timeFormat.setTimeZone(TimeZone.getDefault());
   		    		for (int i = 0; i < workOrderMobileLocations.size(); i++) {
   		    			ArrayList<WorkOrderLatLng> workOrderLatLngs = workOrderMobileLocations.get(i).getWorkOrderLatLngs();
   		    			for(int j = 0; j < workOrderLatLngs.size(); j++) {
   		    				String timestamp = Common.FormatLocaleDateTime(dateFormat, timeFormat, workOrderLatLngs.get(j).getTimestamp());
   		    				MarkerOptions options = new MarkerOptions()
   		    				.position(workOrderLatLngs.get(j).getLatLng())
   		    				.title(workOrderMobileLocations.get(i).getName())
   		    				.snippet(timestamp)
   		    				.anchor(0.5f, 0.9f)
   		    				.icon(BitmapDescriptorFactory.fromResource(R.drawable.employee_map_icon));
   			    			// One marker per recorded position, titled with the employee's name
   			    			// and with the formatted time as snippet.
   			    			Marker mapMarker = mMap.addMarker(options);
   		    				// Save off the options for later retrieval
   		    				mEmployeeMarkers.add(options);
   			    			// Links each recorded position to the marker drawn for it.
   			    			workOrderLatLngs.get(j).setMarker(mapMarker);
   		    			}
   		    		}
   	    			// Stops the next finished load from adding the same markers a second time.
   	    			mEmployeeMarkersAdded = true;
				}
			}
			catch (Exception e) {
				// mContext is used here so the log and toast do not depend on the activity.
				Common.SaveExceptionToLog(mContext, e, LOG_TAG);
				
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
		    }
		}
	}
}
