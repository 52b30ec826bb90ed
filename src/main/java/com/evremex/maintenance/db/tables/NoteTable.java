/*
 * Defines notes, each keyed by a property code and owned by a setup row, with the note's value
 * stored as required text. Deleting the setup row removes its notes when foreign keys are
 * enforced.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class NoteTable extends BaseTable
{
    public static final String TABLE_NAME = "note";
    public static final String COLUMN_PROPCODE = "propcode";
    public static final String COLUMN_SETUP_ID = "setup_id";
    public static final String COLUMN_VALUE = "value";

    /**
     * All three data columns are not null, so an insert that lacks setup_id, propcode or value
     * fails.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_SETUP_ID
            + " integer not null " 
            + " references setup(" + _ID + ") on delete cascade, "
            + COLUMN_PROPCODE
            + " text not null, " 
            + COLUMN_VALUE
            + " text not null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

}
