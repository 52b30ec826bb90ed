/*
 * Builds and edits a visiting route over property markers for one employee on one day. The route
 * starts from a typed address or the device's current location, and both are turned into a
 * PropertyMarker origin through Geocoder. onActivityCreated wires the filter and route controls,
 * asks for a location fix and restores the last filter from SecurePreferences. The route button
 * calls getRoute, which restarts the PropertyMarkerLoader. onLoadFinished then either merges a
 * saved route or orders the markers from the origin. Each reorder is shown in the draggable
 * TouchInterceptor list and pushed to the WorkOrderRouteFragment hosted in R.id.fragment_main.
 * Routes are saved to and deleted from route header and route detail rows through the content
 * provider.
 */
package com.evremex.maintenance.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.WorkOrderCursorAdapter;
import com.evremex.maintenance.adapter.WorkOrderRouteAdapter;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.db.tables.RouteDetailTable;
import com.evremex.maintenance.loader.PropertyMarkerLoader;
import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.view.TouchInterceptor;
import com.evremex.maintenance.view.TouchInterceptor.DropListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class WorkOrderRouteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<PropertyMarker>>{

	public static WorkOrderRouteListFragment newInstance() {
		WorkOrderRouteListFragment fragment = new WorkOrderRouteListFragment();
		return fragment;
	}
	
	/**
	 * Public entry that reruns getRoute. A blank or unresolvable start address, or any other
	 * failure, is logged and shown in an alert instead of being thrown to the caller.
	 */
	public void UpdateWOList() {
		try {
			getRoute();
		} catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The application context backs the adapter and the ListPopupWindow. onDestroy also uses
		// it to remove location updates without going through getActivity().
		mContext = getActivity().getApplicationContext();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Any failed check below returns before views, listeners, the adapter and the location
		// request are set up, so the screen stays without working controls.
		try {
			Global global = (Global) getActivity().getApplication();
			if (!global.isConnectedToInternet()) {
				Common.getSimpleAlertDialog(getActivity(), 
						getResources().getString(R.string.no_connection), 
						getResources().getString(R.string.location_internet_req)).show();
				return;
			}
			
			//verify location enabled
			LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		    boolean enabled = (service.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
		      service.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		    
		  	if (!enabled) {
		  		Common.getSimpleAlertDialog(getActivity(), 
		  				getResources().getString(R.string.location_services_disabled_hdr), 
		  				getResources().getString(R.string.location_services_disabled)).show();
		  		return;
		  	}
		  	
		  	// verify geocoding support
		  	if (android.os.Build.VERSION.SDK_INT > 8) {
			    if(!Geocoder.isPresent()){
			    	Common.getSimpleAlertDialog(getActivity(), 
			    			getResources().getString(R.string.geocoding_error_hdr), 
			    			getResources().getString(R.string.geocoding_error)).show();
			        return;
			    }
		  	}
		  	
			mLoaderFinished = false;
			mEditState = false;
			mUseCurrentLocation = false;
			mLoadedRoute = false;
			
			mEmployeeList = global.WorkOrderSetup().getEmployees();

	    	// Truncates today to midnight. clear() followed by set(year, month, day) leaves every
	    	// time field at zero, so 14:35 on a day becomes 00:00 that day. The millisecond value
	    	// then matches the exact datefrom/dateto equality used in saveRoute and
	    	// getIsSavedRoute.
	    	mCurrentDate = Calendar.getInstance();
	    	
	    	int year = mCurrentDate.get(Calendar.YEAR);
	    	int month = mCurrentDate.get(Calendar.MONTH);
	    	int day = mCurrentDate.get(Calendar.DAY_OF_MONTH);
	    	
	    	mCurrentDate.clear();
	    	mCurrentDate.set(year, month, day);
	    	
			mFilterContainer = (LinearLayout) getView().findViewById(R.id.filtersContainer);
			// Tapping the filter area hides the soft keyboard left open by the start-location
			// field.
			mFilterContainer.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});

			mStartingLocationContainer = (LinearLayout) getView().findViewById(R.id.startLocationContainer);
			
			mEditBtn = (Button) getView().findViewById(R.id.editBtn);
			mEditBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Leaving edit mode relabels route indices, sends the final order to the
						// map fragment, and re-saves it when a saved route is currently loaded.
						// Entering edit mode resets mRouteIndex to 0, so the drop listener's
						// running maximum starts fresh for the session.
						if (mEditState) {
							mEditState = false;
							mEditBtn.setText(getResources().getString(R.string.edit));
							
							Utils.setRouteIndexLabels(mCurrentPropMarkerList);
							mAdapter.setList(mCurrentPropMarkerList);
							mAdapter.notifyDataSetChanged();
	
							Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
							
							if (routeFragment instanceof WorkOrderRouteFragment) {
								((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, false);
							}
							
							if (mLoadedRoute && mRouteHeaderId > 0)
								saveRoute();
						} else {
							mEditState = true;
							mEditBtn.setText(getResources().getString(R.string.done));
							
							mRouteIndex = 0;
						}
						
						mList.setEditable(mEditState);
						mAdapter.setEditable(mEditState);
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error), e.getMessage())
								.show();
					}
				}
			});
	
			mCollapsedContainer = (LinearLayout) getView().findViewById(R.id.collapsedContainer);
			// The empty listener still makes the collapsed bar clickable, so taps on it are
			// consumed rather than reaching views underneath.
			mCollapsedContainer.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			mCollapsedContainer.setVisibility(View.GONE);
			
			mCollapseBtn = (Button) getView().findViewById(R.id.collapseBtn);
			mCollapseBtn.setOnClickListener(new OnClickListener() 
			{	
				@Override
				public void onClick(View v)
				{
					// The collapsed summary reads "employee, date", for example "EMP01, 3/4/2015".
					mFilterText.setText(String.format("%s, %s", mEmployee, mDate.getText()));
					mFilterContainer.setVisibility(View.GONE);
					mCollapsedContainer.setVisibility(View.VISIBLE);
				}
			});
			
			mExpandBtn = (Button) getView().findViewById(R.id.expandBtn);
			mExpandBtn.setOnClickListener(new OnClickListener() 
			{	
				@Override
				public void onClick(View v)
				{
					mFilterContainer.setVisibility(View.VISIBLE);
					mCollapsedContainer.setVisibility(View.GONE);
				}
			});
			
			mFilterText = (TextView) getView().findViewById(R.id.tvFilterValues);
			mSpinEmployee = (Spinner) getView().findViewById(R.id.spinEmployee);
			mDate = (TextView) getView().findViewById(R.id.tvDate);
	
			mStartingLocation = (EditText) getView().findViewById(R.id.etStartLocation);
			// Any edit to the start text cancels current-location mode. Programmatic setText calls
			// fire this watcher too, so callers that set text must assign mUseCurrentLocation
			// afterwards.
			mStartingLocation.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					mUseCurrentLocation = false;
					mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_unselected);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			mRouteBtn = (Button) getView().findViewById(R.id.routeBtn);
			// getRoute runs before the preferences are written. An empty or unknown address throws
			// first, so an invalid filter is never persisted.
			mRouteBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

						mRouteIndex = 0;
						
						getRoute();

						SecurePreferences sp = new SecurePreferences(getActivity());
						SecurePreferences.Editor ed = sp.edit();
						ed.putString("RouteEmployee", mEmployee);
						ed.putLong("RouteTimestamp", mCurrentDate.getTimeInMillis());
						ed.putString("RouteStartingLocation", mStartingLocation.getText().toString());
						ed.putBoolean("RouteUseCurrentLocation", mUseCurrentLocation);
						ed.commit();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error), e.getMessage())
								.show();
					}
				}
			});
			
			mSaveDeleteBtn = (Button) getView().findViewById(R.id.saveDeleteBtn);
			// mRouteHeaderId > 0 means a header already exists for this employee and day, so the
			// button acts as Delete; otherwise it saves the current list as a new route. The
			// labels and start-location visibility flip to match.
			mSaveDeleteBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if (mRouteHeaderId > 0) {
							deleteRoute();
							mLoadedRoute = false;
							
							mStartingLocationContainer.setVisibility(View.VISIBLE);
							mRouteBtn.setText(getResources().getString(R.string.calculate_route));
							mSaveDeleteBtn.setText(getResources().getString(R.string.save));
							mSaveDeleteBtn.setEnabled(false);
						} else {
							saveRoute();
							mLoadedRoute = true;
							
							mStartingLocationContainer.setVisibility(View.INVISIBLE);
							mRouteBtn.setText(getResources().getString(R.string.load_route));
							mSaveDeleteBtn.setText(getResources().getString(R.string.delete));
							mSaveDeleteBtn.setEnabled(true);
						}
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error), e.getMessage())
								.show();
					}
				}
			});

			mUseCurrentLocationBtn = (Button) getView().findViewById(R.id.currentLocationBtn);
			// setText runs before the flag and background are assigned because the TextWatcher
			// above clears both on every text change. Assigning them afterwards restores the
			// intended state.
			mUseCurrentLocationBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mUseCurrentLocation) {
						mStartingLocation.setText("");
						mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_unselected);
						mUseCurrentLocation = false;
					} else {
						mStartingLocation.setText(getResources().getString(R.string.current_location));
						mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_selected);
						mUseCurrentLocation = true;
					}
				}
			});
			
			TextView filterName = (TextView) getView().findViewById(R.id.tvFilterName);
			filterName.setText(R.string.route);

			mProgressHolder = (LinearLayout) getView().findViewById(R.id.progressContainer);
			mProgressHolder.setVisibility(View.GONE);
			
			// This listener is registered only when getLocation finds no last-known fix. It
			// reverse-geocodes the first update, unregisters itself, and if the loader has already
			// delivered markers, reorders them from the new origin.
			getLocation(new LocationListener(){
				@Override
				public void onLocationChanged(Location location){
					try {
						LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
						Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
						try {
							List<Address> addresses = geocoder.getFromLocation( 
									latlng.latitude, 
									latlng.longitude, 
									1); // at most one result
							 
							// Only an exact single result is used. The address string is each
							// non-null address line followed by a newline, then the country name
							// if present.
							if (addresses != null && addresses.size() == 1) {
								Address address = addresses.get(0);
								StringBuilder sb = new StringBuilder();

								for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) { 
									if (address.getAddressLine(i) != null)
										sb.append(address.getAddressLine(i) + "\n"); 
								}
								if (address.getCountryName() != null && !address.getCountryName().equals(""))
									sb.append(address.getCountryName());
								
								String addy = sb.toString();

								mCurrentOrigin = new PropertyMarker(latlng, 
										address.getFeatureName(), "", 
										new ArrayList<Long>(), "My Location", addy);
								mCurrentLocation = mCurrentOrigin;
								
							}
						} catch (Exception e) {
							Common.SaveExceptionToLog(mContext, e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), 
									getResources().getString(R.string.error), e.getMessage())
									.show();
						}

						LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						locationManager.removeUpdates(this);
						
						// Covers the case where onLoadFinished ran before any origin existed and
						// left the markers in loader order; they are sorted here once the fix
						// arrives.
						if (mLoaderFinished && mCurrentPropMarkerList != null && mCurrentPropMarkerList.size() > 0) {
							ArrayList<PropertyMarker> propMarkerList = mCurrentPropMarkerList;
							//SortLocationNearInsert
							mCurrentPropMarkerList = Utils.SortLocationNearestInsertion(mCurrentOrigin, propMarkerList);
							mAdapter.setList(mCurrentPropMarkerList);
							mAdapter.notifyDataSetChanged();

							Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
	
							if (routeFragment instanceof WorkOrderRouteFragment) {
								((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
							}
							
							mProgressHolder.setVisibility(View.GONE);
							mList.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), 
								getResources().getString(R.string.error), e.getMessage())
								.show();
					}
				}
	
				@Override
				public void onProviderDisabled(String provider){
					try {
						LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						locationManager.removeUpdates(this);
					} catch (Exception mse) {
						Toast.makeText(getActivity(), mse.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
	
				@Override
				public void onProviderEnabled(String provider){
				}
	
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras){
					// An OUT_OF_SERVICE provider will not deliver fixes, so updates are stopped.
					// AVAILABLE and TEMPORARILY_UNAVAILABLE keep the listener registered.
					if (status == LocationProvider.OUT_OF_SERVICE) {
						try {
							LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							locationManager.removeUpdates(this);
						} catch (Exception mse) {
							Toast.makeText(getActivity(), mse.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			
			// The layout's list must be a TouchInterceptor; its drop callback drives drag
			// reordering.
			mList = (TouchInterceptor) getListView();
			mList.setDropListener(mDropListener);
			mAdapter = new WorkOrderRouteAdapter(mContext, new ArrayList<PropertyMarker>(), this, mInterface);
			setListAdapter(mAdapter);
	
			// initFromSharedPrefs runs last because it writes into mDate, the spinner (which needs
			// its adapter) and the current-location button, all set up above.
			initDateSeekBar();
			initEmployeeSpinner();
	
			initFromSharedPrefs();
		} catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping the selected row again clears the selection to -1. The resulting index is passed
		// to the map fragment before it redraws without recalculating.
		if(mAdapter.getSelectedIndex() == position) mAdapter.setSelectedIndex(-1);
		else mAdapter.setSelectedIndex(position);
		mAdapter.notifyDataSetChanged();
		
		Fragment workOrderRouteFragment = getFragmentManager().findFragmentById(R.id.fragment_main);

		if (workOrderRouteFragment instanceof WorkOrderRouteFragment) {
			((WorkOrderRouteFragment) workOrderRouteFragment).setSelectedIndex(mAdapter.getSelectedIndex());
			
			((WorkOrderRouteFragment) workOrderRouteFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, false);
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.route_list, container, false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup's size and offsets were computed from the old display size, so it is dismissed
		// rather than left misplaced.
		if (mListPopupWindow != null)	mListPopupWindow.dismiss();
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the listener stored by getLocation so location updates stop once the fragment is
		// gone. The popup and its cursor are released here as well.
		if (mLocationListener != null)
			((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
		if (mListPopupWindow != null)	mListPopupWindow.dismiss();
		if (mWOListCursor != null)	mWOListCursor.close();
	}
	
	/**
	 * Recomputes the order through Utils.reRouteLocations starting from the given index, then
	 * refreshes the list and redraws the map route with the true flag.
	 */
	public void routeListChanged(ArrayList<PropertyMarker> list, int index) {
		mCurrentPropMarkerList = Utils.reRouteLocations(list, index);
		mAdapter.setList(mCurrentPropMarkerList);
		mAdapter.notifyDataSetChanged();

		Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
		
		if (routeFragment instanceof WorkOrderRouteFragment) {
			((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
		}
	}
	
	/**
	 * Scrolls to and highlights a row without notifying the map fragment.
	 */
	public void setSelectedIndex(int index) {
		mList.smoothScrollToPosition(index);
		mAdapter.setSelectedIndex(index);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public Loader<ArrayList<PropertyMarker>> onCreateLoader(int arg0, Bundle arg1) {
		// onCreateLoader reads mEmployee and mCurrentDate at creation time, which is why getRoute
		// uses restartLoader. The host activity must be a WorkOrderMainActivity.
		WorkOrderMainActivity activity = (WorkOrderMainActivity) getActivity();
		return new PropertyMarkerLoader(getActivity(), 
							WorkOrderFilterUtility.getAppliedFilter(getActivity()), 
							(Global) activity.getApplication(), mEmployee, mCurrentDate);
	}

	/**
	 * Merges freshly loaded markers with a saved route when a header exists; otherwise it orders
	 * them from the origin. Markers are indexed by address, so with duplicate addresses the later
	 * marker wins the hash entry.
	 */
	@Override
	public void onLoadFinished(Loader<ArrayList<PropertyMarker>> l, ArrayList<PropertyMarker> data) {
		try {
			if (data != null) {
				mCurrentPropMarkerList = data;

				mAddressPropMarkerHash = new Hashtable<String, PropertyMarker>();
				ArrayList<PropertyMarker> tempList = new ArrayList<PropertyMarker>();
				
				for (PropertyMarker marker : mCurrentPropMarkerList) {
					mAddressPropMarkerHash.put(marker.getAddress(), marker);
					
					tempList.add(marker);
				}
				
				// Saved entries 0 through size-2 are kept in saved order, and those whose address
				// matches a loaded marker get its work order codes and prop code. Unmatched loaded
				// markers follow, flagged as new, and saved entry 0 is appended last. With 4 saved
				// entries s0..s3, s1 matched and one new marker X, the list becomes
				// [s0,s1,s2,X,s0], rerouted from index 2.
				if (mRouteHeaderId > 0) {
					loadRoute();
					
					ArrayList<PropertyMarker> newMarkerList = new ArrayList<PropertyMarker>();
					
					for (int i = 0; i < mSavedRouteList.size() - 1; i++) {
						PropertyMarker marker = mSavedRouteList.get(i);
						PropertyMarker newMarker = mAddressPropMarkerHash.get(marker.getAddress());
						
						if (newMarker != null) {
							marker.setWorkOrderCodes(newMarker.getWorkOrderCodes());
							marker.setPropCode(newMarker.getPropCode());
							// Removing matched markers leaves tempList holding only locations
							// absent from the saved route. Matched entries keep their saved
							// coordinates.
							tempList.remove(newMarker);
						}
						
						newMarkerList.add(marker);
					}
					
					for (PropertyMarker marker : tempList) {
						marker.setIsNewLocation(true);
						newMarkerList.add(marker);
					}
					
					newMarkerList.add(mSavedRouteList.get(0));
						
					mCurrentPropMarkerList = Utils.reRouteLocations(newMarkerList, mSavedRouteList.size() - 2);
					
					Utils.setRouteIndexLabels(mCurrentPropMarkerList);
					
					mList.setInvalids(0, mCurrentPropMarkerList.size() - 1);
					mAdapter.setList(mCurrentPropMarkerList);
					mAdapter.notifyDataSetChanged();
	
					Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
					
					if (routeFragment instanceof WorkOrderRouteFragment) {
						((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
					}
					
					if (mCurrentPropMarkerList.size() > 0)
						mSaveDeleteBtn.setEnabled(true);
				} else if (mCurrentOrigin != null && tempList.size() > 0) {
					ArrayList<PropertyMarker> propMarkerList = tempList;
					//SortLocationNearInsert
					mCurrentPropMarkerList = Utils.SortLocationNearestInsertion(mCurrentOrigin, propMarkerList);
					
					mList.setInvalids(0, mCurrentPropMarkerList.size() - 1);
					mAdapter.setList(mCurrentPropMarkerList);
					mAdapter.notifyDataSetChanged();
	
					Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
					
					if (routeFragment instanceof WorkOrderRouteFragment) {
						((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
					}
					
					if (mCurrentPropMarkerList.size() > 0)
						mSaveDeleteBtn.setEnabled(true);
				}
				
				mProgressHolder.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), e.getMessage())
					.show();
		} finally {
			// mLoaderFinished is set even after an exception, and the list is never left null, so
			// the location callback and the edit and save handlers can rely on a non-null list.
			mLoaderFinished = true;
			if (mCurrentPropMarkerList == null)
				mCurrentPropMarkerList = new ArrayList<PropertyMarker>();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<PropertyMarker>> arg0) {
	}

	/**
	 * A last-known fix from the best enabled fine-accuracy provider is reverse-geocoded at once.
	 * Without one, the listener is registered with zero minimum time and distance on the main
	 * looper and stored for onDestroy. Security and other failures end in a toast instead of an
	 * exception.
	 */
	private void getLocation(LocationListener listener) {
		try {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			//Criteria criteria for location service
			Criteria criteria = new Criteria();
			//set accuracy
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
	
			String bestProvider = locationManager.getBestProvider(criteria, true);
			Location location = locationManager.getLastKnownLocation(bestProvider);
			
			if (location != null) {
				LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
				Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
				try {
					List<Address> addresses = geocoder.getFromLocation( 
							latlng.latitude, 
							latlng.longitude, 
							1); // at most one result
					if (addresses != null && addresses.size() == 1) {
						Address address = addresses.get(0);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) { 
							if (address.getAddressLine(i) != null) sb.append(address.getAddressLine(i) + "\n"); 
						}
						
						if (address.getCountryName() != null && !address.getCountryName().equals(""))
							sb.append(address.getCountryName());

						String addy = sb.toString();

						mCurrentOrigin = new PropertyMarker(latlng, 
								address.getFeatureName(), "", 
								new ArrayList<Long>(), "My Location", addy);
						mCurrentLocation = mCurrentOrigin;
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), 
							getResources().getString(R.string.error), e.getMessage())
							.show();
				}
			} else if (bestProvider != null) {
				mLocationListener = listener;
				locationManager.requestLocationUpdates(bestProvider, 0, 0, listener, Looper.getMainLooper());
			} else {
					Common.getSimpleAlertDialog(getActivity(), 
							getResources().getString(R.string.location_services_disabled_hdr), 
							getResources().getString(R.string.location_services_disabled)).show();
				return;
			}
		} catch (SecurityException se) {
			Toast.makeText(getActivity(), getResources().getString(R.string.location_services_disabled), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getActivity(), getResources().getString(R.string.location_services_disabled), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The origin is resolved only when no saved route header exists; a saved route brings its own
	 * order. In current-location mode without a fix, the previous origin stays. A typed address
	 * must forward-geocode to exactly one result, and its display string is rebuilt from the
	 * address lines and country as in the reverse-geocode paths.
	 */
	private void getRoute() throws Exception {
		if (mRouteHeaderId == 0) {
			if (mUseCurrentLocation) {
				if (mCurrentLocation != null)
					mCurrentOrigin = mCurrentLocation;
			} else {
				String addy = mStartingLocation.getText().toString();
				
				if (Common.isEmpty(addy))
					throw new Exception("Starting address cannot be blank.");
				
				Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
				List<Address> addresses =  geocoder.getFromLocationName(addy, 1);
				
				if (addresses != null && addresses.size() == 1) {
					Address address = addresses.get(0);
					
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) { 
						if (address.getAddressLine(i) != null) sb.append(address.getAddressLine(i) + "\n"); 
					}
					if (address.getCountryName() != null && !address.getCountryName().equals(""))
						sb.append(address.getCountryName());

					addy = sb.toString();

					LatLng latlng = new LatLng(address.getLatitude(), address.getLongitude());
					mCurrentOrigin = new PropertyMarker(latlng, address.getFeatureName(), "",
							new ArrayList<Long>(), "My Location", addy);
					
				} else {
					throw new Exception("Address not found.");
				}
			}
		}

		// The progress view replaces the list until onLoadFinished shows the list again.
		mProgressHolder.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);
		
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
	
	/**
	 * Moves the dragged marker from its old index to its new one and reroutes from the furthest
	 * drop index of the session. For example, drops to 3 and then to 1 keep mRouteIndex at 3. The
	 * map is redrawn with the false flag.
	 */
	private DropListener mDropListener =
		new DropListener()
		{
			public void drop(int from, int to)
			{	
				PropertyMarker temp = mCurrentPropMarkerList .remove(from);
				mCurrentPropMarkerList.add(to, temp);
				mRouteIndex = Math.max(mRouteIndex, to);
				mCurrentPropMarkerList = Utils.reRouteLocations(mCurrentPropMarkerList, mRouteIndex);
				mAdapter.setList(mCurrentPropMarkerList);
				mAdapter.setSelectedIndex(to);
				mAdapter.notifyDataSetChanged();
				Fragment woRouteFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
	
				if (woRouteFragment instanceof WorkOrderRouteFragment) {
					((WorkOrderRouteFragment) woRouteFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, false);
				}
			}
		};
	
	private WorkOrderRouteAdapter mAdapter;
	private TouchInterceptor mList;
	
	private LinearLayout mProgressHolder;
	private LinearLayout mFilterContainer;
	private LinearLayout mCollapsedContainer;
	private LinearLayout mStartingLocationContainer;
	private Button mExpandBtn;
	private Button mCollapseBtn;
	private Button mEditBtn;
	private Button mUseCurrentLocationBtn;
	private Button mRouteBtn;
	private Button mSaveDeleteBtn;
	private TextView mFilterText;
	private Spinner mSpinEmployee;
	private TextView mDate;
	private EditText mStartingLocation;

	/**
	 * Set once onLoadFinished has run, so the location callback knows whether there are markers to
	 * sort.
	 */
	private boolean mLoaderFinished;
	private boolean mEditState;
	private boolean mUseCurrentLocation;
	private boolean mLoadedRoute;
	private ListPopupWindow mListPopupWindow;
	/**
	 * The route as currently displayed and sent to the map; saveRoute writes it in this order.
	 */
	private ArrayList<PropertyMarker> mCurrentPropMarkerList;
	/**
	 * Detail rows read by loadRoute, in stored position order.
	 */
	private ArrayList<PropertyMarker> mSavedRouteList;
	private Context mContext;
	private LocationListener mLocationListener;
	private ArrayList<Employee> mEmployeeList;
	/**
	 * Last geocoded device location; mCurrentOrigin is the start actually used for routing and may
	 * instead come from a typed address.
	 */
	private PropertyMarker mCurrentLocation;
	private PropertyMarker mCurrentOrigin;
	private String mEmployee;
	private Calendar mCurrentDate;
	/**
	 * Loaded markers keyed by address, used to match saved route detail rows.
	 */
	private Hashtable<String, PropertyMarker> mAddressPropMarkerHash;
	/**
	 * Highest index affected by drags in the current edit session, passed to
	 * Utils.reRouteLocations.
	 */
	private int mRouteIndex;
	/**
	 * Row id of the route header for the selected employee and day, or 0 when none exists.
	 */
	private long mRouteHeaderId = 0L;
	
	/**
	 * Cursor behind the work order popup. It is closed when the next popup opens and in onDestroy.
	 */
	private Cursor mWOListCursor;
	
	public static final String LOG_TAG = "com.evremex.maintenance.WorkOrderRouteListFragment";
	/**
	 * Tag of the fragment whose view anchors the work order popup.
	 */
	public static final String TAG = "work_order_route_list_filters";
	
	/**
	 * Opens a popup listing the work orders whose codes belong to the tapped marker, with the
	 * marker's prop code as prompt. Its position is computed from the row's top and bottom values
	 * and the display size.
	 */
	@SuppressLint("NewApi")
	private OnRouteListItemButtonClick mInterface = new OnRouteListItemButtonClick() {
		@Override
		public void onDetailsClicked(PropertyMarker propMarker, int top, int bottom) {
			if (mWOListCursor != null)
				mWOListCursor.close();
			
			try {
				mListPopupWindow = new ListPopupWindow(mContext);
				mListPopupWindow.setModal(true);
				
		    	String selection = SQLiteUtils.getIDListClause("code", true, 
		    			propMarker.getWorkOrderCodes(), false);
		    	
		    	mWOListCursor = getActivity().getContentResolver().query(
		    			ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI, 
		    			WorkOrderCursorAdapter.Projection, selection, null, null);
		    	
		        Global global = (Global) getActivity().getApplication();
		        WorkOrderCursorAdapter wocursor = new WorkOrderCursorAdapter(mContext,
		        		mWOListCursor, global.WorkOrderSetup(), Common.SortByEnum.SortByWONumber);
	
	    		mListPopupWindow.setAdapter(wocursor);
	    	  	mListPopupWindow.setAnchorView(getFragmentManager()
	    	  			.findFragmentByTag(TAG).getView());

	    	  	int maxHeight = 0;
	    	  	int count = mWOListCursor.getCount();
	    	  	// The popup height comes from fixed dimensions for one, two, or three or more work
	    	  	// orders.
	    	  	if (count == 1)
		    		maxHeight = getResources().getDimensionPixelSize(R.dimen.map_list_height1);
	    		else if (count == 2)
		    		maxHeight = getResources().getDimensionPixelSize(R.dimen.map_list_height2);
	    		else
		    		maxHeight = getResources().getDimensionPixelSize(R.dimen.map_list_height3);

	    	  	int width = 0;
	    	  	int height = 0;
	    	  	Display display = getActivity().getWindowManager().getDefaultDisplay();

				// Display.getSize exists only from API level 13; older devices use the deprecated
				// width and height getters.
				if (android.os.Build.VERSION.SDK_INT < 13) {
			    	  	width = display.getWidth();
			    	  	height = display.getHeight();
				} else {
			    	  	Point size = new Point();
			    	  	display.getSize(size);
			    	  	width = size.x;
			    	  	height = size.y;
				}
	    	  	
	    	  	int listWidth = 0;
	    	  	
	    	  	// The popup width is a third of the longer display side, so 1280x800 gives 422
	    	  	// pixels in either orientation.
	    	  	if (width > height)
	    	  		listWidth = (int) (width * 0.33);
	    	  	else
	    	  		listWidth = (int) (height * 0.33);
	    	  	
	    	  	// (2*top + bottom)/2 equals top + bottom/2 in integer math; top 100 and bottom 80
	    	  	// give y = 140.
	    	  	int y = ((2 * top) + bottom) / 2;
	    	  	
	    	  	int yOffSet = 0;
	    	  	// The vertical offset depends on where a popup of maxHeight centred on y would
	    	  	// land. If it would start above 0, the offset is 25. If it would pass the display
	    	  	// bottom, the offset is height - (y - maxHeight). Otherwise it is height - (y -
	    	  	// maxHeight/2). With height 800, maxHeight 300 and y 400, the offset is 550,
	    	  	// applied as -550.
	    	  	if ((y - maxHeight / 2) < 0)
	    	  		yOffSet = 25;
	    	  	else if ((y + maxHeight / 2) > height)
	    	  		yOffSet = height - (y - maxHeight);
	    	  	else
	    	  		yOffSet = height - (y - maxHeight / 2);
	    	  	
	    	  	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		TextView textView = (TextView) inflater.inflate(R.layout.workorder_map_prompt, null);
	    		textView.setWidth(listWidth);
	    		textView.setText(propMarker.getPropCode());
	    		
	    	  	mListPopupWindow.setPromptView(textView);
	    	  	mListPopupWindow.setWidth(listWidth);
	    	  	mListPopupWindow.setHeight(maxHeight);
	    	  	mListPopupWindow.setVerticalOffset(-yOffSet);
	    	  	mListPopupWindow.setHorizontalOffset(listWidth);
	    	  	
	    	  	mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	  		
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					// The clicked row's id is passed to the list fragment tagged "work_order_list"
					// when it exists; the main view is presented either way and the popup closes.
					WorkOrderListFragment fragment = (WorkOrderListFragment) 
							getFragmentManager().findFragmentByTag("work_order_list");
		            
					if (fragment != null) {
		            	fragment.selectWorkOrderAndScrollTo(id);
					}
		            	
					((WorkOrderMainActivity) getActivity()).presentMain();
					
					mListPopupWindow.dismiss();
				}
	    	  	});
	    	  	
	    	  	mListPopupWindow.show();
	    	} catch (Exception e) {
	    		Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		    	Common.getSimpleAlertDialog(getActivity(), 
		    			getResources().getString(R.string.error), e.getMessage())
		    			.show();
			}
		}
	};

	/**
	 * Callback handed to the route adapter. top and bottom are the pixel values used above to
	 * place the popup.
	 */
	public interface OnRouteListItemButtonClick {
		public void onDetailsClicked(PropertyMarker propMarker, int top, int bottom);
	}
	
	private static final int LOADER_ID = 1;
	
	/**
	 * Writes the current list as the route for the selected employee and day. The employee id is
	 * looked up by code and stays 0 when no code matches. An existing header has its detail rows
	 * replaced, and zero deleted rows is treated as failure. Otherwise a new header is inserted
	 * and its id parsed from the returned URI's last path segment.
	 */
	private void saveRoute() throws Exception {
		long employeeId = 0;
		long timestamp = mCurrentDate.getTimeInMillis();
		for (Employee e : mEmployeeList) {
			if (e.getEmployeeCode().equals(mEmployee)) {
				employeeId = e.getEmployeeId();
				break;
			}
		}

		Cursor cursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_ROUTEHEADER_URI, new String[] {"routeheader._id"}, 
				"routeheader.employeeId=" + employeeId + " AND routeheader.datefrom=" + timestamp + " AND routeheader.dateto=" + timestamp, null, null);
		
		try {
			if (cursor != null && cursor.moveToFirst()) {
				mRouteHeaderId = cursor.getLong(0);
			} else mRouteHeaderId = 0;
	
			if (mRouteHeaderId > 0) {
				int resultsCount = getActivity().getContentResolver().delete(ManagerUris.CONTENT_ROUTEDETAIL_URI, 
						"routeHeaderId = " + mRouteHeaderId, null);
				
				if (resultsCount == 0)
					throw new Exception( "Failed to save route details.");
			} else {
				ContentValues cv = new ContentValues();
				cv.put("employeeId", employeeId);
				cv.put("datefrom", timestamp);
				cv.put("dateto", timestamp);
				mRouteHeaderId = Long.parseLong(getActivity().getContentResolver()
						.insert(ManagerUris.CONTENT_ROUTEHEADER_URI, cv).getLastPathSegment());
			}
				
			// Each detail row stores the list index as position, which loadRoute later sorts by.
			// All inserts go through one applyBatch call, whose authority string must match the
			// provider.
			ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();

			for (int i = 0; i < mCurrentPropMarkerList.size(); i++) {
				ContentValues cv = new ContentValues();
				PropertyMarker marker = mCurrentPropMarkerList.get(i);
				cv.put("routeHeaderId", mRouteHeaderId);
				cv.put("address", marker.getAddress());
				cv.put("position", i);
				cv.put("latitude", marker.getLatLng().latitude);
				cv.put("longitude", marker.getLatLng().longitude);

				cpos.add(ContentProviderOperation.newInsert(ManagerUris.CONTENT_ROUTEDETAIL_URI)
						.withValues(cv).build());
			}
			
			try
		    {
				getActivity().getContentResolver().applyBatch("com.evremex.maintenance.provider", cpos);
		    }
		    catch(Exception e)
		    {
		    	Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
		    	throw e;
		    }
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Deletes the header row by id and, only when exactly zero rows go, throws before any local
	 * state changes. On success the id resets to 0 and the list and map are cleared.
	 */
	private void deleteRoute() throws Exception { 
		if (mRouteHeaderId > 0) {
			int resultsCount = getActivity().getContentResolver().delete(ManagerUris.CONTENT_ROUTEHEADER_URI, 
					"_id = " + mRouteHeaderId, null);
			
			if (resultsCount == 0)
				throw new Exception( "Failed to delete route.");
			
			mRouteHeaderId = 0;
			
			mCurrentPropMarkerList = new ArrayList<PropertyMarker>();
			mAdapter.setList(mCurrentPropMarkerList);
			mAdapter.notifyDataSetChanged();
	
			Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
			
			if (routeFragment instanceof WorkOrderRouteFragment) {
				((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, false);
			}
		}
	}
	
	/**
	 * Column indices 2 to 5 assume the order of RouteDetailTable.PROJECTION. The stored address
	 * serves as both title and address, and work order codes stay empty until onLoadFinished
	 * merges them.
	 */
	private void loadRoute() {
		Cursor cursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_ROUTEDETAIL_URI, 
				RouteDetailTable.PROJECTION, "routeHeaderId = " + mRouteHeaderId, null, "position");
		
		mSavedRouteList = new ArrayList<PropertyMarker>();
		
		if (cursor != null && cursor.moveToFirst()) {
	    	do {
	    		String address = cursor.getString(2);
	    		double latitude = cursor.getDouble(3);
	    		double longitude = cursor.getDouble(4);
	    		int position = cursor.getInt(5);
	    		
				LatLng latlng = new LatLng(latitude, longitude);
				PropertyMarker marker = new PropertyMarker(latlng, 
		    			address, "", new ArrayList<Long>(), "", address);
	    		marker.setPosition(position);
				mSavedRouteList.add(marker);
	    	} while (cursor.moveToNext());
		}
		
    	if(cursor != null)
    		cursor.close();
	}
	
	/**
	 * Runs on every employee or date change. It records whether a saved header exists and switches
	 * the controls between the load/delete mode and the calculate/save mode. Save stays disabled
	 * until onLoadFinished produces markers. The displayed list and map route are cleared either
	 * way.
	 */
	private void getIsSavedRoute() {
		long employeeId = 0;
		long timestamp = mCurrentDate.getTimeInMillis();
		for (Employee employee : mEmployeeList) {
			if (employee.getEmployeeCode().equals(mEmployee)) {
				employeeId = employee.getEmployeeId();
				break;
			}
		}
		
		Cursor cursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_ROUTEHEADER_URI, new String[] {"routeheader._id"}, 
				"routeheader.employeeId=" + employeeId + " AND routeheader.datefrom=" + timestamp + " AND routeheader.dateto=" + timestamp, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			mRouteHeaderId = cursor.getLong(0);
		} else mRouteHeaderId = 0;

		if (mRouteHeaderId > 0) {
			mLoadedRoute = true;
			
			mStartingLocationContainer.setVisibility(View.INVISIBLE);
			mRouteBtn.setText(getResources().getString(R.string.load_route));
			mSaveDeleteBtn.setText(getResources().getString(R.string.delete));
			mSaveDeleteBtn.setEnabled(true);
		} else {
			mLoadedRoute = false;
			
			mStartingLocationContainer.setVisibility(View.VISIBLE);
			mRouteBtn.setText(getResources().getString(R.string.calculate_route));
			mSaveDeleteBtn.setText(getResources().getString(R.string.save));
			mSaveDeleteBtn.setEnabled(false);
		}
		mCurrentPropMarkerList = new ArrayList<PropertyMarker>();
		mAdapter.setList(mCurrentPropMarkerList);
		mAdapter.notifyDataSetChanged();

		Fragment routeFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
		
		if (routeFragment instanceof WorkOrderRouteFragment) {
			((WorkOrderRouteFragment) routeFragment).setRoute(mCurrentOrigin, mCurrentPropMarkerList, false);
		}
		
    	if(cursor != null)
    		cursor.close();
	}
	
	/**
	 * A stored timestamp of 0 means no date was saved, so today stays selected. The saved employee
	 * is applied only if its code is still in the employee list, and selecting it fires the
	 * spinner listener. Setting the start text fires the TextWatcher, so the current-location flag
	 * is assigned afterwards.
	 */
	private void initFromSharedPrefs() {
		SecurePreferences sp = new SecurePreferences(getActivity());
		String savedEmployee = sp.getString("RouteEmployee", "");
		long timestamp = sp.getLong("RouteTimestamp", 0);
		String savedStartingLocation = sp.getString("RouteStartingLocation", "");
		boolean usingCurrentLocation = sp.getBoolean("RouteUseCurrentLocation", false);

		boolean foundEmployee = false;
		int idx = -1;
		for (int i = 0; i < mEmployeeList.size(); i++) {
			if (mEmployeeList.get(i).getEmployeeCode().equals(savedEmployee)) {
				foundEmployee = true;
				idx = i;
				break;
			}
		}

		if (timestamp > 0) {
			mCurrentDate.setTimeInMillis(timestamp);
			mDate.setText(Common.LocaleDateFormat(getActivity()).format(mCurrentDate.getTime()));
		}
		
		if (foundEmployee) {
			mEmployee = savedEmployee;
			mSpinEmployee.setSelection(idx);
		}
				
		if (!savedStartingLocation.equals(""))
			mStartingLocation.setText(savedStartingLocation);

		mUseCurrentLocation = usingCurrentLocation;
		if (mUseCurrentLocation) {
			mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_selected);
		} else {
			mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_unselected);
		}
	}
	
	/**
	 * Spinner positions match mEmployeeList indices because the codes are added in list order;
	 * onItemSelected relies on this to map a position back to an employee.
	 */
	private void initEmployeeSpinner() {
		ArrayList<String> employeeList = new ArrayList<String>();
		
		for (Employee employee : mEmployeeList) {
			employeeList.add(employee.getEmployeeCode());
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.dropdown_item, employeeList);

		mSpinEmployee.setAdapter(adapter);
		mSpinEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view,
					int arg2, long arg3) {
				mEmployee = mEmployeeList.get(mSpinEmployee.getSelectedItemPosition()).getEmployeeCode();
				getIsSavedRoute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Picked dates are truncated to midnight as in onActivityCreated, so lookups by timestamp keep
	 * matching. The saved-route state is then refreshed for the new day.
	 */
	private void initDateSeekBar() {
		mDate.setText(Common.LocaleDateFormat(getActivity()).format(mCurrentDate.getTime()));
		mDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
			        FragmentTransaction ft = getFragmentManager().beginTransaction();
			        Common.DatePickerDialogFragment frag = Common.DatePickerDialogFragment
			        		.newInstance(mCurrentDate.get(Calendar.YEAR), 
			        				mCurrentDate.get(Calendar.MONTH), 
			        				mCurrentDate.get(Calendar.DAY_OF_MONTH));
			        frag.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int month, int day) {
				        	mCurrentDate.clear();
				        	mCurrentDate.set(year, month, day);
							mDate.setText(Common.LocaleDateFormat(getActivity()).format(mCurrentDate.getTime()));
							getIsSavedRoute();
						}
					});
			        frag.show(ft, "date_picker");
				} catch (Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), 
							getResources().getString(R.string.error), e.getMessage())
							.show();
				}
			}
		});
	}
}
