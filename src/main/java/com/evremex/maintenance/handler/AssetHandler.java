/*
 * Builds Asset objects from a SAX event stream, one per Asset element, and records any error code
 * and message the response carries. startElement takes property and unit codes from the enclosing
 * Assets and Unit elements. It creates the Asset and its info and attachment lists when an Asset
 * starts, and turns on text buffering for the child elements whose content it reads. characters
 * collects that text into the shared buffer, and endElement converts it and stores it on the
 * current asset, info entry or attachment. When an Asset closes it goes into the full list, and
 * also into the filtered list if its unit passes the filter.
 */
package com.evremex.maintenance.handler;

import android.util.Log;

import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.AssetAttachment;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.utilities.Common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Asset SAX parsing handler class
 */
public class AssetHandler extends DefaultHandler {

	/*
	 * Global objects/variables
	 */
	protected ArrayList<Asset> mAssetListToReturn;
    /**
     * Holds every parsed asset whatever the unit filter says; mAssetListToReturn above holds the
     * same Asset objects, not copies.
     */
    protected ArrayList<Asset> mAssetListToStore;
    /**
     * Info entries of the asset being parsed. It is null until the first Asset starts and is
     * replaced by a fresh list at each Asset start, so a Value element outside an Asset would hit
     * a null list.
     */
    protected ArrayList<Info> mAssetInfoList;
	protected Asset mCurrentAsset;
	protected AssetAttachment mCurrentAttachment;
	/**
	 * Attachments of the current asset. The constructors never set it; it is recreated at each
	 * Asset start.
	 */
	protected ArrayList<AssetAttachment> mAttachmentList;
	/**
	 * Unit code the filtered list keeps. An empty string keeps every asset, and null would make
	 * the comparison at asset end throw.
	 */
	protected String mUnitCodeFilter;
	/**
	 * Shared text accumulator for whichever element is being read; each buffered start element
	 * clears it with setLength(0) instead of allocating a new one.
	 */
	StringBuffer mBuffer;
	/**
	 * Gates characters so that only the text of the elements switched on in startElement is
	 * collected.
	 */
	boolean mIsBuffering;
	protected Info mCurrentAssetInfo;
	/**
	 * Property code from the latest Assets element; every following Asset takes it until another
	 * Assets element replaces it.
	 */
	protected String mPropertyCode ;
	/**
	 * Unit code from the latest Unit element, carried over the same way. The unit filter compares
	 * against this value when each Asset closes.
	 */
	protected String mUnitCode ;
	/**
	 * Stays at the int default 0 when the response has no ErrorCode element.
	 */
	protected int mErrorCode;
    protected String mErrorMessage;
    /**
     * When true, each new Asset is stamped with the current time as its pulled date.
     */
    private boolean mSetDatePulled;

    /**
     * Returns the error code
     * @return error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }
    /**
     * Returns the error message
     * @return error message
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Returns the asset list
     * @return a list of assets
     */
    public ArrayList<Asset> getAssetList() {
        // Unfiltered, so it includes assets from every unit.
        return mAssetListToStore;
    }
    
    /**
     * Only the assets whose unit matched mUnitCodeFilter when their Asset element closed, or all
     * of them when the filter is empty. It is complete only after parsing finishes.
     */
    public ArrayList<Asset> getFilteredAssetList() {
        return mAssetListToReturn;
    }

	/**
	 * Stamps the pulled date on every asset; use the two-argument constructor to choose otherwise.
	 */
	public AssetHandler(String unitCode) {
		mUnitCodeFilter = unitCode ;
		mAssetListToStore = new ArrayList<Asset>() ;
		mAssetListToReturn = new ArrayList<Asset>() ;
	    mAssetInfoList = null ;
	    mBuffer = new StringBuffer();
	    mIsBuffering = false ;
	    mCurrentAsset= null ;
	    mPropertyCode = null ;
	    mUnitCode = null ;
        mSetDatePulled = true ;	    
	}
	
	 /**
	  * Same setup as the one-argument constructor, except that the caller decides whether assets
	  * get a pulled date.
	  */
	 public AssetHandler(String unitCode,boolean setDatePulled) {
	     mUnitCodeFilter = unitCode ;
	     mAssetListToStore = new ArrayList<Asset>() ;
	     mAssetListToReturn = new ArrayList<Asset>() ;
	     mAssetInfoList = null ;
	     mBuffer = new StringBuffer();
	     mIsBuffering = false ;
	     mCurrentAsset= null ;
	     mPropertyCode = null ;
	     mUnitCode = null ;
	     mSetDatePulled = setDatePulled ;	    
	 }

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
        // ErrorCode, ErrorMessage and Attachment are matched on localName and every other element
        // on qName, so a prefixed tag such as ns:Asset reaches only the localName checks.
        if (localName.equals("ErrorCode"))			//If you are here, you must check the error code...
		{
            mBuffer.setLength(0);
            mIsBuffering = true;
		}
        else if (localName.equals("ErrorMessage"))	// Must check the error message too... 
        {
            mBuffer.setLength(0);
			mIsBuffering = true;            
		}
		else if (qName.equals("Assets"))
		{
			// Only the property attribute is read here; the code is applied to each Asset that
			// follows.
			mPropertyCode = atts.getValue("property") ;
		}
		else if (qName.equals("Unit"))
		{
			mUnitCode = atts.getValue("sCode") ;
		}
		else if (qName.equals("Asset"))
		{
			mCurrentAsset = new Asset() ;
			mAssetInfoList = new ArrayList<Info>() ;	
			mAttachmentList = new ArrayList<AssetAttachment>() ;
			// Id must be present and a whole number. A missing attribute gives null,
			// Long.parseLong throws NumberFormatException, and parsing stops.
			mCurrentAsset.setServerId(Long.parseLong(atts.getValue("Id"))) ;
			mCurrentAsset.setCode(atts.getValue("sCode")) ;
			mCurrentAsset.setName(atts.getValue("Name")) ;
			mCurrentAsset.setPropertyCode(mPropertyCode) ;
			mCurrentAsset.setUnitCode(mUnitCode) ;
			// The date is taken when the start tag is read, so the assets of one response get
			// almost the same time.
			if(mSetDatePulled)
			    mCurrentAsset.setDatePulled(new Date()) ;
		}
		
		else if (qName.equals("PpmItemId"))
        {
		    // Each simple field from here down follows one pattern: clear the buffer and start
		    // collecting here, and endElement stores the text on mCurrentAsset.
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("LastMeterCount"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("LastMeterDate"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("Latitude"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("Longitude"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if(qName.equals("Altitude"))
	    {
	        mBuffer.setLength(0);
	        mIsBuffering = true;
	    }
		else if (qName.equals("Tag"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("ItemType"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("InventoryLocation"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("TrackingId"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel1"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel2"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel3"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel4"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel5"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel6"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel7"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel8"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel9"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel10"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel11"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel12"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel13"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel14"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel15"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfoLabel16"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo1"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo2"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo3"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo4"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo5"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo6"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo7"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo8"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo9"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo10"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo11"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo12"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo13"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo14"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo15"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("AssetInfo16"))
        {
		    mBuffer.setLength(0);
            mIsBuffering = true;
		}
		else if (qName.equals("Value"))
		{
			// Value both buffers its text and opens a new Info entry. The Type attribute must be
			// an integer string, or Integer.parseInt throws.
			mBuffer.setLength(0);
            mIsBuffering = true;
			mCurrentAssetInfo = new Info() ;
			mCurrentAssetInfo.setName(atts.getValue("Name")) ;
			mCurrentAssetInfo.setType(Integer.parseInt(atts.getValue("Type"))) ;
		}
        else if (localName.equals("Attachment"))
        {
            mBuffer.setLength(0);
            mIsBuffering = true;
            // The file name arrives as the element text; the attachment type is derived from it
            // when the element ends.
            mCurrentAttachment = new AssetAttachment() ;
        }
		
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
        if (localName.equals("ErrorCode"))
        {
            // Text is trimmed, so " 3 " gives 3, while non-numeric text throws
            // NumberFormatException. Buffering stays on after the error elements, but the next
            // buffered start clears whatever stray text was collected in between.
            mErrorCode = Integer.parseInt(mBuffer.toString().trim()) ;
        }
        else if (localName.equals("ErrorMessage"))
        {
            mErrorMessage = mBuffer.toString().trim();
        }
		else if (qName.equals("Asset"))
		{
			// Both lists are attached only at the end tag, after all Value and Attachment children
			// have been added to them.
			mCurrentAsset.setInfo(mAssetInfoList); 
			mCurrentAsset.setAttachments(mAttachmentList);
			mAssetListToStore.add(mCurrentAsset) ;
			// For example, with filter U1 an asset inside a Unit with sCode U2 goes into the
			// stored list only. With an empty filter it goes into both lists.
			if (mUnitCodeFilter.equals("") || mUnitCodeFilter.equals(mUnitCode))
				mAssetListToReturn.add(mCurrentAsset) ;
		}
		else if (qName.equals("PpmItemId"))
        {
            mIsBuffering = false;
            // The text is parsed without trimming, so it must be digits only; surrounding
            // whitespace such as " 42" makes Long.parseLong throw.
            mCurrentAsset.setPPMItemId(Long.parseLong(mBuffer.toString()));
        }
		else if (qName.equals("LastMeterCount"))
        {
            mIsBuffering = false;
            // Same untrimmed rule as PpmItemId: the text must be a bare integer for
            // Integer.parseInt.
            mCurrentAsset.setCurrentMeterCount(Integer.parseInt(mBuffer.toString()));
        }
		else if (qName.equals("LastMeterDate"))
        {
            mIsBuffering = false;
         
            String asOfDate = mBuffer.toString();
            // Blank text leaves the date unset. Otherwise the untrimmed text goes to the shared
            // format, and a ParseException is only logged, so parsing continues without a date.
            if (!asOfDate.trim().equals(""))
            {
                try
                {
                    mCurrentAsset.setDateAsOf(Common.DateTimeWithSecondsFormat.parse(asOfDate));
                }
                catch (ParseException e)
                {
                    Log.e("AssetListHandler", "Error", e);
                }
            }
        }
		else if (qName.equals("Latitude"))
        {
            mIsBuffering = false;
            String latStr = mBuffer.toString();
            // The text is parsed only when Common.isEmpty and Common.isNumeric accept it;
            // otherwise the latitude is left unset rather than parsed.
            if(!Common.isEmpty(latStr)&&Common.isNumeric(latStr))
                    mCurrentAsset.setCurrentLatitude(Float.parseFloat(latStr));
                
        }
		else if (qName.equals("Longitude"))
        {
            mIsBuffering = false;
            String longStr = mBuffer.toString();
            // Same guard as Latitude, applied to the longitude.
            if(!Common.isEmpty(longStr)&&Common.isNumeric(longStr))
                    mCurrentAsset.setCurrentLongitude(Float.parseFloat(longStr));
        }
		else if (qName.equals("Altitude"))
		{
		    mIsBuffering = false;
		    String alt = mBuffer.toString();
		    // Same guard again, for the altitude.
		    if(!Common.isEmpty(alt)&&Common.isNumeric(alt))
		        mCurrentAsset.setCurrentAltitude(Float.parseFloat(alt));
		    
		}
		else if (qName.equals("Tag"))
        {
            mIsBuffering = false;
            // Stored raw, with no trimming, as are the other text fields that follow.
            mCurrentAsset.setTagOrig(mBuffer.toString());
        }
		else if (qName.equals("ItemType"))
        {
            mIsBuffering = false;
            mCurrentAsset.setItemType(mBuffer.toString());
        }
		else if (qName.equals("InventoryLocation"))
        {
            mIsBuffering = false;
            mCurrentAsset.setInventoryLocation(mBuffer.toString());
        }
		else if (qName.equals("TrackingId"))
        {
            mIsBuffering = false;
            mCurrentAsset.setTrackingId((mBuffer.toString()));
        }
		else if (qName.equals("AssetInfoLabel1"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel1(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel2"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel2(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel3"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel3(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel4"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel4(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel5"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel5(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel6"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel6(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel7"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel7(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel8"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel8(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel9"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel9(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel10"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel10(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel11"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel11(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel12"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel12(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel13"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel13(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel14"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel14(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel15"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel15(mBuffer.toString());
        }
		else if (qName.equals("AssetInfoLabel16"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfoLabel16(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo1"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo1(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo2"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo2(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo3"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo3(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo4"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo4(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo5"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo5(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo6"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo6(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo7"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo7(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo8"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo8(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo9"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo9(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo10"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo10(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo11"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo11(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo12"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo12(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo13"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo13(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo14"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo14(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo15"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo15(mBuffer.toString());
        }
		else if (qName.equals("AssetInfo16"))
        {
            mIsBuffering = false;
            mCurrentAsset.setAssetInfo16(mBuffer.toString());
        }
		else if (qName.equals("Value"))
        {
            mIsBuffering = false;
			// The Info got its name and type at the start tag. It joins the current asset's list
			// only here, once its value text is complete.
			mCurrentAssetInfo.setValue(mBuffer.toString());
			mAssetInfoList.add(mCurrentAssetInfo) ;
        }
        else if (localName.equals("Attachment"))
        {
            mIsBuffering = false;
            mCurrentAttachment.setFileName(mBuffer.toString());
            // The suffix test ignores case and needs no dot, so REPORT.PDF gives PDF and
            // photo.Jpeg gives Image. Any other ending leaves the type unset, but the attachment
            // is still added.
            if (mCurrentAttachment.getFileName().toLowerCase().endsWith("pdf"))
                mCurrentAttachment.setType(Common.AttachmentType.PDF.toString()) ;
            else if (mCurrentAttachment.getFileName().toLowerCase().endsWith("jpg") || mCurrentAttachment.getFileName().toLowerCase().endsWith("jpeg"))
                mCurrentAttachment.setType(Common.AttachmentType.Image.toString());
            mAttachmentList.add(mCurrentAttachment) ;
        }
		
	}   

    @Override
    public void characters(char[] ch, int start, int length) {
        // If you are buffering, then append to the buffer
        if (mIsBuffering) {
            // SAX may split one element's text over several calls, so each chunk is appended
            // rather than assigned.
            mBuffer.append(ch, start, length);
        }
    }

}
