/*
 * Turns a SAX stream of Asset elements into AssetLocation objects and also captures any error code
 * and message. Property and Unit start tags set codes that carry over to every following Asset.
 * Each Asset's id, code, name and coordinates come from its attributes, and the location is added
 * to the list when its Asset element ends. Only the two error elements have their text buffered.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.asset.AssetLocation;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AssetLocationHandler extends DefaultHandler {

	/*
	 * Global objects/variables
	 */
	protected ArrayList<AssetLocation> mAssetLocationList;
	StringBuffer mBuffer;
	boolean mIsBuffering;
	protected AssetLocation mCurrentAssetLoc;
	protected String mPropertyCode ;
	protected String mUnitCode ;
	/**
	 * Stays at 0 when no ErrorCode element appears.
	 */
	protected int mErrorCode;
    protected String mErrorMessage;

    /**
     * Returns the error code
     * @return error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }
    /**
     * Returns the error message
     * @return error message
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Returns the asset location list
     * @return a list of asset locations
     */
    public ArrayList<AssetLocation> getAssetLocationList() {
        return mAssetLocationList;
    }


	public AssetLocationHandler() {

		mAssetLocationList = new ArrayList<AssetLocation>() ;
				
		mBuffer = new StringBuffer();
	    mIsBuffering = false ;
	    mCurrentAssetLoc= null ;
	    mPropertyCode = null ;
	    mUnitCode = null ;
	    		
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
        if (localName.equals("ErrorCode"))			//If you are here, you must check the error code...
		{
            // Each error element starts with a new buffer, so its text is not mixed with anything
            // collected earlier.
            mBuffer = new StringBuffer();
			mIsBuffering = true;
		}
        else if (localName.equals("ErrorMessage"))	// Must check the error message too... 
        {
            mBuffer = new StringBuffer();
			mIsBuffering = true;            
		}
		else if (qName.equals("Property"))
		{
			// Unlike AssetHandler, the property code here comes from the sCode attribute of a
			// Property element.
			mPropertyCode = atts.getValue("sCode") ;
		}
		else if (qName.equals("Unit"))
		{
			mUnitCode = atts.getValue("sCode") ;
		}
		else if (qName.equals("Asset"))
		{
			// Id, Lat, Lng and Alt are required. A missing Id makes Long.parseLong throw
			// NumberFormatException, and a missing coordinate makes Double.parseDouble throw
			// NullPointerException.
			mCurrentAssetLoc = new AssetLocation(Long.parseLong(atts.getValue("Id")), atts.getValue("sCode"), 
					atts.getValue("Name"), Double.parseDouble(atts.getValue("Lat"))
					, Double.parseDouble(atts.getValue("Lng")), Double.parseDouble(atts.getValue("Alt"))) ;	
			mCurrentAssetLoc.setProperty(mPropertyCode) ;
			mCurrentAssetLoc.setUnit(mUnitCode) ;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("ErrorCode"))
        {
            mErrorCode = Integer.parseInt(mBuffer.toString().trim()) ;
        }
        else if (localName.equals("ErrorMessage"))
        {
            mErrorMessage = mBuffer.toString().trim();
        }
		else if (qName.equals("Asset"))
		{
			// Added only at the end tag, giving one entry per Asset element in document order.
			mAssetLocationList.add(mCurrentAssetLoc) ;
		}
	}   

    @Override
    public void characters(char[] ch, int start, int length) {
        // If you are buffering, then append to the buffer
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }

}
