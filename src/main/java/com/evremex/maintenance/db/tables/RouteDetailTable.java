/*
 * Defines the SQLite schema of the routedetail table, whose rows each belong to a routeheader row
 * and carry an optional address, latitude, longitude and position. PROJECTION lists its columns
 * for queries, and onUpgrade creates the table on databases older than version 2.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class RouteDetailTable extends BaseTable {

	public static final String TABLE_NAME = "routedetail";
	public static final String COLUMN_ROUTEHEADER = "routeHeaderId";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_POSITION = "position";
	
	/**
	 * Each name is prefixed with the table name, so a column stays unambiguous when a query joins
	 * this table with another that has the same column names, such as the shared id column.
	 */
	public static final String[] PROJECTION = {
		TABLE_NAME + "." + COLUMN_ID,
		TABLE_NAME + "." + COLUMN_ROUTEHEADER,
		TABLE_NAME + "." + COLUMN_ADDRESS,
		TABLE_NAME + "." + COLUMN_LATITUDE,
		TABLE_NAME + "." + COLUMN_LONGITUDE,
		TABLE_NAME + "." + COLUMN_POSITION,
	};

	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_ROUTEHEADER + " integer not null " + RouteHeaderTable.FOREIGN_KEY
        + COLUMN_ADDRESS + " text, "
        + COLUMN_LATITUDE + " real, "
        + COLUMN_LONGITUDE + " real, "
        + COLUMN_POSITION + " integer "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	
    	// A database below version 2 gets the table here; because the create statement uses "if
    	// not exists", running it when the table is already present does not fail.
    	if (newVersion > oldVersion)
    	{
    		if (oldVersion < 2)
    			onCreate(database);
    	}
    }

}
