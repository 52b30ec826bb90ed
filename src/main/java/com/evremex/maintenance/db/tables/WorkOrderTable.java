/*
 * Defines the central workorder table: one row per work order with a unique integer code, md5sum
 * and suuid text, sync state and result fields, three integer date columns and an optional
 * headerWO_id. Other table classes splice FOREIGN_KEY into their own create statements, so their
 * wo_id rows refer to this table's _id and are deleted with it when SQLite foreign key enforcement
 * is on. onCreate builds the current schema, and onUpgrade adds the two columns missing from older
 * versions.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WorkOrderTable extends BaseTable {
	public static final String	TABLE_NAME			= "workorder";

	public static final String	FOREIGN_KEY			= " references workorder(_id) on delete cascade, ";
	// WO Code
	public static final String	COLUMN_CODE			= "code";
	public static final String	COLUMN_MD5SUM		= "md5sum";
	public static final String	COLUMN_UUID			= "suuid";
	public static final String	COLUMN_EDITABLE		= "editable";
	public static final String	COLUMN_SYNC_STATE	= "syncState";
	public static final String	COLUMN_SYNC_STATUS	= "syncstatus";
	public static final String	COLUMN_SYNC_RESULT	= "syncresult";
	public static final String	COLUMN_CALL_DATE	= "callms";
	public static final String	COLUMN_SCHEDULE_DATE	= "schedulems";
	public static final String	COLUMN_COMPLETED_DATE	= "completedms";
	public static final String	COLUMN_HEADER_WO_ID	= "headerWO_id";

	/**
	 * code is not null and unique, so inserting a second row with an existing code fails;
	 * syncState must also always be supplied.
	 */
	private static final String	DATABASE_CREATE		= "create table if not exists " + TABLE_NAME + "(_id integer primary key autoincrement, " + COLUMN_CODE + " integer not null unique, " + COLUMN_MD5SUM + " text, " + COLUMN_UUID + " text, " + COLUMN_EDITABLE + " text, "
														+ COLUMN_SYNC_STATE + " integer not null," + COLUMN_SYNC_STATUS + " text, " + COLUMN_SYNC_RESULT + " text, " + COLUMN_CALL_DATE + " integer, " + COLUMN_SCHEDULE_DATE + " integer, " + COLUMN_COMPLETED_DATE + " integer, "
														+ COLUMN_HEADER_WO_ID + " integer );";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			Log.w(AddressTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will update schema");
			// A version 1 table lacks headerWO_id; an upgrade from version 1 to version 7 or later
			// runs both ALTER steps in order.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_HEADER_WO_ID + " integer ");
			}
			if (oldVersion < 7) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_EDITABLE + " text ");
			}
		}
	}

}
