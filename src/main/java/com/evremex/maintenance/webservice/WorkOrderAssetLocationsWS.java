/*
 * Downloads the list of asset locations from the server; the request carries only the base values
 * and the request type. parse runs AssetLocationHandler over the XML reply and keeps its list when
 * the error code is Ok. getAssetLocations hands that list out, or an empty one when nothing was
 * kept.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.asset.AssetLocation;
import com.evremex.maintenance.handler.AssetLocationHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WorkOrderAssetLocationsWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderAssetLocationsWS";
    
    //********************************************************************************************// Back end data file
    private ArrayList<AssetLocation> mListToReturn;

    //********************************************************************************************// Constructor and public methods
    public WorkOrderAssetLocationsWS(Context context) {
        super(context);
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderAssetLocations.toString());
    }

    protected void parse(InputStream is) {
        
        try {
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();
            
            AssetLocationHandler handler = new AssetLocationHandler();
            x.setContentHandler(handler);
            x.parse(new InputSource(is));
            
            this.mErrorCode = handler.getErrorCode();
            this.mErrorMessage = handler.getErrorMessage();
            // The list is taken only for an Ok code. Any other code leaves mListToReturn null,
            // which getAssetLocations turns into an empty list.
            if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
                mListToReturn = handler.getAssetLocationList();
            }
            
        } catch(Exception e) {
            // The exception is logged under LOG_TAG before the error fields are overwritten with
            // ApplicationError and the exception message.
            Common.SaveExceptionToLog(mContext, e, LOG_TAG);

            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }

    public ArrayList<AssetLocation> getAssetLocations() {
        // Never returns null: an empty list stands for no result, whether from a failed parse, a
        // non-Ok code or a call made before parsing. Callers must check the error code to tell a
        // failure from an empty reply.
        if(mListToReturn == null) {
            return(new ArrayList<AssetLocation>(0));
        }
        
        return(mListToReturn);
    }
    
    //********************************************************************************************// Implemented abstract methods
    protected String webAPI() {
        return("fixedasset/locations/get");
    }
    
}
