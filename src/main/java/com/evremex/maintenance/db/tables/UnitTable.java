package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * All units for a property.
 */
public class UnitTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "unit";
   
   /**
    * Column for the property id.
    */
   public static final String COLUMN_PROP_ID = "prop_id";
   
   /**
    * Column for the unit code.
    */
   public static final String COLUMN_CODE = "code";
   
   /**
    * Create the main table. 
    */
   private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME 
                                              + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                              + COLUMN_PROP_ID + " integer not null " + PropertyTable.FOREIGN_KEY
                                              + COLUMN_CODE + " text not null"
                                              + " );";   
               
   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // Both the property id and the code are required, but nothing makes a code unique within a
      // property. Units cascade away with their property. onUpgrade does nothing, so changes here
      // reach only databases without the table.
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
   }
   
}
