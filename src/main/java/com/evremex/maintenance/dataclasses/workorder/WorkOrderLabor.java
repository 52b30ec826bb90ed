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
 * Labor section of a work order: one row per work order holding the sync result, with its time
 * logs written as child rows.
 */
public class WorkOrderLabor extends BaseDataClass implements Serializable {
    /**
	 * 
	 * work order labors for each workorder
	 */
	private static final long serialVersionUID = 1243336538567288876L;
	private ArrayList<TimeLog> mTimeLogs;
    private String mSyncResult;
    private long mWorkOrderForeignKey;

    /**
     * Starts with an empty list and an empty sync result, so buildXML, write and getBatch work
     * with no logs. setTimeLogs must not be given null, since all three iterate the list.
     */
    public WorkOrderLabor(){
        mTimeLogs = new ArrayList<TimeLog>();
        mSyncResult = "";
    }

    /**
     * @return the time log
     */
    public ArrayList<TimeLog> getTimeLogs() {
        return mTimeLogs;
    }

    /**
     * @param logs the List of time log to set
     */
    public void setTimeLogs(final ArrayList<TimeLog> logs) {
        mTimeLogs = logs;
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
        
        xml.addSingleTagWithNoInnerString("WorkOrderLabor");
        xml.addTagToXMLWithValue("SyncResult", mSyncResult); 
        // Each time log's XML is inserted raw, in list order, inside the WorkOrderLabor element.
        for(int i = 0 ; i < mTimeLogs.size(); i++){
            xml.addSingleRawValue(mTimeLogs.get(i).buildXML());  
        }
        
        xml.addEndTag("WorkOrderLabor");   
        
        return xml.toString();
    }
    
    /**
     * Adds and writes this entry to the database
     * @param context The context of this application
     */
    @Override
    public void write(final Context context) throws Exception {
        // Attempt to find existing entry if id is invalid
        if (mId == 0 && (mWorkOrderForeignKey > 0)) {
            // The lookup is by wo_id alone, so one labor row per work order is assumed. An id
            // already set is kept.
            mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_WOLABOR_URI, "wo_id", mWorkOrderForeignKey);
        }

        /* Add fields to content provider */
        final ContentValues values = new ContentValues();
        values.put("wo_id", mWorkOrderForeignKey);
        values.put("syncResult", mSyncResult);

        /* Add to database */
        boolean writeSuccess = post(context, ManagerUris.CONTENT_WOLABOR_URI, values);
        if (!writeSuccess) {
            throw new Exception("Workorder Labor failed to post to database");
        }
        
        // Write log entries
        for (TimeLog timeLog : mTimeLogs) {
            // The logs are written after this row is posted, so they take mId as it stands after
            // post.
            timeLog.setWOLaborForeignKey(mId);
            timeLog.write(context);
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
        return context.getContentResolver().delete(ManagerUris.CONTENT_WOLABOR_URI, "_id = " + this.getId(), null) > 0;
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
            // The same lookup as in write(): it runs only when the id is unset and the work order
            // key is positive.
            mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_WOLABOR_URI, "wo_id", mWorkOrderForeignKey);
        }

        final ContentValues shareValues = new ContentValues();

        /* Add fields to content provider */
        shareValues.put("syncResult", mSyncResult);
        if (mWorkOrderForeignKey > 0) {
            shareValues.put("wo_id", mWorkOrderForeignKey);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_WOLABOR_URI, shareValues, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_WOLABOR_URI, shareValues,
            values));
        }
        
        /* Time logs reference this entry through the batch pointer */
        int batchpointer = SQLiteUtils.getBatchPointer(); 
        ContentValues values2 = new ContentValues();
        // Every time log's batch operations receive these values in place of a fixed labor id.
        values2.put("wolabor_id", batchpointer);
        
        // Write log entries
        ArrayList<String> whereArgs = new ArrayList<String>();
        for (TimeLog timeLog : mTimeLogs) {
            // mId is still 0 here when no existing labor row was found.
            timeLog.setWOLaborForeignKey(mId);
            // The woDetailId of each log is collected for the delete operation appended below.
            whereArgs.add(String.valueOf(timeLog.getWODetailId()));
            mOpsList.addAll(timeLog.getBatch(context, values2));
        }
        
        // The delete is added only for an existing labor row, and always after all time log
        // operations. It is scoped by wolabor_id and, when logs exist, by their woDetailId values.
        if (mId > 0) {
            if (whereArgs.size() > 0) {
                String[] args = new String[whereArgs.size()];
                whereArgs.toArray(args);
                // For example, logs with detail ids 7 and 9 give args {"7", "9"}.
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TIMELOG_URI, "wolabor_id", "woDetailId", args));
            } else {
                // With no logs, the delete form without a woDetailId filter is used.
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TIMELOG_URI, "wolabor_id", null, null));
            }
        }

        return this.mOpsList;
    }
}
