/*
 * Downloads a work-order image thumbnail and saves it through the attachment it belongs to.
 * setPostValues sends the work-order code and the attachment's file name. parse runs the reply
 * through the inner ThumbNailHandler, which decodes the Base64 text of the Thumbnail element into
 * mThumbnailBytes. It then hands those bytes to the attachment's writeBytes, and getThumbnail
 * returns the same decoded array.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderImageThumbnailWS extends BaseWebService {

	private final static String LOG_TAG = "WebServiceClasses.WorkOrderImageThumbnailWS";
	private long mWOCode;
	private WorkOrderAttachment mAttachment;
	/**
	 * Null until a Thumbnail element has been closed in the reply.
	 */
	private byte[] mThumbnailBytes;
	
	public WorkOrderImageThumbnailWS(Context context, long woCode, WorkOrderAttachment attachment) {
        super(context);
        mWOCode = woCode;
		mAttachment = attachment;
    }
	
	public byte[] getThumbnail() { 
	    return mThumbnailBytes;
    }
	
			
	 @Override
	    protected void setPostValues() throws Exception{
	        super.setPostValues();
	        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderImageThumbnail.toString());        
	        mParams.put("Code",String.valueOf(mWOCode));
	        mParams.put("Attachment",mAttachment.getFileName());
	    }
		
		@Override
	    protected void parse(InputStream requestResult) {
	            try {
	                    SAXParserFactory spf = SAXParserFactory.newInstance();
	                    SAXParser sp = spf.newSAXParser();
	                    XMLReader xr = sp.getXMLReader();
	                    ThumbNailHandler handler = new ThumbNailHandler();
	                    xr.setContentHandler(handler);
	    
	                    InputSource input = new InputSource(requestResult);
	                 
	                    xr.parse(input);
	                    // Runs only after the whole reply is parsed, so the bytes written are
	                    // those of the last Thumbnail element read.
	                    mAttachment.writeBytes(mContext,mThumbnailBytes );
	                                        
	            } catch (Exception e) {
	               	// Failures, including malformed Base64 thrown from the handler's decode, are
	               	// saved to the app log under LOG_TAG before the error fields are set.
	               	Common.SaveExceptionToLog(mContext, e, LOG_TAG);
	                mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index(); 
					mErrorMessage = e.getMessage();
	            }
	    }
		
		@Override
	    protected String webAPI() {
	    	return "workorders/thumbnail/get";
	    }
	
	/**
	 * Inner, non-static class, so its closing-tag callback writes the enclosing request's
	 * mThumbnailBytes directly.
	 */
	protected class ThumbNailHandler extends BaseWebServiceHandler {
		@Override
	    public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
	        super.startElement(namespaceURI, localName, qName, atts);
	        if (localName.equals("Thumbnail")) {
	            // A fresh buffer at each opening tag keeps text from earlier elements out of the
	            // value decoded at the closing tag.
	            mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        }
	    }
		
		@Override
	    public void endElement(String namespaceURI, String localName,
	      String qName) throws SAXException {
	       super.endElement(namespaceURI, localName, qName);
	        if (localName.equals("Thumbnail")) {
	        	mThumbnailBytes = Base64.decode(mBuffer.toString().getBytes(), Base64.DEFAULT);
	        }
	    }
	}
			
}
