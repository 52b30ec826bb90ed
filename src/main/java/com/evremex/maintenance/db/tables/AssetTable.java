package com.evremex.maintenance.db.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * One asset row. Meter count, date and position come in current/new pairs, followed by 16
 * label/value pairs. Only serverid, code, propcode and datepulled are NOT NULL.
 */
public class AssetTable extends BaseTable {
	/*
	 * CREATE TABLE asset ( _id INTEGER NOT NULL, serverid INTEGER NOT NULL,
	 * code TEXT NOT NULL, propcode TEXT NOT NULL, unitcode TEXT, name TEXT,
	 * datepulled INTEGER NOT NULL, ppmitemid INTEGER, dateasof
	 * INTEGER, currentmetercount INTEGER, newmetercount INTEGER, newdateasof
	 * INTEGER, currentlatitude REAL, currentlongitude REAL, currentaltitude
	 * REAL, newlatitude REAL, newlongitude REAL, newaltitude REAL, tagOrig TEXT
	 * NULL, tagNew TEXT NULL, itemtype TEXT NULL, invlocation TEXT NULL,
	 * trackingid TEXT NULL, errormsg TEXT NULL,
	 * 
	 * AssetInfoLabel1 TEXT NULL, AssetInfoLabel2 TEXT NULL, AssetInfoLabel3 TEXT
	 * NULL, AssetInfoLabel4 TEXT NULL, AssetInfoLabel5 TEXT NULL,
	 * AssetInfoLabel6 TEXT NULL, AssetInfoLabel7 TEXT NULL, AssetInfoLabel8 TEXT
	 * NULL, AssetInfoLabel9 TEXT NULL, AssetInfoLabel10 TEXT NULL,
	 * AssetInfoLabel11 TEXT NULL, AssetInfoLabel12 TEXT NULL, AssetInfoLabel13
	 * TEXT NULL, AssetInfoLabel14 TEXT NULL, AssetInfoLabel15 TEXT NULL,
	 * AssetInfoLabel16 TEXT NULL,
	 * 
	 * AssetInfo1 TEXT NULL, AssetInfo2 TEXT NULL, AssetInfo3 TEXT NULL,
	 * AssetInfo4 TEXT NULL, AssetInfo5 TEXT NULL, AssetInfo6 TEXT NULL,
	 * AssetInfo7 TEXT NULL, AssetInfo8 TEXT NULL, AssetInfo9 TEXT NULL,
	 * AssetInfo10 TEXT NULL, AssetInfo11 TEXT NULL, AssetInfo12 TEXT NULL,
	 * AssetInfo13 TEXT NULL, AssetInfo14 TEXT NULL, AssetInfo15 TEXT NULL,
	 * AssetInfo16 TEXT NULL,
	 * 
	 * CONSTRAINT asset_pk PRIMARY KEY(_id), )
	 */
	public static final String TABLE_NAME = "asset";
	/**
	 * Child tables append this right after their column type. AssetAttachmentTable, for example,
	 * yields "asset_id integer references asset(_id) on delete cascade, fileName text not null",
	 * so the trailing comma and space are required.
	 */
	public static final String FOREIGN_KEY = " references asset(_id) on delete cascade, ";

	// Column COLUMN_ID = inherited from Base Class

	public static final String COLUMN_SERVERID = "serverid";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PROPCODE = "propcode";
	public static final String COLUMN_UNITCODE = "unitcode";
	public static final String COLUMN_DATEPULLED = "datepulled";
	public static final String COLUMN_PPMITEMID = "ppmitemid";
	public static final String COLUMN_DATEASOF = "dateasof";
	public static final String COLUMN_CURRENTMETERCOUNT = "currentmetercount";
	public static final String COLUMN_NEWMETERCOUNT = "newmetercount";
	public static final String COLUMN_NEWDATEASOF = "newdateasof";

	public static final String COLUMN_CURRENTLATITUDE = "currentlatitude";
	public static final String COLUMN_CURRENTLONGITUDE = "currentlongitude";
	public static final String COLUMN_CURRENTALTITUDE = "currentaltitude";
	public static final String COLUMN_NEWLATITUDE = "newlatitude";
	public static final String COLUMN_NEWLONGITUDE = "newlongitude";
	public static final String COLUMN_NEWALTITUDE = "newaltitude";
	public static final String COLUMN_TAG_ORIG = "tagOrig";
	public static final String COLUMN_TAG_NEW = "tagNew";
	public static final String COLUMN_ITEMTYPE = "itemtype";
	public static final String COLUMN_INVLOCATION = "invlocation";
	public static final String COLUMN_TRACKINGID = "trackingid";
	public static final String COLUMN_ERRORMSG = "errormsg";

	public static final String COLUMN_ASSET_INFO_LABEL_1 = "AssetInfoLabel1";
	public static final String COLUMN_ASSET_INFO_LABEL_2 = "AssetInfoLabel2";
	public static final String COLUMN_ASSET_INFO_LABEL_3 = "AssetInfoLabel3";
	public static final String COLUMN_ASSET_INFO_LABEL_4 = "AssetInfoLabel4";
	public static final String COLUMN_ASSET_INFO_LABEL_5 = "AssetInfoLabel5";
	public static final String COLUMN_ASSET_INFO_LABEL_6 = "AssetInfoLabel6";
	public static final String COLUMN_ASSET_INFO_LABEL_7 = "AssetInfoLabel7";
	public static final String COLUMN_ASSET_INFO_LABEL_8 = "AssetInfoLabel8";
	public static final String COLUMN_ASSET_INFO_LABEL_9 = "AssetInfoLabel9";
	public static final String COLUMN_ASSET_INFO_LABEL_10 = "AssetInfoLabel10";
	public static final String COLUMN_ASSET_INFO_LABEL_11 = "AssetInfoLabel11";
	public static final String COLUMN_ASSET_INFO_LABEL_12 = "AssetInfoLabel12";
	public static final String COLUMN_ASSET_INFO_LABEL_13 = "AssetInfoLabel13";
	public static final String COLUMN_ASSET_INFO_LABEL_14 = "AssetInfoLabel14";
	public static final String COLUMN_ASSET_INFO_LABEL_15 = "AssetInfoLabel15";
	public static final String COLUMN_ASSET_INFO_LABEL_16 = "AssetInfoLabel16";

	public static final String COLUMN_ASSET_INFO_1 = "AssetInfo1";
	public static final String COLUMN_ASSET_INFO_2 = "AssetInfo2";
	public static final String COLUMN_ASSET_INFO_3 = "AssetInfo3";
	public static final String COLUMN_ASSET_INFO_4 = "AssetInfo4";
	public static final String COLUMN_ASSET_INFO_5 = "AssetInfo5";
	public static final String COLUMN_ASSET_INFO_6 = "AssetInfo6";
	public static final String COLUMN_ASSET_INFO_7 = "AssetInfo7";
	public static final String COLUMN_ASSET_INFO_8 = "AssetInfo8";
	public static final String COLUMN_ASSET_INFO_9 = "AssetInfo9";
	public static final String COLUMN_ASSET_INFO_10 = "AssetInfo10";
	public static final String COLUMN_ASSET_INFO_11 = "AssetInfo11";
	public static final String COLUMN_ASSET_INFO_12 = "AssetInfo12";
	public static final String COLUMN_ASSET_INFO_13 = "AssetInfo13";
	public static final String COLUMN_ASSET_INFO_14 = "AssetInfo14";
	public static final String COLUMN_ASSET_INFO_15 = "AssetInfo15";
	public static final String COLUMN_ASSET_INFO_16 = "AssetInfo16";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table if not exists "
			+ TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SERVERID
			+ " integer not null, " + COLUMN_CODE + " text not null, "
			+ COLUMN_PROPCODE + " text not null, " + COLUMN_UNITCODE
			+ " text null, " + COLUMN_NAME + " text null, " + COLUMN_DATEPULLED
			+ " integer not null, " + COLUMN_PPMITEMID + " integer null, "
			+ COLUMN_CURRENTMETERCOUNT + " integer null, " + COLUMN_DATEASOF
			+ " integer null, " + COLUMN_NEWMETERCOUNT + " integer null, "
			+ COLUMN_NEWDATEASOF + " integer null, " +

			COLUMN_CURRENTLATITUDE + " real null," + COLUMN_CURRENTLONGITUDE
			+ " real null," + COLUMN_CURRENTALTITUDE + " real null,"
			+ COLUMN_NEWLATITUDE + " real null," + COLUMN_NEWLONGITUDE
			+ " real null," + COLUMN_NEWALTITUDE + " real null,"
			+ COLUMN_TAG_ORIG + " text null, " + COLUMN_TAG_NEW
			+ " text null, " + COLUMN_ITEMTYPE + " text null, "
			+ COLUMN_INVLOCATION + " text null, " + COLUMN_TRACKINGID
			+ " text null, " + COLUMN_ERRORMSG + " text null," +

			COLUMN_ASSET_INFO_LABEL_1 + " text null," + COLUMN_ASSET_INFO_LABEL_2
			+ " text null," + COLUMN_ASSET_INFO_LABEL_3 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_4 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_5 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_6 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_7 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_8 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_9 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_10 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_11 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_12 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_13 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_14 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_15 + " text null,"
			+ COLUMN_ASSET_INFO_LABEL_16 + " text null," +

			COLUMN_ASSET_INFO_1 + " text null," + COLUMN_ASSET_INFO_2 + " text null,"
			+ COLUMN_ASSET_INFO_3 + " text null," + COLUMN_ASSET_INFO_4 + " text null,"
			+ COLUMN_ASSET_INFO_5 + " text null," + COLUMN_ASSET_INFO_6 + " text null,"
			+ COLUMN_ASSET_INFO_7 + " text null," + COLUMN_ASSET_INFO_8 + " text null,"
			+ COLUMN_ASSET_INFO_9 + " text null," + COLUMN_ASSET_INFO_10 + " text null,"
			+ COLUMN_ASSET_INFO_11 + " text null," + COLUMN_ASSET_INFO_12 + " text null,"
			+ COLUMN_ASSET_INFO_13 + " text null," + COLUMN_ASSET_INFO_14 + " text null,"
			+ COLUMN_ASSET_INFO_15 + " text null," + COLUMN_ASSET_INFO_16 + " text null" +

			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The steps are cumulative. A version 4 database runs the version 5, 7 and 12 blocks in that
	 * order, while a version 11 database runs only the last block. Nothing runs on a downgrade.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (newVersion > oldVersion) {
			// onCreate already builds every column, so all ALTER steps sit in the else branch.
			// Running them after onCreate would fail on duplicate columns.
			if (oldVersion < 4) {
				onCreate(database);
			}
			// do schema upgrade if version (oldVersion) < DATABASE_VERSION
			else {
				// add real columns for current and new latitude, longitude,
				// and altitude
				if (oldVersion < 5) {
					// The added columns carry no NOT NULL, so existing rows read NULL for every
					// position value until they are written.
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_CURRENTLATITUDE
							+ " real ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_CURRENTLONGITUDE
							+ " real ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_CURRENTALTITUDE
							+ " real ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_NEWLATITUDE + " real ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_NEWLONGITUDE + " real ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_NEWALTITUDE + " real ");
				}
				// added columns for new asset features
				if (oldVersion < 7) {
					// These blocks are separate ifs rather than else-ifs, so an older database
					// picks up every later step too.
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_TAG_ORIG + " text ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_TAG_NEW + " text ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_ITEMTYPE + " text ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_INVLOCATION + " text ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_TRACKINGID + " text ");
					database.execSQL("ALTER TABLE " + TABLE_NAME
							+ " ADD COLUMN " + COLUMN_ERRORMSG + " text ");
				}

				// added columns to render up to 16 labels and fields
				int len = 16;
				// len must stay 16 to match the COLUMN_ASSET_INFO_LABEL_n and COLUMN_ASSET_INFO_n
				// constants and DATABASE_CREATE.
				if (oldVersion < 12) {
					// This builds AssetInfoLabel1 through AssetInfoLabel16, the same names as the
					// constants. Renaming a constant means changing this string too.
					for (int i = 1; i <= len; i++) {
						database.execSQL("ALTER TABLE " + TABLE_NAME
								+ " ADD COLUMN " + "AssetInfoLabel" + i
								+ " text ");
					}

					// The same loop adds AssetInfo1 through AssetInfo16, placed after all label
					// columns.
					for (int i = 1; i <= len; i++) {
						database.execSQL("ALTER TABLE " + TABLE_NAME
								+ " ADD COLUMN " + "AssetInfo" + i + " text ");
					}
				}
			}
		}
	}
}
