/*
 * Defines the table of failed inspection steps. Each row holds an inspection id, a step, a rating
 * and an optional observation, and may be linked to a history row. onUpgrade creates the table for
 * databases below version 12.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class InspectionFailedStepsTable extends BaseTable
{
    public static final String TABLE_NAME = "InspectionFailedSteps";
    public static final String FOREIGN_KEY = " references history(_id) on delete cascade, ";
    public static final String COLUMN_INSPECTION_ID = "inspection_id";
    public static final String COLUMN_HISTORY_ID = "history_id";
    public static final String COLUMN_STEP = "step";
    public static final String COLUMN_RATING= "rating";
    public static final String COLUMN_OBSERVATION= "observation";

    /**
     * inspection_id is required but has no foreign key, so nothing ties it to another table's
     * rows. history_id is optional, and its rows are removed when the history row is deleted.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_INSPECTION_ID 
            + " integer not null, "
            + COLUMN_HISTORY_ID 
            + " integer " 
            + " references " + HistoryTable.TABLE_NAME + "(" + _ID + ") on delete cascade, "
            + COLUMN_STEP 
            + " text not null, "
            + COLUMN_RATING 
            + " text not null, "
            + COLUMN_OBSERVATION + " text null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            // Upgrading from version 11 or below creates the table. An existing table is left
            // unchanged.
            if (oldVersion < 12)
            {
                onCreate(db);
            }
        }
    }

}
