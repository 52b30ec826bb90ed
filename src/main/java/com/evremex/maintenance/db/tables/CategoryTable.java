package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class CategoryTable extends BaseTable
{
	/*
	CREATE TABLE category
	(
	        _id integer NOT NULL,
	        setup_id integer NOT NULL,
	        value text NOT NULL,
	        image_required integer DEFAULT 0,
	        signature_required integer DEFAULT 0,
	        CONSTRAINT category_pk PRIMARY KEY (_id),
	        CONSTRAINT category_setup_fk FOREIGN KEY (setup_id) REFERENCES setup(_id) ON DELETE CASCADE
	)
	*/
	
    public static final String TABLE_NAME = "category";
	
	// Column COLUMN_ID = inherited from Base Class

	// Column Setup_id
    // Designated as "Foreign Key"
	public static final String COLUMN_SETUP_ID = "setup_id";
	/**
	 * Fragment for a referencing column to append after its type. It ends in ", " so the next
	 * column must follow directly.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME +"(_id) on delete cascade, ";

	public static final String COLUMN_VALUE = "value";
	
	public static final String COLUMN_IMAGE_REQUIRED = "image_required";
	public static final String COLUMN_SIGNATURE_REQUIRED = "signature_required";
	
	/**
	 * Both flags default to 0, so inserts that leave them out read as 0.
	 */
	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME +"("
                + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_SETUP_ID + " integer not null " + " references setup(_id) on delete cascade, "
                + COLUMN_VALUE + " text not null, "
                + COLUMN_IMAGE_REQUIRED + " INTEGER DEFAULT 0, "
                + COLUMN_SIGNATURE_REQUIRED + " INTEGER DEFAULT 0 "
                + ");";
            
    public static void onCreate(SQLiteDatabase database) 
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
    {
    	// Existing rows get 0 from the DEFAULT. Databases created at version 12 or later already
    	// have both columns from onCreate, and re-adding them would fail.
    	if(newVersion > oldVersion && oldVersion < 12)
    	{
	        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_IMAGE_REQUIRED + " INTEGER DEFAULT 0 ");
	        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SIGNATURE_REQUIRED + " INTEGER DEFAULT 0 ");    
    	}
    }
}
