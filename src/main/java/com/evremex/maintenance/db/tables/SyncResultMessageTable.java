/*
 * Defines the SQLite schema of the syncresultmessage table, whose rows hold a required nodeName
 * and nodeValue and may point at a workorderinfo, item, timelog or subtask row, each with
 * cascading deletes. onUpgrade adds the subtask_id column to databases older than version 2.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class SyncResultMessageTable extends BaseTable {
	
	public static final String TABLE_NAME = "syncresultmessage";
	public static final String COLUMN_WOINFO_ID = "woInfo_id";
	public static final String COLUMN_ITEM_ID = "item_id";
	public static final String COLUMN_TIMELOG_ID = "timelog_id";
	public static final String COLUMN_SUBTASK_ID = "subtask_id";
	public static final String COLUMN_EDITED = "isEdited";
	public static final String COLUMN_NAME = "nodeName";
	public static final String COLUMN_VALUE = "nodeValue";

	/**
	 * SubTaskTable.FOREIGN_KEY has no trailing comma, so the ", " appended after it separates
	 * subtask_id from the isEdited column. The four reference columns are all nullable, so a row
	 * may point at none of them.
	 */
	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_WOINFO_ID + " integer  references workorderinfo(_id) on delete cascade, "
        + COLUMN_ITEM_ID + " integer  references item(_id) on delete cascade, "
        + COLUMN_TIMELOG_ID + " integer  references timelog(_id) on delete cascade, "
        + COLUMN_SUBTASK_ID + " integer " + SubTaskTable.FOREIGN_KEY + ", "
        + COLUMN_EDITED + " integer, "
        + COLUMN_NAME + " text not null, "
        + COLUMN_VALUE + " text not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (newVersion > oldVersion)
    	{
    		if (oldVersion < 2) {
    			// The new column is nullable with no default, so rows already present get NULL in
    			// subtask_id; a NOT NULL column could not be added this way without a default.
    			database.execSQL("ALTER TABLE syncresultmessage ADD COLUMN " + COLUMN_SUBTASK_ID + " integer " + SubTaskTable.FOREIGN_KEY);
    		}
    	}
	}

}
