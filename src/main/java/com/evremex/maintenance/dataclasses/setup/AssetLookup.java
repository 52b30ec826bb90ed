/*
 * Holds one asset lookup row (code, name, property, unit and warranty date) and saves it through
 * the content resolver. write resets the shared batch pointer, builds one insert through getBatch,
 * applies it as a batch and, for a new object, takes the row id from the first result's URI.
 * delete removes the row by its id. getDescription returns the name, so the object can serve as a
 * code/description lookup item.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class AssetLookup extends BaseDataClass implements BaseLookupItem {
    protected String mCode;
    protected String mName;
    protected String mProperty;
    protected String mUnit;
    protected long mWarrantyExpirationDate;
    /**
     * Only held and exposed through its accessors; getBatch does not write it.
     */
    private long mSetupForeignKey;

    public AssetLookup() {
        mCode = "";
        mName = "";
        mProperty = "";
        mUnit = "";

        mSetupForeignKey = 0;
    }

    public AssetLookup(String code, String name, String property, String unit) {
        mCode = code;
        mName = name;
        mProperty = property;
        mUnit = unit;

        mSetupForeignKey = 0;
    }

    public String getCode() { return mCode; }

    public void setCode(String code) { mCode = code; }

    public String getName() { return mName; }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() { return getName(); }

    public String getProperty() {
        return mProperty;
    }

    public void setProperty(String property) {
        mProperty = property;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public long getSetupForeignKey() {
        return mSetupForeignKey;
    }

    public void setSetupForeignKey(long setupForeignKey) {
        mSetupForeignKey = setupForeignKey;
    }

    public long getWarrantyExpirationDate() {
        return mWarrantyExpirationDate;
    }

    public void setWarrantyExpirationDate(long warrantyExpirationDate) {
        mWarrantyExpirationDate = warrantyExpirationDate;
    }

    @Override
    public boolean delete(Context context) throws Exception {
        boolean retVal = false;
        // The selection is built from the id directly. Returns true when the provider reports at
        // least one row removed, and false for zero.
        int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_ASSETLOOKUP_URI, "_id = " + getId(), null);

        if (rawRetVal > 0)
            retVal = true;

        return retVal;
    }

    public void write(Context context) throws Exception {
        // Reset before getBatch so that the batch pointer, which builders in this package read as
        // a back-reference index, starts over for this batch.
        SQLiteUtils.resetBatchPointer();
        mOpsList = getBatch(context, null);
        ContentProviderResult[] res = context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);

        // getBatch always adds exactly one operation, so res[0] is this row's insert result. The
        // id is taken only for a new object (mId of 0) and is parsed from the last segment of the
        // returned URI.
        if ((mId == 0) && (res[0] != null) && (res[0].uri != null))
            mId = ContentUris.parseId(res[0].uri);
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
        mOpsList = new ArrayList<>();
        ContentValues values = new ContentValues();

        values.put("code", mCode);
        values.put("name", mName);
        values.put("prop", mProperty);
        values.put("unit", mUnit);
        values.put("warranty_date", mWarrantyExpirationDate);

        mOpsList.add(postToBatch(ManagerUris.CONTENT_ASSETLOOKUP_URI, values, backVal));

        return mOpsList;
    }
}
