/*
 * Holds a status value, a flag saying whether a reason must be given, and a list of reason
 * strings, and turns them into content provider inserts. getBatch posts the status row and reads
 * the shared batch pointer. It then adds one reason insert for each string, and each insert's
 * status_id column is filled at apply time from the result of the operation at that pointer index.
 * postReason advances the pointer for each reason insert it builds, and write is empty, so the
 * caller must apply the returned list.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class Status extends BaseDataClass {
	private String mStatus;
	private boolean mReasonRequired;
	private ArrayList<String> mReasons;
	private long mSetupForeignKey;

	public Status(String status) {
		mStatus = status;
		mReasons = new ArrayList<String>();
		mSetupForeignKey = 0;
		mReasonRequired = false;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public boolean getReasonRequired() {
		return mReasonRequired;
	}

	public void setReasonRequired(boolean isReasonRequired) {
		this.mReasonRequired = isReasonRequired;
	}

	public ArrayList<String> getReasons() {
		return mReasons;
	}

	public void setReasons(ArrayList<String> reasons) {
		this.mReasons = reasons;
	}

	public void addReason(String reason) {
		mReasons.add(reason);
	}
	
	public long getSetupForeignKey() {
		return mSetupForeignKey;
	}

	public void setSetupForeignKey(long setupForeignKey) {
		mSetupForeignKey = setupForeignKey;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		// Deletes by the row id in mId and returns false when no row matched.
		int rowsModified = context.getContentResolver().delete(ManagerUris.CONTENT_STATUS_URI, "_id = " + mId, null);
		return rowsModified > 0;
	}

	@Override
	public void write(Context context) throws Exception {
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues back_ref) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		//Post to status table
		ContentValues status_values = new ContentValues();
		status_values.put("value", mStatus);
		status_values.put("reason_required", mReasonRequired);
		mOpsList.add(postToBatch(ManagerUris.CONTENT_STATUS_URI, status_values, back_ref));
		
		// Captured before any postReason call advances the pointer, so every reason shares the
		// same status_id back reference.
		int stat_batchPointer = SQLiteUtils.getBatchPointer();
		
		//Post to dependant Reason table
		ContentValues reason_back_ref = new ContentValues();
		reason_back_ref.put("status_id", stat_batchPointer);
		// Duplicate strings are each inserted, and an empty list leaves only the status insert.
		for (String reason : mReasons) {
			ContentValues reason_values = new ContentValues();
			reason_values.put("value", reason);
			mOpsList.add(postReason(reason_values, reason_back_ref));
		}
		
		return mOpsList;
	}
	
	private ContentProviderOperation postReason(ContentValues values, ContentValues back_ref) {
		// Counts this insert in the shared batch pointer, and keeps yielding off so it stays with
		// the status insert it refers to.
		SQLiteUtils.incrementBatchPointer();
		return ContentProviderOperation.newInsert(ManagerUris.CONTENT_REASON_URI).withValues(values).withValueBackReferences(back_ref).withYieldAllowed(false).build();
	}
}
