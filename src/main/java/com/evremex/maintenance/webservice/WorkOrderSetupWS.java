/*
 * Requests the work order setup data from the "setup" endpoint and stores it on the device when
 * the server returns new data. setPostValues adds the request type and then the timestamp and
 * md5sum from the first row of the setup table, so the server can compare them with what the
 * device already holds. parse feeds the XML reply to a WorkOrderSetupHandler and copies its error
 * code and message. On Ok it writes the setup, and it turns NoOperation into Ok. getIsSetupUpdated
 * is true only after a parse that wrote new data.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.handler.WorkOrderSetupHandler;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderSetupWS extends BaseWebService {

	private static final String LOG_TAG = "WebServiceClasses.WorkOrderSetupWS";
	/**
	 * Cleared at the start of every parse and set only after the parsed setup has been written, so
	 * a failed or NoOperation reply leaves it false.
	 */
	private boolean mIsSetupUpdated;
	
	/**
	 * 
	 * @param c - The application context.
	 */
	public WorkOrderSetupWS(Context c) {		
		super(c);
	}
	
	public boolean getIsSetupUpdated() {
		return mIsSetupUpdated;
	}
	
	@Override
	protected void setPostValues() throws Exception {
		super.setPostValues();
		
		// Add the request type to the params dictionary
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderSetup.toString());
		
		// Add the setup timestamp to the params dictionary
		getTimestampFromSetup();
	}
	
	@Override
	protected void parse(InputStream content) {
	
		WorkOrderSetupHandler setup = new WorkOrderSetupHandler();
		
		// Only set to true once new setup data has been written.
		mIsSetupUpdated = false;
		
		try {
	       	SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        	XMLReader reader = parser.getXMLReader();
        	reader.setContentHandler(setup);
        	reader.parse(new InputSource(content));
        	
        	// The handler's setup object carries the reply's error code and message; they are
        	// copied before deciding whether to write anything.
        	mErrorCode = setup.getWorkOrderSetup().getErrorCode();
        	mErrorMessage = setup.getWorkOrderSetup().getErrorMessage();
        	
        	// NoOperation means the server had nothing newer; it is reported as Ok so callers see
        	// success while mIsSetupUpdated stays false.
        	if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
        		setup.getWorkOrderSetup().write(mContext);
        		mIsSetupUpdated = true;
        	}
        	else if (mErrorCode == Common.ResponseErrorCodeEnum.NoOperation.index())
        		mErrorCode = Common.ResponseErrorCodeEnum.Ok.index();
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(mContext, e, LOG_TAG);
			// Any parse or write failure is saved to the log and reported as ApplicationError with
			// the exception's message.
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = e.getMessage();
		}
	}
	
	@Override
	public void sendWebServiceQuery() {  
		super.sendWebServiceQuery(120000);
	}
	
	/**
	 * Pull the timestamp and md5sum from the setup table and add them to the parameters list.
	 * 
	 * @throws Exception 
	 */
	private void getTimestampFromSetup() throws Exception {
		Cursor cur = null;
		try {
			String[] projection = {
				"timestamp",
				"md5sum"
			};

			cur = mContext.getContentResolver().query(ManagerUris.CONTENT_SETUP_URI, projection, null, null, null);

			// With no cursor or an empty setup table, both keys are still sent, as empty strings.
			if (cur == null || cur.getCount() == 0) {
				mParams.put("timestamp", "");
        		mParams.put("md5sum", "");
			}
			else {
				// Only the first row is read, and the projection order fixes column 0 as timestamp
				// and column 1 as md5sum.
				cur.moveToFirst();
				mParams.put("timestamp", cur.getString(0));
				mParams.put("md5sum", cur.getString(1));
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Closed in finally so the cursor is released whether the query succeeded or threw.
			if (cur != null)
				cur.close();
		}
	}

	@Override
	protected String webAPI() {
		return "setup";
	}
}
