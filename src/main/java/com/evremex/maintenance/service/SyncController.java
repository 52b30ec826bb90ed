package com.evremex.maintenance.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;
import java.util.Locale;

public class SyncController
{
	/**
	 * Each constant's index is the integer stored in the syncState column of a work order header
	 * row.
	 */
	public enum SyncStateEnum
	{
		Normal(0),
		InQueue(1),
		Syncing(2),
		IsEditing(3);
		
		private int mIndex;
		
		private SyncStateEnum(int index)
		{
			mIndex = index;
		}
		
		public int index()
		{
			return mIndex;
		}
		
		/**
		 * Any stored value other than 1, 2 or 3 maps to Normal, including 0 and values this enum
		 * does not know.
		 */
		public static SyncStateEnum getState(int index)
		{
			switch(index)
			{
				case 1: return SyncStateEnum.InQueue;
				case 2: return SyncStateEnum.Syncing;
				case 3: return SyncStateEnum.IsEditing;
				default: return SyncStateEnum.Normal;
			}
		}
	}
	
	private static final String[] Projection = new String[] {"syncState"};
	
	private long mWorkOrderId = 0;
	
	/**
	 * Throws unless exactly one header row matches the id; the cursor is closed on every path,
	 * including the throw.
	 */
	public static SyncStateEnum getSyncStateByID(Context context, long HeaderId) throws Exception
	{
		Cursor cursor = getSyncStateCursorByID(context, HeaderId);
		try
		{
			if ((cursor != null) && (cursor.getCount() == 1))
			{
				cursor.moveToFirst();
				return SyncStateEnum.getState(cursor.getInt(0));
			}
			else
			{
				throw new Exception("Could not retrieve Sync State for Work Order");
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	public static Cursor getSyncStateCursorByID(Context context, long HeaderId)
	{
		ContentResolver cr = context.getContentResolver();
		
		// Locale.US keeps the id in ASCII digits so the where clause stays parseable whatever the
		// device locale.
		String where = String.format(Locale.US, "%s = %d", "_id", HeaderId);
		
		return cr.query(ManagerUris.CONTENT_WOHEADER_URI, Projection, where, null, null);
	}
	
	public static void resetSyncStates(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("syncState", SyncStateEnum.Normal.index());
		
		// Only headers left InQueue or Syncing go back to Normal; IsEditing rows keep their state.
		// With the current indexes the clause is "syncState in (1,2)".
		String where = String.format(Locale.US, "%s in (%d,%d)", "syncState", SyncStateEnum.InQueue.index(), SyncStateEnum.Syncing.index());
		
		context.getContentResolver().update(ManagerUris.CONTENT_WOHEADER_URI, values, where, null);
	}
	
	/**
	 * Unlike resetSyncStates, this sets every header to Normal, IsEditing rows included.
	 */
	public static void resetSyncStatesFromAll(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("syncState", SyncStateEnum.Normal.index());
		
		context.getContentResolver().update(ManagerUris.CONTENT_WOHEADER_URI, values, null, null);
	}
	
	/**
	 * One update covers the whole batch. Ids 4, 7 and 9 give "_id in (4,7,9)". An empty list
	 * returns early and touches no rows.
	 */
	public static void setStateForWorkOrderBatch(Context context, ArrayList<WorkOrder> workorders, SyncStateEnum state)
	{
		if (workorders.size() < 1)
			return;
		
		ContentValues values = new ContentValues();
		values.put("syncState", state.index());
		
		StringBuffer sb = new StringBuffer();
		sb.append("_id in (");
		sb.append(workorders.get(0).getId());
		
		for (int i = 1; i < workorders.size(); i++)
		{
			sb.append(",");
			sb.append(workorders.get(i).getId());
		}
		
		sb.append(")");
		
		context.getContentResolver().update(ManagerUris.CONTENT_WOHEADER_URI, values, sb.toString(), null);
	}
	
	/**
	 * Target row for the instance methods below; stays 0 until set.
	 */
	public void setId(long workOrderId)
	{
		mWorkOrderId = workOrderId;
	}
	
	/**
	 * Same rule as getSyncStateByID, using the id from setId.
	 */
	public SyncStateEnum getSyncState(Context context) throws Exception
	{
		Cursor cursor = getSyncStateCursor(context);
		try
		{
			if ((cursor != null) && (cursor.getCount() == 1))
			{
				cursor.moveToFirst();
				return SyncStateEnum.getState(cursor.getInt(0));
			}
			else
			{
				throw new Exception("Could not retrieve Sync State for Work Order");
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
		
	public Cursor getSyncStateCursor(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		
		String where = String.format(Locale.US, "%s = %d", "_id", mWorkOrderId);
		
		return cr.query(ManagerUris.CONTENT_WOHEADER_URI, Projection, where, null, null);
	}
	
	public void setSyncState(Context context, SyncStateEnum state)
	{
		ContentValues values = new ContentValues();
		values.put("syncState", state.index());
		
		String where = String.format(Locale.US, "%s = %d", "_id", mWorkOrderId);
		
		context.getContentResolver().update(ManagerUris.CONTENT_WOHEADER_URI, values, where, null);
	}
}
