/*
 * Wraps a single string as a lookup item whose code is that string and whose description is always
 * null.
 */
package com.evremex.maintenance.dataclasses.setup;

public class UserDefinedLookup implements BaseLookupItem {
	private String mValue;
	
	public UserDefinedLookup() {
		
	}
	
	public UserDefinedLookup(String value) {
		mValue = value;
	}
	
	@Override
	public String getCode() {
		return this.getValue();
	}
	
	public void setValue(String value) {
		this.mValue = value;
	}
	
	public String getValue() {
		return mValue;
	}
	
	@Override
	public String getDescription() {
		return null;
	}
}
