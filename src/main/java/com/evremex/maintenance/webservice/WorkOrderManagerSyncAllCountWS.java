/*
 * Sends the device's work-order list to the "workorders/count" endpoint and reads back how many
 * work orders the server would update and how many it would remove. The constructor only stores
 * the caller's no-op and sync lists and zeroes both counts. setPostValues adds the request type,
 * the day window and the work-order XML, which getWorkOrderList builds. When the reply arrives,
 * parse feeds it to an inner SAX handler. That handler writes the error code and message straight
 * into the service's fields and keeps the two counts itself. parse copies the counts out only when
 * the error code allows it.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WorkOrderManagerSyncAllCountWS extends BaseWebService {
	/**
	 * Passed to SaveExceptionToLog when parse catches an exception.
	 */
	private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderManagerSyncAllWS";
	private ArrayList<WorkOrderCountBaseHeader> mUpdateList;
	private Hashtable<Long, WorkOrderSyncCountHeader> mSyncHash;
	private ArrayList<WorkOrderSyncCountHeader> mSyncList;
	private ArrayList<WorkOrderCountBaseHeader> mNoOpList;
	
	private int mRemoveCount;
	private int mUpdateCount;

	/**
	 * Pairs a local row id with a work-order code; only the code goes into the request XML.
	 */
	public static class WorkOrderCountBaseHeader {
		private long mId;
		private long mCode;
		
		public WorkOrderCountBaseHeader(long id, long code) {
			mId = id;
			mCode = code;
		}
		
		public long getId() { return mId; }
		public long getCode() { return mCode; } 

		/**
		 * The long is formatted with %s, which still gives plain decimal digits, e.g. code 42
		 * becomes <WorkOrder Code="42" />.
		 */
		String toXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<WorkOrder ");
			builder.append(String.format(Locale.US, "Code=\"%s\" />", mCode));
			return builder.toString();
		}
	}
	
	/**
	 * Adds the MD5 sum that the device holds for a work order, so it can be sent with the code.
	 */
	public static class WorkOrderSyncCountHeader extends WorkOrderCountBaseHeader {
		private String mMD5Sum;
		
		public WorkOrderSyncCountHeader(long id, long code, String md5Sum) {
			super(id, code);
			mMD5Sum = md5Sum;
		}
		
		public String getMD5Sum() { return mMD5Sum; }
		
		/**
		 * The md5sum attribute comes before Code, e.g. sum "ab" and code 7 give <WorkOrder
		 * md5sum="ab" Code="7" />; a null sum is written as the text null.
		 */
		@Override
		String toXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<WorkOrder ");
			builder.append(String.format(Locale.US, "md5sum=\"%s\" ", mMD5Sum));
			builder.append(String.format(Locale.US, "Code=\"%d\" />", getCode()));
			return builder.toString();
		}
	}
	
	/**
	 * The lists are stored by reference and only read when the XML is built, so later changes to
	 * them by the caller are still sent. Both counts start at zero and stay zero unless parse
	 * accepts a reply.
	 */
	public WorkOrderManagerSyncAllCountWS(Context context, ArrayList<WorkOrderCountBaseHeader> noOpList, ArrayList<WorkOrderSyncCountHeader> syncList) {
		super(context);
		
		mNoOpList = noOpList;
		mSyncList = syncList;
		
		mRemoveCount = 0;
		mUpdateCount = 0;
		mUpdateList = new ArrayList<WorkOrderCountBaseHeader>();
	}
	
	
	/**
	 * The base values go in first, then this request's own fields. DaysOld defaults to 30 and
	 * Base64Updates to false. When encoding is on, the XML is turned into bytes with the platform
	 * default charset before it is Base64-encoded.
	 */
	@Override
	protected void setPostValues() throws Exception {
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderManagerSyncAllCount.toString());

		SecurePreferences prefs = new SecurePreferences(mContext);
		int daysOld = prefs.getInt("DaysOld", 30);
		mParams.put("daysOld", String.format(Locale.US, "%d", daysOld));

		if (prefs.getBoolean("Base64Updates", false)) {
			String encodedXmlString = Base64.encodeToString(getWorkOrderList().getBytes(), Base64.DEFAULT);
			mParams.put("XmlString", encodedXmlString);
		} else mParams.put("XmlString", getWorkOrderList());
	}
	
	/**
	 * mSyncHash is rebuilt on every call and keyed by code, so for a duplicate code the later
	 * header wins in the map while both still appear in the XML. No-op entries come before sync
	 * entries. With two empty lists the result is just the XML header and an empty WorkOrders
	 * element.
	 */
	private String getWorkOrderList() throws Exception {
		mSyncHash = new Hashtable<Long, WorkOrderSyncCountHeader>();
		
		StringBuilder builder = new StringBuilder();
		builder.append(Common.XML_HEADER);
		builder.append("<WorkOrders>");
		
		for (WorkOrderCountBaseHeader header : mNoOpList) {
			builder.append(header.toXml());
		}
		
		for (WorkOrderSyncCountHeader header : mSyncList) {
			mSyncHash.put(header.getCode(), header);
			builder.append(header.toXml());
		}
		
		builder.append("</WorkOrders>");
		return builder.toString();
	}

	
	public ArrayList<WorkOrderCountBaseHeader> getUpdateHeaders() { return mUpdateList; }
	public int getRemoveCount() { return mRemoveCount; }
	public int getUpdateCount() { return mUpdateCount; }
	
	
	/**
	 * Calls the base overload that takes a value, with 120000.
	 */
	@Override
	public void sendWebServiceQuery() {
		super.sendWebServiceQuery(120000);
	}


	@Override
	protected void parse(InputStream xmlFile) {
		try {
			SAXParserFactory spFactory = SAXParserFactory.newInstance();
			SAXParser sp = spFactory.newSAXParser();
			XMLReader parser = sp.getXMLReader();

			WorkOrderSyncAllCountHandler woHandler = new WorkOrderSyncAllCountHandler();
			parser.setContentHandler(woHandler);

			parser.parse(new InputSource(xmlFile));
			// Counts are copied only for Ok or InvalidWorkOrderInformation, so any other code
			// leaves them at their earlier values. If the parse throws, it never reaches this
			// check; the catch then logs the exception and sets ApplicationError, using the
			// exception's message.
			if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index() || mErrorCode == Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()) {
				mRemoveCount = woHandler.getRemoveCount();
				mUpdateCount = woHandler.getUpdateCount();
			}
		} catch (Exception ex) {
			Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = ex.getMessage();
		}		
	}


	@Override
	protected String webAPI() {
		return "workorders/count";
	}

	
	/**
	 * Keeps only the text of ErrorCode, ErrorMessage, Update and Remove; other elements pass
	 * through to DefaultHandler.
	 */
	private class WorkOrderSyncAllCountHandler extends DefaultHandler {
		protected StringBuffer mBuffer;
		protected boolean mIsBuffering = false;
		private int mRemove = 0;
		private int mUpdate = 0;
		
		public WorkOrderSyncAllCountHandler() { }
		
		
		public int getRemoveCount() { return mRemove; }
		public int getUpdateCount() { return mUpdate; }
		
		
		/**
		 * Each recognised element gets a fresh buffer, so text from an earlier element cannot leak
		 * into it.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("ErrorCode")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else if (localName.equals("ErrorMessage")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else if (localName.equals("Update")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else if (localName.equals("Remove")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else super.startElement(uri, localName, qName, atts);
		}


		/**
		 * Buffering stops at every closing tag. Text that Integer.parseInt cannot read, such as
		 * padded " 3", throws NumberFormatException, which leaves parser.parse and is caught in
		 * parse.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			mIsBuffering = false;

			if (localName.equals("ErrorCode")) mErrorCode = Integer.parseInt(mBuffer.toString());
			else if(localName.equals("ErrorMessage")) mErrorMessage = mBuffer.toString();
			else if(localName.equals("Update")) mUpdate = Integer.parseInt(mBuffer.toString());
			else if(localName.equals("Remove")) mRemove = Integer.parseInt(mBuffer.toString());
			else super.endElement(uri, localName, qName);
		}

		
		/**
		 * SAX can deliver one text node in several chunks, so the text is appended, not assigned.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (mIsBuffering) mBuffer.append(ch, start, length);
		}
	}
}
