/*
 * Posts one inventory transfer to the transfer endpoint, sending the XML built by the ICTransfer
 * as the XmlString field, Base64-encoded when the Base64Updates preference is on. The response
 * goes through the base parse(), so only error code, message and version come back.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

public class InventoryControlTransferWS extends BaseWebService
{
	// Logging constants
	private static final String LOG_TAG = "WebServiceClasses.InventoryControlTransferWS";

	// Members
	private Context mContext;
	private ICTransfer mTransfer;

	/************************************************************************************************************************************
	 * OVERRIDDEN METHODS
	 ************************************************************************************************************************************/

	public InventoryControlTransferWS(Context ctx, ICTransfer transfer)
	{
		super(ctx);

		// This private field hides the base class's mContext; both are set to the same context.
		mContext = ctx;
		mTransfer = transfer;
	}

	@Override
	protected void setPostValues() throws Exception
	{
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.InventoryControlTransfer.toString());
		// The preference is read at send time, and buildXML() is called when the body is built,
		// not at construction.
		if(new SecurePreferences(mContext).getBoolean("Base64Updates", false))
			mParams.put("XmlString", Base64.encodeToString(mTransfer.buildXML().getBytes(), Base64.DEFAULT));
		else
			mParams.put("XmlString", mTransfer.buildXML());
	}

	@Override
	protected String webAPI()
	{
		return "inventorycontrol/transfer";
	}
}
