/*
 * Defines the SQLite schema of the template table, with one required code per row tied to a setup
 * row. onCreate creates it on new databases, and onUpgrade creates it on databases older than
 * version 7.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class TemplateTable extends BaseTable {
	
	public static final String TABLE_NAME = "template";
	public static final String COLUMN_SETUP_ID = "setup_id";
	public static final String COLUMN_CODE = "code";
	
	/**
	 * SetupTable.FOREIGN_KEY supplies the comma between the setup_id and code definitions.
	 */
	private final static String DATABASE_CREATE = 
	        "create table if not exists " 
	        + TABLE_NAME 
	        + "(" 
	        + COLUMN_ID + " integer primary key autoincrement, " 
	        + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
	        + COLUMN_CODE + " text not null "
	        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		if (newVersion > oldVersion)
    	{
    		if (oldVersion < 7)
    			onCreate(database);
    	}
	}


}
