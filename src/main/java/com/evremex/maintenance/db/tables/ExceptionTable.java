/*
 * Defines the SQLite table of logged exceptions, where each row holds a message, a stack trace and
 * an integer date, and creates it only when it is missing.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ExceptionTable extends BaseTable
{
    public static final String TABLE_NAME = "exceptionLog";
    public static final String COLUMN_DATE = "dateOfOccurance";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_STACKTRACE = "stacktrace";

    /**
     * All three data columns are not null, so an insert that lacks the message, the stack trace or
     * the date fails.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_MESSAGE
            + " text not null, "
            + COLUMN_STACKTRACE
            + " text not null, " 
            + COLUMN_DATE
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
