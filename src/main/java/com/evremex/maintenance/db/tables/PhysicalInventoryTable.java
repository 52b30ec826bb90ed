/*
 * Defines the physical inventory table. Each row carries a count code, a worklist code, an
 * inventory location, a guid, optional notes, a date, a status and an error message, plus three
 * signer slots of name, signature blob and date. onCreate builds the full table. onUpgrade takes
 * one of two exclusive paths chosen by the old version: databases below 7 get the whole table,
 * while those from 7 to 11 already have the table and gain only the nine signature columns.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class PhysicalInventoryTable extends BaseTable
{
    public static final String TABLE_NAME = "physicalinventory";
    /**
     * Tail for another table's column definition. It makes that column reference a
     * physicalinventory row with cascade delete.
     */
    public static final String FOREIGN_KEY = " references physicalinventory(_id) on delete cascade, ";
    public static final String COLUMN_PHYSINVCODE = "physinvcode";
    public static final String COLUMN_PINOTES = "pinotes";
    public static final String COLUMN_WORKLISTCODE = "worklistcode";
    public static final String COLUMN_INVLOCATION = "invlocation";
    public static final String COLUMN_DATEINVENTORIED = "dateinventoried";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ERRORMSG = "errormsg";
    public static final String COLUMN_SIGNER1_NAME = "signer1name";
    public static final String COLUMN_SIGNATURE1 = "signature1";
    public static final String COLUMN_SIGNATURE1_DATE = "signature1date";
    public static final String COLUMN_SIGNER2_NAME = "signer2name";
    public static final String COLUMN_SIGNATURE2 = "signature2";
    public static final String COLUMN_SIGNATURE2_DATE = "signature2date";
    public static final String COLUMN_SIGNER3_NAME = "signer3name";
    public static final String COLUMN_SIGNATURE3 = "signature3";
    public static final String COLUMN_SIGNATURE3_DATE = "signature3date";

    /**
     * physinvcode, worklistcode, invlocation and guid are not null and must be set on insert.
     * Status, the dates, the notes, the error message and all signer columns may be null.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_PHYSINVCODE 
            + " text not null, "
            + COLUMN_PINOTES 
            + " text null, " 
            + COLUMN_WORKLISTCODE
            + " text not null, "
            + COLUMN_INVLOCATION + " text not null, "
            + COLUMN_DATEINVENTORIED
            + " integer null, "
            + COLUMN_GUID 
            + " text not null, "
            + COLUMN_STATUS 
            + " integer, "
            + COLUMN_ERRORMSG
            + " text null, "
            + COLUMN_SIGNER1_NAME
            + " text null, "
            + COLUMN_SIGNATURE1
            + " blob, "
            + COLUMN_SIGNATURE1_DATE
            + " integer null, "
            + COLUMN_SIGNER2_NAME
            + " text null, "
            + COLUMN_SIGNATURE2
            + " blob, "
            + COLUMN_SIGNATURE2_DATE
            + " integer null, " 
            + COLUMN_SIGNER3_NAME
            + " text null, "
            + COLUMN_SIGNATURE3
            + " blob, "
            + COLUMN_SIGNATURE3_DATE
            + " integer null"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A downgrade or an unchanged version leaves the table as it is.
        if (newVersion > oldVersion)
        {
            // Example: from version 5 this branch creates the table with all its columns and skips
            // the ALTERs. From version 9 the else branch runs instead, and from 12 on neither
            // runs.
            if (oldVersion < 7)
            {
                onCreate(db);
            }
            // a table created above already has the signature columns
            else if (oldVersion < 12)
            {
                // Each statement adds one column, which SQLite fills with null for existing rows,
                // so rows saved before the upgrade have no signer data. If a column already
                // exists, its ALTER fails with a duplicate-column error.
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNER1_NAME+" text ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNATURE1+" blob ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNATURE1_DATE+" integer ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNER2_NAME+" text ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNATURE2+" blob ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNATURE2_DATE+" integer ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNER3_NAME+" text ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNATURE3+" blob ");
                db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_SIGNATURE3_DATE+" integer ");
            }
        }
    }

}
