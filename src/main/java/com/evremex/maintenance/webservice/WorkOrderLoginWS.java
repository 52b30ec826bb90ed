/*
 * Logs the user in and reads the session settings the server returns. The full constructor fills
 * the inherited credential and connection fields, while the Context-only one leaves them as the
 * base class set them. setPostValues adds the Login request type and advertises that this client
 * accepts XML and Base64 updates. parse runs the reply through the inner WorkOrderLoginHandler,
 * which stores the auto-sync interval, the server's Base64 choice, the user name and the database
 * name for the getters.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderLoginWS extends BaseWebService {

	private final static String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderLoginWS";
	/**
	 * Both flags are sent as the text "true" in the XMLUpdates and Base64Updates parameters.
	 */
	private final static boolean UPDATES_XML = true;
	private final static boolean UPDATES_BASE64 = true;

	private String mAutoSyncInterval;
	/**
	 * Stays false unless the reply contains a Base64Updates element whose text is true in any
	 * letter case.
	 */
	private boolean mServerUpdatesInBase64 = false;
	private String mUserName;
	private String mDatabaseName;
	
	public WorkOrderLoginWS(Context context){
		super(context);
		// The interval is kept as text and starts at "0", which getAutoSyncInterval returns when
		// the reply has no AutoSyncInterval element.
		mAutoSyncInterval = "0";		
	}
	
	public WorkOrderLoginWS(Context context, String nUsername, String nPassword, String nServer, String nDatabase, String nPlatform, String alias){
		super(context);
		mUsername = nUsername;
		mPassword = nPassword;		
		mDBServer = nServer;
		mDBName = nDatabase;
		mPlatform = nPlatform;
		mAutoSyncInterval = "0";
		mAlias = alias;
	}

	public String getAutoSyncInterval() {
		return mAutoSyncInterval;
	}
	
	public boolean checkIfServerUpdatesInBase64() {
		return mServerUpdatesInBase64;
	}
	
	/**
	 * Null until a UserName element has been parsed; getDatabaseName behaves the same way with the
	 * DBName element.
	 */
	public String getUserName() {
		return mUserName;
	}
	
	public String getDatabaseName() {
		return mDatabaseName;
	}

	
	@Override
    protected void setPostValues() throws Exception{
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.Login.toString());
        mParams.put("XMLUpdates", String.valueOf(UPDATES_XML));
        mParams.put("Base64Updates", String.valueOf(UPDATES_BASE64));
    }
	
	@Override
    protected void parse(InputStream requestResult) {
            try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    WorkOrderLoginHandler handler = new WorkOrderLoginHandler();
                    xr.setContentHandler(handler);

                    InputSource input = new InputSource(requestResult);
                 
                    // In this method only exceptions set mErrorCode; the handler's values reach
                    // the outer fields through its callbacks.
                    xr.parse(input);
                                        
            } catch (Exception e) {
               	Common.SaveExceptionToLog(mContext, e, LOG_TAG);
            	mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index(); 
            	mErrorMessage = e.getMessage();
            }
    }
	
	@Override
    protected String webAPI() {
    	return "login";
    }
	
/**
 * Inner class, so each closing tag writes straight into the enclosing login request's fields.
 */
protected class WorkOrderLoginHandler extends BaseWebServiceHandler {
		
		@Override
	    public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
	        super.startElement(namespaceURI, localName, qName, atts);

	        // Each recognised tag starts a fresh buffer, so the text read at its closing tag
	        // belongs to that element alone.
	        if (localName.equals("AutoSyncInterval")) {
	            mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        } else if (localName.equals("Base64Updates")) {	        	
	            mBuffer = new StringBuffer();
	            mIsBuffering = true;	        	
	        } else if  (localName.equals("UserName")) {
	        	mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        } else if (localName.equals("DBName")) {
	        	mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        }
	    }
		
		@Override
	    public void endElement(String namespaceURI, String localName,
	      String qName) throws SAXException {
	       super.endElement(namespaceURI, localName, qName);
	        if (localName.equals("AutoSyncInterval")) {
	        	mAutoSyncInterval = mBuffer.toString();	       
	        } else if (localName.equals("Base64Updates")) {	        	
	        	String resp = mBuffer.toString();
	        	// Case-insensitive match: "TRUE" and "True" both turn it on, while "1", "yes" or
	        	// empty text leave it false.
	        	mServerUpdatesInBase64 = (resp != null && resp.equalsIgnoreCase("true"));
	        } else if (localName.equals("UserName")) {
	        	mUserName = mBuffer.toString();
	        } else if (localName.equals("DBName")) {
	        	mDatabaseName = mBuffer.toString();
	        }
	    }
	}
}
