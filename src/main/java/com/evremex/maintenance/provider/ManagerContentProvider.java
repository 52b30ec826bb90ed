/*
 * Serves content-provider queries, inserts, updates, deletes and batches against one SQLite
 * database held in a static MobileManagerHelper shared by all instances. onCreate opens a default
 * helper. openUserDatabase later closes it and opens a per-user database whose file name comes
 * from stored preferences, so every call after that goes to the new file. Each operation maps the
 * Uri to a table through ManagerUris. Every write notifies observers of that Uri, so cursors
 * registered by query can refresh. applyBatch runs a list of operations inside one transaction.
 */
package com.evremex.maintenance.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evremex.maintenance.db.MobileManagerHelper;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.util.ArrayList;
import java.util.Locale;

//************************************************************************************
/**
 * Content provider used to exchange data between the application
 * components synchronously.
 * 
 */
public class ManagerContentProvider extends ContentProvider
{
    //********************************************************************************
    private static MobileManagerHelper database;
    //********************************************************************************
    public static void openUserDatabase(Context context)
    {
        // The old helper is closed before the static field is replaced, releasing the database it
        // held.
        if(database != null)
        {
            database.close();
        }

        SecurePreferences secprefs = new SecurePreferences(context);
        String dbName;
        // The name has the form prefix_user.db. The prefix is the decrypted AccessDBName when
        // UseEvremexCloud is set, and otherwise the plain DBName. For example, DBName sitea with
        // user tech1 gives sitea_tech1.db.
        if(secprefs.getBoolean("UseEvremexCloud", false)) {
            dbName = String.format(Locale.US, "%s_%s.db", secprefs.getDecryptedString("AccessDBName", "manager"), secprefs.getDecryptedString("EncryptedUsername", "default"));
        } else {
            // Locale.US keeps the formatting independent of the device locale.
            dbName = String.format(Locale.US, "%s_%s.db", secprefs.getString("DBName", "manager"), secprefs.getDecryptedString("EncryptedUsername", "default"));
        }

        database = new MobileManagerHelper(context, dbName);
    }

    //********************************************************************************
    @Override
    public boolean onCreate() 
    {
        // Opens the default database until openUserDatabase switches to a per-user file.
        database = new MobileManagerHelper(getContext());

        return false;
    }
    //********************************************************************************
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
    //********************************************************************************
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,  String[] selectionArgs, String sortOrder)
    {
        // configure the query builder
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        // Each Uri selects its table through ManagerUris.getTable, the same lookup every write
        // method uses.
        sqb.setTables(ManagerUris.getTable(uri));

        // get the table name and perform the query
        SQLiteDatabase db = database.getWritableDatabase();

        // work order uris are grouped by work order id
        final String groupBy;
        int uricode = ManagerUris.matchUri(uri);
        // Uri codes from workorders through workordertimelog inclusive are grouped by
        // workorder._id, so one row comes back per work order. This relies on those codes being
        // contiguous in UriMatcherIDs.
        if(ManagerUris.UriMatcherIDs.workorders.code() <= uricode && uricode <= ManagerUris.UriMatcherIDs.workordertimelog.code()) {
            groupBy = "workorder._id";
        } else {
            groupBy = null;
        }

        // No HAVING clause is passed; selection and sortOrder go through unchanged.
        Cursor queryCursor = sqb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

        // set the notification uri for cursor changes
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return queryCursor;
    }
    //********************************************************************************
    @Override
    public int delete(Uri uri, String selection,String[] selectionArgs)
    {
        // perform the delete operation
        int result = database.getWritableDatabase().delete(ManagerUris.getTable(uri), selection, selectionArgs);
        // notify any observers that the data has changed
        getContext().getContentResolver().notifyChange(uri, null);

        // Observers are notified even when no rows were deleted.
        return result;
    }
    //********************************************************************************
    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
        // perform the insert
        long rowId = database.getWritableDatabase().insert(ManagerUris.getTable(uri), null, values);
        // notify any observers that the data has changed
        getContext().getContentResolver().notifyChange(uri, null);
        // return the new content uri
        return ContentUris.withAppendedId(uri, rowId);
    }
    //********************************************************************************
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // perform the update operation
        int result = database.getWritableDatabase().update(ManagerUris.getTable(uri),values, selection, selectionArgs);
        // notify any observers that the data has changed
        getContext().getContentResolver().notifyChange(uri, null);

        // As with delete, notification happens whatever the row count.
        return result;
    }
    //********************************************************************************
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException 
    {
        SQLiteDatabase db = database.getWritableDatabase();
        // One transaction around the batch means the operations commit together or not at all. An
        // exception skips setTransactionSuccessful, and endTransaction then rolls back.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation calls back into this provider's insert, update or delete. Those
                // use the same helper's database and so join the open transaction. Passing results
                // lets an operation use back-references to earlier results.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
    //********************************************************************************
}
//************************************************************************************
//################################################################################
//************************************************************************************
