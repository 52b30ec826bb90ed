/*
 * Defines inventory locations, each with a code and an integer type and owned by a setup row.
 * Deleting the setup row removes its locations when SQLite foreign-key enforcement is on.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class InventoryLocationTable extends BaseTable
{
    public static final String TABLE_NAME = "inventorylocation";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_SETUP_ID = "setup_id";
    public static final String COLUMN_TYPE = "type";

    /**
     * All data columns are not null, so an insert must supply setup_id, code and type.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_SETUP_ID
            + " integer not null " 
            + " references setup(" + _ID + ") on delete cascade, "
            + COLUMN_CODE
            + " text not null, " 
            + COLUMN_TYPE
            + " integer not null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

}
