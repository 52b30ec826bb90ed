/*
 * Holds a tracking id and serial number linked to a transaction row. Objects are built empty, from
 * a cursor over Projection, or from a Parcel. write resets the shared batch pointer, applies the
 * single operation from getBatch, and reads a new id from the first result. As a BaseLookupItem,
 * its code is the tracking id and its description is always empty.
 */
package com.evremex.maintenance.dataclasses.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.util.ArrayList;

public class TrackingInfo extends BaseDataClass implements BaseLookupItem, Parcelable {

	/**
	 * The Cursor constructor reads these four columns by index, so their order must stay in step
	 * with it.
	 */
	public static final String[] Projection = new String[] { "trackinginfo._id",
			"trackinginfo.transactionid", "trackinginfo.trackingid",
			"trackinginfo.serialnum", };

	private long mTransactionId;
	private String mTrackingId;
	private String mSerialNumber;

	public TrackingInfo() {
		super();
	}

	/**
	 * The cursor must already be moved onto a row from a query using Projection; a position of -1
	 * throws.
	 */
	public TrackingInfo(Cursor c) throws Exception {
		super();

		if (c.getPosition() < 0) {
			throw new Exception("Cannot initialize TrackingInfo. Cursor position not set.");
		}

		mId = c.getLong(0);
		mTransactionId = c.getLong(1);
		mTrackingId = c.getString(2);
		mSerialNumber = c.getString(3);
	}

	public long getTransactionId() {
		return mTransactionId;
	}

	public void setTransactionId(long transactionId) {
		mTransactionId = transactionId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}

	public void setTrackingId(String trackingId) {
		mTrackingId = trackingId;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		return context.getContentResolver().delete(ManagerUris.CONTENT_TRACKINGINFO_URI, "_id = " + mId, null) > 0;
	}

	@Override
	public void write(Context c) throws Exception {
		// Resets the shared batch pointer before building operations, the same order
		// PhysicalInventory.write follows.
		SQLiteUtils.resetBatchPointer();

		mOpsList = getBatch(c, null);
		ContentProviderResult[] res = c.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);

		// Only a new record (mId 0) adopts the id parsed from the first result's URI.
		if (mId == 0 && res[0] != null && res[0].uri != null) {
			mId = ContentUris.parseId(res[0].uri);
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backRef) throws Exception {
		ContentValues cv = null;
		mOpsList = new ArrayList<ContentProviderOperation>();

		cv = new ContentValues();
		cv.put("transactionid", mTransactionId);
		cv.put("trackingid", mTrackingId);
		cv.put("serialnum", mSerialNumber);

		// Without a known transaction id, the back-reference supplies it
		if (mTransactionId <= 0) {
			mOpsList.add(postToBatch(ManagerUris.CONTENT_TRACKINGINFO_URI, cv, backRef));
		}
		else {
			mOpsList.add(postToBatch(ManagerUris.CONTENT_TRACKINGINFO_URI, cv, null));
		}

		return mOpsList;
	}

	/**
	 * Lookup code is the tracking id, so it is null when no tracking id has been set.
	 */
	@Override
	public String getCode() {
		return getTrackingId();
	}

	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * The XML carries only the tracking id and serial number; neither the row id nor the
	 * transaction id is included.
	 */
	public String buildXML() {
		XMLBuilder builder = new XMLBuilder();
		builder.addSingleTagWithNoInnerString("TrackingInfo");
		builder.addTagToXMLWithValue("TrackingId", mTrackingId);
		builder.addTagToXMLWithValue("SerialNumber", mSerialNumber);
		builder.addEndTag("TrackingInfo");

		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the private Parcel constructor exactly.
		dest.writeLong(mId);
		dest.writeLong(mTransactionId);
		dest.writeString(mTrackingId);
		dest.writeString(mSerialNumber);
	}

	public static final Parcelable.Creator<TrackingInfo> CREATOR = new Parcelable.Creator<TrackingInfo>() {
		@Override
		public TrackingInfo createFromParcel(Parcel source) {
			return new TrackingInfo(source);
		}

		@Override
		public TrackingInfo[] newArray(int size) {
			return new TrackingInfo[size];
		}
	};

	private TrackingInfo(Parcel source) {
		super();

		mId = source.readLong();
		mTransactionId = source.readLong();
		mTrackingId = source.readString();
		mSerialNumber = source.readString();
	}
}
