/*
 * Posts one work order to the server as XML and applies the operations the server sends back.
 * setPostValues adds the request type and the order's XML, Base64-encoded when the secure
 * preference "Base64Updates" is true. parse runs a SAX pass with the inner handler, which writes
 * the error code and message straight into this service and collects one WorkOrderOperation per
 * Operation element, each bound to the posted order. When the code is Ok or
 * InvalidWorkOrderInformation, every collected operation is applied with updateEntry, and a newly
 * posted one leaves an old/new ID header for getNoOpHeader, so that getter is only meaningful
 * after parse.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.evremex.maintenance.dataclasses.WorkOrderOperation;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.handler.WorkOrderHandler;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderPostWS extends BaseWebService 
{	
	private static final String LOG_TAG = "PostWorkOrderWS";
	
	/**
	 * Work order whose XML is sent; the handler also binds every returned operation to this same
	 * object.
	 */
	private WorkOrder mWorkOrder;
	
	/**
	 * ID pair from the last operation reported as newly posted; stays null until parse finds one.
	 */
	private WorkOrderManagerSyncAllWS.WorkOrderBaseHeader mHeader;
	
	public WorkOrderPostWS(Context context, WorkOrder workOrder) 
	{
		super(context);
		
		mWorkOrder = workOrder;
		
		mHeader = null;
	}

	@Override
	protected void setPostValues() throws Exception 
	{
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderPost.toString());
		
		SecurePreferences securePrefs = new SecurePreferences(mContext);
		
		// The preference defaults to false, so the XML goes as plain text unless it is set; when
		// set, the XML string's bytes in the platform default charset are Base64-encoded.
		if (securePrefs.getBoolean("Base64Updates", false) == true)
			mParams.put("XmlString", Base64.encodeToString(mWorkOrder.buildXML(mContext).getBytes(), Base64.DEFAULT));
		else
			mParams.put("XmlString", mWorkOrder.buildXML(mContext));
	}
	
	@Override
	protected String webAPI() 
	{
		return "workorders/post";
	}

	@Override
	protected void parse(InputStream response) 
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			
			WorkOrderPostHandler handler = new WorkOrderPostHandler(mContext);
		
			// The handler needs the posted order before parsing, because endElement attaches it to
			// each Operation as that element closes.
			handler.setWorkOrderForPost(mWorkOrder);
			
			xr.setContentHandler(handler);
			
            xr.parse(new InputSource(response));
            
            // Both Ok and InvalidWorkOrderInformation apply the returned operations, and the
            // second also logs the server's message; any other code applies nothing and only logs.
            if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index() || mErrorCode == Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
            {
            	for (WorkOrderOperation operation : handler.getOperations())
            	{
            		operation.updateEntry();
            		
            		// If several operations are newly posted, each one overwrites mHeader, so the
            		// last one wins.
            		if (operation.getIsNewPosted())
            			mHeader = new WorkOrderManagerSyncAllWS.WorkOrderBaseHeader(operation.getWorkOrder().getId(), operation.getNewWorkOrderId());
            	}
            	
            	if (mErrorCode == Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index())
            		Log.w(LOG_TAG, mErrorMessage);
            }
            else
            {
            	Log.w(LOG_TAG, mErrorMessage);
            }
		}
        catch (Exception ex)
        {        	
        	// Failures land here, such as a non-numeric ErrorCode or ID raising
        	// NumberFormatException in the handler, or an updateEntry call failing partway through
        	// the loop; operations already updated stay updated, and the result becomes
        	// ApplicationError with the exception message.
        	Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
        	
        	mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
        	mErrorMessage = ex.getMessage();
        }
	}
	
	/**
	 * Returns null if parse has not run or no operation was newly posted.
	 */
	public WorkOrderManagerSyncAllWS.WorkOrderBaseHeader getNoOpHeader()
	{
		return mHeader;
	}
	
	/**
	 * Claims the error and operation elements of the post response and hands every other element
	 * to WorkOrderHandler.
	 */
	private class WorkOrderPostHandler extends WorkOrderHandler
	{
		private WorkOrderOperation mCurrentOperation;
		private ArrayList<WorkOrderOperation> mOperations;
		
		public WorkOrderPostHandler(Context context) 
		{
			super(context);
			mIsBuffering = false;
			mOperations = new ArrayList<WorkOrderOperation>(); 
		}
		
		public ArrayList<WorkOrderOperation> getOperations()
		{
			return mOperations;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{			
			// Each text-bearing element starts a fresh buffer and sets the flag; endElement reads
			// the buffer back and clears the flag.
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
            else if (localName.equals("Operation"))
            {
            	// A new operation for each Operation element; its child elements fill it until the
            	// Operation end tag adds it to the list.
            	mCurrentOperation = new WorkOrderOperation(mContext);
            }
            else if (localName.equals("OperationType"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("NewWorkOrderID"))
            {
            	mBuffer = new StringBuffer();
	            mIsBuffering = true;
            }
            else if (localName.equals("WorkOrderID"))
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
			// Cleared on every end tag, including the ones handed to the base handler.
			mIsBuffering = false;
			
			if (localName.equals("ErrorCode"))
    	        WorkOrderPostWS.this.mErrorCode = Integer.parseInt(mBuffer.toString());
            else if (localName.equals("ErrorMessage"))
            	WorkOrderPostWS.this.mErrorMessage = mBuffer.toString();
            else if (localName.equals("Operation"))
            {
            	// Every operation is bound to the posted work order, whatever WorkOrderID the
            	// response carries.
            	mCurrentOperation.setWorkOrder(mWorkOrder);
            	mOperations.add(mCurrentOperation);
            }
            else if (localName.equals("OperationType"))
            	mCurrentOperation.setOperationType(mBuffer.toString());
            else if (localName.equals("NewWorkOrderID"))
            	mCurrentOperation.setNewWorkOrderId(Long.parseLong(mBuffer.toString()));
            else if (localName.equals("WorkOrderID"))
            	mCurrentOperation.setWorkOrderId(Long.parseLong(mBuffer.toString()));
            else
            	super.endElement(uri, localName, qName);
		}
	}
}
