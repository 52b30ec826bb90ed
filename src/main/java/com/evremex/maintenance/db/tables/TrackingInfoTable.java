package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table that stores PO Item serialnumber and trackingids. 
 */
public class TrackingInfoTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "trackinginfo";
   
   /**
    * Name of the old table. 
    */
   public static final String OLD_TABLE_NAME = "trackingids";
   
   /**
    * Column for the transaction id. 
    */
   public static final String COLUMN_TRANSACTIONID = "transactionid";
   
   /**
    * Column for the tracking id. 
    */
   public static final String COLUMN_TRACKINGID = "trackingid";
   
   /**
    * Column for the serial number.
    */
   public static final String COLUMN_SERIALNUM = "serialnum";
   
   /**
    * Create the main table. 
    */
   private static final String DATABASE_CREATE = "create table if not exists " 
                                                + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                + COLUMN_TRANSACTIONID + " integer " + TransactionDetailTable.FOREIGN_KEY
                                                + COLUMN_TRACKINGID + " text, "
                                                + COLUMN_SERIALNUM + " text );";
     
   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // Because of "if not exists", this is a no-op when the table is present. Existing rows and
      // columns are left as they are. Rows cascade away with their transaction detail row when
      // foreign key enforcement is on.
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
            // The new table name is created directly here, with the serial number column already
            // in place.
            onCreate(database);
         }
         
         // This check is exclusive with the one above, so only versions 7 and 8 reach it.
         else if(oldVersion < 9)
         {
            // The column is added while the table still has its old name, so this statement must
            // run before the rename.
            database.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " ADD COLUMN " + COLUMN_SERIALNUM + " text ");
            // The rename carries the rows and the column just added over to the new table name.
            database.execSQL("ALTER TABLE " + OLD_TABLE_NAME + " RENAME TO " + TABLE_NAME);
         }
      }
   }

}
