package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * woid is nullable, so a call can be stored without a work order. Once linked, deleting the work
 * order deletes the call. calllogid is always required.
 */
public class CallCenterCallTable extends BaseTable
{
	/*
	callcentercall (
	_id integer NOT NULL, 
	calllogid integer NOT NULL, 
	woid integer FOREIGN KEY, 
	logindate integer, 
	data blob NULL, 
	CONSTRAINT calllogid_pk PRIMARY KEY (_id), 
	CONSTRAINT fk_callcenter_wo FOREIGN KEY (woid) REFERENCES workorder (_id) ON DELETE CASCADE )
	 */
    public static final String TABLE_NAME = "callcentercall";
    
    //Columns WO_id
    //Designated as "Foreign Key"
    public static final String COLUMN_WO_ID= "woid";
    
    // Column Data
    public static final String COLUMN_DATA = "data";
    
    public static final String COLUMN_CALL_LOG_ID = "calllogid";

	public static final String COLUMN_LOGIN_DATE = "logindate";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_CALL_LOG_ID + " integer not null, "
                    + COLUMN_WO_ID + " integer  references workorder(_id) on delete cascade, "
                    + COLUMN_LOGIN_DATE + " integer, "
                    + COLUMN_DATA + " blob "
                    + ");";

    public static void onCreate(SQLiteDatabase database) 
    {
            database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
    {
    	if (newVersion > oldVersion)
        {
    		 if (oldVersion < 7)
    		 {
                 // Versions before 7 lack this table, and nothing runs on a downgrade.
                 onCreate(database);
    		 }
        }
    }
}
