/*
 * Holds an item type code and description paired with a UPC, plus a GUID and an error message, and
 * saves them to the addupc table through the content provider. getItemTypeAddUPC reads one row by
 * id via the Cursor constructor. write resets the shared batch pointer, builds a single-operation
 * batch with getBatch and applies it, taking a new id from the first result.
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

import java.util.ArrayList;
import java.util.UUID;

public class ItemTypeAddUPC extends BaseDataClass {
	/**
	 * Index order used by the Cursor constructor: _id 0, itemtype 1, description 2, upc 3, guid 4,
	 * errormsg 5.
	 */
	public static final String[] Projection = {
		"addupc._id",
        "addupc.itemtype",
        "addupc.description",
        "addupc.upc",
        "addupc.guid",
		"addupc.errormsg"
    };
    
    private String mItemTypeCode;
    private String mItemTypeDesc;
    private String mUPC;
    private String mGUID;
    private String mErrorMessage;
    
    public ItemTypeAddUPC() {
    	//do nothing here
    }
    
    public ItemTypeAddUPC(Cursor c) throws Exception {
    	// The cursor must already be on a row; position -1 throws.
    	if (c.getPosition()<0) {
			throw new Exception("Cannot initialize ItemTypeAddUPC. Cursor position not set.");
		}
		
		mId = c.getLong(0);
		mItemTypeCode = c.getString(1);
		mItemTypeDesc = c.getString(2);
		mUPC = c.getString(3);
		mGUID = c.getString(4);
		mErrorMessage = c.getString(5);
    }
    
	public static ItemTypeAddUPC getItemTypeAddUPC(Context context, long id) throws Exception {
		Cursor c = null;
		
		try {
			// Exactly one matching row is required; the cursor is closed in finally whether the
			// read succeeds or throws.
			c = context.getContentResolver().query(ManagerUris.CONTENT_ADDUPC_URI, Projection,
				"_id = "+id, null, null);
			
			if (c==null || c.getCount()!=1 || !c.moveToFirst()) {
				throw new Exception("Cannot get ItemTypeAddUPC.");
			}
			return new ItemTypeAddUPC(c);
		}
		finally {
			if (c!=null) {
				c.close();
			}
		}
	}
    
    //Get and Set Functions
    
    public String getItemTypeCode() {
    	return mItemTypeCode;
    }
    
    public String getItemTypeCodeToDisplay() {
    	// Display getters substitute an empty string for null.
    	return (mItemTypeCode==null ? "" : mItemTypeCode);
    }
    
    public void setItemTypeCode(String value) {
    	mItemTypeCode = value;
    }
    
    public String getItemTypeDescription() {
    	return mItemTypeDesc;
    }
    
    public String getItemTypeDescriptionToDisplay() {
    	return (mItemTypeDesc==null ? "" : mItemTypeDesc);
    }
    
    public void setItemTypeDescription(String value) {
    	mItemTypeDesc = value;
    }
    
    public String getUPC() {
    	return mUPC;
    }
    
    public String getUPCToDisplay() {
    	return (mUPC==null ? "" : mUPC);
    }
    
    public void setUPC(String value) {
    	mUPC = value;
    }
    
    public String getGUID() {
    	return (mGUID==null ? "" : mGUID);
    }
    
    public void setGUID(String value) {
    	mGUID = value;
    }
    
    public void setRandomGUID() {
    	UUID guid = UUID.randomUUID();
    	mGUID = guid.toString();
    }
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public void setErrorMessage(String value) {
    	mErrorMessage = value;
    }
    
    //Implemented Function
    
    @Override
    public boolean delete(Context context) throws Exception {
    	int result = 0;
		// Returns true when the provider reports at least one deleted row for this id.
		result = context.getContentResolver().delete(ManagerUris.CONTENT_ADDUPC_URI, 
			"_id = "+mId, null);
		
		return (result>0);
    }
    
    @Override
    public void write(Context context) throws Exception {
    	SQLiteUtils.resetBatchPointer();
    	mOpsList = this.getBatch(context, null);
		ContentProviderResult[] results = 
			context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
		
		// Only a record still at id 0 adopts the id parsed from the first result's uri.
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
    		// A new GUID is generated each time a batch is built for an unsaved record.
    		this.setRandomGUID();
    	}
    	
    	//insert or update addupc table
    	ContentValues values = new ContentValues();
    	// The item type code and description are stored under the table's itemtype and description
    	// columns.
    	values.put("itemtype", mItemTypeCode);
    	values.put("description", mItemTypeDesc);
		values.put("upc", mUPC);
		values.put("guid", mGUID);
		values.put("errormsg", mErrorMessage);
		mOpsList.add(postToBatch(ManagerUris.CONTENT_ADDUPC_URI, values, cv));
		
		return mOpsList;
    }
}
