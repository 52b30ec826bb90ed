/*
 * Describes one SQLite table that stores, per work order, a required sync result plus paired Orig
 * and New copies of many editable fields, a few single note columns and five integer flag columns.
 * Callers use the public column constants to build queries. onCreate builds the full current
 * schema in one statement, while onUpgrade brings an older existing table up to the same column
 * set with ALTER TABLE steps. Each row points through wo_id to a workorder row, and the cascade
 * clause removes it when that work order is deleted, provided SQLite foreign key enforcement is
 * on.
 */
package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

public class WorkOrderInformationTable extends BaseTable {
	public static final String		TABLE_NAME										= "workorderinfo";
	/**
	 * SQL fragment for another table's create statement. It follows a column type, starts with a
	 * space and ends with a comma and a space, so the next column definition can be appended
	 * directly, the same way WorkOrderTable.FOREIGN_KEY is spliced in after wo_id below.
	 */
	public static final String		FOREIGN_KEY										= " references workorderinfo(_id) on delete cascade, ";
	/**
	 * Link to the owning workorder row's _id; it is declared not null, so an insert without it
	 * fails.
	 */
	public static final String		COLUMN_WO_ID									= "wo_id";
	/**
	 * Declared text not null, so every insert must supply a value.
	 */
	public static final String		COLUMN_SYNCRESULT								= "syncResult";
	/**
	 * Integer column with no Orig or New pair; no upgrade block adds it, so tables upgraded from
	 * any version must already have it.
	 */
	public static final String		COLUMN_GMT_STATUS								= "gmtStatus";
	/**
	 * From here most fields come as Orig and New pairs; each pair is declared in DATABASE_CREATE
	 * and, where onUpgrade adds it, both halves are added in the same block.
	 */
	public static final String		COLUMN_PROPERTY_NEW								= "propertyCodeNew";
	public static final String		COLUMN_PROPERTY_ORIG							= "propertyCodeOrig";
	public static final String		COLUMN_UNIT_NEW									= "unitNew";
	public static final String		COLUMN_UNIT_ORIG								= "unitOrig";
	public static final String		COLUMN_ASSET_NEW								= "assetNew";
	public static final String		COLUMN_ASSET_ORIG								= "assetOrig";
	public static final String		COLUMN_VENDOR_NEW								= "vendorNew";
	public static final String		COLUMN_VENDOR_ORIG								= "vendorOrig";
	public static final String		COLUMN_TEMPLATE_NEW								= "templateNew";
	public static final String		COLUMN_TEMPLATE_ORIG							= "templateOrig";
	public static final String		COLUMN_REASON_NEW								= "reasonNew";
	public static final String		COLUMN_REASON_ORIG								= "reasonOrig";
	public static final String		COLUMN_BRIEFDESC_NEW							= "briefDescNew";
	public static final String		COLUMN_BRIEFDESC_ORIG							= "briefDescOrig";
	public static final String		COLUMN_ACCESSNOTES_NEW							= "accessNotesNew";
	/**
	 * Text column without an Orig suffix; its counterpart accessNotesNew is added by the version 4
	 * upgrade, while no upgrade adds this one, so older tables are expected to have it.
	 */
	public static final String		COLUMN_ACCESSNOTES								= "accessNotes";
	public static final String		COLUMN_TENANTRESPONSIBLE_NEW					= "tenantResponsibleNew";
	public static final String		COLUMN_TENANTRESPONSIBLE_ORIG					= "tenantResponsibleOrig";
	public static final String		COLUMN_PRIORITY_NEW								= "priorityNew";
	public static final String		COLUMN_PRIORITY_ORIG							= "priorityOrig";
	public static final String		COLUMN_CATEGORY_NEW								= "categoryNew";
	public static final String		COLUMN_CATEGORY_ORIG							= "categoryOrig";
	public static final String		COLUMN_SUBCATEGORY_NEW							= "subCategoryNew";
	public static final String		COLUMN_SUBCATEGORY_ORIG							= "subCategoryOrig";
	public static final String		COLUMN_STATUS_NEW								= "statusNew";
	public static final String		COLUMN_STATUS_ORIG								= "statusOrig";
	public static final String		COLUMN_CONTACT_NEW								= "contactNew";
	public static final String		COLUMN_CONTACT_ORIG								= "contactOrig";
	public static final String		COLUMN_CONTACTINFO_NEW							= "contactInfoNew";
	public static final String		COLUMN_CONTACTINFO_ORIG							= "contactInfoOrig";
	public static final String		COLUMN_OKTOENTER_NEW							= "okToEnterNew";
	public static final String		COLUMN_OKTOENTER_ORIG							= "okToEnterOrig";
	public static final String		COLUMN_TECHNOTES_NEW							= "technicianNotesNew";
	public static final String		COLUMN_TECHNOTES_ORIG							= "technicianNotesOrig";
	/**
	 * maintNotes, problemDesc and priorityNotes are unpaired text columns; problemDesc matches
	 * problemDescNew only by name, and maintNotes and priorityNotes are added by the version 5
	 * upgrade.
	 */
	public static final String		COLUMN_MAINTNOTES								= "maintNotes";
	public static final String		COLUMN_PROBLEMDESC								= "problemDesc";
	public static final String		COLUMN_PRIORITY_NOTES							= "priorityNotes";
	public static final String		COLUMN_PROBLEMDESC_NEW							= "problemDescNew";
	public static final String		COLUMN_CONTACTEMAIL_NEW							= "contactEmailNew";
	public static final String		COLUMN_CONTACTEMAIL_ORIG						= "contactEmailOrig";
	public static final String		COLUMN_TENANT_NEW								= "tenantNew";
	public static final String		COLUMN_TENANT_ORIG								= "tenantOrig";
	public static final String		COLUMN_USERDEFINED_0_NEW						= "userDefined0New";
	public static final String		COLUMN_USERDEFINED_0_ORIG						= "userDefined0Orig";
	public static final String		COLUMN_USERDEFINED_1_NEW						= "userDefined1New";
	public static final String		COLUMN_USERDEFINED_1_ORIG						= "userDefined1Orig";
	public static final String		COLUMN_USERDEFINED_2_NEW						= "userDefined2New";
	public static final String		COLUMN_USERDEFINED_2_ORIG						= "userDefined2Orig";
	public static final String		COLUMN_USERDEFINED_3_NEW						= "userDefined3New";
	public static final String		COLUMN_USERDEFINED_3_ORIG						= "userDefined3Orig";
	public static final String		COLUMN_USERDEFINED_4_NEW						= "userDefined4New";
	public static final String		COLUMN_USERDEFINED_4_ORIG						= "userDefined4Orig";
	public static final String		COLUMN_USERDEFINED_5_NEW						= "userDefined5New";
	public static final String		COLUMN_USERDEFINED_5_ORIG						= "userDefined5Orig";
	public static final String		COLUMN_USERDEFINED_6_NEW						= "userDefined6New";
	public static final String		COLUMN_USERDEFINED_6_ORIG						= "userDefined6Orig";
	public static final String		COLUMN_BUILDING_NEW								= "buildingNew";
	public static final String		COLUMN_BUILDING_ORIG							= "buildingOrig";
	public static final String		COLUMN_OCCUPANT_NEW								= "occupantNew";
	public static final String		COLUMN_OCCUPANT_ORIG							= "occupantOrig";
	/**
	 * Due dates are integer columns, unlike the text columns around them; the version 12 upgrade
	 * fills existing rows with -1 rather than NULL.
	 */
	public static final String		COLUMN_DUEDATE_NEW								= "dueDateNew";
	public static final String		COLUMN_DUEDATE_ORIG								= "dueDateOrig";

	/**
	 * SQL expressions that yield NULL when the stored due date is -1 and the stored value
	 * otherwise, so a row given -1 by the version 12 upgrade reads the same as a row whose due
	 * date was never written; for example 1500 stays 1500 and -1 becomes NULL. They belong in
	 * select or order-by clauses, not in place of a column name in inserts or updates.
	 */
	public static final String		NULLIF_DUEDATE_NEW								= "NULLIF(" + COLUMN_DUEDATE_NEW + ", -1)";
	public static final String		NULLIF_DUEDATE_ORIG								= "NULLIF(" + COLUMN_DUEDATE_ORIG + ", -1)";

	// DISABLED
	public static final String		COLUMN_PROPERTY_DISABLED						= "isPropertyDisabled";
	/**
	 * Integer flag columns. The version 8 upgrade gives existing rows 0, but DATABASE_CREATE
	 * declares them without a default, so on a freshly created table an insert that omits a flag
	 * leaves it NULL.
	 */
	public static final String		COLUMN_VENDOR_DISABLED							= "isVendorDisabled";
	public static final String		COLUMN_STATUS_DISABLED							= "isStatusDisabled";
	public static final String		COLUMN_CATEGORY_DISABLED						= "isCategoryDisabled";
	public static final String		COLUMN_SUBCATEGORY_DISABLED						= "isSubcatDisabled";

	/**
	 * Full current schema in one statement. WorkOrderTable.FOREIGN_KEY is spliced in after the
	 * wo_id type, giving "wo_id integer not null  references workorder(_id) on delete cascade,
	 * syncResult text not null, ...". Every column that onUpgrade adds also appears here, so fresh
	 * and upgraded tables hold the same columns, though their order and defaults differ.
	 */
	private static final String		DATABASE_CREATE									= "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, " + COLUMN_WO_ID + " integer not null " + WorkOrderTable.FOREIGN_KEY + COLUMN_SYNCRESULT + " text not null, "
																							+ COLUMN_PROPERTY_ORIG + " text, " + COLUMN_UNIT_ORIG + " text, " + COLUMN_ASSET_ORIG + " text, " + COLUMN_TENANT_ORIG + " text, " + COLUMN_VENDOR_ORIG + " text, " + COLUMN_TEMPLATE_ORIG + " text, "
																							+ COLUMN_BRIEFDESC_ORIG + " text, " + COLUMN_PRIORITY_ORIG + " text, " + COLUMN_CATEGORY_ORIG + " text, " + COLUMN_SUBCATEGORY_ORIG + " text, " + COLUMN_STATUS_ORIG
																							+ " text, " + COLUMN_REASON_ORIG + " text, " + COLUMN_GMT_STATUS + " integer, " + COLUMN_MAINTNOTES + " text, " + COLUMN_CONTACT_ORIG + " text, " + COLUMN_CONTACTINFO_ORIG + " text, "
																							+ COLUMN_CONTACTEMAIL_ORIG + " text, " + COLUMN_OKTOENTER_ORIG + " text, " + COLUMN_TECHNOTES_ORIG + " text, " + COLUMN_PROBLEMDESC + " text, " + COLUMN_ACCESSNOTES + " text, "
																							+ COLUMN_TENANTRESPONSIBLE_ORIG + " text, " + COLUMN_USERDEFINED_0_ORIG + " text, " + COLUMN_USERDEFINED_1_ORIG + " text, " + COLUMN_USERDEFINED_2_ORIG + " text, "
																							+ COLUMN_USERDEFINED_3_ORIG + " text, " + COLUMN_USERDEFINED_4_ORIG + " text, " + COLUMN_USERDEFINED_5_ORIG + " text, " + COLUMN_USERDEFINED_6_ORIG + " text, " + COLUMN_BUILDING_ORIG
																							+ " text, " + COLUMN_OCCUPANT_ORIG + " text, " + COLUMN_DUEDATE_ORIG + " integer, " + COLUMN_PROPERTY_NEW + " text, " + COLUMN_UNIT_NEW + " text, " + COLUMN_ASSET_NEW + " text, " + COLUMN_TENANT_NEW
																							+ " text, " + COLUMN_VENDOR_NEW + " text, " + COLUMN_TEMPLATE_NEW + " text, " + COLUMN_BRIEFDESC_NEW + " text, " + COLUMN_PRIORITY_NEW + " text, " + COLUMN_CATEGORY_NEW + " text, "
																							+ COLUMN_SUBCATEGORY_NEW + " text, " + COLUMN_STATUS_NEW + " text, " + COLUMN_REASON_NEW + " text, " + COLUMN_CONTACT_NEW + " text, " + COLUMN_CONTACTINFO_NEW + " text, "
																							+ COLUMN_CONTACTEMAIL_NEW + " text, " + COLUMN_OKTOENTER_NEW + " text, " + COLUMN_TECHNOTES_NEW + " text, " + COLUMN_PRIORITY_NOTES + " text, " + COLUMN_PROBLEMDESC_NEW
																							+ " text, " + COLUMN_ACCESSNOTES_NEW + " text, " + COLUMN_TENANTRESPONSIBLE_NEW + " text, " + COLUMN_DUEDATE_NEW + " integer, " + COLUMN_PROPERTY_DISABLED + " integer, "
																							+ COLUMN_VENDOR_DISABLED + " integer, " + COLUMN_STATUS_DISABLED + " integer, " + COLUMN_CATEGORY_DISABLED + " integer, " + COLUMN_SUBCATEGORY_DISABLED + " integer, " + COLUMN_USERDEFINED_0_NEW + " text, "
																							+ COLUMN_USERDEFINED_1_NEW + " text, " + COLUMN_USERDEFINED_2_NEW + " text, " + COLUMN_USERDEFINED_3_NEW + " text, " + COLUMN_USERDEFINED_4_NEW + " text, " + COLUMN_USERDEFINED_5_NEW + " text, "
																							+ COLUMN_USERDEFINED_6_NEW + " text, " + COLUMN_BUILDING_NEW + " text, " + COLUMN_OCCUPANT_NEW + " text );";

	/**
	 * Because the statement uses if not exists, calling this on a database that already has the
	 * table changes nothing and adds no missing columns; those come only from onUpgrade.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * The blocks are separate ifs, not else-if, and run in ascending version order, so an old
	 * table receives every later step. For example, oldVersion 9 runs the <10, <11 and <12 blocks,
	 * adding 18, 2 and 2 columns. SQLite rejects ADD COLUMN for a column that already exists, so
	 * each column is added by only one block, and the steps depend on oldVersion matching the
	 * table's real shape.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An equal or lower newVersion leaves the table untouched.
		if (newVersion > oldVersion) {
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_REASON_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_REASON_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ACCESSNOTES_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PROBLEMDESC_NEW + " text ");
			}
			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSET_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ASSET_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CONTACTEMAIL_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CONTACTEMAIL_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_MAINTNOTES + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PRIORITY_NOTES + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TENANTRESPONSIBLE_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TENANTRESPONSIBLE_NEW + " text ");
			}
			if (oldVersion < 7) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VENDOR_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VENDOR_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEMPLATE_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TEMPLATE_NEW + " text ");
			}
			if (oldVersion < 8) {
				// DEFAULT 0 gives rows already present a 0 flag instead of NULL.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PROPERTY_DISABLED + " integer DEFAULT 0 ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_VENDOR_DISABLED + " integer DEFAULT 0 ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_STATUS_DISABLED + " integer DEFAULT 0 ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CATEGORY_DISABLED + " integer DEFAULT 0 ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SUBCATEGORY_DISABLED + " integer DEFAULT 0 ");
			}
			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TENANT_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TENANT_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_0_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_0_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_1_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_1_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_2_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_2_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_3_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_3_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_4_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_4_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_5_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_5_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_6_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USERDEFINED_6_NEW + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BUILDING_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BUILDING_NEW + " text ");
			}
			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_OCCUPANT_ORIG + " text ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_OCCUPANT_NEW + " text ");
			}
			if (oldVersion < 12) {
				// DEFAULT -1 fills existing rows with -1, the marker that the NULLIF constants
				// turn back into NULL.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DUEDATE_ORIG + " integer DEFAULT -1 ");
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DUEDATE_NEW + " integer DEFAULT -1 ");
			}
		}
	}

}
