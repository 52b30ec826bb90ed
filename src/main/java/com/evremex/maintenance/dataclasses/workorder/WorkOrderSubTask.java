/*
 * Holds the sub-task container of a work order: a sync result and a list of SubTask children,
 * stored in one row keyed by wo_id. write posts that row and then writes each child with the row's
 * id as its foreign key. getBatch queues the same insert, then each child's operations with the
 * batch pointer as their wosubtask_id back-reference, then a delete on the SubTask table for an
 * existing row. buildXML nests each child's XML inside a WorkOrderSubTask element.
 */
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

public class WorkOrderSubTask extends BaseDataClass implements Serializable {
    private static final long serialVersionUID = -6138942510329252455L;
    private long mWorkOrderForeignKey;
    private String mSyncResult;
    /**
     * The getter returns this list itself, not a copy, so changes a caller makes to it are seen by
     * write, getBatch and buildXML.
     */
    private ArrayList<SubTask> mSubTasks;

    public WorkOrderSubTask() {
        setWorkOrderForeignKey(0L);
        mSyncResult = "";
        mSubTasks = new ArrayList<>();
    }

    public String getSyncResult() {
        return mSyncResult;
    }
    public void setSyncResult(String pSyncResult) {
        mSyncResult=pSyncResult;
    }
    public ArrayList<SubTask> getSubTasks() {
        return mSubTasks;
    }
    public void setSubTasks(ArrayList<SubTask> pSubTasks) {
        mSubTasks=pSubTasks;
    }
    @Override
    public boolean delete(Context pContext) throws Exception {
        return pContext.getContentResolver().delete(ManagerUris.CONTENT_WORKORDER_SUBTASK_URI,
                "_id = " + getId(),
                null) > 0;
    }

    @Override
    public void write(Context pContext) throws Exception {
        // mId is set from the row found by matching wo_id against the work order key before
        // posting.
        mId = SQLiteUtils.getClientIdByCode(pContext, ManagerUris.CONTENT_WORKORDER_SUBTASK_URI, "wo_id", mWorkOrderForeignKey);
        ContentValues aValues = new ContentValues();
        aValues.put("wo_id", mWorkOrderForeignKey);
        aValues.put("syncResult", mSyncResult);

        if (!post(pContext, ManagerUris.CONTENT_WORKORDER_SUBTASK_URI, aValues)) {
            throw new Exception("Workorder SubTask failed to post to database");
        } else {
            // Children are written only after the container posts successfully, each one receiving
            // the container's mId as its foreign key.
            for (SubTask aSubtask : mSubTasks) {
                aSubtask.setWOSubTaskForeignKey(mId);
                aSubtask.write(pContext);
            }
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context pContext, ContentValues pBackReference) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();

        // The lookup runs only when no id is held yet and the work order key is known.
        if (mId == 0 && mWorkOrderForeignKey > 0) {
            mId = SQLiteUtils.getClientIdByCode(pContext, ManagerUris.CONTENT_WORKORDER_SUBTASK_URI, "wo_id", mWorkOrderForeignKey);
        }

        ContentValues aValues = new ContentValues();
        aValues.put("syncResult", mSyncResult);

        if (mWorkOrderForeignKey > 0) {
            aValues.put("wo_id", mWorkOrderForeignKey);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_WORKORDER_SUBTASK_URI, aValues, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_WORKORDER_SUBTASK_URI, aValues, pBackReference));
        }
        // Read right after the container insert is queued, then passed to every child's getBatch
        // as the wosubtask_id entry of its back-reference values.
        int aBatchPointer = SQLiteUtils.getBatchPointer();


        ContentValues aSTValues = new ContentValues();
        aSTValues.put("wosubtask_id", aBatchPointer);

        ArrayList<String> aCurrentSubWOs = new ArrayList<>();
        for (SubTask aSubtask : mSubTasks) {
            // Children also get mId directly; while it is still 0, the back-reference value is
            // what links them.
            aSubtask.setWOSubTaskForeignKey(mId);
            aCurrentSubWOs.add(String.valueOf(aSubtask.getWorkOrderCode()));
            mOpsList.addAll(aSubtask.getBatch(pContext, aSTValues));
        }

        // Only for an existing container, a delete on the SubTask table is queued after the child
        // operations, scoped by wosubtask_id. When children exist it also passes their work order
        // codes as subwo_id values, e.g. codes 5 and 9 give ["5","9"]. With an empty list both
        // filters are null.
        if (mId > 0) {
            if (aCurrentSubWOs.size() > 0) {
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SUBTASK_URI, "wosubtask_id", "subwo_id", aCurrentSubWOs.toArray(new String[]{})));
            } else {
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SUBTASK_URI, "wosubtask_id", null, null));
            }
        }

        return mOpsList;
    }

    public void setWorkOrderForeignKey(long pWorkOrderForeignKey) {
        mWorkOrderForeignKey = pWorkOrderForeignKey;
    }
    /**
     * SyncResult is always written, and each child's own XML is appended raw in list order.
     */
    public String buildXML() {
        XMLBuilder aXML = new XMLBuilder();
        aXML.addSingleTagWithNoInnerString("WorkOrderSubTask");

        aXML.addTagToXMLWithValue("SyncResult", mSyncResult);
        for (int i=0;i<this.mSubTasks.size();i++){
            SubTask aST = this.mSubTasks.get(i);
            aXML.addSingleRawValue(aST.buildXML());
        }
        aXML.addEndTag("WorkOrderSubTask");

        return aXML.toString();
    }
}
