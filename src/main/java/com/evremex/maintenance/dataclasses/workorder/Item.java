/*
 * Represents one material line of a work order, keeping fields as an original value plus an
 * optional new value, stored under ManagerUris.CONTENT_ITEM_URI. The display getters and
 * getQuantity prefer the new value, and buildXML writes both values when a new one exists.
 * getBatch resolves or assigns the local identity, builds the item insert, then delete and insert
 * operations for its SyncResultMessage children, linked back to the item through a batch index.
 * write applies that list in one applyBatch call, and delete either removes a client-only row or
 * flags the item deleted.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class Item extends BaseDataClass implements Serializable
{
	private static final long serialVersionUID = -2410127492671650545L;
	
	/**
	 * Negative values mark client-created items (see buildXML and delete) and are assigned in
	 * getBatch when the item has neither mId nor a woDetailId; 0 means not yet assigned.
	 */
	private long mWODetailId;
	private String mUUID;
	
	private String mItemTypeCodeOrig;
	private String mItemTypeCodeNew;
	private String mInvLocationCodeOrig;
	private String mInvLocationCodeNew;
	private double mQuantityOrig;
	private double mQuantityNew;
	private String mItemTypeDescOrig;
	private String mItemTypeDescNew;
	/**
	 * Held as free strings; getBatch normalises both through SQLiteUtils.checkYesNoString before
	 * storing, and delete sets "Yes".
	 */
	private String mIsDeleted; //deleted
	private String mIsUpdated; //updated
	private long mWOMaterialForeignKey;
	ArrayList<SyncResultMessage> mSyncResultMessages;
	
	/**
	 * The trailing comments give each column's cursor index when a query uses this projection.
	 */
	public static final String[] Projection = new String[]{
		"_id",  //0
		"woDetailId", //1
		"itemTypeCodeOrig", //2
		"itemTypeCodeNew", //3
		"invLocationCodeOrig", //4
		"invLocationCodeNew", //5
		"quantityOrig", //6
		"quantityNew", //7
		"itemTypeDescOrig", //8
		"itemTypeDescNew", //9		
		"deleted", //10
		"updated", //11
		"uuid" //12
	};
	
	public Item()
	{
		setWOMaterialForeignKey( 0 );
		mItemTypeCodeOrig = null;
		mItemTypeCodeNew = null;
		mInvLocationCodeOrig = null;
		mInvLocationCodeNew = null;
		mItemTypeDescOrig = null;
		mItemTypeDescNew = null;
		// Flags start empty and the New fields null, so the display getters and buildXML treat
		// every field as unchanged until a New value is set.
		mIsUpdated = "";
		mIsDeleted = "";
		mSyncResultMessages = new ArrayList<SyncResultMessage>();
	}
	
	/**
	 * @return the wODetailId
	 */
	public long getWODetailId()
	{
		return mWODetailId;
	}

	/**
	 * @param wODetailId the wODetailId to set
	 */
	public void setWODetailId(long wODetailId)
	{
		this.mWODetailId = wODetailId;
	}
	
	/**
	 * Replaces any UUID already held.
	 */
	private void setRandomUUID()
	{
		mUUID = UUID.randomUUID().toString();
	}

	public String getUUID()
	{
		// Never returns null, so callers can compare with equals; buildXML relies on this to spot
		// a missing UUID.
		if ( mUUID == null )
			return "";
		else
			return mUUID;
	}

	public void setUUID( String uuid ) 
	{
		mUUID = uuid;
	}

	/**
	 * @return the itemTypeCodeOrig
	 */
	public String getItemTypeCodeOrig()
	{
		return mItemTypeCodeOrig;
	}

	/**
	 * @param itemTypeCodeOrig the itemTypeCodeOrig to set
	 */
	public void setItemTypeCodeOrig(String itemTypeCodeOrig)
	{
		this.mItemTypeCodeOrig = itemTypeCodeOrig;
	}

	/**
	 * @return the itemTypeCodeNew
	 */
	public String getItemTypeCodeNew()
	{
		return mItemTypeCodeNew;
	}

	/**
	 * @param itemTypeCodeNew the itemTypeCodeNew to set
	 */
	public void setItemTypeCodeNew(String itemTypeCodeNew)
	{
		this.mItemTypeCodeNew = itemTypeCodeNew;
	}
	
	/**
	 * Any non-null new code wins, even an empty string; the same rule holds for location and
	 * description.
	 */
	public String getItemTypeCodeToDisplay()
	{
		if( mItemTypeCodeNew != null )
			return mItemTypeCodeNew;
		else
			return mItemTypeCodeOrig;
	}

	/**
	 * @return the invLocationCodeOrig
	 */
	public String getInvLocationCodeOrig()
	{
		return mInvLocationCodeOrig;
	}

	/**
	 * @param invLocationCodeOrig the invLocationCodeOrig to set
	 */
	public void setInvLocationCodeOrig(String invLocationCodeOrig)
	{
		this.mInvLocationCodeOrig = invLocationCodeOrig;
	}

	/**
	 * @return the invLocationCodeNew
	 */
	public String getInvLocationCodeNew()
	{
		return mInvLocationCodeNew;
	}

	/**
	 * @param invLocationCodeNew the invLocationCodeNew to set
	 */
	public void setInvLocationCodeNew(String invLocationCodeNew)
	{
		this.mInvLocationCodeNew = invLocationCodeNew;
	}
	
	public String getInvLocationCodeToDisplay()
	{
		if( mInvLocationCodeNew != null )
			return mInvLocationCodeNew;
		else
			return mInvLocationCodeOrig;
	}
	

	/**
	 * @return the itemTypeDescOrig
	 */
	public String getItemTypeDescOrig()
	{
		return mItemTypeDescOrig;
	}

	/**
	 * @param itemTypeDescOrig the itemTypeDescOrig to set
	 */
	public void setItemTypeDescOrig(String itemTypeDescOrig)
	{
		this.mItemTypeDescOrig = itemTypeDescOrig;
	}

	/**
	 * @return the itemTypeDescNew
	 */
	public String getItemTypeDescNew()
	{
		return mItemTypeDescNew;
	}

	/**
	 * @param itemTypeDescNew the itemTypeDescNew to set
	 */
	public void setItemTypeDescNew(String itemTypeDescNew)
	{
		this.mItemTypeDescNew = itemTypeDescNew;
	}
	
	public String getItemTypeDescToDisplay()
	{
		if( mItemTypeDescNew != null )
			return mItemTypeDescNew;
		else
			return mItemTypeDescOrig;
	}

	/**
	 * @return the quantityOrig
	 */
	public double getQuantityOrig()
	{
		return mQuantityOrig;
	}

	/**
	 * @param quantityOrig the quantityOrig to set
	 */
	public void setQuantityOrig(double quantityOrig)
	{
		this.mQuantityOrig = quantityOrig;
	}

	/**
	 * @return the quantityNew
	 */
	public double getQuantityNew()
	{
		return mQuantityNew;
	}

	/**
	 * @param quantityNew the quantityNew to set
	 */
	public void setQuantityNew(double quantityNew)
	{
		this.mQuantityNew = quantityNew;
	}
	
	public double getQuantity()
	{
		// Only a positive new quantity counts as a change; 0 or below falls back, so new 0 with
		// orig 4 gives 4.
		if( mQuantityNew > 0 )
			return mQuantityNew;
		else
			return mQuantityOrig;
	}
	
	/**
	 * Same rule as getQuantity, formatted with the caller's DecimalFormat.
	 */
	public String getQuantityToDisplay( DecimalFormat df )
	{
		if( mQuantityNew > 0 )
			return df.format( mQuantityNew );
		else
			return df.format( mQuantityOrig );
	}

	/**
	 * @return the isUpdated
	 */
	public String getIsUpdated()
	{
		return mIsUpdated;
	}

	/**
	 * @param isUpdated the isUpdated to set
	 */
	public void setIsUpdated(String isUpdated)
	{
		this.mIsUpdated = isUpdated;
	}

	/**
	 * @return the isDeleted
	 */
	public String getIsDeleted()
	{
		return mIsDeleted;
	}

	/**
	 * @param isDeleted the isDeleted to set
	 */
	public void setIsDeleted(String isDeleted)
	{
		this.mIsDeleted = isDeleted;
	}
	
	public ArrayList<SyncResultMessage> getSyncResultMessages()
	{
		return mSyncResultMessages;
	}

	public void setSyncResultMessages( ArrayList<SyncResultMessage> syncResultMessages )
	{
		this.mSyncResultMessages = syncResultMessages;
	}

	/**
	 * Builds a where clause such as "womaterial_id = 7" selecting the items of one material
	 * record.
	 */
	public static String getSelection( WorkOrderMaterial womaterial )
	{
		String selection = "womaterial_id = " + womaterial.getId();
		return selection;
	}
	
	public String buildXML()
	{
		XMLBuilder xml = new XMLBuilder();
		
		// A client-created item serialised before getBatch gave it a UUID gets one here, so the
		// GUID attribute is filled for negative ids.
		if ( mWODetailId < 0 && (getUUID().equals( "" ) ) )
		{
			//client-created item without a UUID yet
			setRandomUUID();
		}
		
		//Building single item object
		xml.addSingleTagWithInnerString( "Item", String.format( Locale.US, "ID=\"%d\" IsUpdated=\"%s\" IsDeleted=\"%s\" GUID=\"%s\"", mWODetailId, mIsUpdated, mIsDeleted, getUUID() ) );
		
		//Sync result messages
		xml.addSingleTagWithNoInnerString( "SyncResultMessage" );
		// Each message becomes a child element named by its node name, with its IsEdited flag as
		// an attribute and its node value as text.
		for ( int i=0; i < mSyncResultMessages.size(); i++ )
		{
			xml.addSingleTagWithInnerString( mSyncResultMessages.get( i ).getNodeName(), String.format( Locale.US, "IsEdited=\"%s\"", mSyncResultMessages.get( i ).getIsEdited() ) );
			xml.addSingleValue( mSyncResultMessages.get( i ).getNodeValue() );
			xml.addEndTag( mSyncResultMessages.get( i ).getNodeName() );
		}
		xml.addEndTag( "SyncResultMessage" );
		
		// A field with a new value is written as a wrapper holding OrigValue and NewValue;
		// otherwise only the original value appears under the field's own tag. Location and
		// description follow the same pattern.
		if ( mItemTypeCodeNew != null )
		{
			xml.addSingleTagWithNoInnerString( "ItemTypeCode" );
			xml.addTagToXMLWithValue( "OrigValue", mItemTypeCodeOrig );
			xml.addTagToXMLWithValue( "NewValue", mItemTypeCodeNew );
			xml.addEndTag( "ItemTypeCode" );
		}
		else
		{
			xml.addTagToXMLWithValue( "ItemTypeCode", mItemTypeCodeOrig );
		}
		
		if ( mInvLocationCodeNew != null )
		{
			xml.addSingleTagWithNoInnerString( "InvLocationCode" );
			xml.addTagToXMLWithValue( "OrigValue", mInvLocationCodeOrig );
			xml.addTagToXMLWithValue( "NewValue", mInvLocationCodeNew );
			xml.addEndTag( "InvLocationCode" );
		}
		else
		{
			xml.addTagToXMLWithValue( "InvLocationCode", mInvLocationCodeOrig );
		}
		
		if ( mItemTypeDescNew != null )
		{
			xml.addSingleTagWithNoInnerString( "ItemTypeDesc" );
			xml.addTagToXMLWithValue( "OrigValue", mItemTypeDescOrig );
			xml.addTagToXMLWithValue( "NewValue", mItemTypeDescNew );
			xml.addEndTag( "ItemTypeDesc" );
		}
		else
		{
			xml.addTagToXMLWithValue( "ItemTypeDesc", mItemTypeDescOrig );
		}
		
		//Quantity a little different
		if ( mQuantityNew > 0 )
		{
			// Locale.US keeps a dot as decimal separator. A change uses four decimals, so orig 2
			// and new 3.5 give OrigValue 2.0000 and NewValue 3.5000. The unchanged case below uses
			// %f with six decimals, giving 2.000000.
			xml.addSingleTagWithNoInnerString( "Quantity" );
			xml.addTagToXMLWithValue( "OrigValue", String.format( Locale.US, "%.4f", mQuantityOrig ) );
			xml.addTagToXMLWithValue( "NewValue", String.format( Locale.US, "%.4f", mQuantityNew ) );
			xml.addEndTag( "Quantity" );
		}
		else
		{
			xml.addTagToXMLWithValue( "Quantity", String.format( Locale.US, "%f", mQuantityOrig ) );
		}
		
		xml.addEndTag( "Item" );
		return xml.toString();
	}

	@Override
	public void write( Context context ) throws Exception
	{
		// The pointer is reset first because getBatch reads it to find the item's index, which its
		// SyncResultMessage children get as their item_id back reference.
		SQLiteUtils.resetBatchPointer();  
		getBatch( context, null );
		context.getContentResolver().applyBatch( "com.evremex.maintenance.provider", mOpsList );		
	}

	public long getWOMaterialForeignKey()
	{
		return mWOMaterialForeignKey;
	}

	public void setWOMaterialForeignKey( long wOMaterialForeignKey )
	{
		this.mWOMaterialForeignKey = wOMaterialForeignKey;
	}

	@Override
	public boolean delete( Context context ) throws Exception
	{
		// A negative woDetailId marks a client-created item whose row can just be removed. Any
		// other item is kept and flagged deleted, so buildXML still emits it with IsDeleted set;
		// that branch returns true unless write throws.
		if ( this.getWODetailId() < 0 )
		{
			//client-only item: remove the row
			if ( context.getContentResolver().delete( ManagerUris.CONTENT_ITEM_URI, "_id = " + this.getId(), null ) > 0  )
				return true;
			return false;
		}
		else
		{
			//save it with isDeleted value set to Yes
			this.setIsDeleted( "Yes" );
			this.write( context );
			return true;
		}
	}

	@Override
	public ArrayList<ContentProviderOperation> getBatch( Context context, ContentValues backRef ) throws Exception
	{
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		// An item with a woDetailId but no local id is matched to its stored row by woDetailId.
		// One with neither gets a client id from SQLiteUtils.getMinimumNewID and a fresh UUID.
		if ( mId == 0 && mWODetailId != 0 )
		{       
			mId = SQLiteUtils.getClientIdByCode( context, ManagerUris.CONTENT_ITEM_URI, "woDetailId", mWODetailId );
		}    
		else if ( mId == 0 && mWODetailId == 0 )
		{
			//We must not have one, so set the new negative number
        	mWODetailId = SQLiteUtils.getMinimumNewID( context, ManagerUris.CONTENT_ITEM_URI, "woDetailId" );
    		setRandomUUID();
		}
		
        ContentValues values = new ContentValues();
        values.put( "woDetailId", mWODetailId );
        values.put( "itemTypeCodeOrig", mItemTypeCodeOrig );
        values.put( "itemTypeCodeNew", mItemTypeCodeNew );
        values.put( "invLocationCodeOrig", mInvLocationCodeOrig );
        values.put( "invLocationCodeNew", mInvLocationCodeNew );
        values.put( "quantityOrig", mQuantityOrig );
        values.put( "quantityNew", mQuantityNew );
        
        values.put( "itemTypeDescOrig", mItemTypeDescOrig );
        values.put( "itemTypeDescNew", mItemTypeDescNew );
        
        // Both flags are stored in the form SQLiteUtils.checkYesNoString returns, not as the raw
        // strings.
        values.put( "deleted", SQLiteUtils.checkYesNoString( mIsDeleted ) );
        values.put( "updated", SQLiteUtils.checkYesNoString( mIsUpdated ) );
        
        // For a row not stored yet whose woDetailId is below -1, a new UUID is made here,
        // replacing any set above or earlier.
        if ( mId == 0 && mWODetailId < -1 )
        {
    		//set it's uuid
    		setRandomUUID();
        }
        values.put( "uuid", mUUID );
        
        // With a known material key the foreign key is set directly; otherwise womaterial_id is
        // left out and the caller's backRef values go to postToBatch.
        if ( mWOMaterialForeignKey > 0 )
		{
        	values.put( "womaterial_id", mWOMaterialForeignKey );

			mOpsList.add( postToBatch( ManagerUris.CONTENT_ITEM_URI, values, null ) );
		}
		else
		{
			mOpsList.add( postToBatch( ManagerUris.CONTENT_ITEM_URI, values, backRef ) );
		}	
		
		// Read after the item operation is added; it is passed to each message's getBatch as
		// backReference, mapping item_id to this batch index.
		int index = SQLiteUtils.getBatchPointer();
		ContentValues backReference = new ContentValues();
		backReference.put( "item_id", index );
		
		//Start the batch delete with all of the ids of the SyncResultMessage here
		ArrayList<String> srmStringArray = new ArrayList<String>();
        ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();

        for( SyncResultMessage srm : mSyncResultMessages )
        {
        	// Each message gets the item's local id, which is still 0 for an item not yet stored.
        	srm.setItemForeignKey( mId );
        	// Only messages already stored, with a non-zero id, are listed for the delete built
        	// below.
        	if ( srm.getId() != 0 )
        		srmStringArray.add( String.valueOf( srm.getId() ) );
        	
        	opsList.addAll( srm.getBatch( context, backReference ) );
        }
    	
        // Deletes are built only for an item already stored. They go into mOpsList before the
        // message operations in opsList, so the old messages are handled before the new ones are
        // written. With no stored message ids, the delete is built with no id list.
        if ( mId > 0 )
        {
	        //build the delete batch before any of the other replace items are done
	        if ( srmStringArray.size() > 0 )
	        {
	        	//Build some delete Selections
	        	mOpsList.add( deleteInBatch( ManagerUris.CONTENT_SYNCRESULTMSG_URI, "item_id", "_id", srmStringArray.toArray( new String[0] ) ) );
	        }
	        else
	        {
	        	mOpsList.add( deleteInBatch( ManagerUris.CONTENT_SYNCRESULTMSG_URI, "item_id", null, null ) );
	        }
        }
        
        // Final order is item operation, optional delete, then every message operation.
        mOpsList.addAll( opsList );
		return mOpsList;
	}

}
