/*
 * Shows one asset's coordinates in editable fields and on a map, lets the user replace them with
 * the device's current location, and writes edited values back to the asset. onCreateDialog reads
 * the asset id, latitude, longitude, altitude and any cached camera from the saved state or the
 * arguments into mCoordinate and mCachedPosition. Each onResume starts the location provider and
 * requests the map asynchronously. Only the map-ready callback fills the fields, places the marker
 * and wires the buttons, so the buttons do nothing until the map has loaded. Camera moves are
 * cached and saved with the instance state so a recreated dialog keeps its view.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.location.GPSLocationProvider;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.InputFilterMinMax;

import java.text.DecimalFormat;

public class AssetLocationDialogFragment extends DialogFragment {
		
	private static final String LOG_TAG = "AssetLocationDialog";
	public static final String TAG = "asset_location_dialog";
	
	Global mApplication = null;
	
	private EditText mTxtLatitude, mTxtLongitude, mTxtAltitude;
	private GoogleMap mMap = null;	
	private Button mCancel, mSave, mUpdate;
	private DecimalFormat mFormat;
	private MapView mMapView = null;
	private Coordinate mCoordinate = null;
	private CameraPosition mCachedPosition = null;
	private Asset mAsset = null;
	private GPSLocationProvider mLocationProvider; 
	private EditText mTxtAsset;
	private boolean mapInitialized = false;
	private OnLocationSaveListener mSaveListener = null;
	
	/**
	 * The bundle keys set here are the same ones onCreateDialog reads and onSaveInstanceState
	 * writes. A latitude or longitude of exactly 0 is treated as having no stored location.
	 */
	public static AssetLocationDialogFragment newInstance(long assetRecno, double latitude, double longitude, double altitude) {
		AssetLocationDialogFragment frag = new AssetLocationDialogFragment();
		Bundle args = new Bundle();
		args.putLong("assetid", assetRecno);
		args.putDouble("lat", latitude);
		args.putDouble("lng", longitude);
		args.putDouble("alt", altitude);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Save passes values parsed from the text fields as floats and widened to double, so they
	 * carry float rounding.
	 */
	public interface OnLocationSaveListener { 
		public void onSave(double latitude, double longitude, double altitude);
	}
	
	/**
	 * The listener lives only in this field and is not put into the saved state, so a fragment
	 * recreated by the system has none until this is called again.
	 */
	public void setOnLocationSaveListener(OnLocationSaveListener listener) {
		this.mSaveListener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The layout is inflated from this themed context, not the activity, so its views use the
    	// dialog theme.
    	ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
    	AlertDialog dialog = new AlertDialog.Builder(ctw).create();
    	
    	try {
    		LayoutInflater li = (LayoutInflater)ctw.getSystemService
    			      (Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.asset_location, null);
            
            mApplication = (Global) getActivity().getApplication();
            // The instance uses the default locale, so the decimal separator follows it. Save
            // parses with this same format, so text it produced reads back. At most six decimals
            // are shown, e.g. 51.1234567 displays as 51.123457.
            mFormat = (DecimalFormat)DecimalFormat.getInstance();
    		mFormat.setMaximumFractionDigits(6);
            
            mTxtAsset = (EditText) view.findViewById(R.id.txtAsset);
        	mTxtLatitude = (EditText) view.findViewById(R.id.txtLatitude);
        	mTxtLatitude.setFilters(new InputFilter[] { new InputFilterMinMax(-90.0, 90.0) });
        	mTxtLongitude = (EditText) view.findViewById(R.id.txtLongitude);
        	mTxtLongitude.setFilters(new InputFilter[] { new InputFilterMinMax(-180.0, 180.0) });
        	mTxtAltitude = (EditText) view.findViewById(R.id.txtAltitude);
        	mCancel = (Button) view.findViewById(R.id.btnCancel);
        	mSave = (Button) view.findViewById(R.id.btnSave);
        	mUpdate = (Button) view.findViewById(R.id.btn_update_loc);
        	mMapView = (MapView)view.findViewById(R.id.mapview);
        	// MapView needs every host lifecycle call forwarded. This is the first one, and the
        	// other overrides below forward the rest.
        	mMapView.onCreate(savedInstanceState);           
            
        	// Saved state wins over the arguments, so after rotation the last values shown are
        	// used rather than the ones the dialog was opened with.
        	Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();
        	long assetId = b.getLong("assetid");
        	mAsset = Asset.getAsset(getActivity(), assetId);
        	
        	// An unknown id returns a plain error dialog in place of the map dialog.
        	if (mAsset == null) {
        		return Common.getSimpleAlertDialog(
        				getActivity(),
                    	getResources().getString(R.string.error),
                    	"Asset could not be found with id: " + assetId);
        	}
        	
        	mLocationProvider = new GPSLocationProvider(getActivity());
        	
        	mCoordinate = new Coordinate();
        	// Both latitude and longitude must be non-zero. If either is zero, all three values
        	// start at zero and no cached camera is restored.
        	if (b.getDouble("lat") != 0 && b.getDouble("lng") != 0) {
        		mCoordinate.latitude = b.getDouble("lat");
        		mCoordinate.longitude = b.getDouble("lng");
        		mCoordinate.altitude = b.getDouble("alt");
        		mCachedPosition = b.getParcelable("pos");
        	} else {
        		mCoordinate.latitude = mFormat.parse("0").doubleValue();
        		mCoordinate.longitude = mFormat.parse("0").doubleValue();
        		mCoordinate.altitude = mFormat.parse("0").doubleValue();
        	}
        	
        	dialog.setCanceledOnTouchOutside(true);
        	dialog.setView(view);
    	} catch (Exception ex) {
    		Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
    		return Common.getSimpleAlertDialog(
    				getActivity(),
                	getResources().getString(R.string.error),
                	ex.getMessage());
    	}
    
    	return dialog;
    }	
    
    private class Coordinate {
    	public double latitude = 0;
    	public double longitude = 0;
    	public double altitude = 0;
    	
    	public Coordinate() { }
    	
    	public Coordinate(Location loc) {
    		latitude = loc.getLatitude();
    		longitude = loc.getLongitude();
    		altitude = loc.getAltitude();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	mMapView.onSaveInstanceState(outState);
    	try {    		
    		// If mAsset is null, the exception is caught and an alert shown, and super is still
    		// called below.
    		outState.putLong("assetid", mAsset.getId());
    		if (mCoordinate != null) {
    			outState.putDouble("lat", mCoordinate.latitude);
	    		outState.putDouble("lng", mCoordinate.longitude);
	    		outState.putDouble("alt", mCoordinate.altitude);
	    		// mCachedPosition may still be null here if the map never reported a camera move.
	    		outState.putParcelable("pos", mCachedPosition); 
    		}
    	} catch (Exception ex) {
    		Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
        	Common.getSimpleAlertDialog(getActivity(), 
            		getResources().getString(R.string.error), 
                	ex.getMessage()).show();
        }
    	
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mMapView.onResume();
    	try {    
    		// The provider is started on each resume and stopped in onPause, so the device
    		// location is only read while the dialog is visible.
    		mLocationProvider.startProvider();
    		if (!mapInitialized) {
    			initMap();
    		} else {
    			mapInitialized = false;
    		}
    	} catch (Exception ex) {
    		Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
        	Common.getSimpleAlertDialog(getActivity(), 
            		getResources().getString(R.string.error), 
                	ex.getMessage()).show();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        try {  
        	// With the flag cleared, the next onResume calls initMap again, which reloads the
        	// fields from mCoordinate and rebinds the buttons.
        	mapInitialized = false;
        	mLocationProvider.stopProvider();
        } catch (Exception ex) {
    		Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
        	Common.getSimpleAlertDialog(getActivity(), 
            		getResources().getString(R.string.error), 
                	ex.getMessage()).show();
        }
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	mMapView.onLowMemory();
    }

    @Override
	public void onDestroy() {
    	super.onDestroy();
    	mMapView.onDestroy();
    }
    
	private void initMap() {
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				// Prepares the Maps factory classes, such as CameraUpdateFactory, that setLocation
				// uses.
				MapsInitializer.initialize(getActivity());
	    	    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    		@Override
		    		public void onCameraChange(CameraPosition position) {				    		
		    			// Each camera move overwrites the cache. This lets onSaveInstanceState
		    			// keep the view and lets a GPS update reuse the current zoom.
		    			mCachedPosition = position;				    		
		    		}
		    	});
	    	    
	    	    // Passing false keeps the cached camera, e.g. one restored after rotation, instead
	    	    // of recentring on the marker.
	    	    setLocation(false);
	    	    initButtons();
			}
		});
	}
	
    private void initButtons() {
    	mSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Checks run in order: first the asset code, then all three coordinates. Any
					// failure shows an alert and leaves the dialog open.
					if (Common.isEmpty(mTxtAsset.getText().toString().trim())) {
						Common.getSimpleAlertDialog(getActivity(), 
							getResources().getString(R.string.error), 
							getResources().getString(R.string.must_select_asset)).show();
					} else if (Common.isEmpty(mTxtLatitude.getText().toString()) ||
							Common.isEmpty(mTxtLongitude.getText().toString()) ||
							Common.isEmpty(mTxtAltitude.getText().toString())) {						
						Common.getSimpleAlertDialog(getActivity(), 
								getResources().getString(R.string.error), 
								getResources().getString(R.string.no_coordinates)).show();							
					} else {
						// The asset is written before the listener is told. If parsing or writing
						// throws, the catch below shows the error, the listener is not called and
						// the dialog stays open.
						saveAsset();
						if (mSaveListener != null) {
							float latitude = mFormat.parse(mTxtLatitude.getText().toString()).floatValue();
							float longitude = mFormat.parse(mTxtLongitude.getText().toString()).floatValue();
							float altitude = mFormat.parse(mTxtAltitude.getText().toString()).floatValue();
							mSaveListener.onSave(latitude, longitude, altitude);
						}
						dismiss();
					}
				} catch (Exception ex) {
					Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), 
			        		getResources().getString(R.string.error), 
			            	ex.getMessage()).show();
				}	
			}
		});
    	
    	mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    	
    	mUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// If no fix is available the fields stay as they are, with no message. If a
					// fix arrives, setLocation overwrites any unsaved edits.
					Location loc = mLocationProvider.getLocation();
					if (loc != null) {
						mCoordinate = new Coordinate(loc);
						setLocation(true);
					}
				} catch (Exception ex) {
					Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
					Common.getSimpleAlertDialog(getActivity(), 
			        		getResources().getString(R.string.error), 
			            	ex.getMessage()).show();
				}            	
				
			}
		});
    }
    
    /**
     * Parse errors on malformed text propagate to the Save handler's catch.
     */
    private void saveAsset() throws Exception {    	
    	// Storing as float limits precision. Near 123 degrees one float step is about 0.0000076, so
    	// the sixth decimal shown may not survive.
    	mAsset.setNewLatitude(mFormat.parse(mTxtLatitude.getText().toString()).floatValue());
    	// Only the three new-coordinate values are set before write. The asset code field is not
    	// read back.
    	mAsset.setNewLongitude(mFormat.parse(mTxtLongitude.getText().toString()).floatValue());
    	mAsset.setNewAltitude(mFormat.parse(mTxtAltitude.getText().toString()).floatValue());
    	mAsset.write(getActivity());
    }
	
    private void setLocation(boolean fromGPS) {
    	// The asset code is refilled on every call, so edits to that field do not survive a map
    	// reload or a GPS update.
    	mTxtAsset.setText(mAsset.getCode());    	
    	
    	if (mCoordinate != null) {
	    	mTxtLatitude.setText(mFormat.format(mCoordinate.latitude));
			mTxtLongitude.setText(mFormat.format(mCoordinate.longitude));
			mTxtAltitude.setText(mFormat.format(mCoordinate.altitude));	
			
			if (mMap != null) {
				// Clearing first keeps exactly one marker on the map.
				mMap.clear();
				LatLng loc = new LatLng(mCoordinate.latitude, mCoordinate.longitude);    	
				mMap.addMarker(new MarkerOptions().position(loc).draggable(false));
				
				// Keep the user's cached camera unless the location came from GPS
				if (mCachedPosition != null && !fromGPS) {
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCachedPosition));
				} else {
					// From GPS with a cached camera at zoom 14, the view recentres on the new
					// point at zoom 14. With no cached camera it uses zoom 5.
					float zoom = mCachedPosition != null ? mCachedPosition.zoom : 5;
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
				}
    	}
    }
    }
}
