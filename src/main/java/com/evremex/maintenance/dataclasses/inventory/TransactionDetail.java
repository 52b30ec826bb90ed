/*
 * Maps one transactiondetail row to an object that holds an item type, UPC, quantity, one parent
 * reference (transfer, receive or check-in/out) and a list of TrackingInfo children.
 * getTransactionDetail reads the row through Projection, builds the object from the cursor by
 * column position, and then adds every trackinginfo row whose transactionid matches. write resets
 * the shared batch pointer in SQLiteUtils, collects the operations from getBatch and applies them
 * in one content provider batch. A parent can also call getBatch to fold this detail into its own
 * batch, as WOCheckInOut does. buildXML nests the XML of each tracking info inside an ItemType
 * element.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TransactionDetail extends BaseDataClass {

	/**
	 * The cursor constructor reads these columns by index 0 to 7 in this order, so adding or
	 * moving a column means changing that constructor too.
	 */
	public static final String[] Projection = {"transactiondetail." + BaseColumns._ID,
	"transactiondetail.transferid",
	"transactiondetail.receiveid",
	"transactiondetail.checkinoutid",
	"transactiondetail.itemtype",
	"transactiondetail.description",
	"transactiondetail.upc",
	"transactiondetail.quantity"
	};
	
	//loads a transaction detail and its tracking infos by row id
	public static TransactionDetail getTransactionDetail(Context context, long rowId) throws Exception
	{
		Cursor c = null;
		Cursor c1 = null;
		try {
			// The row id is concatenated into the selection. Exactly one row must come back,
			// otherwise an exception is thrown and no partial object is returned.
			c = context.getContentResolver().query(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, Projection, BaseColumns._ID + " = " + rowId, null, null);
			if(c == null || c.getCount() != 1 || c.moveToFirst() == false)
				throw new Exception("Cannot get transactionDetail.");

			TransactionDetail transactionDetail = new TransactionDetail(c);

			// Tracking infos are matched on their transactionid column against the same row id.
			// Zero matches leaves the list empty rather than failing.
			c1 = context.getContentResolver().query(ManagerUris.CONTENT_TRACKINGINFO_URI, com.evremex.maintenance.dataclasses.inventory.TrackingInfo.Projection,
					"transactionid = " + rowId, null, null);
			if(c1 != null && c1.getCount() > 0 && c1.moveToFirst())
			{
				do {
					TrackingInfo trackingInfo = new TrackingInfo(c1);
					transactionDetail.getTrackingInfo().add(trackingInfo);
				} while (c1.moveToNext());
			}
			return transactionDetail;
		} catch (Exception e) {
			throw e;
		} finally {
			// Both cursors are closed whether the load succeeds or throws. c1 is still null if the
			// first query threw, which the null check covers.
			if(c != null) c.close();
			if(c1 != null) c1.close();
		}
	}
	
	private long mTransferId;
	private long mReceiveId;
	private long mCheckInOutId;
	private String mItemTypeCode;
	private String mItemTypeDesc;
	private String mUPC;
	private double mQuantity;
	
	private ArrayList<TrackingInfo> mTrackingInfos;
	
	public TransactionDetail()
	{
		super();
		mTrackingInfos = new ArrayList<TrackingInfo>();
	}
	
	public TransactionDetail(Cursor c) throws Exception
	{
		super();
		// A cursor sits at position -1 until it is moved, so the caller must move it to a row
		// before calling this.
		if(c.getPosition() < 0)
			throw new Exception("Cannot initialize TransactionDetail. Cursor position not set.");
		
		mId = c.getLong(0);
		mTransferId = c.getLong(1);
		mReceiveId = c.getLong(2);
		mCheckInOutId = c.getLong(3);
    	mItemTypeCode = c.getString(4);
    	mItemTypeDesc = c.getString(5);
    	mUPC = c.getString(6);
    	mQuantity = c.getDouble(7);
    	// The tracking list always starts empty here; getTransactionDetail fills it after
    	// construction.
    	mTrackingInfos = new ArrayList<TrackingInfo>();
	}
	
	public long getTransferId() {
		return mTransferId;
	}

	public void setTransferId(long transferId) {
		this.mTransferId = transferId;
	}

	public long getReceiveId() {
		return mReceiveId;
	}

	public void setReceiveId(long receiveId) {
		this.mReceiveId = receiveId;
	}

	public long getCheckInOutId() {
		return mCheckInOutId;
	}

	public void setCheckInOutId(long checkInOutId) {
		this.mCheckInOutId = checkInOutId;
	}

	public String getItemTypeCode() {
		return mItemTypeCode;
	}

	public void setItemTypeCode(String itemTypeCode) {
		this.mItemTypeCode = itemTypeCode;
	}

	public String getItemTypeDesc() {
		return mItemTypeDesc;
	}

	public void setItemTypeDesc(String itemTypeDesc) {
		this.mItemTypeDesc = itemTypeDesc;
	}

	public String getUPC() {
		return mUPC;
	}

	public void setUPC(String upc) {
		this.mUPC = upc;
	}

	public double getQuantity() {
		return mQuantity;
	}

	public String getQuantityLocalized(DecimalFormat formatter) {
		return formatter.format(mQuantity);
	}

	public void setQuantity(double quantity) {
		this.mQuantity = quantity;
	}

	/**
	 * Returns the live list, so callers that add to it change what getBatch and buildXML later
	 * write.
	 */
	public ArrayList<TrackingInfo> getTrackingInfo() {
		return mTrackingInfos;
	}

	public void setTrackingInfo(ArrayList<TrackingInfo> trackingInfo) {
		this.mTrackingInfos = trackingInfo;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		// Only the transactiondetail row is deleted here; tracking info rows are not touched.
		// Returns false when no row matched, for example while mId is still 0.
		int numDeleted = context.getContentResolver().delete(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI,
				BaseColumns._ID + " = " + mId, null);
		if(numDeleted > 0)
			return true;
		else
			return false;
	}

	@Override
	public void write(Context context) throws Exception {
		
		// The shared pointer is reset first because getBatch reads it after queuing this row, to
		// link the child rows.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
    	ContentProviderResult[] mRes = context.getContentResolver()
		.applyBatch("com.evremex.maintenance.provider", mOpsList);
		
	  	// The first operation is this row's own write. For a new object (mId 0) its result URI
	  	// carries the new id, so a URI ending in 42 sets mId to 42.
	  	if(mId == 0 && mRes[0] != null && mRes[0].uri != null)
    	{
    		long lId = ContentUris.parseId(mRes[0].uri);
    		mId = lId;
    	}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues splittedPointerFields) throws Exception {
		mOpsList = new ArrayList<>();
		
		ContentValues values = new ContentValues();
	      
        values.put("itemtype", mItemTypeCode);
        values.put("description", mItemTypeDesc);
        values.put("upc", mUPC);
        values.put("quantity", mQuantity);
        
        // only the first known parent reference is stored; otherwise the parent's batch pointer is used
        boolean refAdded = false;
        // Precedence runs transfer, then receive, then check-in/out. With mTransferId 5 and
        // mCheckInOutId 9, only transferid = 5 is stored.
        if(mTransferId > 0) { values.put("transferid", mTransferId); refAdded = true; }
        
        if(!refAdded)
        { if(mReceiveId > 0) { values.put("receiveid", mReceiveId); refAdded = true; } }
        
        if(!refAdded)
        { if(mCheckInOutId > 0) { values.put("checkinoutid", mCheckInOutId); refAdded = true; } }
        
        // When no parent id is positive, the parent's pointer fields in splittedPointerFields are
        // applied instead. When a real parent id is set, null is passed so those fields are
        // ignored.
        if(!refAdded)
        	mOpsList.add(postToBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, values, splittedPointerFields));
        else
        	mOpsList.add(postToBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, values, null));
	    	        
	    // This value is read right after this row's operation is queued, and it is what every
	    // tracking info receives as its transactionid pointer field.
	    int currentBatchPointer = SQLiteUtils.getBatchPointer();
		
		ContentValues trackingValues = new ContentValues();
		trackingValues.put("transactionid", currentBatchPointer);
		
		ArrayList<String> tags = new ArrayList<String>();
		for (TrackingInfo trackinginfo : mTrackingInfos) {
			
			// For an existing detail this passes the real id. For a new one mId is 0, and the
			// transactionid pointer in trackingValues is what links the child.
			trackinginfo.setTransactionId(mId);
			tags.add(trackinginfo.getTrackingId());
			mOpsList.addAll(trackinginfo.getBatch(context, trackingValues));
		}
		
		// For an existing detail, a tracking-info delete is appended after the children. It is
		// scoped by transactionid and given the trackingids just written. With an empty list, no
		// trackingid filter is passed.
		if(mId > 0)
		{
			if(tags.size() > 0)
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRACKINGINFO_URI, "transactionid", "trackingid", tags.toArray(new String[0])));
			else
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRACKINGINFO_URI, "transactionid", null, null));
		}
		
		return mOpsList;
	}

	public String buildXML() {
		XMLBuilder xmlbuilder = new XMLBuilder();
		// Opens ItemType. The end tags at the bottom must close TrackingInfos before ItemType to
		// keep the nesting.
		xmlbuilder.addSingleTagWithNoInnerString("ItemType");
		xmlbuilder.addTagToXMLWithValue("UPC", mUPC);
		xmlbuilder.addTagToXMLWithValue("Code", mItemTypeCode);
		xmlbuilder.addTagToXMLWithValue("Description", mItemTypeDesc);
		// Double.toString is not locale-aware, so a quantity of 2 is written as 2.0 whatever the
		// device locale, unlike getQuantityLocalized.
		xmlbuilder.addTagToXMLWithValue("Quantity", Double.toString(mQuantity));
		xmlbuilder.addSingleTagWithNoInnerString("TrackingInfos");
		for(int i=0; i < mTrackingInfos.size(); i++)
			xmlbuilder.addSingleRawValue(mTrackingInfos.get(i).buildXML());
		xmlbuilder.addEndTag("TrackingInfos");
		xmlbuilder.addEndTag("ItemType");
		return xmlbuilder.toString();
	}
}
