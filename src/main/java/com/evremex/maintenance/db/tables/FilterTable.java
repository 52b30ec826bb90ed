/*
 * Defines the table of saved work-order filters and seeds it. onCreate builds the table and
 * inserts two rows: a hidden row named "__default__" and a visible "All" row. onUpgrade brings
 * older databases forward by adding columns in version steps. The version checks are separate ifs
 * rather than else-ifs, so a database that is several versions behind passes through every step it
 * missed, in order.
 */
package com.evremex.maintenance.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class FilterTable extends BaseTable
{
    public static final String TABLE_NAME = "workorderfilter";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PROPERTY = "property";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_EMPLOYEE = "employee";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_FROMCALLDATE = "fromcalldate";
    public static final String COLUMN_TOCALLDATE = "tocalldate";
    public static final String COLUMN_SORTBY = "sortBy";
    public static final String COLUMN_SORTBYORDER = "sortByOrder";
    public static final String COLUMN_DISPLAY = "display";
    public static final String COLUMN_POSITION = "position";

    /**
     * Only name is not null. The criteria columns are nullable text, and the date, sort, display
     * and position columns are nullable integers, so a row may leave any of them unset.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_NAME
            + " text not null, "
            + COLUMN_PROPERTY
            + " text, "
            + COLUMN_CATEGORY
            + " text, "
            + COLUMN_PRIORITY
            + " text, "
            + COLUMN_EMPLOYEE
            + " text, "
            + COLUMN_STATUS
            + " text, "
            + COLUMN_FROMCALLDATE
            + " integer, "
            + COLUMN_TOCALLDATE
            + " integer, "
            + COLUMN_SORTBY
            + " integer, "
            + COLUMN_SORTBYORDER
            + " integer, "
            + COLUMN_DISPLAY
            + " integer, "
            + COLUMN_POSITION
            + " integer"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
        // hidden default filter, followed by the visible "All" filter
        ContentValues def = new ContentValues();
        def.put(COLUMN_NAME, "__default__");
        def.put(COLUMN_PROPERTY, "");
        def.put(COLUMN_CATEGORY, "");
        def.put(COLUMN_PRIORITY, "");
        def.put(COLUMN_EMPLOYEE, "");
        def.put(COLUMN_STATUS, "");
        def.put(COLUMN_FROMCALLDATE, 0);
        def.put(COLUMN_TOCALLDATE, 0);
        def.put(COLUMN_SORTBY, 0);
        def.put(COLUMN_SORTBYORDER, 1);
        // The hidden row gets display false and position -1, and the visible row gets display true
        // and position 0. Ordering by position therefore puts the hidden row first. The booleans
        // are stored in the integer display column.
        def.put(COLUMN_DISPLAY, false);
        def.put(COLUMN_POSITION, -1);
        db.insert(TABLE_NAME, null, def);
        
        ContentValues all = new ContentValues();
        all.put(COLUMN_NAME, "All");
        all.put(COLUMN_PROPERTY, "");
        all.put(COLUMN_CATEGORY, "");
        all.put(COLUMN_PRIORITY, "");
        all.put(COLUMN_EMPLOYEE, "");
        all.put(COLUMN_STATUS, "");
        all.put(COLUMN_FROMCALLDATE, 0);
        all.put(COLUMN_TOCALLDATE, 0);
        all.put(COLUMN_SORTBY, 0);
        all.put(COLUMN_SORTBYORDER, 1);
        all.put(COLUMN_DISPLAY, true);
        all.put(COLUMN_POSITION, 0);
        db.insert(TABLE_NAME, null, all);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A call where newVersion is not above oldVersion, such as a downgrade, changes nothing.
        if(newVersion > oldVersion)
        {
            if (oldVersion < 3)
            {
                // The added columns carry no default, so rows that existed before the upgrade get
                // null call dates rather than the 0 that onCreate seeds.
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_FROMCALLDATE+" INTEGER ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_TOCALLDATE+" INTEGER ");
            }
            if (oldVersion < 5)
            {
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SORTBYORDER+" INTEGER ");
                ContentValues values = new ContentValues();
                values.put(COLUMN_SORTBYORDER, 1);
                // The null where-clause sets sortByOrder to 1 in every existing row, matching the
                // seeded rows, because the new column would otherwise be null. This update must
                // come after the ALTER. Example: upgrading from version 2 runs both blocks, from 3
                // or 4 only this block, and from 5 neither.
                db.update(TABLE_NAME, values, null, null);
            }
        }
    }

}
