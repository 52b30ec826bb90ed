/*
 * Base dialog that holds a work order and marks it as being edited for the dialog's lifetime:
 * onCreate sets its sync state to IsEditing and onDestroy sets it back to Normal. Only the work
 * order id survives recreation; onCreate reloads the order by that id, or creates an empty
 * WorkOrder when the saved id is 0. If setWorkOrder is not called before onCreate on a fresh
 * dialog, mWorkOrder stays null and no sync state is set.
 */
package com.evremex.maintenance.fragment;

import android.app.DialogFragment;
import android.os.Bundle;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.utilities.Common;

public class BaseDialogFragment extends DialogFragment {
	private static final String LOG_TAG = "com.evremex.maintenance.BaseDialogFragment";
	protected static final String SAVED_STATE_WOID = "WOID";
	protected WorkOrder mWorkOrder;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // Reloads only when nothing was set by setWorkOrder, so an order passed in before
            // recreation takes precedence.
            if (savedInstanceState != null && mWorkOrder == null)
            {
            	long id = savedInstanceState.getLong(SAVED_STATE_WOID, 0);
            	// An id of 0 is taken as an unsaved work order, so a new empty one is created.
            	if (id > 0)
            	{
            		mWorkOrder = WorkOrder.getWorkOrder(getActivity(), id);
            	}
            	else
            	{
            		mWorkOrder = new WorkOrder();
            	}
            
        	}
            
        	if (mWorkOrder != null)
        	{
	            //Set sync state
	            mWorkOrder.getSyncController().setSyncState(getActivity(), SyncController.SyncStateEnum.IsEditing);
        	}
        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }
	
	@Override
	public void onDestroy() {
		try
		{
			if (mWorkOrder != null)
			{
				//Set sync state
				mWorkOrder.getSyncController().setSyncState(getActivity(), SyncController.SyncStateEnum.Normal);
			}
		}
		catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), ex.getMessage()).show();
        }
		// The sync state is reset before the superclass tears the dialog down.
		super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		if (mWorkOrder != null)
			outState.putLong(SAVED_STATE_WOID, mWorkOrder.getId());
        super.onSaveInstanceState(outState);
    }
	
	public void setWorkOrder(WorkOrder workOrder)
	{
		mWorkOrder = workOrder;
	}
	
	public void clearSelectedWorkOrder()
	{
		// After this, onDestroy no longer resets the order's sync state and no id is saved.
		mWorkOrder = null;
	}
}
