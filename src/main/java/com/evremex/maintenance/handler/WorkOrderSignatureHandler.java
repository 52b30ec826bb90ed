/*
 * Reads an XML reply through SAX callbacks and keeps its error code, error message and signature
 * id. startElement clears the shared buffer and turns capture on for those three elements.
 * characters appends text only while capture is on. endElement turns capture off and converts the
 * buffer into the matching field, which callers read through the getters once parsing ends.
 */
package com.evremex.maintenance.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderSignatureHandler extends DefaultHandler {

    private int mErrorCode;
    private String mErrorMessage;

    private long mSignatureId;

    /**
     * Text for one element can arrive in several characters calls, so it is gathered here until
     * the closing tag.
     */
    private StringBuffer mBuffer = new StringBuffer();
    private boolean mIsBuffering = false;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public long getSignatureId() {
        return mSignatureId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (localName.equals("ErrorCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("ErrorMessage")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("SignatureId")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Capture stops at the end of any element, so text after the closing tag is not added to
        // the buffer.
        mIsBuffering = false;

        if (localName.equals("ErrorCode")) {
            // No trimming is done, so whitespace around the number makes parseInt throw
            // NumberFormatException out of the parse.
            mErrorCode = Integer.parseInt(mBuffer.toString());
        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = mBuffer.toString();
        } else if (localName.equals("SignatureId")) {
            mSignatureId = Long.valueOf(mBuffer.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
}
