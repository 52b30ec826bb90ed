/*
 * Defines item types owned by a setup row, each with a code, an optional description, an integer
 * type and a breakdown integer. onUpgrade adds the breakdown column to databases below version 7.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ItemTypeTable extends BaseTable
{
    public static final String TABLE_NAME = "itemtype";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_SETUP_ID = "setup_id";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_BREAKDOWN = "breakdown";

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
            + COLUMN_DESC
            + " text, " 
            + COLUMN_TYPE
            + " integer not null, "
            + COLUMN_BREAKDOWN
            + " integer not null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            if (oldVersion < 7)
            {
                // SQLite refuses to add a not-null column without a non-null default, so DEFAULT 0
                // is required here, and every existing row then reads breakdown 0. Example: from
                // version 6 the column appears with 0 in all rows. Running this statement on a
                // table that already has the column fails with a duplicate-column error.
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_BREAKDOWN+" integer not null DEFAULT 0 ");
            }
        }
    }

}
