/*
 * Builds one day's calendar rows, one per employee, for a window of hours and attaches each
 * employee's events to the EmployeeSchedule list passed in. loadInBackground calls
 * getEmployeeSchedule, which refreshes the application's cached PPM and inspection work list only
 * when those types are enabled and the day's window falls outside the cached range. It then calls
 * GetCalendarEventsByHourSpan to turn time logs and work items into CalendarEvents keyed by
 * employee code. Errors from the work retrieval are shown as a toast without stopping the load,
 * and the same schedule list object is returned and cached for later starts.
 */
package com.evremex.maintenance.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.calendar.CalendarEvent;
import com.evremex.maintenance.dataclasses.calendar.EmployeeSchedule;
import com.evremex.maintenance.dataclasses.calendar.Work;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderRetrieveWorkWS;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class EventByDayLoader extends AsyncTaskLoader<ArrayList<EmployeeSchedule>> {

	/**
	 * Built on the constructing thread, so postMessage can show toasts from the worker thread.
	 */
	final Handler mHandler = new Handler();
	private Global mApplication;
	private WorkOrderFilter mAppliedFilter;
	private Calendar mDate;
	private int mStartHour;
	private int mEndHour;
	private ArrayList<EmployeeSchedule> mEmployeeSchedule = null;
	private boolean attemptedLoad;
	private String mWorkErrorMessage;
	
	public static final String LOG_TAG = "com.evremex.maintenance.loader.EventByDayLoader";

	public EventByDayLoader (Context context, WorkOrderFilter filter, Calendar date, int startHour, int endHour, 
			Global application, ArrayList<EmployeeSchedule> employeeSchedule)
	{
		super (context); 
		mApplication = application;
		
		// A null filter becomes a default WorkOrderFilter, so the time log query always gets a
		// filter object.
		if (filter == null)
		{
			mAppliedFilter = new WorkOrderFilter();
		}
		else
		{
			mAppliedFilter = filter;
		}
		
		mStartHour = startHour;
		mEndHour = endHour;
		mDate = date;
		// This list is not rebuilt; getEmployeeSchedule sets the event list on each of its entries
		// in place.
		mEmployeeSchedule = employeeSchedule;
		attemptedLoad = false;
	}
	
	/**
	 * Returns a map keyed by employee code. Every employee in employeeList gets a key, even with
	 * no events. Time logs are filtered to those overlapping the date's hour window, and the work
	 * list's PPM tasks and inspections to those scheduled in it.
	 */
	public static Hashtable<String, ArrayList<CalendarEvent>> GetCalendarEventsByHourSpan(Context context, 
	  		   WorkOrderFilter appliedFilter, ArrayList<Work> workList, Calendar date, int startHour, int endHour, 
	  		   ArrayList<Employee> employeeList, WorkOrderSetup woSetup ) throws Exception
	{
		// df is used only to test whether the start and finish display strings are empty.
		java.text.DateFormat df = Common.LocaleDateFormat(context);
		Common.LocaleTimeFormat(context);

		Hashtable<String, ArrayList<CalendarEvent>> hEvents = new Hashtable<String, ArrayList<CalendarEvent>>();
		
		// Add a key (employee code) for each employee on the list.
		for (Employee e : employeeList)
			hEvents.put(e.getEmployeeCode(), new ArrayList<CalendarEvent>());
		
		ArrayList<TimeLog> tlList = TimeLog.getTimeLogs(context, appliedFilter);
		
		for (TimeLog tl : tlList)
		{
			String sEmplId = "";
			if (tl.getEmployeeCode().equals(""))
				continue;
	    	
			if (tl.getIsDeleted().equalsIgnoreCase("yes"))
				continue;
			
	    	if (! hEvents.containsKey(tl.getEmployeeCode()))
	    		continue;
	    	
	    	// A log is skipped when both its actual and scheduled start display strings are empty.
	    	if (! (tl.getActualStartDateToDisplay(df).equals("") && tl.getScheduledStartDateToDisplay(df).equals("")) )
	    	{
	    		Calendar c = Calendar.getInstance();
	       		Calendar cEvent = Calendar.getInstance();
	       		Date dtStart, dtEnd;
	    		
	       		// Actual times take priority; the scheduled start is used only when no actual
	       		// start exists, and the finish then comes from the same kind.
	       		boolean isActual = true;
	    		if (tl.getLocalActualStartDateTime() != null)
	    		{
	    			// Actual Start
	    			cEvent.setTime(tl.getLocalActualStartDateTime());
	    		}
	    		else
	    		{
	    			// Schedule Start
	    			cEvent.setTime(tl.getLocalScheduledStartDateTime());
	    			isActual = false;
	    		}	    		
	    		
	    		String sEndTime = "";
	    		if (isActual)
	    			sEndTime = tl.getActualFinishDateToDisplay(df);
	    		else
	    			sEndTime = tl.getScheduledFinishDateToDisplay(df);
	    		
		  		c.clear();
	    		// A log with no finish counts only on the date itself, from startHour on; with
	    		// startHour 8, a start at 07:45 on the date is dropped.
	    		if (sEndTime.equals(""))
	    		{
	    			if (cEvent.get(Calendar.DAY_OF_YEAR) != date.get(Calendar.DAY_OF_YEAR) ||
	    					cEvent.get(Calendar.YEAR) != date.get(Calendar.YEAR))
	    				continue;
	    			
	    			if (cEvent.get(Calendar.HOUR_OF_DAY) < startHour)
	    				continue;
	    			dtEnd = null;
	    		}
	    		else
	    		{
	    			// Drops logs that start on a later day than the date, whether later in the
	    			// same year or in a later year.
	    			if (date.get(Calendar.DAY_OF_YEAR) < cEvent.get(Calendar.DAY_OF_YEAR) &&
	    					date.get(Calendar.YEAR) == cEvent.get(Calendar.YEAR))
	    				continue;
	    			if (date.get(Calendar.YEAR) < cEvent.get(Calendar.YEAR))
	    				continue;
	    			
	    			if (isActual)
	    			{
	    				c.setTime(tl.getLocalActualFinishDateTime());
	    			}
	    			else
	    			{
	    				c.setTime(tl.getLocalScheduledFinishDateTime());
	    			}
	    			
	    			// Drops logs that finish before the date; for example, with the date on day
	    			// 120, a finish on day 119 of the same year is skipped.
	    			if (date.get(Calendar.DAY_OF_YEAR) > c.get(Calendar.DAY_OF_YEAR) &&
	    					date.get(Calendar.YEAR) == c.get(Calendar.YEAR))
	    				continue;
	    			if (date.get(Calendar.YEAR) > c.get(Calendar.YEAR))
	    				continue;
	    			dtEnd = c.getTime();
	    		}
	    			
	    		// A log starting on the date must start before endHour; with endHour 18, a start
	    		// at 18:00 is dropped.
	    		if (date.get(Calendar.DAY_OF_YEAR) == cEvent.get(Calendar.DAY_OF_YEAR) &&
	    				date.get(Calendar.YEAR) == cEvent.get(Calendar.YEAR))
	    		{
	    			if (cEvent.get(Calendar.HOUR_OF_DAY) >= endHour)
	    				continue;
	    		}
	    		dtStart = cEvent.getTime();
	    		if (dtEnd != null)
	    		{
	    			// A log finishing on the date must finish at or after startHour, so one ending
	    			// at 06:30 with startHour 7 is skipped.
	    			if (date.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR) &&
	    					date.get(Calendar.YEAR) == c.get(Calendar.YEAR))
	    			{
	    				if (c.get(Calendar.HOUR_OF_DAY) < startHour)
	    					continue;
	    			}
	    		}
	        
	    		// The work order header supplies the code shown in the title, the priority color,
	    		// the editable state and the property code.
	    		TimeLog.WOEventHeader woHeader = TimeLog.getWOCodeForTimeLog(context, tl.getWOLaborForeignKey());
	    		String sTitle = String.format(Locale.US, context.getResources().getString(R.string.wo_num_and_empl), woHeader.woCode, tl.getEmployeeCode());
	    		
	    		Common.PriorityDrawableColorEnum priority = woSetup.getPriorityDrawableColorEnumByPriority(woHeader.priority);	
	    		// Actual logs are drawn at 0.4 alpha and scheduled ones fully opaque.
	    		float fAlpha = 1.0f;
	    		if (isActual)	
	    			fAlpha = 0.4f;
	    		
       			// The final flag is true only for scheduled logs on work orders whose editable
       			// type is Full.
       			CalendarEvent event = new CalendarEvent(sTitle, tl.getWODetailId(), woHeader.woCode, Common.WorkTypeEnum.WODetail, tl.getEmployee(), 
       					dtStart, dtEnd, null, priority, fAlpha, (!isActual && woHeader.editable == Common.EditableTypeEnum.Full));
       			event.setColumnId(tl.getId());
       			event.setSecondaryColumnId(woHeader.id);
       			event.setPropertyCode(woHeader.propertyCode);
	    		if (tl.getEmployee() != null)
	    			sEmplId = tl.getEmployee().getEmployeeCode();
	    		// The event goes under the employee code read from the log's Employee object.
	    		hEvents.get(sEmplId).add(event);
	    	}

		}
		
		// PPM tasks and inspections have no finish, so like open-ended logs they show only on the
		// date between startHour and endHour, in their employee's row. They are never draggable.
		if (workList != null)
		{
			for (Work w : workList)
			{
				// Work with no employee, no scheduled time, or an employee without a key is
				// skipped.
				if (w.getEmployee() == null || w.getScheduledDateTime() == null || ! hEvents.containsKey(w.getEmployee().getEmployeeCode()))
					continue;
				Calendar cWork = Calendar.getInstance();
				cWork.setTime(w.getScheduledDateTime());
				// For example, with hours 7 to 18, work at 17:30 on the date is kept and work at
				// 18:00 is dropped.
				if (cWork.get(Calendar.DAY_OF_YEAR) != date.get(Calendar.DAY_OF_YEAR) || cWork.get(Calendar.YEAR) != date.get(Calendar.YEAR) ||
						cWork.get(Calendar.HOUR_OF_DAY) < startHour || cWork.get(Calendar.HOUR_OF_DAY) >= endHour)
					continue;
				hEvents.get(w.getEmployee().getEmployeeCode()).add(new CalendarEvent(w.getCode(), w.getId(), 0, w.getWorkType(), w.getEmployee(),
						w.getScheduledDateTime(), null, w.getWorkInfoList(), Common.PriorityDrawableColorEnum.Default, 1.0f, false));
			}
		}
		
		return hEvents;		
	}

	@Override
	public ArrayList<EmployeeSchedule> loadInBackground() 
	{
		try
		{
			getEmployeeSchedule();
			
			// A work retrieval error is shown but does not fail the load; time log events are
			// still returned.
			if (mWorkErrorMessage != null && !mWorkErrorMessage.equals(""))
			{
				postMessage(mWorkErrorMessage);
			}
		}
		catch (Exception e)
		{
			// Also covers exceptions thrown by GetCalendarEventsByHourSpan; the schedule list is
			// still returned with whatever events were set before the failure.
			Common.SaveExceptionToLog(getContext(), e, LOG_TAG);
			postMessage(e.getMessage());
		}
		
		// The list is non-null whenever one was passed in, so later starts deliver it without
		// reloading.
		attemptedLoad = true;

		return mEmployeeSchedule;		
	}
	

	/**
	 * The window runs from startHour:00 to (endHour-1):59 on mDate; hours 7 and 18 give 07:00 to
	 * 17:59.
	 */
	public void getEmployeeSchedule() throws Exception  
	{
		
		// From & To dates.
		Calendar fromDate  = Calendar.getInstance();
		fromDate.clear();
		fromDate.set(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
		fromDate.set(Calendar.HOUR_OF_DAY, mStartHour);
		fromDate.set(Calendar.MINUTE, 0);
		
		Calendar toDate  = Calendar.getInstance();
		toDate.clear();
		toDate.set(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
		toDate.set(Calendar.HOUR_OF_DAY, mEndHour-1);
		toDate.set(Calendar.MINUTE, 59);

		SecurePreferences securePrefs = new SecurePreferences(getContext());
		boolean bShowPPM = securePrefs.getBoolean("ShowPpmTasks", false);
		boolean bShowInspections = securePrefs.getBoolean("ShowInspections", false);
		// The work list is fetched only when PPM tasks or inspections are enabled in the secure
		// preferences.
		if (bShowPPM || bShowInspections)
		{
			// A fetch happens only when nothing is cached or the window reaches past the cached
			// range, so moving within a fetched range reuses the list.
			if (mApplication.WorkList() == null ||
					fromDate.getTimeInMillis() < mApplication.getWorkListDateFrom().getTime() ||
					toDate.getTimeInMillis() > mApplication.getWorkListDateTo().getTime()) 
			{
				// The cached range is updated before the query runs, so a failed or offline
				// attempt still counts as covering this range.
				mApplication.setWorkListDateFrom(fromDate.getTime());
				mApplication.setWorkListDateTo(toDate.getTime());
				WorkOrderRetrieveWorkWS retrieveWork = new WorkOrderRetrieveWorkWS(getContext(), Common.DateFormat.format(fromDate.getTime()), Common.DateFormat.format(toDate.getTime()), bShowPPM, bShowInspections);
				
				// Reset here so an earlier error is not shown again after a fetch succeeds.
				mWorkErrorMessage = "";
				try 
				{
					if (mApplication.isConnectedToInternet())
					{
						retrieveWork.sendWebServiceQuery();
						mWorkErrorMessage = retrieveWork.getErrorMessage();
					}
					else
					{
						mWorkErrorMessage = mApplication.getResources().getString(R.string.cannot_get_ppm_tasks);
					}
				} 
				catch (Exception e1) 
				{
					mWorkErrorMessage = e1.toString();
				}
				// Whatever the service object holds is stored, even when the query failed or was
				// never sent because the device was offline.
				mApplication.setWorkList(retrieveWork.getWorkList());
			}
		}
		else
		{
			// With both types turned off, the cached work is dropped and no work items are added.
			mApplication.clearWorkList();
		}
				
		Hashtable<String, ArrayList<CalendarEvent>> hEvents = GetCalendarEventsByHourSpan(getContext(), mAppliedFilter, mApplication.WorkList(),
					mDate, mStartHour, mEndHour, mApplication.WorkOrderSetup().getEmployees(), mApplication.WorkOrderSetup());
		
		// Hashtable.get returns null for an employee missing from the setup list, so that entry's
		// event list becomes null.
		for (EmployeeSchedule e : mEmployeeSchedule)
		{
			e.setEventList(hEvents.get(e.getEmployee().getEmployeeCode()));
		}

	}

	@Override
	protected void onStartLoading() 
	{
		// A schedule from an earlier attempt is delivered again without refetching.
		if (mEmployeeSchedule != null && attemptedLoad)
		{
			deliverResult(mEmployeeSchedule);
		}
		else
		{
			forceLoad();
		}

	}
	
	/**
	 * Posting through mHandler makes the toast show on the thread that created the loader.
	 */
	private void postMessage(String message) 
	  {
		  mHandler.post(new Runnable() 
		  {
		    	public void run() 
		    	{
		    		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();    		
		    	}
		  	});

	  }

}
