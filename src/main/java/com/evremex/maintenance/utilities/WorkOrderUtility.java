/*
 * Reads and deletes the status-change rows of one work order through the content provider.
 * getStatusChangeLog builds one WorkOrderStatusChange per row whose wo_id matches, and
 * deleteStatusChangeLog reuses that list, asking each entry to delete itself.
 */
package com.evremex.maintenance.utilities;

import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderStatusChange;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class WorkOrderUtility 
{
	public final static String LOG_TAG = WorkOrderUtility.class.getName();
	
	/**
	 * <h4>Description</h4>
	 * Deletes status changes for a work order.
	 * 
	 * @param context
	 * @param wo_id
	 */
	public static void deleteStatusChangeLog(Context context, long wo_id)
	{
		try
		{
			// Any failure in the query or in a single delete is printed and swallowed, so callers
			// get no signal, and entries after a failing one are left in place.
			ArrayList<WorkOrderStatusChange> statusChanges = getStatusChangeLog(context, wo_id);
			
			if(statusChanges != null && !statusChanges.isEmpty())
			{
				for(int i = 0; i < statusChanges.size(); i++)
				{
					WorkOrderStatusChange change = statusChanges.get(i);
					change.delete(context);
				}
				
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * <h4>Description</h4>
	 * Gets the status change log from the status change table based on the wo_id passed in.
	 * 
	 * @param context
	 * @throws Exception
	 */
	
	public static ArrayList<WorkOrderStatusChange> getStatusChangeLog(Context context, long wo_id) throws Exception
	{
		Cursor c = null;
		
		ArrayList<WorkOrderStatusChange> changes = new ArrayList<WorkOrderStatusChange>();
		
		try
		{
			c = context.getContentResolver().query(
							ManagerUris.CONTENT_STATUS_CHANGE_URI, 
							WorkOrderStatusChange.Projection, 
							"wo_id = " + wo_id, 
							null, 
							null);
			
			// A null or empty cursor leaves the list empty rather than null.
			if(c != null && c.getCount() > 0 && c.moveToFirst())
			{
				do
				{
					WorkOrderStatusChange change = new WorkOrderStatusChange(c);
					changes.add(change);
				}
				while(c.moveToNext());
			}
		}
		catch(Exception ex)
		{
			// Rethrown so the caller sees the failure; the finally block still closes the cursor.
			throw ex;
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		
		return changes;
	}
}
