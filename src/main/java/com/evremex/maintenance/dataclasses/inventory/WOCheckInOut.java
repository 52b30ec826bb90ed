/*
 * Maps a work order check-in/out row of the checkinout table to an object that owns a list of
 * TransactionDetail lines. getWOCheckInOut loads the header by row id and then loads each detail
 * whose checkinoutid matches through TransactionDetail.getTransactionDetail, which also brings in
 * that detail's tracking infos. write resets the SQLiteUtils batch pointer, builds one operation
 * list through getBatch covering the header, the details and their tracking infos, and applies it
 * in a single applyBatch call. buildXML emits the header fields with each detail's ItemType XML
 * nested inside.
 */
package com.evremex.maintenance.dataclasses.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class WOCheckInOut extends BaseDataClass {

	/**
	 * The cursor constructor reads these columns by index 0 to 6, so their order must match it.
	 */
	public static final String[] Projection = {"checkinout." + BaseColumns._ID,
			"checkinout.poid",
			"checkinout.invlocation",
    		"checkinout.requestDate",
    		"checkinout.guid",
    		"checkinout.status",
    		"checkinout.errormsg"};
	
	//loads a work order check in/out and its transaction details by row id
	public static WOCheckInOut getWOCheckInOut(Context context, long rowId) throws Exception
	{
		Cursor c = null;
		Cursor c1 = null;
		try {
			c = context.getContentResolver().query(ManagerUris.CONTENT_WOCHECKINOUT_URI, Projection, BaseColumns._ID + " = " + rowId, null, null);
			if(c != null && c.getCount() == 1 && c.moveToFirst())
			{
				WOCheckInOut woCheckout = new WOCheckInOut(c);

				// Only detail ids are fetched here. Each id then costs two more queries (the
				// detail row and its tracking infos).
				c1 = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[] {"_id"},
						"checkinoutid = " + rowId, null, null);
				if(c1 != null && c1.getCount() > 0 && c1.moveToFirst())
				{
					do {
						// If any detail fails to load, the exception propagates and the whole
						// header load fails.
						TransactionDetail detail = TransactionDetail.getTransactionDetail(context, c1.getLong(0));
						woCheckout.getDetails().add(detail);
					} while (c1.moveToNext());
				}
				return woCheckout;
			}
			else
				throw new Exception("Cannot get WOCheckInOut.");
		} catch (Exception e) {
			throw e;
		} finally {
			if(c != null) c.close();
			if(c1 != null) c1.close();
		}
	}
	
	private long mWOId;
	private String mInvLocation;
	private long mDateRequested;
	private String mGUID;
	private int mStatus;
	private String mErrorMessage;
	
	private ArrayList<TransactionDetail> mDetailsList;
	
	public WOCheckInOut()
	{
		super();
		mDetailsList = new ArrayList<TransactionDetail>();
	}
	
	public WOCheckInOut(Cursor c) throws Exception
	{
		super();
		// The caller must have moved the cursor onto a row, since position -1 means no row is
		// selected.
		if(c.getPosition() < 0)
			throw new Exception("Cannot initialize WOCheckInout. Cursor position not set.");
		
		mId = c.getLong(0);
		mWOId = c.getLong(1);
		mInvLocation = c.getString(2);
		mDateRequested = c.getLong(3);
		mGUID = c.getString(4);
    	mStatus = c.getInt(5);
    	mErrorMessage = c.getString(6);
    	mDetailsList = new ArrayList<TransactionDetail>();
	}
	public long getWOId() {
		return mWOId;
	}

	public void setWOId(long wOId) {
		this.mWOId = wOId;
	}

	public String getInventoryLocation() {
		return mInvLocation;
	}

	public void setInventoryLocation(String inventoryLocation) {
		this.mInvLocation = inventoryLocation;
	}

	public long getDateRequested() {
		return mDateRequested;
	}
	
	public String getDateRequestedToDisplay(DateFormat sdf) {
		return SQLiteUtils.toFormattedDate(mDateRequested, sdf);
	}

	public void setDateRequested(long dateRequested) {
		this.mDateRequested = dateRequested;
	}

	public String getGUID() {
		// Null becomes an empty string here, but buildXML and getBatch read mGUID directly and do
		// not apply this.
		return (mGUID == null) ? "" : mGUID;
	}

	public void setGUID(String gUID) {
		this.mGUID = gUID;
	}
	
	public void setRandomGUID() {
		this.mGUID = UUID.randomUUID().toString();
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.mErrorMessage = errorMessage;
	}

	public ArrayList<TransactionDetail> getDetails() {
		return mDetailsList;
	}

	public void setDetails(ArrayList<TransactionDetail> details) {
		this.mDetailsList = details;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		// Only the checkinout row is deleted here; detail rows are not touched.
		int numDeleted = context.getContentResolver().delete(ManagerUris.CONTENT_WOCHECKINOUT_URI,
				BaseColumns._ID + " = " + mId, null);
		if(numDeleted > 0)
			return true;
		else
			return false;
	}

	@Override
	public void write(Context context) throws Exception {
		
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
    	ContentProviderResult[] mRes = context.getContentResolver()
		.applyBatch("com.evremex.maintenance.provider", mOpsList);
		
	  	// A new header (mId 0) takes its id from the first result URI, which is the header's own
	  	// write; a URI ending in 7 sets mId to 7.
	  	if(mId == 0 && mRes[0] != null && mRes[0].uri != null)
    	{
    		long lId = ContentUris.parseId(mRes[0].uri);
    		mId = lId;
    	}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues splittedPointerFields) throws Exception {
		mOpsList = new ArrayList<>();
		
		// A new record gets a fresh random GUID each time getBatch runs before its id is known, so
		// calling it twice before write replaces the first GUID.
		if(mId == 0) setRandomGUID();
		ContentValues values = new ContentValues();
	      
        values.put("poid", mWOId);
        values.put("invlocation", mInvLocation);
        values.put("requestDate", mDateRequested);
        values.put("guid", mGUID);
        values.put("status", mStatus);
        values.put("errormsg", mErrorMessage);
        // splittedPointerFields is always passed on here, unlike in TransactionDetail; from write
        // it is null.
        mOpsList.add(postToBatch(ManagerUris.CONTENT_WOCHECKINOUT_URI, values, splittedPointerFields));
	    	        
	    int currentBatchPointer = SQLiteUtils.getBatchPointer();

		ContentValues itemTypeValues = new ContentValues();
		// The pointer read after the header is queued goes under checkinoutid in the values handed
		// to every detail.
		itemTypeValues.put("checkinoutid", currentBatchPointer);
		    	
		ArrayList<String> tags = new ArrayList<String>();
		for(TransactionDetail itemType : mDetailsList)
		{
			// For a new header mId is 0, so a detail falls back to the checkinoutid pointer. A
			// detail with a positive transfer or receive id keeps that reference instead, and no
			// header link is stored.
			itemType.setCheckInOutId(mId);
			// Item type codes form the tag list for the cleanup delete, so two details with the
			// same code give a duplicate tag.
			tags.add(itemType.getItemTypeCode());
			mOpsList.addAll(itemType.getBatch(context, itemTypeValues));
		}
		
		// For an existing header, a detail delete is appended after the details. It is scoped by
		// checkinoutid and given the item types just written. With no details, no itemtype filter
		// is passed.
		if(mId > 0)
		{
			if(tags.size() > 0)
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, "checkinoutid", "itemtype", tags.toArray(new String[0])));
			else
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, "checkinoutid", null, null));
		}
		
		return mOpsList;
	}

	public String buildXML() {
		XMLBuilder xmlbuilder = new XMLBuilder();
		
		xmlbuilder.addSingleTagWithNoInnerString("WorkOrderCheckInOut");
		xmlbuilder.addTagToXMLWithValue("GUID", mGUID);
		xmlbuilder.addTagToXMLWithValue("WOId", Long.toString(mWOId));
		xmlbuilder.addTagToXMLWithValue("InvLocation", mInvLocation);
		// The XML uses toFormattedDateTime, while getDateRequestedToDisplay uses toFormattedDate
		// with a caller-supplied format.
		xmlbuilder.addTagToXMLWithValue("RequestDate", SQLiteUtils.toFormattedDateTime(mDateRequested));
		// RecordId is 0 until write has stored a new row and read back its id.
		xmlbuilder.addTagToXMLWithValue("RecordId", Long.toString(mId));
		xmlbuilder.addSingleTagWithNoInnerString("ItemTypes");
		for(int i=0; i < mDetailsList.size(); i++)
			xmlbuilder.addSingleRawValue(mDetailsList.get(i).buildXML());
		xmlbuilder.addEndTag("ItemTypes");
		xmlbuilder.addEndTag("WorkOrderCheckInOut");
		return xmlbuilder.toString();
	}
}
