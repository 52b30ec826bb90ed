/*
 * Defines the SQLite setup table, which holds a timestamp, an md5sum, a set of integer flags and
 * three optional signature captions. It publishes FOREIGN_KEY, which the priority, prop, status,
 * template and statusrestrictions tables use to reference its rows with cascading deletes. A fresh
 * database gets every column from DATABASE_CREATE in onCreate, while an existing one receives the
 * columns added since its version through ALTER TABLE steps in onUpgrade. The two paths must stay
 * in step: each column in DATABASE_CREATE needs a matching upgrade step.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class SetupTable extends BaseTable {
	
	/**
	 * The qualified SetupTable.TABLE_NAME lets this line compile even though TABLE_NAME is
	 * declared below it, and because TABLE_NAME is a compile-time constant, its value is already
	 * "setup" here. The trailing comma and space let a child table's column definition run
	 * straight into its next column. Child rows are deleted with their setup row only while SQLite
	 * foreign key enforcement is switched on for the connection.
	 */
	public static final String FOREIGN_KEY = " references " + SetupTable.TABLE_NAME + "(" + COLUMN_ID + ") on delete cascade, ";
	public static final String TABLE_NAME = "setup";
	
	public static final String COLUMN_MD5SUM = "md5sum";
	
	public static final String COLUMN_TIMESTAMP = "timestamp";
	
	public static final String COLUMN_CATSUBCAT_REQUIRED = "catsubcatrequired";
	public static final String COLUMN_PRIORITY_REQUIRED = "priorityrequired";
	public static final String COLUMN_TECHNOTES_REQUIRED = "technotesrequired";
	public static final String COLUMN_LABORTIME_REQUIRED = "labortimerequired";
	public static final String COLUMN_PRIORITY_NOTES_REQUIRED = "prioritynotesrequired";
	public static final String COLUMN_ALLOW_ACT_FINISH_ONLY = "allowactfinish";
	public static final String COLUMN_REASON_ENABLED= "reasonenabled";
	public static final String COLUMN_USE_MATERIALS = "usematerials";
	public static final String COLUMN_BRIEF_DESC_REQUIRED = "briefdescrequired";
	public static final String COLUMN_PROBLEM_DESC_REQUIRED = "problemdescrequired";
	public static final String COLUMN_ACCESS_NOTES_REQUIRED = "accessnotesrequired";
	public static final String COLUMN_DEFAULT_OK_TO_ENTER = "defaultoktoenter";
	public static final String COLUMN_ITEM_TYPE_SAVE = "itemtypesave";
	public static final String COLUMN_INVENTORY_DISTRIBUTION_SAVE = "inventorydistributionsave";
	public static final String COLUMN_INVENTORY_PHYSICAL_INVENTORY = "inventoryphysicalinventory";
	public static final String COLUMN_PURCHASE_ORDER_RECEIVE = "purchaseorderreceive";
	public static final String COLUMN_DISABLE_IMAGE_FROM_GALLERY = "disableimagefromgallery";
	public static final String COLUMN_SHOW_TIME_UNTIL_DUEDATE = "showtimeuntilduedate";
	public static final String COLUMN_WARN_IF_ASSET_IN_WARRANTY = "warnifassetinwarranty";
	public static final String COLUMN_WORKLIST_DETAIL_NOTES_REQUIRED_FOR_LOSTFOUND = "worklistdetailnotesrequired";
	public static final String COLUMN_PHYSICAL_INVENTORY_SIGNATURE1_CAPTION = "phyinvsignature1caption";
	public static final String COLUMN_PHYSICAL_INVENTORY_SIGNATURE1_REQUIRED = "phyinvsignature1required";
	public static final String COLUMN_PHYSICAL_INVENTORY_SIGNATURE2_CAPTION = "phyinvsignature2caption";
	public static final String COLUMN_PHYSICAL_INVENTORY_SIGNATURE2_REQUIRED = "phyinvsignature2required";
	public static final String COLUMN_PHYSICAL_INVENTORY_SIGNATURE3_CAPTION = "phyinvsignature3caption";
	public static final String COLUMN_PHYSICAL_INVENTORY_SIGNATURE3_REQUIRED = "phyinvsignature3required";
	public static final String COLUMN_SHOW_1TO1_TABLES = "show1to1tables";
	public static final String COLUMN_USE_ADVANCED_STATUS_RESTRICTION_SETUP = "useadvancedstatusrestrictionsetup";

	/**
	 * Every flag column is integer not null with no default, so each insert must supply all of
	 * them or SQLite rejects the row; only the three signature captions may be left null. The
	 * column order here differs from the order in which onUpgrade appends columns, so code has to
	 * read columns by name rather than by position.
	 */
	private final static String DATABASE_CREATE = 
        "create table if not exists " 
        + TABLE_NAME 
        + "(" 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_TIMESTAMP + " integer not null, " 
        + COLUMN_MD5SUM + " text not null, "
        + COLUMN_CATSUBCAT_REQUIRED + " integer not null, "
        + COLUMN_PRIORITY_REQUIRED + " integer not null, " 
        + COLUMN_TECHNOTES_REQUIRED + " integer not null, " 
        + COLUMN_LABORTIME_REQUIRED + " integer not null, "
        + COLUMN_PRIORITY_NOTES_REQUIRED + " integer not null, " 
        + COLUMN_ALLOW_ACT_FINISH_ONLY + " integer not null, " 
        + COLUMN_REASON_ENABLED + " integer not null, " 
        + COLUMN_USE_MATERIALS + " integer not null, " 
        + COLUMN_BRIEF_DESC_REQUIRED + " integer not null, " 
        + COLUMN_PROBLEM_DESC_REQUIRED + " integer not null, " 
        + COLUMN_ACCESS_NOTES_REQUIRED + " integer not null, " 
        + COLUMN_DEFAULT_OK_TO_ENTER + " integer not null, " 
        + COLUMN_ITEM_TYPE_SAVE + " integer not null, "
        + COLUMN_INVENTORY_DISTRIBUTION_SAVE + " integer not null, "
        + COLUMN_INVENTORY_PHYSICAL_INVENTORY + " integer not null, "
        + COLUMN_PURCHASE_ORDER_RECEIVE + " integer not null, "
        + COLUMN_DISABLE_IMAGE_FROM_GALLERY + " integer not null, "
        + COLUMN_SHOW_TIME_UNTIL_DUEDATE + " integer not null, "
        + COLUMN_WARN_IF_ASSET_IN_WARRANTY + " integer not null, "
        + COLUMN_WORKLIST_DETAIL_NOTES_REQUIRED_FOR_LOSTFOUND + " integer not null, "
        + COLUMN_PHYSICAL_INVENTORY_SIGNATURE1_CAPTION + " text, "
        + COLUMN_PHYSICAL_INVENTORY_SIGNATURE1_REQUIRED + " integer not null, "
        + COLUMN_PHYSICAL_INVENTORY_SIGNATURE2_CAPTION + " text, "
        + COLUMN_PHYSICAL_INVENTORY_SIGNATURE2_REQUIRED + " integer not null, "
        + COLUMN_PHYSICAL_INVENTORY_SIGNATURE3_CAPTION + " text, "
        + COLUMN_PHYSICAL_INVENTORY_SIGNATURE3_REQUIRED + " integer not null, "
        + COLUMN_SHOW_1TO1_TABLES + " integer not null, "
        + COLUMN_USE_ADVANCED_STATUS_RESTRICTION_SETUP + " integer not null "
        + ");";

    /**
     * Uses "if not exists", so calling it on a database that already has the table leaves that
     * table and its columns untouched.
     */
    public static void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
    }
    
	/**
	 * Applies each version's column additions in ascending order, and the checks are not
	 * exclusive. A database at version 6 runs the blocks for below 7, 9, 12 and 13, while one at
	 * version 12 runs only the last block. It expects the table in its older form, since SQLite
	 * rejects adding a column that already exists.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	
    	// An equal or lower new version changes nothing.
    	if (newVersion > oldVersion)
    	{
    		if (oldVersion < 4)
    		{
				// SQLite refuses to add a NOT NULL column without a non-null default, so each flag
				// added here carries DEFAULT 0, which also sets that flag to 0 on rows already
				// present.
				database.execSQL("ALTER TABLE setup ADD COLUMN catsubcatrequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN priorityrequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN technotesrequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN labortimerequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN reasonenabled integer not null DEFAULT 0 ");
    		}
    		
    		if (oldVersion < 5)
    		{
				database.execSQL("ALTER TABLE setup ADD COLUMN prioritynotesrequired integer not null DEFAULT 0 ");
				// allowactfinish defaults to 1 rather than 0, so setups stored before version 5
				// get it turned on.
				database.execSQL("ALTER TABLE setup ADD COLUMN allowactfinish integer not null DEFAULT 1 ");
    		}
    		
    		if (oldVersion < 6)
    		{
				// Existing setups also get usematerials set to 1.
				database.execSQL("ALTER TABLE setup ADD COLUMN usematerials integer not null DEFAULT 1 ");
    		}
    		
    		if (oldVersion < 7)
    		{
				database.execSQL("ALTER TABLE setup ADD COLUMN briefdescrequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN problemdescrequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN accessnotesrequired integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN itemtypesave integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN inventorydistributionsave integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN inventoryphysicalinventory integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN purchaseorderreceive integer not null DEFAULT 0 ");
    		}
    		
    		if (oldVersion < 9)
    		{
				database.execSQL("ALTER TABLE setup ADD COLUMN defaultoktoenter integer not null DEFAULT 0 ");
    		}
    		
    		if (oldVersion < 12)
    		{
				database.execSQL("ALTER TABLE setup ADD COLUMN disableimagefromgallery integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN showtimeuntilduedate integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN warnifassetinwarranty integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN worklistdetailnotesrequired integer not null DEFAULT 0 ");
				// The caption columns are nullable and have no default, so rows stored before
				// version 12 get NULL captions.
				database.execSQL("ALTER TABLE setup ADD COLUMN phyinvsignature1caption text ");
				database.execSQL("ALTER TABLE setup ADD COLUMN phyinvsignature1required integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN phyinvsignature2caption text ");
				database.execSQL("ALTER TABLE setup ADD COLUMN phyinvsignature2required integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN phyinvsignature3caption text ");
				database.execSQL("ALTER TABLE setup ADD COLUMN phyinvsignature3required integer not null DEFAULT 0 ");
    		}
    		
    		if (oldVersion < 13)
    		{
				// Setups stored before version 13 get both of these flags as 0.
				database.execSQL("ALTER TABLE setup ADD COLUMN show1to1tables integer not null DEFAULT 0 ");
				database.execSQL("ALTER TABLE setup ADD COLUMN useadvancedstatusrestrictionsetup integer not null DEFAULT 0 ");
    		}
    	}
    }
}
