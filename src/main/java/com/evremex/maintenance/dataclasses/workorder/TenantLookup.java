package com.evremex.maintenance.dataclasses.workorder;

import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;

/**
 * Tenant code and name pair for lookups; the name serves as its description.
 */
public class TenantLookup implements BaseLookupItem {
	private String mCode;
	private String mName;

	@Override
	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public void setName(String name) {
		mName = name;
	}

	@Override
	public String getDescription() {
		return mName;
	}
}
