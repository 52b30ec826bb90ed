/*
 * Uploads a captured signature for a work order and stores the id the server assigns to it.
 * setPostValues sends the work order code, the signer name, the signing time formatted in UTC, and
 * the signature bytes (read through the context) as Base64 text. parse reads the reply with
 * WorkOrderSignatureHandler. On Ok it marks the local signature synced, gives it the returned
 * signature id and writes it back; any exception becomes ApplicationError.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderSignature;
import com.evremex.maintenance.handler.WorkOrderSignatureHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderSignatureULWS extends BaseWebService {
	private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderSignatureULWS";
	
	private WorkOrderSignature mSignature;
	private long mWOCode;
	
	public WorkOrderSignatureULWS(Context c, WorkOrderSignature signature, long code) {
		super(c);
		mSignature = signature;
		mWOCode = code;
	}

	@Override
	public void setPostValues() throws Exception {
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUploadSignature.toString());
		
		mParams.put("WOID", Long.toString(mWOCode));
		
		mParams.put("SignerName", mSignature.getSignerName());
		
        // A US locale and UTC give a fixed 12-hour text form; a getDateSigned() of 0 epoch
        // milliseconds formats as 01/01/1970 12:00:00 AM.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String s = sdf.format(new Date(mSignature.getDateSigned()));
        
		mParams.put("DateSigned", s);
		
		// Base64.DEFAULT wraps long output with line breaks, so the Signature value is multi-line
		// text.
		String signature2 = Base64.encodeToString(mSignature.getBytes(mContext), Base64.DEFAULT);
		
		mParams.put("Signature", signature2);
	}


	@Override
	protected void parse(InputStream content) {
    	try {
	        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        	XMLReader reader = parser.getXMLReader();
        	WorkOrderSignatureHandler responseHandler = new WorkOrderSignatureHandler();
        	reader.setContentHandler(responseHandler);
        	reader.parse(new InputSource(content));
        	
        	mErrorCode = responseHandler.getErrorCode();
        	mErrorMessage = responseHandler.getErrorMessage();
        	
        	// Only an Ok reply changes the local record; on any other code the synced flag and
        	// signature code stay as they were.
        	if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
        		mSignature.setIsSyncedToVoyager(true);
        		mSignature.setSignatureCode(responseHandler.getSignatureId());
        		mSignature.write(mContext);
        	}
    	}
    	catch(Exception e) {
    		Common.SaveExceptionToLog(mContext, e, LOG_TAG);
    	    // Parse or write failures are logged and reported as ApplicationError with the
    	    // exception's message.
    	    mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            mErrorMessage = e.getMessage();
    	}
	}

	@Override
	protected String webAPI() {
		return "workorders/signature/add";
	}
}
