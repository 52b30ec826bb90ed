/*
 * Defines the additemtype table. Each row holds a new item type's UPC, code, description, make,
 * model, location, bill price, cost price, quantity, guid and optional error message. onCreate
 * builds the table, and onUpgrade builds it for databases below version 7.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ItemTypeAddNewTable extends BaseTable
{
    public static final String TABLE_NAME = "additemtype";
    public static final String COLUMN_UPC = "upc";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_MAKE = "make";
    public static final String COLUMN_MODEL = "model";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_BILL = "billPrice";
    public static final String COLUMN_COST = "costPrice";
    public static final String COLUMN_QUANTITY = "quantity";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_ERRORMSG = "errormsg";

    /**
     * No column apart from the key is not null, so any field may be left out on insert. The prices
     * and the quantity are real.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_UPC
            + " text, "
            + COLUMN_CODE
            + " text, "
            + COLUMN_DESCRIPTION
            + " text, "
            + COLUMN_MAKE
            + " text, "
            + COLUMN_MODEL
            + " text, "
            + COLUMN_LOCATION
            + " text, "
            + COLUMN_BILL
            + " real, "
            + COLUMN_COST
            + " real, "
            + COLUMN_QUANTITY
            + " real, "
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
            // Upgrading from version 6 or below creates the table. From version 7 up the call does
            // nothing, and this method never drops or alters an existing table.
            if (oldVersion < 7)
            {
                onCreate(db);
            }
        }
    }

}
