package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Attachment row of a work order. The image bytes are loaded lazily from the provider and cached,
 * along with the decoded full and thumbnail bitmaps. write() never stores the data column; only
 * writeBytes() does.
 */
public class WorkOrderAttachment extends BaseDataClass implements Serializable {
private static final long serialVersionUID = -8244581782201951346L;

    private long mWorkOrderForeignKey;

    public static final String SyncTable = "attachment INNER JOIN workorder ON (workorder._id=attachment.wo_id)";
    /**
     * The order of these columns is fixed by the Cursor constructor, which reads them by index 0
     * to 4. Column 2 is length(data), so list queries don't load the blob itself.
     */
    public static final String[] Projection = 
            new String[] {"_id", "fileName", "length(data)", "type", "syncedToVoyager"};
    private byte[] mBytes = null;
    private transient Bitmap mImage, mThumbnailImage;
    private String mType, mFileName;
    private long mFileSize;
    private boolean mIsLocallyStored;
    private boolean mIsSyncedToVoyager;
    private boolean mIsFetching;
    private boolean mIsClicked;
    
    /**
     * The id is a long concatenated into the selection, so the text is purely numeric, e.g. "wo_id
     * = 42".
     */
    public static String getSelection(WorkOrder workorder) {
        return "wo_id = " + workorder.getId();
    }

    public WorkOrderAttachment() {
        super();
        mFileName = "";
        mFileSize = 0;
        mBytes = null;
    }
    
    /**
     * The cursor must be positioned on a row queried with Projection. Column 2 gives both the file
     * size and the locally stored flag. A NULL data column reads as 0, which means not stored and
     * size 0.
     */
    public WorkOrderAttachment(final Cursor cursor) {
        super();
        setId(cursor.getLong(0));
        setFileName(cursor.getString(1));
        setIsLocallyStored(cursor.getLong(2) > 0);
        setFileSize(cursor.getLong(2));
        setType(cursor.getString(3));
        // syncedToVoyager is stored as an integer. Any positive value counts as synced.
        setIsSyncedToVoyager(cursor.getInt(4) > 0);
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the fileSize
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public void setFileSize(final long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * @return the locally stored
     */
    public boolean getIsLocallyStored() {
        return mIsLocallyStored;
    }

    /**
     * @param locallyStored the locally stored to set
     */
    public void setIsLocallyStored(final boolean locallyStored) {
        mIsLocallyStored = locallyStored;
    }

    /**
     * @return the synced to voyager flag
     */
    public boolean getIsSyncedToVoyager() {
        return mIsSyncedToVoyager;
    }

    /**
     * @param synced the synced to voyager flag to set
     */
    public void setIsSyncedToVoyager(final boolean synced) {
        mIsSyncedToVoyager = synced;
    }

    /**
     * @return the fetching state
     */
    public boolean getIsFetching() {
        return mIsFetching;
    }

    /**
     * @param fetching the fetching state to set
     */
    public void setIsFetching(final boolean fetching) {
        mIsFetching = fetching;
    }

    /**
     * @return the clicked state
     */
    public boolean isClicked() {
        return mIsClicked;
    }

    /**
     * @param isClicked the clicked state to set
     */
    public void setIsClicked(final boolean isClicked) {
        mIsClicked = isClicked;
    }

    /**
     * @return the image
     */
    public Bitmap getBitmapImage(final Context context) throws Exception {
        // The decoded image is cached once made. When no bytes are found, null is returned and
        // nothing is cached, so the next call queries again. A null result from decodeByteArray is
        // not cached either.
        if (mImage == null) {
            byte[] bytes = getBytes(context);
            if (bytes == null) {
                return null;
            }
            mImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return mImage;
    }

    /**
     * @return the thumbnail image
     */
    public Bitmap getThumbnailImage(final Context context) throws Exception {
        if (mThumbnailImage == null) {
            byte[] bytes = getBytes(context);
            if (bytes == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size comes from whole kilobytes. For example, 14,999 bytes gives 14, so
            // inSampleSize is 2 (half width and height). 15,000 bytes gives 15, so inSampleSize is
            // 4 (quarter).
            if ((bytes.length / 1000) < 15) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 4;
            }
            mThumbnailImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        return mThumbnailImage;
    }

    /**
     * @param image the image to set
     */
    public void setBitmapImage(final Bitmap image) {
        mImage = image;
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes(final Context context) throws Exception {
        Cursor cursor = null;
        try {
            // The provider is queried only while mBytes is null. A row whose data is NULL leaves
            // mBytes null, so every call queries again.
            if (mBytes == null) {
                String[] projection = new String[] {"data"};
                final Uri attachmentUri = ManagerUris.CONTENT_ATTACHMENT_URI;
                cursor = context.getContentResolver().query(attachmentUri, projection, "_id = " + this.getId(), null, null);
                // If no row matches, mBytes and mFileSize stay unchanged.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    mBytes = cursor.getBlob(0);
                    // The size is overwritten with the real blob length, replacing the value read
                    // from the cursor.
                    mFileSize = (mBytes == null) ? 0 : mBytes.length;
                }
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged. The finally block still closes the cursor.
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mBytes;
    }

    /**
     * @param bytes the bytes to set
     */
    public void setBytes(final byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * Nullify bytes and filesize to get rid of large data
     */
    public void resetBytes() {
        // The cached bitmaps are kept. getBitmapImage and getThumbnailImage still return them
        // after this call.
        mBytes = null;
        mFileSize = 0;
    }

    /**
     * @return the type
     */
    public String getType() {
        return mType;
    }

    /**
     * @param type the type to set
     */
    public void setType(final String type) {
        mType = type;
    }
    
    /**
     * Writes this entry imagedata to an existing attachment
     * @param context The context of this application
     */
    public void writeBytes(final Context context, final byte[] bytes) throws Exception {
        // The id must come from a prior write or a database row. The values carry only the data
        // column. Passing null bytes puts a null data value, which is how delete() clears it.
        if (mId <= 0) {
            throw new Exception("Cannot write bytes for unsaved attachment entry");
        }
        final Uri attachmentUri = ManagerUris.CONTENT_ATTACHMENT_URI;
        final ContentValues values = new ContentValues();
        values.put("data", bytes);
        boolean writeSuccess = post(context, attachmentUri, values);
        if (!writeSuccess) {
            throw new Exception("Attachment failed to post to database");
        }
    }
    
    /**
     * Adds and writes this entry to the database
     * @param context The context of this application
     */
    @Override
    public void write(final Context context) throws Exception {
        // Attempt to find existing entry
        mId = SQLiteUtils.getAttachmentId(context, mFileName, mWorkOrderForeignKey);

        /* Add fields to content provider */
        final ContentValues values = new ContentValues();
        // mId has just been replaced by the lookup on fileName and work order key, so any id set
        // earlier is ignored. The data column is not part of these values.
        values.put("wo_id", mWorkOrderForeignKey);
        values.put("fileName", mFileName);
        values.put("type", mType);
        values.put("syncedToVoyager", mIsSyncedToVoyager);

        /* Add to database */
        final Uri attachmentUri = ManagerUris.CONTENT_ATTACHMENT_URI;
        boolean writeSuccess = post(context, attachmentUri, values);
        if (!writeSuccess) {
            throw new Exception("Attachment failed to post to database");
        }
    }

    /**
     * @return the work order foreign key
     */
    public long getWorkOrderForeignKey() {
        return mWorkOrderForeignKey;
    }

    /**
     * @param workorderId the work order foreign key to set
     */
    public void setWorkOrderForeignKey(final long workorderId) {
        mWorkOrderForeignKey = workorderId;
    }

    /**
     * Delete operation for attachment entry
     * @param context The context of this application
     * @return success or fail
     */
    @Override
    public boolean delete(final Context context) throws Exception {
        // An unsynced row is deleted outright. A synced row is kept and rewritten instead.
        if (!mIsSyncedToVoyager) {
            /* Delete from database */
            final Uri attachmentUri = ManagerUris.CONTENT_ATTACHMENT_URI;
            return context.getContentResolver().delete(attachmentUri, "_id = " + this.getId(), null) > 0;
        } else { /* Synced to cloud, turn the synced flag off instead of deleting the row */
            // The flag must be cleared before write() so that the stored row gets syncedToVoyager
            // false.
            this.setIsSyncedToVoyager(false);
            
            /* Remove all other references as well */
            this.setBytes(null);
            this.setBitmapImage(null);
            mThumbnailImage = null;
            
            /* Actually write this entry to mark record for deletion */
            this.write(context);
            // write() must run first. It refreshes mId, and writeBytes throws when mId is 0 or
            // less.
            this.writeBytes(context, null);
            // true is returned whenever neither write throws.
            return true;
        }
    }
    

    /**
     * Gets batch operation for create statement
     * @param context The context of this application
     * @return list of operations to be performed
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(final Context context, final ContentValues values) throws Exception {
        /* Reset the operations list */
        this.mOpsList = new ArrayList<ContentProviderOperation>();
        ContentValues shareValues = new ContentValues();

        /* Attempt to find existing entry if id is invalid */
        if (mId == 0 && (mWorkOrderForeignKey > 0)) {
            // The lookup runs only when the id is unset and a work order key is present. Otherwise
            // mId stays as it is.
            mId = SQLiteUtils.getAttachmentId(context, mFileName, mWorkOrderForeignKey);
        }
        
        shareValues.put("fileName", mFileName);
        shareValues.put("type", mType);
        shareValues.put("syncedToVoyager", mIsSyncedToVoyager);

        // With a work order key, the row carries wo_id itself. Without one, wo_id is left out and
        // the caller's values are passed to postToBatch along with the row.
        if (mWorkOrderForeignKey > 0) {
            shareValues.put("wo_id", mWorkOrderForeignKey);
            mOpsList.add(postToBatch(ManagerUris.CONTENT_ATTACHMENT_URI, shareValues, null));
        } else {
            mOpsList.add(postToBatch(ManagerUris.CONTENT_ATTACHMENT_URI, shareValues, values));
        }
        return this.mOpsList;
    }
}
