package com.evremex.maintenance.utilities;

import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.ExceptionLog;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;
import java.util.Date;

/**
 * Static readers of the stored exception log, which is uploaded by ExceptionWS and then cleared.
 */
public class ExceptionLogUtility {
	public static final String LOG_TAG = "com.evremex.maintenance.utilities.ExceptionLogUtility";

	public static ArrayList<ExceptionLog> getExceptions(Context context) throws Exception {
		ArrayList<ExceptionLog> exceptions = new ArrayList<ExceptionLog>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ManagerUris.CONTENT_EXCEPTION_URI,
					new String[]{"_id", "message", "stacktrace", "dateOfOccurance"}, null, null, "_id");
			if (c != null && c.moveToFirst())
				do {
					ExceptionLog log = new ExceptionLog();
					log.setId(c.getLong(0));
					log.setMessage(c.getString(1));
					log.setStackTrace(c.getString(2));
					log.setDateOfOccurance(new Date(c.getLong(3)));
					exceptions.add(log);
				} while (c.moveToNext());
		} catch (Exception e) {
			Common.SaveExceptionToLog(context, e, LOG_TAG);
			throw e;
		} finally {
			if (c != null) c.close();
		}
		return exceptions;
	}

	public static void removeAll(Context context) throws Exception {
		context.getContentResolver().delete(ManagerUris.CONTENT_EXCEPTION_URI, null, null);
	}
}
