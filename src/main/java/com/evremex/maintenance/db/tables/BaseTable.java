/*
 * Holds the "_id" primary-key column name that the table classes inherit for their create
 * statements.
 */
package com.evremex.maintenance.db.tables;

public abstract class BaseTable
{
	public static final String COLUMN_ID = "_id";
	/**
	 * An alias with the same value, so either name gives the same column.
	 */
	public static final String _ID = COLUMN_ID;
}
