/*
 * Models one sync result message, which is a named node value with an edited flag. Each message is
 * linked to a parent work-order information record, item, time log or subtask through one of four
 * foreign-key fields. write saves it at once through post, after looking up an existing row id
 * from the first positive key. getBatch only queues an operation for a caller such as SubTask to
 * apply later. The static getSelection overloads build a where-clause for each parent type.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncResultMessage extends BaseDataClass implements Serializable {

	private static final long serialVersionUID = 1572075755763539079L;

	public static final String[] Projection = {"_id", "nodeName", "isEdited", "nodeValue"};

	/**
	 * write looks up the row by the first positive of these keys but stores all four. getBatch
	 * stores only the first positive key, in its own check order.
	 */
	private long mWOInfoForeignKey;
	private long mItemForeignKey;
	private long mSubTaskForeignKey;
	private long mTimeLogForeignKey;
	/**
	 * Text fields start as "", so an unset message writes empty strings rather than null.
	 */
	private String mNodeName = "";
	private String mNodeValue = "";
	private String mIsEdited = "";

	/**
	 * The subtask key is not set here but starts at 0 as the default for a long field.
	 */
	public SyncResultMessage() {
		setWOInfoForeignKey(0);
		setItemForeignKey(0);
		setTimeLogForeignKey(0);
	}

	/**
	 * Each overload concatenates the parent's id into a selection on that parent's column; an Item
	 * with id 5 gives "item_id = 5".
	 */
	public static String getSelection(WorkOrderInformation mWorkOrderInformationToDelete) {
		return "woInfo_id = " + mWorkOrderInformationToDelete.getId();
	}

	public static String getSelection(TimeLog mTimeLogToDelete) {
		return "timelog_id = " + mTimeLogToDelete.getId();
	}

	public static String getSelection(Item mItemToDelete) {
		return "item_id = " + mItemToDelete.getId();
	}

	public static String getSelection(SubTask mSubTaskToDelete) {
		return "subtask_id = " + mSubTaskToDelete.getId();
	}


	public String getNodeName() {
		return mNodeName;
	}

	public void setNodeName(String nodeName) {
		this.mNodeName = nodeName;
	}

	public String getNodeValue() {
		return mNodeValue;
	}

	public void setNodeValue(String nodeValue) {
		this.mNodeValue = nodeValue;
	}

	public String getIsEdited() {
		return mIsEdited;
	}

	public void setIsEdited(String isEdited) {
		this.mIsEdited = isEdited;
	}

	public void write(final Context context) throws Exception {
		// Lookup order is woInfo, item, time log, then subtask. Only the first positive key is
		// used to find an existing row id, and mId is left unchanged when all four are 0.
		if (mWOInfoForeignKey > 0) {
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_SYNCRESULTMSG_URI,
					"woInfo_id", mWOInfoForeignKey);
		} else if (mItemForeignKey > 0) {
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_SYNCRESULTMSG_URI,
					"item_id", mItemForeignKey);
		} else if (mTimeLogForeignKey > 0) {
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_SYNCRESULTMSG_URI,
					"timelog_id", mTimeLogForeignKey);
		} else if (mSubTaskForeignKey > 0) {
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_SYNCRESULTMSG_URI,
					"subtask_id", mSubTaskForeignKey);
		}

		final ContentValues values = new ContentValues();
		// All four keys are written, so links that are not used are stored as 0.
		values.put("woInfo_id", mWOInfoForeignKey);
		values.put("item_id", mItemForeignKey);
		values.put("timelog_id", mTimeLogForeignKey);
		values.put("subtask_id", mSubTaskForeignKey);
		values.put("isEdited", mIsEdited);
		values.put("nodeName", mNodeName);
		values.put("nodeValue", mNodeValue);

		// A false result from post becomes an exception, so a failed save stops the caller.
		if (!post(context, ManagerUris.CONTENT_SYNCRESULTMSG_URI, values)) {
			throw new Exception("Sync Result Message failed to post to database");
		}
	}

	public long getWOInfoForeignKey() {
		return mWOInfoForeignKey;
	}

	public void setWOInfoForeignKey(long workOrderInformationID) {
		this.mWOInfoForeignKey = workOrderInformationID;
	}

	public long getItemForeignKey() {
		return mItemForeignKey;
	}

	public void setItemForeignKey(long itemID) {
		this.mItemForeignKey = itemID;
	}

	public long getTimeLogForeignKey() {
		return mTimeLogForeignKey;
	}

	public void setTimeLogForeignKey(long timeLogId) {
		this.mTimeLogForeignKey = timeLogId;
	}

	public long getSubTaskForeignKey() {
		return mSubTaskForeignKey;
	}

	public void setSubTaskForeignKey(long subTaskID) {
		this.mSubTaskForeignKey = subTaskID;
	}

	/**
	 * Deletes only the row with this object's _id and returns false when nothing matched.
	 */
	public boolean delete(final Context context) throws Exception {
		final int resultsDeleted = context.getContentResolver().delete(
				ManagerUris.CONTENT_SYNCRESULTMSG_URI, "_id = " + getId(), null);
		return (resultsDeleted > 0);
	}

	public ArrayList<ContentProviderOperation> getBatch(Context context, final ContentValues parentValues) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();

		ContentValues values = new ContentValues();
		values.put("isEdited", mIsEdited);
		values.put("nodeName", mNodeName);
		values.put("nodeValue", mNodeValue);

		// The check order here is woInfo, time log, item, then subtask, which differs from write.
		// A message with both item and time-log keys is linked to the time log. Only when all four
		// keys are 0 does parentValues go to postToBatch, and that is how SubTask supplies its
		// batch pointer.
		if (mWOInfoForeignKey > 0) {
			values.put("woInfo_id", mWOInfoForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, values, null));
		} else if (mTimeLogForeignKey > 0) {
			values.put("timelog_id", mTimeLogForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, values, null));
		} else if (mItemForeignKey > 0) {
			values.put("item_id", mItemForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, values, null));
		} else if (mSubTaskForeignKey > 0) {
			values.put("subtask_id", mSubTaskForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, values, null));
		} else {
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, values, parentValues));
		}
		return mOpsList;
	}

}
