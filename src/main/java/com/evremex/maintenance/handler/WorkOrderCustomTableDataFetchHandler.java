/*
 * Parses a response listing work order custom table columns. Each Column element's attributes
 * describe the column and its text is the value, and both go into one
 * WorkOrderCustomTableColumnData that is appended to the result list when the element closes.
 * ErrorCode and ErrorMessage texts are captured separately. All matching is on qName.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.workorder.WorkOrderCustomTableColumnData;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler to parse the XML containing work order custom table column data.
 */
public class WorkOrderCustomTableDataFetchHandler extends DefaultHandler {
	private int mErrorCode;
	private String mErrorMessage;
	private StringBuffer mBuffer;
	private boolean mIsBuffering;
	/**
	 * Columns in document order; the getter returns this same list.
	 */
	private ArrayList<WorkOrderCustomTableColumnData> mWOCustomTableData;
	private WorkOrderCustomTableColumnData mCurrentColumn;

	public WorkOrderCustomTableDataFetchHandler(){
		super();
		mBuffer = new StringBuffer();	
		mIsBuffering = false;
		mWOCustomTableData = new ArrayList<WorkOrderCustomTableColumnData>();
		mCurrentColumn = null;
	}

	/** gets the error code.  */
	public int getErrorCode() {
		return mErrorCode;
	}

	/** gets the error message */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** gets the list of Custom Table Data */
	public ArrayList<WorkOrderCustomTableColumnData> getCustomTableData() {
		return mWOCustomTableData;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
							 String qName, Attributes atts) throws SAXException {
		
		// Names are compared as qName, so a prefixed element name matches no branch.
		if (qName.equals("ErrorCode")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (qName.equals("ErrorMessage")){
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (qName.equals("Column")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			mCurrentColumn = new WorkOrderCustomTableColumnData();
			mCurrentColumn.setColumnName(atts.getValue("ColumnName"));
			mCurrentColumn.setColumnCaption(atts.getValue("ColumnCaption"));
			mCurrentColumn.setColumnType(atts.getValue("Type"));
			// Size, DisplayOrder and NumberScale must be numeric; a missing or non-numeric value
			// throws NumberFormatException and ends the parse.
			mCurrentColumn.setColumnLength(Integer.parseInt(atts.getValue("Size")));
			// Required and ReadOnly are true only for "yes" in any case, so "Yes" gives true and
			// "no" gives false; a missing attribute makes equalsIgnoreCase run on null and throw
			// NullPointerException.
			mCurrentColumn.setColumnIsMandatory((atts.getValue("Required").equalsIgnoreCase("yes"))?true:false);
			mCurrentColumn.setListOptions(atts.getValue("ListOptions"));
			mCurrentColumn.setDisplayOrder(Long.parseLong(atts.getValue("DisplayOrder")));
			mCurrentColumn.setDisplayType(atts.getValue("DisplayType"));
			mCurrentColumn.setIsReadOnly((atts.getValue("ReadOnly").equalsIgnoreCase("yes"))?true:false);
			mCurrentColumn.setNumberScale(Integer.parseInt(atts.getValue("NumberScale")));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		if (qName.equals("ErrorCode")){
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (qName.equals("ErrorMessage")){
            mErrorMessage = mBuffer.toString().trim();
		} else if (qName.equals("Column")) {
			mIsBuffering = false;
			// The column's text becomes its value; an empty element yields "".
			mCurrentColumn.setColumnValue(mBuffer.toString());
			mWOCustomTableData.add(mCurrentColumn);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (mIsBuffering) {
			mBuffer.append(ch, start, length);		
		}
	}
}
