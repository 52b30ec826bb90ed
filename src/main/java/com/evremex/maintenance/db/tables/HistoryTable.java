/*
 * Defines the history table, whose rows carry a server id, code, start and pulled dates, a
 * description and a type, and may point at an asset row. onCreate creates the table only if it is
 * missing, and onUpgrade reuses onCreate so that databases older than version 4 gain the table.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class HistoryTable extends BaseTable
{
    public static final String TABLE_NAME = "history";
    /**
     * Column-definition tail for other tables. Appended after a column's type, it makes that
     * column reference a history row with cascade delete, and its trailing comma lets the next
     * column follow.
     */
    public static final String FOREIGN_KEY = " references history(_id) on delete cascade, ";
    public static final String COLUMN_ASSET_ID = "asset_id";
    public static final String COLUMN_SERVERID = "serverid";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DATEPULLED = "datepulled";
    public static final String COLUMN_DATESTART = "datestart";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TYPENAME = "typename";

    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_ASSET_ID
            + " integer " 
            + " references asset(" + _ID + ") on delete cascade, "
            + COLUMN_SERVERID
            + " integer not null, "
            + COLUMN_CODE
            + " text not null, "
            + COLUMN_DATESTART
            + " integer not null, " 
            + COLUMN_DATEPULLED
            + " integer not null, "
            + COLUMN_DESC
            + " text, "
            + COLUMN_TYPE
            + " integer not null, "
            + COLUMN_TYPENAME
            + " text not null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            if (oldVersion < 4)
            {
                onCreate(db);
            }
        }
    }

}
