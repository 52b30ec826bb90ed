/*
 * Holds the postal address of a work order info record, turns it into display text, and saves it
 * under ManagerUris.CONTENT_ADDRESS_URI. The row is keyed by woInfo_id. write takes mId from
 * SQLiteUtils.getClientIdByCode for that key and posts at once. getBatch returns a single
 * operation for a caller's batch instead. When the foreign key is not yet known, getBatch leaves
 * woInfo_id out and hands the caller's backRef values to postToBatch.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;

import java.io.Serializable;
import java.util.ArrayList;

public class Address extends BaseDataClass implements Serializable
{
	private static final long serialVersionUID = -4112646548921411420L;
	
	/**
	 * Text parts start as empty strings rather than null; the display builder skips both null and
	 * empty parts, so unset parts simply vanish from the output.
	 */
	private String mAddress1 = "";
	private String mAddress2 = "";
	private String mAddress3 = "";
	private String mAddress4 = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";
	private String mCountry;
	private long mWOInfoForeignKey;
	
	public Address()
	{
		// mCountry has no initialiser, so this is what keeps it from starting as null.
		setCountry("");
	}
	
	public String getAddress1()
	{
		return mAddress1;
	}
	
	public void setAddress1( String address1 )
	{
		mAddress1 = address1;
	}
	
	public String getAddress2()
	{
		return mAddress2;
	}
	public void setAddress2( String address2 )
	{
		mAddress2 = address2;
	}
	public String getAddress3()
	{
		return mAddress3;
	}
	public void setAddress3( String address3 )
	{
		mAddress3 = address3;
	}
	public String getAddress4()
	{
		return mAddress4;
	}
	public void setAddress4( String address4 )
	{
		mAddress4 = address4;
	}
	public String getCity()
	{
		return mCity;
	}
	public void setCity( String city )
	{
		mCity = city;
	}
	public String getState()
	{
		return mState;
	}
	public void setState( String state )
	{
		mState = state;
	}
	public String getZipCode()
	{
		return mZipCode;
	}
	public void setZipCode( String zipCode )
	{
		mZipCode = zipCode;
	}
	public String getCountry()
	{
		return mCountry;
	}
	public void setCountry( String country )
	{
		mCountry = country;
	}
	
	public String getAddressString()
	{
		return getAddressWithOrWithoutName( true );
	}
	
	public String getAddressStringWithoutName()
	{
		return getAddressWithOrWithoutName( false );
	}
	
	/**
	 * Address lines each end with a newline, then city, state, zip and country share one line. For
	 * example, address1 "Main Office", address2 "12 Oak St", city "Springfield", state "IL", zip
	 * "62701" and country "" give "Main Office\n12 Oak St\nSpringfield, IL 62701 ", with a
	 * trailing space. With name false, the first line is dropped.
	 */
	private String getAddressWithOrWithoutName( boolean name )
	{
		StringBuilder sb = new StringBuilder();
		// address1 is the only part governed by the name flag.
		if( mAddress1 != null && !mAddress1.equals("") && name )
		{
			sb.append( mAddress1 + "\n");
		}
		if( mAddress2 != null && !mAddress2.equals("") )
		{
			sb.append( mAddress2 + "\n");
		}
		if( mAddress3 != null && !mAddress3.equals("") )
		{
			sb.append( mAddress3 + "\n");
		}
		if( mAddress4 != null && !mAddress4.equals("") )
		{
			sb.append( mAddress4 + "\n");
		}
		if( mCity != null && !mCity.equals("") )
		{
			sb.append( mCity + ", ");
		}
		if( mState != null && !mState.equals("") )
		{
			sb.append( mState + " ");
		}
		if( mZipCode != null && !mZipCode.equals("") )
		{
			sb.append( mZipCode + " ");
		}
		if( mCountry != null && !mCountry.equals("") )
		{
			sb.append(mCountry);
		}
		return sb.toString();
	}

	@Override
	public void write( Context context ) throws Exception
	{
		// mId is refreshed from the woInfo_id lookup on every write, replacing any id set earlier,
		// before post is called.
		mId = SQLiteUtils.getClientIdByCode( context, ManagerUris.CONTENT_ADDRESS_URI, "woInfo_id", this.mWOInfoForeignKey );
		ContentValues values = new ContentValues();
		values.put( "woInfo_id", mWOInfoForeignKey );
		values.put( "address1", mAddress1 );
		values.put( "address2", mAddress2 );
		values.put( "address3", mAddress3 );
		values.put( "address4", mAddress4 );
		values.put( "city", mCity );	
		values.put( "state", mState );
		values.put( "zipCode", mZipCode );
		values.put( "country", mCountry );
		// post reports failure as false; it is turned into an exception here so callers cannot
		// miss it.
		if ( !post( context, ManagerUris.CONTENT_ADDRESS_URI, values ) )
			throw new Exception( "Address failed to post to database" );
	}
	
	public long getWOInfoForeignKey()
	{
		return mWOInfoForeignKey;
	}

	public void setWOInfoForeignKey( long wOInfoForeignKey )
	{
		mWOInfoForeignKey = wOInfoForeignKey;
	}
	
	@Override
	public boolean delete( Context context ) throws Exception
	{
		// Deletes by local _id; if getId() matches no row the count is 0 and false is returned.
		int i = context.getContentResolver().delete( ManagerUris.CONTENT_ADDRESS_URI, "_id = " + this.getId(), null );
		if ( i > 0 )
			return true;
		return false;
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues backRef ) throws Exception
	{
		// A fresh list on each call, so the result holds only this address's one operation.
		mOpsList= new ArrayList<ContentProviderOperation>();	
		
		// The lookup runs only when no local id is known and a real foreign key exists; a key of 0
		// has nothing to look up by.
		if ( mId == 0 && mWOInfoForeignKey > 0 )
		{       
			mId = SQLiteUtils.getClientIdByCode( context, ManagerUris.CONTENT_ADDRESS_URI, "woInfo_id", mWOInfoForeignKey );
		}  
		
        ContentValues values = new ContentValues();
        values.put( "address1", mAddress1 );
		values.put( "address2", mAddress2 );
		values.put( "address3", mAddress3 );
		values.put( "address4", mAddress4 );
		values.put( "city", mCity );	
		values.put( "state", mState );
		values.put( "zipCode", mZipCode );
		values.put( "country", mCountry );
		
		// With a known key, woInfo_id is written directly and no back reference is passed.
		// Otherwise woInfo_id is left out and the caller's backRef values go to postToBatch.
		if ( mWOInfoForeignKey > 0 )
		{
			values.put( "woInfo_id", mWOInfoForeignKey );
			
			mOpsList.add( postToBatch( ManagerUris.CONTENT_ADDRESS_URI, values, null ) );
		}
		else
		{
			mOpsList.add( postToBatch( ManagerUris.CONTENT_ADDRESS_URI, values, backRef ) );
		}	
		
		return mOpsList;
	}

}
