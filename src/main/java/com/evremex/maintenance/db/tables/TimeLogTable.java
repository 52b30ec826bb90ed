package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table that stores the work order time clock information for an employee.
 */
public class TimeLogTable extends BaseTable
{
   /**
    * Name of the table. 
    */
   public static final String TABLE_NAME = "timelog"; 
   
   /**
    * Column for the labor record's primary key.
    */
   public static final String COLUMN_WOLABOR_ID = "wolabor_id";
   
   /**
    * Column for the labor's employee code.
    */
   public static final String COLUMN_EMPLOYEECODE = "employeeCode";
   
   /**
    * Column for the employee id of the of the original employee assigned to the job.
    */
   public static final String COLUMN_EMPLOYEEID_ORIG = "employeeOrig_id";
   
   /**
    * Column for the employee id of the new employee assigned to the job. 
    */
   public static final String COLUMN_EMPLOYEEID_NEW = "employeeNew_id";
   
   /**
    * Column for the detail id of the time clock.
    */
   public static final String COLUMN_WO_DETAIL = "woDetailId";
   
   /**
    * Column for the scheduled start date of the original employee.
    */
   public static final String COLUMN_SCHEDSTARTDATE_ORIG = "scheduledStartDateOrig";
   
   /**
    * The nullif statement for the orig scheduled start date. 
    */
   public static final String NULLIF_SCHEDSTARTDATE_ORIG = "NULLIF(" + COLUMN_SCHEDSTARTDATE_ORIG + ", -1)";
   
   /**
    * Column for the scheduled start time of the original employee.
    */
   public static final String COLUMN_SCHEDSTARTTIME_ORIG = "scheduledStartTimeOrig";
   
   /**
    * The nullif statement for the orig scheduled start time. 
    */
   public static final String NULLIF_SCHEDSTARTTIME_ORIG = "NULLIF(" + COLUMN_SCHEDSTARTTIME_ORIG + ", -1)";
   
   /**
    * Column for the new scheduled start date of the new employee. 
    */
   public static final String COLUMN_SCHEDSTARTDATE_NEW = "scheduledStartDateNew";
   
   /**
    * The nullif statement for the new scheduled start date. 
    */
   public static final String NULLIF_SCHEDSTARTDATE_NEW = "NULLIF(" + COLUMN_SCHEDSTARTDATE_NEW + ", -1)";
   
   /**
    * Column for the new scheduled start time of the new employee.
    */
   public static final String COLUMN_SCHEDSTARTTIME_NEW = "scheduledStartTimeNew";
   
   /**
    * The nullif statement for the new scheduled start time. 
    */
   public static final String NULLIF_SCHEDSTARTTIME_NEW = "NULLIF(" + COLUMN_SCHEDSTARTTIME_NEW + ", -1)";
   
   /**
    * Column for the scheduled finish date of the original employee. 
    */
   public static final String COLUMN_SCHEDFINISHDATE_ORIG = "scheduledFinishDateOrig";
   
   /**
    * The nullif statement for the orig scheduled finish date. 
    */
   public static final String NULLIF_SCHEDFINISHDATE_ORIG = "NULLIF(" + COLUMN_SCHEDFINISHDATE_ORIG + ", -1)";
   
   /**
    * Column for the scheduled finish time of the original employee.
    */
   public static final String COLUMN_SCHEDFINISHTIME_ORIG = "scheduledFinishTimeOrig";
   
   /**
    * The nullif statement for the orig scheduled finish time. 
    */
   public static final String NULLIF_SCHEDFINISHTIME_ORIG = "NULLIF(" + COLUMN_SCHEDFINISHTIME_ORIG + ", -1)";
   
   /**
    * Column for the new scheduled finish date of the new employee.
    */
   public static final String COLUMN_SCHEDFINISHDATE_NEW = "scheduledFinishDateNew";
   
   /**
    * The nullif statement for the new scheduled finish date. 
    */
   public static final String NULLIF_SCHEDFINISHDATE_NEW = "NULLIF(" + COLUMN_SCHEDFINISHDATE_NEW + ", -1)";
   
   /**
    * Column for the new scheduled finish time of the new employee.
    */
   public static final String COLUMN_SCHEDFINISHTIME_NEW = "scheduledFinishTimeNew";
   
   /**
    * The nullif statement for the new scheduled finish time. 
    */
   public static final String NULLIF_SCHEDFINISHTIME_NEW = "NULLIF(" + COLUMN_SCHEDFINISHTIME_NEW + ", -1)";
   
   /**
    * Column for the actual start date of the original employee.
    */
   public static final String COLUMN_ACTSTARTDATE_ORIG = "actualStartDateOrig";
   
   /**
    * The nullif statement for the orig actual start date. 
    */
   public static final String NULLIF_ACTSTARTDATE_ORIG = "NULLIF(" + COLUMN_ACTSTARTDATE_ORIG + ", -1)";
   
   /**
    * Column for the actual start time of the original employee.
    */
   public static final String COLUMN_ACTSTARTTIME_ORIG = "actualStartTimeOrig";
   
   /**
    * The nullif statement for the orig actual start time. 
    */
   public static final String NULLIF_ACTSTARTTIME_ORIG = "NULLIF(" + COLUMN_ACTSTARTTIME_ORIG + ", -1)";
   
   /**
    * Column for the new actual start date of the new employee.
    */
   public static final String COLUMN_ACTSTARTDATE_NEW = "actualStartDateNew";
   
   /**
    * The nullif statement for the new actual start date. 
    */
   public static final String NULLIF_ACTSTARTDATE_NEW = "NULLIF(" + COLUMN_ACTSTARTDATE_NEW + ", -1)";
   
   /**
    * Column for the new actual start time of the new employee.
    */
   public static final String COLUMN_ACTSTARTTIME_NEW = "actualStartTimeNew";
   
   /**
    * The nullif statement for the new actual start time. 
    */
   public static final String NULLIF_ACTSTARTTIME_NEW = "NULLIF(" + COLUMN_ACTSTARTTIME_NEW + ", -1)";
   
   /**
    * Column for the actual finish date of the original employee.
    */
   public static final String COLUMN_ACTFINISHDATE_ORIG = "actualFinishDateOrig";
   
   /**
    * The nullif statement for the orig actual finish date. 
    */
   public static final String NULLIF_ACTFINISHDATE_ORIG = "NULLIF(" + COLUMN_ACTFINISHDATE_ORIG + ", -1)";
   
   /**
    * Column for the actual finish time of the original employee.
    */
   public static final String COLUMN_ACTFINISHTIME_ORIG = "actualFinishTimeOrig";
   
   /**
    * The nullif statement for the orig actual finish time. 
    */
   public static final String NULLIF_ACTFINISHTIME_ORIG = "NULLIF(" + COLUMN_ACTFINISHTIME_ORIG + ", -1)";
   
   /**
    * Column for the actual finish date of the new employee.
    */
   public static final String COLUMN_ACTFINISHDATE_NEW = "actualFinishDateNew";
   
   /**
    * The nullif statement for the new actual finish date. 
    */
   public static final String NULLIF_ACTFINISHDATE_NEW = "NULLIF(" + COLUMN_ACTFINISHDATE_NEW + ", -1)";
   
   /**
    * Column for the actual finish time of the new employee.
    */
   public static final String COLUMN_ACTFINISHTIME_NEW = "actualFinishTimeNew";
   
   /**
    * The nullif statement for the new actual finish time. 
    */
   public static final String NULLIF_ACTFINISHTIME_NEW = "NULLIF(" + COLUMN_ACTFINISHTIME_NEW + ", -1)";
   
   /**
    * Column signifying if this record has been deleted.
    */
   public static final String COLUMN_DELETED = "deleted";
   
   /**
    * Column signifying if this record has been updated.
    */
   public static final String COLUMN_UPDATED = "updated";
   
   /**
    * Column for the uuid.
    */
   public static final String COLUMN_UUID = "uuid";
   
   /**
    * Column for the qualifier needed for a foreign key. 
    */
   public static final String FOREIGN_KEY = " references " + TABLE_NAME + "(" + _ID + ") on delete cascade, ";
   
   /**
    * The string for the start date if there is no actual. 
    */
   public static final String ALIAS_STARTDATE = "IFNULL(" + 
                                                "IFNULL(" + NULLIF_ACTSTARTDATE_NEW + "," + NULLIF_SCHEDSTARTDATE_NEW + ") ," +
                                                " IFNULL(" + NULLIF_ACTSTARTDATE_ORIG + "," + NULLIF_SCHEDSTARTDATE_ORIG + ")) AS startDate"; 
   
   /**
    * The string for the start time if there is no actual. 
    */
   public static final String ALIAS_STARTTIME = "IFNULL(" +
                                                "IFNULL(" + NULLIF_ACTSTARTTIME_NEW + "," + NULLIF_SCHEDSTARTTIME_NEW + ") ," +
                                                " IFNULL(" + NULLIF_ACTSTARTTIME_ORIG + "," + NULLIF_SCHEDSTARTTIME_ORIG + ")) AS startTime"; 
   
   /**
    * The string for the finish date if there is no actual. 
    */
   public static final String ALIAS_FINISHDATE = "IFNULL(" +
                                                 "IFNULL(" + NULLIF_ACTFINISHDATE_NEW + "," + NULLIF_SCHEDFINISHDATE_NEW + ") ," +
                                                 " IFNULL(" + NULLIF_ACTFINISHDATE_ORIG + "," + NULLIF_SCHEDFINISHDATE_ORIG + ")) AS finishDate"; 
   
   /**
    * The string for the finish time if there is no actual. 
    */
   public static final String ALIAS_FINISHTIME = "IFNULL(" +
                                                 "IFNULL(" + NULLIF_ACTFINISHTIME_NEW + "," + NULLIF_SCHEDFINISHTIME_NEW + ") ," +
                                                 " IFNULL(" + NULLIF_ACTFINISHTIME_ORIG + "," + NULLIF_SCHEDFINISHTIME_ORIG + ")) AS finishTime"; 
   
   /**
    * The string to see if we have an actual start date. 
    */
   public static final String ALIAS_ISACTUAL = "CASE WHEN " + COLUMN_ACTSTARTDATE_NEW + " > -1 THEN 1 WHEN " +
                                                COLUMN_ACTSTARTDATE_ORIG + " > -1 THEN 1 ELSE 0 END AS isActual"; 
      
   /**
    * Create the main table. 
    */
   private static final String DATABASE_CREATE = "create table if not exists " 
                                                + TABLE_NAME + "(" + BaseTable._ID + " integer primary key autoincrement, "
                                                + COLUMN_WOLABOR_ID + " integer not null " + WorkOrderLaborTable.FOREIGN_KEY
                                                + COLUMN_EMPLOYEECODE + " text not null, " 
                                                + COLUMN_EMPLOYEEID_ORIG + " integer not null, " 
                                                + COLUMN_EMPLOYEEID_NEW + " integer not null, " 
                                                + COLUMN_WO_DETAIL + " integer not null unique, "
                                                 
                                                + COLUMN_SCHEDSTARTDATE_ORIG + " integer, "
                                                + COLUMN_SCHEDSTARTTIME_ORIG + " integer, "
                                                + COLUMN_SCHEDSTARTDATE_NEW + " integer, "
                                                + COLUMN_SCHEDSTARTTIME_NEW + " integer, "
                                                + COLUMN_SCHEDFINISHDATE_ORIG + " integer, "
                                                + COLUMN_SCHEDFINISHTIME_ORIG + " integer, "
                                                + COLUMN_SCHEDFINISHDATE_NEW + " integer, "
                                                + COLUMN_SCHEDFINISHTIME_NEW + " integer, "
                                                + COLUMN_ACTSTARTDATE_ORIG + " integer, "
                                                + COLUMN_ACTSTARTTIME_ORIG + " integer, "
                                                + COLUMN_ACTSTARTDATE_NEW + " integer, "
                                                + COLUMN_ACTSTARTTIME_NEW + " integer, "
                                                + COLUMN_ACTFINISHDATE_ORIG + " integer, "
                                                + COLUMN_ACTFINISHTIME_ORIG + " integer, "
                                                + COLUMN_ACTFINISHDATE_NEW + " integer, "
                                                + COLUMN_ACTFINISHTIME_NEW + " integer, "
                                                + COLUMN_DELETED + " integer not null, "
                                                + COLUMN_UPDATED + " integer not null, "
                                                + COLUMN_UUID + " text );";
   
   /**
    * Create the table.
    * @param database
    */
   public static void onCreate(SQLiteDatabase database)
   {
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
