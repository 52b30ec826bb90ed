/*
 * Fetches scheduled work between two dates, filtered to PPM tasks and/or inspections, as a list of
 * Work objects. setPostValues sends the date strings as given and each filter as "1" or "0". parse
 * runs the inner handler, which builds one Work per Work element, with its employee, type,
 * scheduled date and WorkInfo list, and adds it to the list in document order. Only an Ok code
 * publishes that list to getWorkList, so the getter returns null before parse and after any
 * failure.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.calendar.Work;
import com.evremex.maintenance.dataclasses.calendar.WorkInfo;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderRetrieveWorkWS extends BaseWebService 
{
	private static final String LOG_TAG = "WebServiceClasses.WorkOrderRetrieveWorkWS";
	
	private String mDateFrom;
	
	private String mDateTo;
	
	/**
	 * Both filters default to false with the context-only constructor, which sends "0" for each.
	 */
	private boolean mRetrievePpmTasks;
	
	private boolean mRetrieveInspections;
	
	/**
	 * Null until a parse ends with the Ok code.
	 */
	private ArrayList<Work> mRetrievedWorkList;
	
	public WorkOrderRetrieveWorkWS(Context context) 
	{
		super(context);
		
		mDateFrom = "";
		mDateTo = "";
	}
	
	public WorkOrderRetrieveWorkWS(Context context, String dateFrom, String dateTo, boolean retrievePpmTasks, boolean retrieveInspections) 
	{
		super(context);
		
		mDateFrom = dateFrom;
		mDateTo = dateTo;
		mRetrievePpmTasks = retrievePpmTasks;
		mRetrieveInspections = retrieveInspections;
	}
	
	public ArrayList<Work> getWorkList()
	{
		return mRetrievedWorkList;
	}
	
	@Override
	protected void setPostValues() throws Exception 
	{
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderRetrieveWork.toString());
		
		mParams.put("dateFrom", mDateFrom);
		mParams.put("dateTo", mDateTo);
		// For example, retrievePpmTasks true and retrieveInspections false sends ppmtask=1 and
		// inspection=0.
		mParams.put("ppmtask", mRetrievePpmTasks ? "1" : "0");
		mParams.put("inspection", mRetrieveInspections ? "1" : "0");
	}
	
	@Override
	protected String webAPI() 
	{
		return "workorders/work/retrieve";
	}

	@Override
	protected void parse(InputStream response) 
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			
			// The handler takes no context; when it needs one for logging it uses the outer
			// service's mContext.
			WorkOrderRetrievePpmTasksHandler handler = new WorkOrderRetrievePpmTasksHandler();
		
			xr.setContentHandler(handler);
			
            xr.parse(new InputSource(response));
            
            // Unlike the two posting services, InvalidWorkOrderInformation does not publish the
            // list here; only Ok does.
            if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index())
            	mRetrievedWorkList = handler.getWorkList();
		}
        catch (Exception ex)
        {        	
        	// Parse failures, including non-numeric Id, EmployeeId or WorkType text, end here as
        	// ApplicationError with the exception message.
        	Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
        	
        	mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
        	mErrorMessage = ex.getMessage();
        }
	}
	
	/**
	 * Collects a Work for each Work element. Both callbacks call the base handler first and then
	 * check their own elements, so no element is withheld from the base.
	 */
	protected class WorkOrderRetrievePpmTasksHandler extends BaseWebServiceHandler
	{
		private ArrayList<Work> mWorkList;
		private Work mCurrentWork;
		private ArrayList<WorkInfo> mWorkInfoList;
		private WorkInfo mCurrentWorkInfo;
		private long mCurrentEmployeeId;
		private String mCurrentEmployeeCode;
		
		public WorkOrderRetrievePpmTasksHandler() 
		{
			super();
			
			mWorkList = new ArrayList<Work>();
		}
		
		public ArrayList<Work> getWorkList()
		{
			return mWorkList;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
			// Runs before the local branches, so the base sees every element; for the elements
			// matched below, the buffer created here is the one that endElement reads.
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals("Work"))
			{
            	mCurrentWork = new Work();
            	// Reset for each Work so one entry's employee never carries into the next; a Work
            	// without EmployeeId keeps ID 0 and gets no employee.
            	mCurrentEmployeeId = 0;
            	mCurrentEmployeeCode = "";
			}
            else if (localName.equals("Id"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("Code"))
            { 
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("EmployeeId"))
            { 
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("EmployeeCode"))
            { 
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("WorkType"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("ScheduledDateTime"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("WorkInfos"))
            {
            	mWorkInfoList = new ArrayList<WorkInfo>();
            }
            else if (localName.equals("WorkInfo"))
            {
            	mCurrentWorkInfo = new WorkInfo();
            }
            else if (localName.equals("Label"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("Value"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);
			
			if (localName.equals("Work"))
            {
            	// Both parts are required: EmployeeId 7 with EmployeeCode "AB " gives Employee(7,
            	// "AB"), while ID 0 or a blank code attaches none.
            	if (mCurrentEmployeeId > 0 && !mCurrentEmployeeCode.equals(""))
            		mCurrentWork.setEmployee(new Employee(mCurrentEmployeeId, mCurrentEmployeeCode));
            	
            	// The Work is added even when some of its child elements were missing, so those
            	// fields keep their defaults.
            	mWorkList.add(mCurrentWork);
            }
            else if (localName.equals("Code"))
            	mCurrentWork.setCode(mBuffer.toString());
            else if (localName.equals("Id"))
            	mCurrentWork.setId(Long.valueOf(mBuffer.toString()));
            else if (localName.equals("EmployeeId"))
            	mCurrentEmployeeId = Long.valueOf(mBuffer.toString());
            else if (localName.equals("EmployeeCode"))
            	mCurrentEmployeeCode = mBuffer.toString().trim();
            else if (localName.equals("WorkType"))
            {
            	// Non-numeric text throws NumberFormatException into parse's catch; an unmatched
            	// number leaves the work type unset.
            	int intValue = Integer.valueOf(mBuffer.toString());
            	
            	if (intValue == Common.WorkTypeEnum.PpmTask.index())
            		mCurrentWork.setWorkType(Common.WorkTypeEnum.PpmTask);
            	else if (intValue == Common.WorkTypeEnum.Inspection.index())
            		mCurrentWork.setWorkType(Common.WorkTypeEnum.Inspection);
            	else if (intValue == Common.WorkTypeEnum.WODetail.index())
            		mCurrentWork.setWorkType(Common.WorkTypeEnum.WODetail);
            }
            else if (localName.equals("ScheduledDateTime"))
            {
            	String value = mBuffer.toString().trim();
        		
        		// A blank date is skipped, and an unparsable one is logged and left unset without
        		// stopping the pass.
        		if (!value.equals(""))
        		{
        			try 
        			{
        				mCurrentWork.setScheduledDateTime(Common.DateTimeFormat.parse(value));
        			} 
        			catch (ParseException ex) 
            		{
        				Common.SaveExceptionToLog(WorkOrderRetrieveWorkWS.this.mContext, ex, LOG_TAG);
            		}
        		}        		    
            }
            else if (localName.equals("WorkInfos"))
            {
            	// The WorkInfo list is complete by this point, because each WorkInfo end has
            	// already added its entry.
            	mCurrentWork.setWorkInfoList(mWorkInfoList);
            }
            else if (localName.equals("WorkInfo"))
            	mWorkInfoList.add(mCurrentWorkInfo);
            else if (localName.equals("Label"))
            	mCurrentWorkInfo.setLabel(mBuffer.toString());
            else if (localName.equals("Value"))
            	mCurrentWorkInfo.setValue(mBuffer.toString());
		}
	}
}
