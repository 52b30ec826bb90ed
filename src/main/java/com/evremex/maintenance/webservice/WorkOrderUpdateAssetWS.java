package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.utilities.Common;

/**
 * Sends an asset's new tag. There is no parse override here.
 */
public class WorkOrderUpdateAssetWS extends BaseWebService {

	private Asset mAsset;

	public WorkOrderUpdateAssetWS(Context c, Asset a) throws Exception {
		super(c);

		// Rejects a null asset or a server id of zero or less before any request is built.
		if (a == null || a.getServerId() <= 0)
			throw new Exception("Must pass at least one asset");
		
		mAsset = a;
	}

    @Override
    protected void setPostValues() throws Exception {
    	super.setPostValues();
		
		// Add the request type to the params dictionary
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUpdateAsset.toString());
					
		// Add the asset's server id to the params dictionary
		mParams.put("assetId", Long.toString(mAsset.getServerId()));
					
		// Add the new asset tag to the params dictionary
		mParams.put("assetTag", mAsset.getTagNew());
    }
    
    @Override
    protected String webAPI() {
    	return "fixedasset/tag/update";
    }
}
