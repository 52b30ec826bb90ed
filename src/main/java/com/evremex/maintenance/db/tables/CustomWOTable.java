package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Custom work order table names and captions per setup, removed with their setup. readwrite_access
 * has no default, so inserts must set it.
 */
public class CustomWOTable extends BaseTable
{
	/*
	CREATE TABLE customwotable
	(
	        _id integer NOT NULL,
	        setup_id integer NOT NULL,
	        table_name text NOT NULL,
	        table_caption text NOT NULL,
	        readwrite_access integer NOT NULL,
	        CONSTRAINT customWOTable_pk PRIMARY KEY (_id),
	        CONSTRAINT customWOTable_setup_fk FOREIGN KEY (setup_id) REFERENCES setup(_id) ON DELETE CASCADE
	)
	*/
	
    public static final String TABLE_NAME = "customwotable";
	
	// Column Id
	// Inherited from Base Class

	// Column setup_id
    // Designated as "Foreign Key"
    public static final String COLUMN_SETUP_ID = "setup_id";

	// Column name
	public static final String COLUMN_TABLE_NAME = "table_name";
	
	// Column caption
	public static final String COLUMN_TABLE_CAPTION = "table_caption";	
	
	// Column readwrite
	public static final String COLUMN_READWRITE_ACCESS = "readwrite_access";
	
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME +"("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_SETUP_ID + " integer not null " + " references setup(_id) on delete cascade, "
            + COLUMN_TABLE_NAME + " text not null, "
            + COLUMN_TABLE_CAPTION + " text not null, "
            + COLUMN_READWRITE_ACCESS + " integer not null "
            + ");";	
        
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(DATABASE_CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
    	if(newVersion > oldVersion && oldVersion < 13)
    	{
    		// Databases before version 13 lack this table. "if not exists" makes re-running
    		// harmless.
    		onCreate(database);
    	}
	}
}
