/*
 * Sends a PhysicalInventory back to the server as XML so that its work list is updated.
 * setPostValues adds the request type and an XmlString parameter built from the object at that
 * moment. Depending on the Base64Updates preference, that XML is sent either as is or
 * Base64-encoded, and webAPI gives the update endpoint string.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

public class PhysicalInventoryUpdateWorkListWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "WebServiceClasses.InventoryControlTransferWS";

    //********************************************************************************************// Back end data file
    private PhysicalInventory mPhysicalInventory;

    //********************************************************************************************// Working variables
    private Context mContext;

    //********************************************************************************************// Constructor and public methods
    public PhysicalInventoryUpdateWorkListWS(Context context, PhysicalInventory physicalInventory) {
        super(context);
        this.mContext = context;
        // Only a reference is kept. buildXML runs when setPostValues is called, so edits made to
        // the inventory after construction but before the request are included.
        this.mPhysicalInventory = physicalInventory;
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.PhysicalInventoryUpdateWorkList.toString());
        SecurePreferences sp = new SecurePreferences(mContext);
        // The flag defaults to false when the preference was never stored, so plain XML is the
        // normal path.
        boolean useBase64 = sp.getBoolean("Base64Updates", false);
        if(useBase64) {
            // getBytes uses the platform default charset, and Base64.DEFAULT wraps its output with
            // line breaks, so the value sent contains newlines.
            mParams.put("XmlString", Base64.encodeToString(mPhysicalInventory.buildXML().getBytes(), Base64.DEFAULT));
        } else {
            mParams.put("XmlString", mPhysicalInventory.buildXML());
        }
    }

    protected String webAPI() {
        return("inventorycontrol/physicalinventory/update");
    }

}
