/*
 * Parses one physical inventory detail response into a single PhysicalInventory. Header text
 * (location, code, notes, date and work list code) is set on the inventory. Each ItemType element
 * becomes a WorkListDetail appended to the inventory's details, and UPC texts under UPCs are
 * collected and attached to the current detail. startElement creates objects for container
 * elements and starts buffering for text elements, characters collects text, and endElement
 * converts and stores it. ErrorCode and ErrorMessage are kept for the caller.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetailUPC;
import com.evremex.maintenance.db.SQLiteUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhysicalInventoryGetDetailsHandler extends DefaultHandler {
	/** Error code processing the web service call. */
	protected int mErrorCode;
	/** Error message processing the web service call. */
	protected String mErrorMessage;
	/** String buffer to save element info. */
	private StringBuffer mBuffer;
	/** Boolean to store if to save the element info, or to ignore. */
	private boolean mIsBuffering;
	/**
	 * The detail being filled between the start and end of ItemType; its fields and UPCs are set
	 * into it by later events.
	 */
	private WorkListDetail mCurrentWorkList;
	/**
	 * UPCs of the current detail; a new list starts at each UPCs element.
	 */
	private ArrayList<WorkListDetailUPC> mCurrentUPCs;
	/**
	 * Created only when PhysicalInventory opens, so getPhysicalInventory returns null for a
	 * response without one; a second PhysicalInventory element replaces the first.
	 */
	private PhysicalInventory mPhysicalInventory;

	public PhysicalInventoryGetDetailsHandler(){
		super();

		mBuffer = new StringBuffer();
		mIsBuffering = false;
		mPhysicalInventory = null;

	}

	/** gets the error code. */
	public int getErrorCode() {
		return mErrorCode;
	}

	/** gets the error message. */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	public PhysicalInventory getPhysicalInventory() {
		return mPhysicalInventory;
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
	    } else if (localName.equals("PhysicalInventory")){
	    	mPhysicalInventory = new PhysicalInventory();
	    } else if (localName.equals("InventoryLocation")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Code")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Notes")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("DateInventoried")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("WorkList")){
	    	// Here WorkList is a plain text element holding the work list code, while ItemType is
	    	// the container for one detail.
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("ItemType")){
	    	// A new detail for each ItemType, so fields never carry over from the previous item.
	    	mCurrentWorkList = new WorkListDetail();
	    } else if (localName.equals("ServerId")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("ItemTypeCode")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("ItemTypeDescription")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Make")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Model")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("AisleBin")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Category")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("Quantity")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("SystemQuantity")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("TrackingType")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("DetailNotes")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    } else if (localName.equals("UPCs")){
	    	// A fresh list per UPCs element keeps one detail's UPCs out of the next.
	    	mCurrentUPCs = new ArrayList<WorkListDetailUPC>();
	    } else if (localName.equals("UPC")){
	    	mBuffer.setLength(0);
	    	mIsBuffering = true;
	    }
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("ErrorCode")){
			mIsBuffering = false;
            // ErrorCode is trimmed before parsing, so text such as " 0 " parses as 0.
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
		} else if (localName.equals("ErrorMessage")){
			mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
		} else if (localName.equals("InventoryLocation")){
			mIsBuffering = false;
			mPhysicalInventory.setInventoryLocation(mBuffer.toString());
		} else if (localName.equals("Code")){
			mIsBuffering = false;
			mPhysicalInventory.setPhysicalInventoryCode(mBuffer.toString());
		} else if (localName.equals("Notes")){
			mIsBuffering = false;
			mPhysicalInventory.setPhysicalInventoryNotes(mBuffer.toString());
		} else if (localName.equals("DateInventoried")){
			mIsBuffering = false;
			try {
				mPhysicalInventory.setDateInventoried(SQLiteUtils.toSQLiteCompatibleDateFromString(mBuffer.toString()));
			} catch (Exception e) {

			}
		} else if (localName.equals("WorkList")){
			mIsBuffering = false;
			mPhysicalInventory.setWorkListCode(mBuffer.toString());
		} else if (localName.equals("ItemType")){
			// Appended to the inventory's details list at the close of ItemType, after all its
			// fields and UPCs are set.
			mPhysicalInventory.getDetails().add(mCurrentWorkList);
		} else if (localName.equals("ServerId")){
			mIsBuffering = false;
			// The server id is not trimmed, so surrounding whitespace or empty text makes
			// Long.parseLong throw and stops the parse.
			mCurrentWorkList.setServerId(Long.parseLong(mBuffer.toString()));
		} else if (localName.equals("ItemTypeCode")){
			mIsBuffering = false;
			mCurrentWorkList.setCode(mBuffer.toString());
		} else if (localName.equals("ItemTypeDescription")){
			mIsBuffering = false;
			mCurrentWorkList.setDescription(mBuffer.toString());
		} else if (localName.equals("Make")){
			mIsBuffering = false;
			mCurrentWorkList.setMake(mBuffer.toString());
		} else if (localName.equals("Model")){
			mIsBuffering = false;
			mCurrentWorkList.setModel(mBuffer.toString());
		} else if (localName.equals("AisleBin")){
			mIsBuffering = false;
			mCurrentWorkList.setAisleBin(mBuffer.toString());
		} else if (localName.equals("Category")){
			mIsBuffering = false;
			mCurrentWorkList.setCategory(mBuffer.toString());
		} else if (localName.equals("Quantity")){
			mIsBuffering = false;
			// Quantities are floats, so "2.5" is kept as 2.5; Float.parseFloat ignores surrounding
			// whitespace, but empty text throws NumberFormatException.
			mCurrentWorkList.setQuantity(Float.parseFloat(mBuffer.toString()));
		} else if (localName.equals("SystemQuantity")){
			mIsBuffering = false;
			mCurrentWorkList.setSystemQuantity(Float.parseFloat(mBuffer.toString()));
		} else if (localName.equals("TrackingType")){
			mIsBuffering = false;
			// Unlike the quantities, this uses Integer.parseInt, which does not skip whitespace.
			mCurrentWorkList.setTrackingType(Integer.parseInt(mBuffer.toString()));
		} else if (localName.equals("DetailNotes")){
			mIsBuffering = false;
			mCurrentWorkList.setDetailNotes(mBuffer.toString());
		} else if (localName.equals("UPCs")){
			// The UPC entries inside this element have all been added by the time it closes.
			mCurrentWorkList.setUPCs(mCurrentUPCs);
		} else if (localName.equals("UPC")){
			mIsBuffering = false;
			// Each UPC text gets its own WorkListDetailUPC object, kept in document order.
			WorkListDetailUPC upc = new WorkListDetailUPC();
			upc.setUPC(mBuffer.toString());
			mCurrentUPCs.add(upc);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Chunks are appended because SAX may split one element's text across several calls.
		if (mIsBuffering) {
			mBuffer.append(ch, start, length);
		}
	}
}
