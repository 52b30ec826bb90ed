/*
 * Defines the addupc table, whose rows hold a UPC, an item type, a description, a guid and an
 * optional error message. Every column is nullable. The table is created by onCreate, and by
 * onUpgrade for databases below version 7.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ItemTypeAddUPCTable extends BaseTable
{
    public static final String TABLE_NAME = "addupc";
    public static final String COLUMN_UPC = "upc";
    public static final String COLUMN_ITEMTYPE  = "itemtype";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_ERRORMSG = "errormsg";

    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_UPC
            + " text, "
            + COLUMN_ITEMTYPE
            + " text, "
            + COLUMN_DESCRIPTION
            + " text, "
            + COLUMN_GUID
            + " text, "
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
            // Databases at version 7 or above skip this step. Because of "if not exists", a table
            // that is already present keeps its rows unchanged.
            if (oldVersion < 7)
            {
                onCreate(db);
            }
        }
    }

}
