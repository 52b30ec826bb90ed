package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table that stores the details of transactions (Purchaser orders receiving data, transfer order data and check in/out WO data).
 */
public class TransactionDetailTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "transactiondetail";
   
   /**
    * Column for the transfer id. 
    */
   public static final String COLUMN_TRANSFERID = "transferid";
   
   /**
    * Column for the received id. 
    */
   public static final String COLUMN_RECEIVEID = "receiveid";
   
   /**
    * Column for the chekcinoutid. 
    */
   public static final String COLUMN_CHECKINOUTID = "checkinoutid";
   
   /**
    * Column for the UPC. 
    */
   public static final String COLUMN_UPC = "upc";
   
   /**
    * Column for the item type. 
    */
   public static final String COLUMN_ITEMTYPE = "itemtype";
   
   /**
    * Column for the quantity. 
    */
   public static final String COLUMN_QUANTITY = "quantity";
   
   /**
    * Column for the description. 
    */
   public static final String COLUMN_DESCRIPTION = "description";
   
   /**
    * Column for the qualifier needed for a foreign key. 
    */
   public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + _ID + ") on delete cascade, ";
   
   /**
    * Create the main table. 
    */
   private static final String DATABASE_CREATE = "create table if not exists " 
                                                + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                + COLUMN_TRANSFERID + " integer " + ICTransferTable.FOREIGN_KEY
                                                + COLUMN_RECEIVEID + " integer " + POReceiveTable.FOREIGN_KEY
                                                + COLUMN_CHECKINOUTID + " integer " + WOCheckInOutTable.FOREIGN_KEY
                                                + COLUMN_UPC + " text, "
                                                + COLUMN_ITEMTYPE + " text, "
                                                + COLUMN_QUANTITY + " real, "
                                                + COLUMN_DESCRIPTION + " text );";
   
   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // Each reference cascades, so deleting a transfer, receive or check in/out row removes its
      // detail rows, and through TrackingInfoTable their tracking rows. Cascades apply only when
      // foreign key enforcement is on for the connection. The statement parses only if each
      // referenced table's qualifier supplies the comma before the next column, as this class's
      // own FOREIGN_KEY does. Quantity is real, so fractional amounts are kept.
      database.execSQL(DATABASE_CREATE);
   }

   /**
    * Handle any upgrage actions.  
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
            // This creates the table only if it is absent. A table that already exists keeps its
            // rows and columns.
            onCreate(database);
         }
      }
   }

}
