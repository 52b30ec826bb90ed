/*
 * Builds a list of PhysicalInventory records, each with its work list codes, from a SAX parse of a
 * response. startElement creates a PhysicalInventory, a WorkLists list or a WorkList entry as each
 * container opens, and it starts buffering for text elements. endElement writes the buffered text
 * into whichever object is current and appends finished objects to their parent. An inventory
 * joins the result list when its element closes, and its details list is set when WorkLists
 * closes. ErrorCode and ErrorMessage are kept for the caller.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.db.SQLiteUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhysicalInventoryGetCodesHandler extends DefaultHandler {
	/** Error code processing the web service call. */
	protected int mErrorCode;
	/** Error message processing the web service call. */
	protected String mErrorMessage;
	/** String buffer to save element info. */
	private StringBuffer mBuffer;
	/** Boolean to store if to save the element info, or to ignore. */
	private boolean mIsBuffering;
	/**
	 * The inventories in document order; the getter returns this same list.
	 */
	private ArrayList<PhysicalInventory> mPhysicalInventoryList;
	/**
	 * The current inventory and work list, replaced each time their elements open; endElement
	 * writes into whichever one is current.
	 */
	private PhysicalInventory mCurrentPhysInv;
	private WorkListDetail mCurrentWorkList;
	/**
	 * A new list for each WorkLists element, so inventories never share details.
	 */
	private ArrayList<WorkListDetail> mWorkLists;

	public PhysicalInventoryGetCodesHandler(){
		super();

		mBuffer = new StringBuffer();
		mIsBuffering = false;
		mPhysicalInventoryList = new ArrayList<PhysicalInventory>();
	}

	/** gets the error code. */
	public int getErrorCode() {
		return mErrorCode;
	}

	/** gets the error message. */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	public ArrayList<PhysicalInventory> getPhysicalInventories() {
		return mPhysicalInventoryList;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

	    if (localName.equals("ErrorCode")){
	    	// Each text element empties the shared buffer first; otherwise its value would start
	    	// with the previous element's text.
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("ErrorMessage")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("PhysicalInventory")){
	    	mCurrentPhysInv = new PhysicalInventory();
	    } else if (localName.equals("InventoryLocation")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("PhysInvCode")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("PhysInvNotes")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("DateInventoried")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("WorkLists")){
	    	mWorkLists = new ArrayList<WorkListDetail>();
	    } else if (localName.equals("WorkList")){
	    	mCurrentWorkList = new WorkListDetail();
	    } else if (localName.equals("WorkListCode")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    }
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("ErrorCode")){
			mIsBuffering = false;
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (localName.equals("ErrorMessage")){
			mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
		} else if (localName.equals("PhysicalInventory")){
			// Added at the close, by which time all of its child elements have set their fields.
			mPhysicalInventoryList.add(mCurrentPhysInv);
		} else if (localName.equals("InventoryLocation")){
			mIsBuffering = false;
			mCurrentPhysInv.setInventoryLocation(mBuffer.toString());
		} else if (localName.equals("PhysInvCode")){
			mIsBuffering = false;
			mCurrentPhysInv.setPhysicalInventoryCode(mBuffer.toString());
		} else if (localName.equals("PhysInvNotes")){
			mIsBuffering = false;
			mCurrentPhysInv.setPhysicalInventoryNotes(mBuffer.toString());
		} else if (localName.equals("DateInventoried")){
			mIsBuffering = false;
			try {
				// The date text is converted with SQLiteUtils. Any exception is caught and
				// ignored, so an unconvertible date just leaves the setter uncalled and parsing
				// continues.
				mCurrentPhysInv.setDateInventoried(SQLiteUtils.toSQLiteCompatibleDateFromString(mBuffer.toString()));
			} catch (Exception e) {

			}
		} else if (localName.equals("WorkLists")){
			// The WorkList entries inside this element have all been added by the time it closes.
			mCurrentPhysInv.setDetails(mWorkLists);
		} else if (localName.equals("WorkList")){
			mWorkLists.add(mCurrentWorkList);
		} else if (localName.equals("WorkListCode")){
			mIsBuffering = false;
			// The code is stored without trimming, whitespace included.
			mCurrentWorkList.setCode(mBuffer.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text can arrive in several chunks per element, so it is appended while buffering is on.
		if (mIsBuffering) {
			mBuffer.append(ch, start, length);
		}
	}
}
