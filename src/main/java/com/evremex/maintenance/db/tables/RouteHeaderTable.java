/*
 * Defines the SQLite schema of the routeheader table, where each row has a required employeeId and
 * optional datefrom and dateto integers. It publishes FOREIGN_KEY, which routedetail uses so that
 * deleting a header also deletes its detail rows while SQLite foreign key enforcement is on.
 * onUpgrade adds the table to databases older than version 2.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class RouteHeaderTable extends BaseTable {

	public static final String TABLE_NAME = "routeheader";
	/**
	 * The trailing comma and space let the referencing column definition run straight into the
	 * next column.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade, ";
	public static final String COLUMN_EMPLOYEEID = "employeeId";
	public static final String COLUMN_DATEFROM = "datefrom";
	public static final String COLUMN_DATETO = "dateto";

	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_EMPLOYEEID + " integer not null, "
        + COLUMN_DATEFROM + " integer, " 
        + COLUMN_DATETO + " integer "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	
    	if (newVersion > oldVersion)
    	{
    		if (oldVersion < 2)
    			onCreate(database);
    	}
    }

}
