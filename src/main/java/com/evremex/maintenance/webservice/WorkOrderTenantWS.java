/*
 * Looks up the tenants of one unit in one property. setPostValues sends both codes. parse feeds
 * the reply to WorkOrderTenantHandler, copies its error code and message, and takes the handler's
 * tenant list only on Ok. getTenants returns null until a successful parse.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.workorder.TenantLookup;
import com.evremex.maintenance.handler.WorkOrderTenantHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderTenantWS extends BaseWebService {

	private ArrayList<TenantLookup> mTenantList;
	
	private String mPropertyCode;
	private String mUnitCode;
	
	public WorkOrderTenantWS(Context c, String propertyCode, String unitCode) {
		super(c);
		mPropertyCode = propertyCode;
		mUnitCode = unitCode;
	}
	
	public ArrayList<TenantLookup> getTenants() {
		return mTenantList;
	}

	@Override
	protected void setPostValues() throws Exception {
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderTenant.toString());
		mParams.put("propertyCode", mPropertyCode);

		mParams.put("unitCode", mUnitCode);
	}

	@Override
	protected void parse(InputStream content) {
		try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            WorkOrderTenantHandler responseHandler = new WorkOrderTenantHandler();
            reader.setContentHandler(responseHandler);
            reader.parse(new InputSource(content));
            
            mErrorCode = responseHandler.getErrorCode();
            mErrorMessage = responseHandler.getErrorMessage();
            
            // A non-Ok reply leaves mTenantList as it was, null on a new instance.
            if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
            	mTenantList = responseHandler.getTenants();
            }
		}
        catch(Exception e) {
            // Any parse failure becomes ApplicationError with the exception's message; nothing is
            // logged.
            mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            mErrorMessage = e.getMessage();
        }
		
	}

	@Override
	protected String webAPI() {
		return "workorders/tenants/get";
	}
}
