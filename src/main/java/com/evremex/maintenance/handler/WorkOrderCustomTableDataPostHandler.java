package com.evremex.maintenance.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads only ErrorCode and ErrorMessage from a post response and ignores everything else.
 */
public class WorkOrderCustomTableDataPostHandler extends DefaultHandler {
	/** Error code processing the web service call. */
	private int mErrorCode;
	/** String buffer to save element info. */
	private StringBuffer mBuffer;
	/** Boolean to store if to save the element info, or to ignore. */
	private boolean mIsBuffering;
	/** Error message received processing the web service call*/
	private String mErrorMessage;

	public WorkOrderCustomTableDataPostHandler(){
		super();
		
		mBuffer = new StringBuffer();	
		mIsBuffering = false;		
	}

	/** gets the error code.  */
	public int getErrorCode() {
		return mErrorCode;
	}

	/** gets the error message. */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (localName.equals("ErrorCode")){
			mBuffer.setLength(0);
			mIsBuffering = true;		    	
		} else if (localName.equals("ErrorMessage")){
			mBuffer.setLength(0);
			mIsBuffering = true;		    	
		} else {
			// Every other start tag also clears the buffer, so an error value holds only the text
			// after the last start tag before its end tag.
			mBuffer.setLength(0);
			mIsBuffering = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("ErrorCode")){
			mIsBuffering = false;
            // The text is trimmed before parsing. Empty or non-numeric text throws
            // NumberFormatException.
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (localName.equals("ErrorMessage")){
			mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (mIsBuffering) {
			mBuffer.append(ch, start, length);		
		}
	}
}
