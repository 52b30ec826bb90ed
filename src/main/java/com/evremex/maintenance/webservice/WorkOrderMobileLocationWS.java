/*
 * Asks the "mobilelocations" endpoint for employee location history within a GMT date range. The
 * request names either a list of employee ids or the most recent points for all employees. The
 * reply is parsed into one WorkOrderMobileLocation per Employee element, each holding its timed
 * points. The handler uses the buffer and buffering flag of the base handler it extends. Temporary
 * fields on the outer object hold values across SAX callbacks until a GeoPoint or Employee element
 * closes.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.evremex.maintenance.maps.WorkOrderLatLng;
import com.evremex.maintenance.maps.WorkOrderMobileLocation;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderMobileLocationWS extends BaseWebService {
	private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderMobileLocationWS";
	
    private long[] mEmployeeIds;
    private Date mFromDate;
    private Date mToDate;
    private boolean mIsMostRecentAllEmployees;

    /**
     * Working state shared by the handler callbacks. Latitude, longitude and timestamp are not
     * reset, so a GeoPoint that lacks one of them reuses the value from the previous point.
     */
    private WorkOrderMobileLocation mTempWOMobileLocation;
    private double mTempLatitude;
    private double mTempLongitude;
    private Date mTempTimestamp;

	/**
	 * Created with the field, so the getter never returns null. Results build up as Employee
	 * elements close.
	 */
	private ArrayList<WorkOrderMobileLocation> mWorkOrderMobileLocations = new ArrayList<WorkOrderMobileLocation>();

	public ArrayList<WorkOrderMobileLocation> getWorkOrderMobileLocations() {
		return mWorkOrderMobileLocations;
	}
    
	
	/**
	 * employeeIds is read only when isMostRecentAllEmployees is false, and in that case it must
	 * not be null.
	 */
	public WorkOrderMobileLocationWS(Context context, Date fromDate, Date toDate, long[] employeeIds, boolean isMostRecentAllEmployees) {
		super(context);
		mFromDate = fromDate;
		mToDate = toDate;
		mEmployeeIds = employeeIds;
		mIsMostRecentAllEmployees = isMostRecentAllEmployees;
	}
	
	
	@Override
	protected void setPostValues() throws Exception {
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderMobileLocation.toString());
		
		// The mostrecent flag replaces the id list, but the date range is sent in both cases.
		if (mIsMostRecentAllEmployees) mParams.put("mostrecent", "true");
		else {
			// Joins the ids with commas and no trailing comma, e.g. {3, 8, 12} gives "3,8,12"; an
			// empty array gives an empty string.
			String idList = "";
			for (int i = 0; i < mEmployeeIds.length; i++) {
				idList += String.format(Locale.US, "%d", mEmployeeIds[i]);
				if (mEmployeeIds.length - 1 != i) idList += ",";
			}
			mParams.put("employeeIds", idList);
		}

		// send dates in GMT
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		// Outgoing dates use a 24-hour clock in GMT, while reply timestamps are read with a
		// 12-hour AM/PM pattern.
		datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		mParams.put("gmtFromDate", datetimeFormat.format(mFromDate));
		mParams.put("gmtToDate", datetimeFormat.format(mToDate));
	}

	
	@Override
	protected void parse(InputStream xmlFile) {
		try {
			SAXParserFactory spFactory = SAXParserFactory.newInstance();
			SAXParser sp = spFactory.newSAXParser();
			XMLReader parser = sp.getXMLReader();

			WorkOrderMobileLocationHandler loHandler = new WorkOrderMobileLocationHandler();
			parser.setContentHandler(loHandler);

			// Any failure is logged and mapped to ApplicationError. Locations added before the
			// failure stay in the list.
			parser.parse(new InputSource(xmlFile));

		} catch (Exception ex) {
			Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = ex.getMessage();
		}
	}

	
	@Override
	protected String webAPI() {
		return "mobilelocations";
	}

	
	/**
	 * Calls the base handler first on every element, then handles the location elements.
	 */
	protected class WorkOrderMobileLocationHandler extends BaseWebService.BaseWebServiceHandler {
		public WorkOrderMobileLocationHandler() { super(); }

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			super.startElement(uri, localName, qName, atts);
			// Each Employee starts a new location object; Name, Latitude, Longitude and
			// GMTTimestamp each start a fresh text buffer.
			if(localName.equals("Employee")) mTempWOMobileLocation = new WorkOrderMobileLocation();
			else if(localName.equals("Name")) { mIsBuffering = true; mBuffer = new StringBuffer(); }
			else if(localName.equals("Latitude")) { mIsBuffering = true; mBuffer = new StringBuffer(); }
			else if(localName.equals("Longitude")) { mIsBuffering = true; mBuffer = new StringBuffer(); }
			else if(localName.equals("GMTTimestamp")) { mIsBuffering = true; mBuffer = new StringBuffer(); }
		}


		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Name is set on the current Employee object, so an Employee element must open before
			// any Name element. Double.valueOf throws NumberFormatException on text it cannot
			// read, and that ends the parse.
			if (localName.equals("Employee")) mWorkOrderMobileLocations.add(mTempWOMobileLocation);
			else if(localName.equals("Name")) mTempWOMobileLocation.setName(mBuffer.toString());
			else if(localName.equals("Latitude")) mTempLatitude = Double.valueOf(mBuffer.toString());
			else if(localName.equals("Longitude")) mTempLongitude = Double.valueOf(mBuffer.toString());
			else if(localName.equals("GMTTimestamp")) {
				// Reads hours 1 to 12 with an AM/PM marker, in GMT. Text that does not match
				// becomes a SAXException, which stops parsing and reaches the catch in parse.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					mTempTimestamp = dateFormat.parse(mBuffer.toString());
				} catch (ParseException e) {
					throw new SAXException("Failed to parse timestamp.");
				}
			}

			else if (localName.equals("GeoPoint")) {
				// When GeoPoint closes, the last latitude, longitude and timestamp read are
				// combined into one point and added to the current Employee.
				WorkOrderLatLng latLng = new WorkOrderLatLng(new LatLng(mTempLatitude, mTempLongitude));
				latLng.setTimestamp(mTempTimestamp);
				mTempWOMobileLocation.addWorkOrderLatLng(latLng);
			}
		}
	}

	
}
