/*
 * Downloads one work-order attachment and keeps its decoded bytes. setPostValues sends the record
 * code, the file name and the record type. parse runs an inner SAX handler built on the base
 * handler, which collects the text of the Attachment element and Base64-decodes it straight into
 * the outer mAttachmentBytes field. After parsing, a non-Ok error code is turned into
 * ApplicationError with a message naming the file.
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

public class WorkOrderAttachmentDLWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "WebServiceClasses.WorkOrderAttachmentDLWS";
    
    //********************************************************************************************// Working variables
    private long mRecordCode;
    private String mFileName;
    private int mRecordType;
    
    //********************************************************************************************// Data File
    private byte[] mAttachmentBytes;
    
    //********************************************************************************************// Constructor and public methods
    public WorkOrderAttachmentDLWS(Context context, long recordCode, String fileName, int recordType) {
        super(context);
        this.mRecordCode = recordCode;
        this.mFileName = fileName;
        this.mRecordType = recordType;
    }
    
    /**
     * Null until an Attachment element has been decoded; the array itself is returned, not a copy.
     */
    public byte[] getAttachmentBytes() {
        return(mAttachmentBytes);
    }
    
    /**
     * Returns 0 when nothing was downloaded and the byte count otherwise, for example 2048 for a
     * 2048-byte file.
     */
    public long getFileSize() {
        if(mAttachmentBytes == null) {
            return(0);
        }
        
        return mAttachmentBytes.length;
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderAttachmentDL.toString());
        // Numeric values are sent as decimal strings. The file name goes under the key Attachment,
        // the same element name the reply uses for the content.
        mParams.put("Code", String.valueOf(mRecordCode));
        mParams.put("Attachment", mFileName);
        mParams.put("RecordType", String.valueOf(mRecordType));
    }

    protected void parse(InputStream is) {
        
        try {
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();
            
            WorkOrderDownloadHandler handler= new WorkOrderDownloadHandler();
            x.setContentHandler(handler);
            
            x.parse(new InputSource(is));
            
            // The inner handler never writes mErrorCode itself, so this check sees whatever value
            // the field holds after parsing.
            if(mErrorCode != Common.ResponseErrorCodeEnum.Ok.index()) {
                // Throwing here routes a non-Ok reply into the catch, which replaces the server's
                // code and message with ApplicationError and this file-name message. Bytes already
                // decoded during parsing stay in mAttachmentBytes.
                throw(new Exception("Failed to Download: " + mFileName));
            }
            
        } catch(Exception e) {
            Common.SaveExceptionToLog(mContext, e, LOG_TAG);

            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }

    //********************************************************************************************// Custom Inner handler
    protected class WorkOrderDownloadHandler
    extends BaseWebService.BaseWebServiceHandler {
        
        public WorkOrderDownloadHandler(){
            super();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {

            // The base handler runs first, and only then is a fresh buffer started for Attachment,
            // so text from earlier elements is not mixed in.
            super.startElement(uri, localName, qName, attributes);
            if(localName.equals("Attachment")) {
                mBuffer = new StringBuffer();
                mIsBuffering = true;
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName)
        throws SAXException {

            super.endElement(uri, localName, qName);
            if(localName.equals("Attachment")) {
                // The whole buffered text is decoded at once with Base64.DEFAULT. Malformed Base64
                // makes Base64.decode throw IllegalArgumentException, which ends the parse and is
                // caught in parse as ApplicationError.
                mAttachmentBytes = Base64.decode(mBuffer.toString().getBytes(), Base64.DEFAULT);
            }

        }

    }
    
    //********************************************************************************************// Implemented abstract methods
    protected String webAPI() {
        return("workorders/attachment/get");
    }
    
}
