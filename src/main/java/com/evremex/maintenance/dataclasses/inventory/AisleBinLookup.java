package com.evremex.maintenance.dataclasses.inventory;

import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;

public class AisleBinLookup implements BaseLookupItem {
	private String mAisleBin;
	
	public AisleBinLookup() {
		
	}
	
	public AisleBinLookup(String aisleBin) {
		mAisleBin = aisleBin;
	}
	
	//set functions
	
	public void setAisleBin(String aisleBin) {
		mAisleBin = aisleBin;
	}
	
	//get functions
	
	public String getAisleBin() {
		return mAisleBin;
	}
	
	/**
	 * The aisle bin string doubles as the lookup code, so getCode and getAisleBin always return
	 * the same value.
	 */
	@Override
	public String getCode() {
		return mAisleBin;
	}
	
	//the aisle bin lookup has no optional description
	@Override
	public String getDescription() {
		return null;
	}
}
