/*
 * Requests the tracking ids for one item type at one inventory location. setPostValues() adds both
 * values after the shared fields, and parse() replaces the base parsing with
 * ItemTypeGetTrackingIdsHandler, copying its error code and message and, only on an Ok code, its
 * list of tracking ids.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.handler.ItemTypeGetTrackingIdsHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ItemTypeGetTrackingIdsWS extends BaseWebService
{
	private static final String LOG_TAG = "WebServiceClasses.ItemTypeGetTrackingIdsWS";

	/************************************************************************************************************************************
	 * MEMBERS
	 ************************************************************************************************************************************/

	// Members
	private String mItemTypeCode;
	private String mInvLocation;
	/**
	 * Stays null until a query returns an Ok code, so check getErrorCode() before using
	 * getTrackingIds().
	 */
	private ArrayList<String> mTrackingIds;

	// Properties
	public ArrayList<String> getTrackingIds()
	{
		return mTrackingIds;
	}

	/************************************************************************************************************************************
	 * CONSTRUCTORS
	 ************************************************************************************************************************************/

	public ItemTypeGetTrackingIdsWS(Context ctx, String itemTypeCode, String invLocation)
	{
		super(ctx);
		mItemTypeCode = itemTypeCode;
		mInvLocation = invLocation;
	}

	/************************************************************************************************************************************
	 * OVERRIDDEN METHODS
	 ************************************************************************************************************************************/

	@Override
	protected String webAPI()
	{
		return "inventorycontrol/trackingids/get";
	}

	@Override
	protected void setPostValues() throws Exception
	{
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.ItemTypeGetTrackingIds.toString());
		mParams.put("itemType", mItemTypeCode);
		// Each request type uses its own key for the location; this one sends it as
		// inventoryLocation.
		mParams.put("inventoryLocation", mInvLocation);
	}

	@Override
	protected void parse(InputStream stream)
	{
		// Parse XML
		try
		{
			// Create XML reader to parse response
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

			// Instantiate XML handler
			ItemTypeGetTrackingIdsHandler myHandler = new ItemTypeGetTrackingIdsHandler();

			// Perform handling of XML
			xr.setContentHandler(myHandler);
			// This handler keeps results in its own fields, not this object's, so they are copied
			// out after parsing.
			xr.parse(new InputSource(stream));

			// Populate error members
			mErrorCode = myHandler.getErrorCode();
			// mWebServiceVersion is not set by this parse().
			mErrorMessage = myHandler.getErrorMessage();

			// Parse tracking IDs if successful
			if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index())
			{
				// On a non-Ok code, a list from an earlier successful call on the same instance is
				// kept.
				mTrackingIds = myHandler.getTrackingIds();
			}
		}
		catch(Exception e)
		{
			// Unlike the base parse(), failures here are not written to the exception log.
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = e.getMessage();
		}
	}
}
