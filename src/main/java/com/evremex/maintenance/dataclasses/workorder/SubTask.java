/*
 * Models one work-order subtask and moves it between the content provider and XML. Its status,
 * tech notes, priority, category and subcategory each keep an original and a new value. getBatch
 * turns the subtask and its SyncResultMessage list into one list of ContentProviderOperation
 * entries, with the subtask row first and the messages' rows after it. write resets the
 * SQLiteUtils batch pointer, builds that list and applies it in a single applyBatch call. buildXML
 * serialises the same state, and the ToDisplay getters choose the new value over the original.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SubTask extends BaseDataClass implements Serializable {

	private static final long serialVersionUID = 928269039553118750L;

	/**
	 * Column order of the subtask table for queries; wosubtask_id is written by getBatch but is
	 * not listed here.
	 */
	public static final String[] Projection = {"_id", "subwo_id", "accessNotes", "briefDesc", "categoryNew",
			"categoryOrig", "priorityNew", "priorityOrig", "problemDesc", "statusNew",
			"statusOrig", "subcategoryNew", "subcategoryOrig", "techNotesNew", "techNotesOrig",
			"updated"};

	/**
	 * Row id of the parent WorkOrderSubTask. When it is above 0, getBatch stores it in
	 * wosubtask_id directly instead of using the caller's woValues.
	 */
	private long mWOSubTaskForeignKey;

	private ArrayList<SyncResultMessage> mSyncResultMessages;
	private long mWorkOrderCode;
	/**
	 * Stored as a string. It goes through SQLiteUtils.checkYesNoString when written to the
	 * provider and is sent as given in the IsUpdated attribute of the XML.
	 */
	private String mIsUpdated;
	private String mBriefDesc;
	private String mProblemDesc;
	private String mAccessNotes;
	private String mStatusOrig;
	private String mStatusNew;
	private String mTechNotesOrig;
	private String mTechNotesNew;
	private String mPriorityOrig;
	private String mPriorityNew;
	private String mCategoryOrig;
	private String mCategoryNew;
	private String mSubCategoryOrig;
	private String mSubCategoryNew;
	/**
	 * The constructor never sets this, so it stays null until setGMTStatus is called, and buildXML
	 * then emits an empty self-closed SubTaskGMTStatus tag.
	 */
	private Date mGMTStatus;

	public SubTask() {
		setWOSubTaskForeignKey(0);
		mSyncResultMessages = new ArrayList<SyncResultMessage>();
		mWorkOrderCode = 0;

		// mIsUpdated starts as an empty string, while the text fields below start as null and are
		// stored as null until set.
		mIsUpdated = "";
		mBriefDesc = null;
		mProblemDesc = null;
		mAccessNotes = null;
		mStatusOrig = null;
		mStatusNew = null;
		mTechNotesOrig = null;
		mTechNotesNew = null;
		mPriorityOrig = null;
		mPriorityNew = null;
		mCategoryOrig = null;
		mCategoryNew = null;
		mSubCategoryOrig = null;
		mSubCategoryNew = null;
	}

	/**
	 * Builds a selection on the wosubtask_id column for the given parent; a parent with id 12
	 * yields "wosubtask_id = 12". The id is concatenated into the string, so no selection
	 * arguments go with it.
	 */
	public static String getSelection(WorkOrderSubTask mWOSubTask) {
		return "wosubtask_id = " + mWOSubTask.getId();
	}

	public ArrayList<SyncResultMessage> getSyncResultMessages() {
		return mSyncResultMessages;
	}

	public void setSyncResultMessages(ArrayList<SyncResultMessage> mSyncResultMessages) {
		this.mSyncResultMessages = mSyncResultMessages;
	}

	public long getWorkOrderCode() {
		return mWorkOrderCode;
	}

	public void setWorkOrderCode(long mWOCode) {
		this.mWorkOrderCode = mWOCode;
	}

	public String getIsUpdated() {
		return mIsUpdated;
	}

	public void setIsUpdated(String mIsUpdated) {
		this.mIsUpdated = mIsUpdated;
	}

	/**
	 * A null field reads back as "" here and in the problem and access-notes getters. The Orig and
	 * New getters below return null as stored.
	 */
	public String getBriefDesc() {
		return mBriefDesc != null ? mBriefDesc : "";
	}

	public void setBriefDesc(String mBriefDesc) {
		this.mBriefDesc = mBriefDesc;
	}

	public String getProblemDesc() {
		return mProblemDesc != null ? mProblemDesc : "";
	}

	public void setProblemDesc(String mProblemDesc) {
		this.mProblemDesc = mProblemDesc;
	}

	public String getAccessNotes() {
		return mAccessNotes != null ? mAccessNotes : "";
	}

	public void setAccessNotes(String mAccessNotes) {
		this.mAccessNotes = mAccessNotes;
	}

	public String getStatusOrig() {
		return mStatusOrig;
	}

	public void setStatusOrig(String mStatusOrig) {
		this.mStatusOrig = mStatusOrig;
	}

	public String getStatusNew() {
		return mStatusNew;
	}

	public void setStatusNew(String mStatusNew) {
		this.mStatusNew = mStatusNew;
	}

	/**
	 * Prefers the edited value, then the original, then "". With statusNew null and statusOrig
	 * "Open" this returns "Open", and the other ToDisplay getters follow the same order.
	 */
	public String getStatusToDisplay() {
		if (mStatusNew != null) return mStatusNew;
		if (mStatusOrig != null) return mStatusOrig;
		return "";
	}

	public String getTechNotesOrig() {
		return mTechNotesOrig;
	}

	public void setTechNotesOrig(String mTechNotesOrig) {
		this.mTechNotesOrig = mTechNotesOrig;
	}

	public String getTechNotesNew() {
		return mTechNotesNew;
	}

	public void setTechNotesNew(String mTechNotesNew) {
		this.mTechNotesNew = mTechNotesNew;
	}

	public String getTechNotesToDisplay() {
		if (mTechNotesNew != null) return mTechNotesNew;
		if (mTechNotesOrig != null) return mTechNotesOrig;
		return "";
	}

	public Date getGMTStatus() {
		return mGMTStatus;
	}

	public void setGMTStatus(Date lastStatus) {
		this.mGMTStatus = lastStatus;
	}

	public String getPriorityOrig() {
		return mPriorityOrig;
	}

	public void setPriorityOrig(String mPriorityOrig) {
		this.mPriorityOrig = mPriorityOrig;
	}

	public String getPriorityNew() {
		return mPriorityNew;
	}

	public void setPriorityNew(String mPriorityNew) {
		this.mPriorityNew = mPriorityNew;
	}

	public String getPriorityToDisplay() {
		if (mPriorityNew != null) return mPriorityNew;
		if (mPriorityOrig != null) return mPriorityOrig;
		return "";
	}

	public String getCategoryOrig() {
		return mCategoryOrig;
	}

	public void setCategoryOrig(String mCategoryOrig) {
		this.mCategoryOrig = mCategoryOrig;
	}

	public String getCategoryNew() {
		return mCategoryNew;
	}

	public void setCategoryNew(String mCategoryNew) {
		this.mCategoryNew = mCategoryNew;
	}

	public String getCategoryToDisplay() {
		if (mCategoryNew != null) return mCategoryNew;
		if (mCategoryOrig != null) return mCategoryOrig;
		return "";
	}

	public String getSubCategoryOrig() {
		return mSubCategoryOrig;
	}

	public void setSubCategoryOrig(String mSubCategoryOrig) {
		this.mSubCategoryOrig = mSubCategoryOrig;
	}

	public String getSubCategoryNew() {
		return mSubCategoryNew;
	}

	public void setSubCategoryNew(String mSubCategoryNew) {
		this.mSubCategoryNew = mSubCategoryNew;
	}

	public String getSubCategoryToDisplay() {
		if (mSubCategoryNew != null) return mSubCategoryNew;
		if (mSubCategoryOrig != null) return mSubCategoryOrig;
		return "";
	}

	/**
	 * Deletes by this object's own _id only and returns false when no row matched, for example
	 * while the id is still 0. Attached sync messages are not touched here.
	 */
	public boolean delete(final Context context) throws Exception {
		final int resultsDeleted = context.getContentResolver().delete(
				ManagerUris.CONTENT_SUBTASK_URI, "_id = " + getId(), null);
		return (resultsDeleted > 0);
	}

	public void write(final Context context) throws Exception {
		// The reset must come before getBatch, which reads SQLiteUtils.getBatchPointer() after
		// queuing the subtask row and uses it to key the messages.
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);

		// Every queued operation is sent to the provider in one applyBatch call under this
		// authority; a failure comes back as the thrown exception.
		context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
	}

	/**
	 * Rebuilds mOpsList from scratch on each call, so operations from an earlier call are dropped.
	 * woValues is handed to postToBatch only when mWOSubTaskForeignKey is not positive.
	 */
	public ArrayList<ContentProviderOperation> getBatch(Context context, final ContentValues woValues) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();

		// A subtask with no local id but a non-zero work-order code is matched to an existing row
		// through subwo_id. Building the batch can therefore change mId as a side effect.
		if (mId == 0 && mWorkOrderCode != 0) {
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_SUBTASK_URI, "subwo_id", mWorkOrderCode);
		}

		// Null fields are put as null values; updated goes through SQLiteUtils.checkYesNoString
		// instead of being stored as given.
		ContentValues values = new ContentValues();
		values.put("accessNotes", mAccessNotes);
		values.put("briefDesc", mBriefDesc);
		values.put("categoryNew", mCategoryNew);
		values.put("categoryOrig", mCategoryOrig);
		values.put("priorityNew", mPriorityNew);
		values.put("priorityOrig", mPriorityOrig);
		values.put("problemDesc", mProblemDesc);
		values.put("statusNew", mStatusNew);
		values.put("statusOrig", mStatusOrig);
		values.put("subcategoryNew", mSubCategoryNew);
		values.put("subcategoryOrig", mSubCategoryOrig);
		values.put("subwo_id", mWorkOrderCode);
		values.put("techNotesNew", mTechNotesNew);
		values.put("techNotesOrig", mTechNotesOrig);
		values.put("updated", SQLiteUtils.checkYesNoString(mIsUpdated));

		// With a known parent id, the key goes into the values and no woValues is passed.
		// Otherwise the caller's woValues go to postToBatch instead.
		if (mWOSubTaskForeignKey > 0) {
			values.put("wosubtask_id", mWOSubTaskForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SUBTASK_URI, values, null));
		} else {
			mOpsList.add(postToBatch(ManagerUris.CONTENT_SUBTASK_URI, values, woValues));
		}

		// Read after the subtask's operation is queued, so the pointer already reflects that
		// operation.
		int currentBatchPointer = SQLiteUtils.getBatchPointer();

		// Only a subtask that already has an id queues this deleteInBatch on the message table by
		// subtask_id. It sits ahead of the messages queued below.
		if (mId > 0) {
			mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, "subtask_id", null, null));
		}

		// Passed as parentValues to each message. SyncResultMessage.getBatch uses it only when
		// none of the message's own foreign keys is positive.
		ContentValues foreignKeyValues = new ContentValues();
		foreignKeyValues.put("subtask_id", currentBatchPointer);

		for (SyncResultMessage syncMsg : mSyncResultMessages) {
			// This key decides which path each message takes. With mId 7, every message writes
			// subtask_id 7 directly; with mId 0 the key is not positive, so foreignKeyValues
			// carrying the batch pointer is used instead.
			syncMsg.setSubTaskForeignKey(mId);
			mOpsList.addAll(syncMsg.getBatch(context, foreignKeyValues));
		}
		return mOpsList;
	}


	public long getWOSubTaskForeignKey() {
		return mWOSubTaskForeignKey;
	}

	public void setWOSubTaskForeignKey(long woSubTaskID) {
		this.mWOSubTaskForeignKey = woSubTaskID;
	}


	/**
	 * Each message becomes an element named by its node name, with an IsEdited attribute and its
	 * node value as text, all wrapped in one SyncResultMessage element.
	 */
	public String buildXML() {
		XMLBuilder xmlBuilder = new XMLBuilder();

		xmlBuilder.addSingleTagWithInnerString("SubTask",
				String.format(Locale.US, "IsUpdated=\"%s\"", mIsUpdated));
		xmlBuilder.addSingleTagWithNoInnerString("SyncResultMessage");
		for (int i = 0; i < mSyncResultMessages.size(); ++i) {
			xmlBuilder.addSingleTagWithInnerString(mSyncResultMessages.get(i).getNodeName(),
					String.format(Locale.US, "IsEdited=\"%s\"", mSyncResultMessages.get(i).getIsEdited()));
			xmlBuilder.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
			xmlBuilder.addEndTag(mSyncResultMessages.get(i).getNodeName());
		}
		xmlBuilder.addEndTag("SyncResultMessage");

		xmlBuilder.addTagToXMLWithValue("SubTaskWOId", Long.toString(mWorkOrderCode));
		xmlBuilder.addTagToXMLWithValue("SubTaskBriefDesc", mBriefDesc);
		xmlBuilder.addTagToXMLWithValue("SubTaskProblemDesc", mProblemDesc);
		xmlBuilder.addTagToXMLWithValue("SubTaskAccessNotes", mAccessNotes);

		// An edited field is sent as an OrigValue and NewValue pair under its tag, and an unedited
		// one sends only the original value. Status, priority, category and subcategory below
		// follow the same rule.
		if (mTechNotesNew != null) {
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskTechNotes");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mTechNotesOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mTechNotesNew);
			xmlBuilder.addEndTag("SubTaskTechNotes");
		} else {
			xmlBuilder.addTagToXMLWithValue("SubTaskTechNotes", mTechNotesOrig);
		}

		if (mStatusNew != null) {
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskStatus");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mStatusOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mStatusNew);
			xmlBuilder.addEndTag("SubTaskStatus");
		} else {
			xmlBuilder.addTagToXMLWithValue("SubTaskStatus", mStatusOrig);
		}

		// Formatted with Common.StatusDateTimeFormat when set; otherwise a self-closed tag keeps
		// the element present.
		if (mGMTStatus != null) {
			xmlBuilder.addTagToXMLWithValue("SubTaskGMTStatus",
					Common.StatusDateTimeFormat.format(mGMTStatus).toString());
		} else {
			xmlBuilder.addSelfClosedTag("SubTaskGMTStatus");
		}

		if (mPriorityNew != null) {
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskPriority");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mPriorityOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mPriorityNew);
			xmlBuilder.addEndTag("SubTaskPriority");
		} else {
			xmlBuilder.addTagToXMLWithValue("SubTaskPriority", mPriorityOrig);
		}

		if (mCategoryNew != null) {
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskCategory");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mCategoryOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mCategoryNew);
			xmlBuilder.addEndTag("SubTaskCategory");
		} else {
			xmlBuilder.addTagToXMLWithValue("SubTaskCategory", mCategoryOrig);
		}

		if (mSubCategoryNew != null) {
			xmlBuilder.addSingleTagWithNoInnerString("SubTaskSubCategory");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mSubCategoryOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mSubCategoryNew);
			xmlBuilder.addEndTag("SubTaskSubCategory");
		} else {
			xmlBuilder.addTagToXMLWithValue("SubTaskSubCategory", mSubCategoryOrig);
		}

		xmlBuilder.addEndTag("SubTask");

		return xmlBuilder.toString();
	}
}
