package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Each row marks one workorderfilter as applied. Rows disappear with their filter through the
 * cascade, which SQLite only enforces when foreign keys are switched on for the connection.
 */
public class AppliedFilterTable extends BaseTable
{
	/*
	CREATE TABLE appliedFilter
	(
	        _id integer NOT NULL,
	        filter_id integer NOT NULL,
	        CONSTRAINT appliedFilter_pk PRIMARY KEY (_id),
	        CONSTRAINT appliedFilter_filter_id_fk FOREIGN KEY (filter_id)
	        	REFERENCES workorderfilter(_id) ON DELETE CASCADE
	)
	*/

    public static final String TABLE_NAME = "appliedFilter";
	
	// Column COLUMN_ID = inherited from Base Class

	// Column filter_id
    public static final String COLUMN_FILTER_ID = "filter_id"; // Foreign Key
    
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "("
        + COLUMN_ID + " integer primary key autoincrement, "
        + COLUMN_FILTER_ID + " integer not null references workorderfilter(_id) on delete cascade"
        + " );";

    public static void onCreate(SQLiteDatabase database) 
    {
            database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
    {
    }
}
