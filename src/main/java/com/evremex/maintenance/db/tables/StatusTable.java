/*
 * Defines the SQLite schema of the status table, whose rows each hold a value and a
 * reason_required integer for one setup row. It publishes FOREIGN_KEY so that reason rows can
 * reference status rows with cascading deletes. onUpgrade adds reason_required to databases older
 * than version 4.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class StatusTable extends BaseTable {

	/**
	 * As in SetupTable, qualifying TABLE_NAME lets this constant use it ahead of its declaration.
	 */
	public static final String FOREIGN_KEY = " references " + StatusTable.TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade, ";
	public static final String TABLE_NAME = "status";
	public static final String COLUMN_SETUP_ID = "setup_id";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_REASON_REQUIRED = "reason_required";

	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
        + COLUMN_VALUE + " text not null, "
        + COLUMN_REASON_REQUIRED + " integer not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	
    	if (newVersion > oldVersion)
    	{
			if (oldVersion < 4)
			{
				// The DEFAULT 0 is needed because SQLite only adds a NOT NULL column that has a
				// non-null default; status rows already present get 0.
				database.execSQL("ALTER TABLE status ADD COLUMN reason_required integer not null DEFAULT 0 ");
			}
    	}
    }
    
}
