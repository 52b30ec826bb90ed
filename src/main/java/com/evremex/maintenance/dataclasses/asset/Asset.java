/*
 * Holds one asset as a row of the asset table behind the app's content provider, together with its
 * Info rows and AssetAttachment rows. The static loaders look the asset up by local id, server id
 * or tracking id, build it through the cursor constructor, whose column indexes follow Projection,
 * and then add Info rows sorted by name and attachment rows sorted by file name. write turns the
 * object into a batch through getBatch and applies it in one call. In that batch the asset
 * operation comes first and the child rows refer back to its batch position. delete removes the
 * row and the attachment files kept under the server id.
 */
package com.evremex.maintenance.dataclasses.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serializable only works when the elements of the three lists are also Serializable, because Java
 * serialization walks every non-transient field, and these lists are not transient.
 */
public class Asset extends BaseDataClass implements Serializable {

	private static final long serialVersionUID = -3316457180541933715L;

	/**
	 * Server-side key, kept apart from the inherited local mId. getBatch uses it to find an
	 * existing local row when mId is 0, and delete uses it to find the attachment directory.
	 */
	private long mServerId;
	private String mCode;
	private String mName;
	private String mPropertyCode;
	private String mUnitCode;
	/**
	 * Dates are read from the cursor as long values through SQLiteUtils.toDate and written back
	 * through SQLiteUtils.toSQLiteCompatibleDate, so both conversions must stay matched.
	 */
	private Date mDatePulled;
	private long mPPMItemId;
	/**
	 * Meter count and date come in current and new pairs stored in separate columns, and nothing
	 * in this class copies a new value into the current one.
	 */
	private int mCurrentMeterCount;
	private Date mDateAsOf;
	private int mNewMeterCount;
	private Date mNewDateAsOf;
	/**
	 * Stored and reloaded like any other column through the errormsg field.
	 */
	private String mErrorMsg;

	/**
	 * Location comes in current and new triples of floats, each in its own column (13 to 18 in
	 * Projection), and is written back unchanged by getBatch.
	 */
	private float mCurrentLatitude;
	private float mCurrentLongitude;
	private float mCurrentAltitude;
	private float mNewLatitude;
	private float mNewLongitude;
	private float mNewAltitude;

	/**
	 * getTagToDisplay picks the new tag over the original one, by testing each for null.
	 */
	private String mTagOrig;
	private String mTagNew;

	private String mItemType;
	private String mInventoryLocation;

	/**
	 * Lookup key for getAssetByTrackingId, which passes it as a selection argument rather than
	 * building it into the query text.
	 */
	private String mTrackingId;

	/**
	 * Sixteen label fields, read from columns 24 to 39 and written under the same column names.
	 * The sixteen value fields that follow use columns 40 to 55.
	 */
	private String mAssetInfoLabel1;
	private String mAssetInfoLabel2;
	private String mAssetInfoLabel3;
	private String mAssetInfoLabel4;
	private String mAssetInfoLabel5;
	private String mAssetInfoLabel6;
	private String mAssetInfoLabel7;
	private String mAssetInfoLabel8;
	private String mAssetInfoLabel9;
	private String mAssetInfoLabel10;
	private String mAssetInfoLabel11;
	private String mAssetInfoLabel12;
	private String mAssetInfoLabel13;
	private String mAssetInfoLabel14;
	private String mAssetInfoLabel15;
	private String mAssetInfoLabel16;
	private String mAssetInfo1;
	private String mAssetInfo2;
	private String mAssetInfo3;
	private String mAssetInfo4;
	private String mAssetInfo5;
	private String mAssetInfo6;
	private String mAssetInfo7;
	private String mAssetInfo8;
	private String mAssetInfo9;
	private String mAssetInfo10;
	private String mAssetInfo11;
	private String mAssetInfo12;
	private String mAssetInfo13;
	private String mAssetInfo14;
	private String mAssetInfo15;
	private String mAssetInfo16;

	/**
	 * The loaders fill the info and attachment lists. The maintenance history list is never filled
	 * by these loaders and is not written by getBatch.
	 */
	private ArrayList<Info> mAssetInfoArray;
	private ArrayList<MaintenanceHistory> mMaintenanceHistory;
	private ArrayList<AssetAttachment> mAttachments;

	/**
	 * Starts with empty lists rather than null, so the loaders can add to them and the loops in
	 * getBatch run without a null check.
	 */
	public Asset() {
		mAssetInfoArray = new ArrayList<Info>();
		mMaintenanceHistory = new ArrayList<MaintenanceHistory>();
		mAttachments = new ArrayList<AssetAttachment>();
	}

	/**
	 * Reads the current cursor row by fixed column index. The cursor must have been queried with
	 * Projection, or every field after a shifted column gets the wrong value.
	 */
	public Asset(Cursor cursor) throws Exception {
		// A fresh cursor sits at position -1 until it is moved, so the caller must call
		// moveToFirst or a similar move before passing it in.
		if (cursor.getPosition() < 0)
			throw new Exception("Cannot create asset. Cursor position not set.");

		// mId is the inherited local row id, and it is column 0 of Projection.
		mId = cursor.getLong(0);
		mServerId = cursor.getLong(1);
		mCode = cursor.getString(2);
		mName = cursor.getString(3);
		mPropertyCode = cursor.getString(4);
		mUnitCode = cursor.getString(5);
		// Each stored date is a long turned back into a Date, at indexes 6, 9 and 11.
		mDatePulled = SQLiteUtils.toDate(cursor.getLong(6));
		mPPMItemId = cursor.getLong(7);
		mCurrentMeterCount = cursor.getInt(8);
		mDateAsOf = SQLiteUtils.toDate(cursor.getLong(9));
		mNewMeterCount = cursor.getInt(10);
		mNewDateAsOf = SQLiteUtils.toDate(cursor.getLong(11));
		mErrorMsg = cursor.getString(12);
		mCurrentLatitude = cursor.getFloat(13);
		mCurrentLongitude = cursor.getFloat(14);
		mCurrentAltitude = cursor.getFloat(15);
		mNewLatitude = cursor.getFloat(16);
		mNewLongitude = cursor.getFloat(17);
		mNewAltitude = cursor.getFloat(18);
		mTagOrig = cursor.getString(19);
		mTagNew = cursor.getString(20);
		mItemType = cursor.getString(21);
		mInventoryLocation = cursor.getString(22);
		mTrackingId = cursor.getString(23);

		// Indexes 24 to 39 are the labels and 40 to 55 are the matching values, which gives 56
		// columns in all, the same length as Projection.
		mAssetInfoLabel1 = cursor.getString(24);
		mAssetInfoLabel2 = cursor.getString(25);
		mAssetInfoLabel3 = cursor.getString(26);
		mAssetInfoLabel4 = cursor.getString(27);
		mAssetInfoLabel5 = cursor.getString(28);
		mAssetInfoLabel6 = cursor.getString(29);
		mAssetInfoLabel7 = cursor.getString(30);
		mAssetInfoLabel8 = cursor.getString(31);
		mAssetInfoLabel9 = cursor.getString(32);
		mAssetInfoLabel10 = cursor.getString(33);
		mAssetInfoLabel11 = cursor.getString(34);
		mAssetInfoLabel12 = cursor.getString(35);
		mAssetInfoLabel13 = cursor.getString(36);
		mAssetInfoLabel14 = cursor.getString(37);
		mAssetInfoLabel15 = cursor.getString(38);
		mAssetInfoLabel16 = cursor.getString(39);
		mAssetInfo1 = cursor.getString(40);
		mAssetInfo2 = cursor.getString(41);
		mAssetInfo3 = cursor.getString(42);
		mAssetInfo4 = cursor.getString(43);
		mAssetInfo5 = cursor.getString(44);
		mAssetInfo6 = cursor.getString(45);
		mAssetInfo7 = cursor.getString(46);
		mAssetInfo8 = cursor.getString(47);
		mAssetInfo9 = cursor.getString(48);
		mAssetInfo10 = cursor.getString(49);
		mAssetInfo11 = cursor.getString(50);
		mAssetInfo12 = cursor.getString(51);
		mAssetInfo13 = cursor.getString(52);
		mAssetInfo14 = cursor.getString(53);
		mAssetInfo15 = cursor.getString(54);
		mAssetInfo16 = cursor.getString(55);

		// Rows read from a cursor also get empty lists, which the static loaders then fill.
		mAssetInfoArray = new ArrayList<Info>();
		mMaintenanceHistory = new ArrayList<MaintenanceHistory>();
		mAttachments = new ArrayList<AssetAttachment>();
	}

	/**
	 * The order of this array fixes the indexes read by the cursor constructor, so a column added
	 * or moved here needs the same change there. The entries run from index 0 to 55.
	 */
	public static final String[] Projection = { "asset._id", 				/* 0	: mId */
												"asset.serverid", 			/* 1	: mServerId */
												"asset.code", 				/* 2	: mCode */
												"asset.name", 				/* 3	: mName */
												"asset.propcode", 			/* 4	: mPropertyCode */
												"asset.unitcode", 			/* 5	: mUnitCode */
												"asset.datepulled",			/* 6	: mDatePulled */
												"asset.ppmitemid", 			/* 7	: mPPMItemId */
												"asset.currentmetercount",	/* 8	: mCurrentMeterCount */
												"asset.dateasof", 			/* 9	: mDateAsOf */
												"asset.newmetercount", 		/* 10	: mNewMeterCount */
												"asset.newdateasof", 		/* 11	: mNewDateAsOf */
												"asset.errormsg", 			/* 12	: mErrorMsg	*/
												"asset.currentlatitude",	/* 13	: mCurrentLatitude */
												"asset.currentlongitude", 	/* 14	: mCurrentLongitude */
												"asset.currentaltitude", 	/* 15	: mCurrentAltitude */
												"asset.newlatitude", 		/* 16	: mNewLatitude */
												"asset.newlongitude", 		/* 17	: mNewLongitude */
												"asset.newaltitude", 		/* 18	: mNewAltitude */
												"asset.tagOrig",			/* 19	: mTagOrig */
												"asset.tagNew",				/* 20	: mTagNew */
												"asset.itemtype",			/* 21	: mItemType */
												"asset.invlocation", 		/* 22	: mInventoryLocation */
												"asset.trackingid",			/* 23	: mTrackingId */
												"asset.AssetInfoLabel1", 	/* 24	: mAssetInfoLabel1 */
												"asset.AssetInfoLabel2", 	/* 25 	: mAssetInfoLabel2 */
												"asset.AssetInfoLabel3", 	/* 26 	: mAssetInfoLabel3 */
												"asset.AssetInfoLabel4", 	/* 27 	: mAssetInfoLabel4 */
												"asset.AssetInfoLabel5", 	/* 28 	: mAssetInfoLabel5 */
												"asset.AssetInfoLabel6", 	/* 29 	: mAssetInfoLabel6 */
												"asset.AssetInfoLabel7", 	/*	: mAssetInfoLabel7 */
												"asset.AssetInfoLabel8", 	/*	: mAssetInfoLabel8 */
												"asset.AssetInfoLabel9", 	/*	: mAssetInfoLabel9 */
												"asset.AssetInfoLabel10",	/*	: mAssetInfoLabel10 */
												"asset.AssetInfoLabel11", 	/*	: mAssetInfoLabel11 */
												"asset.AssetInfoLabel12", 	/*	: mAssetInfoLabel12 */
												"asset.AssetInfoLabel13", 	/*	: mAssetInfoLabel13 */
												"asset.AssetInfoLabel14", 	/*	: mAssetInfoLabel14 */
												"asset.AssetInfoLabel15", 	/*	: mAssetInfoLabel15 */
												"asset.AssetInfoLabel16", 	/*	: mAssetInfoLabel16 */
												"asset.AssetInfo1", 		/*	: mAssetInfo1 */
												"asset.AssetInfo2", 		/*	: mAssetInfo2 */
												"asset.AssetInfo3", 		/*	: mAssetInfo3 */
												"asset.AssetInfo4", 		/*	: mAssetInfo4 */
												"asset.AssetInfo5", 		/*	: mAssetInfo5 */
												"asset.AssetInfo6", 		/*	: mAssetInfo6 */
												"asset.AssetInfo7", 		/*	: mAssetInfo7 */
												"asset.AssetInfo8", 		/*	: mAssetInfo8 */
												"asset.AssetInfo9", 		/*	: mAssetInfo9 */
												"asset.AssetInfo10", 		/*	: mAssetInfo10 */
												"asset.AssetInfo11", 		/*	: mAssetInfo11 */
												"asset.AssetInfo12", 		/*	: mAssetInfo12 */
												"asset.AssetInfo13", 		/*	: mAssetInfo13 */
												"asset.AssetInfo14", 		/*	: mAssetInfo14 */
												"asset.AssetInfo15", 		/*	: mAssetInfo15 */
												"asset.AssetInfo16"  };		/*	: mAssetInfo16 */

	/**
	 * Loads the asset with local id id, along with its info rows and attachments. It throws unless
	 * exactly one asset row matches, and every cursor it opens is closed before it returns or
	 * throws.
	 */
	public static Asset getAsset(Context context, long id) throws Exception {
		Cursor assetCursor = null;
		Cursor infoCursor = null;
		Cursor attachmentCursor = null;
		try {
			// The id is a long concatenated into the selection, so only digits and a possible
			// minus sign reach the query text.
			assetCursor = context.getContentResolver().query(ManagerUris.CONTENT_ASSET_URI,
					Projection, "_id = " + id, null, null);

			// A null cursor counts as zero rows in the message. For example, two rows with the
			// same _id give count 2, and the method throws.
			if (assetCursor == null || assetCursor.getCount() != 1)
				throw new Exception("There should only exist one asset of id: "
						+ id + ". Current count: " + ((assetCursor == null) ? 0 : assetCursor.getCount()));

			// Moves the cursor onto the single row so the constructor's position check passes.
			assetCursor.moveToFirst();
			Asset asset = new Asset(assetCursor);

			// Child rows are linked by the asset's local id, not by its server id.
			String where = String.format("asset_id = " + asset.getId());
			infoCursor = context.getContentResolver().query(
					ManagerUris.CONTENT_INFO_URI, Info.Projection, where, null,
					"name asc");

			// The do/while runs only after getCount shows at least one row, so moveToFirst has a
			// row to land on.
			if (infoCursor.getCount() > 0) {
				infoCursor.moveToFirst();
				do {
					Info assetInfo = new Info(infoCursor);
					asset.getInfo().add(assetInfo);
				} while (infoCursor.moveToNext());
			}

			// Attachments are sorted by fileName, and the matching loop checks for a null cursor
			// before it reads.
			attachmentCursor = context.getContentResolver().query(
					ManagerUris.CONTENT_ASSETATTACHMENT_URI, AssetAttachment.Projection,
					"asset_id = " + asset.getId(), null, "fileName asc");

			// moveToFirst is also checked, so an empty or unmovable cursor skips the loop.
			if (attachmentCursor != null && attachmentCursor.getCount() > 0 && attachmentCursor.moveToFirst()) {
				do {
					AssetAttachment attachment = new AssetAttachment(attachmentCursor);
					asset.getAttachments().add(attachment);
				} while(attachmentCursor.moveToNext());
			}


			// The finally block still runs after this return and closes all three cursors.
			return asset;
		} finally {
			// Each cursor is closed only if it was opened and is still open, so a throw midway
			// through leaves no cursor unclosed.
			if (assetCursor != null) {
				if (!assetCursor.isClosed()) {
					assetCursor.close();
				}
			}
			if (infoCursor != null) {
				if (!infoCursor.isClosed()) {
					infoCursor.close();
				}
			}
			if (attachmentCursor != null) {
				if (!attachmentCursor.isClosed()) {
					attachmentCursor.close();
				}
			}
		}
	}

	/**
	 * Same steps as getAsset, but it matches the serverid column. It throws unless exactly one
	 * local asset row has this server id.
	 */
	public static Asset getAssetByServerId(Context context, long serverId) throws Exception {

		Cursor assetCursor = null;
		Cursor infoCursor = null;
		Cursor attachmentCursor = null;
		try {
			// serverId is a long concatenated into the selection text.
			assetCursor = context.getContentResolver().query(ManagerUris.CONTENT_ASSET_URI,
					Projection, "serverid = " + serverId, null, null);

			// For example, an asset with this server id that was never stored locally gives count
			// 0, and the method throws.
			if (assetCursor == null || assetCursor.getCount() != 1)
				throw new Exception("There should only exist one asset of id: "
						+ serverId + ". Current count: " + ((assetCursor == null) ? 0 : assetCursor.getCount()));

			assetCursor.moveToFirst();
			Asset asset = new Asset(assetCursor);

			// After the lookup, children are still found by the local id read from column 0.
			String where = String.format("asset_id = " + asset.getId());
			infoCursor = context.getContentResolver().query(
					ManagerUris.CONTENT_INFO_URI, Info.Projection, where, null,
					"name asc");

			if (infoCursor.getCount() > 0) {
				infoCursor.moveToFirst();
				do {
					Info assetInfo = new Info(infoCursor);
					asset.getInfo().add(assetInfo);
				} while (infoCursor.moveToNext());
			}

			attachmentCursor = context.getContentResolver().query(
					ManagerUris.CONTENT_ASSETATTACHMENT_URI, AssetAttachment.Projection,
					"asset_id = " + asset.getId(), null, "fileName asc");

			if (attachmentCursor != null && attachmentCursor.getCount() > 0 && attachmentCursor.moveToFirst()) {
				do {
					AssetAttachment attachment = new AssetAttachment(attachmentCursor);
					asset.getAttachments().add(attachment);
				} while(attachmentCursor.moveToNext());
			}


			return asset;
		} finally {
			if (assetCursor != null) {
				if (!assetCursor.isClosed()) {
					assetCursor.close();
				}
			}
			if (infoCursor != null) {
				if (!infoCursor.isClosed()) {
					infoCursor.close();
				}
			}
			if (attachmentCursor != null) {
				if (!attachmentCursor.isClosed()) {
					attachmentCursor.close();
				}
			}

		}
	}

	/**
	 * Accepts a tracking id and finds the asset based on it.	
	 * @param context
	 * @param trackingId
	 * @return Asset with the corresponding tracking id, or null if there is not exactly one match.
	 * @throws Exception
	 */
	public static Asset getAssetByTrackingId(Context context, String trackingId) throws Exception {
		Cursor assetCursor = null;
		Cursor infoCursor = null;
		Cursor attachmentCursor = null;
		try {
			// The tracking id is bound through the selection arguments, so any characters in it
			// are passed as a value rather than as query text.
			assetCursor = context.getContentResolver().query(ManagerUris.CONTENT_ASSET_URI,
					Projection, "trackingid = ? ", new String [] { trackingId }, null);

            // Stays null when the cursor is null or the count is not exactly one. In that case no
            // child query runs and null is returned instead of an exception.
            Asset asset = null;
			if ( assetCursor != null )
			{
				// A count of 0 or 2 or more skips the whole body.
				if ( assetCursor.getCount() == 1 )
				{
					assetCursor.moveToFirst();
					asset = new Asset(assetCursor);

					String where = String.format("asset_id = " + asset.getId());
					infoCursor = context.getContentResolver().query(
							ManagerUris.CONTENT_INFO_URI, Info.Projection, where, null,
							"name asc");

					// Same loading of info and attachments as in getAsset.
					if (infoCursor.getCount() > 0) {
						infoCursor.moveToFirst();
						do {
							Info assetInfo = new Info(infoCursor);
							asset.getInfo().add(assetInfo);
						} while (infoCursor.moveToNext());
					}

					attachmentCursor = context.getContentResolver().query(
							ManagerUris.CONTENT_ASSETATTACHMENT_URI, AssetAttachment.Projection,
							"asset_id = " + asset.getId(), null, "fileName asc");

					if (attachmentCursor != null && attachmentCursor.getCount() > 0 && attachmentCursor.moveToFirst()) {
						do {
							AssetAttachment attachment = new AssetAttachment(attachmentCursor);
							asset.getAttachments().add(attachment);
						} while (attachmentCursor.moveToNext());
					}
				}
			}
			// Cursors are closed in the finally block whether or not an asset was found.
			return asset;
		} finally {
			if (assetCursor != null) {
				if (!assetCursor.isClosed()) {
					assetCursor.close();
				}
			}
			if (infoCursor != null) {
				if (!infoCursor.isClosed()) {
					infoCursor.close();
				}
			}
			if (attachmentCursor != null) {
				if (!attachmentCursor.isClosed()) {
					attachmentCursor.close();
				}
			}
		}
	}


	// / Getters and Setters

	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long serverid) {
		this.mServerId = serverid;
	}

	public String getPropertyCode() {
		return mPropertyCode;
	}

	public void setPropertyCode(String propertycode) {
		this.mPropertyCode = propertycode;
	}

	public String getUnitCode() {
		return mUnitCode;
	}

	public void setUnitCode(String unitcode) {
		this.mUnitCode = unitcode;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		this.mCode = code;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public Date getDatePulled() {
		return mDatePulled;
	}

	public void setDatePulled(Date datePulled) {
		this.mDatePulled = datePulled;
	}

	public long getPPMItemId() {
		return mPPMItemId;
	}
	
	public void setPPMItemId(long ppmitemid) {
		this.mPPMItemId = ppmitemid;
	}

	public int getCurrentMeterCount() {
		return mCurrentMeterCount;
	}

	public void setCurrentMeterCount(int currentmetercount) {
		this.mCurrentMeterCount = currentmetercount;
	}

	public Date getDateAsOf() {
		return mDateAsOf;
	}

	public void setDateAsOf(Date dateAsOf) {
		this.mDateAsOf = dateAsOf;
	}

	public int getNewMeterCount() {
		return mNewMeterCount;
	}

	public void setNewMeterCount(int newMeterCount) {
		this.mNewMeterCount = newMeterCount;
	}

	public Date getNewDateAsOf() {
		return mNewDateAsOf;
	}
	
	public void setNewDateAsOf(Date newDateAsOf) {
		this.mNewDateAsOf = newDateAsOf;
	}

	public String getErrorMessage() {
		return mErrorMsg;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.mErrorMsg = errorMessage;
	}

	public float getCurrentLatitude() {
		return this.mCurrentLatitude;
	}

	public void setCurrentLatitude(float latitude) {
		this.mCurrentLatitude = latitude;
	}

	public float getCurrentLongitude() {
		return this.mCurrentLongitude;
	}
	
	public void setCurrentLongitude(float longitude) {
		this.mCurrentLongitude = longitude;
	}

	public float getCurrentAltitude() {
		return this.mCurrentAltitude;
	}

	public void setCurrentAltitude(float altitude) {
		this.mCurrentAltitude = altitude;
	}

	public float getNewLatitude() {
		return this.mNewLatitude;
	}

	public void setNewLatitude(float latitude) {
		this.mNewLatitude = latitude;
	}

	public float getNewLongitude() {
		return this.mNewLongitude;
	}

	public void setNewLongitude(float longitude) {
		this.mNewLongitude = longitude;
	}

	public float getNewAltitude() {
		return this.mNewAltitude;
	}

	public void setNewAltitude(float altitude) {
		this.mNewAltitude = altitude;
	}

	public String getTagOrig() {
		return this.mTagOrig;
	}
	
	public void setTagOrig(String tag) {
		this.mTagOrig = tag;
	}

	public String getTagNew() {
		return this.mTagNew;
	}
	
	public void setTagNew(String tag) {
		this.mTagNew = tag;
	}
	
	/**
	 * Return the new tag if set, otherwise the original tag.
	 * 
	 * @return the tag to display, or an empty string if neither is set
	 */
	public String getTagToDisplay() {
		// The new tag wins whenever it is non-null, even if it is an empty string.
		if (this.mTagNew != null) { 
			return this.mTagNew;
		} else if (this.mTagOrig != null) {
			return this.mTagOrig;
		} else {
			return "";
		}
	}
	
	public String getItemType() {
		return mItemType;
	}

	public void setItemType(String type) {
		this.mItemType = type;
	}

	public String getInventoryLocation() {
		return mInventoryLocation;
	}

	public void setInventoryLocation(String location) {
		this.mInventoryLocation = location;
	}
	
	public String getTrackingId() {
		return mTrackingId;
	}
	
	public void setTrackingId(String trackingId) {
		this.mTrackingId = trackingId;
	}

	/**
	 * Returns the live list, not a copy. The loaders add info rows through this getter.
	 */
	public ArrayList<Info> getInfo() {
		return mAssetInfoArray;
	}

	/**
	 * The list passed in is iterated by getBatch, so it must not be null when write or getBatch
	 * runs.
	 */
	public void setInfo(ArrayList<Info> assetInfoArray) {
		this.mAssetInfoArray = assetInfoArray;
	}

	/**
	 * Only reachable through these accessors. getBatch writes no operations for it.
	 */
	public ArrayList<MaintenanceHistory> getMaintenanceHistory() {
		return mMaintenanceHistory;
	}

	public void setMaintenanceHistory(
			ArrayList<MaintenanceHistory> maintenanceHistory) {
		this.mMaintenanceHistory = maintenanceHistory;
	}

	/**
	 * Returns the live list, which the loaders fill and getBatch walks.
	 */
	public ArrayList<AssetAttachment> getAttachments() {
		return mAttachments;
	}

	/**
	 * Like setInfo, a null list here makes the for-each loop in getBatch throw.
	 */
	public void setAttachments(ArrayList<AssetAttachment> attachments) {
		this.mAttachments = attachments;
	}

	public String getAssetInfoLabel1() {
		return mAssetInfoLabel1;
	}

	public String getAssetInfoLabel2() {
		return mAssetInfoLabel2;
	}

	public String getAssetInfoLabel3() {
		return mAssetInfoLabel3;
	}

	public String getAssetInfoLabel4() {
		return mAssetInfoLabel4;
	}

	public String getAssetInfoLabel5() {
		return mAssetInfoLabel5;
	}

	public String getAssetInfoLabel6() {
		return mAssetInfoLabel6;
	}

	public String getAssetInfoLabel7() {
		return mAssetInfoLabel7;
	}

	public String getAssetInfoLabel8() {
		return mAssetInfoLabel8;
	}

	public String getAssetInfoLabel9() {
		return mAssetInfoLabel9;
	}

	public String getAssetInfoLabel10() {
		return mAssetInfoLabel10;
	}

	public String getAssetInfoLabel11() {
		return mAssetInfoLabel11;
	}

	public String getAssetInfoLabel12() {
		return mAssetInfoLabel12;
	}

	public String getAssetInfoLabel13() {
		return mAssetInfoLabel13;
	}

	public String getAssetInfoLabel14() {
		return mAssetInfoLabel14;
	}

	public String getAssetInfoLabel15() {
		return mAssetInfoLabel15;
	}

	public String getAssetInfoLabel16() {
		return mAssetInfoLabel16;
	}

	public String getAssetInfo1() {
		return mAssetInfo1;
	}

	public String getAssetInfo2() {
		return mAssetInfo2;
	}

	public String getAssetInfo3() {
		return mAssetInfo3;
	}

	public String getAssetInfo4() {
		return mAssetInfo4;
	}

	public String getAssetInfo5() {
		return mAssetInfo5;
	}

	public String getAssetInfo6() {
		return mAssetInfo6;
	}

	public String getAssetInfo7() {
		return mAssetInfo7;
	}

	public String getAssetInfo8() {
		return mAssetInfo8;
	}

	public String getAssetInfo9() {
		return mAssetInfo9;
	}

	public String getAssetInfo10() {
		return mAssetInfo10;
	}

	public String getAssetInfo11() {
		return mAssetInfo11;
	}

	public String getAssetInfo12() {
		return mAssetInfo12;
	}

	public String getAssetInfo13() {
		return mAssetInfo13;
	}

	public String getAssetInfo14() {
		return mAssetInfo14;
	}

	public String getAssetInfo15() {
		return mAssetInfo15;
	}

	public String getAssetInfo16() {
		return mAssetInfo16;
	}

	public void setAssetInfoLabel1(String assetInfoLabel1) {
		mAssetInfoLabel1 = assetInfoLabel1;
	}

	public void setAssetInfoLabel2(String assetInfoLabel2) {
		mAssetInfoLabel2 = assetInfoLabel2;
	}

	public void setAssetInfoLabel3(String assetInfoLabel3) {
		mAssetInfoLabel3 = assetInfoLabel3;
	}

	public void setAssetInfoLabel4(String assetInfoLabel4) {
		mAssetInfoLabel4 = assetInfoLabel4;
	}

	public void setAssetInfoLabel5(String assetInfoLabel5) {
		mAssetInfoLabel5 = assetInfoLabel5;
	}

	public void setAssetInfoLabel6(String assetInfoLabel6) {
		mAssetInfoLabel6 = assetInfoLabel6;
	}

	public void setAssetInfoLabel7(String assetInfoLabel7) {
		mAssetInfoLabel7 = assetInfoLabel7;
	}

	public void setAssetInfoLabel8(String assetInfoLabel8) {
		mAssetInfoLabel8 = assetInfoLabel8;
	}

	public void setAssetInfoLabel9(String assetInfoLabel9) {
		mAssetInfoLabel9 = assetInfoLabel9;
	}

	public void setAssetInfoLabel10(String assetInfoLabel10) {
		mAssetInfoLabel10 = assetInfoLabel10;
	}

	public void setAssetInfoLabel11(String assetInfoLabel11) {
		mAssetInfoLabel11 = assetInfoLabel11;
	}

	public void setAssetInfoLabel12(String assetInfoLabel12) {
		mAssetInfoLabel12 = assetInfoLabel12;
	}

	public void setAssetInfoLabel13(String assetInfoLabel13) {
		mAssetInfoLabel13 = assetInfoLabel13;
	}

	public void setAssetInfoLabel14(String assetInfoLabel14) {
		mAssetInfoLabel14 = assetInfoLabel14;
	}

	public void setAssetInfoLabel15(String assetInfoLabel15) {
		mAssetInfoLabel15 = assetInfoLabel15;
	}

	public void setAssetInfoLabel16(String assetInfoLabel16) {
		mAssetInfoLabel16 = assetInfoLabel16;
	}

	public void setAssetInfo1(String assetInfo1) {
		mAssetInfo1 = assetInfo1;
	}

	public void setAssetInfo2(String assetInfo2) {
		mAssetInfo2 = assetInfo2;
	}

	public void setAssetInfo3(String assetInfo3) {
		mAssetInfo3 = assetInfo3;
	}

	public void setAssetInfo4(String assetInfo4) {
		mAssetInfo4 = assetInfo4;
	}

	public void setAssetInfo5(String assetInfo5) {
		mAssetInfo5 = assetInfo5;
	}

	public void setAssetInfo6(String assetInfo6) {
		mAssetInfo6 = assetInfo6;
	}

	public void setAssetInfo7(String assetInfo7) {
		mAssetInfo7 = assetInfo7;
	}

	public void setAssetInfo8(String assetInfo8) {
		mAssetInfo8 = assetInfo8;
	}

	public void setAssetInfo9(String assetInfo9) {
		mAssetInfo9 = assetInfo9;
	}

	public void setAssetInfo10(String assetInfo10) {
		mAssetInfo10 = assetInfo10;
	}

	public void setAssetInfo11(String assetInfo11) {
		mAssetInfo11 = assetInfo11;
	}

	public void setAssetInfo12(String assetInfo12) {
		mAssetInfo12 = assetInfo12;
	}

	public void setAssetInfo13(String assetInfo13) {
		mAssetInfo13 = assetInfo13;
	}

	public void setAssetInfo14(String assetInfo14) {
		mAssetInfo14 = assetInfo14;
	} 

	public void setAssetInfo15(String assetInfo15) {
		mAssetInfo15 = assetInfo15;
	}

	public void setAssetInfo16(String assetInfo16) {
		mAssetInfo16 = assetInfo16;
	}
	
	// / Public Methods

	@Override
	public boolean delete(Context context) throws Exception {
		// Deletes by the local id only. The child rows are not deleted by this call.
		int count = context.getContentResolver().delete(ManagerUris.CONTENT_ASSET_URI,
				"_id = " + mId, null);
		// The attachment directory is derived from the server id, and the files are removed even
		// when the delete above matched no row.
		File assetDirectory = new File(Common.getAssetAttachmentPath(context, mServerId));
		AssetUtility.removeAssetAttachments(assetDirectory);
		// True when at least one asset row was deleted, whatever the file removal did.
		return (count > 0);
	}

	@Override
	public void write(Context context) throws Exception {
		// Resets the shared batch counter that getBatch reads right after adding the asset
		// operation, so that the index it reads refers to this batch.
		SQLiteUtils.resetBatchPointer();
		// A null cvRef tells postToBatch that the asset is a top-level row, with no back-reference
		// to a parent.
		mOpsList = getBatch(context, null);
		// All operations are applied in a single applyBatch call to the provider authority.
		ContentProviderResult[] result = context.getContentResolver()
				.applyBatch("com.evremex.maintenance.provider", mOpsList);
		// The asset operation is the first one in the batch, so result 0 belongs to it. For a new
		// asset, a result URI ending in /15 gives mId 15 through ContentUris.parseId. An asset
		// that already had an id keeps it.
		if (mId == 0)
			if (result[0] != null && result[0].uri != null)
				mId = ContentUris.parseId(result[0].uri);
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context,
			ContentValues cvRef) throws Exception {

		// Replaces the inherited operation list each time, so calling it twice does not build up
		// duplicate operations.
		mOpsList = new ArrayList<ContentProviderOperation>();

		// An asset received with only a server id takes the local id of a row already stored with
		// that server id. This lets postToBatch update that row instead of adding a second one.
		if (mId == 0 && mServerId != 0) {
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_ASSET_URI,
					"serverid", mServerId);
		}

		// The keys are the same column names as in Projection, without the table prefix. _id is
		// left out because postToBatch handles the row identity.
		ContentValues cv = new ContentValues();
		cv.put("serverid", mServerId);
		cv.put("code", mCode);
		cv.put("name", mName);
		cv.put("propcode", mPropertyCode);
		cv.put("unitcode", mUnitCode);
		// Null or missing dates go through the same converter, so what gets stored for them
		// depends on SQLiteUtils.
		cv.put("datepulled", SQLiteUtils.toSQLiteCompatibleDate(mDatePulled));
		cv.put("ppmitemid", mPPMItemId);
		cv.put("currentmetercount", mCurrentMeterCount);
		cv.put("dateasof", SQLiteUtils.toSQLiteCompatibleDate(mDateAsOf));
		cv.put("newmetercount", mNewMeterCount);
		cv.put("newdateasof", SQLiteUtils.toSQLiteCompatibleDate(mNewDateAsOf));
		cv.put("errormsg", mErrorMsg);
		cv.put("currentlatitude", mCurrentLatitude);
		cv.put("currentlongitude", mCurrentLongitude);
		cv.put("currentaltitude", mCurrentAltitude);
		cv.put("newlatitude", mNewLatitude);
		cv.put("newlongitude", mNewLongitude);
		cv.put("newaltitude", mNewAltitude);
		cv.put("tagOrig", mTagOrig);
		cv.put("tagNew", mTagNew);
		cv.put("itemtype", mItemType);
		cv.put("invlocation", mInventoryLocation);
		cv.put("trackingid", mTrackingId);
		cv.put("AssetInfoLabel1", mAssetInfoLabel1);
		cv.put("AssetInfoLabel2", mAssetInfoLabel2);
		cv.put("AssetInfoLabel3", mAssetInfoLabel3);
		cv.put("AssetInfoLabel4", mAssetInfoLabel4);
		cv.put("AssetInfoLabel5", mAssetInfoLabel5);
		cv.put("AssetInfoLabel6", mAssetInfoLabel6);
		cv.put("AssetInfoLabel7", mAssetInfoLabel7);
		cv.put("AssetInfoLabel8", mAssetInfoLabel8);
		cv.put("AssetInfoLabel9", mAssetInfoLabel9);
		cv.put("AssetInfoLabel10", mAssetInfoLabel10);
		cv.put("AssetInfoLabel11", mAssetInfoLabel11);
		cv.put("AssetInfoLabel12", mAssetInfoLabel12);
		cv.put("AssetInfoLabel13", mAssetInfoLabel13);
		cv.put("AssetInfoLabel14", mAssetInfoLabel14);
		cv.put("AssetInfoLabel15", mAssetInfoLabel15);
		cv.put("AssetInfoLabel16", mAssetInfoLabel16);
		cv.put("AssetInfo1", mAssetInfo1);
		cv.put("AssetInfo2", mAssetInfo2);
		cv.put("AssetInfo3", mAssetInfo3);
		cv.put("AssetInfo4", mAssetInfo4);
		cv.put("AssetInfo5", mAssetInfo5);
		cv.put("AssetInfo6", mAssetInfo6);
		cv.put("AssetInfo7", mAssetInfo7);
		cv.put("AssetInfo8", mAssetInfo8);
		cv.put("AssetInfo9", mAssetInfo9);
		cv.put("AssetInfo10", mAssetInfo10);
		cv.put("AssetInfo11", mAssetInfo11);
		cv.put("AssetInfo12", mAssetInfo12);
		cv.put("AssetInfo13", mAssetInfo13);
		cv.put("AssetInfo14", mAssetInfo14);
		cv.put("AssetInfo15", mAssetInfo15);
		cv.put("AssetInfo16", mAssetInfo16);

		// write asset
		mOpsList.add(postToBatch(ManagerUris.CONTENT_ASSET_URI, cv, cvRef));
		
		// batch position of the asset row, used to link child rows to it
		int id = SQLiteUtils.getBatchPointer();

		// write info
		ContentValues cvInfo = new ContentValues();
		// This value is the batch position of the asset operation, not a row id. It is passed as
		// the reference values for each child batch.
		cvInfo.put("asset_id", id);
		// Collects the names of the info rows being written, for the delete operation appended
		// after them.
		ArrayList<String> inven = new ArrayList<String>();
		
		for (Info info : mAssetInfoArray) {
			// Sets the real local id as well. For a new asset mId is still 0 here, so only the
			// batch reference in cvInfo can link the child.
			info.setAssetId(mId);
			inven.add(info.getName());
			// Child operations follow the asset operation, so they come after the position
			// recorded above.
			mOpsList.addAll(info.getBatch(context, cvInfo));
		}
		// The delete step is added only for an asset that already has a local id. A new asset has
		// no earlier info rows.
		if (mId > 0) {
			if (inven.size() > 0) {
				// For example, with mId 7 and info rows A and B, the batch holds the asset
				// operation, the operations for A and B, and then this operation with column
				// asset_id, name column name and the values {A, B}.
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_INFO_URI, "asset_id", "name",
					inven.toArray(new String[0])));
			} else {
				// With an empty info list the name column and the values are null, so the
				// operation is built from the asset_id column alone.
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_INFO_URI, "asset_id", null, null));
			}
		}

		// write attachments
		ContentValues attachmentValues = new ContentValues();
		// The same batch position links the attachments to the asset operation.
		attachmentValues.put("asset_id", id);
		ArrayList<String> attachmentList = new ArrayList<String>();
		for (AssetAttachment attachment : mAttachments) {
			// As with the info rows, the local id is 0 for a new asset, and the link then comes
			// from attachmentValues.
			attachment.setAssetId(mId);
			// Attachments are identified by file name in the delete step that follows.
			attachmentList.add(attachment.getFileName());
			mOpsList.addAll(attachment.getBatch(context, attachmentValues));
		}
		// Same rule as for info rows: the attachment delete is added only when mId is above 0, and
		// it comes after the attachment writes.
		if (mId > 0) {
			if (attachmentList.size() > 0) {
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_ASSETATTACHMENT_URI, "asset_id", "fileName",
						attachmentList.toArray(new String[0])));
			} else {
				// With no attachments, the operation is built without a file-name column or
				// values.
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_ASSETATTACHMENT_URI, "asset_id", null, null));
			}
		}
		
		// The list is also kept in the inherited mOpsList field, and write then applies it.
		return mOpsList;
	}

}
