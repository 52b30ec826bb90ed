/*
 * Holds a property's code, name, units, buildings and address, and turns them into one ordered
 * list of content provider inserts. getBatch posts the property row first. It then adds one insert
 * for each unit and one for each building, and each of these fills its prop_id column through a
 * back reference to the batch pointer read just after the property was posted. postUnit and
 * postBuilding advance that shared pointer as they build each insert, so the list order and the
 * pointer move together. write does nothing here, so rows reach the database only when a caller
 * applies the returned list, and delete removes the property row by its id.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.dataclasses.workorder.Address;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class Property extends BaseDataClass implements BaseLookupItem {
	private String mCode;
	private String mName;
	private ArrayList<Unit> mUnits;
	private ArrayList<Building> mBuildings;
	private Address mAddress;
	/**
	 * Starts at 0 and is only stored and returned; getBatch does not write it to the property row.
	 */
	private long mSetupForeignKey;
	
	public Property(String code, String name) {
		mCode = code;
		mName = name;
		mUnits = new ArrayList<Unit>();
		mBuildings = new ArrayList<Building>();
		mSetupForeignKey = 0;
	}
	
	@Override
	public String getCode() {
		return mCode;
	}
	
	public void setCode(String code) {
		mCode = code;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}		
	
	@Override
	public String getDescription() {
		return getName();
	}
	
	public ArrayList<Unit> getUnits() {
		return mUnits;
	}

	public void setUnits(ArrayList<Unit> units) {
		this.mUnits = units;
	}

	/**
	 * Units added this way get an empty description, and getBatch writes only the code anyway.
	 */
	public void addUnit(String code) {
		mUnits.add(new Unit(code, ""));
	}

	public ArrayList<Building> getBuildings() {
		return mBuildings;
	}

	public void setBuildings(ArrayList<Building> buildings) {
		this.mBuildings = buildings;
	}
	
	public void addBuilding(String code) {
		mBuildings.add(new Building(code, ""));
	}
	
	public Address getAddress() {
		return mAddress;
	}

	public void setAddress(Address mAddress) {
		this.mAddress = mAddress;
	}

	public long getSetupForeignKey() {
		return mSetupForeignKey;
	}

	public void setSetupForeignKey(long setupForeignKey) {
		this.mSetupForeignKey = setupForeignKey;
	}
	
	public ContentProviderOperation postUnit(ContentValues values, ContentValues back_ref) {
		// Counts this insert in the shared batch pointer, so later back references are computed
		// against an index that includes it.
		SQLiteUtils.incrementBatchPointer();
		// Yielding is turned off so this dependent insert is not split from the property insert it
		// refers to.
		return ContentProviderOperation.newInsert(ManagerUris.CONTENT_UNIT_URI).withValues(values).withValueBackReferences(back_ref).withYieldAllowed(false).build();
	}

	public ContentProviderOperation postBuilding(ContentValues values, ContentValues back_ref) {
		SQLiteUtils.incrementBatchPointer();
		return ContentProviderOperation.newInsert(ManagerUris.CONTENT_BUILDING_URI).withValues(values).withValueBackReferences(back_ref).withYieldAllowed(false).build();
	}
	
	@Override
	public boolean delete(Context context) throws Exception {
		int rowsModified = context.getContentResolver().delete(ManagerUris.CONTENT_PROPERTY_URI, "_id = " + getId(), null);
		return rowsModified > 0;
	}
	
	@Override
	public void write(Context context) throws Exception {
	}
	
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues back_ref) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		//Post to Property table
		ContentValues values = new ContentValues();
		values.put("name", mName);
		values.put("code", mCode);
		mOpsList.add(postToBatch(ManagerUris.CONTENT_PROPERTY_URI, values, back_ref));
		
		// Read after the property insert is posted and before any unit or building insert moves
		// the pointer. With pointer value p here, every unit and building insert takes prop_id
		// from the result of the operation at index p when the batch is applied.
		int prop_batchPointer = SQLiteUtils.getBatchPointer();
		
		//Post to dependant Unit table
		ContentValues unit_back_ref = new ContentValues();
		unit_back_ref.put("prop_id", prop_batchPointer);
		// An empty unit list adds no operations, and only each unit's code is stored.
		for (Unit unit : mUnits) {
			ContentValues unit_values = new ContentValues();
			unit_values.put("code", unit.getCode());
			mOpsList.add(postUnit(unit_values, unit_back_ref));
		}
		
		//Post to dependant Building table
		ContentValues building_back_ref = new ContentValues();
		building_back_ref.put("prop_id", prop_batchPointer);
		// Buildings come after all units in the list but reuse the pointer value captured before
		// the units advanced it.
		for (Building building : mBuildings) {
			ContentValues building_values = new ContentValues();
			building_values.put("code", building.getCode());
			mOpsList.add(postBuilding(building_values, building_back_ref));
		}
		
		return mOpsList;
	}
}
