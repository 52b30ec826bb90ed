/*
 * Fetches a work order to be used as a template, identified by the code passed to the constructor.
 * setPostValues sends that code as templatecode. parse runs WorkOrderTemplateHandler over the
 * reply, copies its error code and message, and keeps the handler's work order only when the code
 * is Ok. getWorkOrder returns null until such a parse has happened.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.handler.WorkOrderTemplateHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderTemplateWS  extends BaseWebService {

    private static final String LOG_TAG = "WebServiceClasses.WorkOrderTemplateWS";
    
    private String mTemplateCode;
    private WorkOrder mWorkOrder;
    
    /**
     * 
     * @param c - The application context.
     * @param templateCode - WO code of the work order that will be used as a template.
     */
    public WorkOrderTemplateWS(Context c, String templateCode) {
            super(c);
            mTemplateCode = templateCode;
    }
    
    public WorkOrder getWorkOrder() {
    	return mWorkOrder;
    }
    
    @Override
    protected void setPostValues() throws Exception {
            super.setPostValues();
            // Add the request type to the params dictionary
            mParams.put("requestType", Common.RequestTypeEnum.WorkOrderTemplate.toString());
            mParams.put("templatecode", mTemplateCode);
    }
    
    @Override
    protected void parse(InputStream content) {
            WorkOrderTemplateHandler responseHandler = null;
        	try {
            	SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            	XMLReader reader = parser.getXMLReader();
            	responseHandler = new WorkOrderTemplateHandler();
            	reader.setContentHandler(responseHandler);
            	reader.parse(new InputSource(content));

                // The code and message come from the handler and overwrite whatever this object
                // held before the call.
                mErrorCode = responseHandler.getErrorCode();
                mErrorMessage = responseHandler.getErrorMessage();
                
                // On any non-Ok code mWorkOrder keeps its earlier value, which is null on a new
                // instance.
                if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
                	mWorkOrder = responseHandler.getWorkOrder();
                }
                
        	}
        	catch(Exception e) {
                // Parser or handler failures become ApplicationError with the exception's message;
                // nothing is saved to the log here.
                mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
                mErrorMessage = e.getMessage();
        	}
    }

	@Override
	protected String webAPI() {
		return "workorders/template/get";
	}
}
