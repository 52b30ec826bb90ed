/*
 * Fetches maintenance history either for a set of assets or for a property and unit, and in the
 * asset form also writes it to the local content provider. The constructors choose the mode: a
 * non-null asset map means assets, a null map means property and unit. setPostValues sends either
 * a comma-separated asset id list or both codes. parse runs MaintenanceHistoryHandler with the
 * asset map, keeps the parsed list on an Ok reply and, when assets were given, stores it in one
 * batch through storeHistoryToDatabase.
 */
package com.evremex.maintenance.webservice;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.handler.MaintenanceHistoryHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderMaintenanceHistoryWS extends BaseWebService {

	/**
	 * Keyed by server id, so two assets with the same id collapse into one entry, the later one
	 * winning.
	 */
	private Hashtable<Long, Asset> mAssetIds;
	private String mProperty;
	private String mUnit;
	private ArrayList<MaintenanceHistory> mHistoryList;
	
	public WorkOrderMaintenanceHistoryWS(Context context, ArrayList<Asset> assetList) throws Exception {
		super(context);
		mAssetIds = new Hashtable<Long, Asset>();
		if (assetList == null || assetList.size() == 0)
			throw new Exception("Must pass at least one asset");
		for (Asset asset: assetList)
			mAssetIds.put(asset.getServerId(), asset);
		mHistoryList = new ArrayList<MaintenanceHistory>();
    }
	
	public WorkOrderMaintenanceHistoryWS(Context context, Asset asset) throws Exception {
		super(context);
		mAssetIds = new Hashtable<Long, Asset>();
		if (asset == null || asset.getServerId() == 0)
			throw new Exception("Must pass at least one asset");
		mAssetIds.put(asset.getServerId(), asset);
		mHistoryList = new ArrayList<MaintenanceHistory>();
    }
	
	/**
	 * @param context
	 * @param property Property code
	 * @param unit Unit code
	 */
	public WorkOrderMaintenanceHistoryWS(Context context, String property, String unit){
		super(context);
		mAssetIds = null;
		mProperty = property;
		mUnit = unit;
		mHistoryList = new ArrayList<MaintenanceHistory>();
	}
	
	
	@Override
    protected void setPostValues() throws Exception{
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderMaintenanceHistory.toString());        
        // An asset map takes priority; property and unit are checked, and then both required to be
        // non-empty, only when there are no assets.
        if (mAssetIds != null && mAssetIds.size() > 0)
        	mParams.put("assetIds", getAssetIdClause());
        else {
        	if (Common.isEmpty(mProperty) || Common.isEmpty(mUnit))
        	    throw new Exception("Must pass valid arguments: Asset list or Property & unit code");
        	mParams.put("property",mProperty);
        	mParams.put("unit",mUnit);
        }        
    }
	
	@Override
    protected void parse(InputStream requestResult) {
		try {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MaintenanceHistoryHandler handler = new MaintenanceHistoryHandler(mAssetIds);
	        xr.setContentHandler(handler);
	        InputSource input = new InputSource(requestResult);
	        xr.parse(input);
	        mErrorCode = handler.getErrorCode();
	        mErrorMessage = handler.getErrorMessage();
	        if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
			    mHistoryList = handler.getMaintenanceHistory();
			    // Property-and-unit results are kept only in memory; only the asset form reaches
			    // the database.
			    if (mAssetIds != null && mAssetIds.size() > 0)
			    	storeHistoryToDatabase(mHistoryList);
			}
		   
		} catch (Exception e) {
	        // Also catches database write failures, in which case mHistoryList already holds the
	        // parsed list even though the error code reports ApplicationError.
	        mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index(); 
	        mErrorMessage = e.getMessage();
	    }
	}
	
	/**
	 * Returns an empty list instead of null, so callers can iterate without a check.
	 */
	public ArrayList<MaintenanceHistory> getMaintenanceList() {
		if (mHistoryList == null)
			return new ArrayList<MaintenanceHistory>(0);
		return mHistoryList;
	}
	
	

	 /**
	  * Collects every history entry's provider operations into one list and applies them in a
	  * single applyBatch call on the app's provider authority; the SQLiteUtils batch pointer is
	  * reset before any entry builds its operations.
	  */
	 private void storeHistoryToDatabase(ArrayList<MaintenanceHistory> notepadHistory) throws Exception {
	    	ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
	    	SQLiteUtils.resetBatchPointer();
	    	for (MaintenanceHistory history: notepadHistory)
	    	    batch.addAll(history.getBatch(mContext, null));
	    	mContext.getContentResolver().applyBatch("com.evremex.maintenance.provider", batch);
		}
	 
	    private String getAssetIdClause() {
	    	if (mAssetIds == null || mAssetIds.size() == 0)
	    		return "";
	    	// Hashtable enumeration order is not insertion order, so ids 12 and 40 may come out as
	    	// "12,40" or "40,12".
	    	Enumeration<Long> assetIds = mAssetIds.keys();
	    	StringBuilder builder = new StringBuilder();
	    	// The first id is written before the loop so no leading comma appears; the empty check
	    	// above keeps nextElement from running on an empty table.
	    	builder.append(assetIds.nextElement());
	    	while (assetIds.hasMoreElements())
	    		builder.append(",").append(assetIds.nextElement());
	    	return builder.toString();
	    }
	
	@Override
    protected String webAPI() {
    	return "fixedasset/history/get";
    }
	
}
