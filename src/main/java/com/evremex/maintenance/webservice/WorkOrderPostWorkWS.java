/*
 * Asks the server to create work for an ID, work type, employee and date, and reads back the
 * created Work together with a work order. setPostValues sends those four values as strings, with
 * the work type sent as its numeric index. parse runs the inner handler: it builds a single Work
 * from the Work element, including its employee, type, scheduled date and WorkInfo list, and
 * passes the elements it does not claim to WorkOrderHandler. On Ok or InvalidWorkOrderInformation,
 * the Work and work order are stored for the getters and the work order is written locally. Both
 * getters return null until such a parse has completed.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.calendar.Work;
import com.evremex.maintenance.dataclasses.calendar.WorkInfo;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.handler.WorkOrderHandler;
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

public class WorkOrderPostWorkWS extends BaseWebService 
{
	private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderPostWorkWS";
	
	/**
	 * Key sent as the id parameter; it is 0 when the context-only constructor is used.
	 */
	private long mId;
	
	private Common.WorkTypeEnum mWorkType;
	
	private long mEmployeeId;
	
	private String mDate;
	
	/**
	 * Work order read from the response and written with write; it is null until a successful
	 * parse.
	 */
	private WorkOrder mCreatedWorkOrder;
	
	private Work mCreatedWork;	
	
	/**
	 * Sets an empty date and zero IDs and leaves the work type null; setPostValues calls
	 * mWorkType.index(), so sending a request needs the full constructor.
	 */
	public WorkOrderPostWorkWS(Context context) 
	{
		super(context);
		mDate = "";
		mId = 0;
		mEmployeeId = 0; 
	}
	
	public WorkOrderPostWorkWS(Context context, long id, Common.WorkTypeEnum workType, long employeeId, String date) 
	{
		super(context);
		
		mId = id;
		mWorkType = workType;
		mEmployeeId = employeeId; 
		mDate = date;
	}
	
	public WorkOrder getWorkOrder()
	{
		return mCreatedWorkOrder;
	}
	
	public Work getWork()
	{
		return mCreatedWork;
	}
	
	@Override
	protected void setPostValues() throws Exception 
	{
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderPostWork.toString());
				
		mParams.put("id", String.valueOf(mId));
		// Sent as the same numeric index that the handler maps back at the WorkType element.
		mParams.put("workType", String.valueOf(mWorkType.index()));
		mParams.put("employeeId", String.valueOf(mEmployeeId));
		mParams.put("date", mDate);
	}
	
	@Override
	protected String webAPI() 
	{
		return "workorders/work/post";
	}

	@Override
	protected void parse(InputStream response) 
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			
			WorkOrderPostWorkHandler handler = new WorkOrderPostWorkHandler(mContext);
		
			xr.setContentHandler(handler);
			
            xr.parse(new InputSource(response));
            
            // InvalidWorkOrderInformation keeps the parsed results just as Ok does; with any other
            // code both fields stay unassigned.
            if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index() || mErrorCode == Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
            {
            	mCreatedWork = handler.getWork();
            	mCreatedWorkOrder = handler.getWorkOrder();
            	    
            	// The response may carry no work order, so nothing is written when the handler
            	// produced none.
            	if (mCreatedWorkOrder != null)
            		mCreatedWorkOrder.write(mContext);
            }
		}
        catch (Exception ex)
        {        	
        	// Failures end here as ApplicationError with the exception message, for example
        	// number-format errors raised in the handler or a failure inside write.
        	Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
        	
        	mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
        	mErrorMessage = ex.getMessage();
        }
	}
	
	/**
	 * Builds a single Work and its WorkInfo list from the response, and lets WorkOrderHandler
	 * handle the elements it does not claim.
	 */
	private class WorkOrderPostWorkHandler extends WorkOrderHandler
	{
		private Work mWork;
		private ArrayList<WorkInfo> mWorkInfoList;
		private WorkInfo mCurrentWorkInfo;
		/**
		 * The employee ID and code are collected inside Work and combined only when the Work
		 * element ends.
		 */
		private long mCurrentEmployeeId;
		private String mCurrentEmployeeCode;
		// "Work" while inside a Work element, so employee fields are only read there
		private String mMainNode;
		
		public WorkOrderPostWorkHandler(Context context) 
		{
			super(context);
			mIsBuffering = false;
			
			mMainNode = "";
		}
		
		/**
		 * Returns the work order field inherited from WorkOrderHandler; this class never assigns
		 * it itself.
		 */
		@Override
		public WorkOrder getWorkOrder()
		{
			return mWorkOrder;
		}
		
		public Work getWork() 
		{
			return mWork;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{			
			if (localName.equals("ErrorCode"))
			{
				mBuffer = new StringBuffer();
	            mIsBuffering = true;
			}
            else if (localName.equals("ErrorMessage"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("Work"))
            {
            	// Entering Work arms the employee-element checks and starts a new Work with an
            	// empty employee code.
            	mMainNode = "Work";
            	mWork = new Work();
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
            else if (localName.equals("EmployeeId") && mMainNode.equals("Work"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("EmployeeCode") && mMainNode.equals("Work"))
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
			else
				super.startElement(uri, localName, qName, attributes);			
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			mIsBuffering = false;
			
			if (localName.equals("ErrorCode"))
    	        WorkOrderPostWorkWS.this.mErrorCode = Integer.parseInt(mBuffer.toString());
            else if (localName.equals("ErrorMessage"))
            	WorkOrderPostWorkWS.this.mErrorMessage = mBuffer.toString();    
            else if (localName.equals("Work"))
            {
            	mMainNode = "";
            	
            	// An employee is attached only when both parts are present: EmployeeId 42 with
            	// EmployeeCode " E1 " gives Employee(42, "E1"), while an ID of 0 or a blank code
            	// attaches none.
            	if (mCurrentEmployeeId > 0 && !mCurrentEmployeeCode.equals(""))
            		mWork.setEmployee(new Employee(mCurrentEmployeeId, mCurrentEmployeeCode));   
            }
            else if (localName.equals("Code"))
            	mWork.setCode(mBuffer.toString());
            else if (localName.equals("Id"))
            	mWork.setId(Long.valueOf(mBuffer.toString()));
            else if (localName.equals("EmployeeId") && mMainNode.equals("Work"))
            	mCurrentEmployeeId = Long.valueOf(mBuffer.toString());
            else if (localName.equals("EmployeeCode") && mMainNode.equals("Work"))
            	mCurrentEmployeeCode = mBuffer.toString().trim();
            else if (localName.equals("WorkType"))
            { 
            	// Non-numeric text throws NumberFormatException, which parse catches; a number
            	// matching none of the three indexes leaves the work type unset.
            	int intValue = Integer.valueOf(mBuffer.toString());
            	
            	if (intValue == Common.WorkTypeEnum.PpmTask.index())
            		mWork.setWorkType(Common.WorkTypeEnum.PpmTask);
            	else if (intValue == Common.WorkTypeEnum.Inspection.index())
            		mWork.setWorkType(Common.WorkTypeEnum.Inspection);
            	else if (intValue == Common.WorkTypeEnum.WODetail.index())
            		mWork.setWorkType(Common.WorkTypeEnum.WODetail);
            }
            else if (localName.equals("ScheduledDateTime"))
            {
            	// A blank date is skipped, and an unparsable one is logged and left unset so the
            	// rest of the response still parses.
            	String value = mBuffer.toString().trim();
        		
        		if (!value.equals(""))
        		{
        			try 
        			{
        				mWork.setScheduledDateTime(Common.DateTimeFormat.parse(value));
        			} 
        			catch (ParseException ex) 
            		{
        				Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
            		}
        		}        		    
            }
            else if (localName.equals("WorkInfos"))
            {
            	// The list is created when WorkInfos starts and filled as each WorkInfo ends, so
            	// it is complete when it is handed over here.
            	mWork.setWorkInfoList(mWorkInfoList);
            }
            else if (localName.equals("WorkInfo"))
            	mWorkInfoList.add(mCurrentWorkInfo);
            else if (localName.equals("Label"))
            	mCurrentWorkInfo.setLabel(mBuffer.toString());
            else if (localName.equals("Value"))
            	mCurrentWorkInfo.setValue(mBuffer.toString());
            else
            	super.endElement(uri, localName, qName);
		}
	}
}
