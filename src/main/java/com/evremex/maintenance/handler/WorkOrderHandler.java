/*
 * Builds a WorkOrder object graph from a work-order XML document delivered as SAX events:
 * information fields, address, call-center calls, signature, material items, labor time logs,
 * subtasks, attachments and sync result messages. startElement picks which elements carry text,
 * turns on the shared mBuffer, and records the field in mCurrentElement and the section in
 * mCurrentMainNode. characters fills the buffer, and endElement converts that text and writes it
 * into the work order or into the child object being built. A field with OrigValue and NewValue
 * children gets separate original and new values, while a plain field's text becomes its original
 * value. Attachment handling also reads the local attachment table through the content resolver.
 */
package com.evremex.maintenance.handler;

import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.dataclasses.workorder.CallCenterCall;
import com.evremex.maintenance.dataclasses.workorder.Item;
import com.evremex.maintenance.dataclasses.workorder.SubTask;
import com.evremex.maintenance.dataclasses.workorder.SyncResultMessage;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderSignature;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in instance fields across callbacks, so one instance serves one parse at a
 * time, and getWorkOrder is read after the parser returns. A caller may first hand in an existing
 * work order through setWorkOrder or setWorkOrderForPost, so the parsed values are written into
 * that object instead of a new one.
 */
public class WorkOrderHandler extends DefaultHandler {

	private static final String TAG = "WorkOrderHandler";
	
	/**
	 * Used for both content-resolver attachment queries, for the local id lookup after WOId, and
	 * for every exception written to the log.
	 */
	protected Context mContext;
	/**
	 * Holds the text of the element being read. It is emptied when a text-bearing element starts
	 * but not when one ends, so it keeps the last buffered element's text until the next one
	 * starts. The OrigValue/NewValue scheme relies on this: once NewValue has closed, the parent
	 * field's end handler still sees NewValue's text.
	 */
	protected StringBuffer mBuffer = new StringBuffer();
	/**
	 * True only from the start of a text-bearing element until the next end tag of any element,
	 * because endElement clears it first. Text between child elements, such as whitespace between
	 * OrigValue and NewValue or indentation, is therefore never appended.
	 */
	protected boolean mIsBuffering = false;
	
	/**
	 * Either supplied by a setter or created at the WorkOrder start tag; every end handler writes
	 * into it, so a document whose fields come before a WorkOrder start tag needs a work order set
	 * in advance.
	 */
	protected WorkOrder mWorkOrder;
	
	/**
	 * Set by either setter and never cleared in this class. While it is true, each WorkOrder start
	 * tag clears and refills the caller's object instead of replacing it with a new one.
	 */
	private boolean mIsSingleWorkOrderUpdatedByRef = false;
	/**
	 * True only when setWorkOrderForPost received a work order whose code is zero or negative. It
	 * is passed to clearWorkOrder and, while true, the attachment lists parsed from the document
	 * are not assigned to the work order.
	 */
	private boolean mIsNewPost = false;
	/**
	 * Name of the most recently started section: WorkOrder, WorkOrderInformation,
	 * WorkOrderSignature, WorkOrderMaterial, WorkOrderLabor or WorkOrderSubTask. It is not reset
	 * when a section closes, so SyncResult and SyncResultMessage go to whichever of these started
	 * last.
	 */
	private String mCurrentMainNode;
	/**
	 * Created together with the voice list when WorkOrderAttachments starts. The Attachment end
	 * handler and the WorkOrder end handler both add to these lists, so that section must open
	 * before either handler adds an entry.
	 */
	private ArrayList<WorkOrderAttachment> mCurrentImageAttachmentList;
	/**
	 * Created when CallCenterLog starts and handed to the work order when it ends; calls are
	 * appended as each CallCenterLogDetail closes.
	 */
	private ArrayList<CallCenterCall> mCurrentCallList;
	/**
	 * Created at each CallCenterLogDetail start and filled by CallCenterLogId and LoginTime before
	 * being appended.
	 */
	private CallCenterCall mCurrentCall;
	private ArrayList<WorkOrderAttachment> mCurrentVoiceAttachmentList;
	/**
	 * Created at each Signature start and kept after it ends. WorkOrderSignature's end assigns
	 * whatever this holds, so a section with no Signature child assigns an earlier signature or
	 * null.
	 */
	private WorkOrderSignature mCurrentSignature;
	/**
	 * The item, time log and subtask list/current pairs follow one pattern: the section start
	 * creates the list, the child start creates the current object, field end tags fill it, and
	 * the child's end adds it to the list only if the matching isValid check passes.
	 */
	private ArrayList<Item> mCurrentItemList;
	private Item mCurrentItem;
	private ArrayList<TimeLog> mCurrentTimeLogList;
	private TimeLog mCurrentTimeLog;
	private ArrayList<SubTask> mCurrentSubTaskList;
	private SubTask mCurrentSubTask;
	/**
	 * Recreated at every SyncResultMessage start. Each element ending in Err adds one message, and
	 * the whole list is attached to a target chosen by mCurrentMainNode when SyncResultMessage
	 * ends.
	 */
	private ArrayList<SyncResultMessage> mCurrentSyncResultMessageList;
	/**
	 * Created at the start of each Err element and given its value and appended at that element's
	 * end.
	 */
	private SyncResultMessage mCurrentSyncResultMessage;
	/**
	 * Name of the last field element that joined the OrigValue/NewValue scheme. The OrigValue and
	 * NewValue end handlers use it to choose a setter. It is never cleared by an end tag, so it
	 * names the latest such field until another starts.
	 */
	private String mCurrentElement;
	/**
	 * Reset to false by each field that joins the scheme and set to true by OrigValue. When the
	 * field's own end tag finds it true, the field's direct text is skipped because OrigValue
	 * already stored the original. Example: Status holding OrigValue Open and NewValue Done stores
	 * Open as original and Done as new, while Status with plain text Open stores Open as original
	 * only.
	 */
	private boolean mEdited;
	
	/**
	 * The context is kept for the whole parse, because attachment queries and logging use it
	 * inside the SAX callbacks.
	 */
	public WorkOrderHandler(Context context){
		mContext = context;
	}
	
	/**
	 * Returns null when neither a setter nor a WorkOrder start tag supplied a work order. After a
	 * parse in which a local row matched the WOId, the WorkOrder end handler has already reset the
	 * id to 0.
	 */
	public WorkOrder getWorkOrder(){
		return mWorkOrder;
	}
	
	/**
	 * The parse refills this object in place, and clearWorkOrder(false) runs when the WorkOrder
	 * start tag arrives. Parsed attachment lists are assigned as usual.
	 */
	public void setWorkOrder(WorkOrder workOrder){
		mWorkOrder = workOrder;
		mIsSingleWorkOrderUpdatedByRef = true;
		mIsNewPost = false;
	}
	
	/**
	 * A work order code of 0 or less marks a new post. For example, code 0 gives mIsNewPost true
	 * and code 42 gives false. The argument must not be null, since its code is read at once.
	 */
	public void setWorkOrderForPost(WorkOrder workOrder){
		mWorkOrder = workOrder;
		mIsSingleWorkOrderUpdatedByRef = true;
		mIsNewPost = mWorkOrder.getWorkOrderCode()<=0;
	}
	
	/**
	 * Dispatches on localName alone, so qName and namespaces play no part and unknown elements do
	 * nothing. Text-bearing elements empty mBuffer and start buffering, and fields in the
	 * OrigValue/NewValue scheme also record their name and reset mEdited. Container elements
	 * create fresh lists or child objects. Attribute data such as GUIDs, ids and disabled flags is
	 * read here because attributes are only available on the start event.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("WorkOrder")){
			// clearWorkOrder receives the new-post flag. Without the by-reference flag, a fresh
			// WorkOrder replaces whatever mWorkOrder held before.
			if (mIsSingleWorkOrderUpdatedByRef) mWorkOrder.clearWorkOrder(mIsNewPost);
			else mWorkOrder = new WorkOrder();
			mCurrentMainNode = "WorkOrder";
			// getValue returns null for an absent attribute, so a missing md5sum or GUID is stored
			// as null.
			mWorkOrder.setMD5Sum(attributes.getValue("md5sum"));
			mWorkOrder.setUUID(attributes.getValue("GUID"));
			// Compared with the enum constants' toString text. Exactly None or Partial select
			// those values, and any other text, a different letter case, or an absent attribute
			// all give Full.
			String editableType = attributes.getValue("IsEditable");
			if (editableType != null){
				if (editableType.equals(Common.EditableTypeEnum.None.toString())) mWorkOrder.setEditableType(Common.EditableTypeEnum.None);
				else if (editableType.equals(Common.EditableTypeEnum.Partial.toString())) mWorkOrder.setEditableType(Common.EditableTypeEnum.Partial);
				else mWorkOrder.setEditableType(Common.EditableTypeEnum.Full);
			}else mWorkOrder.setEditableType(Common.EditableTypeEnum.Full);
		}else if (localName.equals("SyncStatus")){
			// Elements handled only by these two lines are plain text fields. endElement reads
			// them without the original/new split, and they do not change mCurrentElement.
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("SyncResult")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("WOId")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("HeaderWOId")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("Completed")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("CallDate")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("ScheduleDate")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("CompletedDate")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("Attachment")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("WorkOrderInformation")){
			// Carries no text of its own; it only switches the section used to route SyncResult
			// and SyncResultMessage.
			mCurrentMainNode = "WorkOrderInformation";
		}else if (localName.equals("TemplateCode")){
			// Resetting mEdited for each field keeps an earlier field's OrigValue from suppressing
			// this field's plain text.
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false; 
		}else if (localName.equals("PropertyCode")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
			// The flag becomes true only for the text yes in any letter case, and any other value
			// sets it false. An absent attribute leaves the flag unchanged. Category, SubCategory,
			// Vendor and Status read the same attribute the same way.
			String isDisabledStr = attributes.getValue("IsDisabled");
			if (isDisabledStr != null) mWorkOrder.getWorkOrderInformation().setIsPropertyDisabled(isDisabledStr.equalsIgnoreCase("yes")); 
		}else if (localName.equals("BuildingCode")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Unit")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Address1")){
			// Address parts do not record mCurrentElement, so an OrigValue placed inside one would
			// be routed to whichever field was recorded last.
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("Address2")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("Address3")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("Address4")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("City")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("State")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("ZipCode")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("Country")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("OccupantName")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Asset")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("BillTo")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Vendor")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
			String isDisabledStr = attributes.getValue("IsDisabled");
			if (isDisabledStr != null) mWorkOrder.getWorkOrderInformation().setIsVendorDisabled(isDisabledStr.equalsIgnoreCase("yes"));
		}else if (localName.equals("Priority")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Category")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
			String isDisabledStr = attributes.getValue("IsDisabled");
			if (isDisabledStr != null) mWorkOrder.getWorkOrderInformation().setIsCategoryDisabled(isDisabledStr.equalsIgnoreCase("yes"));
		}else if (localName.equals("SubCategory")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
			String isDisabledStr = attributes.getValue("IsDisabled");
			if (isDisabledStr != null) mWorkOrder.getWorkOrderInformation().setIsSubcategoryDisabled(isDisabledStr.equalsIgnoreCase("yes"));
		}else if (localName.equals("Contact")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ContactInfo")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ContactEmail")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("BriefDesc")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ProblemDesc")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("TenantResponsible")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("TechnicianNotes")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("MaintenanceNotes")){
			// MaintenanceNotes and PriorityNotes record mCurrentElement but leave mEdited as it
			// was. Their end handlers store the text unconditionally as a single value with no
			// original/new split, and neither OrigValue nor NewValue has a branch for them.
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("PriorityNotes")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("OKToEnter")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("AccessNotes")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Status")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
			String isDisabledStr = attributes.getValue("IsDisabled");
			if (isDisabledStr != null) mWorkOrder.getWorkOrderInformation().setIsStatusDisabled(isDisabledStr.equalsIgnoreCase("yes"));
		}else if (localName.equals("Reason")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined0")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined1")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined2")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined3")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined4")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined5")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("UserDefined6")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("DueDate")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("GMTStatus")){
			// GMTStatus is recorded in mCurrentElement, but no OrigValue or NewValue branch names
			// it, and mEdited is left untouched. Its end handler always parses the text.
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("WorkOrderAttachments")){
			// Both lists are recreated on each start, so a later WorkOrderAttachments section
			// starts empty, and the work-order end scan adds to the newest pair.
			mCurrentImageAttachmentList = new ArrayList<WorkOrderAttachment>();
			mCurrentVoiceAttachmentList = new ArrayList<WorkOrderAttachment>();
		}else if (localName.equals("CallCenterLog")){
			mCurrentCallList = new ArrayList<CallCenterCall>();
		}else if (localName.equals("CallCenterLogDetail")){
			// No attributes are read for a call; its id and login time come from the child
			// elements below.
			mCurrentCall = new CallCenterCall();
		}else if (localName.equals("CallCenterLogId")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("LoginTime")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("WorkOrderSignature")){
			mCurrentMainNode = "WorkOrderSignature";
		}else if (localName.equals("Signature")){
			mCurrentSignature = new WorkOrderSignature();
			// Long.parseLong throws NumberFormatException for a non-numeric ID, and that escapes
			// the parse. Without an ID the code stays at the WorkOrderSignature default, which the
			// Signature end handler then uses to set the synced flag.
			if (attributes.getValue("ID")!=null) mCurrentSignature.setSignatureCode(Long.parseLong(attributes.getValue("ID")));
		}else if (localName.equals("SignerName")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("DateSigned")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("WorkOrderMaterial")){
			mCurrentMainNode = "WorkOrderMaterial";
			// The list is replaced at each section start. Items are added when each Item closes,
			// and the list is handed to the work order's material section when WorkOrderMaterial
			// ends.
			mCurrentItemList = new ArrayList<Item>();
		}else if (localName.equals("Item")){
			mCurrentItem = new Item();
			// The ID attribute becomes the item's detail id, which isValidMaterial later requires
			// to be non-zero. A non-numeric ID throws out of the parse.
			if (attributes.getValue("ID")!=null) mCurrentItem.setWODetailId(Long.parseLong(attributes.getValue("ID")));
			// IsUpdated and IsDeleted are kept as the raw attribute text, with no conversion to a
			// boolean here.
			if (attributes.getValue("IsUpdated")!=null) mCurrentItem.setIsUpdated(attributes.getValue("IsUpdated"));
			if (attributes.getValue("IsDeleted")!=null) mCurrentItem.setIsDeleted(attributes.getValue("IsDeleted"));
			mCurrentItem.setUUID(attributes.getValue("GUID"));
		}else if (localName.equals("ItemTypeCode")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("InvLocationCode")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ItemTypeDesc")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("Quantity")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("WorkOrderLabor")){
			mCurrentMainNode = "WorkOrderLabor";
			mCurrentTimeLogList = new ArrayList<TimeLog>();
		}else if (localName.equals("TimeLog")){
			// Time logs take their detail id from the WODetailId child element, not from an
			// attribute as items do.
			mCurrentTimeLog = new TimeLog();
			if (attributes.getValue("IsUpdated")!=null) mCurrentTimeLog.setIsUpdated(attributes.getValue("IsUpdated"));
			if (attributes.getValue("IsDeleted")!=null) mCurrentTimeLog.setIsDeleted(attributes.getValue("IsDeleted"));
			mCurrentTimeLog.setUUID(attributes.getValue("GUID"));
		}else if (localName.equals("EmployeeId")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("EmployeeCode")){
			mIsBuffering = true;
			// A new, empty buffer object replaces the old one instead of truncating it; the
			// collected text is the same. EmployeeCode does not join the OrigValue/NewValue
			// scheme.
			mBuffer = new StringBuffer();
		}else if (localName.equals("ScheduledStartDate")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ScheduledStartTime")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ScheduledFinishDate")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ScheduledFinishTime")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ActStartDate")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ActStartTime")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ActFinishDate")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("ActFinishTime")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("WODetailId")){
			// Its end handler writes to mCurrentTimeLog, so this element is read as part of a
			// TimeLog.
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("WorkOrderSubTask")){
			mCurrentMainNode = "WorkOrderSubTask";
			mCurrentSubTaskList = new ArrayList<SubTask>();
		}else if (localName.equals("SubTask")){
			// Subtasks have no attributes read. Their work order code comes from SubTaskWOId,
			// which isValidSubTask checks.
			mCurrentSubTask = new SubTask();
		}else if (localName.equals("SubTaskWOId")){
			// SubTaskWOId records mCurrentElement, but OrigValue and NewValue have no branch for
			// it, so only its plain text is used.
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskBriefDesc")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskTechNotes")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskStatus")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskGMTStatus")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("SubTaskPriority")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskCategory")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskSubCategory")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskProblemDesc")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("SubTaskAccessNotes")){
			mCurrentElement = localName;
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = false;
		}else if (localName.equals("OrigValue")){
			// OrigValue marks the enclosing field as edited so that the field's own end tag skips
			// its plain-text path. NewValue leaves mEdited alone, which is why Orig must come
			// first for the skip to take effect.
			mIsBuffering = true;
			mBuffer.setLength(0);
			mEdited = true;
		}else if (localName.equals("NewValue")){
			mIsBuffering = true;
			mBuffer.setLength(0);
		}else if (localName.equals("SyncResultMessage")){
			// A fresh list for each block of sync messages, so messages from one section are not
			// mixed into another's.
			mCurrentSyncResultMessageList = new ArrayList<SyncResultMessage>();
		}else if (localName.equals("WorkOrderInformationErr")){
			// Each element ending in Err in this chain has this shape: a new message whose
			// IsEdited defaults to the text No when the attribute is absent, a node name equal to
			// the element name, and buffered text that endElement stores as the node value.
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("WorkOrderInformationErr");
		}else if (localName.equals("TemplateCodeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("TemplateCodeErr");
		}else if (localName.equals("PropertyCodeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("PropertyCodeErr");
		}else if (localName.equals("BuildingCodeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("BuildingCodeErr");
		}else if (localName.equals("UnitErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UnitErr");
		}else if (localName.equals("AssetErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("AssetErr");
		}else if (localName.equals("BillToErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("BillToErr");
		}else if (localName.equals("VendorErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("VendorErr");
		}else if (localName.equals("PriorityErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("PriorityErr");
		}else if (localName.equals("CategoryErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("CategoryErr");
		}else if (localName.equals("SubCategoryErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("SubCategoryErr");
		}else if (localName.equals("CallerNameErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("CallerNameErr");
		}else if (localName.equals("CallerPhoneErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("CallerPhoneErr");
		}else if (localName.equals("CallerEmailErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("CallerEmailErr");
		}else if (localName.equals("OkToEnterErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("OkToEnterErr");
		}else if (localName.equals("AccessNotesErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("AccessNotesErr");
		}else if (localName.equals("BriefDescErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("BriefDescErr");
		}else if (localName.equals("ProblemDescErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ProblemDescErr");
		}else if (localName.equals("TechnicianNotesErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("TechnicianNotesErr");
		}else if (localName.equals("StatusErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("StatusErr");
		}else if (localName.equals("ReasonErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ReasonErr");
		}else if (localName.equals("UserDefined0Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined0Err");
		}else if (localName.equals("UserDefined1Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined1Err");
		}else if (localName.equals("UserDefined2Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined2Err");
		}else if (localName.equals("UserDefined3Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined3Err");
		}else if (localName.equals("UserDefined4Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined4Err");
		}else if (localName.equals("UserDefined5Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined5Err");
		}else if (localName.equals("UserDefined6Err")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("UserDefined6Err");
		}else if (localName.equals("DueDateErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("DueDateErr");
		}else if (localName.equals("ItemErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ItemErr");
		}else if (localName.equals("ItemTypeCodeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ItemTypeCodeErr");
		}else if (localName.equals("InvLocationCodeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("InvLocationCodeErr");
		}else if (localName.equals("ItemTypeDescErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ItemTypeDescErr");
		}else if (localName.equals("QuantityErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("QuantityErr");
		}else if (localName.equals("WorkOrderLaborErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("WorkOrderLaborErr");
		}else if (localName.equals("ScheduledStartDateErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ScheduledStartDateErr");
		}else if (localName.equals("ScheduledStartTimeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ScheduledStartTimeErr");
		}else if (localName.equals("ScheduledFinishDateErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ScheduledFinishDateErr");
		}else if (localName.equals("ScheduledFinishTimeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ScheduledFinishTimeErr");
		}else if (localName.equals("ActStartDateErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ActStartDateErr");
		}else if (localName.equals("ActStartTimeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ActStartTimeErr");
		}else if (localName.equals("ActFinishDateErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ActFinishDateErr");
		}else if (localName.equals("ActFinishTimeErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("ActFinishTimeErr");
		}else if (localName.equals("WorkOrderSubTaskErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("WorkOrderSubTaskErr");
		}else if (localName.equals("SubTaskStatusErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("SubTaskStatusErr");
		}else if (localName.equals("SubTaskTechNotesErr")){
			mIsBuffering = true;
			mBuffer.setLength(0);
			mCurrentSyncResultMessage = new SyncResultMessage();
			if (attributes.getValue("IsEdited")==null) mCurrentSyncResultMessage.setIsEdited("No");
			else mCurrentSyncResultMessage.setIsEdited(attributes.getValue("IsEdited"));
			mCurrentSyncResultMessage.setNodeName("SubTaskTechNotesErr");
		}
		
			
	}
	
	/**
	 * Clears buffering first so text after any end tag is ignored until another text-bearing
	 * element starts, then dispatches on localName. Most branches read mBuffer as the closing
	 * element's text, and the buffer is not emptied here, so it remains readable by an enclosing
	 * element's end handler.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		mIsBuffering = false;
		if (localName.equals("SyncStatus")){
			// Only the work order level has a sync status; this element is not routed by section.
			mWorkOrder.setSyncStatus(mBuffer.toString());
		}else if (localName.equals("SyncResult")){
			// Routed by mCurrentMainNode. No branch exists for WorkOrderSignature, so a SyncResult
			// read while the signature section is the latest one is not stored anywhere.
			if (mCurrentMainNode.equals("WorkOrder")) mWorkOrder.setSyncResult(mBuffer.toString());
			else if (mCurrentMainNode.equals("WorkOrderInformation")) mWorkOrder.getWorkOrderInformation().setSyncResult(mBuffer.toString());
			else if (mCurrentMainNode.equals("WorkOrderMaterial")) mWorkOrder.getWorkOrderMaterial().setSyncResult(mBuffer.toString());
			else if (mCurrentMainNode.equals("WorkOrderLabor")) mWorkOrder.getWorkOrderLabor().setSyncResult(mBuffer.toString());
			else if (mCurrentMainNode.equals("WorkOrderSubTask")) mWorkOrder.getWorkOrderSubTask().setSyncResult(mBuffer.toString());
		}else if (localName.equals("WOId")){
			// The code must parse as a long. Empty or non-numeric text throws
			// NumberFormatException out of the handler and ends the parse.
			mWorkOrder.setWorkOrderCode(Long.parseLong(mBuffer.toString()));
			try{
				// Looks up the local row id by the code column of the work-order header table. If
				// the lookup throws, the error is logged and the id keeps its previous value. This
				// id must be set before any Attachment element, because the attachment query
				// filters on it.
				mWorkOrder.setId(SQLiteUtils.getClientIdByCode(mContext, ManagerUris.CONTENT_WOHEADER_URI, "code", mWorkOrder.getWorkOrderCode()));
			}catch(Exception ex){
				Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
			}
		}else if (localName.equals("HeaderWOId")){
			mWorkOrder.setHeaderWorkOrderCode(Long.parseLong(mBuffer.toString()));
		}else if (localName.equals("CallDate")){
			String woCallDate = mBuffer.toString();
			// Blank or whitespace-only text leaves the call date unchanged, and text that
			// Common.DateTimeFormat cannot parse is logged and also leaves it unchanged.
			// ScheduleDate and CompletedDate below follow the same rules.
			if (!woCallDate.trim().equals("")){
				try{
					mWorkOrder.setCallDate(Common.DateTimeFormat.parse(woCallDate));
				}catch(ParseException ex){
					Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ScheduleDate")){
			String woSckeduleDate = mBuffer.toString();
			if (!woSckeduleDate.trim().equals("")){
				try{
					mWorkOrder.setScheduleDate(Common.DateTimeFormat.parse(woSckeduleDate));
				}catch(ParseException ex){
					Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("CompletedDate")){
			String woCompletedDate = mBuffer.toString();
			if (!woCompletedDate.trim().equals("")){
				try{
					mWorkOrder.setCompletedDate(Common.DateTimeFormat.parse(woCompletedDate));
				}catch(ParseException ex){
					Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("TemplateCode")) {
			// Skipped when OrigValue already set the original template, so an edited field's
			// leftover text never overwrites it.
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setTemplateOrig(mBuffer.toString());
		}else if  (localName.equals("PropertyCode")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setPropertyCodeOrig(mBuffer.toString());
		}else if  (localName.equals("BuildingCode")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setBuildingOrig(mBuffer.toString());
		}else if  (localName.equals("Unit")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUnitOrig(mBuffer.toString());
		}else if  (localName.equals("Address1")) {
			// Address parts are stored as plain values with no edited check; empty text stores an
			// empty string.
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress1(mBuffer.toString());
		}else if  (localName.equals("Address2")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress2(mBuffer.toString());
		}else if  (localName.equals("Address3")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress3(mBuffer.toString());
		}else if  (localName.equals("Address4")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setAddress4(mBuffer.toString());
		}else if  (localName.equals("City")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setCity(mBuffer.toString());
		}else if  (localName.equals("State")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setState(mBuffer.toString());
		}else if  (localName.equals("ZipCode")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setZipCode(mBuffer.toString());
		}else if  (localName.equals("Country")) {
			mWorkOrder.getWorkOrderInformation().getAddress().setCountry(mBuffer.toString());
		}else if  (localName.equals("OccupantName")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setOccupantNameOrig(mBuffer.toString());
		}else if  (localName.equals("Asset")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setAssetOrig(mBuffer.toString());
		}else if  (localName.equals("BillTo")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setTenantOrig(mBuffer.toString());
		}else if  (localName.equals("Vendor")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setVendorOrig(mBuffer.toString());
		}else if  (localName.equals("Priority")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setPriorityOrig(mBuffer.toString());
		}else if  (localName.equals("Contact")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setContactOrig(mBuffer.toString());
		}else if  (localName.equals("ContactInfo")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setContactInfoOrig(mBuffer.toString());
		}else if  (localName.equals("ContactEmail")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setContactEmailOrig(mBuffer.toString());
		}else if  (localName.equals("BriefDesc")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setBriefDescOrig(mBuffer.toString());
		}else if  (localName.equals("ProblemDesc")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setProblemDescOrig(mBuffer.toString());
		}else if  (localName.equals("OKToEnter")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setOKToEnterOrig(mBuffer.toString());
		}else if  (localName.equals("AccessNotes")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setAccessNotesOrig(mBuffer.toString());
		}else if  (localName.equals("Category")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setCategoryOrig(mBuffer.toString());
		}else if  (localName.equals("SubCategory")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setSubCategoryOrig(mBuffer.toString());
		}else if  (localName.equals("TenantResponsible")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setTenantResponsibleOrig(mBuffer.toString());
		}else if  (localName.equals("TechnicianNotes")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setTechnicianNotesOrig(mBuffer.toString());
		}else if  (localName.equals("MaintenanceNotes")) {
			// Stored whether or not mEdited is set, because this field never resets or checks it.
			mWorkOrder.getWorkOrderInformation().setMaintenanceNotes(mBuffer.toString());
		}else if  (localName.equals("PriorityNotes")) {
			mWorkOrder.getWorkOrderInformation().setPriorityNotes(mBuffer.toString());
		}else if  (localName.equals("Status")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setStatusOrig(mBuffer.toString());
		}else if  (localName.equals("Reason")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setReasonOrig(mBuffer.toString());
		}else if  (localName.equals("UserDefined0")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(0, mBuffer.toString());
		}else if  (localName.equals("UserDefined1")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(1, mBuffer.toString());
		}else if  (localName.equals("UserDefined2")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(2, mBuffer.toString());
		}else if  (localName.equals("UserDefined3")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(3, mBuffer.toString());
		}else if  (localName.equals("UserDefined4")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(4, mBuffer.toString());
		}else if  (localName.equals("UserDefined5")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(5, mBuffer.toString());
		}else if  (localName.equals("UserDefined6")) {
			if (!mEdited) mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(6, mBuffer.toString());
		}else if  (localName.equals("DueDate")) {
			// Two formats are tried: Common.DateTimeFormat first, then Common.DateFormat if the
			// first throws. Empty text skips parsing and leaves value null. The stored result is
			// epoch milliseconds, or -1 when the text is empty or both parses fail, and in that
			// last case the first format's exception is the one logged.
			if (!mEdited) {
				Date value = null;
				try{
					if (!Common.isEmpty(mBuffer.toString())){
						value = Common.DateTimeFormat.parse(mBuffer.toString());
					}
				}catch(Exception ex){
					try {
						value = Common.DateFormat.parse(mBuffer.toString());
					} catch (Exception e) {
						Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
					}
				}
				if (value != null) mWorkOrder.getWorkOrderInformation().setDueDateOrig(value.getTime());
				else mWorkOrder.getWorkOrderInformation().setDueDateOrig(-1L);
			}
		}else if (localName.equals("GMTStatus")) {
			// Trimmed before the blank check and the parse, so surrounding whitespace does not
			// cause a ParseException; a failure is logged and the status date is left unchanged.
			String toDate = mBuffer.toString().trim();
			if (!toDate.trim().equals("")){
				try {
					mWorkOrder.getWorkOrderInformation().setGMTStatus(Common.DateTimeFormat.parse(toDate));
				} catch (ParseException e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("Attachment")){
			// Looks for a stored attachment row that matches this work order's local id and the
			// file name. Only the first matching row is used, and a row whose type is neither
			// Image nor Voice is added to neither list.
			String fileName = mBuffer.toString();
			Cursor cursorAttachment = null;
			// Locale.US keeps the %d id in ASCII digits whatever the device locale is; the file
			// name goes in as a bound argument rather than being formatted into the clause.
			String where = String.format(Locale.US, "%s = %d and %s = ?", "wo_id", mWorkOrder.getId(), "fileName");
			try{
				cursorAttachment = mContext.getContentResolver().query(ManagerUris.CONTENT_ATTACHMENT_URI, WorkOrderAttachment.Projection, where, new String[]{fileName}, null);
				if ((cursorAttachment != null) && (cursorAttachment.getCount() > 0)){
					cursorAttachment.moveToFirst();
					WorkOrderAttachment wa = new WorkOrderAttachment(cursorAttachment);
					if (wa.getType().equals("Image")) mCurrentImageAttachmentList.add(wa);
					else if (wa.getType().equals("Voice")) mCurrentVoiceAttachmentList.add(wa);
				}else if ((fileName.endsWith(".jpg")) || (fileName.endsWith(".jpeg"))){
					// This entry is added only when no stored row was found above. The extension
					// test is case-sensitive: "a.jpg" and "a.jpeg" go to the image list, while "a.JPG"
					// and every other name go to the voice list.
					WorkOrderAttachment wa = new WorkOrderAttachment();
					wa.setFileName(fileName);
					wa.setIsSyncedToVoyager(true);
					wa.setType("Image");
					wa.setIsLocallyStored(false);
					mCurrentImageAttachmentList.add(wa);
				}else {
					WorkOrderAttachment wa = new WorkOrderAttachment();
					wa.setFileName(fileName);
					wa.setIsSyncedToVoyager(true);
					wa.setType("Voice");
					wa.setIsLocallyStored(false);
					mCurrentVoiceAttachmentList.add(wa);
				}
			}catch(Exception ex){
				// Any failure, including a list that was never created because
				// WorkOrderAttachments did not start, becomes a SAXException that ends the parse.
				// The finally block still closes the cursor.
				throw new SAXException("Problem in WO Attachment Parsing: " + ex.getMessage());
			}finally{
				if (cursorAttachment!=null){
					cursorAttachment.close();
				}
			}
		}else if (localName.equals("CallCenterLog")){
			// Assigns the list built from the details; calls added after this point still go into
			// the same list object.
			mWorkOrder.setCalls(mCurrentCallList);
		}else if (localName.equals("CallCenterLogDetail")){
			// Calls are appended without any validity check, unlike items, time logs and subtasks.
			mCurrentCallList.add(mCurrentCall);
		}else if (localName.equals("CallCenterLogId")){
			mIsBuffering = false;
			// A non-numeric or empty call log id throws NumberFormatException out of the parse.
			mCurrentCall.setCallLogId(Long.parseLong(mBuffer.toString()));
		}else if (localName.equals("LoginTime")){
			mIsBuffering = false;
			try{
				// Unlike the other date fields, a failure converting the login time is both logged
				// and rethrown as a SAXException, which aborts the whole parse.
				mCurrentCall.setLoginDate(SQLiteUtils.toSQLiteCompatibleDateFromString(mBuffer.toString()));	
			}catch(Exception ex){
				Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
				throw new SAXException("Problem in Call Parsing: " + ex.getMessage());
			}
		}else if (localName.equals("SignerName")){
			// A signer name that came through OrigValue is not overwritten here. OrigValue and
			// NewValue have no signature branch, though, so an edited signer name is not stored at
			// all.
			if (!mEdited) 	mCurrentSignature.setSignerName(mBuffer.toString());
		}else if (localName.equals("DateSigned")){
			if (!mEdited) {
				// Built fresh on each use with a month-first pattern that pairs the 24-hour hour
				// field with an am/pm marker. Text that does not match is logged, and the signed
				// date is left unchanged.
				SimpleDateFormat DateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US);
				try {
					Date convertedCurrentDate = DateTimeFormat.parse(mBuffer.toString());
					mCurrentSignature.setDateSigned(convertedCurrentDate.getTime());
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ItemTypeCode")){
			if (!mEdited) 	mCurrentItem.setItemTypeCodeOrig(mBuffer.toString());
		}else if (localName.equals("InvLocationCode")){
			if (!mEdited) 	mCurrentItem.setInvLocationCodeOrig(mBuffer.toString());
		}else if (localName.equals("ItemTypeDesc")){
			if (!mEdited) 	mCurrentItem.setItemTypeDescOrig(mBuffer.toString());
		}else if (localName.equals("Quantity")){
			// The try block is the whole body of this if, so an edited quantity skips all of it.
			// Blank text becomes 0.00 before parsing, so an empty quantity is stored as 0 instead
			// of failing. A ParseException also stores 0, and the parsed Number is narrowed to
			// float.
			if (!mEdited) 	
				try {
					String requstQtyStr = mBuffer.toString();
					if (requstQtyStr.trim().equals("")) requstQtyStr = "0.00";
					float requstQty =  Common.ServerDecimalFormat().parse(requstQtyStr).floatValue();
					mCurrentItem.setQuantityOrig(requstQty);
				} catch (ParseException e) {
					mCurrentItem.setQuantityOrig(0);
				}
		}else if (localName.equals("Item")){
			// Kept only if valid, but mCurrentItem still refers to this object, so a
			// SyncResultMessage that ends later in the material section attaches to it whether or
			// not it was kept.
			if (isValidMaterial(mCurrentItem)) mCurrentItemList.add(mCurrentItem);
		}else if (localName.equals("WODetailId")){
			// A non-numeric or empty detail id throws out of the parse; a zero id makes
			// isValidLabor drop the time log.
			mCurrentTimeLog.setWODetailId(Long.parseLong(mBuffer.toString()));
		}else if (localName.equals("EmployeeId")){
			// Long.valueOf throws NumberFormatException on empty or non-numeric text, and nothing
			// here catches it.
			if (!mEdited) mCurrentTimeLog.setEmployeeIdOrig(Long.valueOf(mBuffer.toString()));
		}else if (localName.equals("EmployeeCode")){
			// Stored on every end tag; this value has no original/new split.
			mCurrentTimeLog.setEmployeeCode(mBuffer.toString());
		}else if (localName.equals("ScheduledStartDate")){
			// Only text that is exactly empty maps to -1. Whitespace-only text is parsed, and on
			// failure it is logged with the previous value kept. Date elements use
			// Common.DateFormat and time elements Common.TimeFormat, and all of them store the
			// parsed Date as epoch milliseconds; the seven sibling branches below follow the same
			// rules.
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledStartDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledStartDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ScheduledStartTime")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledStartTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledStartTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ScheduledFinishDate")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledFinishDateOrig(-1L);
					else{
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledFinishDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ScheduledFinishTime")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledFinishTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledFinishTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ActStartDate")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualStartDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualStartDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ActStartTime")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualStartTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualStartTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ActFinishDate")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualFinishDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualFinishDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("ActFinishTime")){
			if (!mEdited) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualFinishTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualFinishTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("TimeLog")){
			// A time log whose detail id is zero is dropped here but stays reachable through
			// mCurrentTimeLog for later sync messages.
			if (isValidLabor(mCurrentTimeLog)) mCurrentTimeLogList.add(mCurrentTimeLog);
		}else if (localName.equals("WorkOrderSubTask")){
			// Assigned when the section closes, so subtasks are only visible on the work order
			// after this end tag.
			mWorkOrder.getWorkOrderSubTask().setSubTasks(mCurrentSubTaskList);
		}else if (localName.equals("SubTask")){
			// Subtasks with a zero work order code are dropped; the rest keep document order.
			if (isValidSubTask(mCurrentSubTask)) mCurrentSubTaskList.add(mCurrentSubTask);
		}else if (localName.equals("SubTaskWOId")){
			// An empty or non-numeric code throws out of the parse.
			mCurrentSubTask.setWorkOrderCode(Long.parseLong(mBuffer.toString()));
		}else if (localName.equals("SubTaskBriefDesc")){
			// Stored on every end tag, edited or not. When OrigValue and NewValue were present,
			// mBuffer still holds NewValue's text here, so the final brief description is the new
			// value.
			mCurrentSubTask.setBriefDesc(mBuffer.toString());
		}else if (localName.equals("SubTaskTechNotes")){
			// The same edited-skip rule applies to tech notes, status, priority, category and
			// subcategory.
			if (!mEdited) mCurrentSubTask.setTechNotesOrig(mBuffer.toString());
		}else if (localName.equals("SubTaskStatus")){
			if (!mEdited) mCurrentSubTask.setStatusOrig(mBuffer.toString());
		}else if (localName.equals("SubTaskGMTStatus")) {
			String toDate = mBuffer.toString().trim();
			// The text was already trimmed on the line above, so this check only tests for
			// emptiness; a parse failure is logged and leaves the status date unchanged.
			if (!toDate.trim().equals("")){
				try {
					mCurrentSubTask.setGMTStatus(Common.DateTimeFormat.parse(toDate));
				} catch (ParseException e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}
		}else if (localName.equals("SubTaskPriority")){
			if (!mEdited) mCurrentSubTask.setPriorityOrig(mBuffer.toString());
		}else if (localName.equals("SubTaskCategory")){
			if (!mEdited) mCurrentSubTask.setCategoryOrig(mBuffer.toString());
		}else if (localName.equals("SubTaskSubCategory")){
			if (!mEdited) mCurrentSubTask.setSubCategoryOrig(mBuffer.toString());
		}else if (localName.equals("SubTaskProblemDesc")){
			// Problem description and access notes are stored as single values with no edited
			// check.
			mCurrentSubTask.setProblemDesc(mBuffer.toString());
		}else if (localName.equals("SubTaskAccessNotes")){
			mCurrentSubTask.setAccessNotes(mBuffer.toString());
		}else if (localName.equals("Signature")){
			// A positive code means the signature arrived with an ID attribute greater than zero,
			// so it is marked synced; zero or a negative code marks it not synced.
			if (mCurrentSignature.getSignatureCode() > 0) mCurrentSignature.setIsSyncedToVoyager(true);
			else mCurrentSignature.setIsSyncedToVoyager(false);
		}else if (localName.equals("WorkOrderSignature")){
		    mWorkOrder.setWorkOrderSignature(mCurrentSignature);
	    }else if (localName.equals("WorkOrderLabor")){
			// The list was created when WorkOrderLabor started and holds only the time logs that
			// passed isValidLabor.
			mWorkOrder.getWorkOrderLabor().setTimeLogs(mCurrentTimeLogList);
		}else if (localName.equals("WorkOrderMaterial")){
			// The list holds only items that passed isValidMaterial, in document order.
			mWorkOrder.getWorkOrderMaterial().setItems(mCurrentItemList);
		}else if (localName.equals("WorkOrderAttachments")){
	        // When posting a new work order, the parsed lists are not assigned, but the Attachment
	        // handler has still queried and filled them.
	        if (!mIsNewPost){
	        	mWorkOrder.setImageAttachments(mCurrentImageAttachmentList);
	        	mWorkOrder.setVoiceAttachments(mCurrentVoiceAttachmentList);
	        }
		}else if (localName.equals("SyncResultMessage")){
			// With WorkOrder or WorkOrderSignature as the latest section, the list is not attached
			// anywhere. For the material, labor and subtask sections it goes to the most recently
			// started child, whether or not that child passed validation.
			if (mCurrentMainNode.equals("WorkOrderInformation")) mWorkOrder.getWorkOrderInformation().setSyncResultMessages(mCurrentSyncResultMessageList);
			else if (mCurrentMainNode.equals("WorkOrderMaterial")) mCurrentItem.setSyncResultMessages(mCurrentSyncResultMessageList);
			else if (mCurrentMainNode.equals("WorkOrderLabor")) mCurrentTimeLog.setSyncResultMessages(mCurrentSyncResultMessageList);
			else if (mCurrentMainNode.equals("WorkOrderSubTask")) mCurrentSubTask.setSyncResultMessages(mCurrentSyncResultMessageList);
		}else if (localName.equals("OrigValue")){
			// mCurrentElement names the enclosing field. Each branch mirrors that field's
			// plain-text conversion but writes unconditionally, and fields with no branch here
			// ignore the value.
			if  (mCurrentElement.equals("TemplateCode")) {
				mWorkOrder.getWorkOrderInformation().setTemplateOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("PropertyCode")) {
				mWorkOrder.getWorkOrderInformation().setPropertyCodeOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("BuildingCode")) {
				mWorkOrder.getWorkOrderInformation().setBuildingOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Unit")) {
				mWorkOrder.getWorkOrderInformation().setUnitOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("OccupantName")) {
				mWorkOrder.getWorkOrderInformation().setOccupantNameOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Asset")) {
				mWorkOrder.getWorkOrderInformation().setAssetOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("BillTo")) {
				mWorkOrder.getWorkOrderInformation().setTenantOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Vendor")) {
				mWorkOrder.getWorkOrderInformation().setVendorOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Priority")) {
				mWorkOrder.getWorkOrderInformation().setPriorityOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Contact")) {
				mWorkOrder.getWorkOrderInformation().setContactOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("ContactInfo")) {
				mWorkOrder.getWorkOrderInformation().setContactInfoOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("ContactEmail")) {
				mWorkOrder.getWorkOrderInformation().setContactEmailOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("BriefDesc")) {
				mWorkOrder.getWorkOrderInformation().setBriefDescOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("ProblemDesc")) {
				mWorkOrder.getWorkOrderInformation().setProblemDescOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("OKToEnter")) {
				mWorkOrder.getWorkOrderInformation().setOKToEnterOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("AccessNotes")) {
				mWorkOrder.getWorkOrderInformation().setAccessNotesOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Category")) {
				mWorkOrder.getWorkOrderInformation().setCategoryOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("SubCategory")) {
				mWorkOrder.getWorkOrderInformation().setSubCategoryOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("TenantResponsible")) {
				mWorkOrder.getWorkOrderInformation().setTenantResponsibleOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("TechnicianNotes")) {
				mWorkOrder.getWorkOrderInformation().setTechnicianNotesOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Status")) {
				mWorkOrder.getWorkOrderInformation().setStatusOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("Reason")) {
				mWorkOrder.getWorkOrderInformation().setReasonOrig(mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined0")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(0, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined1")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(1, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined2")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(2, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined3")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(3, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined4")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(4, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined5")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(5, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined6")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedOrig(6, mBuffer.toString());
			}else if  (mCurrentElement.equals("DueDate")) {
				// Same two-format fallback as the plain DueDate path: empty text or two failed
				// parses store -1, and otherwise epoch milliseconds are stored.
				Date value = null;
				try{
					if (!Common.isEmpty(mBuffer.toString())){
						value = Common.DateTimeFormat.parse(mBuffer.toString());	
					}
				}catch(Exception ex){
					try {
						value = Common.DateFormat.parse(mBuffer.toString());
					} catch (Exception e) {
						Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
					}
				}
				if (value != null) mWorkOrder.getWorkOrderInformation().setDueDateOrig(value.getTime());
				else mWorkOrder.getWorkOrderInformation().setDueDateOrig(-1L);
			}else if (mCurrentElement.equals("ItemTypeCode")) {
				mCurrentItem.setItemTypeCodeOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("InvLocationCode")) {
				mCurrentItem.setInvLocationCodeOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("ItemTypeDesc")) {
				mCurrentItem.setItemTypeDescOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("Quantity")) {
				// Blank text becomes 0.00, and a ParseException stores 0, so an original quantity
				// is never left unset by bad text.
				try {
					String requstQtyStr = mBuffer.toString();
					if (requstQtyStr.trim().equals("")) requstQtyStr = "0.00";
					float requstQty =  Common.ServerDecimalFormat().parse(requstQtyStr).floatValue();
					mCurrentItem.setQuantityOrig(requstQty);
				} catch (ParseException e) {
					mCurrentItem.setQuantityOrig(0);
				}
			}else if (mCurrentElement.equals("EmployeeId")) {
				// Long.valueOf throws NumberFormatException on empty or non-numeric text, ending
				// the parse.
				mCurrentTimeLog.setEmployeeIdOrig(Long.valueOf(mBuffer.toString()));
			}else if (mCurrentElement.equals("ScheduledStartDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledStartDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledStartDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ScheduledStartTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledStartTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledStartTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ScheduledFinishDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledFinishDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledFinishDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ScheduledFinishTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledFinishTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledFinishTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActStartDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualStartDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualStartDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActStartTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualStartTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualStartTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActFinishDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualFinishDateOrig(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualFinishDateOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActFinishTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualFinishTimeOrig(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualFinishTimeOrig(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("SubTaskBriefDesc")){
				// Both OrigValue and NewValue write the same brief-description field, so whichever
				// closes last wins.
				mCurrentSubTask.setBriefDesc(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskTechNotes")){
				mCurrentSubTask.setTechNotesOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskStatus")){
				mCurrentSubTask.setStatusOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskPriority")){
				mCurrentSubTask.setPriorityOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskCategory")){
				mCurrentSubTask.setCategoryOrig(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskSubCategory")){
				mCurrentSubTask.setSubCategoryOrig(mBuffer.toString());
			}
		}else if (localName.equals("NewValue")){
			// Mirrors the OrigValue chain but calls the New setters, so a field can hold both
			// values side by side.
			if  (mCurrentElement.equals("TemplateCode")) {
				mWorkOrder.getWorkOrderInformation().setTemplateNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("PropertyCode")) {
				mWorkOrder.getWorkOrderInformation().setPropertyCodeNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("BuildingCode")) {
				mWorkOrder.getWorkOrderInformation().setBuildingNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Unit")) {
				mWorkOrder.getWorkOrderInformation().setUnitNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("OccupantName")) {
				mWorkOrder.getWorkOrderInformation().setOccupantNameNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Asset")) {
				mWorkOrder.getWorkOrderInformation().setAssetNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("BillTo")) {
				mWorkOrder.getWorkOrderInformation().setTenantNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Vendor")) {
				mWorkOrder.getWorkOrderInformation().setVendorNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Priority")) {
				mWorkOrder.getWorkOrderInformation().setPriorityNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Contact")) {
				mWorkOrder.getWorkOrderInformation().setContactNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("ContactInfo")) {
				mWorkOrder.getWorkOrderInformation().setContactInfoNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("ContactEmail")) {
				mWorkOrder.getWorkOrderInformation().setContactEmailNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("BriefDesc")) {
				mWorkOrder.getWorkOrderInformation().setBriefDescNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("ProblemDesc")) {
				mWorkOrder.getWorkOrderInformation().setProblemDescNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("OKToEnter")) {
				mWorkOrder.getWorkOrderInformation().setOKToEnterNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("AccessNotes")) {
				mWorkOrder.getWorkOrderInformation().setAccessNotesNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Category")) {
				mWorkOrder.getWorkOrderInformation().setCategoryNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("SubCategory")) {
				mWorkOrder.getWorkOrderInformation().setSubCategoryNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("TenantResponsible")) {
				mWorkOrder.getWorkOrderInformation().setTenantResponsibleNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("TechnicianNotes")) {
				mWorkOrder.getWorkOrderInformation().setTechnicianNotesNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Status")) {
				mWorkOrder.getWorkOrderInformation().setStatusNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("Reason")) {
				mWorkOrder.getWorkOrderInformation().setReasonNew(mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined0")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(0, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined1")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(1, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined2")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(2, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined3")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(3, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined4")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(4, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined5")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(5, mBuffer.toString());
			}else if  (mCurrentElement.equals("UserDefined6")) {
				mWorkOrder.getWorkOrderInformation().setUserDefinedNew(6, mBuffer.toString());
			}else if  (mCurrentElement.equals("DueDate")) {
				// The new due date follows the same fallback: DateTimeFormat, then DateFormat, and
				// -1 when the text is empty or both parses fail.
				Date value = null;
				try{
					if (!Common.isEmpty(mBuffer.toString())){
						value = Common.DateTimeFormat.parse(mBuffer.toString());	
					}
				}catch(Exception ex){
					try {
						value = Common.DateFormat.parse(mBuffer.toString());
					} catch (Exception e) {
						Common.SaveExceptionToLog(mContext, ex, "WorkOrderHandler");
					}
				}
				if (value != null) mWorkOrder.getWorkOrderInformation().setDueDateNew(value.getTime());
				else mWorkOrder.getWorkOrderInformation().setDueDateNew(-1L);
			}else if (mCurrentElement.equals("ItemTypeCode")) {
				mCurrentItem.setItemTypeCodeNew(mBuffer.toString());
			}else if (mCurrentElement.equals("InvLocationCode")) {
				mCurrentItem.setInvLocationCodeNew(mBuffer.toString());
			}else if (mCurrentElement.equals("ItemTypeDesc")) {
				mCurrentItem.setItemTypeDescNew(mBuffer.toString());
			}else if (mCurrentElement.equals("Quantity")) {
				// A new quantity parses the same way as the original one: blank or unparseable
				// text stores 0.
				try {
					String requstQtyStr = mBuffer.toString();
					if (requstQtyStr.trim().equals("")) requstQtyStr = "0.00";
					float requstQty =  Common.ServerDecimalFormat().parse(requstQtyStr).floatValue();
					mCurrentItem.setQuantityNew(requstQty);
				} catch (ParseException e) {
					mCurrentItem.setQuantityNew(0);
				}
			}else if (mCurrentElement.equals("EmployeeId")) {
				// A non-numeric or empty new employee id throws out of the parse.
				mCurrentTimeLog.setEmployeeIdNew(Long.valueOf(mBuffer.toString()));
			}else if (mCurrentElement.equals("ScheduledStartDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledStartDateNew(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledStartDateNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ScheduledStartTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledStartTimeNew(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledStartTimeNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ScheduledFinishDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledFinishDateNew(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledFinishDateNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ScheduledFinishTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setScheduledFinishTimeNew(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setScheduledFinishTimeNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActStartDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualStartDateNew(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualStartDateNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActStartTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualStartTimeNew(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualStartTimeNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActFinishDate")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualFinishDateNew(-1L);
					else {
						Date convertedCurrentDate = Common.DateFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualFinishDateNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("ActFinishTime")) {
				try {
					if (mBuffer.toString().equals("")) mCurrentTimeLog.setActualFinishTimeNew(-1L);
					else {
						Date convertedCurrentDate = Common.TimeFormat.parse(mBuffer.toString());
						mCurrentTimeLog.setActualFinishTimeNew(convertedCurrentDate.getTime());
					}
				} catch (Exception e) {
					Common.SaveExceptionToLog(mContext, e, "WorkOrderHandler");
				}
			}else if (mCurrentElement.equals("SubTaskBriefDesc")){
				// Overwrites the brief description the OrigValue branch may have set.
				mCurrentSubTask.setBriefDesc(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskTechNotes")){
				mCurrentSubTask.setTechNotesNew(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskStatus")){
				mCurrentSubTask.setStatusNew(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskPriority")){
				mCurrentSubTask.setPriorityNew(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskCategory")){
				mCurrentSubTask.setCategoryNew(mBuffer.toString());
			}else if (mCurrentElement.equals("SubTaskSubCategory")){
				mCurrentSubTask.setSubCategoryNew(mBuffer.toString());
			}
		}else if (localName.equals("WorkOrderInformationErr")){
			// Stores the collected text and appends the message created at the start tag. The list
			// must already exist from an enclosing SyncResultMessage start.
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("TemplateCodeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("PropertyCodeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("BuildingCodeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UnitErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("AssetErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("BillToErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("VendorErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("PriorityErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("CategoryErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("SubCategoryErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("CallerNameErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("CallerPhoneErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("CallerEmailErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("OkToEnterErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("AccessNotesErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("BriefDescErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ProblemDescErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("TechnicianNotesErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("StatusErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ReasonErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined0Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined1Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined2Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined3Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined4Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined5Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("UserDefined6Err")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("DueDateErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ItemErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ItemTypeCodeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("InvLocationCodeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ItemTypeDescErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("QuantityErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("WorkOrderLaborErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ScheduledStartDateErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ScheduledStartTimeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ScheduledFinishDateErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ScheduledFinishTimeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ActStartDateErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ActStartTimeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ActFinishDateErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("ActFinishTimeErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("WorkOrderSubTaskErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("SubTaskStatusErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("SubTaskTechNotesErr")){
			mCurrentSyncResultMessage.setNodeValue(mBuffer.toString());
			mCurrentSyncResultMessageList.add(mCurrentSyncResultMessage);
		}else if (localName.equals("WorkOrder")){
			// Nothing more happens when the WOId lookup found no local row, an id of 0 or less. In
			// that case the id is not reset below.
			if (mWorkOrder.getId() <= 0) return;
			
			// collect locally stored attachments that have not been synced yet
			String where = String.format(Locale.US, "%s = %d and %s = 0 and length(%s) > 0", "wo_id", mWorkOrder.getId(), "syncedToVoyager", "data");
			Cursor cursorAttachment = null;
			try {
				// Selects this work order's attachment rows that are still unsynced and whose data
				// column is non-empty.
				cursorAttachment = mContext.getContentResolver().query(ManagerUris.CONTENT_ATTACHMENT_URI, WorkOrderAttachment.Projection, where, null, null);
				if ((cursorAttachment != null) && (cursorAttachment.getCount() > 0)){
					cursorAttachment.moveToFirst();
					// The do-while is entered only after a successful moveToFirst on a non-empty
					// cursor, so every row is read exactly once.
					do{
						WorkOrderAttachment wa = new WorkOrderAttachment(cursorAttachment);
						// Appended to the same list objects given to the work order when
						// WorkOrderAttachments ended, unless this is a new post; rows of any other
						// type are skipped.
						if (wa.getType().equals("Image")) mCurrentImageAttachmentList.add(wa);
						else if (wa.getType().equals("Voice")) mCurrentVoiceAttachmentList.add(wa);
					}while(cursorAttachment.moveToNext());
				}
			}catch(Exception ex){
				// Query or list failures end the parse as a SAXException; the cursor is closed in
				// finally either way.
				throw new SAXException("Problem in WO Attachment Parsing: " + ex.getMessage());
			}finally{
				if (cursorAttachment!=null){
					cursorAttachment.close();
				}
			}
			// Resets the local id after the unsynced attachments are gathered, so the work order
			// returned by getWorkOrder carries id 0.
			mWorkOrder.setId(0);
		}
	} 
	
	/**
	 * A SAX parser may split one text node across several calls, so chunks are appended. Text
	 * arriving while buffering is off, such as indentation between tags, is dropped.
	 */
	@Override
	public void characters(char[] ch,int start,int length){
		if (mIsBuffering) {
			mBuffer.append(ch, start, length);
		}
	}
	
	/**
	 * An item needs a non-zero detail id and a positive getQuantity(). For example, id 7 with
	 * quantity 0 is dropped and id 7 with 2.5 is kept; a negative id passes because only zero is
	 * rejected.
	 */
	public boolean isValidMaterial(Item item){
		if (item.getWODetailId() == 0) return false;
		else if (item.getQuantity()<=0) return false;
		else return true;
	}

	/**
	 * Only a zero detail id rejects a time log, and any other value, negative included, is
	 * accepted.
	 */
	public boolean isValidLabor(TimeLog timeLog){
		if (timeLog.getWODetailId()==0) return false;
		else return true;
	}
	
	/**
	 * Only a zero work order code rejects a subtask; the code comes from SubTaskWOId.
	 */
	public boolean isValidSubTask(SubTask subTask){
		if (subTask.getWorkOrderCode() == 0) return false;
		else return true;
	}
}
