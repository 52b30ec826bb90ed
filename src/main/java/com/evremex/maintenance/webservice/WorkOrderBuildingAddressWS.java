/*
 * Fetches the buildings of one property, each with its code and address, using its own SAX handler
 * instead of the base handler. setPostValues requires a non-empty property code, and parse runs
 * BuildingAddressHandler over the reply. That handler writes the outer error code, error message
 * and building list directly while parsing. getBuildings returns that list, which exists from
 * construction on.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.setup.Building;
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

public class WorkOrderBuildingAddressWS
extends BaseWebService {

    //********************************************************************************************// Working variables
    private String mProperty;
    
    //********************************************************************************************// Data File
    private ArrayList<Building> mBuildings;
    
    //********************************************************************************************// Constructor and public methods
    
    // Used to construct WS object
    public WorkOrderBuildingAddressWS(Context context, String property) {
        super(context);

        // Store working variables
        this.mProperty = property;

        // Initialize our class objects
        this.mBuildings = new ArrayList<Building>();
    }
    
    /**
     * Never null, since the constructor creates the list. The live list is returned, and parse
     * only appends to it, so a second parse adds to the earlier results.
     */
    public ArrayList<Building> getBuildings() {
        return(mBuildings);
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderBuildingAddress.toString());
        
        // Must have a property in order to get a list back
        if(Common.isEmpty(mProperty)) {
            // An empty code throws after the request type has been added but before the property
            // key is.
            throw(new Exception("Must pass a valid property code."));
        }
        
        // Filter by property
        mParams.put("property", mProperty);
    }

    protected void parse(InputStream is) {
        
        try {
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();
            
            // The handler has no result getter; its callbacks write mErrorCode, mErrorMessage and
            // mBuildings on this object as elements open and close.
            x.setContentHandler(new BuildingAddressHandler());
            x.parse(new InputSource(is));
            
        } catch(Exception e) {
            // Buildings added before the failure stay in the list even though the code becomes
            // ApplicationError.
            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }

    //********************************************************************************************// Implemented abstract methods
    protected String webAPI() {
        return("workorders/buildingaddress/get");
    }

    //********************************************************************************************// Inner Class Handler
    private class BuildingAddressHandler extends DefaultHandler {

        /**
         * The building currently being read: it is created at its start tag and added to the list
         * at its end tag.
         */
        private Building mBuilding;
        StringBuffer mBuffer;
        /**
         * Starts false, so text before the first ErrorCode or ErrorMessage tag is ignored while
         * mBuffer is still null. Once set, it stays true; each later ErrorCode or ErrorMessage
         * start tag replaces the buffer.
         */
        boolean mIsBuffering;

        public BuildingAddressHandler() {
            super();
        }

        public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {

            if(localName.equals("ErrorCode")) {
                mBuffer = new StringBuffer();
                mIsBuffering = true;
            } else if(localName.equals("ErrorMessage")) {
                mBuffer = new StringBuffer();
                mIsBuffering = true;
            } else if(qName.equals("Building")) {
                // Both values come from attributes of the Building element; Attributes.getValue
                // gives null for a missing one.
                mBuilding = new Building(atts.getValue("code"), atts.getValue("address"));
            }

        }

        public void endElement(String uri, String localName, String qName)
        throws SAXException {

            if(localName.equals("ErrorCode")) {
                // The text is trimmed before parsing, so surrounding whitespace is allowed.
                // Non-numeric text throws NumberFormatException, which parse catches as
                // ApplicationError.
                mErrorCode = Integer.parseInt(mBuffer.toString().trim());
            } else if(localName.equals("ErrorMessage")) {
                mErrorMessage = mBuffer.toString().trim();
            } else if(qName.equals("Building")) {
                // The object created at the start tag is added here, so each Building element adds
                // exactly one entry, duplicates included. If the reply has no ErrorCode element,
                // mErrorCode keeps whatever value it had.
                mBuildings.add(mBuilding); 
            } 

        } 

        public void characters(char[] ch, int start, int length)
        throws SAXException {

            // SAX may deliver one element's text in several chunks, so each chunk is appended
            // rather than assigned.
            if(mIsBuffering) {
                mBuffer.append(ch, start, length);
            }

        }

    }
    
}
