/*
 * Minimal contract for lookup entries: a code plus a display description.
 */
package com.evremex.maintenance.dataclasses.setup;

public interface BaseLookupItem {
	public String getCode();
	public String getDescription();
}
