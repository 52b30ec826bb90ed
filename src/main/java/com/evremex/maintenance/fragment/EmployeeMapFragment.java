/*
 * Shows employee locations from a web service on a Google map, either one employee's track for a
 * chosen day or the most recent position of every employee, optionally alongside a geocoded
 * property address. Once the MapView reports its map ready, the fragment either wires up the
 * employee spinner, date label and time seek bar, or, when an address argument is present, hides
 * those controls and fetches all latest positions at once. Each fetch runs in
 * RetrieveLocationsTask, which draws markers and arrowed polylines and stores the results in
 * mLocationList. The seek bar then reuses those stored markers and lines, hiding points later than
 * the chosen minute and moving the camera without another fetch.
 */
package com.evremex.maintenance.fragment;

import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.maps.WorkOrderLatLng;
import com.evremex.maintenance.maps.WorkOrderMobileLocation;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderMobileLocationWS;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EmployeeMapFragment extends BaseFragment {

	/**
	 * Tag passed with every exception saved through Common.SaveExceptionToLog.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.EmployeeMapFragment";
	public static final String TAG = "employee_map";

	/**
	 * Builds the five-point path for one polyline: start, tip, two barbs, and the tip again, so
	 * the segment is drawn with a closed triangular arrowhead at its end.
	 */
	private class ArrowLatLng {
		private final double PHI = Math.toRadians(40);
		/**
		 * Barb length in degrees; 0.00001 degrees of latitude is roughly 1.1 m, so the head stays
		 * small at street zoom.
		 */
		private final double BARB = 0.00001;
		private LatLng[] mLatLngList = new LatLng[5];

		public ArrowLatLng(LatLng latlng1, LatLng latlng2) {
			mLatLngList[0] = latlng1;
			mLatLngList[1] = latlng2;

			// Direction of travel measured from the latitude axis toward longitude, so due north
			// gives 0 and due east gives pi/2.
			double theta = Math.atan2(latlng2.longitude - latlng1.longitude, latlng2.latitude - latlng1.latitude);
			double phi = PHI + theta;
			// The first pass places a barb at theta+40 degrees, the second at theta-40 degrees,
			// both stepped back from the tip. Heading north (theta 0), the barbs land near
			// lat2-0.0000077 with lon2-0.0000064 and lon2+0.0000064.
			for (int i = 0; i < 2; i++) {
				double lat = latlng2.latitude - BARB * Math.cos(phi);
				double lon = latlng2.longitude - BARB * Math.sin(phi);

				mLatLngList[i + 2] = new LatLng(lat, lon);
				phi = theta - PHI;
			}
			mLatLngList[4] = latlng2;
		}

		public LatLng[] getArrowLatLng() {
			return mLatLngList;
		}

	}

	/**
	 * Fetches one day of locations (or everyone's latest), optionally geocodes the passed address
	 * off the UI thread, then draws the result on the map. Every entry point except the spinner
	 * checks mIsPollingLocations before starting one.
	 */
	private class RetrieveLocationsTask extends AsyncTask<Void, Void, Void> {
		private WorkOrderMobileLocationWS mWorkOrderMobileLocationWS;
		private boolean mIsMostRecentAllEmployees;
		private List<Address> mAddrList;
		private Exception mGeocodeException;
		private final ProgressDialog mPd = new ProgressDialog(getActivity());

		/**
		 * A null id list is passed together with isMostRecentAllEmployees true for the
		 * all-employees mode.
		 */
		public RetrieveLocationsTask(long[] employeeIdList, boolean isMostRecentAllEmployees) {
			// The window runs from midnight of mCurrentDate's day to midnight of the next day.
			// Setting HOUR_OF_DAY to 24 relies on the lenient Calendar rolling over, so 5 March
			// gives 5 March 00:00 to 6 March 00:00.
			Calendar calStart = (Calendar) mCurrentDate.clone();
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.MINUTE, 0);
			calStart.set(Calendar.SECOND, 0);
			calStart.set(Calendar.MILLISECOND, 0);
			Calendar calEnd = (Calendar) mCurrentDate.clone();
			calEnd.set(Calendar.HOUR_OF_DAY, 24);
			calEnd.set(Calendar.MINUTE, 0);
			calEnd.set(Calendar.SECOND, 0);
			calEnd.set(Calendar.MILLISECOND, 0);

			mWorkOrderMobileLocationWS = new WorkOrderMobileLocationWS(mContext, calStart.getTime(), calEnd.getTime(),
					employeeIdList, isMostRecentAllEmployees);
			mIsMostRecentAllEmployees = isMostRecentAllEmployees;
		}

		@Override
		protected void onPreExecute() {
			mPd.setMessage("Retrieving locations...");
			mPd.setCancelable(false);
			// Raised here and lowered only in onPostExecute's finally, so it covers the whole
			// fetch and drawing.
			mIsPollingLocations = true;
			mPd.show();
			mProgressText.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			mWorkOrderMobileLocationWS.sendWebServiceQuery();
			// A blank or whitespace-only address skips geocoding. At most one match is requested.
			if (mPassedAddress != null && mPassedAddress.trim().equals("") == false) {
				try {
					mAddrList = new Geocoder(mContext, Locale.getDefault()).getFromLocationName(mPassedAddress, 1);
				} catch (Exception e) {
					// The failure is kept and rethrown in onPostExecute, so it reaches the same
					// log-and-toast handling as other errors.
					mGeocodeException = e;
				}
			}
			if (mPd.isShowing()) {
				mPd.dismiss();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mWorkOrderMobileLocationWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
					// The list is kept for the seek bar listener, which toggles the markers and
					// polylines attached to each entry below.
					mLocationList = mWorkOrderMobileLocationWS.getWorkOrderMobileLocations();
					// The map is cleared for every successful result, so an empty result removes
					// the previous drawing and reports no_locations.
					mMap.clear();

					if (mLocationList.size() > 0) {

						DateFormat dfDate = Common.LocaleDateFormat(getActivity());
						dfDate.setTimeZone(TimeZone.getDefault());
						DateFormat dfTime = Common.LocaleTimeFormat(getActivity());
						dfTime.setTimeZone(TimeZone.getDefault());

						LatLng zoomTargetLatLng = null;
						LatLng targetLatLng1 = null;
						int visibleLocationCount = 0;
						int totalLocationCount = 0;
						// Points are drawn in list order per employee. Each point after the first
						// of an employee is joined to its predecessor by an arrow, so the arrows
						// show the order of travel.
						for (int i = 0; i < mLocationList.size(); i++) {
							LatLng targetLatLng0 = null;
							ArrayList<WorkOrderLatLng> workOrderLatLngList = mLocationList.get(i)
									.getWorkOrderLatLngs();
							for (int j = 0; j < workOrderLatLngList.size(); j++) {
								totalLocationCount++;
								// Only the final point of the final employee sets
								// zoomTargetLatLng.
								if (i == mLocationList.size() - 1 && j == workOrderLatLngList.size() - 1) {
									zoomTargetLatLng = workOrderLatLngList.get(j).getLatLng();
								}

								String snippet = Common.FormatLocaleDateTime(dfDate, dfTime, workOrderLatLngList
										.get(j).getTimestamp());

								Marker lastMarker = null;
								if (zoomTargetLatLng == null || mIsMostRecentAllEmployees) {
									lastMarker = mMap.addMarker(new MarkerOptions()
											.position(workOrderLatLngList.get(j).getLatLng())
											.title(mLocationList.get(i).getName()).snippet(snippet).anchor(0.5f, 0.9f)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.employee_map_icon)));
								} else {
									lastMarker = mMap.addMarker(new MarkerOptions()
											.position(workOrderLatLngList.get(j).getLatLng())
											.title(mLocationList.get(i).getName()).snippet(snippet).anchor(0.5f, 0.9f)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.employee_map_icon)));
								}
								// The marker and any polyline are stored on the point itself so
								// later seek bar moves can show or hide them without redrawing.
								workOrderLatLngList.get(j).setMarker(lastMarker);

								Polyline lastPolyline = null;
								if (j > 0) {
									ArrowLatLng arrowLatLng = new ArrowLatLng(targetLatLng0, workOrderLatLngList
											.get(j).getLatLng());
									lastPolyline = mMap.addPolyline(new PolylineOptions().add(
											arrowLatLng.getArrowLatLng()).width(5F).geodesic(true).color(Color.BLUE));
									workOrderLatLngList.get(j).setPolyline(lastPolyline);
								}
								// Remembered as the start of the next arrow. It is reset to null
								// for each employee, so tracks of different employees are never
								// joined.
								targetLatLng0 = workOrderLatLngList.get(j).getLatLng();

								// determine markers that show based on slider seek bar time position
								if (mIsMostRecentAllEmployees == false
										&& workOrderLatLngList.get(j).getTimestamp().compareTo(mCurrentDate.getTime()) > 0) {
									if (lastMarker != null) {
										lastMarker.setVisible(false);
									}
									if (lastPolyline != null) {
										lastPolyline.setVisible(false);
									}
								} else {
									visibleLocationCount++;
									targetLatLng1 = workOrderLatLngList.get(j).getLatLng();
								}
							}
						}
						// Shows visible and total point counts, for example 4 of 9 when five
						// points lie after the selected time.
						mProgressText.setText(getResources().getString(R.string.locations_count, visibleLocationCount,
								totalLocationCount));
						mProgressText.setVisibility(View.VISIBLE);

						// With an address, the camera targets the geocoded spot instead of the
						// last visible point. Anything but exactly one match raises
						// addr_not_found.
						if (mPassedAddress != null && mPassedAddress.trim().equals("") == false) {
							if (mGeocodeException != null) {
								throw mGeocodeException;
							}
							List<Address> listAddr = mAddrList;
							if (listAddr != null && listAddr.size() == 1) {
								targetLatLng1 = new LatLng(listAddr.get(0).getLatitude(), listAddr.get(0)
										.getLongitude());
								mMap.addMarker(new MarkerOptions().position(targetLatLng1).title(mPassedAddress)
										.anchor(0.5f, 0.9f).icon(
												BitmapDescriptorFactory.fromResource(R.drawable.property_map_icon)));
							} else {
								throw new Exception(getResources().getString(R.string.addr_not_found));
							}
						}

						// The first camera move uses zoom 15.5, bearing 300 and tilt 0. Later
						// moves copy the map's current zoom, bearing and tilt, so only the target
						// changes and the user's view settings persist.
						if (targetLatLng1 != null) {
							float zoom = 15.5f;
							float bearing = 300;
							float tilt = 0;
							if (mMap != null && mCameraPosition != null) {
								zoom = mMap.getCameraPosition().zoom;
								bearing = mMap.getCameraPosition().bearing;
								tilt = mMap.getCameraPosition().tilt;
							}
							mCameraPosition = new CameraPosition.Builder().target(targetLatLng1).zoom(zoom)
									.bearing(bearing).tilt(tilt).build();
							goToPoint();
						}
					} else {
						// Reached when the service returns an empty list. The map has already been
						// cleared, so the user sees an empty map plus the no_locations toast.
						throw new Exception(getResources().getString(R.string.no_locations));
					}
				} else {
					throw new Exception(mWorkOrderMobileLocationWS.getErrorMessage());
				}
			} catch (Exception e2) {
				// Every failure above, including service errors and geocoding problems, ends here
				// as a logged exception and a long toast.
				Common.SaveExceptionToLog(mContext, e2, LOG_TAG);
				Toast.makeText(mContext, e2.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				mIsPollingLocations = false;
			}
		}
	}

	/**
	 * Null until the first camera move. Its null state picks the default zoom, bearing and tilt.
	 */
	private CameraPosition mCameraPosition;
	/**
	 * Application context from onCreate, used by the web service, geocoder, toasts and spinner
	 * adapter.
	 */
	private Context mContext;
	private GoogleMap mMap;

	private MapView mMapView;
	/**
	 * Non-blank only in address mode, which hides the date and employee controls.
	 */
	private String mPassedAddress;
	/**
	 * Guards the date picker path against starting a second retrieval while one is running.
	 */
	private boolean mIsPollingLocations;

	private LinearLayout mControlsContainer;
	private LinearLayout mSeekerTimeContainer;
	/**
	 * Results of the latest successful retrieval. It is null until one finishes.
	 */
	private ArrayList<WorkOrderMobileLocation> mLocationList;
	private Spinner mSpinEmployee;
	private SeekBar mSeekBar;
	private TextView mProgressText;
	private TextView mTime;
	private TextView mDate;
	/**
	 * The selected day and minute. The date picker, seek bar and task window all read and change
	 * this single Calendar.
	 */
	private Calendar mCurrentDate;
	/**
	 * Spinner positions 0 to size-1 map to this list. Position size is the extra
	 * last-known-location entry.
	 */
	private ArrayList<Employee> mEmployeeList;

	/**
	 * Inflates the view and creates the MapView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.employee_map, null);
		mMapView = (MapView) rootView.findViewById(R.id.mapview);
		// The MapView must receive this and the other lifecycle calls forwarded below, or the map
		// does not render or release correctly.
		mMapView.onCreate(savedInstanceState);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Bundle args = getArguments();

			if (args != null) {
				mPassedAddress = args.getString("address");
			}

			// All view lookups and control setup wait for the map, since the task and listeners
			// dereference mMap.
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					try {
						mMap = googleMap;
						mMap.getUiSettings().setZoomControlsEnabled(true);
						// Starts at the current date and time, which also sets the initial seek
						// bar position.
						mCurrentDate = Calendar.getInstance();
						mIsPollingLocations = false;
						mProgressText = (TextView) getView().findViewById(R.id.tvProgress);
						mSpinEmployee = (Spinner) getView().findViewById(R.id.spinEmployee);
						mDate = (TextView) getView().findViewById(R.id.tvDate);
						mTime = (TextView) getView().findViewById(R.id.tvTime);
						mSeekerTimeContainer = (LinearLayout) getView().findViewById(R.id.llSliderTimeContainer);
						mControlsContainer = (LinearLayout) getView().findViewById(R.id.llControlContainer);
						mSeekBar = (SeekBar) getView().findViewById(R.id.sbTime);

						mEmployeeList = ((Global) getActivity().getApplication()).WorkOrderSetup().getEmployees();

						if (mPassedAddress == null || mPassedAddress.trim().equals("")) {
							initEmployeeSpinner();
							initDateSeekBar();
						} else {
							mSpinEmployee.setVisibility(View.GONE);
							mDate.setVisibility(View.GONE);
							mSeekerTimeContainer.setVisibility(View.GONE);
							mControlsContainer.setVisibility(View.GONE);
							// Address mode fetches every employee's latest position once, with no
							// way to change date or employee.
							new RetrieveLocationsTask(null, true).execute();
						}
					} catch (Exception e2) {
						Common.SaveExceptionToLog(getActivity(), e2, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
								e2.getMessage()).show();
					}
				}
			});
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			mMapView.onResume();
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
					.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			mMapView.onPause();
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
					.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			mMapView.onDestroy();
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
					.show();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {
			mMapView.onLowMemory();
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
					.show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			mMapView.onSaveInstanceState(outState);
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
					.show();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The application context outlives the activity, so the task can still use it after the
		// fragment detaches.
		mContext = getActivity().getApplicationContext();
	}

	/**
	 * Initializes the Maps library, shows the no_map alert on failure, then enables zoom controls.
	 * It needs mMap to be set already.
	 */
	private void setUpMap() {
		try {
			MapsInitializer.initialize(mContext);
		} catch (Exception ex) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
					getResources().getString(R.string.no_map)).show();
		}
		mMap.getUiSettings().setZoomControlsEnabled(true);
	}

	/**
	 * Initialize the date based seek bar.
	 */
	private void initDateSeekBar() {
		// The seek bar works in minutes since midnight, minus one. At 14:30 the progress is 869,
		// which onProgressChanged turns back into 14:29.
		int initialSeekBarProgress = mCurrentDate.get(Calendar.HOUR_OF_DAY) * 60 + mCurrentDate.get(Calendar.MINUTE)
				- 1;

		mDate.setText(Common.LocaleDateFormat(getActivity()).format(mCurrentDate.getTime()));
		mTime.setText(Common.LocaleTimeFormat(getActivity()).format(mCurrentDate.getTime()));

		// Called before the listener is attached, so it does not trigger the redraw logic below.
		mSeekBar.setProgress(initialSeekBarProgress);

		mDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Common.DatePickerDialogFragment datePicker = Common.DatePickerDialogFragment.newInstance(
							mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH),
							mCurrentDate.get(Calendar.DAY_OF_MONTH));
					datePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Only the date changes, and the selected time of day is kept. The
							// fetch that follows matches the spinner choice and is skipped if one
							// is running.
							mCurrentDate.set(year, monthOfYear, dayOfMonth);
							mDate.setText(Common.LocaleDateFormat(getActivity()).format(mCurrentDate.getTime()));
							mTime.setText(Common.LocaleTimeFormat(getActivity()).format(mCurrentDate.getTime()));

							int spinPos = mSpinEmployee.getSelectedItemPosition();
							if (spinPos == mEmployeeList.size()) {
								if (mIsPollingLocations == false) {
									new RetrieveLocationsTask(null, true).execute();
								}
							} else {
								long[] employeeIdList = new long[] { mEmployeeList.get(spinPos).getEmployeeId() };
								if (mIsPollingLocations == false) {
									new RetrieveLocationsTask(employeeIdList, false).execute();
								}
							}
						}
					});
					datePicker.show(ft, "date_picker");
				} catch (Exception ex) {
					Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage())
							.show();
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					// Minutes past 59 roll over in the lenient Calendar, so progress 869 becomes
					// 14:29 on the same day.
					mCurrentDate.set(Calendar.HOUR_OF_DAY, 0);
					mCurrentDate.set(Calendar.MINUTE, progress);
					mDate.setText(Common.LocaleDateFormat(getActivity()).format(mCurrentDate.getTime()));
					mTime.setText(Common.LocaleTimeFormat(getActivity()).format(mCurrentDate.getTime()));

					int visibleLocationCount = 0;
					int totalLocationCount = 0;
					LatLng targetLatLng2 = null;
					// Uses mLocationList and the markers attached by a finished retrieval, with no
					// new fetch. Walking each employee's points from last to first makes the first
					// visible one that employee's latest point before the chosen time.
					for (int i = 0; i < mLocationList.size(); i++) {
						ArrayList<WorkOrderLatLng> latlng = mLocationList.get(i).getWorkOrderLatLngs();

						boolean isFirstVisibleIndex = true;
						for (int j = latlng.size() - 1; j >= 0; j--) {
							totalLocationCount++;
							if (latlng.get(j).getTimestamp().compareTo(mCurrentDate.getTime()) > 0) {
								latlng.get(j).getMarker().setVisible(false);
								if (latlng.get(j).getPolyline() != null) {
									latlng.get(j).getPolyline().setVisible(false);
								}
							} else {
								visibleLocationCount++;
								latlng.get(j).getMarker().setVisible(true);
								if (latlng.get(j).getPolyline() != null) {
									latlng.get(j).getPolyline().setVisible(true);
								}
								if (isFirstVisibleIndex) {
									// Overwritten per employee, so the camera follows the latest
									// visible point of the last employee that has one.
									targetLatLng2 = latlng.get(j).getLatLng();
									isFirstVisibleIndex = false;
								}
							}
						}
					}
					mProgressText.setText(getResources().getString(R.string.locations_count, visibleLocationCount,
							totalLocationCount));

					if (targetLatLng2 != null) {
						float zoom = 15.5f;
						float bearing = 300;
						float tilt = 0;
						// Same rule as after retrieval: defaults only before the first camera
						// move, then the current zoom, bearing and tilt are kept.
						if (mMap != null && mCameraPosition != null) {
							zoom = mMap.getCameraPosition().zoom;
							bearing = mMap.getCameraPosition().bearing;
							tilt = mMap.getCameraPosition().tilt;
						}
						mCameraPosition = new CameraPosition.Builder().target(targetLatLng2).zoom(zoom)
								.bearing(bearing).tilt(tilt).build();
						goToPoint();
					}
				} catch (Exception ex) {
					Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
							ex.getMessage()).show();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Initialize the employee spinner. The spinner enables the user to select which employees location details will be
	 * shown on the map.
	 */
	private void initEmployeeSpinner() {
		// Employee codes fill the list in mEmployeeList order, and the last-known-location entry
		// is appended last so its position equals the list size.
		ArrayList<String> sDropDownItems = new ArrayList<String>();
		for (Employee s : mEmployeeList) {
			sDropDownItems.add(s.getEmployeeCode());
		}
		sDropDownItems.add(getResources().getString(R.string.last_known_location));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.dropdown_item, sDropDownItems);
		mSpinEmployee.setAdapter(adapter);

		// Android also reports the initial selection, so a retrieval for the first entry starts
		// once the spinner is laid out.
		mSpinEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The last-known-location entry hides the date and time controls, shrinks the
				// control bar, and fetches every employee's latest position.
				if (position == mEmployeeList.size()) {
					new RetrieveLocationsTask(null, true).execute();
					mSeekerTimeContainer.setVisibility(View.GONE);
					mDate.setVisibility(View.GONE);
					mControlsContainer.getLayoutParams().height = getResources().getDimensionPixelSize(
							R.dimen.map_ctrl_short_size);
				} else {
					mSeekerTimeContainer.setVisibility(View.VISIBLE);
					mDate.setVisibility(View.VISIBLE);
					mControlsContainer.getLayoutParams().height = getResources().getDimensionPixelSize(
							R.dimen.map_ctrl_long_size);
					long[] employeeIdList = new long[] { mEmployeeList.get(mSpinEmployee.getSelectedItemPosition())
							.getEmployeeId() };
					new RetrieveLocationsTask(employeeIdList, false).execute();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Animates to mCameraPosition, so callers build it first.
	 */
	private void goToPoint() {
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
	}

	/**
	 * Overrides from BaseFragment that do nothing in this fragment.
	 */
	@Override
	public void lockOnIds(ArrayList<Long> idList) {
	}

	@Override
	public void unlock() {
	}

	/**
	 * An argument bundle is created only for a non-null, non-empty address. A whitespace-only
	 * address is stored but treated as absent in onActivityCreated.
	 */
	public static EmployeeMapFragment newInstance(String address) {
		EmployeeMapFragment f = new EmployeeMapFragment();

		if (address != null && address.equals("") == false) {
			Bundle args = new Bundle();
			args.putString("address", address);
			f.setArguments(args);
		}

		return f;
	}
}
