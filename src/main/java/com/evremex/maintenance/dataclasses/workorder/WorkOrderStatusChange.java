/*
 * Records one status change of a work order, made of a status, a reason and a UTC timestamp, and
 * stores it through the content provider. The cursor constructor reads columns in Projection order
 * and needs a positioned cursor. write applies the single insert built by getBatch, and for a new
 * object it takes the id from the returned URI. buildXML always emits all three child tags and
 * self-closes any whose value is null.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class WorkOrderStatusChange extends BaseDataClass implements Serializable {
    /**
     * The cursor constructor reads these by index 0 to 4, so the column order must not change.
     */
    public static final String[] Projection = new String[]{
            "workorderstatuschange._id",
            "workorderstatuschange.wo_id",
            "workorderstatuschange.statusValue",
            "workorderstatuschange.reasonValue",
            "workorderstatuschange.utcTimestamp"
    };
    /**
     * Work order id; at 0 or below, getBatch links the row through the back-reference instead.
     */
    private long mWO;
    private String mStatus;
    private String mReason;
    private Date mUTCTimestamp;

    public WorkOrderStatusChange() {

    }

    public WorkOrderStatusChange(long pWO, String pStatus, String pReason, Date pUTC) {

        mWO = pWO;
        mStatus = pStatus;
        mReason = pReason;
        mUTCTimestamp = pUTC;
    }

    public WorkOrderStatusChange(Cursor pCursor) throws Exception {
        // getPosition is -1 before the first move, so an unpositioned cursor is rejected instead
        // of being read.
        if (pCursor.getPosition() >= 0) {
            mId = pCursor.getLong(0);
            mWO = pCursor.getLong(1);
            mStatus = pCursor.getString(2);
            mReason = pCursor.getString(3);
            // The stored long is turned back into a Date by SQLiteUtils.toDate. getBatch writes it
            // with SQLiteUtils.toSQLiteCompatibleDate.
            mUTCTimestamp = SQLiteUtils.toDate(pCursor.getLong(4));
        } else {
            throw new Exception("Cannot create WorkOrderStatusChange. Cursor position not set.");
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String pStatus) {
        mStatus = pStatus;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String pReason) {
        mReason = pReason;
    }

    public Date getUTCTimestamp() {
        return mUTCTimestamp;
    }

    public void setUTCTimestamp(Date pUTCTimestamp) {
        mUTCTimestamp = pUTCTimestamp;
    }

    @Override
    public boolean delete(Context pContext) throws Exception {
        // Deletes by mId; an unsaved object with mId 0 normally matches nothing and returns false.
        return pContext.getContentResolver().delete(ManagerUris.CONTENT_STATUS_CHANGE_URI,
                "_id = " + mId,
                null) > 0;
    }

    @Override
    public void write(Context pContext) throws Exception {
        // The shared SQLiteUtils batch pointer is reset because this batch is applied on its own.
        SQLiteUtils.resetBatchPointer();
        mOpsList = getBatch(pContext, null);
        // applyBatch returns results in operation order, so aResult[0] belongs to the single
        // insert.
        ContentProviderResult[] aResult = pContext.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
        // Only a new object takes its id from the insert result. parseId reads the last URI
        // segment, e.g. ".../17" gives 17.
        if (mId == 0L) {
            if (aResult[0] != null && aResult[0].uri != null) {
                mId = ContentUris.parseId(aResult[0].uri);
            }
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context pContext, ContentValues pBackReference) throws Exception {
        // mOpsList is rebuilt on every call, so it always holds exactly one insert.
        mOpsList = new ArrayList<ContentProviderOperation>();

        ContentValues aValues = new ContentValues();
        aValues.put("wo_id", mWO);
        aValues.put("utcTimestamp", SQLiteUtils.toSQLiteCompatibleDate(mUTCTimestamp));
        aValues.put("statusValue", mStatus);
        aValues.put("reasonValue", mReason);

        // For example, mWO 12 stores wo_id 12 directly, while mWO 0 leaves wo_id to the values in
        // pBackReference.
        if (mWO > 0) {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_STATUS_CHANGE_URI, aValues, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_STATUS_CHANGE_URI, aValues, pBackReference));
        }
        return mOpsList;
    }

    public String buildXML() {
        XMLBuilder aXML = new XMLBuilder();
        aXML.addSingleTagWithNoInnerString("StatusChange");

        //We need to add these tags, either with date, or self-close
        if (mUTCTimestamp != null) {
            // The timestamp is printed using the shared Common.StatusDateTimeFormat pattern.
            aXML.addTagToXMLWithValue("UTCTimestamp", Common.StatusDateTimeFormat.format(mUTCTimestamp).toString());
        } else {
            aXML.addSelfClosedTag("UTCTimestamp");
        }
        //Use same logic for StatusValue
        if (mStatus != null)
            aXML.addTagToXMLWithValue("StatusValue", mStatus);
        else
            aXML.addSelfClosedTag("StatusValue");

        //Use same logic for ReasonValue
        if (mReason != null)
            aXML.addTagToXMLWithValue("ReasonValue", mReason);
        else
            aXML.addSelfClosedTag("ReasonValue");

        aXML.addEndTag("StatusChange");

        return aXML.toString();
    }
}
