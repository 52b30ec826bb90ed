/*
 * Defines the SQLite schema of the priority table, where each row holds a required color and value
 * text and belongs to one setup row through setup_id. onCreate builds the table only when it is
 * absent, and onUpgrade leaves existing databases as they are.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class PriorityTable extends BaseTable {
	
	public static final String TABLE_NAME = "priority";
	public static final String COLUMN_SETUP_ID = "setup_id";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_VALUE = "value";

	/**
	 * SetupTable.FOREIGN_KEY ends in a comma, and that comma is what separates the setup_id
	 * definition from the color column.
	 */
	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
        + COLUMN_COLOR + " text not null, "
        + COLUMN_VALUE + " text not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
    @SuppressWarnings("unused")
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
