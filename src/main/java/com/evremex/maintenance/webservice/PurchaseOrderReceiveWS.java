/*
 * Posts a purchase-order receipt, given as a POReceive, to the server's receive endpoint. The
 * receipt is turned into XML by buildXML only when setPostValues runs. That XML goes into the
 * XmlString parameter either as is or Base64-encoded, depending on the Base64Updates flag read
 * from SecurePreferences.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

public class PurchaseOrderReceiveWS
extends BaseWebService {

    //********************************************************************************************// Class variables
    private static final String LOG_TAG = "WebServiceClasses.PurchaseOrderReceiveWS";

    //********************************************************************************************// Back end data file
    private POReceive mReceive;

    //********************************************************************************************// Working variables
    private Context mContext;

    //********************************************************************************************// Constructor and public methods
    public PurchaseOrderReceiveWS(Context context, POReceive receive) {
        super(context);
        this.mContext = context;
        // Held by reference until setPostValues runs, so the XML reflects the receipt's state at
        // request time, not at construction.
        this.mReceive = receive;
    }

    //********************************************************************************************// BaseWebService implementation
    protected void setPostValues()
    throws Exception {
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.PurchaseOrderReceive.toString());
        SecurePreferences sp = new SecurePreferences(mContext);
        // A missing preference reads as false and the raw XML is sent. When the flag is true, the
        // XML bytes in the platform charset are encoded with Base64.DEFAULT, which adds line
        // breaks.
        boolean useBase64 = sp.getBoolean("Base64Updates", false);
        if(useBase64) {
            mParams.put("XmlString", Base64.encodeToString(mReceive.buildXML().getBytes(), Base64.DEFAULT));
        } else {
            mParams.put("XmlString", mReceive.buildXML());
        }
    }

    protected String webAPI() {
        return("inventorycontrol/receive");
    }

}
