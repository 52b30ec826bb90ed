/*
 * Defines the SQLite schema of the signature table, where each row ties a signer name, a signing
 * date and optional blob data to a workorder row and carries a syncedToVoyager integer. onUpgrade
 * is empty, so the create statement is the only schema this table has.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class SignatureTable extends BaseTable {
	
	public static final String TABLE_NAME = "signature";
	public static final String COLUMN_WO_ID = "wo_id";
	public static final String COLUMN_VOYAGERSYNCED = "syncedToVoyager";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_SIGNERNAME = "signerName";
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_DATESIGNED = "dateSigned";

	/**
	 * code is unique, so inserting a second row with the same code fails with a constraint error.
	 * wo_id names workorder(_id) directly rather than through a shared constant.
	 */
	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_CODE + " integer not null unique, "
        + COLUMN_WO_ID + " integer not null  references workorder(_id) on delete cascade, "
        + COLUMN_SIGNERNAME + " text not null, "
        + COLUMN_DATA + " blob, "
        + COLUMN_DATESIGNED + " integer not null, "
        + COLUMN_VOYAGERSYNCED + " integer not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
    @SuppressWarnings("unused")
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

}
