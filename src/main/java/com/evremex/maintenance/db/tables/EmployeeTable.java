/*
 * Defines the SQLite schema for employee rows, each tied to a setup row, with column-name
 * constants for queries and a create statement that onCreate runs. Because the statement uses "if
 * not exists", running onCreate on a database that already has the table leaves the table and its
 * rows untouched.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class EmployeeTable extends BaseTable
{
    public static final String TABLE_NAME = "employee";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_HMY = "employeeId";
    public static final String COLUMN_MANAGER = "isManager";
    public static final String COLUMN_INSPECTOR = "isInspector";
    public static final String COLUMN_PROPERTYLIST = "propertyList";
    public static final String COLUMN_SETUP_ID = "setup_id";

    /**
     * Every column except the key is not null, so each insert must supply setup_id, employeeId,
     * both flag integers, code and propertyList. Deleting the owning setup row removes its
     * employees when SQLite foreign-key enforcement is on for the connection.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_SETUP_ID
            + " integer not null " 
            + " references setup(" + _ID + ") on delete cascade, "
            + COLUMN_HMY + " text not null, "
            + COLUMN_INSPECTOR + " integer not null, "
            + COLUMN_MANAGER + " integer not null, "
            + COLUMN_CODE + " text not null, " 
            + COLUMN_PROPERTYLIST + " text not null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

}
