/*
 * Holds an inventory location's code, integer type and setup key. write inserts all three through
 * the base class post and throws on failure. getBatch builds one batched insert with only type and
 * code, and delete removes the row by id.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class InventoryLocation extends BaseDataClass {

	private String mCode;
	/**
	 * The constructor does not set it, so it stays 0 until setType is called.
	 */
	private int mType;
	
	
	private long mSetupForeignKey;
	
	public InventoryLocation () {
		mCode = "";
		mSetupForeignKey = 0;
	}
	
	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}
	
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public void write(Context context) throws Exception {
		ContentValues values = new ContentValues();
		// Only the direct write path stores setup_id.
		values.put("setup_id", mSetupForeignKey);
		values.put("type", mType);
		values.put("code", mCode);
		
		if(!post(context, ManagerUris.CONTENT_INVENTORYLOCATION_URI, values))
			throw new Exception("Inventory Location failed to post to database");
	}

	public long getSetupForeignKey() {
		return mSetupForeignKey;
	}

	public void setSetupForeignKey(long foreignKey) {
		mSetupForeignKey = foreignKey;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		boolean retVal = false;
		// Returns true when the provider reports at least one row deleted for this id.
		int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_INVENTORYLOCATION_URI, "_id = " + getId(), null);
		
		if (rawRetVal > 0)
			retVal = true;
		
		return retVal;
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();

		values.put("type", mType);
		values.put("code", mCode);
		
		// The returned list always holds this single operation.
		mOpsList.add(postToBatch(ManagerUris.CONTENT_INVENTORYLOCATION_URI, values, backVal));
		
		return mOpsList;
	}
}
