/*
 * Captures a Throwable as a record: its toString as the message, its stack frames one per line,
 * and the capture time as formatted text. write parses that text back to a Date and stores the
 * three fields through BaseDataClass.post at the exception content Uri, throwing if the row is not
 * saved. delete removes the row by its id, and toXML renders the same fields inside an Exception
 * element. Dates follow the MM/dd/yyyy h:mm aa pattern, so seconds are not kept.
 */
package com.evremex.maintenance.dataclasses;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExceptionLog extends BaseDataClass
{
    /**
     * One formatter both writes the date text and parses it back in write, so the pattern and zone
     * always match.
     */
    private final SimpleDateFormat mSDF = new SimpleDateFormat("MM/dd/yyyy h:mm aa",Locale.US);
    private String mMessage;
    private String mStackTrace;
    private String mDateOfOccurance;

    public  ExceptionLog() {
    }

    public ExceptionLog(Throwable e) {
        setMessage(e.toString());
        StringBuilder sb = new StringBuilder();

        String newLine = System.getProperty("line.separator");

        StackTraceElement[] value = e.getStackTrace();

        // A line separator follows each frame, so the trace ends with one as well.
        for(StackTraceElement item : value) {
            sb.append(item);
            sb.append(newLine);
        }

        setStackTrace(sb.toString());
        // The zone is set before setDateOfOccurance formats the time, so the stored text is in
        // UTC; the no-argument constructor leaves the default zone.
        mSDF.setTimeZone(TimeZone.getTimeZone("UTC"));

        setDateOfOccurance(new Date());
    }

    public String getMessage() {
        // The getters return empty text in place of null, while toXML and write read the fields
        // directly.
        return (mMessage == null) ? "" : mMessage ;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getStackTrace() {
        return (mStackTrace == null) ? "" : mStackTrace;
    }

    public void setStackTrace(String stackTrace) {
        mStackTrace = stackTrace;
    }

    public String getDateOfOccurance() {
        return (mDateOfOccurance == null) ? "" : mDateOfOccurance;
    }

    public void setDateOfOccurance(Date dateOfOccurance) {
        mDateOfOccurance = mSDF.format(dateOfOccurance);
    }

    public String toXML() {
        XMLBuilder builder = new XMLBuilder();

        builder.addSingleTagWithNoInnerString("Exception");
        builder.addTagToXMLWithValue("Message", mMessage);
        builder.addTagToXMLWithValue("StackTrace", mStackTrace);
        builder.addTagToXMLWithValue("Date", mDateOfOccurance);
        builder.addEndTag("Exception");
        return builder.toString();
    }

    @Override
    public void write(Context context) throws Exception {
        ContentValues values = new ContentValues();

        values.put("message", mMessage);
        values.put("stacktrace", mStackTrace);
        // Parsing the stored text gives a Date rounded to the minute, which SQLiteUtils converts
        // to its database form.
        values.put("dateOfOccurance", SQLiteUtils.toSQLiteCompatibleDate(mSDF.parse(mDateOfOccurance)));

        boolean result = post(context, ManagerUris.CONTENT_EXCEPTION_URI, values);

        if(!result) {
            throw new Exception("Exception log failed to post to database");
        }
    }

    @Override
    public boolean delete(Context context) throws Exception {
        // Succeeds when the provider reports at least one deleted row for this _id.
        int result = context.getContentResolver().delete(ManagerUris.CONTENT_EXCEPTION_URI,"_id = " + getId(),null);

        if(result > 0) {
            return true;
        }

        return false;
    }

    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context,ContentValues values) throws Exception {
        return null;
    }
}
