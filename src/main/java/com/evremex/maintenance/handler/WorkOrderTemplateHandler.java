/*
 * Builds one WorkOrder from an XML template reply, plus its error code and message, using SAX
 * callbacks. A WorkOrder element creates the order, and each Item or TimeLog element creates a
 * record that is marked updated and filled from its child elements. At the closing tag that record
 * is appended to the order's material or labor list. Every captured text element shares one
 * buffer: startElement clears it and turns capture on, characters appends while capture is on, and
 * endElement turns capture off and stores or parses the text. The getters are read once parsing
 * ends.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.workorder.Item;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderTemplateHandler extends DefaultHandler {

    private int mErrorCode;
    private String mErrorMessage;

    /**
     * Holds the text of whichever captured element is open; it is cleared at each captured start
     * tag, so values never run together.
     */
    private StringBuffer mBuffer = new StringBuffer();
    private boolean mIsBuffering = false;

    // Work Order
    private WorkOrder mWorkOrder;

    // Labor
    private TimeLog mCurrentTimeLog;

    // Material
    private Item mCurrentItem;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public WorkOrder getWorkOrder() {
        return mWorkOrder;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if (localName.equals("ErrorCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("ErrorMessage")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("WorkOrder")) {
            // A second WorkOrder element would replace the first, so getWorkOrder returns the last
            // one parsed, or null if none appeared.
            mWorkOrder = new WorkOrder();
        // Work Order Information
        } else if (localName.equals("PropertyCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("Asset")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("Category")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("SubCategory")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("Priority")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("BriefDesc")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("ProblemDesc")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        // Material
        } else if (localName.equals("Item")) {
            // The Item is built here but only added to the material list at its end tag, after its
            // child elements have filled it.
            mCurrentItem = new Item();
            mCurrentItem.setIsUpdated("Yes");
        } else if (localName.equals("ItemTypeCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("InvLocationCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("ItemTypeDesc")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("Quantity")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        // Labor
        } else if (localName.equals("TimeLog")) {
            mCurrentTimeLog = new TimeLog();
            mCurrentTimeLog.setIsUpdated("Yes");
        } else if (localName.equals("EmployeeId")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        } else if (localName.equals("EmployeeCode")) {
            mBuffer.setLength(0);
            mIsBuffering = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Only the error fields are trimmed. The work order, item and time log values below keep
        // any surrounding whitespace.
        if (localName.equals("ErrorCode")) {
            mIsBuffering = false;
            mErrorCode = Integer.parseInt(mBuffer.toString().trim());
        } else if (localName.equals("ErrorMessage")) {
            mIsBuffering = false;
            mErrorMessage = mBuffer.toString().trim();
        } else if (localName.equals("PropertyCode")) {
            mIsBuffering = false;
            // The information fields dereference mWorkOrder, so these elements must follow a
            // WorkOrder start tag or a NullPointerException is thrown.
            mWorkOrder.getWorkOrderInformation().setPropertyCodeNew(mBuffer.toString());
        } else if (localName.equals("Asset")) {
            mIsBuffering = false;
            mWorkOrder.getWorkOrderInformation().setAssetNew(mBuffer.toString());
        } else if (localName.equals("Category")) {
            mIsBuffering = false;
            mWorkOrder.getWorkOrderInformation().setCategoryNew(mBuffer.toString());
        } else if (localName.equals("SubCategory")) {
            mIsBuffering = false;
            mWorkOrder.getWorkOrderInformation().setSubCategoryNew(mBuffer.toString());
        } else if (localName.equals("Priority")) {
            mIsBuffering = false;
            mWorkOrder.getWorkOrderInformation().setPriorityNew(mBuffer.toString());
        } else if (localName.equals("BriefDesc")) {
            mIsBuffering = false;
            mWorkOrder.getWorkOrderInformation().setBriefDescNew(mBuffer.toString());
        } else if (localName.equals("ProblemDesc")) {
            mIsBuffering = false;
            mWorkOrder.getWorkOrderInformation().setProblemDescNew(mBuffer.toString());
        } else if (localName.equals("Item")) {
            // Closing an Item adds mCurrentItem to the list. Its ItemTypeCode, InvLocationCode,
            // ItemTypeDesc and Quantity children must appear inside an Item, because they write to
            // mCurrentItem.
            mWorkOrder.getWorkOrderMaterial().getItems().add(mCurrentItem);
        } else if (localName.equals("ItemTypeCode")) {
            mIsBuffering = false;
            mCurrentItem.setItemTypeCodeNew(mBuffer.toString());
        } else if (localName.equals("InvLocationCode")) {
            mIsBuffering = false;
            mCurrentItem.setInvLocationCodeNew(mBuffer.toString());
        } else if (localName.equals("ItemTypeDesc")) {
            mIsBuffering = false;
            mCurrentItem.setItemTypeDescNew(mBuffer.toString());
        } else if (localName.equals("Quantity")) {
            mIsBuffering = false;
            // Float.parseFloat accepts surrounding whitespace, such as " 2.5 " giving 2.5. Empty
            // or non-numeric text throws NumberFormatException.
            mCurrentItem.setQuantityNew(Float.parseFloat(mBuffer.toString()));
        } else if (localName.equals("TimeLog")) {
            mWorkOrder.getWorkOrderLabor().getTimeLogs().add(mCurrentTimeLog);
        } else if (localName.equals("EmployeeId")) {
            mIsBuffering = false;
            // Long.parseLong does not trim, so " 42" throws NumberFormatException while "42" gives
            // 42.
            mCurrentTimeLog.setEmployeeIdNew(Long.parseLong(mBuffer.toString()));
        } else if (localName.equals("EmployeeCode")) {
            mIsBuffering = false;
            // Unlike the other fields, the employee code goes through setEmployeeCode rather than
            // a ...New setter.
            mCurrentTimeLog.setEmployeeCode(mBuffer.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside captured elements, such as whitespace between tags, is dropped because
        // capture is off there.
        if (mIsBuffering) {
            mBuffer.append(ch, start, length);
        }
    }
}
