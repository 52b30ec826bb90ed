/*
 * Fetches the server's current copy of one work order and turns it into a batch of content
 * provider operations for the local tables. The constructor takes the work order code and the
 * local table id from a sync header, and setPostValues sends the code as WOId. parse runs
 * WorkOrderUpdateHandler. That handler routes ErrorCode and ErrorMessage into this object's
 * fields, stamps the local id on the work order when an Operation element ends, and passes every
 * other element to WorkOrderHandler. The batch is built only for Ok or
 * InvalidWorkOrderInformation, and getUpdateBatch is null otherwise.
 */
package com.evremex.maintenance.webservice;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.handler.WorkOrderHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderUpdateWS extends BaseWebService {
	
	private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderUpdateWS";
	
    /**
     * Local table id of the work order; the handler sets it on the parsed work order when an
     * Operation element ends.
     */
    private long mWOTableId;
    private long mWOCode;
    /**
     * Null until a parse ends with Ok or InvalidWorkOrderInformation.
     */
    private ArrayList<ContentProviderOperation> mUpdateBatch;

	/**
	 * @param c - The application context.
	 * @param wo - Header of the work order to update.
	 */
	public WorkOrderUpdateWS(Context c, WorkOrderManagerSyncAllWS.WorkOrderBaseHeader wo) {
		super(c);
		mWOCode = wo.getCode();
		mWOTableId = wo.getId();
	}
	
	@Override
	protected void setPostValues() throws Exception {
		super.setPostValues();

		// Add the request type to the params dictionary
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUpdate.toString());
		
		// Add the work order code to the params dictionary
		mParams.put("WOId", String.valueOf(mWOCode));
	}

	@Override
	protected void parse(InputStream content) {

    	try {
	        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        	XMLReader reader = parser.getXMLReader();
        	WorkOrderUpdateHandler responseHandler = new WorkOrderUpdateHandler(mContext);
        	reader.setContentHandler(responseHandler);
        	// The handler sets mErrorCode while parsing; the check after this call uses that
        	// value.
        	reader.parse(new InputSource(content));
        	
        	// Build the update batch for successful responses and for invalid work order information.
        	if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index() || mErrorCode == Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()) 
        		mUpdateBatch = responseHandler.getWorkOrder().getBatch(mContext, null);
    	}
    	catch(Exception e) {
    		Common.SaveExceptionToLog(mContext, e, LOG_TAG);
    	    // Any failure, including one in getBatch, is logged and reported as ApplicationError,
    	    // and the batch is not assigned.
    	    mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            mErrorMessage = e.getMessage();
    	}
	}
	
	public ArrayList<ContentProviderOperation> getUpdateBatch() {
		return mUpdateBatch;
	}
	
	@Override
	protected String webAPI() {
		return "workorders/update";
	}
	
	/**
	 * Used to process the contents of the XML file being downloaded from the server.
	 * This is a frameworks SAX XML reader.
	 */
	private class WorkOrderUpdateHandler extends WorkOrderHandler {

		public WorkOrderUpdateHandler(Context c) {
			super(c);
			
			// Buffering starts off, and a new WorkOrder is installed so the parsed fields land on
			// a fresh object.
			mIsBuffering = false;
			setWorkOrder(new WorkOrder());
		}

		@Override
		public void startElement(String nsURI, String strippedName, String xmlName, Attributes attributes) throws SAXException {
		
			// ErrorCode and ErrorMessage are handled without calling super, so the base handler
			// never sees these elements.
			if (strippedName.equals("ErrorCode")) {
				mBuffer = new StringBuffer();
	            mIsBuffering = true;
			}	            
	        else if (strippedName.equals("ErrorMessage")) {
	        	mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        }
	        else
	        	super.startElement(nsURI, strippedName, xmlName, attributes);
		}
		
	    @Override
	    public void endElement(String nsURI, String strippedName, String xmlName) throws SAXException {

	        // Buffering stops at every element end, before the branch below, including the ends
	        // passed on to super.
	        mIsBuffering = false;

	        // The text is parsed without trimming, so whitespace around the code makes parseInt
	        // throw, and parse reports ApplicationError.
	        if (strippedName.equals("ErrorCode"))
	            WorkOrderUpdateWS.this.mErrorCode = Integer.parseInt(mBuffer.toString());
	        else if (strippedName.equals("ErrorMessage"))
	            WorkOrderUpdateWS.this.mErrorMessage = mBuffer.toString();
	        else if (strippedName.equals("Operation")) {
	        	// The end of Operation is not passed to super; it only sets the local table id on
	        	// the work order.
	        	mWorkOrder.setId(WorkOrderUpdateWS.this.mWOTableId);
	        }
	        else
	        	super.endElement(nsURI, strippedName, xmlName);
	    }
	}
}
