/*
 * Sends the edited custom table data of one work order to the server and records whether the
 * update was accepted. setPostValues joins each entry's own XML inside a CustomTable wrapper and
 * puts it in the XmlString parameter, Base64-encoded when the stored Base64Updates preference is
 * on. parse reads the reply through WorkOrderCustomTableDataPostHandler and sets the success flag
 * from the returned error code. getSuccess means something only after parse has run.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderCustomTableColumnData;
import com.evremex.maintenance.handler.WorkOrderCustomTableDataPostHandler;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderCustomTableDataPostWS extends BaseWebService {

    private ArrayList<WorkOrderCustomTableColumnData> mCustomTableData;
    private String mWOId;
    private String mTableName;
    
    /**
     * Stays false until a reply carrying the Ok code has been parsed.
     */
    private boolean isSuccess;
    
    public boolean getSuccess() {
        return isSuccess;
    }
    

public WorkOrderCustomTableDataPostWS(Context context, String nWOId, String nTableName, ArrayList<WorkOrderCustomTableColumnData> customTableData) {
        super(context);
        mWOId = nWOId;
        mCustomTableData = customTableData;
        mTableName = nTableName;
    }
    
    @Override
    protected void setPostValues() throws Exception{
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderCustomTableDataPost.toString());        
        mParams.put("WOID",mWOId);
        mParams.put("TableName",mTableName);
              
        StringBuffer sb = new StringBuffer();
        
        // The list must not be null; an empty list leaves the buffer empty, so the CustomTable
        // wrapper is still sent with nothing inside.
        if (!mCustomTableData.isEmpty()) {
	        for (WorkOrderCustomTableColumnData wocdcc : mCustomTableData) {
	        	sb.append(wocdcc.buildXML());
	        }
        }
        
        XMLBuilder xmlBuilder = new XMLBuilder();
        
        xmlBuilder.addSingleTagWithNoInnerString("CustomTable");
        xmlBuilder.addSingleRawValue(sb.toString());        
        xmlBuilder.addEndTag("CustomTable");
        
        // The preference defaults to false when unset, so plain XML is sent unless Base64Updates
        // was stored as true; the encoded form uses the bytes of the platform default charset.
        if (new SecurePreferences(mContext).getBoolean("Base64Updates", false))
	        mParams.put("XmlString",Base64.encodeToString(xmlBuilder.toString().getBytes(), Base64.DEFAULT));
        else 
        	 mParams.put("XmlString",xmlBuilder.toString());

    }
        
    @Override
    protected void parse(InputStream requestResult) {
            try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    WorkOrderCustomTableDataPostHandler handler = new WorkOrderCustomTableDataPostHandler();
                    xr.setContentHandler(handler);

                    InputSource input = new InputSource(requestResult);
                    xr.parse(input);
                 
                    mErrorCode = handler.getErrorCode();
                    mErrorMessage = handler.getErrorMessage();

                    // A non-Ok reply is routed through the catch below: whatever code the server
                    // sent, mErrorCode ends as ApplicationError while mErrorMessage keeps the
                    // server's message, because the thrown exception carries it.
                    if (mErrorCode != Common.ResponseErrorCodeEnum.Ok.index()) {
                    	isSuccess = false;
                    	throw new Exception(mErrorMessage);
                    }

                    isSuccess = true;

            } catch (Exception e) {
            	mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index(); 
            	mErrorMessage = e.getMessage();
            }
    }
    
    @Override
    protected String webAPI() {
    	return "workorders/customtabledata/update";
    }

}
