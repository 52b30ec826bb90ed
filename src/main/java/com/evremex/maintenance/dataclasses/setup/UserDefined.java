/*
 * Describes one user-defined field, with its index, label, list value and visible, required and
 * requiresWS flags, saved as a single userdefined row. write resets the shared batch pointer and
 * builds a one-insert batch through getBatch with no back reference. It applies that batch through
 * the content resolver and, on a first save, takes the new row id from the first result's URI.
 * delete removes the row by id.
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

public class UserDefined extends BaseDataClass {
	/**
	 * Readers using this projection get _id first, then the six stored fields in this order.
	 */
	public static final String[] Projection = new String[] {
		"userdefined._id",
		"userdefined.ud_index",
		"userdefined.label",
		"userdefined.list",
		"userdefined.isVisible",		
		"userdefined.isRequired",
		"userdefined.requiresWS",
	};
	
	private int mIndex;
	private String mLabel;
	private String mList;
	private boolean mIsVisible,mIsRequired,mRequiresWS;
	
	public void setIndex(int index) {
		this.mIndex = index;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public void setLabel(String label) {
		this.mLabel = label;
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	public void setList(String list) {
		this.mList = list;
	}
	
	public String getList() {
		return mList;
	}
	
	public void setIsVisible(boolean isVisible) {
		this.mIsVisible = isVisible;
	}
	
	public boolean getIsVisible() {
		return mIsVisible;
	}
	
	public void setIsRequired(boolean isRequired) {
		this.mIsRequired = isRequired;
	}
	
	public boolean getIsRequired() {
		return mIsRequired;
	}
	
	public void setRequiresWS(boolean requiresWS) {
		this.mRequiresWS = requiresWS;
	}
	
	public boolean getRequiresWS() {
		return mRequiresWS;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		int rowsModified = context.getContentResolver().delete(ManagerUris.CONTENT_USERDEFINED_URI, "_id = " + getId(), null);
		return rowsModified > 0;
	}
	
	@Override
	public void write(Context context) throws Exception {
		// Reset before building so the pointer counts from the start of this new batch instead of
		// continuing from an earlier one.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
		
		ContentProviderResult[] results = context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
		// Only an object with no id yet takes one here. results[0] belongs to the single insert
		// getBatch builds, and parseId reads the last path segment of its URI, so a URI ending in
		// /7 gives 7.
		if (mId == 0 && results[0] != null && results[0].uri != null)
			mId = ContentUris.parseId(results[0].uri);
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues back_ref) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		//Post to UserDefined table
		ContentValues values = new ContentValues();
		values.put("ud_index", mIndex);
		values.put("label", mLabel);
		values.put("list", mList);
		values.put("isVisible", mIsVisible);
		values.put("isRequired", mIsRequired);
		values.put("requiresWS", mRequiresWS);
		mOpsList.add(postToBatch(ManagerUris.CONTENT_USERDEFINED_URI, values, back_ref));
		
		return mOpsList;
	}
}
