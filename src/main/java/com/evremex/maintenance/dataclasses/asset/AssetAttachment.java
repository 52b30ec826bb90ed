/*
 * Maps one row of the asset attachment table, holding the owning asset id, a file name and a type.
 * Rows are read through Projection, and the Cursor constructor depends on its column order. write
 * saves the record by having getBatch build a one-operation batch, applying it through the content
 * resolver and taking the new row id from the first result. getAttachment loads a single row by
 * id, and delete removes the row matching the id held in the base class.
 */
package com.evremex.maintenance.dataclasses.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.io.Serializable;
import java.util.ArrayList;

public class AssetAttachment extends BaseDataClass implements Serializable {

    private static final long serialVersionUID = -6620154375929380847L;

    private long mAssetId;
    private String mFileName;
    private String mType;

    public AssetAttachment() {}

    /**
     * Columns are read by position, so the cursor must come from a query using Projection: id,
     * asset id, file name, type. A cursor that has not been moved onto a row (position -1) is
     * rejected.
     */
    public AssetAttachment (Cursor cursor) throws Exception {
        if (cursor.getPosition() < 0) throw new Exception("Cannot initialize AssetAttachment. Cursor position not set.");
        mId = cursor.getLong(0);
        mAssetId = cursor.getLong(1);
        mFileName = cursor.getString(2);
        mType = cursor.getString(3);
    }

    public static final String[] Projection = new String[] {
            "assetAttachment._id",
            "assetAttachment.asset_id",
            "assetAttachment.fileName",
            "assetAttachment.type",
    };

    /**
     * Returns null when the query gives no cursor or any row count other than exactly one, so an
     * unknown id yields null rather than an exception. Query errors are rethrown only after the
     * finally block has closed the cursor.
     */
    public static AssetAttachment getAttachment(Context context, long attachmentId) throws Exception {
        AssetAttachment attch = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ManagerUris.CONTENT_ASSETATTACHMENT_URI, Projection, "_id = " + attachmentId, null,
                    null);

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()){
                    attch = new AssetAttachment(cursor);
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return attch;

    }


    public long getAssetId() {
        return mAssetId;
    }
    public void setAssetId(long assetId) {
        this.mAssetId = assetId;
    }



    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }



    public String getType() {
        return mType;
    }
    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public boolean delete(Context context) throws Exception {
        ContentResolver r = context.getContentResolver();
        // True when at least one row was removed; the id goes straight into the selection string.
        return r.delete(ManagerUris.CONTENT_ASSETATTACHMENT_URI, BaseColumns._ID + " = " + getId(), null) > 0;
    }

    @Override
    public void write(Context context) throws  Exception {
        SQLiteUtils.resetBatchPointer();
        // getBatch fills mOpsList with exactly one operation, so the result array below holds one
        // entry.
        mOpsList = getBatch(context, null);
        ContentResolver cr = context.getContentResolver();
        ContentProviderResult[] r = cr.applyBatch("com.evremex.maintenance.provider", mOpsList);
        // Only a record without an id (0) takes its id from the result URI. For example, a result
        // URI ending in /42 sets mId to 42; an existing record keeps its id.
        if (mId == 0 && r[0] != null && r[0].uri != null) {
            mId = ContentUris.parseId(r[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parentVals) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();

        ContentValues attachment = new ContentValues();
        attachment.put("fileName", mFileName);
        attachment.put("type", mType);

        // With a positive asset id the foreign key is written directly and null is passed as
        // parent values. With an asset id of 0 or less, no asset_id is put and the caller's
        // parentVals go to postToBatch instead.
        if (mAssetId > 0) {
            attachment.put("asset_id", mAssetId);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_ASSETATTACHMENT_URI, attachment, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_ASSETATTACHMENT_URI, attachment, parentVals));
        }

        return mOpsList;
    }
}
