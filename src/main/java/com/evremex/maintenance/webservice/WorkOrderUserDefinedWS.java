/*
 * Fetches the user-defined lookup list for the work order at a given index from the
 * "workorders/userdefined/get" endpoint and reads the XML reply with a SAX handler. The post
 * parameters, the error code and the error message are fields of the base class; this class adds
 * two parameters and fills those error fields from the handler.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.setup.UserDefinedLookup;
import com.evremex.maintenance.handler.WorkOrderUserDefinedHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderUserDefinedWS extends BaseWebService {
	
	/**
	 * Sent as the "index" post parameter; fixed at construction.
	 */
	private int mIndex;
	private long mWOId;
	private ArrayList<UserDefinedLookup> mUserDefinedLookupList;
	
	public  WorkOrderUserDefinedWS(Context context, int index) {
		super(context);
		
		this.mIndex = index;

	}

	public ArrayList<UserDefinedLookup> getUserDefinedLookupList() {
		return mUserDefinedLookupList;
	}

	@Override
	protected String webAPI() {
		return "workorders/userdefined/get";
	}
	
	@Override
	protected void setPostValues() throws Exception {
		// The base values go in first, then the request type and index are added to the same map.
		super.setPostValues();
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUserDefined.toString());
		mParams.put("index", Integer.toString(this.mIndex));
	}
	
	@Override
	protected void parse(InputStream in) {
		try {  
		    SAXParserFactory factory = SAXParserFactory.newInstance();  
		    SAXParser parser = factory.newSAXParser();  
		    XMLReader xr = parser.getXMLReader();  
		    // Never resolve external entities from the response
		    xr.setEntityResolver(new EntityResolver() {
		    	@Override
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });
		    WorkOrderUserDefinedHandler  workOrderUserDefinedHandle = new WorkOrderUserDefinedHandler ();  
		    xr.setContentHandler(workOrderUserDefinedHandle);
		      
		    xr.parse(new InputSource(in));
		    // The handler's error code and message are copied after every completed parse, whether
		    // or not the server reported success.
		    mErrorCode = workOrderUserDefinedHandle.getErrorCode();
		    mErrorMessage = workOrderUserDefinedHandle.getErrorMessage();
		    
		    // The list is taken only when the code equals Ok, so after an error the getter returns
		    // the previous value, or null if no list was ever set.
		    if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
		    	mUserDefinedLookupList = workOrderUserDefinedHandle.getList();
		    }
		    
		} catch(Exception ex) {  
		    // Any failure in parser setup or parsing is reported as ApplicationError with the
		    // exception's own message.
		    mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
		    mErrorMessage = ex.getMessage();
		}		
	}
}
