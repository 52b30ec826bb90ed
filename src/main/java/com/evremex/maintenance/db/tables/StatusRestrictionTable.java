/*
 * Defines the SQLite schema of the statusrestrictions table, whose rows pair a required fromStatus
 * with an optional toStatus for one setup row. onCreate creates the table on new databases, and
 * onUpgrade creates it on databases older than version 13.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class StatusRestrictionTable extends BaseTable {
	
	public static final String TABLE_NAME = "statusrestrictions";
	public static final String COLUMN_SETUP_ID = "setup_id";
	public static final String COLUMN_FROM_STATUS = "fromStatus";
	public static final String COLUMN_TO_STATUS = "toStatus";

	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
        + COLUMN_FROM_STATUS + " text not null, "
        + COLUMN_TO_STATUS + " text "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		if (newVersion > oldVersion)
    	{
    		// The "if not exists" clause keeps this step from failing when the table is already
    		// present.
    		if (oldVersion < 13)
    			onCreate(database);
    	}
	}

}
