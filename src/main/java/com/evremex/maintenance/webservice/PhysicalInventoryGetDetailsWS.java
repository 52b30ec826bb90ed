/*
 * Requests the details of one physical inventory from the server and turns the XML reply into a
 * PhysicalInventory object. The constructor stores the location, inventory and work list codes.
 * setPostValues adds them to mParams after the base values and the request type. parse feeds the
 * response through PhysicalInventoryGetDetailsHandler, and webAPI gives the endpoint string. The
 * result, error code and error message all end up in fields that callers read once the exchange is
 * done.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;

import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.handler.PhysicalInventoryGetDetailsHandler;
import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PhysicalInventoryGetDetailsWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "WebServiceClasses.PhysicalInventoryGetDetailsWS";
    
    //********************************************************************************************// Back end data file
    private PhysicalInventory mPhysicalInventory;
    
    //********************************************************************************************// Working variables
    private String mInvLocation;
    private String mPhysicalInventoryCode;
    private String mWorkListCode;
    
    //********************************************************************************************// Constructor and public methods
    public PhysicalInventoryGetDetailsWS(Context context, String invLocation, String physicalInventoryCode, String worklistCode) {
        super(context);
        this.mInvLocation = invLocation;
        this.mPhysicalInventoryCode = physicalInventoryCode;
        this.mWorkListCode = worklistCode;
    }

    /**
     * Stays null until a response is parsed with the Ok error code. A failed parse or a non-Ok
     * reply leaves it null, so callers should check the error code or null before using it.
     */
    public PhysicalInventory getPhysicalInventory() {
        return mPhysicalInventory;
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.PhysicalInventoryGetDetails.toString());
        // The three codes are sent exactly as given to the constructor, with no empty check, under
        // the keys InvLocation, PhysicalInventory and WorkList.
        mParams.put("InvLocation", mInvLocation);
        mParams.put("PhysicalInventory", mPhysicalInventoryCode);
        mParams.put("WorkList", mWorkListCode);
    }

    protected void parse(InputStream is) {

        try {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader x = parser.getXMLReader();

            PhysicalInventoryGetDetailsHandler handler = new PhysicalInventoryGetDetailsHandler();
            x.setContentHandler(handler);
            x.parse(new InputSource(is));

            // The handler's code and message are copied before the result is taken, so a non-Ok
            // reply still reports what the server said.
            this.mErrorCode = handler.getErrorCode();
            this.mErrorMessage = handler.getErrorMessage();
            if(mErrorCode == Common.ResponseErrorCodeEnum.Ok.index()) {
                mPhysicalInventory = handler.getPhysicalInventory();
            }

        } catch(Exception e) {
            // Any parser or handler exception, malformed XML included, becomes ApplicationError
            // with the exception's own message, which can be null. Unlike some sibling services,
            // this catch does not log the exception.
            this.mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
            this.mErrorMessage = e.getMessage();
        }

    }

    protected String webAPI() {
        return("inventorycontrol/physicalinventory/details/get");
    }

}
