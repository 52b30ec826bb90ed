package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Building codes per property. Deleting the prop row cascades to its buildings.
 */
public class BuildingTable extends BaseTable
{
	/*
	CREATE TABLE building
	(
		_id integer NOT NULL, 
	    prop_id integer NOT NULL, 
	    code text NOT NULL,
		CONSTRAINT building_pk PRIMARY KEY (_id), 
		CONSTRAINT building_prop_id_fk FOREIGN KEY (prop_id) REFERENCES prop(_id) ON DELETE CASCADE
	)
	*/
	
	public static final String TABLE_NAME = "building";
	
	// Columns building index from "base table" - "id" autoincrements
	
	// Column prop_id (foreign key)
	public static final String COLUMN_PROP_ID = "prop_id";

	// Column Name of the Building
	public static final String COLUMN_CODE = "code";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_PROP_ID + " integer not null " + " references prop(_id) on delete cascade, "
                    + COLUMN_CODE + " text not null "
                    + ");";

    public static void onCreate(SQLiteDatabase database) 
    {
            database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
    {
        if (newVersion > oldVersion)
        {
	        // create the building table for databases older than version 10
	        if (oldVersion < 10)
	        {
	            // Databases before version 10 lack this table. "if not exists" makes a repeated
	            // create harmless.
	            onCreate(database);
	        }
        }
    }
}
