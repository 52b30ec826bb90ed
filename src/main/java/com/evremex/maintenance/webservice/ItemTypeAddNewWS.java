/*
 * Sends a request to add a new item type, posting each value of the ItemTypeAddNew as its own form
 * field after the shared fields; the reply goes through the base parse(), so only error code,
 * message and version are read.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;
import com.evremex.maintenance.utilities.Common;

public class ItemTypeAddNewWS extends BaseWebService
{
	private static final String LOG_TAG = "WebServiceClasses.ItemTypeAddNewWS";

	private ItemTypeAddNew mAddNew;

	public ItemTypeAddNewWS(Context ctx, ItemTypeAddNew addNew)
	{
		super(ctx);
		mAddNew = addNew;
	}

	@Override
	protected String webAPI()
	{
		return "inventorycontrol/itemtype/add";
	}

	@Override
	protected void setPostValues() throws Exception
	{
		super.setPostValues();

		mParams.put("requestType", Common.RequestTypeEnum.ItemTypeAddNew.toString());
		mParams.put("invLocation", mAddNew.getInvLocation());
		mParams.put("code", mAddNew.getCode());
		mParams.put("description", mAddNew.getDescription());
		mParams.put("make", mAddNew.getMake());
		mParams.put("model", mAddNew.getModel());
		// Numeric values go through Float.toString, so a cost of 5 is sent as 5.0.
		mParams.put("costPrice", Float.toString(mAddNew.getCostPrice()));
		mParams.put("billPrice", Float.toString(mAddNew.getBillPrice()));
		mParams.put("upc", mAddNew.getUPC());
		mParams.put("quantity", Float.toString(mAddNew.getQuantity()));
		mParams.put("guid", mAddNew.getGUID());
		// The long id is sent as its decimal string.
		mParams.put("recordId", Long.toString(mAddNew.getId()));
	}
}
