/*
 * Plain code/address pair usable as a lookup item, with the address serving as its description; it
 * has no persistence of its own.
 */
package com.evremex.maintenance.dataclasses.setup;

public class Building implements BaseLookupItem {
	private String mCode;
	private String mAddress;
	
	public Building(String code, String address) {
		mCode = code;
		mAddress = address;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getAddress() {
		return mAddress;
	}
	
	public void setAddress(String address) {
		mAddress = address;
	}
	
	public String getDescription() { return getAddress(); }
}
