/*
 * Defines item rows that belong to a work-order material row. Each row stores the item's original
 * values beside new ones: item type code, inventory location code, type description and quantity,
 * each in an Orig column and a New column. Integer deleted and updated columns and an optional
 * uuid complete the row. Deleting the parent material row removes its items when foreign keys are
 * enforced.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class ItemTable extends BaseTable
{
    public static final String TABLE_NAME = "item";
    /**
     * Tail for another table's column definition. It makes that column reference an item row with
     * cascade delete.
     */
    public static final String FOREIGN_KEY = " references item(_id) on delete cascade, ";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_WOMATERIAL_ID = "womaterial_id";
    public static final String COLUMN_WO_DETAIL = "woDetailId";
    public static final String COLUMN_ITEMTYPE_ORIG = "itemTypeCodeOrig";
    public static final String COLUMN_INVLOCATION_ORIG = "invLocationCodeOrig";
    public static final String COLUMN_ITEMTYPEDESC_ORIG = "itemTypeDescOrig";
    public static final String COLUMN_QUANTITY_ORIG = "quantityOrig";
    public static final String COLUMN_ITEMTYPE_NEW = "itemTypeCodeNew";
    public static final String COLUMN_INVLOCATION_NEW = "invLocationCodeNew";
    public static final String COLUMN_ITEMTYPEDESC_NEW = "itemTypeDescNew";
    public static final String COLUMN_QUANTITY_NEW = "quantityNew";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_UPDATED = "updated";

    /**
     * Apart from the key, womaterial_id, woDetailId, deleted and updated are the only not-null
     * columns, so an insert must set them. The Orig and New value columns may stay null, and the
     * quantities are real, so fractional amounts fit.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME
            + "("
            + _ID
            + " integer primary key autoincrement, "
            + COLUMN_WOMATERIAL_ID
            + " integer not null " 
            + " references workordermaterial(" + _ID + ") on delete cascade, "
            + COLUMN_WO_DETAIL
            + " integer not null, " 
            + COLUMN_ITEMTYPE_ORIG
            + " text, " 
            + COLUMN_INVLOCATION_ORIG
            + " text, " 
            + COLUMN_ITEMTYPEDESC_ORIG
            + " text, " 
            + COLUMN_QUANTITY_ORIG
            + " real, " 
            + COLUMN_ITEMTYPE_NEW
            + " text, " 
            + COLUMN_INVLOCATION_NEW
            + " text, " 
            + COLUMN_ITEMTYPEDESC_NEW
            + " text, " 
            + COLUMN_QUANTITY_NEW
            + " real, " 
            + COLUMN_DELETED
            + " integer not null, " 
            + COLUMN_UPDATED
            + " integer not null, " 
            + COLUMN_UUID
            + " text"
            +" );";

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

}
