/*
 * Downloads the call data for one call-log id and keeps it as bytes. setPostValues sends the id.
 * parse runs an inner handler built on the base handler, which buffers the Call element's text and
 * Base64-decodes it. The bytes are copied to mCallData only when the error code after parsing is
 * Ok, and any failure is logged and reported as ApplicationError.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderCallDLWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "WebServiceClasses.WorkOrderCallDLWS";
    
    //********************************************************************************************// Working variables
    private long mCallLogId;
    
    //********************************************************************************************// Data File
    private byte[] mCallData;
    
    //********************************************************************************************// Constructor and public methods
    public WorkOrderCallDLWS(Context context, long callLogID) {
        super(context);
        this.mCallLogId = callLogID;
    }
    
    /**
     * Null unless parsing finished with an Ok code; the decoded array itself is returned, not a
     * copy.
     */
    public byte[] getCallData() {
        return(mCallData);
    }
    
    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.CallCenterGetCall.toString());
        // The id is sent as a decimal string under the key callLogId.
        mParams.put("callLogId", String.valueOf(mCallLogId));
    }

    protected void parse(InputStream is) {
        
        try {
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();
            
            WorkOrderDownloadCallHandler handler = new WorkOrderDownloadCallHandler();
            x.setContentHandler(handler);
            x.parse(new InputSource(is));
            
            // The inner handler never writes mErrorCode itself, so this check sees whatever value
            // the field holds after parsing.
            if(mErrorCode != Common.ResponseErrorCodeEnum.Ok.index()) {
                // The server's message is kept inside the thrown text; the catch then stores that
                // text together with ApplicationError, replacing the original code.
                throw(new Exception("Failed to Download Call: " + mErrorMessage));
            }
            
            // Assigned only after the Ok check, so on any failure mCallData keeps its previous
            // value, which is null for a new instance.
            mCallData = handler.getCallData();
            
        } catch(Exception e) {
            Common.SaveExceptionToLog(mContext, e, LOG_TAG);

            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }

    //********************************************************************************************// Custom Inner handler
    private class WorkOrderDownloadCallHandler
    extends BaseWebServiceHandler {
        
        /**
         * Holds the decoded Call content; it stays null when the reply has no Call element.
         */
        private byte[] _CallData;
        
        public WorkOrderDownloadCallHandler(){
            super();
        }
        
        public byte[] getCallData() {
            return(_CallData);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {

            // The base handler sees every element first, and then a fresh buffer is started for
            // Call so that text from earlier elements is not mixed in.
            super.startElement(uri, localName, qName, attributes);
            if(localName.equals("Call")) {
                mBuffer = new StringBuffer();
                mIsBuffering = true;
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {

            super.endElement(uri, localName, qName);
            if(localName.equals("Call")) {
                // Decoding happens at the end tag, once all text chunks are buffered. Invalid
                // Base64 throws IllegalArgumentException out of the parse, which the outer catch
                // reports as ApplicationError.
                _CallData = Base64.decode(mBuffer.toString().getBytes(), Base64.DEFAULT);
            }

        }

    }
    
    //********************************************************************************************// Implemented abstract methods
    protected String webAPI() {
        return("workorders/call/get");
    }
    
}
