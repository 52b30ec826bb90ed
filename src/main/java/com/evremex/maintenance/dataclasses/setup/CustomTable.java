/*
 * Maps a custom table definition (name, caption and read/write flag) between a cursor row, one
 * provider insert and a delete by id. The cursor constructor reads columns in the Projection's
 * order, so the two must change together. write does nothing, so saving goes through getBatch.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class CustomTable extends BaseDataClass {
    private String mTableName;
    private String mTableCaption;
    private boolean mReadWriteAccess;

    public static final String[] Projection = new String[] {
            "customwotable._id",
            "customwotable.table_name",
            "customwotable.table_caption",
            "customwotable.readwrite_access"
    };

    /**
     * Expects the cursor to be positioned on a row from a query using Projection. The access flag
     * is true for any nonzero stored value.
     */
    public CustomTable(Cursor cursor) {
        mId = cursor.getLong(0);
        mTableName = cursor.getString(1);
        mTableCaption = cursor.getString(2);
        mReadWriteAccess = (cursor.getInt(3) != 0);
    }

    public CustomTable() {
    }

    public String getTableName() {
        return mTableName;
    }

    public void setTableName(String tableName) {
        mTableName = tableName;
    }

    public String getTableCaption() {
        return mTableCaption;
    }

    public void setTableCaption(String tableCaption) {
        mTableCaption = tableCaption;
    }

    public boolean getReadWriteAccess() {
        return mReadWriteAccess;
    }

    public void setReadWriteAccess(boolean readWriteAccess) {
        mReadWriteAccess = readWriteAccess;
    }

    public boolean delete(Context context) throws Exception {
        boolean retVal = false;
        // Returns true only if the provider reports at least one deleted row for this id.
        int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_CUSTOMWOTABLE_URI, "_id = " + getId(), null);

        if (rawRetVal > 0)
            retVal = true;

        return retVal;
    }

    public void write(Context context) throws Exception {}

    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();
        ContentValues values = new ContentValues();

        values.put("table_name", mTableName);
        values.put("table_caption", mTableCaption);
        values.put("readwrite_access", mReadWriteAccess);

        // The list holds just this one insert, and backVal is passed to postToBatch unchanged.
        mOpsList.add(postToBatch(ManagerUris.CONTENT_CUSTOMWOTABLE_URI, values, backVal));

        return mOpsList;
    }
}
