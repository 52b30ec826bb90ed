/*
 * Defines the SQLite schema of the subCategory table, where each row holds a required value and
 * references a category row, so subcategories are removed with their category when cascading
 * foreign keys are enforced. onUpgrade is empty.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class SubCategoryTable extends BaseTable {
	
	public static final String TABLE_NAME = "subCategory";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_VALUE = "value";

	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_CATEGORY_ID + " integer not null  references category(_id) on delete cascade, "
        + COLUMN_VALUE + " text not null "
        + ");";
	
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
    @SuppressWarnings("unused")
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
