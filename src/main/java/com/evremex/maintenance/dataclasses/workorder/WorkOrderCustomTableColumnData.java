/*
 * Holds one custom-table column's settings (caption, display type, list options, order, length,
 * number scale, mandatory and read-only flags) and its current value as plain fields with getters
 * and setters. Only buildXML reads the fields itself, and it emits just the column name, type and
 * value; the other fields are stored for callers alone.
 */
package com.evremex.maintenance.dataclasses.workorder;

import com.evremex.maintenance.utilities.XMLBuilder;

public class WorkOrderCustomTableColumnData {
	
	private String mColumnValue;
	private String mColumnName;
	private boolean bMandatory;
	private String mDisplayType;
	private String mListOptions;
	/**
	 * Read and written through getDisplayOrder and setDisplayOrder; it stays 0 until set.
	 */
	private long iOrder;
	private String mColumnCaption;
	private int mColumnLength;
	private boolean bReadOnly;
	private int iNumberScale;
	private String mColumnType;
	
	public String getColumnType() {
		return mColumnType;
	}

	public void setColumnType(String columnType) {
		mColumnType = columnType;
	}
	
	public String getColumnName(){
		return mColumnName;
	}
	public void setColumnName(final String name){
		mColumnName = name;	
	}
	
	public int getColumnLength(){
		return mColumnLength;
	}
	public void setColumnLength(final int length){
		mColumnLength = length;
	}
	
	public boolean getColumnIsMandatory(){
		return bMandatory;
	}
	public void setColumnIsMandatory(final boolean isMandatory){
		bMandatory = isMandatory;
	}
	
	public String getDisplayType(){
		return mDisplayType;
	}
	public void setDisplayType(final String displayType){
		mDisplayType = displayType;
	}
	
	public String getColumnCaption(){
		return mColumnCaption;
	}
	public void setColumnCaption(final String caption){
		mColumnCaption = caption;
	}
	
	public String getListOptions(){
		return mListOptions;
	}
	public void setListOptions(final String listOptions){
		mListOptions = listOptions;
	}
	
	public long getDisplayOrder(){
		return iOrder;
	}
	public void setDisplayOrder(final long order){
		iOrder = order;
	}
	
	
	public String getColumnValue() {
		return mColumnValue;
	}

	public void setColumnValue(final String columnValue) {
		mColumnValue = columnValue;
	}
	
	public boolean getIsReadOnly(){
		return bReadOnly;
	}
	public void setIsReadOnly(final boolean readOnly){
		bReadOnly = readOnly;
	}
	
	public int getNumberScale(){
		return iNumberScale;
	}
	
	public void setNumberScale(final int numberScale){
		iNumberScale = numberScale;
	}
	
	public String buildXML(){
		XMLBuilder xml = new XMLBuilder();
        StringBuffer builder = new StringBuffer();
        
        // Each fragment starts with a space, so name Qty and type Int give args ` ColumnName="Qty"
        // Type="Int"`; a null name or type is concatenated as the text null.
        builder.append(" ColumnName=\"" + mColumnName + "\"");
        builder.append(" Type=\"" + mColumnType + "\"");
        
        String args = builder.toString();
        // The opening Column tag with these attributes, then the value, then the end tag are added
        // in that order, so the value sits between them.
        xml.addSingleTagWithInnerString("Column", args);
        xml.addSingleValue(mColumnValue);
        xml.addEndTag("Column");
        
        return xml.toString();
	}
}
