/*
 * Groups several note texts under one property code and turns them into batched inserts, one row
 * per text. getBatch calls postNote for each value, which advances the shared batch pointer and
 * builds an insert carrying the caller's back references. write does nothing, and delete removes a
 * row by the id this object holds.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class Note extends BaseDataClass {

    private ArrayList<String> mValues;
    private String mPropertyCode;
    private long mSetupForeignKey;

    public Note(String propertyCode) {
        mPropertyCode = propertyCode;
        mValues = new ArrayList<String>();

        mSetupForeignKey = 0;
    }

    public String getPropertyCode() { return mPropertyCode; }

    public void setPropertyCode(String propertyCode) { mPropertyCode = propertyCode; }

    public ArrayList<String> getValues() {
        return mValues;
    }

    /**
     * Replaces the whole list, so later addValueToProperty calls append to the list object the
     * caller passed in.
     */
    public void setNotes (ArrayList<String> values) {
        mValues = values;
    }

    public void addValueToProperty(String value) { mValues.add(value); }

    public long getSetupForeignKey() {
        return mSetupForeignKey;
    }

    public void setSetupForeignKey(long setupForeignKey) {
        mSetupForeignKey = setupForeignKey;
    }

    public ContentProviderOperation postNote(ContentValues values, ContentValues backVal) {
        // Incremented once per note so the pointer stays in step with the operations added to the
        // batch.
        SQLiteUtils.incrementBatchPointer();

        ContentProviderOperation cpo = ContentProviderOperation.newInsert(ManagerUris.CONTENT_NOTES_URI)
                .withValues(values)
                .withValueBackReferences(backVal)
                .withYieldAllowed(false)
                .build();

        return cpo;
    }

    @Override
    public boolean delete(Context context) throws Exception {
        boolean retVal = false;
        int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_NOTES_URI, "_id = " + getId(), null);

        if (rawRetVal > 0)
          retVal = true;

        return retVal;
    }

    @Override
    public void write(Context context) throws Exception {
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
        mOpsList = new ArrayList<ContentProviderOperation>();
        ContentValues values;

        // An empty list yields an empty operation list. Two values give two inserts that share the
        // same property code and back references.
        for (String s : mValues) {
            values = new ContentValues();

            values.put("propcode", mPropertyCode);
            values.put("value", s);

            // Logs each pair; for example, code P1 with text "leak" logs "P1 ----- leak".
            String text = String.format("%s ----- %s", mPropertyCode, s);
            Log.d("Note.PropertyCode", text);

            mOpsList.add(postNote(values, backVal));
        }

        return mOpsList;
    }
}
