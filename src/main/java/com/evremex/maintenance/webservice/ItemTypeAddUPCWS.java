/*
 * Sends a request that adds a UPC to an item type, posting the item type code, UPC, GUID and local
 * record id after the shared fields; the base parse() reads the reply.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.utilities.Common;

public class ItemTypeAddUPCWS extends BaseWebService
{
	private static final String LOG_TAG = "WebServiceClasses.ItemTypeAddUPCWS";

	private ItemTypeAddUPC mAddUPC;

	public ItemTypeAddUPCWS(Context ctx, ItemTypeAddUPC addUPC)
	{
		super(ctx);
		mAddUPC = addUPC;
	}

	@Override
	protected String webAPI()
	{
		return "inventorycontrol/upc/add";
	}

	@Override
	protected void setPostValues() throws Exception
	{
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.ItemTypeAddUPC.toString());
		mParams.put("itemType", mAddUPC.getItemTypeCode());
		mParams.put("upc", mAddUPC.getUPC());
		mParams.put("guid", mAddUPC.getGUID());
		// The long id is sent as its decimal string.
		mParams.put("recordId", Long.toString(mAddUPC.getId()));
	}
}
