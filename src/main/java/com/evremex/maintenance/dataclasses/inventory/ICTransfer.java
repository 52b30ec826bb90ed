/*
 * Holds one inventory transfer between two locations together with its list of TransactionDetail
 * lines, and moves it between the transfers table, the content provider and an XML form.
 * getICTransfer reads the header row by id and then loads each detail whose transferid matches.
 * write resets the shared batch pointer, builds the operation list with getBatch, applies it in
 * one batch and takes a new id from the first result. getBatch queues the header first, then each
 * detail's operations with a back-reference value, and for saved transfers a delete against the
 * detail table; buildXML nests each detail's own XML under ItemTypes.
 */
package com.evremex.maintenance.dataclasses.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class ICTransfer extends BaseDataClass {
	/**
	 * Column order here fixes the indexes read by the Cursor constructor: _id is 0, fromlocation
	 * 1, tolocation 2, transferdate 3, guid 4, status 5, errormsg 6; changing one means changing
	 * the other.
	 */
	public static final String[] Projection = {
		"transfers._id",
		"transfers.fromlocation",
		"transfers.tolocation",
		"transfers.transferdate",
		"transfers.guid",
		"transfers.status",
		"transfers.errormsg"
	};
	
	private String mFromLocation;
	private String mToLocation;
	private long mTransferDate;
	private String mGUID;
	private int mStatus;
	private String mErrorMessage;
	/**
	 * Starts empty in both constructors and is filled only by getICTransfer or by callers through
	 * getDetails and setDetails.
	 */
	private ArrayList<TransactionDetail> mDetailsList;
	
	public ICTransfer() {
		mDetailsList = new ArrayList<TransactionDetail>();
	}
	
	public ICTransfer(Cursor c) throws Exception {
		// A cursor before its first row reports position -1, so the caller must move it onto a row
		// before constructing.
		if (c.getPosition()<0) {
			throw new Exception("Cannot initialize ICTransfer. Cursor position not set.");
		}
		
		mId = c.getLong(0);
		mFromLocation = c.getString(1);
		mToLocation = c.getString(2);
		mTransferDate = c.getLong(3);
		mGUID = c.getString(4);
		mStatus = c.getInt(5);
		mErrorMessage = c.getString(6);
		mDetailsList = new ArrayList<TransactionDetail>();
	}
	
	public static ICTransfer getICTransfer(Context context, long id) throws Exception {
		Cursor c = null;
		Cursor cDetail = null;
		
		try {
			// The query must return exactly one row, otherwise an exception is thrown, and the
			// finally block still closes whichever cursors were opened.
			c = context.getContentResolver().query(ManagerUris.CONTENT_ICTRANSFER_URI, Projection, 
					"_id = "+id, null, null);
			
			if (c==null || c.getCount()!=1 || !c.moveToFirst()) {
				throw new Exception("Cannot get ICTransfer.");
			}
			
			ICTransfer transfer = new ICTransfer(c);
			
			// Only detail ids are fetched here; each id is then loaded in full by
			// TransactionDetail.getTransactionDetail, and details are added in the order the
			// cursor returns them.
			cDetail = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, 
					new String[] {"_id"}, 
					"transferid = "+id, null, null);
			
			// No matching details leaves the list empty rather than failing.
			if (cDetail!=null && cDetail.getCount()>0 && cDetail.moveToFirst()) {
				do {
					TransactionDetail detail = TransactionDetail.getTransactionDetail(context, 
							cDetail.getLong(0));
					transfer.getDetails().add(detail);
				} while (cDetail.moveToNext());
			}
			
			return transfer;
		}
		finally {
			//clean up relevant cursors here
			if (c!=null) {
				c.close();
			}
			if (cDetail!=null) {
				cDetail.close();
			}
		}
	}
	
	//Get and Set funcions
	
	public String getFromLocation() {
		return mFromLocation;
	}
	
	public String getFromLocationToDisplay() {
		// Display getters swap null for an empty string; the plain getters still return the raw
		// value.
		return (mFromLocation==null ? "" : mFromLocation);
	}
	
	public void setFromLocation(String value) {
		mFromLocation = value;
	}
	
	public String getToLocation() {
		return mToLocation;
	}
	
	public String getToLocationToDisplay() {
		return (mToLocation==null ? "" : mToLocation);
	}
	
	public void setToLocation(String value) {
		mToLocation = value;
	}
	
	public long getTransferDate() {
		return mTransferDate;
	}
	
	public String getTransferDateToDisplay(DateFormat formatter) {
		return SQLiteUtils.toFormattedDate(mTransferDate, formatter);
	}
	
	public void setTransferDate(long value) {
		mTransferDate = value;
	}
	
	public String getGUID() {
		// Returns an empty string for a null GUID, so callers cannot tell an unset GUID from an
		// empty one.
		return (mGUID==null ? "" : mGUID);
	}
	
	public void setGUID(String value) {
		mGUID = value;
	}
	
	public void setRandomGUID() {
		UUID guid = UUID.randomUUID();
		mGUID = guid.toString();
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setStatus(int value) {
		mStatus = value;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public void setErrorMessage(String value) {
		mErrorMessage = value;
	}
	
	public ArrayList<TransactionDetail> getDetails() {
		return mDetailsList;
	}
	
	public void setDetails(ArrayList<TransactionDetail> items) {
		mDetailsList = items;
	}
	
	//Implemented functions
	@Override
	public boolean delete(Context context) throws Exception {
		int result = 0;
		// Returns true when at least one row is reported deleted; this call issues no delete
		// against the detail table.
		result = context.getContentResolver().delete(ManagerUris.CONTENT_ICTRANSFER_URI, 
				"_id = "+mId, null);
		
		return (result>0);
	}
	
	@Override
	public void write(Context context) throws Exception {
		// The pointer must be reset before getBatch reads it, because the back-reference value
		// given to the details comes from SQLiteUtils.getBatchPointer().
		SQLiteUtils.resetBatchPointer();
		mOpsList = this.getBatch(context, null);
		ContentProviderResult[] results = 
			context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
		
		// results[0] belongs to the header operation because getBatch always queues it first; only
		// a transfer still at id 0 takes the id parsed from the returned uri.
		if (mId==0 && results[0]!=null && results[0].uri!=null) {
			mId = ContentUris.parseId(results[0].uri);
		}
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues cv)
	throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		//set random guid
		if (mId==0) {
			// A new GUID is generated on every getBatch call while the id is still 0, so building
			// the batch twice before saving yields two different GUIDs.
			this.setRandomGUID();
		}
		
		//insert or update Transfers table
		ContentValues values = new ContentValues();
		values.put("fromlocation", mFromLocation);
		values.put("tolocation", mToLocation);
		values.put("transferdate", mTransferDate);
		values.put("guid", mGUID);
		values.put("status", mStatus);
		values.put("errormsg", mErrorMessage);
		// The header operation goes in before any detail so it sits at index 0 of the batch, which
		// write relies on.
		mOpsList.add(postToBatch(ManagerUris.CONTENT_ICTRANSFER_URI, values, cv));
		
		//insert or update TransactionDetails
  		int backRefId = SQLiteUtils.getBatchPointer();
  		ContentValues backRef = new ContentValues();
  		// The pointer value is read after the header is queued and is passed as transferid in the
  		// ContentValues handed to each detail's getBatch.
  		backRef.put("transferid", backRefId);
  		
  		ArrayList<String> itemTypeCodes = new ArrayList<String>();
  		for (TransactionDetail detail : mDetailsList) {
  			// For a new transfer this sets transferid 0 on each detail; the link then has to come
  			// from the backRef values.
  			detail.setTransferId(mId);
  			
  			itemTypeCodes.add(detail.getItemTypeCode());
  			
  			ArrayList<ContentProviderOperation> b = 
  				detail.getBatch(context, backRef);
  			mOpsList.addAll(b);
  		}
  		
  		//remove any extra values
  		if (mId>0) {
  			// Only a saved transfer queues this delete; with codes present it gets the transferid
  			// and itemtype columns plus those codes, and with no details it is called with the
  			// transferid column alone.
  			if (itemTypeCodes.size()>0) {
	  			mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, 
	  					"transferid",
	  					"itemtype",
	  					itemTypeCodes.toArray(new String[0])));
  			}
  			else {
  				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, 
  					"transferid", null, null));
  			}
  		}
		
		return mOpsList;
	}
	
	public String buildXML() {
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.addSingleTagWithNoInnerString("InventoryControlTransfer");
		xmlBuilder.addTagToXMLWithValue("GUID", this.mGUID);
		xmlBuilder.addTagToXMLWithValue("FromLocation", this.mFromLocation);
		xmlBuilder.addTagToXMLWithValue("ToLocation", this.mToLocation);
		
		String dateString = SQLiteUtils.toFormattedDateTime(mTransferDate);
		xmlBuilder.addTagToXMLWithValue("TransferDate", dateString);
		
		// RecordId carries the local row id, which is 0 until the transfer has been written.
		xmlBuilder.addTagToXMLWithValue("RecordId", Long.toString(this.mId));
		// ItemTypes is opened here and closed after the loop, with each detail's XML inserted raw
		// between.
		xmlBuilder.addSingleTagWithNoInnerString("ItemTypes");
		for (int i=0; i<mDetailsList.size(); i++) {
			xmlBuilder.addSingleRawValue(mDetailsList.get(i).buildXML());
		}
		xmlBuilder.addEndTag("ItemTypes");
		xmlBuilder.addEndTag("InventoryControlTransfer");
		return xmlBuilder.toString();
	}
}
