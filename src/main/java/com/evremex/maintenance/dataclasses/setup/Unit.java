package com.evremex.maintenance.dataclasses.setup;

/**
 * Plain code and address pair of a property's unit. The address serves as its description.
 */
public class Unit implements BaseLookupItem {
	private String mCode;
	private String mAddress;

	public Unit(String code, String address) {
		mCode = code;
		mAddress = address;
	}

	public String getCode() {
		return mCode;
	}

	public String getDescription() { return mAddress; }
}
