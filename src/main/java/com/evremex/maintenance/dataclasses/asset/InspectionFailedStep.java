/*
 * Maps one row of the failed inspection steps table: the step text, its rating and an observation,
 * tied to an inspection and optionally to a history entry. The Cursor constructor reads Projection
 * columns by position. write applies the one operation built by getBatch and takes a new id from
 * the result. getBatch first tries to reuse an existing row matched by step text and history id.
 */
package com.evremex.maintenance.dataclasses.asset;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionFailedStep extends BaseDataClass implements Serializable {

    private static final long serialVersionUID = -1870539917740365126L;

    private long mInspectionId;
    private long mHistoryId;
    private String mStep;
    private String mRating;
    private String mObservation;

    public InspectionFailedStep() {}

    /**
     * Requires the cursor to be on a row. Columns come in Projection order: id, inspection id,
     * history id, step, rating, observation.
     */
    public InspectionFailedStep(Cursor cursor) throws Exception {
        if (cursor.getPosition() < 0) throw new Exception("");
        mId = cursor.getLong(0);
        mInspectionId = cursor.getLong(1);
        mHistoryId = cursor.getLong(2);
        mStep = cursor.getString(3);
        mRating = cursor.getString(4);
        mObservation = cursor.getString(5);
    }

    public static final String[] Projection = new String[] {
            "InspectionFailedSteps._id",
            "InspectionFailedSteps.inspection_id",
            "InspectionFailedSteps.history_id",
            "InspectionFailedSteps.step",
            "InspectionFailedSteps.rating",
            "InspectionFailedSteps.observation",
    };



    public long getInspectionId() {
        return mInspectionId;
    }
    public void setInspectionId(long assetId) {
        this.mInspectionId = assetId;
    }

    public void setHistoryId(long mHistoryId){this.mHistoryId = mHistoryId;}
    public long getHistoryId() {
        return mHistoryId;
    }



    public String getStep() {
        return mStep;
    }
    public void setStep(String fileName) {
        this.mStep = fileName;
    }



    public String getRating() {
        return mRating;
    }
    public void setRating(String type) {
        this.mRating = type;
    }



    public String getObservation() {
        return mObservation;
    }
    public void setObservation(String observation) {
        this.mObservation = observation;
    }



    @Override
    public boolean delete(Context context) throws Exception {
        ContentResolver r = context.getContentResolver();
        // True when at least one row with this id was removed.
        return r.delete(ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, BaseColumns._ID + " = " + getId(), null) > 0;
    }

    @Override
    public void write(Context context) throws  Exception {
        SQLiteUtils.resetBatchPointer();
        mOpsList = getBatch(context, null);
        ContentResolver cr = context.getContentResolver();
        ContentProviderResult[] r = cr.applyBatch("com.evremex.maintenance.provider", mOpsList);
        // Skipped when getBatch already found an existing row, because mId is then nonzero.
        if (mId == 0 && r[0] != null && r[0].uri != null) {
            mId = ContentUris.parseId(r[0].uri);
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues parentVals) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();
        // A stored row is only looked for when there is a history id. A step recorded under
        // history 5 with the same step text reuses that row's id; without a history id, every
        // write of an unsaved step builds a new insert.
        if (mId == 0 && mHistoryId > 0){
            mId = SQLiteUtils.getInspectionFailedStepId(context,mStep,mHistoryId);
        }
        ContentValues Step = new ContentValues();
        // inspection_id is always written, even when it is 0.
        Step.put("inspection_id", mInspectionId);
        Step.put("step", mStep);
        Step.put("rating", mRating);
        Step.put("observation", mObservation);

        // With a positive history id, history_id is stored and no parent values are passed.
        // Otherwise the caller's parentVals go to postToBatch.
        if (mHistoryId > 0) {
            Step.put("history_id",mHistoryId);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, Step, null));
        } else
            mOpsList.add(postToBatch(ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, Step, parentVals));
        return mOpsList;
    }
}
