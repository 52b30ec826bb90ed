package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * The vendor codes and names for lookups.
 */
public class VendorLookupTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "vendorlookup"; 
   
   /**
    * Column for the id of the setup table that was used to retrieve this vendor.
    */
   public static final String COLUMN_SETUP_ID = "setup_id";
   
   /**
    * Column for the vendor code. 
    */
   public static final String COLUMN_CODE = "code"; 
   
   /**
    * Column for the vendor name. 
    */
   public static final String COLUMN_NAME = "name";
   
   /**
    * Column for a pipe delimited list of properties that this vendor is available to. 
    */
   public static final String COLUMN_PROPERTYLIST = "propertyList";
   
   /**
    * Create the main table. 
    */
   private static final String DATABASE_CREATE = "create table if not exists " 
                                                + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
                                                + COLUMN_CODE + " text not null, "
                                                + COLUMN_NAME + " text, "
                                                + COLUMN_PROPERTYLIST + " text );";
   
   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // Code is required but not unique. The property list is plain pipe delimited text, so
      // matching a property means searching inside that string. Rows cascade away with the setup
      // row that fetched them.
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
