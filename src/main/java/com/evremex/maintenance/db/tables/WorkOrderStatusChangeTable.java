/*
 * Defines a table logging status changes per work order. Each row links through wo_id to a
 * workorder row, which the cascade clause deletes it with. Each row stores a required status text,
 * an optional reason text and an integer UTC timestamp column.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class WorkOrderStatusChangeTable extends BaseTable {

	public static final String	TABLE_NAME					= "workorderstatuschange";
	public static final String	FOREIGN_KEY					= " references workorderstatuschange(_id) on delete cascade, ";

	// WO ID
	public static final String	COLUMN_WO_ID				= "wo_id";

	// STATUS
	public static final String	COLUMN_STATUS_VALUE			= "statusValue";
	public static final String	COLUMN_REASON_VALUE			= "reasonValue";

	// DATE STATUS CHANGED
	public static final String	COLUMN_UTC_TIMESTAMP		= "utcTimestamp";

	// SQL Statement used to create this table
	private static final String	DATABASE_CREATE				= "create table if not exists " + TABLE_NAME + "(_id integer primary key autoincrement, " + COLUMN_WO_ID + " integer not null " + WorkOrderTable.FOREIGN_KEY + COLUMN_STATUS_VALUE + " text not null, " + COLUMN_REASON_VALUE + " text, "
																				+ COLUMN_UTC_TIMESTAMP + " integer);";

	public static void onCreate(SQLiteDatabase db) {
		// create the table
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Databases older than version 13 lack this table, so the upgrade simply runs onCreate; if not
	 * exists keeps that harmless when the table is already present.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			if (oldVersion < 13) {
				onCreate(db);
			}
		}
	}

}
