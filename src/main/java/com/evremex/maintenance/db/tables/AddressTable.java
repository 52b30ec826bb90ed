package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Address lines for a workorderinfo row. Every column except woInfo_id may be null, and deleting
 * the workorderinfo row removes its address through the cascade.
 */
public class AddressTable extends BaseTable
{
	/*

        TABLE_NAME = "address"
        
        COLUMN_WOINFO_ID = "woInfo_id"
        COLUMN_ADDR1 = "address1"
        COLUMN_ADDR2 = "address2"
        COLUMN_ADDR3 = "address3"
        COLUMN_ADDR4 = "address4"
        COLUMN_CITY = "city"
        COLUMN_STATE = "state"
        COLUMN_ZIP_CODE = "zipCode"
        COLUMN_COUNTRY = "country"

		CREATE TABLE address
		(
				_id integer NOT NULL,
		    	woinfo_id integer NOT NULL,
				address1 text,
	        	address2 text,
				address3 text,
		        address4 text,
		        city text,
		        state text,
		        zipcode text,
		        country text,
		        CONSTRAINT address_pk PRIMARY KEY (_id),
		        CONSTRAINT address_woinfo_id_fk FOREIGN KEY (woinfo_id)
		        	REFERENCES workorderinfo(_id) ON DELETE CASCADE
		 )

	 */
	
	public static final String TABLE_NAME = "address";
	
	// Column COLUMN_ID = inherited from Base Class
	
	// Columns WorkorderInfo_id
    // Designated as "Foreign Key"
    public static final String COLUMN_WOINFO_ID = "woInfo_id";

    public static final String COLUMN_ADDR1 = "address1";
    public static final String COLUMN_ADDR2 = "address2";
    public static final String COLUMN_ADDR3 = "address3";
    public static final String COLUMN_ADDR4 = "address4";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_ZIP_CODE = "zipCode";
    public static final String COLUMN_COUNTRY = "country";
    
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_WOINFO_ID + " integer not null " + " references workorderinfo(_id) on delete cascade, "
            + COLUMN_ADDR1 + " text, "
            + COLUMN_ADDR2 + " text, "
            + COLUMN_ADDR3 + " text, "
            + COLUMN_ADDR4 + " text, "
            + COLUMN_CITY + " text, "
            + COLUMN_STATE + " text, "
            + COLUMN_ZIP_CODE + " text, "
            + COLUMN_COUNTRY + " text "
            + ");";

    /**
     * Fresh databases get the country column from DATABASE_CREATE, so the ALTER in onUpgrade must
     * never run for them.
     */
    public static void onCreate(SQLiteDatabase database) 
    {
            database.execSQL(DATABASE_CREATE);
    }

    /**
     * Does nothing when the version stays the same or goes down.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
    {
    	// schema version 2 added the country column
    	if (newVersion > oldVersion)
        {
            Log.w(AddressTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will update schema");
            if (oldVersion < 2)
            {
             	// This is gated on oldVersion because SQLite rejects adding a column that already
             	// exists. Existing rows read NULL for country.
             	database.execSQL("ALTER TABLE "+ TABLE_NAME + " ADD COLUMN " + COLUMN_COUNTRY + " TEXT ");
            }
        }
    }
            
}
