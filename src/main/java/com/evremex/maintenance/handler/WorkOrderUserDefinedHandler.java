/*
 * Turns each Value element of an XML reply into a UserDefinedLookup in a list, and keeps the
 * reply's error code and message. It uses the same SAX pattern as the other handlers: clear the
 * buffer and start capture on the start tag, append text while capturing, then stop capture and
 * use the trimmed text on the end tag.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.setup.UserDefinedLookup;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderUserDefinedHandler extends DefaultHandler {

    private int mErrorCode;
    private String mErrorMessage;

    private StringBuffer mBuffer = new StringBuffer();
    private boolean mIsBuffering = false;

    /**
     * Entries are kept in document order and may repeat. The list is never cleared between parses.
     */
    private ArrayList<UserDefinedLookup> mUserDefinedList = new ArrayList<>();

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public ArrayList<UserDefinedLookup> getList() {
        return mUserDefinedList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Any element other than these three is ignored, so Value is matched wherever it is
        // nested.
        if (localName.equals("ErrorCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("ErrorMessage")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("Value")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("ErrorCode")) {
            mIsBuffering = false;
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
        } else if (localName.equals("ErrorMessage")) {
            mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
        } else if (localName.equals("Value")) {
            mIsBuffering = false;
            // Each closing Value adds one entry. For example, "<Value>  North </Value>" yields a
            // lookup built from "North", and an empty Value yields one built from "".
            mUserDefinedList.add(new UserDefinedLookup(mBuffer.toString().trim()));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Whitespace between elements is skipped because capture is off outside the captured
        // elements.
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
}
