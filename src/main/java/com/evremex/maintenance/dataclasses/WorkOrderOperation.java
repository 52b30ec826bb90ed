/*
 * Holds one operation on a work order: its type name, the work order's id, a possible new id and
 * the WorkOrder to save. updateEntry applies it through the context given at construction. An
 * Update writes the WorkOrder, first rebinding it to the local row found by code when a new,
 * different id is set; a Remove deletes header rows by code. The setters must fill in the type,
 * the ids and, for Update, the WorkOrder before updateEntry runs.
 */
package com.evremex.maintenance.dataclasses;

import android.content.Context;

import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

public class WorkOrderOperation {

    private String mOperationType;
    private long mWorkOrderId;
    private long mNewWorkOrderId;
    private WorkOrder mWorkOrder;
    private boolean mIsAssigned;
    /**
     * Set to true when updateEntry rebinds the work order to its local row; nothing here resets
     * it.
     */
    private boolean mNewPosted = false;

    /**
     * Context used for the code lookup, the work order write and the delete in updateEntry.
     */
    private Context mContext;

    public WorkOrderOperation(Context context) {
        this.mContext = context;
    }

    public String getOperationType() {
        return mOperationType;
    }

    public void setOperationType(String oatype) {
        mOperationType = oatype;
    }

    public long getWorkOrderId() {
        return mWorkOrderId;
    }

    public void setWorkOrderId(long orderId) {
        mWorkOrderId = orderId;
    }

    public long getNewWorkOrderId() {
        return this.mNewWorkOrderId;
    }

    public void setNewWorkOrderId(long id) {
        this.mNewWorkOrderId = id;
    }

    public WorkOrder getWorkOrder() {
        return mWorkOrder;
    }

    public void setWorkOrder(WorkOrder order) {
        mWorkOrder = order;
    }

    public boolean getIsAssigned() {
        return mIsAssigned;
    }

    public void setIsAssigned(boolean isAssigned) {
        this.mIsAssigned = isAssigned;
    }

    public boolean getIsNewPosted() {
        return this.mNewPosted;
    }

    public void updateEntry() throws Exception {

        if (this == null) {
            return;
        }

        try {
            // The type string must exactly match an OperationTypeEnum name; valueOf throws on any
            // other value or on null, and that exception reaches the caller.
            Common.OperationTypeEnum currentOpeType = Common.OperationTypeEnum.valueOf(this.mOperationType);

            switch (currentOpeType) {
                case Update:

                    // A new id that is non-zero and differs from the current id means the local
                    // row is looked up by code equal to the current work order id, and the
                    // WorkOrder gets that row id before writing. Otherwise it is written with its
                    // existing id.
                    if ((getNewWorkOrderId() != 0)
                            && (getNewWorkOrderId() != getWorkOrderId())) {
                        // Look up the local table id of the work order by its code
                        long localWorkOrderId = SQLiteUtils.getClientIdByCode(mContext,
                                ManagerUris.CONTENT_WOHEADER_URI,
                                "code",
                                getWorkOrderId());

                        if (localWorkOrderId == 0) { // This should not happen.
                            throw new Exception(
                                    "There was a problem getting table ID for "
                                            + getWorkOrderId());
                        } else {
                            mWorkOrder.setId(localWorkOrderId);
                        }
                        this.mNewPosted = true;
                    }
                    mWorkOrder.write(mContext);
                    break;
                // Deletes every header row whose code equals the work order id; operation types
                // other than Update and Remove do nothing.
                case Remove:
                    // Remove the entry
                    mContext.getContentResolver().delete(
                            ManagerUris.CONTENT_WOHEADER_URI,
                            "code = "
                                    + this.getWorkOrderId(), null);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
