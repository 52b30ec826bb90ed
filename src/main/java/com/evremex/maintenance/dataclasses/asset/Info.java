/*
 * Maps one name/value row of the info table, attached either to an asset or to a history entry.
 * Rows are read through Projection by column position. getLocalizedName turns known English field
 * names into string resources for display. write applies the single operation built by getBatch.
 * Before building, getBatch looks for an existing row with the same name under the same asset or
 * history, so writing a record that has no id can reuse that row's id.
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

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class Info extends BaseDataClass implements Serializable {

    private static final long serialVersionUID = 7426019355082164532L;

    private long mAssetId;
    private long mHistoryId;
    private String mName;
    private int mType;
    private String mValue;

    public Info() {}

    /**
     * Reads columns by position in Projection order: id, asset id, history id, name, type, value.
     * Unlike the other row classes, there is no check that the cursor sits on a row.
     */
    public Info(Cursor cursor) {
        mId = cursor.getLong(0);
        mAssetId = cursor.getLong(1);
        mHistoryId = cursor.getLong(2);
        mName = cursor.getString(3);
        mType = cursor.getInt(4);
        mValue = cursor.getString(5);
    }

    public static final String[] Projection = new String[] {
            "info._id",
            "info.asset_id",
            "info.history_id",
            "info.name",
            "info.type",
            "info.value"
    };


    public long getAssetId() {
        return mAssetId;
    }
    public void setAssetId(long assetId) {
        this.mAssetId = assetId;
    }



    public long getHistoryId() {
        return mHistoryId;
    }
    public void setHistoryId(long mHistoryId){this.mHistoryId = mHistoryId;}



    public String getName() {
        return mName;
    }
    public void setName(String name) {
        this.mName = name;
    }
    /**
     * Matching ignores case, so "make" or "MAKE" both return the asset_make resource. An empty
     * name gives "" (as judged by Common.isEmpty), and any name not listed is returned unchanged.
     * Because the branches are checked in order, only the first match for a name is ever reached.
     */
    public String getLocalizedName(Context context)
    {
        if (Common.isEmpty(mName))
            return "";

        if ("Date Purchased".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_date_purchased);
        else if ("Make".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_make);
        else if ("Model".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_model);
        else if ("Serial #".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_serial_num);
        else if ("Tracking ID".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_tracking_id);
        else if ("Completed Date".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_completed);
        else if ("Inspected Date".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_inspected_date);
        else if ("Inspector".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_inspector);
        else if ("Inspection Type".equalsIgnoreCase(mName))
            return context.getString(R.string.asset_inspection_type);
        else if ("Status".equalsIgnoreCase(mName))
            return context.getString(R.string.status_sort);
        else if ("Priority".equalsIgnoreCase(mName))
            return context.getString(R.string.priority_sort);
        else if ("Category".equalsIgnoreCase(mName))
            return context.getString(R.string.category_sort);
        else if ("Subcategory".equalsIgnoreCase(mName))
            return context.getString(R.string.sub_category_sort);
        else if ("Tech Notes".equalsIgnoreCase(mName))
            return context.getString(R.string.tech_notes_sort);
        else if ("Access Notes".equalsIgnoreCase(mName))
            return context.getString(R.string.access_notes);
        else if ("Problem Desc".equalsIgnoreCase(mName))
            return context.getString(R.string.problem_desc);
        else if ("Scheduled Date".equalsIgnoreCase(mName))
            return context.getString(R.string.scheduled_date);
        else if ( "Notes".equalsIgnoreCase(mName))
            return context.getResources().getString(R.string.notes);

        else if ("Asset Tag".equalsIgnoreCase(mName))
            return context.getResources().getString(R.string.asset_tag);

        else if ("Item Type".equalsIgnoreCase(mName))
            return context.getResources().getString(R.string.item_type_no_col);

        else if ("Inventory Location".equalsIgnoreCase(mName))
            return context.getResources().getString(R.string.inventory_location_no_col);

        else if ("Tracking ID".equalsIgnoreCase(mName))
             return context.getResources().getString(R.string.asset_tracking_id);

        else
            return mName;
    }

    public int getType() {
        return mType;
    }
    public void setType(int type) {
        this.mType = type;
    }



    public String getValue() {
        return mValue;
    }
    public void setValue(String value) {
        this.mValue = value;
    }

    @Override
    public boolean delete(Context context) throws Exception {
        ContentResolver r = context.getContentResolver();
        // Deletes by the id field directly and reports true when at least one row was removed.
        return r.delete(ManagerUris.CONTENT_INFO_URI, BaseColumns._ID + " = " + mId, null) > 0;

    }

    @Override
    public void write(Context context) throws  Exception {
        SQLiteUtils.resetBatchPointer();
        mOpsList = getBatch(context, null);
        ContentResolver cr = context.getContentResolver();
        // The batch holds one operation, so r[0] is its only result.
        ContentProviderResult[] r = cr.applyBatch("com.evremex.maintenance.provider", mOpsList);
        // If getBatch found an existing row, mId is already nonzero and the id from the result URI
        // is ignored. Only a row that is truly new gets its id parsed here.
        if (mId == 0 && r[0] != null && r[0].uri != null) {
            mId = ContentUris.parseId(r[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parentVals) throws  Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();

        //first check if the record exists.
        if (mId == 0 && mAssetId > 0) {
            // The lookup is keyed on the name and the owner. For example, a new "Make" entry for
            // asset 7 takes the id of the "Make" row already stored under asset 7, if one exists.
            // When the asset id is positive, the history lookup is never tried.
            mId = SQLiteUtils.getInfoIdByAsset(context, mName, mAssetId);
        } else if (mId == 0 && mHistoryId > 0){
            mId = SQLiteUtils.getInfoIdByHistory(context,mName,mHistoryId);
        }
        ContentValues info = new ContentValues();
        info.put("name", mName);
        info.put("type", mType);
        info.put("value", mValue);

        // The asset link wins over the history link. When both ids are positive, only asset_id is
        // written and history_id is left out of the values. When neither is positive, the caller's
        // parentVals are handed to postToBatch.
        if (mAssetId > 0) {
            info.put("asset_id", mAssetId);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_INFO_URI, info, null));
        } else if (mHistoryId > 0) {
            info.put("history_id", mHistoryId);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_INFO_URI, info, null));
        }
        else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_INFO_URI, info, parentVals));
        }

        return mOpsList;
    }
}
