/*
 * Looks up local row ids through the Android content resolver, converts dates and times to and
 * from long millisecond values, and builds SQL list clauses. Each id lookup queries only the _id
 * column with a selection built by String.format and expects at most one row: no row gives 0, more
 * than one throws, and the cursor is closed in every case. The date helpers share sentinels: -1
 * stands for a null value and 0 for an empty one or "no date". A static batch pointer is shared by
 * every caller and starts at -1 until resetBatchPointer and incrementBatchPointer move it.
 */
package com.evremex.maintenance.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class SQLiteUtils {

	/**
	 * The code is embedded as a quoted literal, e.g. "code = '42'". If columnName is null or
	 * client_code is 0 the selection stays null, so the whole table is read and any table with
	 * more than one row throws.
	 */
	public static long getClientIdByCode(Context context, Uri table, String columnName,
			long client_code) throws Exception {
		Cursor cursor = null;
		long id = 0;
		
		try {
			String[] projection = new String[] {"_id"};
			String selection = null;
			
			if (columnName != null && client_code != 0) {
				selection = String.format(Locale.US, "%s = '%s'", columnName, client_code);
			}
			cursor = context.getContentResolver().query(table, projection, selection, null, null);
			// Returning 0 here still runs the finally block, so the cursor is closed; callers read
			// 0 as "not found".
			if (cursor.getCount() < 1) return 0;
			// A duplicate match is an error rather than a silent pick of the first row.
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			id = cursor.getLong(0);
		} catch (Exception e) {
			throw e;  
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}
	
	/**
	 * Matches on both the work order id and the file name, so the same name under two work orders
	 * gives two separate ids.
	 */
	public static long getAttachmentId(Context context, String fileName, long wo_id) throws Exception {
		Cursor cursor = null;
		long id = 0;
		
		try {
			String[] projection = new String[] {"_id"};
			// quotes are doubled so the value stays a single SQL string literal
			String selection = String.format(Locale.US, "%s = %d and %s = '%s'", "wo_id", wo_id, 
					"fileName", fileName == null ? null : fileName.replace("'", "''"));
			
			cursor = context.getContentResolver().query(ManagerUris.CONTENT_ATTACHMENT_URI, projection, selection, null, null);
			if (cursor.getCount() < 1) return 0;
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			id = cursor.getLong(0);
		} catch (Exception e) {
			throw e;  
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}

	/**
	 * Matches on wo_id alone, so at most one signature row per work order is accepted before the
	 * lookup throws.
	 */
	public static long getSignatureId(Context context, long wo_id) throws Exception {
		Cursor cursor = null;
		long id = 0;

		try {
			String[] projection = new String[] {"_id"};
			String selection = String.format(Locale.US, "%s = %d", "wo_id", wo_id);

			cursor = context.getContentResolver().query(ManagerUris.CONTENT_SIGNATURE_URI, projection, selection, null, null);
			if (cursor.getCount() < 1) return 0;
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			id = cursor.getLong(0);
		} catch (Exception e) {
			throw e;  
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}

	public static long getInfoIdByAsset(Context context, String name, long asset_code) throws Exception {
		return getInfoId(context, name, "asset_id", asset_code);
	}
	
	public static long getInfoIdByHistory(Context context, String name, long history_code) throws Exception {
		return getInfoId(context, name, "history_id", history_code);
	}
	
	/**
	 * fk_column is placed in the selection unquoted, so it must be a real column name; only the
	 * name value is quoted and escaped.
	 */
	private static long getInfoId(Context context, String name, String fk_column, long fk_code) throws Exception {
		Cursor cursor = null;
		long id = 0;
		
		try {
			String[] projection = new String[] {"_id"};
			// quotes are doubled so the value stays a single SQL string literal
			String selection = String.format(Locale.US, "%s = %d and %s = '%s'", fk_column, fk_code, 
					"name", name == null ? null : name.replace("'", "''"));
			
			cursor = context.getContentResolver().query(ManagerUris.CONTENT_INFO_URI, projection, selection, null, null);
			if (cursor.getCount() < 1) return 0;
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			id = cursor.getLong(0);
		} catch (Exception e) {
			throw e;  
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}

	public static long getInspectionFailedStepId(Context context, String step, long history_id) throws Exception {
		Cursor cursor = null;
		long id = 0;

		try {
			String[] projection = new String[] {"_id"};
			// quotes are doubled so the value stays a single SQL string literal
			String selection = String.format(Locale.US, "%s = %d and %s = '%s'", "history_id",
					history_id, "step", step == null ? null : step.replace("'", "''"));

			cursor = context.getContentResolver().query(ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, projection, selection, null, null);
			if (cursor.getCount() < 1) return 0;
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			id = cursor.getLong(0);
		} catch (Exception e) {
			throw e;  
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}

	/**
	 * The wo_id argument is compared with the serverid column, not a wo_id column, together with
	 * asset_id and type.
	 */
	public static long getHistoryId(Context context, int type, long wo_id, long asset_id) throws Exception {
		Cursor cursor = null;
		long id = 0;
		
		try {
			String[] projection = new String[] {"_id"};
			String selection = String.format(Locale.US, "%s = %d and %s = %d and %s = %d ", "asset_id", asset_id, 
					"serverid", wo_id, "type", type);
			
			cursor = context.getContentResolver().query(ManagerUris.CONTENT_HISTORY_URI, projection, selection, null, null);
			if (cursor.getCount() < 1) return 0;
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			id = cursor.getLong(0);
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) cursor.close();
		}
		return id;
	}

	
	/**
	 * The min() aggregate yields a single row. For a minimum of -5 the result is -6; for a minimum
	 * of 7 it is -1; for a minimum of 0 it is -1. The returned id is therefore always negative and
	 * below every existing negative id.
	 */
	public static long getMinimumNewID(Context context, Uri table, String columnName) throws Exception {
		Cursor cursor = null;
		long result = 0;
		
		try {
			String[] projection = new String[] {String.format(Locale.US, "min(%s)", columnName)};
			
			cursor = context.getContentResolver().query(table, projection, null, null, null);
			if (cursor.getCount() < 1) return 0;
			if (cursor.getCount() > 1) throw new Exception("Cannot have more than 1 row for each unique code");
			cursor.moveToFirst();
			result = cursor.getLong(0);
			// Positive minimums mean no negative id exists yet, so numbering starts at -1.
			if (result > 0)	return -1;
			
			return result-1;
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * A null date is stored as -1 so it can be told apart from a real time.
	 */
	public static long toSQLiteCompatibleDate(Date d){
		if (d==null) return -1;
		return d.getTime();
	}
	
	/**
	 * 	return -1 if the string is null, 0 if it is empty
	 */
	public static long toSQLiteCompatibleTimeFromString(String s) throws ParseException{
		// Null and empty are handled before parsing so that neither reaches the parser; text that
		// does not match the format raises ParseException.
		if (s==null) return -1;
		if (s.equals("")) return 0;
		Date d = Common.TimeFormat.parse(s);
		if (d ==null) return -1;
		return d.getTime();
	}
	/**
	 * Same sentinels as above, but parses with the caller's format.
	 */
	public static long toSQLiteCompatibleTimeFromString(String s, DateFormat format) throws ParseException{
		if (s==null) return -1;
		if (s.equals("")) return 0;
		Date d = format.parse(s);
		if (d ==null) return -1;
		return d.getTime();
	}
	
	/**
	 * 	return -1 if the string is null, 0 if it is empty; parses with Common.DateFormat
	 */	
	public static long toSQLiteCompatibleDateFromString(String s) throws ParseException{
		if (s==null) return -1;
		if (s.equals("")) return 0;
		Date d = Common.DateFormat.parse(s);
		if (d ==null) return -1;
		return d.getTime();
	}
	/**
	 * Same rules as the Common.DateFormat version, with a caller-supplied format.
	 */
	public static long toSQLiteCompatibleDateFromString(String s, DateFormat format) throws ParseException{
		if (s==null) return -1;
		if (s.equals("")) return 0;
		Date d = format.parse(s);
		if (d ==null) return -1;
		return d.getTime();
	}
	
	/**
	 * Any negative value gives null here, so dates before the epoch cannot round-trip through this
	 * method.
	 */
	public static Date toDate(long l){
		if (l<0) return null;
		return new Date(l);
	}
	
	// convert time (sqlite compatible) to Date object
	public static Date toTime(long l){
		if (l==-1) return null;
		return new Date(l);
	}
	
	public static String toFormattedDate(long l){
		return toFormattedDate(l, Common.DateFormat);
	}
	/**
	 * 0 gives "", negative values give null through toDate, and everything else is formatted; for
	 * example -1 gives null.
	 */
	public static String toFormattedDate(long l, DateFormat format){
		if (l==0) return "";	// 0 is used for "no date"
		Date d = toDate(l);
		if (d==null) return null;
		return format.format(d);
	}
	/**
	 * -1 still reaches EvremexTimeConversion, which returns null for it.
	 */
	public static String toFormattedTime(long l){
		if (l==0) return "";	// 0 is used for "no date"
		
		return EvremexTimeConversion(l);
	}
	
	/**
	 * Through toTime, only -1 gives null, so a negative time other than -1 is still formatted.
	 */
	public static String toFormattedTime(long l, DateFormat format){
		// convert time (sqlite compatible) to string 
		if (l==0) return "";	// 0 is used for "no date"
		Date d = toTime(l);
		if (d==null) return null;
		return format.format(d);
	}
	
	/**
	 * Same sentinel handling as toFormattedDate, but with the combined date-time format.
	 */
	public static String toFormattedDateTime(long l){
		if (l==0) return "";	// 0 is used for "no date"
		Date d = toDate(l);
		if (d==null) return null;
		return Common.DateTimeFormat.format(d);
	}
	
	/**
	 * Only "yes" in any letter case is true; null, "no" and any other text are false.
	 */
	public static boolean checkYesNoString(String yes_no_string){
		if (yes_no_string==null) return false;
		if (yes_no_string.equalsIgnoreCase("yes")) return true;
		return false;
	}
	
	/**
	 * For columnName "wo_id", exist false, ids [3, 7] and begin_with_and true, the result is " and
	 * wo_id not in (3,7)". An empty or null list gives "", so a caller can append the result
	 * unconditionally.
	 */
	public static String getIDListClause(String columnName, boolean exist, ArrayList<Long> ids, boolean begin_with_and){
		if (ids==null || ids.size()==0) return "";
		
		StringBuffer sb = new StringBuffer();
		if (begin_with_and) sb.append(" and ");
		sb.append(columnName);
		if (exist) sb.append(" in (");
		else sb.append(" not in (");
		sb.append(ids.get(0));
		for (int c=1; c<ids.size(); c++){
			sb.append(",");
			sb.append(ids.get(c));
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Reading the ids uses up the Enumeration, so the same Enumeration cannot build a second
	 * clause.
	 */
	public static String getIDListClause(String columnName, boolean exist, Enumeration<Long> ids, boolean begin_with_and){
		if (ids==null || !ids.hasMoreElements()) return "";
		
		StringBuffer sb = new StringBuffer();
		if (begin_with_and) sb.append(" and ");
		sb.append(columnName);
		if (exist) sb.append(" in (");
		else sb.append(" not in (");
		sb.append(ids.nextElement());
		while (ids.hasMoreElements()){
			sb.append(",");
			sb.append(ids.nextElement());
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Holds one value for all callers in the process; the first increment after a reset yields 0.
	 */
	private static int mBatchPointer = -1;
	public static void resetBatchPointer(){
		mBatchPointer = -1;
	}
	public static void incrementBatchPointer(){ mBatchPointer++; }
	public static int getBatchPointer(){ return mBatchPointer; }

	/**
	 * Formats a millisecond value in the default time zone as a 12-hour "hh:mm AM/PM" string:
	 * 13:05 gives "01:05 PM", 00:30 gives "12:30 AM", 12:00 gives "12:00 PM".
	 */
	public static String EvremexTimeConversion(long l)
	{
		// use calendar to get hour, minute and M
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(l);
        
		// -1 is the null sentinel, so it returns null instead of a time just before the epoch.
		if(l != -1)
		{
			int time_hour = calendar.get(Calendar.HOUR_OF_DAY);
			Integer time_minute = calendar.get(Calendar.MINUTE);
			
			int am_or_pm = 0;	// am - 0; pm - 1
			
			if (time_hour>=12)
			{
				am_or_pm = 1;
				if (time_hour!=12) time_hour-=12;
				else time_hour = 12;
			}else if (time_hour==0) time_hour = 12;
			
			String hour = "";
			String minute = "";
			String M = "";
			
			// Hours and minutes are padded to two digits, so 9:05 becomes "09:05".
			if (time_hour<10) hour = "0" + time_hour;
			else hour = "" + time_hour;
			
			if (time_minute<10) minute = "0" + time_minute;
			else minute = "" + time_minute;
			
			M = (am_or_pm!=0)? "PM" : "AM";
			
			return hour + ":" + minute + " " + M;
		}
		else
			return null;
	}
	
}
