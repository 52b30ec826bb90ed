package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table that stores invloc requests and remotely submit requests.
 */
public class WOCheckInOutTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "checkinout";
   
   /**
    * Column for the inventory location id. 
    */
   public static final String COLUMN_INVLOCATION = "invlocation";
   
   /**
    * Column for the request date. 
    */
   public static final String COLUMN_REQUESTDATE = "requestDate";
   
   /**
    * Column for the remote work order id. 
    */
   public static final String COLUMN_WOID = "poid";
   
   /**
    * Column for the remote guid. 
    */
   public static final String COLUMN_GUID = "guid";
   
   /**
    * Column for the remote status. 
    */
   public static final String COLUMN_STATUS = "status";
   
   /**
    * Column for the remote error message. 
    */
   public static final String COLUMN_ERRORMSG = "errormsg";
   
   /**
    * Column for the qualifier needed for a foreign key. 
    */
   public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + _ID + ") on delete cascade, ";
   
   /**
    * Create the main table. 
    */
   private static final String DATABASE_CREATE = "create table if not exists " 
                                                + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                + COLUMN_INVLOCATION + " text, " 
                                                + COLUMN_REQUESTDATE + " integer, "
                                                + COLUMN_WOID + " integer, "
                                                + COLUMN_GUID + " text, "
                                                + COLUMN_STATUS + " integer, "
                                                + COLUMN_ERRORMSG + " text null );";
     
   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // Apart from _id, every column is nullable, so a row can be inserted with none of them set.
      // COLUMN_WOID is stored under the name poid, so queries must use the constant rather than a
      // literal. Transaction detail rows referencing a row here cascade away when it is deleted.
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
