/*
 * Requests the custom table data of one work order and turns the XML reply into a list of column
 * data. setPostValues adds the request type, work-order id and table name to the inherited
 * parameter map. parse runs the reply through a SAX reader with
 * WorkOrderCustomTableDataFetchHandler. It then copies the handler's error code, message and
 * parsed list into this object, where getCustomTableData exposes the list.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderCustomTableColumnData;
import com.evremex.maintenance.handler.WorkOrderCustomTableDataFetchHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderCustomTableDataFetchWS extends BaseWebService {

	private String mWOId;
	private String mTableName;

	ArrayList<WorkOrderCustomTableColumnData> mWOCustomTableData;
	
	
	/**
	 * Returns null until parse has stored a list, and stays null if parsing threw before the
	 * handler's list was copied.
	 */
	public ArrayList<WorkOrderCustomTableColumnData> getCustomTableData() {
		return mWOCustomTableData;
	}
	

	public WorkOrderCustomTableDataFetchWS(Context context, String nWOId, String nTableName) {
        super(context);
        this.mWOId = nWOId;
        this.mTableName = nTableName;
    }
	
    @Override
    protected void setPostValues() throws Exception{
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderCustomTableDataFetch.toString());        
        mParams.put("WOID",this.mWOId);
        mParams.put("TableName",this.mTableName);
    }
    
    @Override
    protected void parse(InputStream requestResult) {
            try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    WorkOrderCustomTableDataFetchHandler handler = new WorkOrderCustomTableDataFetchHandler();
                    xr.setContentHandler(handler);

                    InputSource input = new InputSource(requestResult);
                 
                    xr.parse(input);
                    // The server's own code and message are taken as reported, and the list below
                    // is copied whatever the code, so a rejected request still leaves the
                    // handler's list here.
                    mErrorCode = handler.getErrorCode();
                    mErrorMessage = handler.getErrorMessage();

                    mWOCustomTableData = handler.getCustomTableData();
                              
            } catch (Exception e) {
            	// Any parser or stream failure replaces the code with ApplicationError and keeps
            	// the exception's message.
            	mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index(); 
            	mErrorMessage = e.getMessage();
            }
    }
    
    @Override
    protected String webAPI() {
    	return "workorders/customtabledata/get";
    }
    
    
    
}
