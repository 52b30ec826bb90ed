/*
 * Holds the signature record of a work order: the signer name, the sign date, a code and a synced
 * flag, with the image bytes kept in a separate "data" column that is loaded only on demand. The
 * cursor constructor reads rows in Projection order, where the blob length stands in for the blob,
 * so listing signatures never pulls image data. getSignature decodes the bytes fetched by getBytes
 * and caches both objects. write posts the metadata row and writeBytes posts only the image, so
 * the id must be set before writeBytes runs. getBatch queues the same metadata for a batch, and
 * buildXML renders it as XML.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class WorkOrderSignature extends BaseDataClass {
    /**
     * Join expression that pairs each signature row with its work order through signature.wo_id =
     * workorder._id.
     */
    public static final String SyncTable = "signature INNER JOIN workorder ON (workorder._id=signature.wo_id)";
    /**
     * Order matters: the cursor constructor reads these by index 0 to 5, and index 2 asks only for
     * the blob's length, not the blob.
     */
    public static final String[] Projection = new String[]{
            "_id",
            "signerName",
            "length(data)",
            "dateSigned",
            "syncedToVoyager",
            "code"
    };
    /**
     * Cached decoded image; null until getSignature decodes it or setSignature supplies it.
     */
    private Bitmap mSignature;
    private boolean mIsLocallyStored;
    private boolean mIsSyncedToVoyager;
    private boolean mIsFetching;

    private long mWorkOrderForeignKey;
    private long mSignatureCode;
    /**
     * Cached blob from the "data" column; null means it is not loaded yet or no row was found.
     */
    private byte[] mBytes;
    private String mSignerName;
    private long mDateSigned;

    /**
     * An empty signer name and a date of -1 make buildXML emit only the empty WorkOrderSignature
     * wrapper.
     */
    public WorkOrderSignature() {
        mSignatureCode = 0L;
        mBytes = null;
        mSignerName = "";
        mDateSigned = -1L;
    }

    public WorkOrderSignature(Cursor pCursor) {
        setId(pCursor.getLong(0));
        setSignerName(pCursor.getString(1));
        // A positive blob length marks the image as stored locally, without reading the blob
        // itself.
        setIsLocallyStored(pCursor.getLong(2) > 0L);
        setDateSigned(pCursor.getLong(3));
        setIsSyncedToVoyager(pCursor.getInt(4) > 0);
        setSignatureCode(pCursor.getLong(5));
    }

    /**
     * The work order id is put straight into the selection text, e.g. id 12 gives "wo_id = 12".
     */
    public static String getSelection(WorkOrder pWorkOrder) {
        return "wo_id = " + pWorkOrder.getId();
    }

    public boolean getIsLocallyStored() {
        return mIsLocallyStored;
    }

    public void setIsLocallyStored(boolean pIsLocallyStored) {
        mIsLocallyStored = pIsLocallyStored;
    }

    public boolean getIsSyncedToVoyager() {
        return mIsSyncedToVoyager;
    }

    public void setIsSyncedToVoyager(boolean pIsSyncedToVoyager) {
        mIsSyncedToVoyager = pIsSyncedToVoyager;
    }

    public boolean getIsFetching() {
        return mIsFetching;
    }

    public void setIsFetching(boolean pIsFetching) {
        mIsFetching = pIsFetching;
    }

    public long getSignatureCode() {
        return mSignatureCode;
    }

    public void setSignatureCode(long pSignatureCode) {
        mSignatureCode = pSignatureCode;
    }

    public String getSignerName() {
        return mSignerName;
    }

    public void setSignerName(String pSignerName) {
        mSignerName = pSignerName;
    }

    public long getDateSigned() {
        return mDateSigned;
    }

    public void setDateSigned(long pDateSigned) {
        mDateSigned = pDateSigned;
    }

    /**
     * Decodes only once. If getBytes finds no row, it returns null and leaves mSignature null, so
     * a later call queries again.
     */
    public Bitmap getSignature(Context pContext) throws Exception {
        if (mSignature == null) {
            getBytes(pContext);
            if (mBytes == null)
                return null;
            mSignature = BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length);
        }
        return mSignature;
    }

    public void setSignature(Bitmap pSignature) {
        mSignature = pSignature;
    }

    /**
     * Queries the provider only while mBytes is null. With no matching row, mBytes stays null and
     * null is returned. The cursor is closed in finally whether the query succeeds or throws, and
     * the catch rethrows the same exception.
     */
    public byte[] getBytes(Context pContext) throws Exception {
        Cursor aCursor = null;
        try {
            if (mBytes == null) {
                aCursor = pContext.getContentResolver().query(ManagerUris.CONTENT_SIGNATURE_URI, new String[]{"data"},
                        "_id = " + getId(),
                        null, null);
                if (aCursor != null && aCursor.getCount() > 0) {
                    aCursor.moveToFirst();
                    mBytes = aCursor.getBlob(0);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (aCursor != null) aCursor.close();
        }
        return mBytes;
    }

    /**
     * Clears only the byte cache; an already decoded mSignature stays cached until setSignature
     * replaces it.
     */
    public void resetBytes() {
        mBytes = null;
    }

    public long getWorkOrderForeignKey() {
        return mWorkOrderForeignKey;
    }

    public void setWorkOrderForeignKey(long pWorkOrderForeignKey) {
        mWorkOrderForeignKey = pWorkOrderForeignKey;
    }

    /**
     * Posts only the data column, so passing null clears the stored image while leaving the
     * metadata alone; delete relies on this.
     */
    public void writeBytes(Context pContext, byte[] pBytes) throws Exception {
        if (mId <= 0)
            throw new Exception("Cannot write bytes for unsaved signature entry");

        ContentValues aValues = new ContentValues();
        aValues.put("data", pBytes);
        if (!post(pContext, ManagerUris.CONTENT_SIGNATURE_URI, aValues)) {
            throw new Exception("Signature failed to post to database");
        }
    }

    /**
     * An unsynced signature loses its row, and the result says whether any row matched. A synced
     * one keeps its row: the flag and both caches are cleared, the metadata is rewritten, the
     * image is nulled, and the result is always true.
     */
    @Override
    public boolean delete(Context pContext) throws Exception {
        boolean aResult = false;

        if (!mIsSyncedToVoyager) {
            aResult = pContext.getContentResolver().delete(ManagerUris.CONTENT_SIGNATURE_URI,
                    "_id = " + getId(), null) > 0;
        } else {
            mIsSyncedToVoyager = false;
            mBytes = null;
            mSignature = null;
            // write runs before writeBytes so that mId is refreshed from the lookup, which
            // writeBytes then checks and targets.
            write(pContext);
            writeBytes(pContext, null);
            aResult = true;
        }
        return aResult;
    }

    @Override
    public void write(Context pContext) throws Exception {
        // mId is replaced by the id SQLiteUtils.getSignatureId finds for the work order key, so
        // the row post targets comes from that lookup, not from the id already held.
        mId = SQLiteUtils.getSignatureId(pContext, mWorkOrderForeignKey);
        ContentValues aValues = new ContentValues();
        aValues.put("code", mSignatureCode);
        aValues.put("wo_id", mWorkOrderForeignKey);
        aValues.put("signerName", mSignerName);
        aValues.put("dateSigned", mDateSigned);
        aValues.put("syncedToVoyager", mIsSyncedToVoyager);
        if (!post(pContext, ManagerUris.CONTENT_SIGNATURE_URI, aValues)) {
            throw new Exception("Signature failed to post to database");
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context pContext, ContentValues pBackReference) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();

        if (mId == 0 && mWorkOrderForeignKey > 0)
            mId = SQLiteUtils.getSignatureId(pContext, mWorkOrderForeignKey);

        ContentValues aValues = new ContentValues();
        aValues.put("code", mSignatureCode);
        aValues.put("signerName", mSignerName);
        aValues.put("dateSigned", mDateSigned);
        aValues.put("syncedToVoyager", mIsSyncedToVoyager);
        if (mWorkOrderForeignKey > 0) {
            aValues.put("wo_id", mWorkOrderForeignKey);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_SIGNATURE_URI, aValues, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_SIGNATURE_URI, aValues, pBackReference));
        }

        return mOpsList;
    }

    public String buildXML() {
        XMLBuilder aXML = new XMLBuilder();
        aXML.addSingleTagWithNoInnerString("WorkOrderSignature");

        // The Signature element is written only when both a signer name and a positive date are
        // present. Otherwise only the empty wrapper is written.
        if (!mSignerName.equals("") && mDateSigned > 0) {
            // Locale.US keeps the digits of the code ASCII, e.g. code 42 gives ID="42".
            aXML.addSingleTagWithInnerString("Signature", String.format(Locale.US, "ID=\"%d\"", mSignatureCode));
            aXML.addTagToXMLWithValue("SignerName", mSignerName);
            // The date is printed in UTC with a 12-hour clock and AM/PM, so 14:07:09 UTC prints
            // its time as 02:07:09 PM.
            SimpleDateFormat aDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
            aDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            aXML.addTagToXMLWithValue("DateSigned", aDateFormat.format(SQLiteUtils.toDate(mDateSigned)));
            aXML.addEndTag("Signature");
        }
        aXML.addEndTag("WorkOrderSignature");

        return aXML.toString();
    }
}
