/*
 * Models a category with image and signature flags and a list of subcategory names, loaded from a
 * cursor row or built in memory. getCategoryByCode queries by value and requires exactly one
 * match. getBatch produces the category insert followed by one insert per subcategory, each linked
 * to the category through a back reference to the category's position in the batch. delete removes
 * the row by id; write does nothing, so saving goes through getBatch.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class Category extends BaseDataClass {
    private String mValue;
    private boolean mImageRequired;
    private boolean mSignatureRequired;
    private ArrayList<String> mSubCategories;
	private long mSetupForeignKey;
	
	/**
	 * The cursor constructor reads columns by index in this order: id, setup key, value, then the
	 * two flags.
	 */
	public static final String[] Projection = new String[]{
		"category._id",
        "category.setup_id",
        "category.value",
        "category.image_required",
        "category.signature_required"
	};

    public static Category getCategoryByCode(Context context, String cat) throws Exception {
        Cursor c = null;
        Category retVal;
        try {
            c = context.getContentResolver().query(ManagerUris.CONTENT_CATEGORY_URI, Projection, "value = ? ", new String[] { cat }, null);

            // Zero matches and duplicates both throw; for example, two rows with the same value
            // give "Current count: 2".
            if ((c != null) && (c.getCount() == 1)) {
                c.moveToFirst();
                retVal = new Category(c);
            } else {
                throw new Exception("There should only exist one category code: " + cat + ". Current count: " + (c != null ? c.getCount() : 0));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closes the cursor on both the success path and the throwing path.
            if ((c != null) && !c.isClosed())
                c.close();
        }

        return retVal;
    }

    public Category(String value) {
        mValue = value;
        mImageRequired = false;
        mSignatureRequired = false;
        mSubCategories = new ArrayList<String>();

        mSetupForeignKey = 0;
    }

	public Category(Cursor cursor) throws Exception {
		// Rejects a cursor that is null, before the first row (position -1) or past the last row
		// (position equal to count).
		if (cursor == null || cursor.getPosition() < 0 || cursor.getPosition() == cursor.getCount())
			throw new Exception ("Unable to initialize Category. Cursor not set.");
		
		mId = cursor.getLong(0);
		mSetupForeignKey = cursor.getLong(1);
		mValue = cursor.getString(2);
		// The flags are stored as integers, and any nonzero value reads as true.
		mImageRequired = (cursor.getInt(3) != 0);
        mSignatureRequired = (cursor.getInt(4) != 0);
        // Subcategories are not in the projection, so a loaded category starts with an empty list.
        mSubCategories = new ArrayList<String>();
	}
	
	public boolean delete(Context context) throws Exception {
		boolean retVal = false;
		int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_CATEGORY_URI, "_id = " + getId(), null);
		
		if (rawRetVal > 0)
			retVal = true;
		
		return retVal;
	}

	@Override
	public void write(Context context) throws Exception {
	}

    private ContentProviderOperation postSubCategory(ContentValues values, ContentValues backVal) {
        // Advances the shared batch pointer once per subcategory insert, keeping the count in step
        // with the operations added after the category.
        SQLiteUtils.incrementBatchPointer();

        ContentProviderOperation cpo = ContentProviderOperation.newInsert(ManagerUris.CONTENT_SUBCATEGORY_URI)
                .withValues(values)
                .withValueBackReferences(backVal)
                .withYieldAllowed(false)
                .build();

        return cpo;
    }

    @Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();

		values.put("value", mValue);
		values.put("image_required", mImageRequired);
		values.put("signature_required", mSignatureRequired);

		mOpsList.add(postToBatch(ManagerUris.CONTENT_CATEGORY_URI, values, backVal));

        // Read right after the category insert is added. The value is used as the back-reference
        // index, so it must equal the category insert's position in the applied batch.
        int catPointer = SQLiteUtils.getBatchPointer();

        ContentValues refValues = new ContentValues();
        // Each subcategory's category_id is filled from the result at that index; for example,
        // pointer 0 gives every subcategory the id of the category inserted first.
        refValues.put("category_id", catPointer);

        for (String s : mSubCategories) {
            values = new ContentValues();
            values.put("value", s);
            mOpsList.add(postSubCategory(values, refValues));
        }
		
		return mOpsList;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

    public ArrayList<String> getSubCategories() {
        return mSubCategories;
    }

    public void setSubCategories (ArrayList<String> subCategories) {
        mSubCategories = subCategories;
    }

    public void addSubCategory(String val) { mSubCategories.add(val); }

	public long getSetupForeignKey() {
		return mSetupForeignKey;
	}

	public void setSetupForeignKey(long setupForeignKey) {
		mSetupForeignKey = setupForeignKey;
	}

    public boolean getImageRequired() {
        return mImageRequired;
    }

    public void setImageRequired(boolean imageRequired) {
        mImageRequired = imageRequired;
    }

    public boolean getSignatureRequired() {
        return mSignatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        mSignatureRequired = signatureRequired;
    }
}
