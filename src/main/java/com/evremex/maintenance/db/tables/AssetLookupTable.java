package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class AssetLookupTable extends BaseTable {
	/*
	 * CREATE TABLE assetlookup ( _id INTEGER NOT NULL, setup_id INTEGER NOT
	 * NULL FOREIGN KEY, code TEXT NOT NULL, name TEXT, prop TEXT, unit TEXT,
	 * warranty_date INTEGER, CONSTRAINT assetlookup_pk PRIMARY KEY(_id),
	 * CONSTRAINT fk_location_setup FOREIGN KEY(setup_id) REFERENCES setup(_id)
	 * ON DELETE CASCADE )
	 */
	public static final String TABLE_NAME = "assetlookup";

	// Column COLUMN_ID = inherited from Base Class

	// Columns Setup_id
	// Designated as "Foreign Key"
	public static final String COLUMN_SETUP_ID = "setup_id";
	/**
	 * Fragment that a referencing table appends after its column type. It ends in ", " so the next
	 * column definition must follow directly.
	 */
	public static final String FOREIGN_KEY = " references assetlookup(_id) on delete cascade, ";

	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PROPERTY = "prop";
	public static final String COLUMN_UNIT = "unit";
	public static final String COLUMN_WARRANTY_DATE = "warranty_date";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SETUP_ID
			+ " integer not null " + " references setup(_id) on delete cascade, " + COLUMN_CODE
			+ " text not null, " + COLUMN_NAME + " text, " + COLUMN_PROPERTY
			+ " text, " + COLUMN_UNIT + " text, " + COLUMN_WARRANTY_DATE
			+ " integer null " + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// upgrade the schema only when moving to a newer version
		if (newVersion > oldVersion) {
			// The else-if matters here. Before version 5, onCreate already builds warranty_date,
			// and adding it again would fail as a duplicate column.
			if (oldVersion < 5) {
				onCreate(database);
			} else if (oldVersion < 10) {
				// add a column for appending warranty date
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
						+ COLUMN_WARRANTY_DATE + " integer ");
			}
		}
	}
}
