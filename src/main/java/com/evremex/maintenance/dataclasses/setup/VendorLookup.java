/*
 * Holds a vendor's code, name and list of property strings, and saves them as one vendorlookup row
 * in which the list is joined into a single '^'-separated propertyList value. write resets the
 * shared batch pointer and applies the one-insert batch from getBatch through the content
 * resolver. If the object has no id yet, write takes it from the inserted row's URI, and delete
 * removes that row by id.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class VendorLookup extends BaseDataClass implements BaseLookupItem {
	protected String mCode;
	protected String mName;
	private ArrayList<String> mPropertyList;
	
	/**
	 * Defaults to empty strings and an empty list so getBatch can run before any setter is called.
	 */
	public VendorLookup() {
		mCode = "";
		mName = "";
		mPropertyList = new ArrayList<String>();
	}
	
	public VendorLookup(String code, String name) {
		mCode = code;
		mName = name;
		mPropertyList = new ArrayList<String>();
	}
	
	@Override
	public String getCode() {
		return mCode;
	}
	
	public void setCode(String code) {
		mCode = code;
	}

	public String getName() {
		return mName;
	}
	
	@Override
	public String getDescription() {
		return getName();
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public ArrayList<String> getPropertyList() {
		return mPropertyList;
	}
	
	public void setPropertyList(ArrayList<String> propertyList) {
		mPropertyList = propertyList;
	}
	
	@Override
	public boolean delete(Context context) throws Exception {
		int rowsModified = context.getContentResolver().delete(ManagerUris.CONTENT_VENDORLOOKUP_URI, "_id = " + getId(), null);
		return rowsModified > 0;
	}
	
	@Override
	public void write(Context context) throws Exception {
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
		
		ContentProviderResult[] results = context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
		// Only the first save sets mId, and results[0] belongs to the single insert getBatch
		// builds.
		if (mId == 0 && results[0] != null && results[0].uri != null)
			mId = ContentUris.parseId(results[0].uri);
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues back_ref) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		//Post to Vendor table
		ContentValues values = new ContentValues();
		values.put("code", mCode);
		values.put("name", mName);
		StringBuilder property_list = new StringBuilder();
		// A separator goes before every entry except the first, so [P1, P2, P3] gives "P1^P2^P3"
		// and an empty list gives an empty string.
		for (int i = 0; i < mPropertyList.size(); i++) {
			if (i == 0) {
				property_list.append(mPropertyList.get(i));
			}
			else {
				property_list.append('^');
				property_list.append(mPropertyList.get(i));
			}
		}
		values.put("propertyList", property_list.toString());		
		mOpsList.add(postToBatch(ManagerUris.CONTENT_VENDORLOOKUP_URI, values, back_ref));
		
		return mOpsList;
	}
}
