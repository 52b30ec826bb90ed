package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Files attached to an asset. asset_id may be null, and a deleted asset takes its attachments with
 * it.
 */
public class AssetAttachmentTable extends BaseTable {
	/*
	 * CREATE TABLE assetAttachment ( _id INTEGER NOT NULL, asset_id INTEGER
	 * FOREIGN KEY, fileName TEXT NOT NULL, type TEXT NOT NULL,
	 * CONSTRAINT asset_pk PRIMARY KEY(_id), CONSTRAINT asset_fk_asset_id
	 * FOREIGN KEY(asset_id) REFERENCES asset(_id) ON DELETE CASCADE )
	 */
	public static final String TABLE_NAME = "assetAttachment";

	// Column COLUMN_ID = inherited from Base Class

	// Columns Asset_id
	// Designated as "Foreign Key"
	public static final String COLUMN_ASSET_ID = "asset_id";

	public static final String COLUMN_FILENAME = "fileName";
	public static final String COLUMN_TYPE = "type";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_ASSET_ID
			+ " integer " + AssetTable.FOREIGN_KEY + COLUMN_FILENAME
			+ " text not null, " + COLUMN_TYPE + " text not null " + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// do schema upgrade if version (oldVersion) < DATABASE_VERSION
		if (newVersion > oldVersion) {
			// Databases before version 8 lack this table. "if not exists" keeps the create
			// harmless if the table is already there.
			if (oldVersion < 8) {
				onCreate(database);
			}
		}
	}
}
