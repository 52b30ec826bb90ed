package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Materials section of a work order: one row per work order holding the sync result, with its
 * items written as child rows.
 */
public class WorkOrderMaterial extends BaseDataClass implements Serializable {

    private static final long serialVersionUID = -482245709916519811L;
    private ArrayList<Item> mItems;
    private String mSyncResult;
    private long mWorkOrderForeignKey;

    public WorkOrderMaterial(){
        // Starts with an empty list and an empty sync result, so buildXML, write and getBatch work
        // with no items. setItems must not be given null.
        mItems = new ArrayList<Item>();
        mSyncResult = "";
    }
    
    /**
     * @return the items
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    /**
     * @param items the items to set
     */
    public void setItems(final ArrayList<Item> items) {
        mItems = items;
    }


    /**
     * @return the sync result
     */
    public String getSyncResult() {
        return mSyncResult;
    }

    /**
     * @param result the sync result to set
     */
    public void setSyncResult(final String result) {
        mSyncResult = result;
    }

    public String buildXML(){
        XMLBuilder xml = new XMLBuilder();     
        
        xml.addSingleTagWithNoInnerString("WorkOrderMaterial");
        xml.addTagToXMLWithValue("SyncResult", mSyncResult); 
        for(int i = 0 ; i < mItems.size(); i++){
            // Each item's XML is inserted raw, in list order, inside the WorkOrderMaterial
            // element.
            xml.addSingleRawValue(mItems.get(i).buildXML());
        }
        
        xml.addEndTag("WorkOrderMaterial");
        
        return xml.toString();
    }
    
    /**
     * Adds and writes this entry to the database
     * @param context The context of this application
     */
    @Override
    public void write(final Context context) throws Exception {
        // Attempt to find existing entry
        if (mId == 0 && (mWorkOrderForeignKey > 0)) {
            mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_WOMATERIAL_URI, "wo_id", mWorkOrderForeignKey);
        }

        /* Add fields to content provider */
        final ContentValues values = new ContentValues();
        // mId has been looked up by wo_id only when it was 0 and the key is positive, as in
        // WorkOrderLabor.write.
        values.put("wo_id", mWorkOrderForeignKey);
        values.put("syncResult", mSyncResult);

        /* Add to database */
        boolean writeSuccess = post(context, ManagerUris.CONTENT_WOMATERIAL_URI, values);
        if (!writeSuccess) {
            throw new Exception("Workorder Material failed to post to database");
        }
        
        // Write item entries
        for (Item item : mItems) {
            // Items are written after this row is posted, so they take mId as it stands after
            // post.
            item.setWOMaterialForeignKey(mId);
            item.write(context);
        }
    }
    

    /**
     * @return the work order foreign key
     */
    public long getWorkOrderForeignKey() {
        return mWorkOrderForeignKey;
    }

    /**
     * @param workorderId the work order foreign key to set
     */
    public void setWorkOrderForeignKey(final long workorderId) {
        mWorkOrderForeignKey = workorderId;
    }

    /**
     * Deletes this entry from the database
     * @param context The context of this application
     * @return success or fail
     */
    @Override
    public boolean delete(final Context context) throws Exception {
        return context.getContentResolver().delete(ManagerUris.CONTENT_WOMATERIAL_URI, "_id = " + this.getId(), null) > 0;
    }

    /**
     * Gets batch operation for create statement
     * @param context The context of this application
     * @return list of operations to be performed
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(final Context context, final ContentValues values) throws Exception {
        /* Reset the operations list */
        this.mOpsList = new ArrayList<ContentProviderOperation>();
        
        // Attempt to find existing entry if id is invalid
        if (mId == 0 && (mWorkOrderForeignKey > 0)) {
            mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_WOMATERIAL_URI, "wo_id", mWorkOrderForeignKey);
        }

        final ContentValues shareValues = new ContentValues();

        /* Add fields to content provider */
        shareValues.put("syncResult", mSyncResult);
        if (mWorkOrderForeignKey > 0) {
            shareValues.put("wo_id", mWorkOrderForeignKey);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_WOMATERIAL_URI, shareValues, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_WOMATERIAL_URI, shareValues,
            values));
        }
        
        /* Items reference this entry through the batch pointer */
        int batchpointer = SQLiteUtils.getBatchPointer(); 
        ContentValues values2 = new ContentValues();
        // Every item's batch operations receive these values in place of a fixed material id.
        values2.put("womaterial_id", batchpointer);
        
        // Write item entries
        ArrayList<String> whereArgs = new ArrayList<String>();
        for (Item item : mItems) {
            item.setWOMaterialForeignKey(mId);
            // The woDetailId of each item is collected for the delete operation appended below.
            whereArgs.add(String.valueOf(item.getWODetailId()));
            mOpsList.addAll(item.getBatch(context, values2));
        }

        // The delete is added only for an existing material row, after all item operations. It is
        // scoped by womaterial_id and, when items exist, by their woDetailId values.
        if (mId > 0) {
            if (whereArgs.size() > 0) {
                String[] args = new String[whereArgs.size()];
                whereArgs.toArray(args);
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_ITEM_URI, "womaterial_id", "woDetailId", args));
            } else {
                // With no items, the delete form without a woDetailId filter is used.
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_ITEM_URI, "womaterial_id", null, null));
            }
        }
        
        return this.mOpsList;
    }
}
