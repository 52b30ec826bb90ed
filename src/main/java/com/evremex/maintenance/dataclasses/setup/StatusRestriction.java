/*
 * Maps one from-status to the statuses it may move to, stored in a single row whose toStatus
 * column holds the targets joined by '^'. The cursor constructor reads a row in Projection order
 * and splits toStatus back into a list. getBatch joins the list again and posts one insert.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;
import java.util.Arrays;

public class StatusRestriction extends BaseDataClass {
	/**
	 * Order matters: the cursor constructor reads _id, fromStatus and toStatus at indexes 0, 1 and
	 * 2.
	 */
	public static final String[] Projection = new String[] {
		"statusrestrictions._id",
		"statusrestrictions.fromStatus",
		"statusrestrictions.toStatus",
	};
	
	private String mFromStatus;
	private ArrayList<String> mToStatuses;
	
	public StatusRestriction() {

	}
	
	public StatusRestriction(Cursor cursor) throws Exception {
		// A cursor not yet moved to a row has position -1, so this rejects reads made before
		// moveToFirst or moveToNext.
		if (cursor.getPosition() < 0) {
			throw new Exception("");
		} else {
			mId = cursor.getLong(0);
			mFromStatus = cursor.getString(1);
			String toStatusList = cursor.getString(2); //Deconstruct string delimited by '^' if not blank
			if (!toStatusList.equals("")) {
				// The '^' is escaped because split takes a regular expression in which '^' anchors
				// the start. For "Open^Closed" this gives [Open, Closed]. The empty-column branch
				// is needed because splitting "" would give a list holding one empty string.
				mToStatuses = new ArrayList<String>(Arrays.asList(toStatusList.split("\\^")));
			} else {
				mToStatuses = new ArrayList<String>();
			}
		}
	}
	
	public String getFromStatus() {
		return mFromStatus;
	}

	public void setFromStatus(String fromStatus) {
		this.mFromStatus = fromStatus;
	}

	public ArrayList<String> getToStatuses() {
		return mToStatuses;
	}

	public void setToStatuses(ArrayList<String> toStatuses) {
		this.mToStatuses = toStatuses;
	}
	
	@Override
	public boolean delete(Context context) throws Exception {
		int rowsModified = context.getContentResolver().delete(ManagerUris.CONTENT_STATUS_RESTRICTION_URI, "_id = " + mId, null);
		return rowsModified > 0;
	}
	
	@Override
	public void write(Context context) throws Exception {		
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues back_ref) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		StringBuilder delimitedList = new StringBuilder();
		// A null list is written as an empty toStatus string.
		if (mToStatuses != null) {
			for (String toStatus : mToStatuses) {
				delimitedList.append(toStatus + '^');
			}
		}
		if (delimitedList.length() > 0) {
			// Removes the trailing separator, so [A, B] builds "A^B^" and is stored as "A^B".
			delimitedList = delimitedList.deleteCharAt(delimitedList.length() - 1);
		}
		
		ContentValues values = new ContentValues();
		values.put("fromStatus", mFromStatus);
		values.put("toStatus", delimitedList.toString());
		mOpsList.add(postToBatch(ManagerUris.CONTENT_STATUS_RESTRICTION_URI, values, back_ref));
		
		return mOpsList;
	}
}
