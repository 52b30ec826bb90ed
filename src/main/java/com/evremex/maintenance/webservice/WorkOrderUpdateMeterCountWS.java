package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.utilities.Common;

/**
 * Sends a new meter count and its as-of date for an asset.
 */
public class WorkOrderUpdateMeterCountWS extends BaseWebService {

	private Asset mAsset;

	public WorkOrderUpdateMeterCountWS(Context c, Asset a) throws Exception {
		super(c);

		// Construction requires a non-null asset with a positive server id. The request itself
		// sends the PPM item id, count and date.
		if (a == null || a.getServerId() <= 0)
			throw new Exception("Must pass at least one asset");
		
		mAsset = a;
	}

    @Override
    protected void setPostValues() throws Exception {
    	super.setPostValues();
		
		// Add the request type to the params dictionary
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderUpdateMeterCount.toString());
		
		// Add the meter count server id to the params dictionary
		mParams.put("ppmItemId", Long.toString(mAsset.getPPMItemId()));
					
		// Add the new meter count to the params dictionary
		mParams.put("meterCount", Integer.toString(mAsset.getNewMeterCount()));
		
		// Add the new meter count date to the params dictionary
		mParams.put("meterCountDate", Common.DateTimeWithSecondsFormat.format(mAsset.getNewDateAsOf()));
	}
    
    @Override
    protected String webAPI() {
    	return "fixedasset/metercount/update";
    }
}
