/*
 * Fetches fixed assets from the server, either for a property or for one asset looked up by tag or
 * code. It keeps a filtered list for the caller and writes every parsed asset into the local
 * database. setPostValues sends exactly one lookup key. parse runs AssetHandler over the reply
 * and, on an Ok code, keeps the filtered list and applies a content-provider batch built from the
 * full list. getAssetList then returns the filtered result, or an empty list when nothing was
 * kept.
 */
package com.evremex.maintenance.webservice;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.handler.AssetHandler;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderAssetListWS
extends BaseWebService {

    //********************************************************************************************// Back end data file
    private ArrayList<Asset> mListToReturn;

    //********************************************************************************************// Working variables
    private String mPropertyCode;
    private String mUnitCode;
    private String mAssetTag;
    private String mAssetCode;
    
    //********************************************************************************************// Constructor and public methods
    public WorkOrderAssetListWS(Context context, String propertyCode, String unitCode) {
        // Property lookup: tag and code are set to empty strings so that setPostValues falls
        // through to the property branch. The unit code is never sent to the server; it only goes
        // to AssetHandler in parse.
        super(context);
        this.mPropertyCode = propertyCode;
        this.mUnitCode = unitCode;
        this.mAssetTag = "";
        this.mAssetCode = "";
    }

    /**
     * Single-asset lookup: the value goes into mAssetTag when the column is Tag and into
     * mAssetCode for any other column. The other field, the property and the unit are left empty.
     */
    public WorkOrderAssetListWS(Context context, String assetTag, AssetUtility.AssetLookupColumn column) {
        super(context);
        this.mPropertyCode = "";
        this.mUnitCode = "";
        if(column == AssetUtility.AssetLookupColumn.Tag) {
            this.mAssetTag = assetTag;
            this.mAssetCode = "";
        } else {
            this.mAssetCode = assetTag;
            this.mAssetTag = "";
        }
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderAssetList.toString());
        // Only one key is sent, in this order of priority: assetTag if non-empty, else assetCode,
        // else property. A tag lookup therefore sends only assetTag, and a property lookup sends
        // only property, which is sent even when empty.
        if(!Common.isEmpty(mAssetTag)) {
            mParams.put("assetTag", mAssetTag);
        } else if(!Common.isEmpty(mAssetCode)) {
            mParams.put("assetCode", mAssetCode);
        } else {
            mParams.put("property", mPropertyCode);
        }
    }

    protected void parse(InputStream is) {
        
        try {
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();
            
            // The second argument is true for property and code lookups and false only for a tag
            // lookup.
            AssetHandler handler = new AssetHandler(mUnitCode, Common.isEmpty(mAssetTag));
            x.setContentHandler(handler);
            x.parse(new InputSource(is));
            
            this.mErrorCode = handler.getErrorCode();
            this.mErrorMessage = handler.getErrorMessage();
            if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
                // Two lists come from the handler: the filtered one is kept for getAssetList,
                // while the full one is written to the database.
                mListToReturn = handler.getFilteredAssetList();
                // This runs after mListToReturn is assigned. If the batch throws, the catch sets
                // ApplicationError, but getAssetList still returns the filtered list.
                storeAssetsToDatabase(handler.getAssetList());
            }
            
        } catch(Exception e) {
            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }

    public ArrayList<Asset> getAssetList() {
        // The field is null before parsing, after a non-Ok reply or when parsing threw, so callers
        // get an empty list instead of null. Otherwise the stored list itself is returned, not a
        // copy.
        if(mListToReturn == null) {
            return(new ArrayList<Asset>(0));
        }

        return(mListToReturn);
    }
    
    //********************************************************************************************// Private methods

    private void storeAssetsToDatabase(ArrayList<Asset> list)
    throws Exception {
        // All operations for all assets go into a single applyBatch call on the
        // com.evremex.maintenance.provider authority.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Reset the batch ID in SQLiteUtils
        SQLiteUtils.resetBatchPointer();

        // Add all the operations to the ops object
        for(Asset a : list) {
            // Operations are appended in list order, so each asset's operations stay together and
            // assets are applied in the order the handler returned them.
            ops.addAll(a.getBatch(mContext, null));
        }

        // Use the ContentResolver to execute the SQL batch
        mContext.getContentResolver().applyBatch("com.evremex.maintenance.provider", ops);
    }
    
    //********************************************************************************************// Implemented abstract methods
    protected String webAPI() {
        return("fixedasset/list/get");
    }
    
}
