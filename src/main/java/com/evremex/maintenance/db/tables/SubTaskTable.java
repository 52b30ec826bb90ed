/*
 * Defines the SQLite schema of the subtask table, whose rows belong to a workordersubtask row and
 * store a subwo_id, an updated integer and several text fields. Some of these fields come as Orig
 * and New pairs for tech notes, status, priority, category and subcategory. The table publishes
 * FOREIGN_KEY, which syncresultmessage uses to tie its rows to a subtask, and onUpgrade creates
 * the table on databases older than version 2.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class SubTaskTable extends BaseTable {
	
	public static final String TABLE_NAME = "subtask";
	/**
	 * Unlike the FOREIGN_KEY of setup, status or routeheader, this one ends with a space and no
	 * comma, so callers add the separator themselves. This also lets it end an ALTER TABLE column
	 * definition as it is.
	 */
	public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade ";
	public static final String COLUMN_WOSUBTASK_ID = "wosubtask_id";
	public static final String COLUMN_SUBWO_ID = "subwo_id";
	public static final String COLUMN_UPDATED = "updated";
	public static final String COLUMN_BRIEFDESC = "briefDesc";
	public static final String COLUMN_TECHNOTES_ORIG = "techNotesOrig";
	public static final String COLUMN_TECHNOTES_NEW = "techNotesNew";
	public static final String COLUMN_STATUS_ORIG = "statusOrig";
	public static final String COLUMN_STATUS_NEW = "statusNew";
	public static final String COLUMN_PRIORITY_ORIG = "priorityOrig";
	public static final String COLUMN_PRIORITY_NEW = "priorityNew";
	public static final String COLUMN_CATEGORY_ORIG = "categoryOrig";
	public static final String COLUMN_CATEGORY_NEW = "categoryNew";
	public static final String COLUMN_SUBCATEGORY_NEW = "subcategoryNew";
	public static final String COLUMN_SUBCATEGORY_ORIG = "subcategoryOrig";
	public static final String COLUMN_PROBLEMDESC = "problemDesc";
	public static final String COLUMN_ACCESSNOTES = "accessNotes";

	/**
	 * subwo_id is required but carries no reference, so nothing here checks it against another
	 * table or deletes rows along with it. Besides the two ids, only updated is required, and
	 * every text field may be null.
	 */
	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + " (" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_WOSUBTASK_ID + " integer not null  references workordersubtask(_id) on delete cascade, "
        + COLUMN_SUBWO_ID + " integer not null, "
        + COLUMN_BRIEFDESC + " text, "
        + COLUMN_TECHNOTES_ORIG + " text, "
        + COLUMN_TECHNOTES_NEW + " text, "
        + COLUMN_STATUS_ORIG + " text, "
        + COLUMN_STATUS_NEW + " text, "
        + COLUMN_PRIORITY_ORIG + " text, "
        + COLUMN_PRIORITY_NEW + " text, "
        + COLUMN_CATEGORY_ORIG + " text, "
        + COLUMN_CATEGORY_NEW + " text, "
        + COLUMN_SUBCATEGORY_ORIG + " text, "
        + COLUMN_SUBCATEGORY_NEW + " text, "
        + COLUMN_PROBLEMDESC + " text, "
        + COLUMN_ACCESSNOTES + " text, "
        + COLUMN_UPDATED + " integer not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	// Because the create statement uses "if not exists", this step does not fail when the
    	// table already exists.
    	if (newVersion > oldVersion)
    	{
    		if (oldVersion < 2)
    			onCreate(database);
    	}
    }
}
