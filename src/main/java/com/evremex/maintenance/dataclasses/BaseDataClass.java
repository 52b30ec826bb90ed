/*
 * Abstract base for records that save themselves through a content provider, either at once or as
 * operations queued for a batch. The row id mId picks the path: zero means a new record to insert,
 * and any other value targets the existing row by _id. post runs the insert or update immediately
 * and keeps the id the provider returns. postToBatch and deleteInBatch only build
 * ContentProviderOperation objects, and each call advances the shared SQLiteUtils batch pointer.
 */
package com.evremex.maintenance.dataclasses;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.evremex.maintenance.db.SQLiteUtils;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseDataClass {
    protected String mUniqueColumn = null;
    protected ArrayList<ContentProviderOperation> mOpsList;
    protected long mId;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public abstract void write(Context context) throws Exception;
    public abstract ArrayList<ContentProviderOperation> getBatch(Context context,ContentValues values) throws Exception;
    public abstract boolean delete(Context context) throws Exception;

    /**
     * Returns true only when an insert yields a positive id or an update touches exactly one row.
     * After an insert, mId holds the new id, so a second call on the same object updates that row
     * instead of inserting again.
     */
    public final boolean post(Context context, Uri uri, ContentValues values) {
        boolean result = false;

        if(mId == 0) {

            Uri rowUri = context.getContentResolver().insert(uri,values);
            // The new row id is the last segment of the returned Uri; a Uri ending in 42 sets mId
            // to 42.
            long id = Long.parseLong(rowUri.getLastPathSegment());
            mId = id;
            if(mId > 0) result = true;
        } else {
            int i = context.getContentResolver().update(uri,values,"_id = " + mId,null);

            if(i == 1) {
                result = true;
            }
        }

        return result;
    }

    public final ContentProviderOperation postToBatch(Uri uri,ContentValues values,ContentValues referenceValues) {
        // The counter moves once for every operation built here, whether it is an insert or an
        // update.
        SQLiteUtils.incrementBatchPointer();
        if(mId == 0) {
            if(referenceValues == null) return ContentProviderOperation.newInsert(uri).withValues(values).withYieldAllowed(false).build();

             // referenceValues maps column names to indices of earlier operations in the same
             // batch, and the results of those operations fill these columns when the batch is
             // applied.
             return ContentProviderOperation.newInsert(uri).withValues(values).withValueBackReferences(referenceValues).withYieldAllowed(false).build();

        } else {
             return ContentProviderOperation.newUpdate(uri).withValues(values).withYieldAllowed(false).withSelection("_id = " + mId,null).build();
        }
    }

    /**
     * Deletes rows whose childLinkColumn equals this record's id, optionally keeping some. With id
     * 7 and values {"a","b"}, the selection is childLinkColumn = 7 and whereNotInColumn not in
     * (?,?), with a and b bound.
     */
    public final ContentProviderOperation deleteInBatch(Uri uri, String childLinkColumn,String whereNotInColumn,String[] whereNotInColumnValues) {
        SQLiteUtils.incrementBatchPointer();

        String whereClause = String.format(Locale.US, " %s = %d",childLinkColumn,this.mId);
        String[] whereClauseValues = null;

        // With a null or empty list the not-in part is left out, so every row linked to this id is
        // deleted; this check also keeps makePlaceholders from throwing on zero.
        if(whereNotInColumn != null && whereNotInColumnValues != null && whereNotInColumnValues.length != 0) {
            whereClause += String.format(Locale.US, " and %s not in (%s) ",whereNotInColumn,makePlaceholders(whereNotInColumnValues.length));
            whereClauseValues = whereNotInColumnValues;
        }
         return ContentProviderOperation.newDelete(uri).withSelection(whereClause,whereClauseValues).build();
    }

    /**
     * Builds len comma-separated question marks; 3 gives ?,?,? and len*2-1 is exactly that length.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
