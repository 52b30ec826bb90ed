package com.evremex.maintenance.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evremex.maintenance.R;

/**
 * Class to provide abstraction of GPS Location Provider.
 */
public class GPSLocationProvider implements LocationListener
{
	//********************************************************************************
    /**
     * Minimum time interval in milliseconds for location updates.
     */
    private static final long MIN_TIME = 5000;
	//********************************************************************************
    /**
     * Reference to the context of the application.
     */
	private Context mContext;
	//********************************************************************************
    /**
     * LocationManager which handles GPS requests.
     */
	private LocationManager mManager;
	//********************************************************************************
    /**
     * Current location.
     */
	private Location mCurrentLocation;
	//********************************************************************************
    /**
     * Status of the GPS.
     */
	private int mStatus;
	//********************************************************************************
    /**
     * True if the location has altitude included in the response.
     */
	private boolean mHasAltitude;
	//********************************************************************************
	/**
	 * Creates a new GPSLocationProvider object.
	 * 
	 * @param context Context which allows access to application-specific resources and classes. 
	 */
	public GPSLocationProvider(Context context)
	{
		// Construction only reads the last known fix. No updates arrive until startProvider
		// registers this listener.
		mContext = context;		
		mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		// With enabledOnly set, a disabled GPS can yield another provider, such as network.
		String provider = mManager.getBestProvider(criteria, true);
		
    		// check if altitude is available
    		mHasAltitude = LocationManager.GPS_PROVIDER.equals(provider);
    		// At this point the flag only means that GPS was the chosen provider. Any other result
    		// warns the user once.
    		if(!mHasAltitude)
    		{
    			Toast.makeText(	context, 
    							R.string.gps_not_available, 
								Toast.LENGTH_SHORT).show();
    		}
		
		// Can be null when the chosen provider has no cached fix, which is why getLocation may
		// return null.
		mCurrentLocation = provider != null ? mManager.getLastKnownLocation(provider) : null;		
	}
	//********************************************************************************	
	@Override
	public void onLocationChanged(Location location) 
	{
		mCurrentLocation = location;
		
		// After the first fix, the flag reflects whether that particular fix carried altitude.
		mHasAltitude = mCurrentLocation.hasAltitude();		

		Log.d("Location", location.toString());
	}
	//********************************************************************************
	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		// Status changes from providers other than GPS are ignored.
		if(LocationManager.GPS_PROVIDER.equals(provider))
		{
			mStatus = status;
			// Only AVAILABLE sets the flag. Out of service and temporarily unavailable both clear
			// it.
			mHasAltitude = mStatus == LocationProvider.AVAILABLE;
		}
	}
	//********************************************************************************
	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) 
	{
		// Enabling GPS sets the flag before any fix has arrived.
		if(LocationManager.GPS_PROVIDER.equals(provider))
		{
			mHasAltitude = true;
		}
	}
	//********************************************************************************
	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) 
	{
		if(LocationManager.GPS_PROVIDER.equals(provider))
		{
			mHasAltitude = false;
		}
	}
	//********************************************************************************
    /**
     * Returns the most recent location reported by the GPS.
     * <p>If no location has been reported, this method will return null.</p>
     * 
     * @return The most recent location reported by the location provider.
     */
    public Location getLocation()
    {
        return mCurrentLocation;		
    }	
	//********************************************************************************
    /**
     * Stop receiving GPS updates and keep the last known location.
     */
	public void stopProvider()
	{
		// Updates stop first, so no later callback can overwrite the location read below.
		mManager.removeUpdates(this);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);		
		// Requiring altitude steers the choice towards GPS, matching startProvider.
		criteria.setAltitudeRequired(true);		
		
		String provider = mManager.getBestProvider(criteria, true);
		
		// Replaces the current fix with the cached one, which can be null if that provider has
		// none.
		if(provider != null)
			mCurrentLocation = mManager.getLastKnownLocation(provider);		
	}	
	//********************************************************************************
	/**
     * Tell GPS to start sending it's updates.
     * Use GPS altitude. 
     */
	public void startProvider()
	{		
		// check gps altitude provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);		
		// The altitude requirement normally selects GPS when it is enabled.
		criteria.setAltitudeRequired(true);		
		
		// With MIN_TIME 5000 and a minimum distance of 0, fixes come roughly every 5 seconds even
		// when the device is stationary.
		String altProvider = mManager.getBestProvider(criteria, true);		
		
		// request updated from the GPS
		if(altProvider != null)
			mManager.requestLocationUpdates(altProvider, MIN_TIME, 0, this);
	}	
	//********************************************************************************
    /**
     * Interface definition for the callbacks about GPS status changes.
     */
    public interface OnGPSStatusListener 
    {
    	//********************************************************************************
        /**
         * GPS has been enabled.
         */
        public void onGPSEnabled();
    	//********************************************************************************
        /**
         * GPS has been disabled.
         */
        public void onGPSDisabled();
    	//********************************************************************************
    }
	//********************************************************************************
}
//************************************************************************************
//################################################################################
//************************************************************************************
