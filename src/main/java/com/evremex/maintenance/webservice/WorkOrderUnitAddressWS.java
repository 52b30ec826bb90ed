/*
 * Fetches the units of one property together with their addresses. setPostValues throws when the
 * property code is empty, before adding it. parse runs the private UnitAddressHandler, which
 * writes the error code and message straight into this object's fields and appends one Unit to
 * mUnits for each Unit element. The list is created in the constructor, so getUnits never returns
 * null, and it is not cleared, so units from repeated parses accumulate.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.setup.Unit;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderUnitAddressWS extends BaseWebService {

	private String mProperty;
	/**
	 * Created once in the constructor and only ever appended to by the handler.
	 */
	private ArrayList<Unit> mUnits;
	
	public WorkOrderUnitAddressWS(Context c, String property) {
		super(c);
		mProperty = property;
		mUnits = new ArrayList<Unit>();
	}

	@Override
	protected void setPostValues() throws Exception {

		super.setPostValues();
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUnitAddress.toString());
        
		// The request type is already in mParams when this throws.
		if (Common.isEmpty(mProperty))
			throw new Exception("Must pass a valid property code.");

		mParams.put("property", mProperty);
	}

	@Override
	protected void parse(InputStream content) {

    	try {
    		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The handler sets mErrorCode and mErrorMessage itself, so nothing is copied after the
            // parse.
            reader.setContentHandler(new UnitAddressHandler());
            reader.parse(new InputSource(content));        		
    	}
    	catch(Exception e) {
            mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            mErrorMessage = e.getMessage();
    	}
	}
	
	public ArrayList<Unit> getUnits() {
		return mUnits;
	}

	@Override
	protected String webAPI() {
		return "workorders/unitaddress/get";
	}
	
    /**
     * Matches elements on xmlName, the qualified name, not on the local name.
     */
    private class UnitAddressHandler extends DefaultHandler {

    	StringBuffer mBuffer;
        /**
         * Set when ErrorCode or ErrorMessage starts and never cleared here. Each of those elements
         * gets a fresh buffer, so its value holds only text seen after its own start.
         */
        boolean mIsBuffering;
    	private Unit mUnit;

    	@Override
        public void startElement(String nsURI, String strippedName, String xmlName, Attributes attributes) throws SAXException {
    		
            if (xmlName.equals("ErrorCode")) {
                mBuffer = new StringBuffer();
                mIsBuffering = true;
            }	            
            else if (xmlName.equals("ErrorMessage")) {
                mBuffer = new StringBuffer();
                mIsBuffering = true;
            }
            else if (xmlName.equals("Unit")) {
            	// Code and address come from the element's attributes; SAX getValue returns null
            	// for a missing attribute.
            	mUnit = new Unit(attributes.getValue("code"), attributes.getValue("address"));
            }
    	}
    	
        @Override
    	public void endElement(String nsURI, String strippedName, String xmlName) throws SAXException {
        	// The buffered text is trimmed. Non-numeric text makes parseInt throw, and parse's
        	// catch turns that into ApplicationError.
        	if (xmlName.equals("ErrorCode"))
        		mErrorCode = Integer.parseInt(mBuffer.toString().trim());
        	else if (xmlName.equals("ErrorMessage"))
        		mErrorMessage = mBuffer.toString().trim();
        	else if (xmlName.equals("Unit"))
        		mUnits.add(mUnit);
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            // Text arrives in chunks, so every chunk is appended while buffering is on.
            if (mIsBuffering)
                mBuffer.append(ch, start, length);
        }
    }
}
