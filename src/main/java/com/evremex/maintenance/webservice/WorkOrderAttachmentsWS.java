package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Uploads one work order attachment as Base64 and marks the local record as synced once the server
 * answers Ok.
 */
public class WorkOrderAttachmentsWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "WebServiceClasses.WorkOrderAttachmentsWS";

    //********************************************************************************************// Back end data file
    private AttachmentHeader mHeader;
    private byte[] mBytes;
    
    //********************************************************************************************// Constructor and public methods
    public WorkOrderAttachmentsWS(Context context, AttachmentHeader header)
    throws Exception {
        super(context);
        this.mHeader = header;
        // The bytes are read once, in the constructor. A read failure throws before any request
        // exists, and later changes to the file are not sent.
        mBytes = mHeader.getAttachment().getBytes(mContext);
    }
    
    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUploadAttachment.toString());
        
        // encode base 64 byte array
        String encodedBytes = Base64.encodeToString(mBytes, Base64.DEFAULT);
        
        // Break the file name into base and extension parts
        String fileName = mHeader.getAttachment().getFileName();
        int dotIndex = fileName.lastIndexOf('.');
        String[] nameParts = (dotIndex < 0)
            ? new String[] { fileName, "" }
            : new String[] { fileName.substring(0, dotIndex), fileName.substring(dotIndex + 1) };
        
        // Prepare the parameters for the attachment upload
        mParams.put("WOID", String.valueOf(mHeader.getWOCode()));
        // The name is split at its last dot. For example, "photo.jpg" gives FileName "photo" and
        // FileExtension "jpg"; a name without a dot gives an empty FileExtension.
        mParams.put("FileName", nameParts[0]);
        mParams.put("FileExtension", nameParts[1]);
        mParams.put("Attachment", encodedBytes);
        
    }

    protected void parse(InputStream is) {
        
        try {
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();
            
            BaseWebServiceHandler handler = new BaseWebServiceHandler();
            x.setContentHandler(handler);
            x.parse(new InputSource(is));
            
            // Check the error code
            if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
                
                // We have now sync'd the attachment to voyager- update the attachment record in the device database to indicate that it is sync'd
                mHeader.getAttachment().setIsSyncedToVoyager(true);
                // The flag is written back only on an Ok response. A failing write is caught below
                // and reported as ApplicationError even though the server accepted the upload.
                mHeader.getAttachment().write(mContext);
                
            }
            
        } catch(Exception e) {
            Common.SaveExceptionToLog(mContext, e, LOG_TAG);

            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }
    
    //********************************************************************************************// Implemented abstract methods
    protected String webAPI() {
        return("workorders/attachment/add");
    }
    
    //********************************************************************************************// Class definition
    public static class AttachmentHeader {
        
        private long mWOCode;
        private WorkOrderAttachment mWOAttachment;
        
        /**
         * Pairs the work order code with the attachment to upload; both are fixed at construction.
         */
        public AttachmentHeader(long woCode, WorkOrderAttachment attachmentToUpload) {
            super();
            this.mWOCode = woCode;
            this.mWOAttachment = attachmentToUpload;
        }
        
        public long getWOCode() {
            return(mWOCode);
        }
        
        public WorkOrderAttachment getAttachment() {
            return(mWOAttachment);
        }
        
    }
    
}
