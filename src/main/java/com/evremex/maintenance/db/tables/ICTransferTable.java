/*
 * Defines the transfers table, where each row records a from location, a to location, a transfer
 * date, a guid, a status and an optional error message. onUpgrade creates the table for databases
 * older than version 7.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ICTransferTable extends BaseTable
{
    public static final String TABLE_NAME = "transfers";
    /**
     * Tail for another table's column definition. It makes that column reference a transfers row
     * with cascade delete, and its trailing comma lets the next column follow.
     */
    public static final String FOREIGN_KEY = " references transfers(_id) on delete cascade, ";
    public static final String COLUMN_FROMLOCATION = "fromlocation";
    public static final String COLUMN_TOLOCATION = "tolocation";
    public static final String COLUMN_TRANSFERDATE = "transferdate";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ERRORMSG = "errormsg";

    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_FROMLOCATION
            + " text, "
            + COLUMN_TOLOCATION
            + " text, "
            + COLUMN_TRANSFERDATE
            + " integer, "
            + COLUMN_GUID
            + " text, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_ERRORMSG + " text null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            // Upgrading from version 6 or below creates the table. From version 7 up nothing runs,
            // and "if not exists" would keep an existing table and its rows in any case.
            if (oldVersion < 7)
            {
                onCreate(db);
            }
        }
    }

}
