package com.evremex.maintenance.handler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler to populate a list of tracking IDs for the specified ItemType
 */
public class ItemTypeGetTrackingIdsHandler extends DefaultHandler
{
    private ArrayList<String> mTrackingIds;
    private String mItemTypeCode;
    protected int mErrorCode;
    protected String mErrorMessage;

    /**
     * One buffer is reused and cleared at the start of each text element.
     */
    private StringBuffer mBuffer = new StringBuffer();
    private boolean mIsBuffering;

    /**
     * Returns the error code
     * 
     * @return error code
     */
    public int getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * Returns the error message
     * 
     * @return error message
     */
    public String getErrorMessage()
    {
        return mErrorMessage;
    }
    
    /**
     * Returns the live list; later parsing with this handler adds to it.
     */
    public ArrayList<String> getTrackingIds() { return mTrackingIds; }

    public ItemTypeGetTrackingIdsHandler()
    {
        mTrackingIds = new ArrayList<String>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        // The start checks compare localName. At the end ErrorCode and ErrorMessage compare
        // localName too, the others qName, so a prefixed ItemType or TrackingId matches only here.
        if (localName.equals("ErrorCode")) // If you are here, you must check the error code...
        {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
        else if (localName.equals("ErrorMessage")) // Must check the error message too...
        {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
        else if (localName.equals("ItemType"))
        {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
        else if (localName.equals("TrackingId"))
        {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {

        if (localName.equals("ErrorCode"))
        {
            mIsBuffering = false;
            // The trimmed text must be an integer, or parseInt throws.
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
        }
        else if (localName.equals("ErrorMessage"))
        {
            mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
        }
        else if (qName.equals("ItemType"))
        {
            mIsBuffering = false;
            mItemTypeCode = mBuffer.toString().trim();
        }
        else if (qName.equals("TrackingId"))
        {
            mIsBuffering = false;
            // Each TrackingId is trimmed and appended in document order; duplicates are kept.
            mTrackingIds.add(mBuffer.toString().trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // If you are buffering, then append to the buffer
        if (mIsBuffering)
            mBuffer.append(ch, start, length);
    }
}
