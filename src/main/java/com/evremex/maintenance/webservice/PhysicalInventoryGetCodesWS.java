/*
 * Fetches the physical inventory codes for one inventory location. setPostValues() adds the
 * location after the shared fields, and parse() replaces the base parsing with
 * PhysicalInventoryGetCodesHandler, copying its error code and message and, only when the code is
 * Ok, its list of PhysicalInventory objects. Callers run sendWebServiceQuery(), then check
 * getErrorCode() before reading getPhysicalInventories().
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.handler.PhysicalInventoryGetCodesHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PhysicalInventoryGetCodesWS extends BaseWebService
{
	private static final String LOG_TAG = "WebServiceClasses.PhysicalInventoryGetCodesWS";

	/************************************************************************************************************************************
	 * MEMBERS
	 ************************************************************************************************************************************/

	private String mInvLocation;
	/**
	 * Stays null until a query returns an Ok code.
	 */
	private ArrayList<PhysicalInventory> mPhysicalInventories;

	/************************************************************************************************************************************
	 * PROPERTIES
	 ************************************************************************************************************************************/

	public ArrayList<PhysicalInventory> getPhysicalInventories()
	{
		return mPhysicalInventories;
	}

	/************************************************************************************************************************************
	 * CONSTRUCTORS
	 ************************************************************************************************************************************/

	public PhysicalInventoryGetCodesWS(Context ctx, String invLocation)
	{
		super(ctx);

		mInvLocation = invLocation;
	}

	/************************************************************************************************************************************
	 * OVERRIDDEN METHODS
	 ************************************************************************************************************************************/

	@Override
	protected String webAPI()
	{
		return "inventorycontrol/physicalinventory/codes/get";
	}

	@Override
	protected void setPostValues() throws Exception
	{
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.PhysicalInventoryGetCodes.toString());
		// This request sends the location under the key InvLocation; other requests use other key
		// names for it.
		mParams.put("InvLocation", mInvLocation);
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
			PhysicalInventoryGetCodesHandler myHandler = new PhysicalInventoryGetCodesHandler();

			// Perform handling of XML
			xr.setContentHandler(myHandler);
			// This handler keeps results in its own fields, not this object's, so they are copied
			// out after parsing.
			xr.parse(new InputSource(stream));

			// Populate error members
			mErrorCode = myHandler.getErrorCode();
			// mWebServiceVersion is not set by this parse().
			mErrorMessage = myHandler.getErrorMessage();

			// Parse inventory items if successful
			if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index())
			{
				// On a non-Ok code, a list from an earlier successful call on the same instance is
				// kept.
				mPhysicalInventories = myHandler.getPhysicalInventories();
			}
		}
		catch(Exception e)
		{
			// Unlike the base parse(), failures here are not written to the exception log; the
			// message can be null for exceptions created without one.
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = e.getMessage();
		}
	}
}
