/*
 * Defines the info table of name, type and value entries, each of which can hang off an asset row,
 * a history row, or both. onCreate builds the table, and onUpgrade adds it for databases below
 * version 4.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class InfoTable extends BaseTable
{
    public static final String TABLE_NAME = "info";
    public static final String COLUMN_ASSET_ID = "asset_id";
    public static final String COLUMN_HISTORY_ID = "history_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VALUE = "value";

    /**
     * Both parent columns are nullable and not checked against each other, so the schema allows a
     * row to have either parent, both, or neither. Deleting either parent removes the linked rows
     * when foreign keys are enforced.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_ASSET_ID
            + " integer " 
            + " references asset(" + _ID + ") on delete cascade, "
            + COLUMN_HISTORY_ID
            + " integer " 
            + " references " + HistoryTable.TABLE_NAME + "(" + _ID + ") on delete cascade, "
            + COLUMN_NAME
            + " text not null, "
            + COLUMN_TYPE
            + " integer not null, "
            + COLUMN_VALUE
            + " text"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            if (oldVersion < 4)
            {
                onCreate(db);
            }
        }
    }

}
