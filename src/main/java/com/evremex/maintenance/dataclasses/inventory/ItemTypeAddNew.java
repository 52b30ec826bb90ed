/*
 * Holds one new item type record, with UPC, code, description, location, quantity, make, model,
 * bill and cost prices, GUID and error message, and saves it to the additemtype table through the
 * content provider. getItemTypeAddNew loads a single row by id through the Cursor constructor.
 * write resets the shared batch pointer, builds a one-operation list with getBatch and applies it,
 * taking a new id from the first result. Setters only change fields in memory until write runs.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

public class ItemTypeAddNew extends BaseDataClass {
	/**
	 * Column order fixes the indexes used by the Cursor constructor: _id 0, upc 1, code 2,
	 * description 3, location 4, quantity 5, make 6, model 7, billPrice 8, costPrice 9, guid 10,
	 * errormsg 11.
	 */
	public static final String[] Projection = {
        "additemtype._id",
        "additemtype.upc",
        "additemtype.code",
        "additemtype.description",
		"additemtype.location",
		"additemtype.quantity",
		"additemtype.make",
		"additemtype.model",
		"additemtype.billPrice",
		"additemtype.costPrice",
		"additemtype.guid",
		"additemtype.errormsg"
    };
    
    private String mUPC;
    private String mCode;
    private String mDescription;
    private String mInvLocation;
    /**
     * Quantity and both prices are floats, read with getFloat and written back as float values.
     */
    private float mQuantity;
    private String mMake;
    private String mModel;
    private float mBillPrice;
    private float mCostPrice;
    private String mGUID;
    private String mErrorMessage;
    
    public ItemTypeAddNew() {
    	//do nothing here
    }
    
    public ItemTypeAddNew(Cursor c) throws Exception {
    	// Position -1 means the cursor has not been moved onto a row yet.
    	if (c.getPosition()<0) {
			throw new Exception("Cannot initialize ItemTypeAddNew");
		}
		
		mId = c.getLong(0);
		mUPC = c.getString(1);
		mCode = c.getString(2);
		mDescription = c.getString(3);
		mInvLocation = c.getString(4);
		mQuantity = c.getFloat(5);
		mMake = c.getString(6);
		mModel = c.getString(7);
		mBillPrice = c.getFloat(8);
		mCostPrice = c.getFloat(9);
		mGUID = c.getString(10);
		mErrorMessage = c.getString(11);
    }
    
	public static ItemTypeAddNew getItemTypeAddNew(Context context, long id) throws Exception {
		Cursor c = null;
		
		try {
			// Exactly one row must match the id or an exception is thrown; the finally block
			// closes the cursor on both paths.
			c = context.getContentResolver().query(ManagerUris.CONTENT_ADDNEW_URI, Projection,
				"_id = "+id, null, null);
			
			if (c==null || c.getCount()!=1 || !c.moveToFirst()) {
				throw new Exception("Cannot get ItemTypeAddNew.");
			}
			return new ItemTypeAddNew(c);
		}
		finally {
			if (c!=null) {
				c.close();
			}
		}
	}
    
    //Get and Set Functions
    
    public String getUPC() {
    	return mUPC;
    }
    
    public String getUPCToDisplay() {
    	// Display getters return an empty string in place of null, while the plain getters return
    	// the raw value.
    	return (mUPC==null ? "" : mUPC);
    }
    
    public void setUPC(String upc) {
    	mUPC = upc;
    }
    
    public String getCode() {
    	return mCode;
    }
    
    public String getCodeToDisplay() {
    	return (mCode==null ? "" : mCode);
    }
    
    public void setCode(String code) {
    	mCode = code;
    }
    
    public String getDescription() {
    	return mDescription;
    }
    
    public String getDescriptionToDisplay() {
    	return (mDescription==null ? "" : mDescription);
    }
    
    public void setDescription(String description) {
    	mDescription = description;
    }
    
    public String getInvLocation() {
    	return mInvLocation;
    }
    
    public String getInvLocationToDisplay() {
    	return (mInvLocation==null ? "" : mInvLocation);
    }
    
    public void setInvLocation(String location) {
    	mInvLocation = location;
    }
    
    public float getQuantity() {
    	return mQuantity;
    }
    
    public String getQuantityLocalized(DecimalFormat formatter) {
    	// Formatting is left to the caller's DecimalFormat, so the same float can show as 2.5 or
    	// 2,5 depending on its pattern and locale symbols.
    	return formatter.format(mQuantity);
    }
    
    public void setQuantity(float quantity) {
    	mQuantity = quantity;
    }
    
    public String getMake() {
    	return mMake;
    }
    
    public String getMakeToDisplay() {
    	return (mMake==null ? "" : mMake);
    }
    
    public void setMake(String make) {
    	mMake = make;
    }
    
    public String getModel() {
    	return mModel;
    }
    
    public String getModelToDisplay() {
    	return (mModel==null ? "" : mModel);
    }
    
    public void setModel(String model) {
    	mModel = model;
    }
    
    public float getBillPrice() {
    	return mBillPrice;
    }
    
    public String getBillPriceLocalized(DecimalFormat formatter) {
    	return formatter.format(mBillPrice);
    }
    
    public void setBillPrice(float price) {
    	mBillPrice = price;
    }
    
    public float getCostPrice() {
    	return mCostPrice;
    }
    
    public String getCostPriceLocalized(DecimalFormat formatter) {
    	return formatter.format(mCostPrice);
    }
    
    public void setCostPrice(float price) {
    	mCostPrice = price;
    }
    
    public String getGUID() {
    	// Returns an empty string when no GUID is set.
    	return (mGUID==null ? "" : mGUID);
    }
    
    public void setGUID(String guid) {
    	mGUID = guid;
    }
    
    public void setRandomGUID() {
    	UUID guid = UUID.randomUUID();
    	mGUID = guid.toString();
    }
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public void setErrorMessage(String msg) {
    	mErrorMessage = msg;
    }
    
    //Implemented Function
    
    @Override
    public boolean delete(Context context) throws Exception {
    	int result = 0;
		// Deletes by this object's id and returns true when at least one row is reported removed.
		result = context.getContentResolver().delete(ManagerUris.CONTENT_ADDNEW_URI, 
			"_id = "+mId, null);
		
		return (result>0);
    }
    
    @Override
    public void write(Context context) throws Exception {
    	// Reset before getBatch as in the other data classes here, even though this batch holds a
    	// single operation.
    	SQLiteUtils.resetBatchPointer();
    	mOpsList = this.getBatch(context, null);
		ContentProviderResult[] results = 
			context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
		
		// results[0] is the single additemtype operation; a record still at id 0 takes the id
		// parsed from the returned uri, and an existing one keeps its id.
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
    		// A record with id 0 gets a fresh GUID each time a batch is built, so building an
    		// unsaved object twice changes its GUID.
    		this.setRandomGUID();
    	}
    	
    	//insert or update additemtype table
    	ContentValues values = new ContentValues();
    	values.put("upc", mUPC);
    	values.put("code", mCode);
    	values.put("description", mDescription);
    	// Keys must match the additemtype column names listed in Projection; the order of the puts
    	// has no effect.
    	values.put("quantity", mQuantity);
    	values.put("location", mInvLocation);
		values.put("make", mMake);
		values.put("model", mModel);
		values.put("billPrice", mBillPrice);
		values.put("costPrice", mCostPrice);
		values.put("guid", mGUID);
		values.put("errormsg", mErrorMessage);
		// cv is passed through to postToBatch together with the values; write passes null.
		mOpsList.add(postToBatch(ManagerUris.CONTENT_ADDNEW_URI, values, cv));
		
		return mOpsList;
    }
}
