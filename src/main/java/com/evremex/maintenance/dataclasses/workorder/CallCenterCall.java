/*
 * Stores one call log entry for a work order, with its login time and a binary payload, as a row
 * under ManagerUris.CONTENT_CALLCENTERCALL_URI. Rows come back through getCallCenterCall, which
 * demands exactly one row per calllogid, or through the cursor constructor, whose column indexes
 * follow Projection. getBatch builds one insert operation. write resets the shared batch pointer,
 * runs that list through applyBatch and, for a new object, takes mId from the inserted row's URI.
 * The payload is read lazily by getCallData when it is not already held.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.util.ArrayList;

public class CallCenterCall extends BaseDataClass
{
	private long mCallLogId;
	private long mWOForeignKey;
	private long mLoginDate;
	private byte[] mCallData = null;
	/**
	 * Order matters: the Cursor constructor reads columns 0 to 4 by position, so a new column must
	 * be appended and read at the matching index.
	 */
	public static final String[] Projection = new String[] {
		"callcentercall._id",
		"callcentercall.calllogid",
		"callcentercall.woid",
		"callcentercall.logindate",
		"callcentercall.data" };
	
	public CallCenterCall()
	{
	}
		
	public CallCenterCall( Cursor c ) throws Exception
	{
		// A cursor not yet moved sits at position -1, so this rejects one the caller never moved
		// onto a row.
		if( c.getPosition() < 0 )
			throw new Exception( "Cannot create CallCenterCall. Cursor position not set.");
		mId = c.getLong( 0 );
		setCallLogId( c.getLong( 1 ) );
		setWOForeignKey( c.getLong( 2 ) );
		setLoginDate( c.getLong( 3 ) );
		mCallData = c.getBlob( 4 );
	}
	
	public static CallCenterCall getCallCenterCall( Context c, long callLogID ) throws Exception
	{
		Cursor cursor = null;
		try
		{
			cursor = c.getContentResolver().query( ManagerUris.CONTENT_CALLCENTERCALL_URI, Projection, "calllogid = " + callLogID, null, null );
			// Zero rows, several rows, or a failed move all end in an exception whose message
			// carries the count found, 0 when the query returned null.
			if( cursor == null || cursor.getCount() != 1 || !cursor.moveToFirst() )
				throw new Exception("There should only exist one callcentercall of calllogid: " + callLogID + ". Current count: " + ( cursor == null ? 0 : cursor.getCount() ) );
			
			return new CallCenterCall( cursor );
			
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			// Runs even on the return path; by then the new object has copied every column, blob
			// included.
			if ( cursor != null )
				cursor.close();	
		}
	}
	
	/**
	 * @return the callLogId
	 */
	public long getCallLogId()
	{
		return mCallLogId;
	}

	/**
	 * @param callLogId the callLogId to set
	 */
	public void setCallLogId( long callLogId )
	{
		this.mCallLogId = callLogId;
	}

	/**
	 * @return the wOForeignKey
	 */
	public long getWOForeignKey()
	{
		return mWOForeignKey;
	}

	/**
	 * @param wOForeignKey the wOForeignKey to set
	 */
	public void setWOForeignKey( long wOForeignKey )
	{
		this.mWOForeignKey = wOForeignKey;
	}

	/**
	 * @return the loginDate
	 */
	public long getLoginDate()
	{
		return mLoginDate;
	}

	/**
	 * @param loginDate the loginDate to set
	 */
	public void setLoginDate( long loginDate )
	{
		this.mLoginDate = loginDate;
	}

	/**
	 * @return the callData
	 */
	public byte[] getCallData( Context context ) throws Exception
	{
		Cursor cursor = null;
		try
		{
			// Queries only when nothing is held. If no row matches the calllogid the field stays
			// null, null is returned, and the next call queries again.
			if ( mCallData == null )
			{
				cursor = context.getContentResolver().query( ManagerUris.CONTENT_CALLCENTERCALL_URI, new String[] { "data" }, "calllogid = " + mCallLogId, null, null );
				if ( cursor != null && cursor.getCount() > 0 )
				{
					cursor.moveToFirst();
					mCallData = cursor.getBlob( 0 );
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if ( cursor != null )
				cursor.close();	
		}			
		
		return mCallData;
	}

	/**
	 * @param callData the callData to set
	 */
	public void setCallData( byte[] callData )
	{
		this.mCallData = callData;
	}
	
	@Override
	public boolean delete( Context context ) throws Exception
	{
		return context.getContentResolver().delete( ManagerUris.CONTENT_CALLCENTERCALL_URI, "_id = " + mId, null ) > 0;
	}

	@Override
	public void write( Context context ) throws Exception
	{
		// The pointer kept by SQLiteUtils is reset so this single-object batch starts fresh before
		// getBatch fills mOpsList.
		SQLiteUtils.resetBatchPointer();  
		getBatch( context, null );
		ContentProviderResult[] results = context.getContentResolver().applyBatch( "com.evremex.maintenance.provider", mOpsList );		
        
		// Only a new object takes its id from the result: results[0] is the insert built by
		// getBatch, and ContentUris.parseId reads the trailing number of its URI, so a URI ending
		// in /42 gives 42.
		if( 0 == mId )
        {
        	if( null != results[0] && null != results[0].uri )
        	{
        		//get the id of the newly created CallCenterCall row
        		mId = ContentUris.parseId( results[0].uri );
        	}	        		
        }	
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch( Context context, ContentValues backRef ) throws Exception
	{
		// mId is not consulted here; every call builds one operation carrying all four columns,
		// with the blob possibly null.
		mOpsList = new ArrayList<ContentProviderOperation>();
				
		ContentValues values = new ContentValues();
		
		values.put( "calllogid", mCallLogId );
		values.put( "woid", mWOForeignKey );
		values.put( "logindate", mLoginDate );
		values.put( "data", mCallData );
		
		// With a known work order id no back reference is passed; otherwise woid is 0 or less and
		// the caller's backRef values go to postToBatch.
		if ( mWOForeignKey > 0 )
		{
			mOpsList.add( postToBatch( ManagerUris.CONTENT_CALLCENTERCALL_URI, values, null ) );
		}
		else
		{
			mOpsList.add( postToBatch( ManagerUris.CONTENT_CALLCENTERCALL_URI, values, backRef ) );
		}	
		
		return mOpsList;
	}

}
