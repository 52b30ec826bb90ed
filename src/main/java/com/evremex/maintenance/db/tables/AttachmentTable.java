package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Files for a work order. data is a nullable blob, and rows go with their work order through the
 * cascade.
 */
public class AttachmentTable extends BaseTable
{
	/*
	CREATE TABLE attachment
	(
		_id integer NOT NULL, 
		wo_id integer NOT NULL, 
		fileName text NOT NULL, 
		data blob, 
		type text NOT NULL, 
		syncedToVoyager int NOT NULL , 
		CONSTRAINT attachment_pk PRIMARY KEY (_id), 
		CONSTRAINT attachment_wo_fk FOREIGN KEY (wo_id) REFERENCES workorder (_id) ON DELETE CASCADE
	)
	 */
		
	public static final String TABLE_NAME = "attachment";
	
	// Column Id
	// Inherited from Base Class
	
	// Column workorder_id (foreign key)
	public static final String COLUMN_WO_ID = "wo_id";
	
	// Column FileName
	public static final String COLUMN_FILENAME = "fileName";
	
	// Column ImageData
	public static final String COLUMN_DATA = "data";
	
	// Column Type
	public static final String COLUMN_TYPE = "type";
	
	// Column VoyagerSynced
	public static final String COLUMN_VOYAGERSYNCED = "syncedToVoyager";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_WO_ID + " integer not null " + " references workorder(_id) on delete cascade, "
                    + COLUMN_FILENAME + " text not null, "
                    + COLUMN_DATA + " blob, "
                    + COLUMN_TYPE + " text not null, "
                    + COLUMN_VOYAGERSYNCED + " integer not null "
                    + ");";

    /**
     * syncedToVoyager is NOT NULL with no default, so every insert must supply it.
     */
    public static void onCreate(SQLiteDatabase database) 
    {
            database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
    {
    }
}
