package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * The list of details (items) of a physical inventory work list.
 */
public class WorkListDetailTable extends BaseTable
{
   /**
    * Name of the table.
    */
   public static final String TABLE_NAME = "worklistdetail";

   /**
    * Column for the associated header record.
    */
   public static final String COLUMN_PHYSINVID = "physinvid";

   /**
    * Column for the server id.
    */
   public static final String COLUMN_SERVERID = "serverid";

   /**
    * Column for the item code.
    */
   public static final String COLUMN_CODE = "code";

   /**
    * Column for the item description.
    */
   public static final String COLUMN_DESCRIPTION = "description";

   /**
    * Column for the aisle bin location.
    */
   public static final String COLUMN_AISLEBIN = "aislebin";

   /**
    * Column for the item category.
    */
   public static final String COLUMN_CATEGORY = "category";

   /**
    * Column for the item make.
    */
   public static final String COLUMN_MAKE = "make";

   /**
    * Columm for the item model.
    */
   public static final String COLUMN_MODEL = "model";

   /**
    * Column for the item quantity.
    */
   public static final String COLUMN_QUANTITY = "quantity";

   /**
    * Column for the item's tracking type.
    */
   public static final String COLUMN_TRACKINGTYPE = "trackingtype";

   /**
    * Optional notes entered by the user.
    */
   public static final String COLUMN_DETAIL_NOTES = "detailnotes";

   /**
    * System quantity of the item.
    */
   public static final String COLUMN_SYSTEM_QUANTITY = "systemquantity";

   /**
    * Column for the qualifier needed for a foreign key.
    */
   public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + _ID + ") on delete cascade, ";

   /**
    * Create the main table.
    */
   private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                 + COLUMN_SERVERID + " integer not null, " + COLUMN_PHYSINVID + " integer " + PhysicalInventoryTable.FOREIGN_KEY
                                                 + COLUMN_CODE + " text not null, "
                                                 + COLUMN_DESCRIPTION + " text not null, "
                                                 + COLUMN_AISLEBIN + " text null, "
                                                 + COLUMN_CATEGORY + " text null, "
                                                 + COLUMN_MAKE + " text null, "
                                                 + COLUMN_MODEL + " text null, "
                                                 + COLUMN_QUANTITY + " real, "
                                                 + COLUMN_TRACKINGTYPE + " integer not null, "
                                                 + COLUMN_DETAIL_NOTES + " text null, "
                                                 + COLUMN_SYSTEM_QUANTITY + " real );";

   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // The server id, code, description and tracking type are required. The physical inventory id
      // is nullable, so a detail row may have no header. Deleting a header cascades to its
      // details, and from there to their UPC rows, when foreign key enforcement is on.
      database.execSQL(DATABASE_CREATE);
   }

   /**
    * Handle any upgrade actions.
    * @param database The database.
    * @param oldVersion The old version.
    * @param newVersion The new version.
    */
   public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
   {
      // A downgrade or an unchanged version runs nothing.
      if(newVersion > oldVersion)
      {
         // if the version is older than 7, just make a new table
         if(oldVersion < 7)
         {
            // A fresh table already has every column, so the ADD COLUMN steps sit in the else
            // branch. Running them here would fail on duplicate column names.
            onCreate(database);
         }
         // otherwise add the columns the existing table is missing
         else
         {
            // These checks are cumulative, not exclusive. Upgrading from 9 runs both, while
            // upgrading from 11 runs only the second.
            if(oldVersion < 10)
            {
               // SQLite requires a non-null default when adding a NOT NULL column, so existing
               // rows get tracking type 1.
               database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TRACKINGTYPE + " integer not null DEFAULT 1 ");
            }

            if(oldVersion < 12)
            {
               // Both added columns are nullable, so existing rows read NULL for them until they
               // are written.
               database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DETAIL_NOTES + " text ");
               database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SYSTEM_QUANTITY + " real ");
            }
         }
      }
   }
}
