package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Defines the user defined fields for work orders.
 */
public class UserDefinedTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "userdefined";

   /**
    * Column for the index of the field.
    */
   public static final String COLUMN_INDEX = "ud_index";

   /**
    * The label for the field.
    */
   public static final String COLUMN_LABEL = "label";

   /**
    * Or the list from which the employee chooses the value.
    */
   public static final String COLUMN_LIST = "list";

   /**
    * True if the field is required.
    */
   public static final String COLUMN_IS_REQUIRED = "isRequired";

   /**
    * True if the field is visible.
    */
   public static final String COLUMN_IS_VISIBLE = "isVisible";

   /**
    * Column for the requiresWS flag of the field.
    */
   public static final String COLUMN_REQUIRES_WS = "requiresWS";

   /**
    * Column for the setup id.
    */
   public static final String COLUMN_SETUP_ID = "setup_id";

   /**
    * Create the main table.
    */
   private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                 + COLUMN_SETUP_ID + " integer not null " + SetupTable.FOREIGN_KEY
                                                 + COLUMN_INDEX + " integer not null, "
                                                 + COLUMN_LABEL + " text, "
                                                 + COLUMN_LIST + " text, "
                                                 + COLUMN_IS_VISIBLE + " integer, "
                                                 + COLUMN_IS_REQUIRED + " integer, "
                                                 + COLUMN_REQUIRES_WS + " integer );";

   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
      // Nothing makes ud_index unique per setup id, so duplicate indexes are possible. The three
      // flag columns are nullable integers, so readers must handle NULL as well as 0 and 1. Rows
      // cascade away with their setup row.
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
         // if the version is older than 10, just make a new table
         if(oldVersion < 10)
         {
            // This only adds the table when it is missing. An existing table with this name keeps
            // its columns and rows.
            onCreate(database);
         }
      }
   }
}
