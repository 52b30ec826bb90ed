/*
 * Models one time-log row of a work-order labor entry, holding paired original and new values for
 * the employee and for scheduled and actual start and finish dates and times. Rows are read from
 * the content provider in Projection column order and copied by setValues, either one row by
 * detail id or every row matching a filter into a shared static list guarded by a lock. Getters
 * prefer the new value when it is not -1 and fall back to the original, and the display and Date
 * helpers build on that choice. Changes go back through getBatch, whose operations write and
 * delete apply as one provider batch, while buildXML renders the same pairs as OrigValue and
 * NewValue elements.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TimeLog extends BaseDataClass implements Serializable{
	private final static String LOG_TAG = TimeLog.class.getName();
	
	/**
	 * Column order matters: setValues reads the cursor by these positions, so adding or moving a
	 * column here needs the matching index change there.
	 */
	public final static String[] Projection = {
		 "_id",										//0
		"woDetailId",								//1
		"employeeCode",								//2
		"employeeOrig_id",							//3
		"employeeNew_id",							//4
		"actualFinishDateOrig",						//5 
		"actualFinishTimeOrig",						//6 
		"actualFinishDateNew",						//7 
		"actualFinishTimeNew",						//8 
		"actualStartDateOrig",						//9 
		"actualStartTimeOrig",						//10
		"actualStartDateNew",						//11
		"actualStartTimeNew",						//12
		"scheduledFinishDateOrig",					//13
		"scheduledFinishTimeOrig",					//14
		"scheduledFinishDateNew",					//15
		"scheduledFinishTimeNew",					//16
		"scheduledStartDateOrig",					//17
		"scheduledStartTimeOrig",					//18
		"scheduledStartDateNew",					//19
		"scheduledStartTimeNew",					//20
		"deleted",									//21
		"updated",									//22
		"uuid",										//23
		"wolabor_id",								//24
	};
	
	/**
	 * Rebuilt from scratch on every getTimeLogs call and set to null by clearTimeLogCache, both
	 * under mLock; the list returned to callers is this same instance.
	 */
	private static ArrayList<TimeLog> mTimeLogListCache;
	
	/**
	 * Used only by getWOCodeForTimeLog, which reads the result by position: id, code, priority,
	 * property code, then editable. Each ifnull expression yields the new value when it is present
	 * and otherwise the original.
	 */
	private static final String[] projection = new String[] {
		"workorder._id",						//0
		"code",									//1
		String.format(Locale.US, "ifnull(%s,  %s) as priority", "workorderinfo.priorityNew", "workorderinfo.priorityOrig"),
		String.format(Locale.US, "ifnull(%s,  %s) as priority", "workorderinfo.propertyCodeNew", "workorderinfo.propertyCodeOrig"),
		"editable",
	};
	
	/**
	 * Result holder filled by getWOCodeForTimeLog from the work-order query.
	 */
	public static class WOEventHeader {
		public long id;
		public long woCode;
		public String priority;
		public String propertyCode;
		public Common.EditableTypeEnum editable;
	}
	
	/**
	 * 24-hour hour and minute pattern, for example 14:05.
	 */
	public static SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

	/**
	 * Date and time fields come in Orig/New pairs held as separate longs; -1 means not set. Any
	 * New value other than -1 overrides its Orig counterpart in the getters, the display helpers
	 * and buildXML.
	 */
	private long mWODetailId, mEmployeeIdOrig, mEmployeeIdNew, mScheduledStartDateOrig, 
		mScheduledStartDateNew, mScheduledStartTimeOrig, mScheduledStartTimeNew, mScheduledFinishDateOrig, 
		mScheduledFinishDateNew, mScheduledFinishTimeOrig, mScheduledFinishTimeNew, mActualStartDateOrig,  
		mActualStartDateNew, mActualStartTimeOrig, mActualStartTimeNew, mActualFinishDateOrig,
		mActualFinishDateNew, mActualFinishTimeOrig, mActualFinishTimeNew, mWOLaborForeignKey;

	/**
	 * The two flags hold Yes or No once loaded from a cursor; getBatch turns them back into column
	 * values through SQLiteUtils.checkYesNoString.
	 */
	private String mUUID, mEmployeeCode, mIsDeleted, mIsUpdated;
	/**
	 * Child messages, written after the time-log row in getBatch and emitted inside the
	 * SyncResultMessage element of buildXML.
	 */
	private ArrayList<SyncResultMessage> mSyncResultMessages;
	
	/**
	 * Shared by getTimeLogs and clearTimeLogCache so the cache is never rebuilt and cleared at the
	 * same time.
	 */
	private static Object mLock = new Object();
	
	private static final long serialVersionUID = -5344734271172903358L;

	/**
	 * Starts a blank log: every date and time is -1 (unset), both employee ids are 0, and the
	 * flags are empty strings. mWODetailId keeps its default of 0, which getBatch reads as a
	 * record that still needs a detail id.
	 */
	public TimeLog() {
		mIsUpdated = "";
		mIsDeleted = "";
		mEmployeeCode = null;
		mEmployeeIdOrig = 0;
		mEmployeeIdNew = 0;
		mScheduledStartDateOrig = -1;
		mScheduledStartDateNew = -1;
		mScheduledStartTimeOrig = -1;
		mScheduledStartTimeNew = -1;
		mScheduledFinishDateOrig = -1;
		mScheduledFinishDateNew = -1;
		mScheduledFinishTimeOrig = -1;
		mScheduledFinishTimeNew = -1;
		mActualStartDateOrig = -1;
		mActualStartDateNew = -1;
		mActualStartTimeOrig = -1;
		mActualStartTimeNew = -1;
		mActualFinishDateOrig = -1;
		mActualFinishDateNew = -1;
		mActualFinishTimeOrig = -1;
		mActualFinishTimeNew = -1;
		
		mSyncResultMessages = new ArrayList<SyncResultMessage>();
	}
	
	/**
	 * Expects a cursor already positioned on a row queried with Projection; the cursor is neither
	 * moved nor closed here.
	 */
	public TimeLog(Cursor c) {
		setValues(c);
	}
	
	/**
	 * Loads the single row whose woDetailId matches. Zero rows, several rows or a null cursor all
	 * raise an exception, and the cursor is closed in every case.
	 */
	public TimeLog(Context context, long woDetailId) throws Exception {
		Cursor c = context.getContentResolver().query(ManagerUris.CONTENT_TIMELOG_URI, Projection, "woDetailId = "+woDetailId, null, null);
		
		try {
			if (c != null && c.getCount() == 1) {
				c.moveToFirst();
				setValues(c);
			} else
				throw new Exception("There was a problem retrieving timelog from the database.");
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Builds a where clause selecting the logs of one labor entry, for example wolabor_id = 42 for
	 * an entry with id 42.
	 */
	public static String getSelection(WorkOrderLabor workOrderLabor) {
		String selection = "wolabor_id = "+workOrderLabor.getId();
		return selection;
	}

	/**
	 * Replaces the shared cache with a fresh list of every row matching the filter's labor-id
	 * clause, or of all rows when filter is null. An empty result still returns an empty list, not
	 * null.
	 */
	public static ArrayList<TimeLog> getTimeLogs(Context context, WorkOrderFilter filter) throws Exception {
		synchronized (mLock) {
			mTimeLogListCache = new ArrayList<TimeLog>();
			
			String whereClause = null;
			if (filter != null)
				whereClause = filter.getFilteredWOLaborIDClause(context);
			Cursor timeLogs = null;
			try {
				timeLogs = context.getContentResolver().query(ManagerUris.CONTENT_TIMELOG_URI, Projection, whereClause, null, null);
				// The count check keeps the do-while from reading a row out of an empty cursor.
				if (timeLogs != null && timeLogs.getCount() > 0) {
					timeLogs.moveToFirst();
					do {
						TimeLog timeLog = new TimeLog(timeLogs);
						mTimeLogListCache.add(timeLog);
					} while (timeLogs.moveToNext());
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (timeLogs != null) {
					timeLogs.close();
				}
			}
			
			return mTimeLogListCache;
		}
	}
	
	/**
	 * Drops the cached list; the next getTimeLogs builds a new one.
	 */
	public static void clearTimeLogCache() {
		synchronized (mLock) {
			mTimeLogListCache = null;
		}
	}

	/**
	 * Looks up the header of the work order that owns a labor entry and requires exactly one
	 * matching row, so zero or several rows throw. The editable column is compared to the enum
	 * names: None and Partial map directly, and any other string becomes Full.
	 */
	public static WOEventHeader getWOCodeForTimeLog(Context context, long workOrderLaborId) throws Exception{
		Cursor cursor = null;
		WOEventHeader ret = null;
		try {
			String selection = String.format(Locale.US, "%s = %d", "workorderlabor._id", workOrderLaborId);
			cursor = context.getContentResolver().query(ManagerUris.CONTENT_WORKORDERS_URI, projection, selection, null, null);
			if(cursor.getCount() < 1)
				throw new Exception("Cannot find work order code");
			if(cursor.getCount() > 1)
				throw new Exception("Cannot have more than 1 row for each unique code");
			
			cursor.moveToFirst();
			ret = new WOEventHeader();
			ret.id = cursor.getLong(0);
			ret.woCode = cursor.getLong(1);
			ret.priority = cursor.getString(2);
			ret.propertyCode = cursor.getString(3);
			String edit = cursor.getString(4);
			
			
			if(edit.equals(Common.EditableTypeEnum.None.toString())){
				ret.editable = Common.EditableTypeEnum.None;
			} else {
				if(edit.equals(Common.EditableTypeEnum.Partial.toString()))
					ret.editable = Common.EditableTypeEnum.Partial;
				else
					ret.editable = Common.EditableTypeEnum.Full;
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * Copies one cursor row into the fields by the fixed Projection positions. The deleted and
	 * updated integer columns become Yes for any non-zero value and No for zero, so 1 gives Yes.
	 * The message list is reset to empty because messages are not part of this row.
	 */
	private void setValues(Cursor c) {
		setId(c.getLong(0)); 
		setWODetailId(c.getLong(1));
		setEmployeeCode(c.getString(2)); 
		setEmployeeIdOrig(c.getLong(3));
		setEmployeeIdNew(c.getLong(4)); 
		setActualFinishDateOrig(c.getLong(5));
		setActualFinishTimeOrig(c.getLong(6));
		setActualFinishDateNew(c.getLong(7));
		setActualFinishTimeNew(c.getLong(8));
		setActualStartDateOrig(c.getLong(9));
		setActualStartTimeOrig(c.getLong(10));
		setActualStartDateNew(c.getLong(11));
		setActualStartTimeNew(c.getLong(12));
		setScheduledFinishDateOrig(c.getLong(13));
		setScheduledFinishTimeOrig(c.getLong(14));
		setScheduledFinishDateNew(c.getLong(15));
		setScheduledFinishTimeNew(c.getLong(16));
		setScheduledStartDateOrig(c.getLong(17));
		setScheduledStartTimeOrig(c.getLong(18));
		setScheduledStartDateNew(c.getLong(19));
		setScheduledStartTimeNew(c.getLong(20));
		setIsDeleted(c.getInt(21) != 0 ? "Yes" : "No");
		setIsUpdated(c.getInt(22) != 0 ? "Yes" : "No");
		setUUID(c.getString(23));
		setWOLaborForeignKey(c.getLong(24));
		
		mSyncResultMessages = new ArrayList<SyncResultMessage>();
	}
	
	/**
	 * Returned boxed from the primitive field; delete compares it below zero to tell a locally
	 * created record from one that already has a detail id.
	 */
	public Long getWODetailId() {
		return mWODetailId;
	}
	
	public void setWODetailId(Long woDetailId) {
		this.mWODetailId = woDetailId;
	}
	
	public String getIsUpdated() {
		return mIsUpdated;
	}

	public void setIsUpdated(String mIsUpdated) {
		this.mIsUpdated = mIsUpdated;
	}

	public String getIsDeleted() {
		return mIsDeleted;
	}

	public void setIsDeleted(String mIsDeleted) {
		this.mIsDeleted = mIsDeleted;
	}
	
	/**
	 * Gives the record a fresh random GUID; buildXML and getBatch call it for locally created
	 * records.
	 */
	private void setRandomUUID() {
		mUUID = UUID.randomUUID().toString();
	}

	/**
	 * Returns an empty string instead of null, so buildXML can test and print the value directly.
	 */
	public String getUUID() {
		return mUUID == null ? "" : mUUID;
	}

	public void setUUID(String mUUID) {
		this.mUUID = mUUID;
	}
	
	public String getEmployeeCode() {
		return mEmployeeCode;
	}
	
	public void setEmployeeCode(String employeeCode) {
		this.mEmployeeCode = employeeCode;
	}

	public long getEmployeeIdOrig() {
		return mEmployeeIdOrig;
	}

	public void setEmployeeIdOrig(long employeeIdOrig) {
		this.mEmployeeIdOrig = employeeIdOrig;
	}
	
	public long getEmployeeIdNew() {
		return mEmployeeIdNew;
	}

	public void setEmployeeIdNew(long employeeIdNew) {
		this.mEmployeeIdNew = employeeIdNew;
	}
	
	/**
	 * Prefers the new employee id only when it is positive, so 0 or a negative value falls back to
	 * the original.
	 */
	public long getEmployeeIdToDisplay() {
		return mEmployeeIdNew > 0 ? mEmployeeIdNew : mEmployeeIdOrig;
	}
	
	/**
	 * Same positive-id rule as getEmployeeIdToDisplay; the stored employee code goes with
	 * whichever id wins.
	 */
	public Employee getEmployee(){
		return mEmployeeIdNew > 0 ? new Employee(Long.valueOf(mEmployeeIdNew).longValue(), mEmployeeCode) : new Employee(Long.valueOf(mEmployeeIdOrig).longValue(), mEmployeeCode);
	}

	public Long getScheduledStartDateOrig() {
		return mScheduledStartDateOrig;
	}

	public void setScheduledStartDateOrig(Long scheduledStartDateOrig) {
		this.mScheduledStartDateOrig = scheduledStartDateOrig;
	}

	public Long getScheduledStartDateNew() {
		return mScheduledStartDateNew;
	}

	public void setScheduledStartDateNew(Long scheduledStartDateNew) {
		this.mScheduledStartDateNew = scheduledStartDateNew;
	}
	
	/**
	 * Effective scheduled start date: the new value unless it is -1, otherwise the original, which
	 * may itself be -1.
	 */
	public long getScheduledStartDate() {
		return this.mScheduledStartDateNew != -1 ? this.mScheduledStartDateNew : this.mScheduledStartDateOrig;
	}
	
	public String getScheduledStartDateToDisplay() {
		return getScheduledStartDateToDisplay(Common.DateFormat);
	}
	
	/**
	 * Returns an empty string when both values are -1, which parseDateFromString later treats as
	 * no date.
	 */
	public String getScheduledStartDateToDisplay(DateFormat format) {
		if (mScheduledStartDateNew != -1)
			return SQLiteUtils.toFormattedDate(mScheduledStartDateNew, format);
		else if (mScheduledStartDateOrig != -1)
			return SQLiteUtils.toFormattedDate(mScheduledStartDateOrig, format);
		else
			return "";
	}

	public Long getScheduledStartTimeOrig() {
		return mScheduledStartTimeOrig;
	}

	public void setScheduledStartTimeOrig(Long scheduledStartTimeOrig) {
		this.mScheduledStartTimeOrig = scheduledStartTimeOrig;
	}

	public Long getScheduledStartTimeNew() {
		return mScheduledStartTimeNew;
	}

	public void setScheduledStartTimeNew(Long scheduledStartTimeNew) {
		this.mScheduledStartTimeNew = scheduledStartTimeNew;
	}
	
	public long getScheduledStartTime() {
		return this.mScheduledStartTimeNew != -1 ? this.mScheduledStartTimeNew : this.mScheduledStartTimeOrig;
	}
	
	/**
	 * Formats the effective value with SQLiteUtils' default time format; unlike the date helpers
	 * it does not call its DateFormat overload.
	 */
	public String getScheduledStartTimeToDisplay() {
		if (mScheduledStartTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mScheduledStartTimeNew);
		else if (mScheduledStartTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mScheduledStartTimeOrig);
		else
			return "";
	}
	
	public String getScheduledStartTimeToDisplay(DateFormat format) {
		if (mScheduledStartTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mScheduledStartTimeNew, format);
		else if (mScheduledStartTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mScheduledStartTimeOrig, format);
		else
			return "";
	}

	public Long getScheduledFinishDateOrig() {
		return mScheduledFinishDateOrig;
	}

	public void setScheduledFinishDateOrig(Long scheduledFinishDateOrig) {
		this.mScheduledFinishDateOrig = scheduledFinishDateOrig;
	}

	public Long getScheduledFinishDateNew() {
		return mScheduledFinishDateNew;
	}

	public void setScheduledFinishDateNew(Long scheduledFinishDateNew) {
		this.mScheduledFinishDateNew = scheduledFinishDateNew;
	}
	
	/**
	 * The finish-date and finish-time getters follow the same rule: new value unless -1, else the
	 * original.
	 */
	public long getScheduledFinishDate() {
		return this.mScheduledFinishDateNew != -1 ? this.mScheduledFinishDateNew : this.mScheduledFinishDateOrig;
	}
	
	public String getScheduledFinishDateToDisplay() {
		return getScheduledFinishDateToDisplay(Common.DateFormat);
	}
	
	public String getScheduledFinishDateToDisplay(DateFormat format) {
		if (mScheduledFinishDateNew != -1)
			return SQLiteUtils.toFormattedDate(mScheduledFinishDateNew, format);
		else if (mScheduledFinishDateOrig != -1)
			return SQLiteUtils.toFormattedDate(mScheduledFinishDateOrig, format);
		else
			return "";
	}

	public Long getScheduledFinishTimeOrig() {
		return mScheduledFinishTimeOrig;
	}

	public void setScheduledFinishTimeOrig(Long scheduledFinishTimeOrig) {
		this.mScheduledFinishTimeOrig = scheduledFinishTimeOrig;
	}

	public Long getScheduledFinishTimeNew() {
		return mScheduledFinishTimeNew;
	}

	public void setScheduledFinishTimeNew(Long scheduledFinishTimeNew) {
		this.mScheduledFinishTimeNew = scheduledFinishTimeNew;
	}
	
	public long getScheduledFinishTime() {
		return this.mScheduledFinishTimeNew != -1 ? this.mScheduledFinishTimeNew : this.mScheduledFinishTimeOrig;
	}
	
	public String getScheduledFinishTimeToDisplay() {
		if (mScheduledFinishTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mScheduledFinishTimeNew);
		else if (mScheduledFinishTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mScheduledFinishTimeOrig);
		else
			return "";
	}
	
	/**
	 * The DateFormat overloads of the time helpers pass the caller's format through to
	 * SQLiteUtils.toFormattedTime.
	 */
	public String getScheduledFinishTimeToDisplay(DateFormat format) {
		if (mScheduledFinishTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mScheduledFinishTimeNew, format);
		else if (mScheduledFinishTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mScheduledFinishTimeOrig, format);
		else
			return "";
	}

	public Long getActualStartDateOrig() {
		return mActualStartDateOrig;
	}

	public void setActualStartDateOrig(Long actualStartDateOrig) {
		this.mActualStartDateOrig = actualStartDateOrig;
	}

	public Long getActualStartDateNew() {
		return mActualStartDateNew;
	}

	public void setActualStartDateNew(Long actualStartDateNew) {
		this.mActualStartDateNew = actualStartDateNew;
	}
	
	/**
	 * Same New-over-Orig rule, applied to the actual start date; the actual finish getters below
	 * mirror it.
	 */
	public long getActualStartDate() {
		return this.mActualStartDateNew != -1 ? this.mActualStartDateNew : this.mActualStartDateOrig;
	}
	
	public String getActualStartDateToDisplay() {
		return getActualStartDateToDisplay(Common.DateFormat);
	}
	
	public String getActualStartDateToDisplay(DateFormat format) {
		if (mActualStartDateNew != -1)
			return SQLiteUtils.toFormattedDate(mActualStartDateNew, format);
		else if (mActualStartDateOrig != -1)
			return SQLiteUtils.toFormattedDate(mActualStartDateOrig, format);
		else
			return "";
	}

	public Long getActualStartTimeOrig() {
		return mActualStartTimeOrig;
	}

	public void setActualStartTimeOrig(Long actualStartTimeOrig) {
		this.mActualStartTimeOrig = actualStartTimeOrig;
	}

	public Long getActualStartTimeNew() {
		return mActualStartTimeNew;
	}

	public void setActualStartTimeNew(Long actualStartTimeNew) {
		this.mActualStartTimeNew = actualStartTimeNew;
	}
	
	public long getActualStartTime() {
		return this.mActualStartTimeNew != -1 ? this.mActualStartTimeNew : this.mActualStartTimeOrig;
	}
	
	public String getActualStartTimeToDisplay() {
		if (mActualStartTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mActualStartTimeNew);
		else if (mActualStartTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mActualStartTimeOrig);
		else
			return "";
	}
	
	public String getActualStartTimeToDisplay(DateFormat format) {
		if (mActualStartTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mActualStartTimeNew, format);
		else if (mActualStartTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mActualStartTimeOrig, format);
		else
			return "";
	}

	public Long getActualFinishDateOrig() {
		return mActualFinishDateOrig;
	}

	public void setActualFinishDateOrig(Long actualFinishDateOrig) {
		this.mActualFinishDateOrig = actualFinishDateOrig;
	}

	public Long getActualFinishDateNew() {
		return mActualFinishDateNew;
	}

	public void setActualFinishDateNew(Long actualFinishDateNew) {
		this.mActualFinishDateNew = actualFinishDateNew;
	}
	
	public long getActualFinishDate() {
		return this.mActualFinishDateNew != -1 ? this.mActualFinishDateNew : this.mActualFinishDateOrig;
	}
	
	public String getActualFinishDateToDisplay() {
		return getActualFinishDateToDisplay(Common.DateFormat);
	}
	
	public String getActualFinishDateToDisplay(DateFormat format) {
		if (mActualFinishDateNew != -1)
			return SQLiteUtils.toFormattedDate(mActualFinishDateNew, format);
		else if (mActualFinishDateOrig != -1)
			return SQLiteUtils.toFormattedDate(mActualFinishDateOrig, format);
		else
			return "";
	}

	public Long getActualFinishTimeOrig() {
		return mActualFinishTimeOrig;
	}

	public void setActualFinishTimeOrig(Long actualFinishTimeOrig) {
		this.mActualFinishTimeOrig = actualFinishTimeOrig;
	}

	public Long getActualFinishTimeNew() {
		return mActualFinishTimeNew;
	}

	public void setActualFinishTimeNew(Long actualFinishTimeNew) {
		this.mActualFinishTimeNew = actualFinishTimeNew;
	}
	
	public long getActualFinishTime() {
		return this.mActualFinishTimeNew != -1 ? this.mActualFinishTimeNew : this.mActualFinishTimeOrig;
	}

	public String getActualFinishTimeToDisplay() {
		if (mActualFinishTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mActualFinishTimeNew);
		else if (mActualFinishTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mActualFinishTimeOrig);
		else
			return "";
	}
	
	public String getActualFinishTimeToDisplay(DateFormat format) {
		if (mActualFinishTimeNew != -1)
			return SQLiteUtils.toFormattedTime(mActualFinishTimeNew, format);
		else if (mActualFinishTimeOrig != -1)
			return SQLiteUtils.toFormattedTime(mActualFinishTimeOrig, format);
		else
			return "";
	}

	/**
	 * Returns the live list, so messages a caller adds are written by the next getBatch and
	 * emitted by buildXML.
	 */
	public ArrayList<SyncResultMessage> getSyncResultMessages() {
		return mSyncResultMessages;
	}

	public void setSyncResultMessages(ArrayList<SyncResultMessage> syncResultMessages) {
		this.mSyncResultMessages = syncResultMessages;
	}
	
	/**
	 * Round-trips through the display strings: the effective date and time are formatted, then
	 * parsed back with Common.DateTimeFormat, so the result depends on those formats agreeing. The
	 * Local variants skip the strings.
	 */
	public Date getScheduledStartDateTime() {
		return parseDateFromString(getScheduledStartDateToDisplay(), getScheduledStartTimeToDisplay());
	}
	
	/**
	 * Builds the Date from the stored millisecond values directly, read in the device's default
	 * time zone.
	 */
	public Date getLocalScheduledStartDateTime() {
		return combineDateAndTimeComponents(getScheduledStartDate(), getScheduledStartTime());
	}
	
	public Date getScheduledFinishDateTime() {
		return parseDateFromString(getScheduledFinishDateToDisplay(), getScheduledFinishTimeToDisplay());
	}
	
	public Date getLocalScheduledFinishDateTime() {
		return combineDateAndTimeComponents(getScheduledFinishDate(), getScheduledFinishTime());
	}
	
	public Date getActualStartDateTime() {
		return parseDateFromString(getActualStartDateToDisplay(), getActualStartTimeToDisplay());
	}
	
	public Date getLocalActualStartDateTime() {
		return combineDateAndTimeComponents(getActualStartDate(), getActualStartTime());
	}
	
	public Date getActualFinishDateTime() {
		return parseDateFromString(getActualFinishDateToDisplay(), getActualFinishTimeToDisplay());
	}
	
	public Date getLocalActualFinishDateTime() {
		return combineDateAndTimeComponents(getActualFinishDate(), getActualFinishTime());
	}
	
	/**
	 * Joins date and time with one space. When both are empty the result is a single space, which
	 * trims to empty and gives null. A ParseException is swallowed and also gives null.
	 */
	private Date parseDateFromString(String dateString, String timeString) {
		String dateTime = String.format(Locale.US, "%s %s", dateString, timeString);
		if (!dateTime.trim().equals("")) {
			try {
				return Common.DateTimeFormat.parse(dateTime);
			} catch (ParseException e) {}
		}
		return null;
	}
	
	/**
	 * Takes the calendar day from dateMilliseconds and only the hour and minute from
	 * timeMilliseconds; seconds and milliseconds stay as in the date value. A date of -1 or 0
	 * gives null, and a time of -1 keeps the date's own hour and minute. For example, a date at
	 * midnight combined with a time reading 09:30 gives that day at 09:30, both read in the
	 * default time zone.
	 */
	private Date combineDateAndTimeComponents(long dateMilliseconds, long timeMilliseconds) {
		Date dateTime = null;
		if (dateMilliseconds != -1 && dateMilliseconds != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dateMilliseconds);
			
			if (timeMilliseconds != -1) {
				Calendar timeCalendar = Calendar.getInstance();
				timeCalendar.setTimeInMillis(timeMilliseconds);
				calendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
			}

			dateTime = calendar.getTime();
		}
		return dateTime;
	}

	/**
	 * Serializes the log as a TimeLog element with IsUpdated, IsDeleted and GUID attributes,
	 * followed by the sync messages and then each field. A field whose New value is set becomes an
	 * element wrapping OrigValue and NewValue; otherwise only the original is written as a plain
	 * value. The employee id uses the positive-id rule instead of -1.
	 */
	public String buildXML() {
		XMLBuilder xml = new XMLBuilder();
		
		// A negative detail id marks a locally created record; such a record gets a GUID here if
		// it has none, so its GUID attribute is not left empty.
		if (mWODetailId < 0 && getUUID().equals(""))
			setRandomUUID();
		
		xml.addSingleTagWithInnerString("TimeLog", String.format(Locale.US, "IsUpdated=\"%s\" IsDeleted=\"%s\" GUID=\"%s\"", mIsUpdated, mIsDeleted, getUUID()));
		
		// Each message becomes a child element named by its node name, with an IsEdited attribute
		// and its value as text.
		xml.addSingleTagWithNoInnerString("SyncResultMessage");
		for (int i = 0; i < mSyncResultMessages.size(); i++) {
			xml.addSingleTagWithInnerString(mSyncResultMessages.get(i).getNodeName(), String.format(Locale.US, "IsEdited=\"%s\"", mSyncResultMessages.get(i).getIsEdited()));
			xml.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
			xml.addEndTag(mSyncResultMessages.get(i).getNodeName());
		}
		xml.addEndTag("SyncResultMessage");
		
		// The effective-value rule does not apply here: both sides are written whenever a New
		// value exists, so the receiver sees the original next to the change.
		xml.addTagToXMLWithValue("WODetailId", String.format(Locale.US, "%d", mWODetailId));
		xml.addTagToXMLWithValue("EmployeeCode", mEmployeeCode);
		if (mEmployeeIdNew > 0) {
			xml.addSingleTagWithNoInnerString("EmployeeId");
			xml.addTagToXMLWithValue("OrigValue", String.valueOf(mEmployeeIdOrig));
			xml.addTagToXMLWithValue("NewValue", String.valueOf(mEmployeeIdNew));
			xml.addEndTag("EmployeeId");
		}
		else
			xml.addTagToXMLWithValue("EmployeeId", String.valueOf(mEmployeeIdOrig));
		
		if (mScheduledStartDateNew != -1) {
			xml.addSingleTagWithNoInnerString("ScheduledStartDate");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedDate(mScheduledStartDateOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedDate(mScheduledStartDateNew));
			xml.addEndTag("ScheduledStartDate");
		}
		else
			xml.addTagToXMLWithValue("ScheduledStartDate", SQLiteUtils.toFormattedDate(mScheduledStartDateOrig));
		
		if (mScheduledStartTimeNew != -1) {
			xml.addSingleTagWithNoInnerString("ScheduledStartTime");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedTime(mScheduledStartTimeOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedTime(mScheduledStartTimeNew));
			xml.addEndTag("ScheduledStartTime");
		}
		else
			xml.addTagToXMLWithValue("ScheduledStartTime", SQLiteUtils.toFormattedTime(mScheduledStartTimeOrig));

		if (mScheduledFinishDateNew != -1) {
			xml.addSingleTagWithNoInnerString("ScheduledFinishDate");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedDate(mScheduledFinishDateOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedDate(mScheduledFinishDateNew));
			xml.addEndTag("ScheduledFinishDate");
		}
		else
			xml.addTagToXMLWithValue("ScheduledFinishDate", SQLiteUtils.toFormattedDate(mScheduledFinishDateOrig));

		if (mScheduledFinishTimeNew != -1) {
			xml.addSingleTagWithNoInnerString("ScheduledFinishTime");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedTime(mScheduledFinishTimeOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedTime(mScheduledFinishTimeNew));
			xml.addEndTag("ScheduledFinishTime");
		}
		else
			xml.addTagToXMLWithValue("ScheduledFinishTime", SQLiteUtils.toFormattedTime(mScheduledFinishTimeOrig));

		if (mActualStartDateNew != -1) {
			xml.addSingleTagWithNoInnerString("ActStartDate");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedDate(mActualStartDateOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedDate(mActualStartDateNew));
			xml.addEndTag("ActStartDate");
		}
		else
			xml.addTagToXMLWithValue("ActStartDate", SQLiteUtils.toFormattedDate(mActualStartDateOrig));

		if (mActualStartTimeNew != -1) {
			xml.addSingleTagWithNoInnerString("ActStartTime");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedTime(mActualStartTimeOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedTime(mActualStartTimeNew));
			xml.addEndTag("ActStartTime");
		}
		else
			xml.addTagToXMLWithValue("ActStartTime", SQLiteUtils.toFormattedTime(mActualStartTimeOrig));
		
		if (mActualFinishDateNew != -1) {
			xml.addSingleTagWithNoInnerString("ActFinishDate");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedDate(mActualFinishDateOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedDate(mActualFinishDateNew));
			xml.addEndTag("ActFinishDate");
		}
		else
			xml.addTagToXMLWithValue("ActFinishDate", SQLiteUtils.toFormattedDate(mActualFinishDateOrig));
		
		if (mActualFinishTimeNew != -1) {
			xml.addSingleTagWithNoInnerString("ActFinishTime");
			xml.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedTime(mActualFinishTimeOrig));
			xml.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedTime(mActualFinishTimeNew));
			xml.addEndTag("ActFinishTime");
		}
		else
			xml.addTagToXMLWithValue("ActFinishTime", SQLiteUtils.toFormattedTime(mActualFinishTimeOrig));
		
		xml.addEndTag("TimeLog");
		
		return xml.toString();
	}
	
	/**
	 * Resets the SQLiteUtils batch pointer before building, because getBatch reads that pointer
	 * after adding the time-log operation and stores it as timelog_id for the child messages. All
	 * operations are then applied in one batch.
	 */
	@Override
	public void write(Context context) throws Exception {
		SQLiteUtils.resetBatchPointer();
		mOpsList = getBatch(context, null);
		context.getContentResolver().applyBatch("com.evremex.maintenance.provider", mOpsList);
	}

	public long getWOLaborForeignKey() {
		return mWOLaborForeignKey;
	}

	public void setWOLaborForeignKey(long workOrderLaborForeignKey) {
		this.mWOLaborForeignKey = workOrderLaborForeignKey;
	}
	
	/**
	 * Sets one work-order header row to Queued by its _id; none of this log's own fields are used.
	 */
	public void setWorkOrderToQueued(Context context, long workOrderId) {
		ContentValues values = new ContentValues();
		values.put("syncstatus", "Queued");
		context.getContentResolver().update(ManagerUris.CONTENT_WOHEADER_URI, values, "_id = " + workOrderId, null);
	}
	
	/**
	 * A negative detail id means the record exists only locally, so the row is removed outright
	 * and the result reports whether any row was deleted. Otherwise the row stays, is flagged Yes
	 * for deleted and is rewritten through write, so the flag reaches buildXML's IsDeleted
	 * attribute; that branch returns true unless write throws.
	 */
	@Override
	public boolean delete(Context context) throws Exception {
		boolean retVal = false;
		if (getWODetailId() < 0) {
			retVal = context.getContentResolver().delete(ManagerUris.CONTENT_TIMELOG_URI, "_id = " + getId(), null) > 0;
		}
		else {
			this.setIsDeleted("Yes");
			write(context);
			retVal = true;
		}
		
		return retVal;
	}

	/**
	 * Builds the operations in order: the insert or update of this row, an optional delete of its
	 * earlier sync messages, then each message's own operations.
	 */
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backRef) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		//if new record but has mWODetailId, then check to see if updating record
		if (mId == 0 && mWODetailId != 0) {
			// Looks up an existing local row with the same woDetailId, so the write targets that
			// row instead of adding a second one.
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_TIMELOG_URI, "woDetailId", mWODetailId);
		}
		//if new record and no mWODetailId, then get a new local id and also set a uuid
		else if (mId == 0 && mWODetailId == 0) {
			mWODetailId = SQLiteUtils.getMinimumNewID(context, ManagerUris.CONTENT_TIMELOG_URI, "woDetailId");
			setRandomUUID();
		}
		
		// Every stored column is written each time, including -1 for unset dates and times, so an
		// update overwrites the whole row.
		ContentValues values = new ContentValues();
		values.put("employeeCode", mEmployeeCode);
		values.put("employeeOrig_id", mEmployeeIdOrig);
		values.put("employeeNew_id", mEmployeeIdNew);
		values.put("woDetailId", mWODetailId);
		values.put("actualFinishDateOrig", mActualFinishDateOrig);
		values.put("actualFinishTimeOrig", mActualFinishTimeOrig);
		values.put("actualFinishDateNew", mActualFinishDateNew);
		values.put("actualFinishTimeNew", mActualFinishTimeNew);
		values.put("actualStartDateOrig", mActualStartDateOrig);
		values.put("actualStartTimeOrig", mActualStartTimeOrig);
		values.put("actualStartDateNew", mActualStartDateNew);
		values.put("actualStartTimeNew", mActualStartTimeNew);
		values.put("scheduledFinishDateOrig", mScheduledFinishDateOrig);
		values.put("scheduledFinishTimeOrig", mScheduledFinishTimeOrig);
		values.put("scheduledFinishDateNew", mScheduledFinishDateNew);
		values.put("scheduledFinishTimeNew", mScheduledFinishTimeNew);
		values.put("scheduledStartDateOrig", mScheduledStartDateOrig);
		values.put("scheduledStartTimeOrig", mScheduledStartTimeOrig);
		values.put("scheduledStartDateNew", mScheduledStartDateNew);
		values.put("scheduledStartTimeNew", mScheduledStartTimeNew);
		values.put("deleted", SQLiteUtils.checkYesNoString(mIsDeleted));
		values.put("updated", SQLiteUtils.checkYesNoString(mIsUpdated));
		values.put("uuid", mUUID);
		// With a known labor id the foreign key is set directly; otherwise the caller's backRef
		// values go to postToBatch instead, and write passes null here.
		if (mWOLaborForeignKey > 0) {
			values.put("wolabor_id", mWOLaborForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_TIMELOG_URI, values, null));
		}
		else
			mOpsList.add(postToBatch(ManagerUris.CONTENT_TIMELOG_URI, values, backRef));
		
		// Read right after this row's operation is added; the pointer value is stored as
		// timelog_id in the values handed to each message's getBatch.
		int pointer = SQLiteUtils.getBatchPointer();
		values = new ContentValues();
		values.put("timelog_id", pointer);
		
		ArrayList<String> syncResultMsgToDelete = new ArrayList<String>();
		ArrayList<ContentProviderOperation> syncResultMsgOps = new ArrayList<ContentProviderOperation>();
		// Every message is tied to this log's id. Messages already stored, with a nonzero id, are
		// collected for the delete below, and each message's own operations are gathered
		// separately.
		for (SyncResultMessage item : mSyncResultMessages) {
			item.setTimeLogForeignKey(mId);
			if (item.getId() != 0)
				syncResultMsgToDelete.add(String.valueOf(item.getId()));
			syncResultMsgOps.addAll(item.getBatch(context, values));
		}
		
		// Only an existing row (mId above 0) gets a delete over its timelog_id messages, with the
		// stored message ids passed when there are any and none otherwise; a new row gets no
		// delete. The message operations are appended after it, so they follow the delete in the
		// batch.
		if (mId > 0)
			if (syncResultMsgToDelete.size() > 0)
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, "timelog_id", "_id", syncResultMsgToDelete.toArray(new String[0])));
			else
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, "timelog_id", null, null));
		mOpsList.addAll(syncResultMsgOps);
		
		return mOpsList;
	}
}
