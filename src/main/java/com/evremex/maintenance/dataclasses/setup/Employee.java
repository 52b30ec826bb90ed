/*
 * Represents an employee row with an id, a code, inspector and manager flags, and a list of
 * property codes. write inserts directly through the base class post, including the setup key, and
 * throws if post reports failure. getBatch builds the same values without the setup key as one
 * batched insert. Both paths flatten the property list into one caret-separated string, and delete
 * removes the row by its id.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class Employee extends BaseDataClass {
	private long mSetupForeignKey;
	private long mEmployeeId;
	private String mEmployeeCode;
	private boolean mIsInspector;
	private boolean mIsManager;
	private ArrayList<String> mPropertyList;

    public Employee () {
        this.setSetupForeignKey(0);
        mEmployeeId = 0;
        mEmployeeCode = "";
        this.setIsManager(false);
        this.setPropertyList(new ArrayList<String>());
    }
	
	/**
	 * write and getBatch iterate the property list, which this constructor does not set, so
	 * objects made this way need setPropertyList first.
	 */
	public Employee (long employeeId, String employeeCode) {
		mEmployeeId = employeeId;
		mEmployeeCode = employeeCode;
	}
	
	public long getEmployeeId() {
		return mEmployeeId;
	}
	
	public void setEmployeeId(long employeeId) {
		mEmployeeId = employeeId;
	}
	
	public String getEmployeeCode() {
		return mEmployeeCode;
	}
	
	public void setEmployeeCode(String code) {
		mEmployeeCode = code;
	}
	
	public boolean getIsInspector() {
		return mIsInspector;
	}
	
	public void setIsInspector(boolean inspector) {
		mIsInspector = inspector;
	}
	
	public boolean isManager() {
		return mIsManager;
	}
	
	public void setIsManager(boolean manager) {
		mIsManager = manager;
	}
	
	public ArrayList<String> getPropertyList() {
		return mPropertyList;
	}
	
	
	public void setPropertyList(ArrayList<String> propertyList) {
		mPropertyList = propertyList;
	}
	
	@Override
	public void write(Context context) throws Exception {
		ContentValues values = new ContentValues();
		values.put("setup_id", mSetupForeignKey);
		values.put("employeeId", mEmployeeId);
		values.put("isInspector", mIsInspector);
		values.put("isManager", mIsManager);
		values.put("code", mEmployeeCode);
		
		// Joins with '^' and no trailing separator: [A, B, C] becomes A^B^C, a single item stays
		// as it is, and an empty list stores an empty string.
		String tempPropList = "";
		for(int j = 0; j < mPropertyList.size(); ++j) {
			if(j == 0){
				tempPropList = mPropertyList.get(j);
			} else {
				tempPropList += "^" + mPropertyList.get(j);
			}
		}
		values.put("propertyList", tempPropList);
		
		// post reports failure as false; it is turned into an exception here so callers see failed
		// saves.
		if(!post(context, ManagerUris.CONTENT_EMPLOYEE_URI, values))
			throw new Exception("Employee failed to post to database");
	}

	public long getSetupForeignKey() {
		return mSetupForeignKey;
	}

	public void setSetupForeignKey(long foreignKey) {
		mSetupForeignKey = foreignKey;
	}

	@Override
	public boolean delete(Context context) throws Exception {
		boolean retVal = false;
		int rawRetVal = context.getContentResolver().delete(ManagerUris.CONTENT_EMPLOYEE_URI, "_id = " + getId(), null);
		
		if (rawRetVal > 0)
			retVal = true;
		
		return retVal;
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backVal) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		ContentValues values = new ContentValues();

		// Unlike write, this path does not put setup_id, so the batched row carries only these
		// columns and the property string.
		values.put("employeeId", mEmployeeId);
		values.put("isInspector", mIsInspector);
		values.put("isManager", mIsManager);
		values.put("code", mEmployeeCode);
		
		String tempPropList = "";
		for(int j = 0; j < mPropertyList.size(); ++j) {
			if(j == 0){
				tempPropList = mPropertyList.get(j);
			} else {
				tempPropList += "^" + mPropertyList.get(j);
			}
		}
		values.put("propertyList", tempPropList);
		
		mOpsList.add(postToBatch(ManagerUris.CONTENT_EMPLOYEE_URI, values, backVal));
		
		return mOpsList;
	}
}
