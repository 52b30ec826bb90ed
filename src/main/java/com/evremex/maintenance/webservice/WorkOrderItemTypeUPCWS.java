/*
 * Looks up an inventory item type by its UPC code. setPostValues sends the UPC. parse runs the
 * reply through the inner ItemTypeUPCHandler, which copies the text of the ItemTypeCode and
 * Description elements into this object's fields for the two getters. Parse failures are written
 * to the app log and reported through the inherited error code and message.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Log;

import com.evremex.maintenance.utilities.Common;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WorkOrderItemTypeUPCWS extends BaseWebService {

	private final static String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderItemTypeUPCWS";
	
	private String mItemTypeCode;
	private String mDescription;
	
	private String mUPC;
	
	
	/**
	 * Both results start as empty strings, so the getters return "" rather than null when the
	 * reply lacks either element or parsing fails.
	 */
	public WorkOrderItemTypeUPCWS(Context context, String nUPC){
		super(context);
		mItemTypeCode = "";
		mDescription = "";
		mUPC = nUPC;  
	}
	
	
	/**
	 * @return  The item type code corresponding to the item.
	 */
	public String getItemTypeCode(){
		return mItemTypeCode;
	} 
	 
	/**
	 * @return The description corresponding to the type of items
	 */
	public String getDescription(){
		return mDescription;
	} 
	
			
	@Override
    protected void setPostValues() throws Exception{
        super.setPostValues();
        mParams.put("requestType", Common.RequestTypeEnum.WorkOrderItemTypeUPC.toString());        
        mParams.put("UPC",mUPC);
        Log.d("MY UPC IS", mUPC);
    }
	
	@Override
    protected void parse(InputStream requestResult) {
            try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    ItemTypeUPCHandler handler = new ItemTypeUPCHandler();
                    xr.setContentHandler(handler);

                    InputSource input = new InputSource(requestResult);
                 
                    // In this method only a thrown exception changes mErrorCode; the parsed values
                    // reach the fields through the handler's callbacks.
                    xr.parse(input);
                                        
            } catch (Exception e) {
               	 Common.SaveExceptionToLog(mContext, e, LOG_TAG);
            	 mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index(); 
            	 mErrorMessage = e.getMessage();
            }
    }
	
	@Override
    protected String webAPI() {
    	return "inventorycontrol/itemtype/get";
    }
	
	/**
	 * Inner class, so its callbacks assign the enclosing request's mItemTypeCode and mDescription.
	 */
	protected class ItemTypeUPCHandler extends BaseWebServiceHandler {
		
		@Override
	    public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
	        super.startElement(namespaceURI, localName, qName, atts);
	        // Both tags share one buffer field; each opening tag replaces it, so each value read
	        // at a closing tag starts fresh at its own element.
	        if (localName.equals("ItemTypeCode")) {
	            mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        }
	        if (localName.equals("Description")) {
	            mBuffer = new StringBuffer();
	            mIsBuffering = true;
	        }	    
	    }
		
		@Override
	    public void endElement(String namespaceURI, String localName,
	      String qName) throws SAXException {
	      super.endElement(namespaceURI, localName, qName);
	        // If either element appears more than once in the reply, the last occurrence wins.
	        if (localName.equals("ItemTypeCode")) {
	        	mItemTypeCode = mBuffer.toString();
	        }
	        if (localName.equals("Description")) {
	        	mDescription = mBuffer.toString();
	        }
	    }
		
	}

}
