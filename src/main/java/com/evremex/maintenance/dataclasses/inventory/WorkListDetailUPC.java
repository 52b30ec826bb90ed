/*
 * Represents one worklistdetailupc row: a single UPC code tied to a parent worklistdetail row by
 * wld_id. It is normally loaded and saved as part of its parent. WorkListDetail fills its list
 * from cursors laid out by Projection and calls getBatch for each child, passing values that link
 * the child to a parent inserted in the same batch. write lets a code be saved alone using the
 * same batch steps.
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
import android.provider.BaseColumns;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class WorkListDetailUPC extends BaseDataClass implements Parcelable {

    //Projection declaration
    public static final String[] Projection = {
            "worklistdetailupc._id",
            "worklistdetailupc.wld_id",
            "worklistdetailupc.upc"
    };

    private long mWorkListDetailId;
    private String mUPC;


    public WorkListDetailUPC() {
    }

    /**
     * Reads the cursor's current row without moving the cursor; a cursor still before its first
     * row is rejected.
     */
    public WorkListDetailUPC(Cursor cursor) throws Exception {

        if (cursor.getPosition() < 0) throw new Exception("Cannot initialize WorkListDetailUPC. Cursor position not set.");

        int i = 0;
        mId = cursor.getLong(i++);
        mWorkListDetailId = cursor.getLong(i++);
        mUPC = cursor.getString(i++);
    }


    /************************************************************************************************
     * Get/Set Properties
     ************************************************************************************************/
    public long getWorkListDetailId() {
        return mWorkListDetailId;
    }

    public void setWorkListDetailId(long workListDetailId) {
        mWorkListDetailId = workListDetailId;
    }

    public String getUPC() {
        return mUPC;
    }

    public String getUPCToDisplay() {
        return mUPC == null ? "" : mUPC;
    }

    public void setUPC(String UPC) {
        mUPC = UPC;
    }


    /************************************************************************************************
     * Database actions
     ************************************************************************************************/
    @Override
    public boolean delete(Context context) throws Exception {

        return context.getContentResolver().delete(
                ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                BaseColumns._ID + " = " + mId,
                null) > 0;
    }

    @Override
    public void write(Context context) throws Exception {

        //Reset the batch pointer
        SQLiteUtils.resetBatchPointer();
        // The pointer is reset first because this code may be batched on its own, outside any
        // parent batch.
        mOpsList = getBatch(context, null);
        ContentProviderResult[] result =
                context.getContentResolver().applyBatch(
                        "com.evremex.maintenance.provider", mOpsList);

        // The code's operation is the only entry in the list, so result[0] is its own result, and
        // a new object takes its id from the returned URI.
        if (mId == 0 && result[0] != null && result[0].uri != null) {
            mId = ContentUris.parseId(result[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context c, ContentValues assignOperation) throws Exception {

        // Each call starts a new list, so the returned list holds exactly one operation.
        mOpsList = new ArrayList<>();

        ContentValues cv = new ContentValues();
        cv.put("wld_id", mWorkListDetailId);
        cv.put("upc", mUPC);

        //Use the batch pointer values only while the parent detail has no id yet
        if (mWorkListDetailId > 0) {
            mOpsList.add(postToBatch(
                    ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                    cv,
                    null));
        } else {
            mOpsList.add(postToBatch(
                    ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                    cv,
                    assignOperation));

        }

        return mOpsList;
    }


    /************************************************************************************************
     * INTERFACE IMPLEMENTATION
     ************************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Must stay in step with the private Parcel constructor: id, parent id, then code.
        dest.writeLong(mId);
        dest.writeLong(mWorkListDetailId);
        dest.writeString(mUPC);
    }

    public static final Parcelable.Creator<WorkListDetailUPC> CREATOR
            = new Parcelable.Creator<WorkListDetailUPC>() {
        @Override
        public WorkListDetailUPC createFromParcel(Parcel in) {
            return new WorkListDetailUPC(in);
        }

        @Override
        public WorkListDetailUPC[] newArray(int size) {
            return new WorkListDetailUPC[size];
        }
    };

    private WorkListDetailUPC(Parcel in) {
        mId = in.readLong();
        mWorkListDetailId = in.readLong();
        mUPC = in.readString();
    }
}
