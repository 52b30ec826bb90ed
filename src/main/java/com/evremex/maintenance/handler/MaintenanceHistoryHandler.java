/*
 * Turns a maintenance history XML response into MaintenanceHistory records. startElement empties
 * the shared buffer and turns buffering on for text elements, and it creates the current history,
 * info and failed-step objects. characters collects text while buffering is on, and endElement
 * converts it into the matching field. When a MaintenanceHistory element closes, its info entries
 * are sorted by name and the record is appended to the result list. The record is also linked to
 * the asset whose id was last read from AssetId, if the caller's asset table holds that id, so
 * AssetId must come before the record closes.
 */
package com.evremex.maintenance.handler;

import android.util.Log;

import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.dataclasses.asset.InspectionFailedStep;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.utilities.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MaintenanceHistoryHandler extends DefaultHandler{
	/** Log tag for logs produced by this class. */
	private static final String LOG_TAG = "MaintHistoryHandler";

	/**
	 * Parsed from the ErrorCode text; stays 0 when the response has no ErrorCode element.
	 */
	protected int mErrorCode;
	protected String mErrorMessage;
	/** String buffer to save element info. */
	StringBuffer mBuffer;
	/** Boolean to store if to save the element info, or to ignore. */
	boolean mIsBuffering;
	/**
	 * Caller's assets keyed by server id; each parsed history is added to the matching asset's own
	 * history list as well as to mMaintHistory. A null or empty table skips linking.
	 */
	protected Hashtable<Long, Asset> mAssetTable;
	protected ArrayList<MaintenanceHistory> mMaintHistory;
	protected ArrayList<Info> mHistoryInfoList;
	protected ArrayList<InspectionFailedStep> mInspectionStepList;
	/**
	 * The record being filled between the start and end of MaintenanceHistory; it is set to null
	 * once stored.
	 */
	protected MaintenanceHistory mCurrentHistory;
	protected Info mCurrentInfo;
	protected InspectionFailedStep mCurrentInspectionStep;
	protected SimpleDateFormat mDTF;
	/**
	 * Last AssetId read; it is not reset per record, so a record with no AssetId of its own uses
	 * the previous value.
	 */
	protected long mAssetServerId;
	
	public MaintenanceHistoryHandler(Hashtable<Long, Asset> assetTable){
		super();
		mAssetTable = assetTable;
		mMaintHistory = new ArrayList<MaintenanceHistory>();
		mBuffer = new StringBuffer();
		mIsBuffering = false;
		mDTF = Common.DateTimeWithSecondsFormat;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	/**
	 * Returns the list the parse fills in place, so it is complete only after parsing ends.
	 */
	public ArrayList<MaintenanceHistory> getMaintenanceHistory(){
		return mMaintHistory;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

	    // These elements carry only text, so the shared buffer is emptied before the matching
	    // endElement branch reads it; without the reset, text from the previous element would be
	    // prepended.
	    if(localName.equals("ErrorCode") ||
	    	localName.equals("ErrorMessage") ||
	    	localName.equals("AssetId") ||
	    	localName.equals("UnitId") ||
	    	localName.equals("RecordId") ||
	    	localName.equals("Code") ||	    	
	    	localName.equals("Type") ||
	    	localName.equals("TypeName") ||
	    	localName.equals("Description") ||
	    	localName.equals("CreatedDate")
	    	){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("MaintenanceHistory")){
	    	mCurrentHistory = new MaintenanceHistory();
	    	// A fresh info list and failed-step list for each record keep entries from one history
	    	// out of the next.
	    	mHistoryInfoList = new ArrayList<Info>(); 
	    	mInspectionStepList = new ArrayList<InspectionFailedStep>();	    	
	    } else if (localName.equals("Value")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    	mCurrentInfo = new Info();
	    	mCurrentInfo.setName(atts.getValue("Name"));
	    	// Name and Type come from attributes and the value from the element text; a missing or
	    	// non-numeric Type makes Integer.parseInt throw NumberFormatException, which ends the
	    	// parse.
	    	mCurrentInfo.setType(Integer.parseInt(atts.getValue("Type")));
	    } else if (localName.equals("FailedStep")){
	    	mCurrentInspectionStep = new InspectionFailedStep();
	    } else if (localName.equals("Step")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Rating")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Observation")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;	    	
	    }
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
	
		// Error elements match on localName and the rest on qName, so a record element with a
		// namespace prefix falls through every branch.
		if (localName.equals("ErrorCode")){
			mIsBuffering = false;
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (localName.equals("ErrorMessage")){
			mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
		} else if (qName.equals("MaintenanceHistory")){
			mIsBuffering = false;
			// Info entries are stored ordered by name, not by arrival: "Odometer" then "Hours"
			// become "Hours", "Odometer".
			Collections.sort(mHistoryInfoList, new InfoComparator());
			mCurrentHistory.setInfo(mHistoryInfoList);
			// Linking needs a non-null, non-empty table that contains the id; otherwise the record
			// is still added to mMaintHistory, just with no asset id set.
			if(mAssetTable != null && mAssetTable.size() > 0){
				if(mAssetTable.containsKey(mAssetServerId)){
					mCurrentHistory.setAssetId(mAssetTable.get(mAssetServerId).getId());
					mAssetTable.get(mAssetServerId).getMaintenanceHistory().add(mCurrentHistory);
				}
			}
			mMaintHistory.add(mCurrentHistory);
            // The pulled date is the device clock at the moment the record closes.
            mCurrentHistory.setDatePulled(new java.util.Date());
            mCurrentHistory = null;
		} else if (qName.equals("AssetId")){
			mIsBuffering = false;
			// The text is not trimmed, so whitespace around the number makes Long.parseLong throw.
			mAssetServerId = Long.parseLong(mBuffer.toString());
		} else if (qName.equals("UnitId")){
			mCurrentHistory.setUnitId(Long.parseLong(mBuffer.toString()));
		} else if (qName.equals("RecordId")){
			mIsBuffering = false;
			mCurrentHistory.setServerId(Long.parseLong(mBuffer.toString()));			
		} else if (qName.equals("Code")){
			mIsBuffering = false;
			mCurrentHistory.setCode(mBuffer.toString());			
		} else if (qName.equals("Type")){
			mIsBuffering = false;
			mCurrentHistory.setType(Integer.parseInt(mBuffer.toString()));			
		} else if (qName.equals("TypeName")){
			mIsBuffering = false;
			mCurrentHistory.setTypeName(mBuffer.toString());			
		} else if (qName.equals("Description")){
			mIsBuffering = false;
			mCurrentHistory.setDesc(mBuffer.toString());			
		} else if (qName.equals("CreatedDate")){
			mIsBuffering = false;
			mCurrentHistory.setDateStart(parseDate(mBuffer.toString()));				
		} else if (qName.equals("Value")){
			mIsBuffering = false;
			mCurrentInfo.setValue(mBuffer.toString());
			mHistoryInfoList.add(mCurrentInfo);
		} else if (qName.equals("Step")){
			mIsBuffering = false;
			mCurrentInspectionStep.setStep(mBuffer.toString());
		} else if (qName.equals("Rating")){
			mIsBuffering = false;
			mCurrentInspectionStep.setRating(mBuffer.toString());
		} else if (qName.equals("Observation")){
			mIsBuffering = false;
			mCurrentInspectionStep.setObservation(mBuffer.toString());
		} else if (qName.equals("FailedStep")){	   	
			// Steps are collected here and the list is attached when InspectionFailedSteps closes,
			// which comes after all its FailedStep children.
			mInspectionStepList.add(mCurrentInspectionStep);
		} else if (qName.equals("InspectionFailedSteps")){	   	
			mCurrentHistory.setInspectionFailedSteps(mInspectionStepList);
		}			
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so chunks are appended; text
		// outside buffered elements is dropped.
		if (mIsBuffering) {
			mBuffer.append(ch, start, length);
		}
	}
	

	/** Parses the buffered element text as a date; returns null if it cannot be parsed. */
	protected Date parseDate(String dateStr) {
		Date res = null;
		try {
			res = mDTF.parse(mBuffer.toString());
		} catch (ParseException pe) {
			// The failure is logged with its stack trace instead of being thrown, so one bad date
			// leaves that start date null and the parse continues.
			Log.e(LOG_TAG, "Date parse error", pe);
		}
		return res;
	}
	
	/**
	 * Orders entries with String.compareTo on the name, which is case-sensitive, so "Zone" sorts
	 * before "area". A null name throws NullPointerException.
	 */
	private class InfoComparator implements Comparator<Info>{
		public InfoComparator(){
		}

		@Override
		public int compare(Info object1, Info object2) {
				return object1.getName().compareTo(object2.getName());
		}
	}	
}
