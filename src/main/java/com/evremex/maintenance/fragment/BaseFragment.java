/*
 * Base for fragments that track a selected work order by id, where 0 means none, and that must let
 * subclasses lock onto given vendor ids and unlock again.
 */
package com.evremex.maintenance.fragment;

import android.app.Fragment;

import com.evremex.maintenance.dataclasses.workorder.WorkOrder;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    protected long mWorkOrderId;

    public long getWorkOrderId()
    {
        return mWorkOrderId;
    }

    public void setWorkOrderId(long workOrderId)
    {
        this.mWorkOrderId = workOrderId;
    }

    public void clearSelectedWorkOrder()
    {
        this.mWorkOrderId = 0;
    }

    /**
     * Loads the work order from storage on each call; returns null when no id is set.
     */
    public WorkOrder getWorkOrder() throws Exception {
        WorkOrder ret = null;
        if (mWorkOrderId > 0)
        {
            ret = WorkOrder.getWorkOrder(getActivity(), mWorkOrderId);
        }
        return ret;
    }

    public abstract void lockOnIds(ArrayList<Long> vendorIds);

    public abstract void unlock();
}
