/*
 * Represents one worklistdetail row, read and written through the app's content provider, together
 * with the worklistdetailupc rows that reference it through wld_id. The two static
 * getWorkListDetail lookups build the object from a cursor laid out by Projection, then fill mUPCs
 * from a second query. getBatch turns the detail and its children into one ordered operation list,
 * and write applies that list as a single batch. Parcel support copies every field and the UPC
 * children, so a detail can move between Android components with its codes attached.
 */
package com.evremex.maintenance.dataclasses.inventory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WorkListDetail extends BaseDataClass implements BaseLookupItem, Parcelable {

    /************************************************************************************************
     * Projection declarations
     ************************************************************************************************/
    public static final String[] Projection = {
            "worklistdetail._id",
            "worklistdetail.serverid",
            "worklistdetail.physinvid",
            "worklistdetail.code",
            "worklistdetail.description",
            "worklistdetail.aislebin",
            "worklistdetail.category",
            "worklistdetail.make",
            "worklistdetail.model",
            "worklistdetail.quantity",
            "worklistdetail.trackingtype",
            "worklistdetail.detailnotes",
            "worklistdetail.systemquantity",
    };

    /************************************************************************************************
     * Member variables
     ************************************************************************************************/
    private long mServerId;
    private long mPhysicalInventoryId;
    private String mCode;
    private String mDescription;
    private String mAisleBin;
    private String mCategory;
    private String mMake;
    private String mModel;
    /**
     * Starts at -1 so a detail made with the no-argument constructor shows an empty quantity in
     * getQuantityToDisplay until a count is set; rows loaded from a cursor overwrite it.
     */
    private float mQuantity = -1;
    private float mSystemQuantity;
    private int mTrackingType;
    private String mDetailNotes;
    /**
     * Initialised empty so the lookup methods and callers can add codes through getUPCs without a
     * null check.
     */
    private ArrayList<WorkListDetailUPC> mUPCs = new ArrayList<>();


    /************************************************************************************************
     * Constructors
     ************************************************************************************************/
    public WorkListDetail() {
        super();
    }

    /**
     * Builds a detail from the cursor's current row without moving the cursor; the caller must
     * already have positioned it, and a cursor still before its first row (position -1) is
     * rejected.
     */
    public WorkListDetail(Cursor cursor) throws Exception {

        if (cursor.getPosition() < 0) throw new Exception("Cannot initialize WorkListDetail. Cursor position not set.");

        // Indexes 0 to 12 follow Projection exactly, including systemquantity coming last even
        // though it sits next to quantity in the field list.
        int i = 0;
        mId = cursor.getLong(i++);
        mServerId = cursor.getLong(i++);
        mPhysicalInventoryId = cursor.getLong(i++);
        mCode = cursor.getString(i++);
        mDescription = cursor.getString(i++);
        mAisleBin = cursor.getString(i++);
        mCategory = cursor.getString(i++);
        mMake = cursor.getString(i++);
        mModel = cursor.getString(i++);
        mQuantity = cursor.getFloat(i++);
        mTrackingType = cursor.getInt(i++);
        mDetailNotes = cursor.getString(i++);
        mSystemQuantity = cursor.getFloat(i++);

        // Cursor rows carry no codes, so the list starts empty and getWorkListDetail fills it from
        // a separate query.
        mUPCs = new ArrayList<>();
    }

    /**
     * Loads the detail with the given _id and its codes, returning null when the query gives no
     * row or more than one row, so callers must check the result. Both cursors are closed in
     * finally whether the load succeeds or throws.
     */
    public static WorkListDetail getWorkListDetail(Context context,
                                                   long id) throws Exception {
        WorkListDetail workListDetail = null;
        Cursor cursor = null;
        Cursor upcCursor = null;

        try {

            cursor = context.getContentResolver().query(
                    ManagerUris.CONTENT_WORKLISTDETAIL_URI,
                    WorkListDetail.Projection,
                    BaseColumns._ID + " = " + id,
                    null,
                    null);

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {

                    workListDetail = new WorkListDetail(cursor);

                    //Load UPCs
                    String where = String.format(
                            "wld_id = " +
                                    workListDetail.getId());

                    // Codes are found by the parent's local _id in wld_id, the same link column
                    // that getBatch writes for the children.
                    upcCursor = context.getContentResolver().query(
                            ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                            WorkListDetailUPC.Projection,
                            where,
                            null,
                            null);

                    // The do-while reads the first row before it tests moveToNext, so it is
                    // entered only when at least one code row exists.
                    if (upcCursor != null && upcCursor.getCount() > 0) {

                        upcCursor.moveToFirst();
                        do {
                            WorkListDetailUPC upc = new WorkListDetailUPC(upcCursor);
                            workListDetail.getUPCs().add(upc);
                        } while (upcCursor.moveToNext());
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            if (upcCursor != null) {
                upcCursor.close();
            }
        }

        return workListDetail;
    }

    /**
     * Finds the detail whose aislebin equals location and whose code equals upc; as with the id
     * lookup, zero or several matches give null. The upc argument is matched against the code
     * column here, not against the child UPC table.
     */
    public static WorkListDetail getWorkListDetail(Context context,
                                                   String upc,
                                                   String location) throws Exception {
        WorkListDetail workListDetail = null;
        Cursor cursor = null;
        Cursor upcCursor = null;

        try {

            String where = "aislebin = ? AND " +
                    "code = ? ";

            cursor = context.getContentResolver().query(
                    ManagerUris.CONTENT_WORKLISTDETAIL_URI,
                    WorkListDetail.Projection,
                    where,
                    new String[]{
                            location,
                            upc
                    },
                    null);

            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {

                    workListDetail = new WorkListDetail(cursor);

                    //Load UPCs
                    String upcWhere = String.format(
                            "wld_id = " +
                                    workListDetail.getId());

                    upcCursor = context.getContentResolver().query(
                            ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                            WorkListDetailUPC.Projection,
                            upcWhere,
                            null,
                            null);

                    if (upcCursor != null && upcCursor.getCount() > 0) {
                        upcCursor.moveToFirst();
                        do {
                            WorkListDetailUPC workListDetailUPC = new WorkListDetailUPC(upcCursor);
                            workListDetail.getUPCs().add(workListDetailUPC);
                        } while (upcCursor.moveToNext());
                    }
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            if (upcCursor != null) {
                upcCursor.close();
            }
        }

        return workListDetail;
    }


    /************************************************************************************************
     * Get/Set Properties
     ************************************************************************************************/
    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        mServerId = serverId;
    }

    public long getPhysicalInventoryId() {
        return mPhysicalInventoryId;
    }

    public void setPhysicalInventoryId(long physicalInventoryId) {
        mPhysicalInventoryId = physicalInventoryId;
    }

    /**
     * Display getters turn null into an empty string for UI use; getCode and getDescription
     * further down return the raw value required by BaseLookupItem.
     */
    public String getCodeToDisplay() {
        return mCode == null ? "" : mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getDescriptionToDisplay() {
        return mDescription == null ? "" : mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getAisleBin() {
        return mAisleBin;
    }

    public String getAisleBinToDisplay() {
        return mAisleBin == null ? "" : mAisleBin;
    }

    public void setAisleBin(String aisleBin) {
        mAisleBin = aisleBin;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getCategoryToDisplay() {
        return mCategory == null ? "" : mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getMake() {
        return mMake;
    }

    public String getMakeToDisplay() {
        return mMake == null ? "" : mMake;
    }

    public void setMake(String make) {
        mMake = make;
    }

    public String getModel() {
        return mModel;
    }

    public String getModelToDisplay() {
        return mModel == null ? "" : mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public float getQuantity() {
        return mQuantity;
    }

    /**
     * Negative quantities, including the -1 default, display as empty text; otherwise the caller's
     * format sets the precision, e.g. 2.5 with pattern "0.00" gives "2.50".
     */
    public String getQuantityToDisplay(DecimalFormat decimalFormat) {
        return mQuantity < 0 ? ""
                : decimalFormat.format(mQuantity);
    }

    public void setQuantity(float quantity) {
        mQuantity = quantity;
    }

    public float getSystemQuantity() {
        return mSystemQuantity;
    }

    public void setSystemQuantity(float systemQuantity) { mSystemQuantity = systemQuantity;}

    public int getTrackingType() {
        return mTrackingType;
    }

    public void setTrackingType(int trackingType) {
        mTrackingType = trackingType;
    }

    public String getDetailNotes() {
        return mDetailNotes;
    }

    public void setDetailNotes(String detailNotes) {
        this.mDetailNotes = detailNotes;
    }

    public ArrayList<WorkListDetailUPC> getUPCs() {
        return mUPCs;
    }

    /**
     * Replaces the list reference itself; getBatch and writeToParcel iterate whatever list is set
     * here.
     */
    public void setUPCs(ArrayList<WorkListDetailUPC> mUPCs) {
        this.mUPCs = mUPCs;
    }


    /************************************************************************************************
     * Database actions
     ************************************************************************************************/
    @Override
    public boolean delete(Context context) throws Exception {

        // Deletes only the row with this object's _id and returns true when the provider reports
        // at least one row removed.
        return context.getContentResolver().delete(
                ManagerUris.CONTENT_WORKLISTDETAIL_URI,
                BaseColumns._ID + " = " + mId,
                null) > 0;
    }

    @Override
    public void write(Context context) throws Exception {

        //Reset the batch pointer
        SQLiteUtils.resetBatchPointer();
        // The reset comes before getBatch because getBatch reads the pointer right after queuing
        // this detail and hands it on to the children.
        mOpsList = getBatch(context, null);
        ContentProviderResult[] result =
                context.getContentResolver().applyBatch(
                        "com.evremex.maintenance.provider", mOpsList);

        // getBatch always queues the detail's own operation first, so result[0] belongs to it; a
        // new object (id 0) takes its id from the returned row URI, e.g. a URI ending in /57 gives
        // 57.
        if (mId == 0 && result[0] != null && result[0].uri != null) {
            mId = ContentUris.parseId(result[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context c, ContentValues assignOperation) throws Exception {

        // Rebuilds mOpsList on each call, so repeated calls do not stack operations.
        mOpsList = new ArrayList<>();

        ContentValues cv = new ContentValues();
        cv.put("serverid", mServerId);
        cv.put("physinvid", mPhysicalInventoryId);
        cv.put("code", mCode);
        cv.put("description", mDescription);
        cv.put("aislebin", mAisleBin);
        cv.put("category", mCategory);
        cv.put("make", mMake);
        cv.put("model", mModel);
        cv.put("quantity", mQuantity);
        cv.put("trackingtype", mTrackingType);
        cv.put("detailnotes", mDetailNotes);
        cv.put("systemquantity", mSystemQuantity);

        //Add workListDetail to the beginning of the operation list
        mOpsList.add(postToBatch(
                ManagerUris.CONTENT_WORKLISTDETAIL_URI,
                cv,
                assignOperation));

        //Using batch pointer for workListDetail,  batch the workListDetailUPCs...
        int batchPointer = SQLiteUtils.getBatchPointer();
        // This one ContentValues, holding wld_id set to the pointer, is handed to every child;
        // WorkListDetailUPC.getBatch uses it only when the child's own parent id is not positive.
        ContentValues cvBatch = new ContentValues();
        cvBatch.put("wld_id", batchPointer);

        ArrayList<String> upcList = new ArrayList<>();

        for (WorkListDetailUPC workListDetailUPC : mUPCs) {

            // Children are stamped with this detail's id before batching. For a saved detail, e.g.
            // id 12, each child writes wld_id 12 directly. For a new detail the id is still 0, so
            // the child falls back to cvBatch.
            workListDetailUPC.setWorkListDetailId(mId);
            // Codes are collected, nulls included, to be passed to the trailing delete operation.
            upcList.add(workListDetailUPC.getUPC());

            ArrayList<ContentProviderOperation> upcOps = workListDetailUPC.getBatch(c,
                    cvBatch);

            mOpsList.addAll(upcOps);
        }

        // Only an already saved detail gets the trailing deleteInBatch on worklistdetailupc keyed
        // by wld_id. It is queued after the child operations and receives the upc column and the
        // collected codes when there are any, otherwise null for both.
        if (mId > 0) {
            if (upcList.size() > 0) {

                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                        "wld_id",
                        "upc",
                        upcList.toArray(new String[0])));
            } else {
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_WORKLISTDETAILUPC_URI,
                        "wld_id",
                        null,
                        null));
            }
        }

        return mOpsList;
    }


    /************************************************************************************************
     * Extension functions
     ************************************************************************************************/
    public String buildXML() {
        // Serialises only server id, quantity and notes between the ItemType tag calls;
        // Float.toString gives forms such as "3.0" for 3 and "-1.0" for the unset default.
        XMLBuilder xmlBuilder = new XMLBuilder();

        xmlBuilder.addSingleTagWithNoInnerString("ItemType");

        //Add tags and values
        xmlBuilder.addTagToXMLWithValue("ServerId", Long.toString(mServerId));
        xmlBuilder.addTagToXMLWithValue("Quantity", Float.toString(mQuantity));
        xmlBuilder.addTagToXMLWithValue("DetailNotes", mDetailNotes);

        xmlBuilder.addEndTag("ItemType");

        return xmlBuilder.toString();
    }

    @Override
    public String getCode() {
        // Raw value, possibly null, for BaseLookupItem; use getCodeToDisplay for UI text.
        return mCode;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }


    /**********************************************************************************************
     * INTERFACE IMPLEMENTATION
     **********************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order must match the private Parcel constructor field for field. It differs from
        // Projection order (system quantity before tracking type), which works because only these
        // two methods share it.
        dest.writeLong(mId);
        dest.writeLong(mServerId);
        dest.writeLong(mPhysicalInventoryId);
        dest.writeString(mCode);
        dest.writeString(mDescription);
        dest.writeString(mAisleBin);
        dest.writeString(mCategory);
        dest.writeString(mMake);
        dest.writeString(mModel);
        dest.writeFloat(mQuantity);
        dest.writeFloat(mSystemQuantity);
        dest.writeInt(mTrackingType);
        dest.writeString(mDetailNotes);
        // Children go through WorkListDetailUPC's own parcel methods and are read back with its
        // CREATOR.
        dest.writeTypedList(mUPCs);
    }

    public static final Parcelable.Creator<WorkListDetail> CREATOR
            = new Parcelable.Creator<WorkListDetail>() {
        @Override
        public WorkListDetail createFromParcel(Parcel in) {
            return new WorkListDetail(in);
        }

        @Override
        public WorkListDetail[] newArray(int size) {
            return new WorkListDetail[size];
        }
    };

    private WorkListDetail(Parcel in) {

        mId = in.readLong();
        mServerId = in.readLong();
        mPhysicalInventoryId = in.readLong();
        mCode = in.readString();
        mDescription = in.readString();
        mAisleBin = in.readString();
        mCategory = in.readString();
        mMake = in.readString();
        mModel = in.readString();
        mQuantity = in.readFloat();
        mSystemQuantity = in.readFloat();
        mTrackingType = in.readInt();
        mDetailNotes = in.readString();

        // A fresh list is created because readTypedList fills the list it is given.
        mUPCs = new ArrayList<>();
        in.readTypedList(mUPCs, WorkListDetailUPC.CREATOR);
    }
}
