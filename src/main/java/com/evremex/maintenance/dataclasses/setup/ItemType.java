/*
 * Holds an item type's code, description, integer type, breakdown flag and setup key, saved either
 * directly or as one batched insert. write puts all five columns and throws when the base class
 * post reports failure. getBatch leaves out setup_id and otherwise writes the same columns. delete
 * removes the row matching the id.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class ItemType extends BaseDataClass {

	private String mCode;
	private String mDesc;
	/**
	 * The constructor does not set it, so it is 0 until setType is called.
	 */
	private int mType;
	private boolean mIsBreakdown;
	
	
	private long mSetupForeignKey;
	
	public ItemType () {
		mCode = "";
		mDesc = "";
		mIsBreakdown = false;
		
		mSetupForeignKey = 0;
	}
	
	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}
	
	public String getDesc() {
		return mDesc;
	}
	
	public void setDesc(String desc) {
		mDesc = desc;
	}
		
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
	
	public boolean getIsBreakdown() {
		return mIsBreakdown;
	}

	public void setIsBreakdown(boolean isBreakdown) {
		mIsBreakdown = isBreakdown;
	}

	@Override
	public void write(Context context) throws Exception {
		ContentValues values = new ContentValues();
		values.put("setup_id", mSetupForeignKey);
		values.put("type", mType);
		values.put("code", mCode);
		values.put("desc", mDesc);
		values.put("breakdown", mIsBreakdown);
		
		// A false result from post becomes an exception naming the item type.
		if(!post(context, ManagerUris.CONTENT_ITEMTYPE_URI, values))
			throw new Exception("Item Type failed to post to database");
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
		// Returns true only when at least one row with this id was removed.
		int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_ITEMTYPE_URI, "_id = " + getId(), null);
		
		if (rawRetVal > 0)
			retVal = true;
		
		return retVal;
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();

		// setup_id is absent here; the batch insert carries type, code, description and breakdown.
		values.put("type", mType);
		values.put("code", mCode);
		values.put("desc", mDesc);
		values.put("breakdown", mIsBreakdown);
		
		mOpsList.add(postToBatch(ManagerUris.CONTENT_ITEMTYPE_URI, values, backVal));
		
		return mOpsList;
	}
}
