/*
 * Opens the app's SQLite database through Android's SQLiteOpenHelper and hands schema work to the
 * per-table classes in the tables package. When the file is new, the framework calls onCreate, and
 * each table class builds its own table. When the stored version is lower than DATABASE_VERSION,
 * onUpgrade passes the same old and new versions to each table class, and each one decides its own
 * migration. onOpen then turns on foreign key enforcement for writable connections, and the two
 * constructors choose which database file this schema is applied to.
 */
package com.evremex.maintenance.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evremex.maintenance.db.tables.AddressLocationTable;
import com.evremex.maintenance.db.tables.AddressTable;
import com.evremex.maintenance.db.tables.AppliedFilterTable;
import com.evremex.maintenance.db.tables.AssetAttachmentTable;
import com.evremex.maintenance.db.tables.AssetLookupTable;
import com.evremex.maintenance.db.tables.AssetTable;
import com.evremex.maintenance.db.tables.AttachmentTable;
import com.evremex.maintenance.db.tables.BuildingTable;
import com.evremex.maintenance.db.tables.CallCenterCallTable;
import com.evremex.maintenance.db.tables.CategoryTable;
import com.evremex.maintenance.db.tables.CustomWOTable;
import com.evremex.maintenance.db.tables.EmployeeTable;
import com.evremex.maintenance.db.tables.ExceptionTable;
import com.evremex.maintenance.db.tables.FilterTable;
import com.evremex.maintenance.db.tables.HistoryTable;
import com.evremex.maintenance.db.tables.ICTransferTable;
import com.evremex.maintenance.db.tables.InfoTable;
import com.evremex.maintenance.db.tables.InspectionFailedStepsTable;
import com.evremex.maintenance.db.tables.InventoryLocationTable;
import com.evremex.maintenance.db.tables.ItemTable;
import com.evremex.maintenance.db.tables.ItemTypeAddNewTable;
import com.evremex.maintenance.db.tables.ItemTypeAddUPCTable;
import com.evremex.maintenance.db.tables.ItemTypeTable;
import com.evremex.maintenance.db.tables.NoteTable;
import com.evremex.maintenance.db.tables.POReceiveTable;
import com.evremex.maintenance.db.tables.PhysicalInventoryTable;
import com.evremex.maintenance.db.tables.PriorityTable;
import com.evremex.maintenance.db.tables.PropertyTable;
import com.evremex.maintenance.db.tables.ReasonTable;
import com.evremex.maintenance.db.tables.RouteDetailTable;
import com.evremex.maintenance.db.tables.RouteHeaderTable;
import com.evremex.maintenance.db.tables.SetupTable;
import com.evremex.maintenance.db.tables.SignatureTable;
import com.evremex.maintenance.db.tables.StatusRestrictionTable;
import com.evremex.maintenance.db.tables.StatusTable;
import com.evremex.maintenance.db.tables.SubCategoryTable;
import com.evremex.maintenance.db.tables.SubTaskTable;
import com.evremex.maintenance.db.tables.SyncResultMessageTable;
import com.evremex.maintenance.db.tables.TemplateTable;
import com.evremex.maintenance.db.tables.TimeLogTable;
import com.evremex.maintenance.db.tables.TrackingInfoTable;
import com.evremex.maintenance.db.tables.TransactionDetailTable;
import com.evremex.maintenance.db.tables.UnitTable;
import com.evremex.maintenance.db.tables.UserDefinedTable;
import com.evremex.maintenance.db.tables.VendorLookupTable;
import com.evremex.maintenance.db.tables.WOCheckInOutTable;
import com.evremex.maintenance.db.tables.WorkListDetailTable;
import com.evremex.maintenance.db.tables.WorkListDetailUPCTable;
import com.evremex.maintenance.db.tables.WorkOrderInformationTable;
import com.evremex.maintenance.db.tables.WorkOrderLaborTable;
import com.evremex.maintenance.db.tables.WorkOrderMaterialTable;
import com.evremex.maintenance.db.tables.WorkOrderStatusChangeTable;
import com.evremex.maintenance.db.tables.WorkOrderSubTaskTable;
import com.evremex.maintenance.db.tables.WorkOrderTable;

/**
 * Holds no connection state of its own: which file is opened and how it is versioned come only
 * from the constructor arguments and DATABASE_VERSION.
 */
public class MobileManagerHelper extends SQLiteOpenHelper{

	/**
	 * Schema version stored in the file. Raising it makes the framework call onUpgrade on existing
	 * files with the stored number as oldVersion; a file at 11 opened with 12 gets onUpgrade(db,
	 * 11, 12), while a file already at 12 skips onUpgrade entirely.
	 */
	private static final int DATABASE_VERSION = 12;
	
	/**
	 * Public names for schema versions 1 through 13, for code that needs to compare against a
	 * version number.
	 */
	public static final int DBV1 = 1;
	public static final int DBV2 = 2;
	public static final int DBV3 = 3;
	public static final int DBV4 = 4;
	public static final int DBV5 = 5;
	public static final int DBV6 = 6;
	public static final int DBV7 = 7;
	public static final int DBV8 = 8;
	public static final int DBV9 = 9;
	public static final int DBV10 = 10;
	public static final int DBV11 = 11;
	public static final int DBV12 = 12;
	public static final int DBV13 = 13;
	
	/**
	 * Not final, so assigning a new value before constructing with the one-argument constructor
	 * changes the file that constructor opens.
	 */
	public static String Database_Name = "manager.db";
	
	/**
	 * Passing null as the factory selects the default cursor factory; the file is not opened until
	 * getReadableDatabase or getWritableDatabase is called.
	 */
	public MobileManagerHelper(Context context) {
		
		super(context, Database_Name, null, DATABASE_VERSION);
	}
	
	//multiple database
	public MobileManagerHelper(Context context, String dbName){
		super(context, dbName, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file has no schema yet, and fresh installs never pass through onUpgrade,
	 * so the calls here must produce the full current schema by themselves. A table class added to
	 * the schema has to be called both here and in onUpgrade. Otherwise new installs and upgraded
	 * devices end up with different tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		WorkOrderTable.onCreate(db);
		WorkOrderInformationTable.onCreate(db);
		WorkOrderMaterialTable.onCreate(db);
		WorkOrderLaborTable.onCreate(db);
		AttachmentTable.onCreate(db);
		UnitTable.onCreate(db);
		AssetLookupTable.onCreate(db);
		TimeLogTable.onCreate(db);
		SyncResultMessageTable.onCreate(db);
		StatusTable.onCreate(db);
		ReasonTable.onCreate(db);
		SetupTable.onCreate(db);
		PropertyTable.onCreate(db);
		PriorityTable.onCreate(db);
		NoteTable.onCreate(db);
		ItemTypeTable.onCreate(db);
		ItemTable.onCreate(db);
		InventoryLocationTable.onCreate(db);
		ExceptionTable.onCreate(db);
		EmployeeTable.onCreate(db);		
		CategoryTable.onCreate(db);
		SubCategoryTable.onCreate(db);
		AddressTable.onCreate(db);
		AddressLocationTable.onCreate(db);
		FilterTable.onCreate(db);
		AppliedFilterTable.onCreate(db);
		SignatureTable.onCreate(db);
		RouteHeaderTable.onCreate(db);
		RouteDetailTable.onCreate(db);
		WorkOrderSubTaskTable.onCreate(db);
		SubTaskTable.onCreate(db);
		AssetTable.onCreate(db);
		InfoTable.onCreate(db);
		HistoryTable.onCreate(db);
		VendorLookupTable.onCreate(db);
		CallCenterCallTable.onCreate(db);
		ICTransferTable.onCreate(db);
		POReceiveTable.onCreate(db);
		WOCheckInOutTable.onCreate(db);
		TransactionDetailTable.onCreate(db);
		TrackingInfoTable.onCreate(db);
		ItemTypeAddUPCTable.onCreate(db);
		ItemTypeAddNewTable.onCreate(db);
		PhysicalInventoryTable.onCreate(db);
		WorkListDetailTable.onCreate(db);
		WorkListDetailUPCTable.onCreate(db);
		TemplateTable.onCreate(db);
		AssetAttachmentTable.onCreate(db);
		UserDefinedTable.onCreate(db);
		BuildingTable.onCreate(db);
		InspectionFailedStepsTable.onCreate(db);
		CustomWOTable.onCreate(db);
		StatusRestrictionTable.onCreate(db);
		WorkOrderStatusChangeTable.onCreate(db);
		
	}

	/**
	 * Gets the whole version range in one call, with no loop per version. Going from 10 to 12,
	 * every table class sees oldVersion 10 and newVersion 12 and must apply both steps itself. The
	 * framework wraps this in a transaction, so an exception from any table class rolls back all
	 * the changes, and the stored version stays at the old number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Table classes run in this fixed order. A migration that reads another table sees that
		// table in its migrated form only if that table's class comes earlier in this list.
		WorkOrderTable.onUpgrade(db, oldVersion, newVersion);
		WorkOrderInformationTable.onUpgrade(db, oldVersion, newVersion);
		WorkOrderMaterialTable.onUpgrade(db, oldVersion, newVersion);
		WorkOrderLaborTable.onUpgrade(db, oldVersion, newVersion);
		AttachmentTable.onUpgrade(db, oldVersion, newVersion);
		UnitTable.onUpgrade(db, oldVersion, newVersion);
		AssetLookupTable.onUpgrade(db, oldVersion, newVersion);
		TimeLogTable.onUpgrade(db, oldVersion, newVersion);
		SyncResultMessageTable.onUpgrade(db, oldVersion, newVersion);
		StatusTable.onUpgrade(db, oldVersion, newVersion);
		ReasonTable.onUpgrade(db, oldVersion, newVersion);
		SetupTable.onUpgrade(db, oldVersion, newVersion);
		PropertyTable.onUpgrade(db, oldVersion, newVersion);
		PriorityTable.onUpgrade(db, oldVersion, newVersion);
		NoteTable.onUpgrade(db, oldVersion, newVersion);
		ItemTypeTable.onUpgrade(db, oldVersion, newVersion);
		ItemTable.onUpgrade(db, oldVersion, newVersion);
		InventoryLocationTable.onUpgrade(db, oldVersion, newVersion);
		ExceptionTable.onUpgrade(db, oldVersion, newVersion);
		EmployeeTable.onUpgrade(db, oldVersion, newVersion);
		CategoryTable.onUpgrade(db, oldVersion, newVersion);
		SubCategoryTable.onUpgrade(db, oldVersion, newVersion);
		AddressTable.onUpgrade(db, oldVersion, newVersion);
		AddressLocationTable.onUpgrade(db, oldVersion, newVersion);
		FilterTable.onUpgrade(db, oldVersion, newVersion);
		AppliedFilterTable.onUpgrade(db, oldVersion, newVersion);
		SignatureTable.onUpgrade(db, oldVersion, newVersion);
		RouteHeaderTable.onUpgrade(db, oldVersion, newVersion);
		RouteDetailTable.onUpgrade(db, oldVersion, newVersion);
		WorkOrderSubTaskTable.onUpgrade(db, oldVersion, newVersion);
		SubTaskTable.onUpgrade(db, oldVersion, newVersion);
		AssetTable.onUpgrade(db, oldVersion, newVersion);
		InfoTable.onUpgrade(db, oldVersion, newVersion);
		HistoryTable.onUpgrade(db, oldVersion, newVersion);
		VendorLookupTable.onUpgrade(db, oldVersion, newVersion);
		CallCenterCallTable.onUpgrade(db, oldVersion, newVersion);
		ICTransferTable.onUpgrade(db, oldVersion, newVersion);
		POReceiveTable.onUpgrade(db, oldVersion, newVersion);
		WOCheckInOutTable.onUpgrade(db, oldVersion, newVersion);
		TransactionDetailTable.onUpgrade(db, oldVersion, newVersion);
		TrackingInfoTable.onUpgrade(db, oldVersion, newVersion);
		ItemTypeAddUPCTable.onUpgrade(db, oldVersion, newVersion);
		ItemTypeAddNewTable.onUpgrade(db, oldVersion, newVersion);
		PhysicalInventoryTable.onUpgrade(db, oldVersion, newVersion);
		WorkListDetailTable.onUpgrade(db, oldVersion, newVersion);
		WorkListDetailUPCTable.onUpgrade(db, oldVersion, newVersion);
		TemplateTable.onUpgrade(db, oldVersion, newVersion);
		AssetAttachmentTable.onUpgrade(db, oldVersion, newVersion);
		UserDefinedTable.onUpgrade(db, oldVersion, newVersion);
		BuildingTable.onUpgrade(db, oldVersion, newVersion);
		InspectionFailedStepsTable.onUpgrade(db, oldVersion, newVersion);
		CustomWOTable.onUpgrade(db, oldVersion, newVersion);
		StatusRestrictionTable.onUpgrade(db, oldVersion, newVersion);
		// Kept as the last call here, matching its place at the end of onCreate, so both paths
		// touch the tables in the same order.
		WorkOrderStatusChangeTable.onUpgrade(db, oldVersion, newVersion);
	}
	
	//define onOpen to Enable Foreign Key support
	@Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key checks off by default, and the setting belongs to each
        // connection, so it has to be set every time a connection opens. It is applied only to
        // writable connections because those are the only ones that can insert, update or delete
        // rows the constraints would check.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
