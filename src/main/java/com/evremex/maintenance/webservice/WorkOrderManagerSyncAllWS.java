/*
 * Sends the device's work-order list to "workorders/syncall" and applies the operations the server
 * sends back. setPostValues builds the request XML through getWorkOrderList, and that same call
 * fills mSyncHash, a map from code to sync header. The inner handler reads mSyncHash, so the
 * request must be built before the reply is parsed. For each Remove operation the handler collects
 * the local id. For each Update operation it adds a header to mUpdateList, which callers read
 * through getUpdateHeaders. After a parse with an accepted error code, parse deletes the collected
 * ids from the work-order header table through the ContentResolver.
 */
package com.evremex.maintenance.webservice;

import android.content.Context;
import android.util.Base64;

import com.evremex.maintenance.dataclasses.WorkOrderOperation;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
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

public class WorkOrderManagerSyncAllWS extends BaseWebService {
	private static final String LOG_TAG = "com.evremex.maintenance.webservice.WorkOrderManagerSyncAllWS";
	/**
	 * Filled during parsing with one header for each Update operation.
	 */
	private ArrayList<WorkOrderBaseHeader> mUpdateList;
	/**
	 * Maps a code to its sync header. getWorkOrderList builds it and the handler uses it to turn
	 * codes from the server back into local ids.
	 */
	private Hashtable<Long, WorkOrderSyncHeader> mSyncHash;
	private ArrayList<WorkOrderSyncHeader> mSyncList;
	private ArrayList<WorkOrderBaseHeader> mNoOpList;
	
	/**
	 * Pairs a local row id with a code; it is also used for Update results whose code is not in
	 * the sync list, with id 0.
	 */
	public static class WorkOrderBaseHeader {
		private long mId;
		private long mCode;
		
		public WorkOrderBaseHeader(long id, long code) {
			mId = id;
			mCode = code;
		}
		
		public long getId() { return mId; }
		public long getCode() { return mCode; } 

		/**
		 * The code is formatted with %s, which gives decimal digits, e.g. <WorkOrder Code="42" />.
		 */
		String toXml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<WorkOrder ");
			builder.append(String.format(Locale.US, "Code=\"%s\" />", mCode));
			return builder.toString();
		}
	}
	
	/**
	 * Adds the MD5 sum the device holds, which is sent next to the code.
	 */
	public static class WorkOrderSyncHeader extends WorkOrderBaseHeader {
		private String mMD5Sum;
		
		public WorkOrderSyncHeader(long id, long code, String md5Sum) {
			super(id, code);
			mMD5Sum = md5Sum;
		}
		
		public String getMD5Sum() { return mMD5Sum; }
		
		/**
		 * Writes md5sum first and then Code, e.g. <WorkOrder md5sum="ab" Code="7" />.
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
	 * Stores the caller's lists by reference; mSyncHash stays null until getWorkOrderList runs.
	 */
	public WorkOrderManagerSyncAllWS(Context context, ArrayList<WorkOrderBaseHeader> noOpList, ArrayList<WorkOrderSyncHeader> syncList) {
		super(context);
		
		mNoOpList = noOpList;
		mSyncList = syncList;
		mUpdateList = new ArrayList<WorkOrderBaseHeader>();
	}
	
	
	/**
	 * Adds the request type, DaysOld (default 30) and the XML. The XML is Base64-encoded only when
	 * Base64Updates is true (default false).
	 */
	@Override
	protected void setPostValues() throws Exception {
		super.setPostValues();
		
		mParams.put("requestType", Common.RequestTypeEnum.WorkOrderManagerSyncAll.toString());

		SecurePreferences prefs = new SecurePreferences(mContext);
		int daysOld = prefs.getInt("DaysOld", 30);
		mParams.put("daysOld", String.format(Locale.US, "%d", daysOld));
		
		if (prefs.getBoolean("Base64Updates", false)) {
			String encodedXmlString = Base64.encodeToString(getWorkOrderList().getBytes(), Base64.DEFAULT);
			mParams.put("XmlString", encodedXmlString);
		} else mParams.put("XmlString", getWorkOrderList());
	}
	
	/**
	 * Rebuilds mSyncHash on each call; for duplicate codes the last sync header wins in the map.
	 * No-op headers are written first, and only sync headers go into the map.
	 */
	private String getWorkOrderList() throws Exception {
		mSyncHash = new Hashtable<Long, WorkOrderSyncHeader>();
		
		StringBuilder builder = new StringBuilder();
		builder.append(Common.XML_HEADER);
		builder.append("<WorkOrders>");
		
		for (WorkOrderBaseHeader header : mNoOpList) {
			builder.append(header.toXml());
		}
		
		for (WorkOrderSyncHeader header : mSyncList) {
			mSyncHash.put(header.getCode(), header);
			builder.append(header.toXml());
		}
		
		builder.append("</WorkOrders>");
		return builder.toString();
	}

	
	/**
	 * Returns the live list, not a copy. An entry with id 0 means the server sent an Update for a
	 * code that was not in the sync list.
	 */
	public ArrayList<WorkOrderBaseHeader> getUpdateHeaders() { return mUpdateList; }
	
	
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

			WorkOrderSyncAllHandler woHandler = new WorkOrderSyncAllHandler(mContext);
			parser.setContentHandler(woHandler);

			parser.parse(new InputSource(xmlFile));
			// The rows are deleted only after the whole reply has parsed. An exception at any
			// point therefore deletes nothing and turns into ApplicationError in the catch below.
			// With no Remove operations, no delete call is made.
			if (mErrorCode == Common.ResponseErrorCodeEnum.Ok.index() || mErrorCode == Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()) {
				ArrayList<Long> removeIds = woHandler.getRemoveIdList();
				if (removeIds.size() > 0) {
					// The clause is built over the _id column from the local ids gathered by the
					// handler, so no selection arguments are passed.
					String updateClause = SQLiteUtils.getIDListClause("_id", true, removeIds, false);
					mContext.getContentResolver().delete(ManagerUris.CONTENT_WOHEADER_URI, updateClause, null);
				}
			}
		} catch (Exception ex) {
			Common.SaveExceptionToLog(mContext, ex, LOG_TAG);
			mErrorCode = Common.ResponseErrorCodeEnum.ApplicationError.index();
			mErrorMessage = ex.getMessage();
		}		
	}


	@Override
	protected String webAPI() {
		return "workorders/syncall";
	}

	
	/**
	 * Builds one WorkOrderOperation for each Operation element from its OperationType and
	 * WorkOrderID children, then acts on it when the Operation element closes.
	 */
	private class WorkOrderSyncAllHandler extends DefaultHandler {
		protected Context mContext;
		protected StringBuffer mBuffer;
		protected boolean mIsBuffering;
		
		private WorkOrderOperation mCurrentOperation;
		private ArrayList<Long> mRemoveIds;
		
		public ArrayList<Long> getRemoveIdList() { return mRemoveIds; }
		
		public WorkOrderSyncAllHandler(Context context) {
			mContext = context;
			mIsBuffering = false;
			mRemoveIds = new ArrayList<Long>();
		}
		
		
		/**
		 * Operation only creates the holder object and does not buffer text; its children each
		 * start a fresh buffer.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("ErrorCode")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else if (localName.equals("ErrorMessage")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else if (localName.equals("Operation")) {
				mCurrentOperation = new WorkOrderOperation(mContext);
			} else if (localName.equals("OperationType")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else if (localName.equals("WorkOrderID")) {
				mBuffer = new StringBuffer();
				mIsBuffering = true;
			} else super.startElement(uri, localName, qName, atts);
		}


		/**
		 * Buffering stops at every closing tag, so whitespace between elements is not added to the
		 * last value read.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			mIsBuffering = false;

			if (localName.equals("ErrorCode")) mErrorCode = Integer.parseInt(mBuffer.toString());
			else if(localName.equals("ErrorMessage")) mErrorMessage = mBuffer.toString();
			else if (localName.equals("Operation")) {
				// OperationType and WorkOrderID must both have closed before Operation closes.
				// Enum valueOf throws IllegalArgumentException for a name it does not know, and
				// that ends the parse through the catch in parse.
				Common.OperationTypeEnum operationType = Common.OperationTypeEnum.valueOf(mCurrentOperation.getOperationType());
				if (operationType == Common.OperationTypeEnum.Remove) {
					WorkOrderSyncHeader header = mSyncHash.get(mCurrentOperation.getWorkOrderId());
					long id = header.getId();
					mRemoveIds.add(id);
				} else if (operationType == Common.OperationTypeEnum.Update) {
					// Reuses the sync header when the code is known. Otherwise it adds a new
					// header with id 0, e.g. WorkOrderID 55 with no match gives (0, 55). Types
					// other than Remove and Update add nothing.
					if (mSyncHash.containsKey((Long)mCurrentOperation.getWorkOrderId())) mUpdateList.add(mSyncHash.get((Long)mCurrentOperation.getWorkOrderId()));
					else mUpdateList.add(new WorkOrderBaseHeader(0, mCurrentOperation.getWorkOrderId()));
				}
			} else if (localName.equals("OperationType")) mCurrentOperation.setOperationType(mBuffer.toString());
			else if (localName.equals("WorkOrderID")) mCurrentOperation.setWorkOrderId(Long.parseLong(mBuffer.toString()));
			else super.endElement(uri, localName, qName);
		}

		
		/**
		 * Text may arrive in several chunks, so each chunk is appended to the current buffer.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (mIsBuffering) mBuffer.append(ch, start, length);
		}
	}
}
