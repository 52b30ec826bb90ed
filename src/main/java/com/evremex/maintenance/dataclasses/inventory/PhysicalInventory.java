/*
 * Represents one physical inventory count. It holds header fields, up to three signer names with
 * signature blobs and dates, and a list of WorkListDetail children. Instances come from a
 * positioned cursor over Projection, from a Parcel, or start empty; the static
 * getPhysicalInventory lookups load the header row and then each detail by id. write resets the
 * shared batch pointer, builds the operations with getBatch, applies them through the content
 * provider, and takes a new row id from the first result. buildXML serialises the header, each
 * detail's own XML and the Base64 signatures.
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
import android.util.Base64;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class PhysicalInventory extends BaseDataClass implements Parcelable {

	/**
	 * The Cursor constructor reads columns by index 0 to 17 in exactly this order, so adding or
	 * reordering a column means changing both places together.
	 */
	public static final String[] Projection = new String[] { "physicalinventory._id",
			"physicalinventory.invlocation",
			"physicalinventory.physinvcode",
			"physicalinventory.pinotes",
			"physicalinventory.dateinventoried",
			"physicalinventory.worklistcode",
			"physicalinventory.guid",
			"physicalinventory.status",
			"physicalinventory.errormsg",
			"physicalinventory.signer1name",
			"physicalinventory.signature1",
			"physicalinventory.signature1date",
			"physicalinventory.signer2name",
			"physicalinventory.signature2",
			"physicalinventory.signature2date",
			"physicalinventory.signer3name",
			"physicalinventory.signature3",
			"physicalinventory.signature3date" };

	private String mInvLocation;
	private String mPICode;
	private String mPINotes;
	private long mDateInventoried;
	private String mWLCode;
	private String mGUID;
	private int mStatus;
	private String mErrorMessage;
	/**
	 * Every constructor initialises this list, and getBatch, buildXML and writeToParcel iterate it
	 * without a null check, so setDetails must not be given null.
	 */
	private ArrayList<WorkListDetail> mDetailList;

	private String mSigner1_Name;
	private byte[] mSignature1;
	private long mSignature1_Date;

	private String mSigner2_Name;
	private byte[] mSignature2;
	private long mSignature2_Date;

	private String mSigner3_Name;
	private byte[] mSignature3;
	private long mSignature3_Date;

	public PhysicalInventory() {
		super();

		mDetailList = new ArrayList<WorkListDetail>();
	}

	/**
	 * Reads the current row by position, so the cursor must come from a query using Projection and
	 * already be moved onto a row; position -1 (before the first row) throws. Details are not
	 * loaded here and the list starts empty.
	 */
	public PhysicalInventory(Cursor c) throws Exception {
		super();

		if (c.getPosition() < 0) {
			throw new Exception("Cannot initialize PhysicalInventory. Cursor position not set.");
		}

		mId = c.getLong(0);
		mInvLocation = c.getString(1);
		mPICode = c.getString(2);
		mPINotes = c.getString(3);
		mDateInventoried = c.getLong(4);
		mWLCode = c.getString(5);
		mGUID = c.getString(6);
		mStatus = c.getInt(7);
		mErrorMessage = c.getString(8);

		mSigner1_Name = c.getString(9);
		mSignature1 = c.getBlob(10);
		mSignature1_Date = c.getLong(11);

		mSigner2_Name = c.getString(12);
		mSignature2 = c.getBlob(13);
		mSignature2_Date = c.getLong(14);

		mSigner3_Name = c.getString(15);
		mSignature3 = c.getBlob(16);
		mSignature3_Date = c.getLong(17);

		mDetailList = new ArrayList<WorkListDetail>();
	}

	/**
	 * Loads the header by primary key, then queries only the ids of WorkListDetail rows whose
	 * physinvid matches and loads each one through WorkListDetail.getWorkListDetail, one extra
	 * query per detail. The finally block closes both cursors whether loading succeeds or throws.
	 */
	public static PhysicalInventory getPhysicalInventory(Context context, long piid) throws Exception {
		Cursor piC = null;
		Cursor dC = null;

		try {
			PhysicalInventory pi = null;
			WorkListDetail detail = null;

			piC = context.getContentResolver().query(ManagerUris.CONTENT_PHYSICALINVENTORY_URI, PhysicalInventory.Projection,
					"_id = " + piid, null, null);

			// The null test comes first so getCount is never called on null; count != 1 rejects
			// both a missing id and a duplicate match.
			if (piC == null || piC.getCount() != 1 || !piC.moveToFirst()) {
				throw new Exception("Cannot get PhysicalInventory");
			}

			pi = new PhysicalInventory(piC);

			dC = context.getContentResolver().query(ManagerUris.CONTENT_WORKLISTDETAIL_URI, new String[] { "_id" },
					"physinvid = " + piid, null, null);

			if (dC != null && dC.getCount() > 0 && dC.moveToFirst()) {
				do {
					detail = WorkListDetail.getWorkListDetail(context, dC.getLong(0));
					pi.getDetails().add(detail);
				} while (dC.moveToNext());
			}

			return pi;
		} catch (Exception e) {
			throw e;
		} finally {
			if (piC != null) {
				piC.close();
			}

			if (dC != null) {
				dC.close();
			}
		}
	}

	/**
	 * Looks up by code, work list code and location using bound arguments. Unlike the id lookup,
	 * it returns null instead of throwing when zero or several rows match.
	 */
	public static PhysicalInventory getPhysicalInventory(Context context, String invLoc, String code, String wlCode) throws Exception {
		Cursor piC = null;
		Cursor dC = null;

		try {
			PhysicalInventory pi = null;
			WorkListDetail detail = null;

			piC = context.getContentResolver().query(ManagerUris.CONTENT_PHYSICALINVENTORY_URI, PhysicalInventory.Projection,
					"physinvcode = ? AND worklistcode = ? AND invlocation = ? ",
					new String[] { code, wlCode, invLoc }, null);

			if (piC != null && piC.getCount() == 1 && piC.moveToFirst()) {
				pi = new PhysicalInventory(piC);

				// Details are found through the id of the matched row, since the caller supplies
				// no id here.
				dC = context.getContentResolver().query(ManagerUris.CONTENT_WORKLISTDETAIL_URI, new String[] { "_id" },
						"physinvid = " + pi.getId(), null, null);

				if (dC != null && dC.getCount() > 0 && dC.moveToFirst()) {
					do {
						detail = WorkListDetail.getWorkListDetail(context, dC.getLong(0));
						pi.getDetails().add(detail);
					} while (dC.moveToNext());
				}

				return pi;
			}
			return null;
		} catch (Exception e) {
			throw e;
		} finally {
			if (piC != null) {
				piC.close();
			}

			if (dC != null) {
				dC.close();
			}
		}
	}

	public String getInventoryLocation() {
		return mInvLocation;
	}

	/**
	 * The ToDisplay getters turn null into "" so the value can be shown directly; the plain
	 * getters still return null.
	 */
	public String getInventoryLocationToDisplay() {
		return mInvLocation == null ? "" : mInvLocation;
	}

	public void setInventoryLocation(String location) {
		mInvLocation = location;
	}

	public String getPhysicalInventoryCode() {
		return mPICode;
	}

	public String getPhysicalInventoryCodeToDisplay() {
		return mPICode == null ? "" : mPICode;
	}

	public void setPhysicalInventoryCode(String code) {
		mPICode = code;
	}

	public String getPhysicalInventoryNotes() {
		return mPINotes;
	}

	public String getPhysicalInventoryNotesToDisplay() {
		return mPINotes == null ? "" : mPINotes;
	}

	public void setPhysicalInventoryNotes(String notes) {
		mPINotes = notes;
	}

	public long getDateInventoried() {
		return mDateInventoried;
	}

	/**
	 * Formatting is delegated to SQLiteUtils.toFormattedDate with the caller's DateFormat, so the
	 * stored long is never reformatted here.
	 */
	public String getDateInventoriedToDisplay(DateFormat format) {
		return SQLiteUtils.toFormattedDate(mDateInventoried, format);
	}

	public void setDateInventoried(long date) {
		mDateInventoried = date;
	}

	public String getWorkListCode() {
		return mWLCode;
	}

	public String getWorkListCodeToDisplay() {
		return mWLCode == null ? "" : mWLCode;
	}

	public void setWorkListCode(String code) {
		mWLCode = code;
	}

	/**
	 * Unlike the other getters, this never returns null: an unset GUID reads as "".
	 */
	public String getGUID() {
		return mGUID == null ? "" : mGUID;
	}

	public void setGUID(String guid) {
		mGUID = guid;
	}

	/**
	 * getBatch calls this for every record whose mId is 0, so an unsaved record gets a new GUID
	 * each time it is batched.
	 */
	public void setRandomGUID() {
		mGUID = UUID.randomUUID().toString();
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String msg) {
		mErrorMessage = msg;
	}

	/**
	 * Returns the live list rather than a copy; the lookups add loaded details to it directly.
	 */
	public ArrayList<WorkListDetail> getDetails() {
		return mDetailList;
	}

	public void setDetails(ArrayList<WorkListDetail> details) {
		mDetailList = details;
	}

	public String getSigner1_Name() {
		return mSigner1_Name;
	}

	public void setSigner1_Name(String signer1_Name) {
		this.mSigner1_Name = signer1_Name;
	}

	public String getSigner2_Name() {
		return mSigner2_Name;
	}

	public void setSigner2_Name(String signer2_Name) {
		this.mSigner2_Name = signer2_Name;
	}

	public String getSigner3_Name() {
		return mSigner3_Name;
	}

	public void setSigner3_Name(String signer3_Name) {
		this.mSigner3_Name = signer3_Name;
	}

	public byte[] getSignature1() {
		return mSignature1;
	}

	public void setSignature1(byte[] signature1) {
		this.mSignature1 = signature1;
	}

	public byte[] getSignature2() {
		return mSignature2;
	}

	public void setSignature2(byte[] signature2) {
		this.mSignature2 = signature2;
	}

	public byte[] getSignature3() {
		return mSignature3;
	}

	public void setSignature3(byte[] signature3) {
		this.mSignature3 = signature3;
	}

	public long getSignature1_Date() {
		return mSignature1_Date;
	}

	public void setSignature1_Date(long mSignature1_Date) {
		this.mSignature1_Date = mSignature1_Date;
	}

	public long getSignature2_Date() {
		return mSignature2_Date;
	}

	public void setSignature2_Date(long mSignature2_Date) {
		this.mSignature2_Date = mSignature2_Date;
	}

	public long getSignature3_Date() {
		return mSignature3_Date;
	}

	public void setSignature3_Date(long mSignature3_Date) {
		this.mSignature3_Date = mSignature3_Date;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		// Deletes only the header row matching mId and reports true when at least one row was
		// removed; detail rows are not touched here.
		return context.getContentResolver().delete(ManagerUris.CONTENT_PHYSICALINVENTORY_URI, "_id = " + mId, null) > 0;
	}

	@Override
	public void write(Context c) throws Exception {
		// getBatch reads the shared batch pointer after queuing the header to find that header's
		// position; resetting first keeps the position relative to this batch.
		SQLiteUtils.resetBatchPointer();

		mOpsList = getBatch(c, null);
		// The header post is the first operation in the list, so res[0] is its result.
		ContentProviderResult[] res = c.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);

		// Only a new record takes its id from the returned URI; parseId reads the trailing number,
		// so a URI ending in /42 sets mId to 42.
		if (mId == 0 && res[0] != null && res[0].uri != null) {
			mId = ContentUris.parseId(res[0].uri);
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backRef) throws Exception {
		ContentValues cv = null;
		mOpsList = new ArrayList<ContentProviderOperation>();

		// A record with mId 0 has never been written, so it gets a fresh GUID before its values
		// are copied.
		if (mId == 0) {
			setRandomGUID();
		}

		cv = new ContentValues();
		cv.put("invlocation", mInvLocation);
		cv.put("physinvcode", mPICode);
		cv.put("pinotes", mPINotes);
		cv.put("dateinventoried", mDateInventoried);
		cv.put("worklistcode", mWLCode);
		cv.put("guid", mGUID);
		cv.put("status", mStatus);
		cv.put("errormsg", mErrorMessage);

		cv.put("signer1name", mSigner1_Name);
		cv.put("signature1", mSignature1);
		cv.put("signature1date", mSignature1_Date);

		cv.put("signer2name", mSigner2_Name);
		cv.put("signature2", mSignature2);
		cv.put("signature2date", mSignature2_Date);

		cv.put("signer3name", mSigner3_Name);
		cv.put("signature3", mSignature3);
		cv.put("signature3date", mSignature3_Date);

		// Queued first, so its index is the one the details reference and the one write reads from
		// res[0].
		mOpsList.add(postToBatch(ManagerUris.CONTENT_PHYSICALINVENTORY_URI, cv, backRef));

		// Details point back to the inventory row through its position in the batch
		int i = SQLiteUtils.getBatchPointer();

		cv = new ContentValues();
		// This value is the header's position in the batch, not a row id; each detail's getBatch
		// receives it as its back-reference values.
		cv.put("physinvid", i);

		ArrayList<String> codes = new ArrayList<String>();
		for (WorkListDetail d : mDetailList) {
			// Each detail gets the current mId, which is 0 for a record not yet written; the cv
			// passed below carries the batch position instead.
			d.setPhysicalInventoryId(mId);
			// The codes collected here are passed to the trailing delete for a saved record.
			codes.add(d.getCode());
			mOpsList.addAll(d.getBatch(context, cv));
		}

		// Only saved records queue the detail delete. With details present, their codes go to
		// deleteInBatch along with the physinvid and code column names; with an empty list, it is
		// called without a code column or values.
		if (mId > 0) {
			if (codes.size() > 0) {
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_WORKLISTDETAIL_URI, "physinvid", "code", codes.toArray(new String[0])));
			}
			else {
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_WORKLISTDETAIL_URI, "physinvid", null, null));
			}
		}

		return mOpsList;
	}

	/**
	 * Emits the header tags, an ItemTypes block wrapping each detail's raw XML in list order, then
	 * three signer blocks. A null signature becomes an empty tag; otherwise Base64.DEFAULT is
	 * used, which wraps long output across lines.
	 */
	public String buildXML() {
		XMLBuilder builder = new XMLBuilder();
		builder.addSingleTagWithNoInnerString("PhysicalInventory");
		builder.addTagToXMLWithValue("GUID", mGUID);
		builder.addTagToXMLWithValue("InvLocation", mInvLocation);
		builder.addTagToXMLWithValue("Code", mPICode);
		builder.addTagToXMLWithValue("WorkList", mWLCode);
		// RecordId is the local row id, so it is 0 for a record never written.
		builder.addTagToXMLWithValue("RecordId", Long.toString(mId));

		builder.addSingleTagWithNoInnerString("ItemTypes");
		for (int i = 0; i < mDetailList.size(); i++) {
			WorkListDetail d = mDetailList.get(i);
			builder.addSingleRawValue(d.buildXML());
		}
		builder.addEndTag("ItemTypes");

		builder.addTagToXMLWithValue("Signer1Name", mSigner1_Name);
		// The date is always formatted, even when it is 0 because nobody has signed.
		builder.addTagToXMLWithValue("Signature1Date", SQLiteUtils.toFormattedDateTime(mSignature1_Date));

		if (mSignature1 != null) {
			builder.addTagToXMLWithValue("Signature1", Base64.encodeToString(mSignature1, Base64.DEFAULT));
		}
		else {
			builder.addTagToXMLWithValue("Signature1", "");
		}

		builder.addTagToXMLWithValue("Signer2Name", mSigner2_Name);
		builder.addTagToXMLWithValue("Signature2Date", SQLiteUtils.toFormattedDateTime(mSignature2_Date));
		if (mSignature2 != null) {
			builder.addTagToXMLWithValue("Signature2", Base64.encodeToString(mSignature2, Base64.DEFAULT));
		}
		else {
			builder.addTagToXMLWithValue("Signature2", "");
		}

		builder.addTagToXMLWithValue("Signer3Name", mSigner3_Name);
		builder.addTagToXMLWithValue("Signature3Date", SQLiteUtils.toFormattedDateTime(mSignature3_Date));
		if (mSignature3 != null) {
			builder.addTagToXMLWithValue("Signature3", Base64.encodeToString(mSignature3, Base64.DEFAULT));
		}
		else {
			builder.addTagToXMLWithValue("Signature3", "");
		}

		builder.addEndTag("PhysicalInventory");

		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mInvLocation);
		dest.writeString(mPICode);
		dest.writeString(mPINotes);
		dest.writeLong(mDateInventoried);
		dest.writeString(mWLCode);
		dest.writeString(mGUID);
		dest.writeInt(mStatus);
		dest.writeString(mErrorMessage);
		dest.writeString(mSigner1_Name);
		dest.writeByteArray(mSignature1);
		dest.writeLong(mSignature1_Date);
		dest.writeString(mSigner2_Name);
		dest.writeByteArray(mSignature2);
		dest.writeLong(mSignature2_Date);
		dest.writeString(mSigner3_Name);
		dest.writeByteArray(mSignature3);
		dest.writeLong(mSignature3_Date);
		dest.writeTypedList(mDetailList);
	}

	public static final Parcelable.Creator<PhysicalInventory> CREATOR = new Parcelable.Creator<PhysicalInventory>() {
		@Override
		public PhysicalInventory createFromParcel(Parcel source) {
			return new PhysicalInventory(source);
		}

		@Override
		public PhysicalInventory[] newArray(int size) {
			return new PhysicalInventory[size];
		}
	};

	/**
	 * Reads values in exactly the order writeToParcel wrote them; any mismatch shifts every later
	 * field.
	 */
	private PhysicalInventory(Parcel source) {
		super();

		mId = source.readLong();
		mInvLocation = source.readString();
		mPICode = source.readString();
		mPINotes = source.readString();
		mDateInventoried = source.readLong();
		mWLCode = source.readString();
		mGUID = source.readString();
		mStatus = source.readInt();
		mErrorMessage = source.readString();
		mSigner1_Name = source.readString();
		mSignature1 = source.createByteArray();
		mSignature1_Date = source.readLong();
		mSigner2_Name = source.readString();
		mSignature2 = source.createByteArray();
		mSignature2_Date = source.readLong();
		mSigner3_Name = source.readString();
		mSignature3 = source.createByteArray();
		mSignature3_Date = source.readLong();

		mDetailList = new ArrayList<WorkListDetail>();
		// readTypedList fills the newly created list, so a parcelled inventory always has a
		// non-null detail list.
		source.readTypedList(mDetailList, WorkListDetail.CREATOR);
	}
}
