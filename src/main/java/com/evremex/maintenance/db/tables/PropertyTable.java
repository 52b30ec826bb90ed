/*
 * Defines the SQLite schema of the prop table and publishes FOREIGN_KEY so other tables can point
 * at its rows. Each row belongs to a setup row and has a required code and an optional name.
 * onUpgrade makes no changes to existing databases.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class PropertyTable extends BaseTable {
	
	public static final String TABLE_NAME = "prop";
	/**
	 * Ends with a comma and a space, so a column definition built with it can be followed directly
	 * by the next column.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade, ";
	public static final String COLUMN_SETUP_ID = "setup_id";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_NAME = "name";

	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
        + COLUMN_CODE + " text not null, "
        + COLUMN_NAME + " text "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
    @SuppressWarnings("unused")
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
