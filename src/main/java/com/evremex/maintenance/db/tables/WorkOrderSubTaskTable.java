/*
 * Defines a minimal per-work-order table with only _id, a required wo_id linked to workorder with
 * cascading delete, and a required syncResult text; it is created fresh or, for old databases,
 * during upgrade.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class WorkOrderSubTaskTable extends BaseTable {
	public static final String	TABLE_NAME		= "workordersubtask";

	public static final String	FOREIGN_KEY		= " references workordersubtask(_id) on delete cascade, ";
	public static final String	COLUMN_WO_ID	= "wo_id";
	public static final String	COLUMN_SYNCRESULT	= "syncResult";

	private static final String	DATABASE_CREATE	= "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, " + COLUMN_WO_ID + " integer not null " + WorkOrderTable.FOREIGN_KEY + COLUMN_SYNCRESULT + " text not null );";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Databases before version 2 lack the table, so onCreate creates it; databases at version 2 or
	 * later skip this step.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			if (oldVersion < 2) {
				onCreate(db);
			}
		}
	}

}
