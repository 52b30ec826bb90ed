/*
 * Represents a purchase-order receipt and its transaction detail lines, which it loads from a
 * content provider, saves as one batch of provider operations, and renders as XML. getPOReceive
 * reads the receipt row by id through Projection, then loads each detail by id through
 * TransactionDetail. write resets the shared SQLiteUtils batch pointer, builds the operations with
 * getBatch, and applies them in one applyBatch call. getBatch adds the receipt row operation
 * first, then each detail's operations with back-reference values tied to the receipt's batch
 * position. For an already saved receipt it also adds a detail delete keyed by receiveid.
 */
package com.evremex.maintenance.dataclasses.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class POReceive extends BaseDataClass {

    /**
     * The column order fixes the indexes that the Cursor constructor reads, so reordering entries
     * here means changing the getLong/getString/getInt indexes there too.
     */
    public static final String[] Projection = new String[] {
        "receives._id",           // 0
        "receives.poid",          // 1
        "receives.invlocation",   // 2
        "receives.receivedate",   // 3
        "receives.guid",          // 4
        "receives.status",        // 5
        "receives.errormsg"       // 6
    };

    private long    mPOId;
    private String  mInvLocation;
    private long    mDateReceived;
    private String  mGUID;
    private int     mStatus;
    private String  mErrorMessage;

    private ArrayList<TransactionDetail> mDetailsList;

    public POReceive() {
        mDetailsList = new ArrayList<TransactionDetail>();
    }

    public POReceive(Cursor rs) throws Exception {
        // A cursor that has not been moved yet sits at position -1, so this rejects it before any
        // column is read.
        if (rs.getPosition() < 0) throw new Exception("Cannot initialize POReceive. Cursor position not set.");
        mId                 = rs.getLong(0);
        mPOId               = rs.getLong(1);
        mInvLocation        = rs.getString(2);
        mDateReceived       = rs.getLong(3);
        mGUID               = rs.getString(4);
        mStatus             = rs.getInt(5);
        mErrorMessage       = rs.getString(6);

        // The list starts empty; getPOReceive fills it after building the receipt.
        mDetailsList = new ArrayList<TransactionDetail>();
    }

    public static POReceive getPOReceive(Context context, long ID) throws Exception {
        POReceive poReceive = null;
        Cursor rs_poReceive = null;
        Cursor rs_details   = null;

        try {
            rs_poReceive = context.getContentResolver().query(
                    ManagerUris.CONTENT_PORECEIVE_URI, Projection,
                    "_id = " + ID, null, null);

            // Exactly one matching row is required; a null cursor, no rows or several rows all go
            // to the else branch and throw.
            if (rs_poReceive != null && rs_poReceive.getCount() == 1 && rs_poReceive.moveToFirst()) {
                poReceive = new POReceive(rs_poReceive);
                rs_details = context.getContentResolver().query(
                        ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, new String[] {"_id" },
                        "receiveid = " + ID, null, null);

                if (rs_details != null && rs_details.getCount() > 0 && rs_details.moveToFirst()) {
                    do {
                        // Only ids are queried above; each detail is loaded in full by
                        // TransactionDetail.getTransactionDetail.
                        TransactionDetail detail = TransactionDetail.getTransactionDetail(context, rs_details.getLong(0));
                        poReceive.getDetails().add(detail);
                    } while (rs_details.moveToNext());
                }
            } else {
                throw new Exception("Cannot get POReceive");
            }

        } catch (Exception e) {
            // The exception is rethrown unchanged; the finally block still closes whichever
            // cursors were opened.
            throw e;
        } finally {
            if (rs_poReceive != null) rs_poReceive.close();
            if (rs_details != null) rs_details.close();
        }
        return poReceive;
    }

    public long getPOId() {
        return mPOId;
    }

    public void setPOId(long POId) {
        mPOId = POId;
    }

    public String getInventoryLocation() {
        return mInvLocation;
    }

    public void setInventoryLocation(String invLocation) {
        mInvLocation = invLocation;
    }

    public long getReceiveDate() { return mDateReceived;}

    public String getReceiveDateToDisplay(DateFormat dateFormat) {
        return SQLiteUtils.toFormattedDate(mDateReceived, dateFormat);
    }

    public void setReceiveDate(long dateReceived) { mDateReceived = dateReceived; }

    public String getGUID() {
        // Callers get an empty string instead of null, though getBatch and buildXML use the raw
        // field.
        return mGUID == null ? "" : mGUID;
    }

    public void setGUID(String GUID) {
        mGUID = GUID;
    }

    public void setRandomGUID() {
        mGUID = UUID.randomUUID().toString();
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errMessage) {
        mErrorMessage = errMessage;
    }

    public ArrayList<TransactionDetail> getDetails() {
        return mDetailsList;
    }

    public void setDetails(ArrayList<TransactionDetail> details) {
        mDetailsList = details;
    }

    @Override
    public boolean delete(Context context) throws Exception {
        // Only the receipt row matching mId is targeted by this call; the result is true when the
        // provider reports at least one row removed.
        int rowsDeleted =  context.getContentResolver().delete(
                ManagerUris.CONTENT_PORECEIVE_URI, "_id = " + mId, null );

        return rowsDeleted > 0;
    }

    @Override
    public void write(Context context) throws Exception {
        ContentProviderResult[] results;

        // Reset first so that the pointer values read during getBatch count from the start of this
        // batch, which the detail back-references rely on.
        SQLiteUtils.resetBatchPointer();
        mOpsList = getBatch(context, null);

        results = context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
        // Only a record with id 0 takes its id from results[0], the receipt operation that
        // getBatch always adds first.
        if (mId == 0 && results[0] != null && results[0].uri != null) {
            mId = ContentUris.parseId(results[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backRef) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();

        // A new record gets a fresh GUID each time getBatch runs while mId is still 0, so two
        // calls before write produce two different GUIDs.
        if (mId == 0) setRandomGUID();

        ContentValues cv = new ContentValues();
        cv.put("poid", mPOId);
        cv.put("invlocation", mInvLocation);
        cv.put("receivedate", mDateReceived);
        cv.put("guid", mGUID);
        cv.put("status", mStatus);
        cv.put("errormsg", mErrorMessage);

        mOpsList.add(postToBatch(ManagerUris.CONTENT_PORECEIVE_URI, cv, backRef));
        // The pointer is read right after the receipt operation is added, and poReceiveCV carries
        // it under receiveid into each detail's getBatch as its back-reference values.
        int batchRef = SQLiteUtils.getBatchPointer();

        ArrayList<String> types = new ArrayList<String>();
        ContentValues poReceiveCV = new ContentValues();
        poReceiveCV.put("receiveid", batchRef);
        for(TransactionDetail td : mDetailsList) {
            // For a new receipt mId is still 0 here; its real id is known only after applyBatch
            // returns.
            td.setReceiveId(mId);
            types.add(td.getItemTypeCode());
            mOpsList.addAll(td.getBatch(context, poReceiveCV));
        }

        //Delete items where the part was removed or if all items removed.
        if (mId > 0) {
            // types holds one code per detail, duplicates included, and is passed as the item type
            // values of the delete; with no details the delete is given null for the column and
            // values.
            if (types.size() > 0) {
                mOpsList.add(deleteInBatch( ManagerUris.CONTENT_TRANSACTIONDETAIL_URI,
                        "receiveid", "itemtype", types.toArray(new String[0])));
            } else {
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, "receiveid", null, null));
            }
        }

        return mOpsList;
    }

    /**
     * Writes the receipt fields, then an ItemTypes element holding each detail's own XML inserted
     * raw in list order; RecordId is 0 for a receipt that has not been written.
     */
    public String buildXML() {
        XMLBuilder sb = new XMLBuilder();
        sb.addSingleTagWithNoInnerString("PurchaseOrderReceive");
            sb.addTagToXMLWithValue("GUID", mGUID);
            sb.addTagToXMLWithValue("POId", Long.toString(mPOId));
            sb.addTagToXMLWithValue("InvLocation", mInvLocation);
            sb.addTagToXMLWithValue("ReceiveDate", SQLiteUtils.toFormattedDateTime(mDateReceived));
            sb.addTagToXMLWithValue("RecordId", Long.toString(mId));
            sb.addSingleTagWithNoInnerString("ItemTypes");
                for (int i = 0; i < mDetailsList.size(); i++) {
                    TransactionDetail transactionDetail = mDetailsList.get(i);
                    sb.addSingleRawValue(transactionDetail.buildXML());
                }
            sb.addEndTag("ItemTypes");
        sb.addEndTag("PurchaseOrderReceive");
        return sb.toString();
    }
}
