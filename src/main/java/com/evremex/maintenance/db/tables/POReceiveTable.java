/*
 * Defines the receives table, where each row holds an inventory location, a receive date, an
 * integer poid, a guid, a status and an optional error message. onCreate builds the table, and
 * onUpgrade builds it for databases below version 7.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class POReceiveTable extends BaseTable
{
    public static final String TABLE_NAME = "receives";
    /**
     * Tail for another table's column definition. It makes that column reference a receives row
     * with cascade delete, and its trailing comma lets the next column follow.
     */
    public static final String FOREIGN_KEY = " references receives(_id) on delete cascade, ";
    public static final String COLUMN_INVLOCATION = "invlocation";
    public static final String COLUMN_DATERECEIVED = "receivedate";
    public static final String COLUMN_POID = "poid";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ERRORMSG = "errormsg";

    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_INVLOCATION
            + " text, "
            + COLUMN_DATERECEIVED
            + " integer, "
            + COLUMN_POID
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
            // Upgrading from version 6 or below creates the table. Otherwise nothing changes.
            if (oldVersion < 7)
            {
                onCreate(db);
            }
        }
    }

}
