/*
 * Defines the SQLite schema of the reason table, where each row holds a required value text and
 * belongs to one status row. onCreate creates it only when absent, and onUpgrade makes no changes.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ReasonTable extends BaseTable {

	public static final String TABLE_NAME = "reason";
	public static final String COLUMN_STATUS_ID = "status_id";
	public static final String COLUMN_VALUE = "value";

	/**
	 * StatusTable.FOREIGN_KEY supplies both the reference to status and the comma before the value
	 * column.
	 */
	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_STATUS_ID + " integer not null " + StatusTable.FOREIGN_KEY
        + COLUMN_VALUE + " text not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
    @SuppressWarnings("unused")
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
    
}
