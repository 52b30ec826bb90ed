/*
 * Represents one maintenance work order with its information block, labor, material, subtasks,
 * attachments, call-center calls and optional signature, and moves it between the Android content
 * provider, memory and XML. Loading goes through getWorkOrders, which runs one query for the
 * header and its single-row children, then a separate query for each child list and for each
 * child's sync-result messages. Saving goes the other way: getBatch turns the object graph into a
 * list of ContentProviderOperations whose child rows carry the header's batch position, and write
 * applies that list with applyBatch. buildXML serialises the same graph for sync, and the
 * inherited mId ties these steps together.
 */
package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderUtility;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class WorkOrder extends BaseDataClass implements Serializable {
	private static final long serialVersionUID = 1323508222471075003L;

	/**
	 * Join for the full work order read. Every join is INNER, so a work order appears only when it
	 * has an info row, labor row, material row and subtask row, and its info row has an address. A
	 * child table holding two rows for one order would produce two result rows for that order.
	 */
	public static final String Tables = "workorder "+
			"INNER JOIN workorderinfo " +
			"ON (workorderinfo.wo_id=workorder._id) "+
			"INNER JOIN workorderlabor "+
			"ON (workorderlabor.wo_id=workorder._id) "+
			"INNER JOIN workordermaterial " +
			"ON (workordermaterial.wo_id=workorder._id) "+
			"INNER JOIN address " +
			"ON (address.woInfo_id=workorderinfo._id) "+
			"INNER JOIN workordersubtask " +
			"ON (workordersubtask.wo_id=workorder._id)";


	/**
	 * Same join plus time logs. The LEFT OUTER JOIN keeps work orders whose labor row has no time
	 * log, filling the timelog columns with NULL, and otherwise yields one row per time log.
	 */
	public static final String Tables_with_TimeLog = Tables + " "+
			"LEFT OUTER JOIN timelog "+
			"ON (timelog.wolabor_id=workorderlabor._id)";

	/**
	 * Column order is a contract, because getWorkOrders reads every value by position. Index 0 is
	 * workorder._id, 10 is workorderinfo._id, 55 is headerWO_id, 74 is editable, and 100 and 101
	 * are the due dates. Adding a column anywhere but the end shifts every later index, and each
	 * of those reads in getWorkOrders must be changed to match.
	 */
	public static final String[] Projection = {
			"workorder._id",
			"workorder.code",
			"workorder.syncState",
			"workorder.md5sum",
			"workorder.suuid",
			"workorder.syncstatus",
			"workorder.syncresult",
			"workorder.callms",
			"workorder.schedulems",
			"workorder.completedms",
			"workorderinfo._id",
			"workorderinfo.syncResult",
			"workorderinfo.propertyCodeOrig",
			"workorderinfo.propertyCodeNew",
			"workorderinfo.unitOrig",
			"workorderinfo.unitNew",
			"workorderinfo.briefDescOrig",
			"workorderinfo.briefDescNew",
			"workorderinfo.priorityOrig",
			"workorderinfo.priorityNew",
			"workorderinfo.categoryOrig",
			"workorderinfo.categoryNew",
			"workorderinfo.subCategoryOrig",
			"workorderinfo.subCategoryNew",
			"workorderinfo.statusOrig",
			"workorderinfo.statusNew",
			"workorderinfo.gmtStatus",
			"workorderinfo.contactOrig",
			"workorderinfo.contactNew",
			"workorderinfo.contactInfoOrig",
			"workorderinfo.contactInfoNew",
			"workorderinfo.okToEnterOrig",
			"workorderinfo.okToEnterNew",
			"workorderinfo.technicianNotesOrig",
			"workorderinfo.technicianNotesNew",
			"workorderinfo.problemDesc",
			"workorderinfo.accessNotes",
			"address._id",
			"address.address1",
			"address.address2",
			"address.address3",
			"address.address4",
			"address.city",
			"address.state",
			"address.zipCode",
			"workorderlabor._id",
			"workorderlabor.syncResult",
			"workordermaterial._id",
			"workordermaterial.syncResult",
			"address.country",
			WorkOrderFilter.PROPERTY_ALIAS,
			WorkOrderFilter.UNIT_ALIAS,
			WorkOrderFilter.PRIORITY_ALIAS,
			WorkOrderFilter.CATEGORY_ALIAS,
			WorkOrderFilter.STATUS_ALIAS,
			"workorder.headerWO_id",
			"workordersubtask._id",
			"workordersubtask.syncResult",
			"workorderinfo.reasonOrig",
			"workorderinfo.reasonNew",
			"workorderinfo.problemDescNew",
			"workorderinfo.accessNotesNew",
			"workorderinfo.assetOrig",
			"workorderinfo.assetNew",
			"workorderinfo.contactEmailOrig",
			"workorderinfo.contactEmailNew",
			"workorderinfo.maintNotes",
			"workorderinfo.priorityNotes",
			"workorderinfo.tenantResponsibleOrig",
			"workorderinfo.tenantResponsibleNew",
			"workorderinfo.vendorOrig",
			"workorderinfo.vendorNew",
			"workorderinfo.templateOrig",
			"workorderinfo.templateNew",
			"workorder.editable",
			"workorderinfo.isPropertyDisabled",
			"workorderinfo.isVendorDisabled",
			"workorderinfo.isCategoryDisabled",
			"workorderinfo.isSubcatDisabled",
			"workorderinfo.isStatusDisabled",
			"workorderinfo.tenantOrig",
			"workorderinfo.tenantNew",
			"workorderinfo.userDefined0Orig",
			"workorderinfo.userDefined0New",
			"workorderinfo.userDefined1Orig",
			"workorderinfo.userDefined1New",
			"workorderinfo.userDefined2Orig",
			"workorderinfo.userDefined2New",
			"workorderinfo.userDefined3Orig",
			"workorderinfo.userDefined3New",
			"workorderinfo.userDefined4Orig",
			"workorderinfo.userDefined4New",
			"workorderinfo.userDefined5Orig",
			"workorderinfo.userDefined5New",
			"workorderinfo.userDefined6Orig",
			"workorderinfo.userDefined6New",
			"workorderinfo.buildingOrig",
			"workorderinfo.buildingNew",
			"workorderinfo.occupantOrig",
			"workorderinfo.occupantNew",
			"workorderinfo.dueDateOrig",
			"workorderinfo.dueDateNew"
	};

	/**
	 * Lighter join for list or grid screens, limited to the header and its info row. Orders
	 * without an info row are left out.
	 */
	public static final String Grid_Tables = "workorder "+
			"INNER JOIN workorderinfo " +
			"ON (workorderinfo.wo_id=workorder._id)";

	/**
	 * Pairs with Grid_Tables. The alias expressions come from WorkOrderFilter, and the last column
	 * is the raw callms value.
	 */
	public static final String[] Grid_Projection = {
			WorkOrderFilter.PROPERTY_ALIAS,
			WorkOrderFilter.PRIORITY_ALIAS,
			WorkOrderFilter.CATEGORY_ALIAS,
			WorkOrderFilter.STATUS_ALIAS,
			"workorder.callms"
	};
	/**
	 * The same instance is returned by every call to getSyncController, which stamps the current
	 * mId into it each time.
	 */
	private SyncController mSyncController;
	private String mMD5Sum;
	/**
	 * Null until loaded or generated. getUUID reports null as an empty string, while getBatch
	 * writes the raw field into the suuid column.
	 */
	private String mUUID;
	private String mSyncStatus;
	private String mSyncResult;
	/**
	 * Code for the order; 0 means no code yet. getBatch allocates one for unsaved orders, and
	 * displayWorkOrderCode shows negative codes with the new-order label.
	 */
	private long mWorkOrderCode;
	/**
	 * Persisted in the headerWO_id column and loaded from projection column 55.
	 */
	private long mHeaderWorkOrder;
	/**
	 * Defaults to Full. getWorkOrders maps any stored text other than the None or Partial names to
	 * Full.
	 */
	private Common.EditableTypeEnum mEditableType;
	/**
	 * The call and schedule dates have string getters that return empty text for null. In
	 * buildXML, any null date becomes a self-closed tag.
	 */
	private Date mCallDate;
	private Date mScheduleDate;
	private Date mCompletedDate;
	private WorkOrderInformation mWorkOrderInformation;
	/**
	 * Attachments are split by type: getWorkOrders puts rows of type Image here and Voice rows in
	 * mVoiceAttachments. getBatch and buildXML walk both lists.
	 */
	private ArrayList<WorkOrderAttachment> mImageAttachments;
	private ArrayList<WorkOrderAttachment> mVoiceAttachments;
	private ArrayList<CallCenterCall> mCallCenterCalls;
	private WorkOrderMaterial mWorkOrderMaterial;
	private WorkOrderLabor mWorkOrderLabor;
	/**
	 * Null until a signature row is loaded or one is set. getBatch writes it only when present,
	 * and buildXML substitutes an empty signature's XML when it is null.
	 */
	private WorkOrderSignature mWorkOrderSignature;
	private WorkOrderSubTask mWorkOrderSubTask;

	/**
	 * Starts with empty child objects and lists so callers can fill them without null checks. Only
	 * the signature, the UUID and the three dates begin as null, and editability defaults to Full.
	 */
	public WorkOrder(){
		mWorkOrderInformation = new WorkOrderInformation();
		mImageAttachments = new ArrayList<WorkOrderAttachment>();
		mVoiceAttachments = new ArrayList<WorkOrderAttachment>();
		mCallCenterCalls = new ArrayList<CallCenterCall>();
		mWorkOrderMaterial = new WorkOrderMaterial();
		mWorkOrderLabor = new WorkOrderLabor();
		mWorkOrderSignature = null;
		mWorkOrderSubTask = new WorkOrderSubTask();
		mMD5Sum = "";
		mSyncStatus = "";
		mSyncResult = "";
		mWorkOrderCode = 0;
		mHeaderWorkOrder = 0;
		mEditableType = Common.EditableTypeEnum.Full;
		mCallDate = null;
		mScheduleDate = null;
		mCompletedDate = null;
		mSyncController = new SyncController();
	}

	/**
	 * Loads by primary key through getWorkOrders, with the id concatenated into the selection
	 * text. Returns the first match, or null when no row matches.
	 */
	public static WorkOrder getWorkOrder(Context context, long id) throws Exception {
		ArrayList<WorkOrder> orders = getWorkOrders(context, "workorder._id = " + id, null, null); 
		if(orders.size() == 0) {
			return null;
		}
		return orders.get(0);
	}

	/**
	 * Same as getWorkOrder but matches the code column. If several rows share a code, only the
	 * first in provider order is returned.
	 */
	public static WorkOrder getWorkOrderFromCode(Context context, long code) throws Exception {
		ArrayList<WorkOrder> orders = getWorkOrders(context, "workorder.code = " + code, null, null); 
		if(orders.size() == 0) {
			return null;
		}
		return orders.get(0);
	}

	public static ArrayList<WorkOrder> getWorkOrders(Context context) throws Exception {
		return getWorkOrders(context, null, null, null);
	}

	/**
	 * Builds complete work orders in two stages. First one query over Projection; then, per order,
	 * seven child queries (info sync messages, attachments, call-center calls, signature, time
	 * logs, items, subtasks), plus one sync-message query for each time log, item and subtask. For
	 * an order with 2 time logs, 3 items and no subtasks, that is 7 + 2 + 3 = 12 child queries. A
	 * null or empty header cursor yields an empty list, never null.
	 */
	public static ArrayList<WorkOrder> getWorkOrders(Context context, String selection, String[] selectionArgs,
													 String sortOrder) throws Exception {
		ArrayList<WorkOrder> workorders = new ArrayList<WorkOrder>();
		// All cursors are declared outside the try so the finally block can close any left open
		// when a query or read throws midway.
		Cursor cursor = null;
		Cursor messageCursor = null;
		Cursor attachmentCursor = null;
		Cursor timeLogCursor = null;
		Cursor itemCursor = null;
		Cursor signCursor = null;
		Cursor subTaskCursor = null;
		Cursor callCenterCursor  = null;
		try{
			cursor = context.getContentResolver()
					.query(ManagerUris.CONTENT_WORKORDERS_URI, Projection, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					WorkOrder wo = new WorkOrder();
					// Columns are read by position in Projection; see the index note on that
					// array.
					wo.setId(cursor.getLong(0));
					wo.setWorkOrderCode(cursor.getLong(1));
					wo.setMD5Sum(cursor.getString(3));
					wo.setUUID(cursor.getString(4));
					wo.setSyncStatus(cursor.getString(5));
					wo.setSyncResult(cursor.getString(6));
					// The three header timestamps are stored as longs and converted with
					// SQLiteUtils.toDate. getBatch writes them back through
					// toSQLiteCompatibleDate.
					wo.setCallDate(SQLiteUtils.toDate(cursor.getLong(7)));
					wo.setScheduleDate(SQLiteUtils.toDate(cursor.getLong(8)));
					wo.setCompletedDate(SQLiteUtils.toDate(cursor.getLong(9)));
					wo.setHeaderWorkOrderCode(cursor.getLong(55));
					// Compared as text against the enum names. Any stored value other than the
					// exact None or Partial name, including one that differs only in case, falls
					// back to Full.
					String editable = cursor.getString(74);
					if(editable.equals(Common.EditableTypeEnum.None.toString())){
						wo.setEditableType(Common.EditableTypeEnum.None);
					}
					else if(editable.equals(Common.EditableTypeEnum.Partial.toString())){
						wo.setEditableType(Common.EditableTypeEnum.Partial);
					}
					else{
						wo.setEditableType(Common.EditableTypeEnum.Full);
					}
					// Child foreign keys are copied from ids already set, so wo.setId above must
					// run before these lines.
					wo.getWorkOrderInformation().setWorkOrderForeignKey(wo.getId());
					wo.getWorkOrderInformation().setId(cursor.getLong(10));
					wo.getWorkOrderInformation().setSyncResult(cursor.getString(11));
					wo.getWorkOrderInformation().setPropertyCodeOrig(cursor.getString(12));
					wo.getWorkOrderInformation().setPropertyCodeNew(cursor.getString(13));
					wo.getWorkOrderInformation().setBuildingOrig(cursor.getString(96));
					wo.getWorkOrderInformation().setBuildingNew(cursor.getString(97));
					wo.getWorkOrderInformation().setUnitOrig(cursor.getString(14));
					wo.getWorkOrderInformation().setUnitNew(cursor.getString(15));
					wo.getWorkOrderInformation().setAssetOrig(cursor.getString(62));
					wo.getWorkOrderInformation().setAssetNew(cursor.getString(63));
					wo.getWorkOrderInformation().setTenantOrig(cursor.getString(80));
					wo.getWorkOrderInformation().setTenantNew(cursor.getString(81));
					wo.getWorkOrderInformation().setOccupantNameOrig(cursor.getString(98));
					wo.getWorkOrderInformation().setOccupantNameNew(cursor.getString(99));
					wo.getWorkOrderInformation().setVendorOrig(cursor.getString(70));
					wo.getWorkOrderInformation().setVendorNew(cursor.getString(71));
					wo.getWorkOrderInformation().setTemplateOrig(cursor.getString(72));
					wo.getWorkOrderInformation().setTemplateNew(cursor.getString(73));
					wo.getWorkOrderInformation().setBriefDescOrig(cursor.getString(16));
					wo.getWorkOrderInformation().setBriefDescNew(cursor.getString(17));
					wo.getWorkOrderInformation().setPriorityOrig(cursor.getString(18));
					wo.getWorkOrderInformation().setPriorityNew(cursor.getString(19));
					wo.getWorkOrderInformation().setPriorityNotes(cursor.getString(67));
					wo.getWorkOrderInformation().setCategoryOrig(cursor.getString(20));
					wo.getWorkOrderInformation().setCategoryNew(cursor.getString(21));
					wo.getWorkOrderInformation().setSubCategoryOrig(cursor.getString(22));
					wo.getWorkOrderInformation().setSubCategoryNew(cursor.getString(23));
					wo.getWorkOrderInformation().setStatusOrig(cursor.getString(24));
					wo.getWorkOrderInformation().setStatusNew(cursor.getString(25));
					// The status time goes through the same long-to-Date conversion as the header
					// dates.
					wo.getWorkOrderInformation().setGMTStatus(SQLiteUtils.toDate(cursor.getLong(26)));
					wo.getWorkOrderInformation().setContactOrig(cursor.getString(27));
					wo.getWorkOrderInformation().setContactNew(cursor.getString(28));
					wo.getWorkOrderInformation().setContactInfoOrig(cursor.getString(29));
					wo.getWorkOrderInformation().setContactInfoNew(cursor.getString(30));
					wo.getWorkOrderInformation().setContactEmailOrig(cursor.getString(64));
					wo.getWorkOrderInformation().setContactEmailNew(cursor.getString(65));
					wo.getWorkOrderInformation().setOKToEnterOrig(cursor.getString(31));
					wo.getWorkOrderInformation().setOKToEnterNew(cursor.getString(32));
					wo.getWorkOrderInformation().setTenantResponsibleOrig(cursor.getString(68));
					wo.getWorkOrderInformation().setTenantResponsibleNew(cursor.getString(69));
					wo.getWorkOrderInformation().setTechnicianNotesOrig(cursor.getString(33));
					wo.getWorkOrderInformation().setTechnicianNotesNew(cursor.getString(34));
					wo.getWorkOrderInformation().setMaintenanceNotes(cursor.getString(66));
					wo.getWorkOrderInformation().setReasonOrig(cursor.getString(58));
					wo.getWorkOrderInformation().setReasonNew(cursor.getString(59));
					wo.getWorkOrderInformation().setProblemDescOrig(cursor.getString(35));
					wo.getWorkOrderInformation().setProblemDescNew(cursor.getString(60));
					wo.getWorkOrderInformation().setAccessNotesOrig(cursor.getString(36));
					wo.getWorkOrderInformation().setAccessNotesNew(cursor.getString(61));
					// seven user-defined fields, stored as orig/new column pairs starting at column 82
					for(int i=0;i<7;i++) {
						// For i = 6 this reads column 94 as the original value and 95 as the new
						// one. Column 96 is buildingOrig, so the loop bound and the user-defined
						// column block in Projection must change together.
						wo.getWorkOrderInformation().setUserDefinedOrig(i, cursor.getString(i * 2 + 82));
						wo.getWorkOrderInformation().setUserDefinedNew(i, cursor.getString(i * 2 + 1 + 82));
					}

					// Due dates stay raw longs on the information block, unlike the header dates,
					// which become Date objects.
					wo.getWorkOrderInformation().setDueDateOrig(cursor.getLong(100));
					wo.getWorkOrderInformation().setDueDateNew(cursor.getLong(101));

					// Flags are stored as integers, and only a positive value counts as disabled.
					wo.getWorkOrderInformation().setIsPropertyDisabled(cursor.getInt(75) > 0);
					wo.getWorkOrderInformation().setIsVendorDisabled(cursor.getInt(76) > 0);
					wo.getWorkOrderInformation().setIsCategoryDisabled(cursor.getInt(77) > 0);
					wo.getWorkOrderInformation().setIsSubcategoryDisabled(cursor.getInt(78) > 0);
					wo.getWorkOrderInformation().setIsStatusDisabled(cursor.getInt(79) > 0);

					// The address links to the info row rather than the work order, matching the
					// address.woInfo_id join. The info id must therefore be set first.
					wo.getWorkOrderInformation().getAddress().setWOInfoForeignKey(wo.getWorkOrderInformation().getId());
					wo.getWorkOrderInformation().getAddress().setId(cursor.getLong(37));
					wo.getWorkOrderInformation().getAddress().setAddress1(cursor.getString(38));
					wo.getWorkOrderInformation().getAddress().setAddress2(cursor.getString(39));
					wo.getWorkOrderInformation().getAddress().setAddress3(cursor.getString(40));
					wo.getWorkOrderInformation().getAddress().setAddress4(cursor.getString(41));
					wo.getWorkOrderInformation().getAddress().setCity(cursor.getString(42));
					wo.getWorkOrderInformation().getAddress().setState(cursor.getString(43));
					wo.getWorkOrderInformation().getAddress().setZipCode(cursor.getString(44));
					wo.getWorkOrderInformation().getAddress().setCountry(cursor.getString(49));
					wo.getWorkOrderLabor().setWorkOrderForeignKey(wo.getId());
					wo.getWorkOrderLabor().setId(cursor.getLong(45));
					wo.getWorkOrderLabor().setSyncResult(cursor.getString(46));
					wo.getWorkOrderMaterial().setWorkOrderForeignKey(wo.getId());
					wo.getWorkOrderMaterial().setId(cursor.getLong(47));
					wo.getWorkOrderMaterial().setSyncResult(cursor.getString(48));
					wo.getWorkOrderSubTask().setWorkOrderForeignKey(wo.getId());
					wo.getWorkOrderSubTask().setId(cursor.getLong(56));
					wo.getWorkOrderSubTask().setSyncResult(cursor.getString(57));

					// Messages for the info block are selected through
					// SyncResultMessage.getSelection. The resulting list is set even when empty,
					// so the info object always receives a fresh list.
					messageCursor = context.getContentResolver()
							.query(ManagerUris.CONTENT_SYNCRESULTMSG_URI, SyncResultMessage.Projection,
									SyncResultMessage.getSelection(wo.getWorkOrderInformation()), null, null);
					ArrayList<SyncResultMessage> syncMessages = new ArrayList<SyncResultMessage>();
					if(messageCursor != null){
						if(messageCursor.getCount()>0){
							messageCursor.moveToFirst();
							do {
								SyncResultMessage message = new SyncResultMessage();
								message.setWOInfoForeignKey(wo.getWorkOrderInformation().getId());
								message.setId(messageCursor.getLong(0));
								message.setNodeName(messageCursor.getString(1));
								message.setIsEdited(messageCursor.getString(2));
								message.setNodeValue(messageCursor.getString(3));
								syncMessages.add(message);
							}while(messageCursor.moveToNext());
						}
						messageCursor.close();
					}
					wo.getWorkOrderInformation().setSyncResultMessages(syncMessages);

					// Attachment rows fill the lists created by the constructor. A row whose type
					// is neither Image nor Voice is read but kept in neither list.
					attachmentCursor = context.getContentResolver()
							.query(ManagerUris.CONTENT_ATTACHMENT_URI, WorkOrderAttachment.Projection,
									WorkOrderAttachment.getSelection(wo), null, null);

					if(attachmentCursor != null){
						if(attachmentCursor.getCount()>0){
							attachmentCursor.moveToFirst();
							do {
								WorkOrderAttachment attachment = new WorkOrderAttachment();
								attachment.setWorkOrderForeignKey(wo.getId());
								attachment.setId(attachmentCursor.getLong(0));
								attachment.setFileName(attachmentCursor.getString(1));
								attachment.setIsLocallyStored(attachmentCursor.getLong(2)>0);
								attachment.setType(attachmentCursor.getString(3));
								// In buildXML, this flag decides whether the file name is listed
								// in the outgoing XML.
								attachment.setIsSyncedToVoyager(attachmentCursor.getInt(4) > 0);
								if(attachment.getType().equals("Image")){
									wo.getImageAttachments().add(attachment);
								}
								else if(attachment.getType().equals("Voice")){
									wo.getVoiceAttachments().add(attachment);
								}
							}while(attachmentCursor.moveToNext());
						}
						attachmentCursor.close();
					}
					// The inner finally closes and nulls the call-center cursor for each order, so
					// the outer finally does not close it a second time.
					try{

						callCenterCursor = context.getContentResolver()
								.query(ManagerUris.CONTENT_CALLCENTERCALL_URI, CallCenterCall.Projection,
										"woid = " + wo.getId(), null, null );
						if(callCenterCursor!=null){
							if(callCenterCursor.getCount()>0){
								if(callCenterCursor.moveToFirst()){
									do{
										// CallCenterCall reads its own columns from the positioned
										// cursor.
										CallCenterCall call = new CallCenterCall(callCenterCursor);
										wo.getCalls().add(call);
									}while(callCenterCursor.moveToNext());
								}
							}
						}
					}
					catch (Exception ex){
						throw ex;
					}
					finally {
						if(callCenterCursor != null){
							callCenterCursor.close();
							callCenterCursor = null;
						}
					}
					// Each signature row replaces the previous one, so with several rows the last
					// one read wins. With none, the signature stays null from the constructor.
					signCursor = context.getContentResolver()
							.query(ManagerUris.CONTENT_SIGNATURE_URI, WorkOrderSignature.Projection,
									WorkOrderSignature.getSelection(wo), null,
									null);
					if(signCursor != null){
						if(signCursor.moveToFirst()){
							do {
								WorkOrderSignature sign = new WorkOrderSignature(signCursor);
								sign.setWorkOrderForeignKey(wo.getId());
								wo.setWorkOrderSignature(sign);
							}while(signCursor.moveToNext());
						}
						signCursor.close();
					}
					// Time logs are selected through the labor row loaded above, so the labor id
					// must already be set from column 45.
					timeLogCursor = context.getContentResolver()
							.query(ManagerUris.CONTENT_TIMELOG_URI, TimeLog.Projection,
									TimeLog.getSelection(wo.getWorkOrderLabor()), null, null);
					ArrayList<TimeLog> timeLogs = new ArrayList<TimeLog>();
					if(timeLogCursor != null){
						ArrayList<SyncResultMessage> syncResultMessages;
						if(timeLogCursor.getCount() > 0){
							timeLogCursor.moveToFirst();
							do {
								TimeLog timeLog = new TimeLog();
								timeLog.setWOLaborForeignKey(wo.getWorkOrderLabor().getId());
								timeLog.setId(timeLogCursor.getLong(0));
								timeLog.setWODetailId(timeLogCursor.getLong(1));
								timeLog.setEmployeeCode(timeLogCursor.getString(2));
								timeLog.setEmployeeIdOrig(timeLogCursor.getLong(3));
								timeLog.setEmployeeIdNew(timeLogCursor.getLong(4));
								timeLog.setActualFinishDateOrig(timeLogCursor.getLong(5));
								timeLog.setActualFinishTimeOrig(timeLogCursor.getLong(6));
								timeLog.setActualFinishDateNew(timeLogCursor.getLong(7));
								timeLog.setActualFinishTimeNew(timeLogCursor.getLong(8));
								timeLog.setActualStartDateOrig(timeLogCursor.getLong(9));
								timeLog.setActualStartTimeOrig(timeLogCursor.getLong(10));
								timeLog.setActualStartDateNew(timeLogCursor.getLong(11));
								timeLog.setActualStartTimeNew(timeLogCursor.getLong(12));
								timeLog.setScheduledFinishDateOrig(timeLogCursor.getLong(13));
								timeLog.setScheduledFinishTimeOrig(timeLogCursor.getLong(14));
								timeLog.setScheduledFinishDateNew(timeLogCursor.getLong(15));
								timeLog.setScheduledFinishTimeNew(timeLogCursor.getLong(16));
								timeLog.setScheduledStartDateOrig(timeLogCursor.getLong(17));
								timeLog.setScheduledStartTimeOrig(timeLogCursor.getLong(18));
								timeLog.setScheduledStartDateNew(timeLogCursor.getLong(19));
								timeLog.setScheduledStartTimeNew(timeLogCursor.getLong(20));
								// Deleted and updated flags are stored as integers and turned into
								// Yes or No text here; any non-zero value means Yes.
								timeLog.setIsDeleted((timeLogCursor.getInt(21) != 0)?"Yes":"No");
								timeLog.setIsUpdated((timeLogCursor.getInt(22) != 0)?"Yes":"No");
								timeLog.setUUID(timeLogCursor.getString(23));
								timeLogs.add(timeLog);
								// messageCursor is reused for each child's messages and closed
								// after each loop. The outer finally closes it only when a read
								// throws before that close.
								messageCursor = context.getContentResolver()
										.query(ManagerUris.CONTENT_SYNCRESULTMSG_URI, SyncResultMessage.Projection,
												SyncResultMessage.getSelection(timeLog), null, null);
								syncResultMessages = new ArrayList<SyncResultMessage>();
								if(messageCursor != null){
									if(messageCursor.getCount()>0){
										messageCursor.moveToFirst();
										do {
											SyncResultMessage message = new SyncResultMessage();
											message.setTimeLogForeignKey(timeLog.getId());
											message.setId(messageCursor.getLong(0));
											message.setNodeName(messageCursor.getString(1));
											message.setIsEdited(messageCursor.getString(2));
											message.setNodeValue(messageCursor.getString(3));
											syncResultMessages.add(message);
										}while(messageCursor.moveToNext());
									}
									messageCursor.close();
								}
								timeLog.setSyncResultMessages(syncResultMessages);
							}while(timeLogCursor.moveToNext());
						}
						timeLogCursor.close();
						// The list is set only when the cursor is non-null; otherwise the labor
						// object keeps the time-log list it already had.
						wo.getWorkOrderLabor().setTimeLogs(timeLogs);
					}
					// Items are selected through the material row, whose id came from column 47.
					itemCursor = context.getContentResolver()
							.query(ManagerUris.CONTENT_ITEM_URI, Item.Projection,
									Item.getSelection(wo.getWorkOrderMaterial()), null, null);
					ArrayList<Item> items = new ArrayList<Item>();
					if(itemCursor != null){
						if(itemCursor.getCount() > 0){
							itemCursor.moveToFirst();
							do {
								Item item = new Item();
								item.setWOMaterialForeignKey(wo.getWorkOrderMaterial().getId());
								item.setId(itemCursor.getLong(0));
								item.setWODetailId(itemCursor.getLong(1));
								item.setItemTypeCodeOrig(itemCursor.getString(2));
								item.setItemTypeCodeNew(itemCursor.getString(3));
								item.setInvLocationCodeOrig(itemCursor.getString(4));
								item.setInvLocationCodeNew(itemCursor.getString(5));
								// Quantities are read as doubles, so a fractional amount such as
								// 2.5 is kept.
								item.setQuantityOrig(itemCursor.getDouble(6));
								item.setQuantityNew(itemCursor.getDouble(7));
								item.setItemTypeDescOrig(itemCursor.getString(8));
								item.setItemTypeDescNew(itemCursor.getString(9));
								item.setIsDeleted((itemCursor.getInt(10) != 0)?"Yes":"No");
								item.setIsUpdated((itemCursor.getInt(11) != 0)?"Yes":"No");
								item.setUUID(itemCursor.getString(12));
								items.add(item);
								messageCursor = context.getContentResolver()
										.query(ManagerUris.CONTENT_SYNCRESULTMSG_URI, SyncResultMessage.Projection,
												SyncResultMessage.getSelection(item), null, null);
								ArrayList<SyncResultMessage> SyncResultMessages = new ArrayList<SyncResultMessage>();
								if(messageCursor != null){
									if(messageCursor.getCount()>0){
										messageCursor.moveToFirst();
										do {
											SyncResultMessage message = new SyncResultMessage();
											message.setItemForeignKey(item.getId());
											message.setId(messageCursor.getLong(0));
											message.setNodeName(messageCursor.getString(1));
											message.setIsEdited(messageCursor.getString(2));
											message.setNodeValue(messageCursor.getString(3));
											SyncResultMessages.add(message);
										}while(messageCursor.moveToNext());
									}
									messageCursor.close();
								}
								item.setSyncResultMessages(SyncResultMessages);
							}while(itemCursor.moveToNext());
						}
						itemCursor.close();
						wo.getWorkOrderMaterial().setItems(items);
					}
					// Subtasks hang off the workordersubtask row from column 56, and each one
					// carries its own work order code.
					subTaskCursor = context.getContentResolver()
							.query(ManagerUris.CONTENT_SUBTASK_URI, SubTask.Projection,
									SubTask.getSelection(wo.getWorkOrderSubTask()), null, null);
					ArrayList<SubTask> subTasks = new ArrayList<SubTask>();
					if(subTaskCursor != null){
						if(subTaskCursor.getCount() > 0){
							subTaskCursor.moveToFirst();
							do {
								SubTask subTask = new SubTask();
								subTask.setWOSubTaskForeignKey(wo.getWorkOrderSubTask().getId());
								subTask.setId(subTaskCursor.getLong(0));
								subTask.setWorkOrderCode(subTaskCursor.getLong(1));
								subTask.setAccessNotes(subTaskCursor.getString(2));
								subTask.setBriefDesc(subTaskCursor.getString(3));
								subTask.setCategoryNew(subTaskCursor.getString(4));
								subTask.setCategoryOrig(subTaskCursor.getString(5));
								subTask.setPriorityNew(subTaskCursor.getString(6));
								subTask.setPriorityOrig(subTaskCursor.getString(7));
								subTask.setProblemDesc(subTaskCursor.getString(8));
								subTask.setStatusNew(subTaskCursor.getString(9));
								subTask.setStatusOrig(subTaskCursor.getString(10));
								subTask.setSubCategoryNew(subTaskCursor.getString(11));
								subTask.setSubCategoryOrig(subTaskCursor.getString(12));
								subTask.setTechNotesNew(subTaskCursor.getString(13));
								subTask.setTechNotesOrig(subTaskCursor.getString(14));
								// Only an updated flag is read for subtasks; non-zero becomes Yes.
								subTask.setIsUpdated((subTaskCursor.getInt(15) != 0)?"Yes":"No");
								subTasks.add(subTask);
								messageCursor = context.getContentResolver()
										.query(ManagerUris.CONTENT_SYNCRESULTMSG_URI, SyncResultMessage.Projection,
												SyncResultMessage.getSelection(subTask), null, null);
								ArrayList<SyncResultMessage> SyncResultMessages = new ArrayList<SyncResultMessage>();
								if(messageCursor != null){
									if(messageCursor.getCount()>0){
										messageCursor.moveToFirst();
										do {
											SyncResultMessage message = new SyncResultMessage();
											message.setItemForeignKey(subTask.getId());
											message.setId(messageCursor.getLong(0));
											message.setNodeName(messageCursor.getString(1));
											message.setIsEdited(messageCursor.getString(2));
											message.setNodeValue(messageCursor.getString(3));
											SyncResultMessages.add(message);
										}while(messageCursor.moveToNext());
									}
									messageCursor.close();
								}
								subTask.setSyncResultMessages(SyncResultMessages);
							}while(subTaskCursor.moveToNext());
						}
						subTaskCursor.close();
						wo.getWorkOrderSubTask().setSubTasks(subTasks);
					}
					// The order is added only after all its children have loaded, so an exception
					// in any child query ends the whole call with nothing returned.
					workorders.add(wo);
				}
			}
		} 
		catch(Exception ex){
			throw ex;
		}
		finally{
			// Closes whatever is still open, including the last messageCursor if a nested read
			// threw before its own close.
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
			if(messageCursor != null){
				messageCursor.close();
				messageCursor = null;
			}
			if(attachmentCursor != null){
				attachmentCursor.close();
				attachmentCursor = null;
			}
			if(timeLogCursor != null){
				timeLogCursor.close();
				timeLogCursor = null;
			}
			if(itemCursor != null){
				itemCursor.close();
				itemCursor = null;
			}
			if(signCursor != null){
				signCursor.close();
				signCursor = null;
			}
			if(subTaskCursor != null){
				subTaskCursor.close();
				subTaskCursor = null;
			}
			if (callCenterCursor!=null){
				callCenterCursor.close();
				callCenterCursor = null;
			}
		}
		return workorders;
	}

	/**
	 * Counts rows through the header URI using a count(_id) projection and reads the single result
	 * row.
	 */
	public static int getWorkOrderCount(Context context) throws Exception {
		Cursor cursor = null;
		String[] projection = new String[] {"count(_id)"};
		int wocount = 0;
		try{
			cursor = context.getContentResolver()
					.query(ManagerUris.CONTENT_WOHEADER_URI, projection, null, null, null);
			// An aggregate count returns one row even when no rows match, so moveToFirst lands on
			// it and 0 is read in that case.
			cursor.moveToFirst();
			wocount = cursor.getInt(0);
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return wocount;
	}


	/**
	 * Resets the order to the constructor's empty state; passing true keeps the image and voice
	 * attachments and the signature. Call-center calls, the UUID, the sync controller and the
	 * inherited id are left as they are in either case.
	 */
	public void clearWorkOrder(boolean clearAllButAttachments){
		mWorkOrderInformation = new WorkOrderInformation();
		if(!clearAllButAttachments){
			mImageAttachments = new ArrayList<WorkOrderAttachment>();
			mVoiceAttachments = new ArrayList<WorkOrderAttachment>();
			mWorkOrderSignature = null;
		}
		mWorkOrderMaterial = new WorkOrderMaterial();
		mWorkOrderLabor = new WorkOrderLabor();
		mWorkOrderSubTask = new WorkOrderSubTask();
		mMD5Sum = "";
		mSyncStatus = "";
		mSyncResult = "";
		mWorkOrderCode = 0;
		mHeaderWorkOrder = 0;
		mEditableType = Common.EditableTypeEnum.Full;
		mCallDate = null;
		mScheduleDate = null;
		mCompletedDate = null;
	}

	public String getMD5Sum() {
		return mMD5Sum;
	}
	public void setMD5Sum(String md5sum) {
		this.mMD5Sum = md5sum;
	}

	/**
	 * Generates a new random UUID string; within this class, only getBatch calls it, for unsaved
	 * orders.
	 */
	private void setRandomUUID() {
		mUUID = UUID.randomUUID().toString();
	}

	/**
	 * Never returns null. A missing UUID reads as an empty string, which buildXML then places in
	 * the GUID attribute.
	 */
	public String getUUID() {
		if(mUUID == null) {
			return "";
		}
		return mUUID;
	}

	public void setUUID(final String uuid) {
		this.mUUID = uuid ;
	}

	public String getSyncStatus() {
		return mSyncStatus;
	}
	public void setSyncStatus(String syncStatus) {
		this.mSyncStatus = syncStatus;
	}
	public String getSyncResult() {
		return mSyncResult;
	}
	public void setSyncResult(String syncResult) {
		this.mSyncResult = syncResult;
	}

	public long getWorkOrderCode() {
		return mWorkOrderCode;
	}
	public void setWorkOrderCode(long mWorkOrderCode) {
		this.mWorkOrderCode = mWorkOrderCode;
	}
	/**
	 * Formats the code for display. A positive code such as 1042 uses wo_hdr_short; a negative
	 * code such as -3 uses new_wo_hdr_short with the sign dropped, giving 3. A code of 0 throws.
	 */
	public String displayWorkOrderCode(final Context context) throws Exception {
		if(mWorkOrderCode>0) {
			// Locale.US keeps the formatted digits ASCII whatever the device locale.
			return String.format(Locale.US, context.getResources().getString(R.string.wo_hdr_short), mWorkOrderCode);
		}
		else if(mWorkOrderCode<0){
			return String.format(Locale.US,
					context.getResources().getString(R.string.new_wo_hdr_short), Math.abs(mWorkOrderCode));
		}
		else {
			throw new Exception("Cannot display code for 0");
		}
	}

	public long getHeaderWorkOrderCode() {
		return mHeaderWorkOrder;
	}
	public void setHeaderWorkOrderCode(long headerWorkOrderId) {
		this.mHeaderWorkOrder = headerWorkOrderId;
	}

	public Common.EditableTypeEnum getEditableType(){
		return mEditableType;
	}

	public void setEditableType(Common.EditableTypeEnum editableType){
		mEditableType = editableType;
	}

	public Date getCallDate() {
		return mCallDate;
	}
	public void setCallDate(Date callDate) {
		this.mCallDate = callDate;
	}
	/**
	 * Returns an empty string for a missing call date instead of formatting null.
	 */
	public String getCallDateString(DateFormat dateformat) {
		if(mCallDate == null) {
			return "";
		}
		return dateformat.format(mCallDate);
	}

	public Date getScheduleDate() {
		return mScheduleDate;
	}
	
	public void setScheduleDate(Date scheduleDate) {
		this.mScheduleDate = scheduleDate;
	}
	public String getScheduleDateString(DateFormat dateformat){
		if(mScheduleDate == null){
			return "";
		}
		return dateformat.format(mScheduleDate);
	}
	public Date getCompletedDate() {
		return mCompletedDate;
	}
	
	public void setCompletedDate(Date completedDate) {
		this.mCompletedDate = completedDate;
	}
	public WorkOrderInformation getWorkOrderInformation() {
		return mWorkOrderInformation;
	}
	
	public void setWorkOrderInformation(WorkOrderInformation workOrderInformation) {
		this.mWorkOrderInformation = workOrderInformation;
	}
	
	public ArrayList<WorkOrderAttachment> getImageAttachments() {
		return mImageAttachments;
	}

	public void setImageAttachments(ArrayList<WorkOrderAttachment> imageAttachments) {
		this.mImageAttachments = imageAttachments;
	}

	public ArrayList<WorkOrderAttachment> getVoiceAttachments() {
		return mVoiceAttachments;
	}

	public void setVoiceAttachments(ArrayList<WorkOrderAttachment> voiceAttachments) {
		this.mVoiceAttachments = voiceAttachments;
	}

	/**
	 * Clears the clicked flag on every voice attachment, for instance before clickVoiceAttachment
	 * marks a single one.
	 */
	public void unClickAllVoiceAttachments() {
		for(WorkOrderAttachment attach: mVoiceAttachments) {
			attach.setIsClicked(false);
		}
	}
	/**
	 * pos must be a valid index into the voice list; otherwise ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public void clickVoiceAttachment(int pos) {
		mVoiceAttachments.get(pos).setIsClicked(true);
	}
	public ArrayList<CallCenterCall> getCalls(){
		return mCallCenterCalls;
	}
	public void setCalls(ArrayList<CallCenterCall> callCenterCalls){
		mCallCenterCalls = callCenterCalls;
	}

	public WorkOrderMaterial getWorkOrderMaterial() {
		return mWorkOrderMaterial;
	}
	
	public void setWorkOrderMaterial(WorkOrderMaterial workOrderMaterial) {
		this.mWorkOrderMaterial = workOrderMaterial;
	}
	
	public WorkOrderLabor getWorkOrderLabor() {
		return mWorkOrderLabor;
	}
	
	public void setWorkOrderLabor(WorkOrderLabor workOrderLabor) {
		this.mWorkOrderLabor = workOrderLabor;
	}

	public WorkOrderSignature getWorkOrderSignature(){
		return mWorkOrderSignature;
	}

	public void setWorkOrderSignature(WorkOrderSignature workOrderSignature){
		mWorkOrderSignature = workOrderSignature;
	}

	public WorkOrderSubTask getWorkOrderSubTask(){
		return mWorkOrderSubTask;
	}

	public void setWorkOrderSubTask(WorkOrderSubTask workOrderSubTask){
		mWorkOrderSubTask = workOrderSubTask;
	}

	/**
	 * Serialises the whole order for sync; with a code of 0, only what addInitial writes is
	 * returned and no WorkOrder element appears. Child blocks come from their own buildXML methods
	 * and are appended raw in a fixed order: information, attachments, an empty call-center log,
	 * material, labor, subtasks, signature, status changes.
	 */
	public String buildXML(final Context context) throws Exception {
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.addInitial();
		if(mWorkOrderCode != 0) {
			// The opening tag carries md5sum, the GUID (empty when there is no UUID) and the
			// editable type name as attributes.
			xmlBuilder.addSingleTagWithInnerString("WorkOrder", String.format(Locale.US,
					"md5sum=\"%s\" GUID=\"%s\" IsEditable=\"%s\"", mMD5Sum, this.getUUID(), this.getEditableType().toString()));
			xmlBuilder.addTagToXMLWithValue("SyncStatus", mSyncStatus);
			xmlBuilder.addTagToXMLWithValue("SyncResult", mSyncResult);
			xmlBuilder.addTagToXMLWithValue("WOId", String.valueOf(mWorkOrderCode));
			if(mCallDate != null){
				// Dates use Common.StatusDateTimeFormat. A null date still produces an empty
				// self-closed element, so each date element is always present.
				xmlBuilder.addTagToXMLWithValue("CallDate", Common.StatusDateTimeFormat.format(mCallDate).toString());
			}
			else{
				xmlBuilder.addSelfClosedTag("CallDate");
			}
			if(mScheduleDate != null){
				xmlBuilder.addTagToXMLWithValue("ScheduleDate", Common.StatusDateTimeFormat.format(mScheduleDate).toString());
			}
			else{
				xmlBuilder.addSelfClosedTag("ScheduleDate");
			}
			if(mCompletedDate != null){
				xmlBuilder.addTagToXMLWithValue("CompletedDate", Common.StatusDateTimeFormat.format(mCompletedDate).toString());
			}
			else{
				xmlBuilder.addSelfClosedTag("CompletedDate");
			}
			xmlBuilder.addSingleRawValue(mWorkOrderInformation.buildXML());
			xmlBuilder.addSingleTagWithNoInnerString("WorkOrderAttachments");
			// Only attachments flagged as synced are listed. Image and voice file names share the
			// one WorkOrderAttachments element, images first.
			for(int i=0;i<mImageAttachments.size();i++) {
				if(mImageAttachments.get(i).getIsSyncedToVoyager()) {
					xmlBuilder.addTagToXMLWithValue("Attachment", mImageAttachments.get(i).getFileName());
				}
			}
			for(int i=0;i<mVoiceAttachments.size();i++) {
				if(mVoiceAttachments.get(i).getIsSyncedToVoyager()) {
					xmlBuilder.addTagToXMLWithValue("Attachment", mVoiceAttachments.get(i).getFileName());
				}
			}
			xmlBuilder.addEndTag("WorkOrderAttachments");
			// The call-center log element is always written empty; the calls loaded into
			// mCallCenterCalls are not serialised here.
			xmlBuilder.addSingleTagWithNoInnerString("CallCenterLog");
			xmlBuilder.addEndTag("CallCenterLog");
			xmlBuilder.addSingleRawValue(mWorkOrderMaterial.buildXML());
			xmlBuilder.addSingleRawValue(mWorkOrderLabor.buildXML());
			xmlBuilder.addSingleRawValue(mWorkOrderSubTask.buildXML());

			// An empty WorkOrderSignature stands in when none exists, so the signature block is
			// always present.
			if(mWorkOrderSignature == null){
				xmlBuilder.addSingleRawValue((new WorkOrderSignature()).buildXML());
			}
			else{
				xmlBuilder.addSingleRawValue(mWorkOrderSignature.buildXML());
			}

			xmlBuilder.addSingleTagWithNoInnerString("WorkOrderStatusChanges");
			// Status changes come from a separate lookup by the stored id. A null or empty result
			// leaves the element with no children.
			ArrayList<WorkOrderStatusChange> logs = WorkOrderUtility.getStatusChangeLog(context, mId);
			if(logs != null && !logs.isEmpty()){
				for(int i=0; i<logs.size();i++){
					xmlBuilder.addSingleRawValue(logs.get(i).buildXML());
				}
			}
			xmlBuilder.addEndTag("WorkOrderStatusChanges");
			xmlBuilder.addEndTag("WorkOrder");
		}
		return xmlBuilder.toString();
	}

	/**
	 * Builds the operations with getBatch and applies them in one applyBatch call to the authority
	 * named here, which has to match the provider's registered authority.
	 */
	@Override
	public void write(final Context context) throws Exception {
		// The shared batch pointer is reset first, because getBatch reads it right after adding
		// the header operation and puts that value into wo_id for every child row.
		SQLiteUtils.resetBatchPointer();
		mOpsList = this.getBatch(context, null);
		ContentProviderResult[] result = context.getContentResolver()
                .applyBatch("com.evremex.maintenance.provider", mOpsList);
		// result[0] belongs to the header operation, the first one getBatch adds. Only an order
		// whose mId is still 0 after getBatch takes its id from that result's URI; an order
		// already known keeps its id.
		if((mId == 0) && result[0] != null && result[0].uri != null) {
            mId = ContentUris.parseId(result[0].uri);
        }
	}

	/**
	 * Deletes the header row by id and reports whether at least one row was removed.
	 */
	@Override
	public boolean delete(final Context context) throws Exception {
		return 0 < context.getContentResolver().delete(
				ManagerUris.CONTENT_WOHEADER_URI,
				"_id = " + this.getId(), null);
	}

	/**
	 * Writes Queued straight into the stored row's syncstatus column and skips orders whose id is
	 * 0 or less. The in-memory mSyncStatus is not changed.
	 */
	public void setQueued(final Context context) {
		if(mId > 0){
			ContentValues cv = new ContentValues();
			cv.put("syncstatus", "Queued");
			context.getContentResolver().update(ManagerUris.CONTENT_WOHEADER_URI,
					cv, "_id = " + mId, null);
		}
	}
	
	/**
	 * The same controller is returned each time, refreshed with the current mId, which changes
	 * once write inserts a new order.
	 */
	public SyncController getSyncController() {
		mSyncController.setId(mId);
		return mSyncController;
	}

	/**
	 * Flattens the order into provider operations in a fixed order: the header; the information
	 * block; an optional status-change entry; labor; material; each attachment; each call-center
	 * call; the signature if any; the subtasks; and, for stored orders, an attachment cleanup.
	 * Each child gets mId as its foreign key plus a values map that carries batchPointer, under
	 * wo_id or, for calls, woid. The list is also kept in mOpsList.
	 */
	@Override
	public ArrayList<ContentProviderOperation> getBatch
			(final Context context, ContentValues workorderVal) throws Exception {
		mOpsList = new ArrayList<ContentProviderOperation>();
		// A known code with no local id means the row may already be stored, so the local id is
		// looked up by code before the header operation is built.
		if((mId == 0) && (mWorkOrderCode != 0)) {
			mId = SQLiteUtils.getClientIdByCode
					(context, ManagerUris.CONTENT_WOHEADER_URI, "code", mWorkOrderCode);
		}
		else if((mId == 0) && (mWorkOrderCode == 0)) {
			// A brand-new order gets its code from getMinimumNewID and a fresh UUID.
			mWorkOrderCode = SQLiteUtils.getMinimumNewID(context,
					ManagerUris.CONTENT_WOHEADER_URI, "code");
			setRandomUUID();
		} 
		ContentValues cv = new ContentValues();
		cv.put("code", mWorkOrderCode);
		// An unsaved order with a negative code also gets a fresh UUID here. When the branch above
		// produced a negative code, this replaces the UUID it just generated.
		if(mId == 0 && mWorkOrderCode < 0){
			setRandomUUID();
		}
		cv.put("md5sum", mMD5Sum);
		cv.put("suuid", mUUID);
		// Every save writes the Normal sync state, whatever state the row had before.
		cv.put("syncState", SyncController.SyncStateEnum.Normal.index());
		cv.put("syncstatus", mSyncStatus);
		cv.put("syncresult", mSyncResult);
		cv.put("callms",
				SQLiteUtils.toSQLiteCompatibleDate(mCallDate));
		cv.put("schedulems",
				SQLiteUtils.toSQLiteCompatibleDate(mScheduleDate));
		cv.put("completedms",
				SQLiteUtils.toSQLiteCompatibleDate(mCompletedDate));
		cv.put("headerWO_id", mHeaderWorkOrder);
		cv.put("editable", mEditableType.toString());
		mOpsList.add(postToBatch(ManagerUris.CONTENT_WOHEADER_URI, cv, workorderVal));
		// Read right after the header operation is added. Every child values map below carries
		// this value, tying the children to this batch's header row.
		int batchPointer = SQLiteUtils.getBatchPointer();
		
		ContentValues woinfovals = new ContentValues();
		woinfovals.put("wo_id", batchPointer);
		// Children receive mId before building their operations, so a stored order's children
		// carry its real id while a new order's carry 0.
		mWorkOrderInformation.setWorkOrderForeignKey(mId);
		mOpsList.addAll(mWorkOrderInformation.getBatch(context, woinfovals));
		// A status-change record is added only for stored orders whose information block asks for
		// one. It uses the new status, the new reason and the GMT status time.
		if(mId > 0 && mWorkOrderInformation.getLogStatusChange()){
			ContentValues woscValues = new ContentValues();
			woscValues.put("wo_id", batchPointer);
			WorkOrderStatusChange wosc = new WorkOrderStatusChange(mId, mWorkOrderInformation.getStatusNew(),
					mWorkOrderInformation.getReasonNew(),
					mWorkOrderInformation.getGMTStatus());
			mOpsList.addAll(wosc.getBatch(context, woscValues));
		}
		ContentValues laborcv = new ContentValues();
		laborcv.put("wo_id", batchPointer);
		mWorkOrderLabor.setWorkOrderForeignKey(mId);
		mOpsList.addAll(mWorkOrderLabor.getBatch(context, laborcv));
		
		ContentValues matcv = new ContentValues();
		matcv.put("wo_id", batchPointer);
		mWorkOrderMaterial.setWorkOrderForeignKey(mId);
		mOpsList.addAll(mWorkOrderMaterial.getBatch(context, matcv));
		
		ContentValues attachmentcv = new ContentValues();
		attachmentcv.put("wo_id", batchPointer);
		// Collects every attachment file name for the cleanup at the end. For example, an image
		// a.jpg and a voice note b.3gp give [a.jpg, b.3gp].
		ArrayList<String> remove_list = new ArrayList<String>();
		// One values map is shared by all attachments, so each attachment's getBatch sees the same
		// wo_id.
		for(WorkOrderAttachment attachment: mImageAttachments) {
			attachment.setWorkOrderForeignKey(mId);
			remove_list.add(attachment.getFileName());
			mOpsList.addAll(attachment.getBatch(context, attachmentcv));
		}
		for(WorkOrderAttachment attachment: mVoiceAttachments) {
			attachment.setWorkOrderForeignKey(mId);
			remove_list.add(attachment.getFileName());
			mOpsList.addAll(attachment.getBatch(context, attachmentcv));
		}

		// Call-center rows link back through a woid column rather than wo_id, the same column
		// getWorkOrders filters on.
		ContentValues callcentercv = new ContentValues();
		callcentercv.put("woid", batchPointer);
		ArrayList<String> removeCallCenterCallList = new ArrayList<>();
		for(CallCenterCall call: mCallCenterCalls){
			call.setWOForeignKey(mId);
			removeCallCenterCallList.add(String.valueOf(call.getCallLogId()));
			mOpsList.addAll(call.getBatch(context, callcentercv));
		}

		// A null signature adds no operation at all.
		if(mWorkOrderSignature != null) {
			ContentValues signcv = new ContentValues();
			signcv.put("wo_id", batchPointer);
			mWorkOrderSignature.setWorkOrderForeignKey(mId);
			mOpsList.addAll(mWorkOrderSignature.getBatch(context, signcv));
		}

		ContentValues subtaskcv = new ContentValues();
		subtaskcv.put("wo_id", batchPointer);
		mWorkOrderSubTask.setWorkOrderForeignKey(mId);
		mOpsList.addAll(mWorkOrderSubTask.getBatch(context, subtaskcv));

		// drop stored attachments of an existing work order that are no longer in the lists
		if(mId > 0) {
			// With names present, they go to deleteInBatch as its value list. With both attachment
			// lists empty, the name filter and values are null, leaving only the wo_id filter.
			if(remove_list.size() > 0) {
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_ATTACHMENT_URI,
						"wo_id", "fileName", remove_list.toArray(new String[0])));
			}
			else{
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_ATTACHMENT_URI,
						"wo_id", null, null));
			}
		}
		return mOpsList;
	}
}
