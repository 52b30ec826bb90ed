/*
 * Downloads the image of one work order signature and saves it on the device. setPostValues sends
 * the work order code and the signature's code. parse runs the inner handler over the XML reply,
 * and that handler Base64-decodes the text of the Signature element straight into this object's
 * mSignatureBytes. If the error code is still Ok after parsing, the signature record is marked
 * locally stored and written, and then its bytes are written. getSignatureBytes returns null until
 * a Signature element has been parsed.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderSignature;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderSignatureDLWS extends BaseWebService {

	private static final String LOG_TAG = "WorkOrderSignatureDLWS";
	
	private WorkOrderSignature mSignature;
	private long mWOCode;
	/**
	 * Set by the inner handler when a Signature element closes; parse passes these bytes to
	 * writeBytes.
	 */
	private byte[] mSignatureBytes;

	public WorkOrderSignatureDLWS(Context c, long code, WorkOrderSignature signature) {
		super(c);
		mWOCode = code;
		mSignature = signature;
	}
	
	public byte[] getSignatureBytes() {
		return mSignatureBytes;
	}
	
	@Override
	public void setPostValues() throws Exception {
		super.setPostValues();

		// Add request type
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderSignatureDL.toString());
		
    	// Add the work order code.
		mParams.put("WOCode", Long.toString(mWOCode));
		
		// Add the code of the signature we're looking to download.
		mParams.put("Signature", Long.toString(mSignature.getSignatureCode()));
	}

	@Override
	protected void parse(InputStream content) {

		try {
			// Parse the downloaded XML.
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
	        XMLReader reader = parser.getXMLReader();
	        reader.setContentHandler(new WorkOrderSignatureDownloadHandler());
	        reader.parse(new InputSource(content));

	        // A non-Ok code left after parsing is turned into an exception, so the catch below
	        // logs it and neither the record nor the bytes are written.
	        if (mErrorCode != Common.ResponseErrorCodeEnum.Ok.index())
	        	throw new Exception("Failed to Download Signature for: " + mSignature.getSignerName());
	        
	        // If downloaded, write the signature entry and the byte array to the file system.
	        mSignature.setIsLocallyStored(true);
	        mSignature.write(mContext);	        
	        mSignature.writeBytes(mContext, mSignatureBytes);
		}
		catch (Exception e) {
			Common.SaveExceptionToLog(mContext, e, LOG_TAG);
			// A server-supplied error code is kept. Only Ok is replaced with ApplicationError, for
			// example when the parse or a write threw after an Ok reply.
			if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index())
				mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
		}
	}
		

	@Override
	protected String webAPI() {
		return "workorders/signature/get";
	}
	
	/**
	 * Handler for parsing the work order signature download request.
	 */
    protected class WorkOrderSignatureDownloadHandler extends BaseWebServiceHandler {

		public WorkOrderSignatureDownloadHandler() { super(); }
		
    	/**
    	 * Starts buffering the Base64 encoded signature data.
    	 */
        @Override
        public void startElement(String nsURI, String strippedName, String xmlName, Attributes attributes) throws SAXException {
        	super.startElement(nsURI, strippedName, xmlName, attributes);

        	// A fresh buffer is opened after the base startElement has run, so only this element's
        	// text is collected for decoding.
        	if (strippedName.equals("Signature")) {
        		mBuffer = new StringBuffer();
        		mIsBuffering = true;
        	}
        }
        
        @Override
        public void endElement(String nsURI, String strippedName, String xmlName) throws SAXException {
        	super.endElement(nsURI, strippedName, xmlName);

        	// The decoded bytes go to the outer object's field, which parse then saves with
        	// writeBytes.
        	if (strippedName.equals("Signature"))
        		WorkOrderSignatureDLWS.this.mSignatureBytes = Base64.decode(mBuffer.toString().getBytes(), Base64.DEFAULT);
        }
    }
}
