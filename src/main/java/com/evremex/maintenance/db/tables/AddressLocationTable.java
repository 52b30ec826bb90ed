package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds a latitude and longitude for an address string. Both coordinates are NOT NULL, so a row
 * can only be inserted once a location is known.
 */
public class AddressLocationTable extends BaseTable
{
	/*
	CREATE TABLE addressLocation
	(
		_id integer NOT NULL,
		addressString text NOT NULL,
		latitude real NOT NULL,
		longitude real NOT NULL,
		CONSTRAINT addressLocation_pk PRIMARY KEY(_id)
	)
	*/
	    public static final String TABLE_NAME = "addressLocation";
        
        // Table name = "addressLocation"
        
        // Column 1 - Unique Id
        // Column COLUMN_ID = inherited from Base Class
        
        // Column 2 - Address
        public static final String COLUMN_ADDRESS = "addressString";
        
        // Column 3 - Latitude
        public static final String COLUMN_LAT = "latitude";
        
        // Column 4 - Longitude
        public static final String COLUMN_LONG = "longitude";
        
        // Database creation sql statement
        private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "("
                        + COLUMN_ID + " integer primary key autoincrement, "
                        + COLUMN_ADDRESS + " text not null, "
                        + COLUMN_LAT + " real not null, "
                        + COLUMN_LONG + " real not null );";

        /**
         * "if not exists" lets this run again on a database that already has the table without
         * failing.
         */
        public static void onCreate(SQLiteDatabase database) 
        {
                database.execSQL(DATABASE_CREATE);
        }

        /**
         * No upgrade steps exist yet, so any later column change needs its own version check here.
         */
        public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
        {
        }
}
