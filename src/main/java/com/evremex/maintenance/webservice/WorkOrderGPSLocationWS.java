/*
 * Reports one position, with an optional asset, to the gps endpoint as XML. Either constructor
 * fixes latitude, longitude and altitude, and setAssetServerId may attach an asset before sending.
 * setPostValues builds the document with getGPSLocation and puts it in XmlString, Base64-encoded
 * when the Base64Updates preference is on.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WorkOrderGPSLocationWS extends BaseWebService {

	private double mLatitude;
	private double mLongitude;
	private double mAltitude;
	/**
	 * Written unchanged into every LocationType element.
	 */
	private static String LocationType_GPS = "0";
	/**
	 * Zero means no asset; only positive ids are written to the XML.
	 */
	private long mAssetId;

	public WorkOrderGPSLocationWS(Context context, Location location) {
        super(context);
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
		mAltitude = location.getAltitude();
		mAssetId = 0;
    }

    public WorkOrderGPSLocationWS(Context context, double latitude, double longitude, double altitude) {
        super(context);
        mLatitude = latitude;
        mLongitude = longitude;
		mAltitude = altitude;
        mAssetId = 0;
    }

	public void setAssetServerId(long assetId) {
		mAssetId = assetId; 
	}
    
    @Override
    protected void setPostValues() throws Exception{
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.GPSLocation.toString());
        if (new SecurePreferences(mContext).getBoolean("Base64Updates", false))
	        mParams.put("XmlString",Base64.encodeToString(getGPSLocation().getBytes(), Base64.DEFAULT));
        else 
        	mParams.put("XmlString",getGPSLocation());
    }

	private String getGPSLocation() throws Exception {
		try {
			StringBuffer xmlBuilder = new StringBuffer();
			xmlBuilder.append("<?xml version='1.0' encoding='utf-8'?>");
			xmlBuilder.append("<Locations>");
			// Locale.US and the UTC zone keep the timestamp independent of device settings:
			// month/day/year with a 12-hour clock and an AM/PM marker, taken when the XML is built
			// rather than when the location was captured.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String currentDateandTime = sdf.format(new Date());
			xmlBuilder.append("<Location>");
			// Doubles are appended with Java's default formatting, so a latitude of 0.0001 is
			// written as 1.0E-4.
			xmlBuilder.append("<Latitude>" + mLatitude + "</Latitude>");
			xmlBuilder.append("<Longitude>" + mLongitude + "</Longitude>");
			xmlBuilder.append("<Altitude>" + mAltitude + "</Altitude>");
			if (mAssetId > 0)
				xmlBuilder.append("<AssetId>" + mAssetId + "</AssetId>");
			xmlBuilder.append("<Timestamp>" + currentDateandTime + "</Timestamp>");
			xmlBuilder.append("<LocationType>" + LocationType_GPS + "</LocationType>");
			xmlBuilder.append("</Location>");
			xmlBuilder.append("</Locations>");  

			return xmlBuilder.toString();
        }
        catch (Exception e){
        	// Any failure is rethrown as a plain Exception carrying only the original message.
        	throw new Exception(e.getMessage());
        }
	}

    @Override
    protected String webAPI() {
    	return "gps";
    }

}
