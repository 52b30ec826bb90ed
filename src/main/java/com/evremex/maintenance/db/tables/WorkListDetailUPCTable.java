package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * The upcs associated with an item in a work list.
 */
public class WorkListDetailUPCTable extends BaseTable
{
   /**
    * Name of the table.
    */
   public static final String TABLE_NAME = "worklistdetailupc";

   /**
    * The id of the corresponding WorkListDetailTable record.
    */
   public static final String COLUMN_WLD_ID = "wld_id";

   /**
    * The upc itself.
    */
   public static final String COLUMN_UPC = "upc";

   /**
    * Create the main table.
    */
   private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                 + COLUMN_WLD_ID + " integer " + WorkListDetailTable.FOREIGN_KEY
                                                 + COLUMN_UPC + " text not null );";

   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // wld_id is nullable and not unique, so an item can have several UPCs, or a UPC can have no
      // item. UPCs cascade away with their work list detail row.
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
            // This creates the table only if it is absent and leaves an existing one as it is.
            onCreate(database);
         }
      }
   }
}
