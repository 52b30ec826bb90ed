package com.evremex.maintenance.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads the work order filters and the single applied-filter row through the content provider.
 * Filter ids 1 and 2 are the system Default and All filters.
 */
public class WorkOrderFilterUtility 
{
	private static final int ALL_FILTER_ID = 2;
	private static final int DEFAULT_FILTER_ID = 1;
	private static final String TAG = "com.evremex.maintenance.utilities.WorkOrderFilterUtility";
	
	/**
	 * Gets the default system filters plus all the filters that the user has made.
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<WorkOrderFilter> WOFilterList(Context context) throws Exception
	{
		Cursor c = null;
		
		ArrayList<WorkOrderFilter> filters = new ArrayList<WorkOrderFilter>();
		
		try
		{
			// Sorting by position keeps the list in the user's chosen filter order.
			c = 
					context.getContentResolver().query(
							ManagerUris.CONTENT_FILTER_URI, 
							WorkOrderFilter.Projection, 
							null, 
							null, 
							"position asc ");
			
			// Get a WorkOrderFilter from the cursor.
					
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				
				do
				{
					WorkOrderFilter filter = new WorkOrderFilter();
					
					// These column indexes follow the order of WorkOrderFilter.Projection, so
					// reordering that projection shifts every index here, including position at 9.
					filter.setId(c.getLong(0));
					filter.setName(c.getString(1));
					filter.setProperty(c.getString(2));
					filter.setCategory(c.getString(3));
					filter.setPriority(c.getString(4));
					filter.setEmployee(c.getString(5));
					filter.setPosition(c.getInt(9));
					
					// Sort codes 0 to 7 map to the sort enum. Any other code leaves the filter's
					// sort setting untouched.
					switch(c.getInt(6))
					{
						case 0:
						{
							filter.setSortBy(Common.SortByEnum.SortByWONumber);
							break;
						}
						case 1:
						{
							filter.setSortBy(Common.SortByEnum.SortByUnit);
							break;
						}
						case 2:
						{
							filter.setSortBy(Common.SortByEnum.SortByCallDate);
							break;
						}
						case 3:
						{
							filter.setSortBy(Common.SortByEnum.SortByScheduleDate);
							break;
						}
						case 4:
						{
							filter.setSortBy(Common.SortByEnum.SortByPriority);
							break;
						}
						case 5:
						{
							filter.setSortBy(Common.SortByEnum.SortByCategory);
							break;
						}
						case 6:
						{
							filter.setSortBy(Common.SortByEnum.SortByStatus);
							break;
						}
						case 7:
						{
							filter.setSortBy(Common.SortByEnum.SortByDueDate);
							break;
						}
					}
					
					// Any nonzero display value counts as true.
					filter.setDisplay(c.getInt(7) == 0 ? false : true);
					filter.setStatus(c.getString(8));
					
					filter.setFromCallDate(c.getLong(10));
					filter.setToCallDate(c.getLong(11));
					// A sort order of zero or above is ascending. Only negative values mean
					// descending.
					filter.setSortOrder(c.getInt(12) >= 0 ? Common.SortByOrder.Ascend : Common.SortByOrder.Descend);
					
					filters.add(filter);
				}
				while(c.moveToNext());
			}
		}
		catch(Exception ex)
		{
			// Errors are printed and the filters read so far are returned, so callers can get a
			// partial or empty list.
			ex.printStackTrace();
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
		
    	return filters;
	}
	
	/**
	 * Returns the applied filter from the AppliedFilter table.  
	 * If this is the first time the applied filter is being retrieved then the Default filter
	 * will be applied.
	 * @param context
	 * @return
	 */
	public static WorkOrderFilter getAppliedFilter(Context context)
	{	
		Cursor c = null;
		
		try
		{
			c = getAppliedFilterCursor(context);
			
			// Only the first applied-filter row is read.
			if(c != null && c.moveToFirst())
			{
				// Column 1 is filter_id from the projection in getAppliedFilterCursor. The result
				// is null when no filter with that id exists.
				return getFilterFromList(c.getLong(1), context);
			}
			else
			{
				//If there is no row in the table yet, store and
				//return the Default filter.
				ContentValues cv = new ContentValues();
				
				// On first use the Default filter is stored, so later calls find a row.
				cv.put("filter_id", DEFAULT_FILTER_ID);
				
				context.getContentResolver().insert(ManagerUris.CONTENT_APPLIEDFILTER_URI, cv);
				
				return getFilterFromList(DEFAULT_FILTER_ID, context);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Any failure yields null, so callers must handle a missing filter.
			return null;
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
	}
	
	/**
	 * Gets the applied filter cursor from the AppliedFilter table.
	 * @param context
	 * @return
	 */
	private static Cursor getAppliedFilterCursor(Context context)
	{
		return 
				context.getContentResolver().query(
					ManagerUris.CONTENT_APPLIEDFILTER_URI, 
					new String[]{"_id","filter_id"}, 
					null, 
					null, 
					null);
	}
	
	/**
	 * Gets the WorkOrderFilter from the list that matches the id passed in.  If a matching filter isn't
	 * found then null is returned.
	 * @param id
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private static WorkOrderFilter getFilterFromList(long id, Context context) throws Exception
	{
		// Every lookup queries the whole filter table again and then searches it linearly by id.
		ArrayList<WorkOrderFilter> filters = WOFilterList(context);
		
		Iterator<WorkOrderFilter> it = filters.iterator();
		
		while(it.hasNext())
		{
			WorkOrderFilter filter = it.next();
			
			if(filter.getId() == id)
			{
				return filter;
			}
		}
		
		return null;
	}
	
	/**
	 * This is the default system filter.
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static WorkOrderFilter getDefaultFilter(Context context) throws Exception
	{
		return getFilterFromList(DEFAULT_FILTER_ID, context);
	}
	
	/**
	 * This is the system filter that shows all work orders.
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static WorkOrderFilter getAllFilter(Context context) throws Exception
	{
		return getFilterFromList(ALL_FILTER_ID, context);
	}
	
	/**
	 * Updates the appliedFilter table with the one selected by the user.
	 * @param filter
	 * @param context
	 */
	public static void setAppliedFilter(WorkOrderFilter filter, Context context)
	{
		Cursor c = null;
		
		try 
		{
			c = getAppliedFilterCursor(context);
			
			// The existing row is updated by its _id, so the table keeps a single row. A new row
			// is inserted only when the table is empty.
			if(c != null && c.moveToFirst())
			{
				ContentValues cv = new ContentValues();
				
				cv.put("filter_id", filter.getId());
				
				context.getContentResolver().update(
						ManagerUris.CONTENT_APPLIEDFILTER_URI, 
						cv, 
						"_id = " + c.getLong(0), 
						null);
			}
			else
			{
				ContentValues cv = new ContentValues();
				
				cv.put("filter_id", filter.getId());
				
				context.getContentResolver().insert(ManagerUris.CONTENT_APPLIEDFILTER_URI, cv);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
	}
}
