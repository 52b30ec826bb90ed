/*
 * Loads one maintenance history row, together with its info rows and inspection failed step rows,
 * through the content resolver, and saves the whole set back as one batch of content provider
 * operations. getMaintenanceHistory reads the history row by id and builds the object with the
 * Cursor constructor. It then fills the two child lists in turn. write resets the batch pointer
 * kept in SQLiteUtils, calls getBatch to put the history operation first with the child operations
 * after it, applies the batch, and takes a new id from the first result. Child operations are tied
 * to the parent by the batch pointer that getBatch reads right after it adds the history
 * operation.
 */
package com.evremex.maintenance.dataclasses.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaintenanceHistory extends BaseDataClass implements Serializable {

    private static final long serialVersionUID = 4183752609264187049L;

    /**
     * Column order matters: the Cursor constructor reads these by index 0 to 8, so reordering or
     * inserting a column shifts every field it fills.
     */
    public static final String[] Projection = {
            "history._id",
            "history.asset_id",
            "history.serverid",
            "history.code",
            "history.datestart",
            "history.datepulled",
            "history.desc",
            "history.type",
            "history.typename",
    };

    //actual member variables
    private long mAssetId;
    /**
     * Not read by the Cursor constructor and not written by getBatch; it holds only what setUnitId
     * stores.
     */
    private long mUnitId;
    private long mServerId;
    private String mCode;
    private Date mDateStart;
    private Date mDatePulled;
    private String mDesc;
    private int mType;         //1 for an inspection, otherwise a work order
    private String mTypeName;

    //member objects
    private ArrayList<Info> mHistoryInfoArray;
    private ArrayList<InspectionFailedStep> mInspectionFailedSteps;

    /**
     * Both child lists start empty rather than null, so getBatch can loop over them and
     * getMaintenanceHistory can add to them straight away.
     */
    public MaintenanceHistory(){
        mHistoryInfoArray = new ArrayList<>();
        mInspectionFailedSteps = new ArrayList<>();
    }

    /**
     * The cursor must already sit on a row returned with Projection; a position of -1 means no
     * move was made yet, and the constructor throws. Stored long dates are turned back into Date
     * values through SQLiteUtils.toDate.
     */
    public MaintenanceHistory(Cursor cursor) throws Exception{
        this();

        if (cursor.getPosition() < 0){
            throw new Exception("Cannot create history record. Cursor position not set.");
        }

        mId = cursor.getLong(0);
        mAssetId = cursor.getLong(1);
        setServerId(cursor.getLong(2));
        mCode = cursor.getString(3);
        mDateStart = SQLiteUtils.toDate(cursor.getLong(4));
        mDatePulled = SQLiteUtils.toDate(cursor.getLong(5));
        mDesc = cursor.getString(6);
        mType = cursor.getInt(7);
        mTypeName = cursor.getString(8);
    }


    /**
     * Throws when the provider returns null or when the id matches zero rows or more than one row.
     * Info rows come sorted by name and failed steps by _id.
     */
    public static MaintenanceHistory getMaintenanceHistory(Context context, long id) throws Exception {

        Cursor historyCursor = null;
        Cursor infoCursor = null;
        Cursor inspectionFailedStepsCursor = null;
        MaintenanceHistory maintenanceHistory = null;

        try{
            //get history table row specific to the id passed in.
            historyCursor = context.getContentResolver().query(
                    ManagerUris.CONTENT_HISTORY_URI,
                    Projection,
                    "_id = " + id,
                    null,
                    null);

            // Exactly one row is required; for example, a count of 0 for an unknown id raises the
            // exception and the message carries the count.
            if (historyCursor == null || historyCursor.getCount() != 1){
                throw new Exception("There should only exist on history item of type id. Current count: " + (historyCursor == null ? "null" : historyCursor.getCount()));
            }

            historyCursor.moveToFirst();

            maintenanceHistory = new MaintenanceHistory(historyCursor);

            //get info table rows belonging to this history
            String where2 = String.format("history_id = " + maintenanceHistory.getId());
            infoCursor = context.getContentResolver().query(
                    ManagerUris.CONTENT_INFO_URI,
                    Info.Projection,
                    where2,
                    null,
                    "name asc");

            Info info;
            // moveToFirst returns false on an empty cursor, so a history with no info rows keeps
            // an empty list.
            if (infoCursor != null && infoCursor.moveToFirst()) {
                do {
                    info = new Info(infoCursor);
                    maintenanceHistory.getInfo().add(info);
                } while (infoCursor.moveToNext());
            }

            String where3 = String.format("history_id = " + maintenanceHistory.getId());
            inspectionFailedStepsCursor = context.getContentResolver().query(
                    ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI,
                    InspectionFailedStep.Projection,
                    where3,
                    null,
                    "_id asc");

            if (inspectionFailedStepsCursor.getCount() > 0) {
                inspectionFailedStepsCursor.moveToFirst();
                do {
                    InspectionFailedStep inspectionFailedStep = new InspectionFailedStep(inspectionFailedStepsCursor);
                    maintenanceHistory.getInspectionFailedSteps().add(inspectionFailedStep);
                } while (inspectionFailedStepsCursor.moveToNext());
            }

            return maintenanceHistory;
        }finally{
            if (historyCursor != null && !historyCursor.isClosed()){
                historyCursor.close();
            }

            if(infoCursor != null && !infoCursor.isClosed()){
                infoCursor.close();
            }

            if (inspectionFailedStepsCursor != null && !inspectionFailedStepsCursor.isClosed()) {
                inspectionFailedStepsCursor.close();
            }
        }
    }

    public long getAssetId() {
        return mAssetId;
    }

    public void setAssetId(long assetId) {
        this.mAssetId = assetId;
    }

    public long getUnitId() {
        return mUnitId;
    }

    public void setUnitId(long unitId) {
        this.mUnitId = unitId;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        this.mServerId = serverId;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public Date getDateStart() {
        return mDateStart;
    }

    public void setDateStart(Date dateStart) {
        this.mDateStart = dateStart;
    }

    public Date getDatePulled() {
        return mDatePulled;
    }

    public void setDatePulled(Date datePulled) {
        this.mDatePulled = datePulled;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public void setTypeName(String typeName) {
        mTypeName = typeName;
    }
    /**
     * Only a type of exactly 1 reads as an inspection; any other value, such as 0 or 2, gives the
     * work order string.
     */
    public String getLocalizedTypeName(Context context) {
        if (mType != 1){
            return context.getString(R.string.work_order);
        } else{
            return context.getString(R.string.inspection);
        }
    }
    public ArrayList<Info> getInfo() {
        return mHistoryInfoArray;
    }

    public void setInfo(ArrayList<Info> info) {
        mHistoryInfoArray = info;
    }

    public ArrayList<InspectionFailedStep> getInspectionFailedSteps() {
        return mInspectionFailedSteps;
    }

    public void setInspectionFailedSteps(ArrayList<InspectionFailedStep> inspectionFailedSteps) {
        this.mInspectionFailedSteps = inspectionFailedSteps;
    }

    @Override
    public boolean delete(Context context) throws Exception{
        // Returns true when the provider reports at least one deleted row for this history's _id.
        return (context.getContentResolver().delete(ManagerUris.CONTENT_HISTORY_URI, "_id = " + getId(), null) > 0);
    }

    @Override
    public void write(Context context) throws Exception {

        // getBatch reads the static batch pointer in SQLiteUtils to link child operations to the
        // history operation, so the pointer is reset here before the batch is built.
        SQLiteUtils.resetBatchPointer();

        mOpsList = getBatch(context, null);
        ContentProviderResult[] results = context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);

        // The history operation is always the first entry that getBatch adds, so results[0]
        // belongs to it. The id is taken from its uri only when mId is still 0, that is, when the
        // lookup in getBatch found no existing row.
        if (mId == 0 && results[0] != null && results[0].uri != null) {
            mId = ContentUris.parseId(results[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues operationValues) throws Exception {

        // A new list on each call, so calling getBatch twice does not append duplicate operations.
        mOpsList = new ArrayList<>();

        // A record with no local id but with an asset looks up an existing row by type, server id
        // and asset id, so saving it again reuses that row's id. When the asset id is 0 the lookup
        // is skipped.
        if ( mId == 0 && mAssetId != 0 ) {
            mId = SQLiteUtils.getHistoryId(context, mType, mServerId, mAssetId);
        }

        ContentValues values = new ContentValues();
        values.put("code", mCode);
        values.put("asset_id", mAssetId);
        values.put("serverid", mServerId);
        values.put("datestart", SQLiteUtils.toSQLiteCompatibleDate(mDateStart));
        values.put("datepulled", SQLiteUtils.toSQLiteCompatibleDate(mDatePulled));
        values.put("desc", mDesc);
        values.put("type", mType);
        values.put("typename", mTypeName);

        mOpsList.add(postToBatch(ManagerUris.CONTENT_HISTORY_URI, values, operationValues));

        // Read after the history operation has been added, then passed to every child getBatch
        // under history_id so each child can refer back to that operation within the batch.
        int parentHistoryPointerIndex = SQLiteUtils.getBatchPointer();
        ContentValues infoValues = new ContentValues();
        infoValues.put("history_id", parentHistoryPointerIndex);

        // Collects the name of every info row held in memory, for the closing delete on the info
        // table.
        ArrayList<String> keep = new ArrayList<>();
        for(Info info : mHistoryInfoArray){
            info.setHistoryId(mId);
            keep.add(info.getName());

            List<ContentProviderOperation> opsList = info.getBatch(context, infoValues);
            mOpsList.addAll(opsList);
        }

        // Failed steps get this history's id, and the server id as their inspection id. Their
        // names are not added to keep, so the closing delete covers only info rows.
        for(InspectionFailedStep step : mInspectionFailedSteps) {
            step.setHistoryId(mId);
            step.setInspectionId(mServerId);

            List<ContentProviderOperation> opsList = step.getBatch(context, infoValues);
            mOpsList.addAll(opsList);
        }

        // Only a history with a local id appends a deleteInBatch on the info table keyed by
        // history_id. It passes the kept names when there are any, and no name filter when the
        // list is empty.
        if ( mId > 0 ) {
            if ( keep.size() > 0 ){
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_INFO_URI, "history_id", "name", keep.toArray(new String[0])));
            } else {
                mOpsList.add(deleteInBatch(ManagerUris.CONTENT_INFO_URI, "history_id", null, null));
            }
        }

        return mOpsList;
    }
}
