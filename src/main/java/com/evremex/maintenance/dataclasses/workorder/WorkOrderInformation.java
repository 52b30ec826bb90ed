package com.evremex.maintenance.dataclasses.workorder;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one work order's editable fields as Orig/New pairs. A null New value means the field has
 * not been edited. Display getters prefer New and fall back to Orig, then to "". It is
 * Serializable and is also written to the database and to XML.
 */
public class WorkOrderInformation extends BaseDataClass implements Serializable {

	/**
	 * Keep this value unchanged while the serialized form stays compatible, so earlier serialized
	 * instances still deserialize.
	 */
	private static final long serialVersionUID = 5878270075635855865L;
		
	/**
	 * Starts as "" and is stored as given by write and getBatch.
	 */
	private String 	mSyncResult;
	
	//Property Code
	private String 	mPropertyCodeOrig;
	private String 	mPropertyCodeNew;
	private boolean mPropertyDisabled;
	
	//Building and Unit
	private String 	mBuildingOrig;
	private String 	mBuildingNew;
	private String 	mUnitOrig;
	private String 	mUnitNew;
	private String 	mOccupantNameOrig;
	private String 	mOccupantNameNew;
	
	//Asset
	private String 	mAssetOrig;
	private String 	mAssetNew;
	
	//Bill To
	private String 	mTenantOrig;
	private String 	mTenantNew;
	
	//Vendor
	private String 	mVendorOrig;
	private String 	mVendorNew;
	private boolean mVendorDisabled;
	
	//Template
	private String 	mTemplateOrig;
	private String 	mTemplateNew;
	
	//Title/Description
	private String 	mBriefDescOrig;
	private String 	mBriefDescNew;
	private String 	mPriorityOrig;
	private String 	mPriorityNew;
	private String 	mPriorityNotes;
	private String 	mCategoryOrig;
	private String 	mCategoryNew;
	private boolean mCategoryDisabled;
	private String 	mSubCategoryOrig;
	private String 	mSubCategoryNew;
	private boolean	mSubcategoryDisabled;
	
	/**
	 * Created in the constructor. Written after the work order information row, using its id as
	 * the foreign key.
	 */
	private Address mAddress;
	
	//Contact Info
	private String 	mContactOrig;
	private String 	mContactNew;
	private String 	mContactInfoOrig;
	private String 	mContactInfoNew;
	private String 	mContactEmailOrig;
	private String 	mContactEmailNew;
	
	//Problem Details
	private String 	mOKToEnterOrig;
	private String 	mOKToEnterNew;
	private String 	mTenantResponsibleOrig;
	private String 	mTenantResponsibleNew;
	private String 	mTechnicianNotesOrig;
	private String 	mTechnicianNotesNew;
	private String 	mMaintenanceNotes;
	
	//User Defined List
	private ArrayList<String> mUserDefinedOrigList;
	private ArrayList<String> mUserDefinedNewList;
	
	//Status and Reason Code
	private String 	mStatusOrig;
	private String 	mStatusNew;
	private boolean	mStatusDisabled;
	private boolean mLogStatusChange;
	private String 	mReasonOrig;
	private String 	mReasonNew;
	/**
	 * A null value yields a self-closed GMTStatus tag in buildXML.
	 */
	private Date 	mGMTStatus;
	
	//Problem Desc
	private String 	mProblemDescOrig;
	private String 	mProblemDescNew;
	private String 	mAccessNotesOrig;
	private String 	mAccessNotesNew;
	
	//Due Date
	private long 	mDueDateOrig;
	private long 	mDueDateNew;
	
	/**
	 * Each message is written after this record and keyed to its id.
	 */
	private ArrayList<SyncResultMessage> mSyncResultMessages;
	
	/**
	 * 0 means no parent work order is known. write and getBatch only look up an existing row when
	 * this is positive.
	 */
	private long 	mWorkOrderForeignKey;
	
	public WorkOrderInformation() {
		
		// Starts with no parent work order, so write and getBatch skip the wo_id lookup until one
		// is set.
		setWorkOrderForeignKey(0);
		
		this.mAddress = new Address();
		
		this.mSyncResultMessages = new ArrayList<SyncResultMessage>();
		
		this.mUserDefinedOrigList = new ArrayList<String>();
		this.mUserDefinedNewList = new ArrayList<String>();
		
		// Both lists are pre-filled with seven nulls, one per user defined slot 0 to 6.
		// ArrayList.set only works on an existing element, and buildXML, write and getBatch read
		// indices 0 to 6 directly.
		for (int i = 0; i < 7; i++) {
			this.mUserDefinedOrigList.add(null);
			this.mUserDefinedNewList.add(null);
		}
		
		mSyncResult = "";
		
		//Property Code
		mPropertyCodeOrig = null;
		mPropertyCodeNew = null;
		
		//Building
		mBuildingOrig = null;
		mBuildingNew = null;
		
		//Unit
		mUnitOrig = null;
		mUnitNew = null;
		
		//Occupant Name
		mOccupantNameOrig = null;
		mOccupantNameNew = null;
		
		//Asset
		mAssetOrig = null;
		mAssetNew = null;
		
		//Bill To
		mTenantOrig = null;
		mTenantNew = null;
		
		//Vendor
		mVendorOrig = null;
		mVendorNew = null;
		
		//Template
		mTemplateOrig = null;
		mTemplateNew = null;
		
		//Title/Description
		mBriefDescOrig = null;
		mBriefDescNew = null;
		
		//Priority
		mPriorityOrig = null;
		mPriorityNew = null;
		mPriorityNotes = null;
		
		//Category
		mCategoryOrig = null;
		mCategoryNew = null;
		
		//Sub Category
		setSubCategoryOrig(null);
		setSubCategoryNew(null);
		
		//Address
		this.mAddress = new Address();
		
		//Contact
		mContactOrig = null;
		mContactNew = null;
		
		//Contact info
		mContactInfoOrig = null;
		mContactInfoNew = null;
		
		//Contact Email
		mContactEmailOrig = null;
		mContactEmailNew = null;
		
		//OK To Enter
		mOKToEnterOrig = null;
		mOKToEnterNew = null;
		
		//Tenant Responsible
		mTenantResponsibleOrig = null;
		mTenantResponsibleNew = null;
		
		//Technician Notes
		mTechnicianNotesOrig = null;
		mTechnicianNotesNew = null;
		
		//Maintenance Notes
		mMaintenanceNotes = "";
		
		//Status
		mStatusOrig = null;
		mStatusNew = null;
		
		//Reason
		mReasonOrig = null;
		mReasonNew = null;
		
		//Problem Desc
		mProblemDescOrig = null;
		mProblemDescNew = null;
		
		//Access Notes
		mAccessNotesOrig = null;
		mAccessNotesNew = null;
		
		//Due Date
		mDueDateOrig = -1;
		mDueDateNew = -1;
		
		mPropertyDisabled = false;
		mVendorDisabled = false;
		mCategoryDisabled = false;
		mSubcategoryDisabled = false;
		mStatusDisabled = false;
		mLogStatusChange = false;
	}

	public String getSyncResult() {
		return mSyncResult;
	}
	public void setSyncResult(String syncResult) {
		this.mSyncResult = syncResult;
	}

	public String getPropertyCodeOrig() {
		return mPropertyCodeOrig;
	}
	public void setPropertyCodeOrig(String propertyCodeOrig) {
		this.mPropertyCodeOrig = propertyCodeOrig;
	}
	
	public String getPropertyCodeNew() {
		return mPropertyCodeNew;
	}
	public void setPropertyCodeNew(String propertyCodeNew) {
		mPropertyCodeNew = propertyCodeNew;
	}
	
	/**
	 * Returns the property code string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getPropertyCodeToDisplay(){
		
		// A non-null new value wins even when it is an empty string, so clearing a field to ""
		// hides the orig value. Only when both are null is "" returned. The other ...ToDisplay
		// methods follow the same rule.
		if (mPropertyCodeNew != null)
			return mPropertyCodeNew ;
		else if (mPropertyCodeOrig != null)
			return mPropertyCodeOrig ;
		
		return "";
	}
	
	/**
	 * Returns true if property editing is disabled
	 * @return	boolean value
	 */
	public boolean getIsPropertyDisabled() {
		return mPropertyDisabled;
	}
	
	public void setIsPropertyDisabled(boolean isDisabled) {
		mPropertyDisabled = isDisabled;
	}
	
	public String getBuildingOrig() {
		return mBuildingOrig;
	}
	public void setBuildingOrig(String buildingOrig) {
		this.mBuildingOrig = buildingOrig;
	}
	
	public String getBuildingNew() {
		return mBuildingNew;
	}
	public void setBuildingNew(String buildingNew) {
		this.mBuildingNew = buildingNew;
	}
	
	/**
	 * Returns the building code string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getBuildingToDisplay(){
		
		if (mBuildingNew != null)
			return mBuildingNew ;
		else if (mBuildingOrig != null)
			return mBuildingOrig ;
		
		return "";
	}
	
	public String getUnitOrig() {
		return mUnitOrig;
	}
	public void setUnitOrig(String unitOrig) {
		this.mUnitOrig = unitOrig;
	}
	
	public String getUnitNew() {
		return mUnitNew;
	}
	public void setUnitNew(String unitNew) {
		this.mUnitNew = unitNew;
	}
	
	/**
	 * Returns the unit string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getUnitToDisplay(){
		
		if (mUnitNew != null)
			return mUnitNew ;
		else if (mUnitOrig != null)
			return mUnitOrig ;
		
		return "";
	}
	
	public String getOccupantNameOrig() {
		return mOccupantNameOrig;
	}
	
	public void setOccupantNameOrig(String occupantOrig) {
		this.mOccupantNameOrig = occupantOrig;
	}
	
	public String getOccupantNameNew() {
		return mOccupantNameNew;
	}
	
	public void setOccupantNameNew(String occupantNew) {
		this.mOccupantNameNew = occupantNew;
	}
	
	/**
	 * Returns the occupant name string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getOccupantNameToDisplay(){
		
		if (mOccupantNameNew != null)
			return mOccupantNameNew ;
		else if (mOccupantNameOrig != null)
			return mOccupantNameOrig ;
		
		return "";
	}
	
	public String getAssetOrig() {
		return mAssetOrig;
	}
	public void setAssetOrig(String assetOrig) {
		this.mAssetOrig = assetOrig;
	}
	
	public String getAssetNew() {
		return mAssetNew;
	}
	public void setAssetNew(String assetNew) {
		this.mAssetNew = assetNew;
	}
	
	/**
	 * Returns the asset string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getAssetToDisplay(){
		
		if (mAssetNew != null)
			return mAssetNew ;
		else if (mAssetOrig != null)
			return mAssetOrig ;
		
		return "";
	}
	
	public String getTenantOrig() {
		return mTenantOrig;
	}
	public void setTenantOrig(String tenantOrig) {
		this.mTenantOrig = tenantOrig;
	}
	
	public String getTenantNew() {
		return mTenantNew;
	}
	public void setTenantNew(String tenantNew) {
		this.mTenantNew = tenantNew;
	}
	
	/**
	 * Returns the tenant string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getTenantToDisplay(){
		
		if (mTenantNew != null)
			return mTenantNew ;
		else if (mTenantOrig != null)
			return mTenantOrig ;
		
		return "";
	}
	
	public String getVendorOrig() {
		return mVendorOrig;
	}
	public void setVendorOrig(String vendorOrig) {
		this.mVendorOrig = vendorOrig;
	}
	
	public String getVendorNew() {
		return mVendorNew;
	}
	public void setVendorNew(String vendorNew) {
		this.mVendorNew = vendorNew;
	}
	
	/**
	 * Returns the vendor string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getVendorToDisplay(){
		
		if (mVendorNew != null)
			return mVendorNew ;
		else if (mVendorOrig != null)
			return mVendorOrig ;
		
		return "";
	}
	
	/**
	 * Returns true if vendor editing is disabled
	 * @return	boolean value
	 */
	public boolean getIsVendorDisabled() {
		return mVendorDisabled;
	}
	
	public void setIsVendorDisabled(boolean isDisabled) {
		mVendorDisabled = isDisabled;
	}
	
	public String getTemplateOrig() {
		return mTemplateOrig;
	}
	public void setTemplateOrig(String templateOrig) {
		this.mTemplateOrig = templateOrig;
	}
	
	public String getTemplateNew() {
		return mTemplateNew;
	}
	public void setTemplateNew(String templateNew) {
		this.mTemplateNew = templateNew;
	}
	
	/**
	 * Returns the template code string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getTemplateToDisplay(){
		
		if (mTemplateNew != null)
			return mTemplateNew ;
		else if (mTemplateOrig != null)
			return mTemplateOrig ;
		
		return "";
	}
	
	public String getBriefDescOrig() {
		return mBriefDescOrig;
	}
	public void setBriefDescOrig(String briefDescOrig) {
		this.mBriefDescOrig = briefDescOrig;
	}
	
	public String getBriefDescNew() {
		return mBriefDescNew;
	}
	public void setBriefDescNew(String briefDescNew) {
		this.mBriefDescNew = briefDescNew;
	}
	
	/**
	 * Returns the brief description string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getBriefDescToDisplay(){
		
		if (mBriefDescNew != null)
			return mBriefDescNew ;
		else if (mBriefDescOrig != null)
			return mBriefDescOrig ;
		
		return "";
	}
	
	public String getProblemDescOrig() {
		return mProblemDescOrig;
	}
	public void setProblemDescOrig(String problemDescOrig) {
		this.mProblemDescOrig = problemDescOrig;
	}
	
	public String getProblemDescNew() {
		return mProblemDescNew;
	}
	public void setProblemDescNew(String problemDescNew) {
		this.mProblemDescNew = problemDescNew;
	}
	
	/**
	 * Returns the problem description string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getProblemDescToDisplay(){
		
		if (mProblemDescNew != null)
			return mProblemDescNew ;
		else if (mProblemDescOrig != null)
			return mProblemDescOrig ;
		
		return "";
	}
	
	public String getPriorityOrig() {
		return mPriorityOrig;
	}
	public void setPriorityOrig(String priorityOrig) {
		this.mPriorityOrig = priorityOrig;
	}
	
	public String getPriorityNew() {
		return mPriorityNew;
	}
	public void setPriorityNew(String priorityNew) {
		this.mPriorityNew = priorityNew;
	}
	
	/**
	 * Returns the priority string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getPriorityToDisplay(){
		
		if (mPriorityNew != null)
			return mPriorityNew ;
		else if (mPriorityOrig != null)
			return mPriorityOrig ;
		
		return "";
	}
	
	/**
	 * Null reads as "" here. buildXML and the database writes still use the raw field, so a null
	 * there skips the XML element.
	 */
	public String getPriorityNotes(){
		if (mPriorityNotes == null)
			return "";
		else
			return mPriorityNotes;
	}
	public void setPriorityNotes(String priorityNotes){
		mPriorityNotes = priorityNotes;
	}
	
	public String getCategoryOrig() {
		return mCategoryOrig;
	}
	public void setCategoryOrig(String categoryOrig) {
		this.mCategoryOrig = categoryOrig;
	}
	
	public String getCategoryNew() {
		return mCategoryNew;
	}
	public void setCategoryNew(String categoryNew) {
		this.mCategoryNew = categoryNew;
	}
	
	/**
	 * Returns the category string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getCategoryToDisplay(){
		
		if (mCategoryNew != null)
			return mCategoryNew ;
		else if (mCategoryOrig != null)
			return mCategoryOrig ;
		
		return "";
	}
	
	/**
	 * Returns true if category editing is disabled
	 * @return	boolean value
	 */
	public boolean getIsCategoryDisabled() {
		return mCategoryDisabled;
	}
	
	public void setIsCategoryDisabled(boolean isDisabled) {
		mCategoryDisabled = isDisabled;
	}
	
	public String getSubCategoryOrig() {
		return mSubCategoryOrig;
	}
	public void setSubCategoryOrig(String subCategoryOrig) {
		this.mSubCategoryOrig = subCategoryOrig;
	}
	
	public String getSubCategoryNew() {
		return mSubCategoryNew;
	}
	public void setSubCategoryNew(String subCategoryNew) {
		this.mSubCategoryNew = subCategoryNew;
	}
	
	/**
	 * Returns the subcategory string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getSubCategoryToDisplay(){
		
		if (mSubCategoryNew != null)
			return mSubCategoryNew ;
		else if (mSubCategoryOrig != null)
			return mSubCategoryOrig ;
		
		return "";
	}
	
	/**
	 * Returns true if subcategory editing is disabled
	 * @return	boolean value
	 */
	public boolean getIsSubcategoryDisabled() {
		return mSubcategoryDisabled;
	}
	
	public void setIsSubcategoryDisabled(boolean isDisabled) {
		mSubcategoryDisabled = isDisabled;
	}
	
	public Address getAddress() {
		return mAddress;
	}
	public void setAddress(Address address) {
		this.mAddress = address;
	}
	
	public String getContactOrig() {
		return mContactOrig;
	}
	public void setContactOrig(String contactOrig) {
		this.mContactOrig = contactOrig;
	}
	
	public String getContactNew() {
		return mContactNew;
	}
	public void setContactNew(String contactNew) {
		this.mContactNew = contactNew;
	}
	
	/**
	 * Returns the contact string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getContactToDisplay(){
		
		if (mContactNew != null)
			return mContactNew ;
		else if (mContactOrig != null)
			return mContactOrig ;
		
		return "";
	}
	
	public String getContactInfoOrig() {
		return mContactInfoOrig;
	}
	
	/**
	 * Strips every non-digit and keeps a '+' only when it is the very first character. For example
	 * "+1 (555) 010-2000" becomes "+15550102000", and "(555) 010-2000" becomes "5550102000". Null
	 * and empty input are stored as given. A leading space before the '+' means the '+' is
	 * dropped.
	 */
	public void setContactInfoOrig(String contactInfoOrig) {
		
		//we should keep any leading '+'
		if(contactInfoOrig!=null && contactInfoOrig.length()>0)
		{
			boolean keepPlus = false;
			if(contactInfoOrig.charAt(0) == '+')
				keepPlus = true;
			contactInfoOrig = contactInfoOrig.replaceAll("[^\\d]", "");
			if(keepPlus)
				contactInfoOrig = "+" + contactInfoOrig;
		}
		this.mContactInfoOrig = contactInfoOrig;
	}
	
	public String getContactInfoNew() {
		return mContactInfoNew;
	}
	
	/**
	 * Same normalisation as setContactInfoOrig, applied to the edited value.
	 */
	public void setContactInfoNew(String contactInfoNew) {
		
		//we should keep any leading '+'
		if(contactInfoNew!=null && contactInfoNew.length()>0)
		{
			boolean keepPlus = false;
			if(contactInfoNew.charAt(0) == '+')
				keepPlus = true;
			contactInfoNew = contactInfoNew.replaceAll("[^\\d]", "");
			if(keepPlus)
				contactInfoNew = "+" + contactInfoNew;
		}
			
		this.mContactInfoNew = contactInfoNew;
	}
	
	/**
	 * Returns the contact info string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getContactInfoToDisplay(){
		
		if (mContactInfoNew != null)
			return mContactInfoNew ;
		else if (mContactInfoOrig != null)
			return mContactInfoOrig ;
		
		return "";
	}
	
	public String getContactEmailOrig() {
		return mContactEmailOrig;
	}
	public void setContactEmailOrig(String contactEmailOrig) {
		this.mContactEmailOrig = contactEmailOrig;
	}

	public String getContactEmailNew() {
		return mContactEmailNew;
	}
	public void setContactEmailNew(String contactEmailNew) {
		this.mContactEmailNew = contactEmailNew;
	}
	
	/**
	 * Returns the contact email string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getContactEmailToDisplay(){
		
		if (mContactEmailNew != null)
			return mContactEmailNew ;
		else if (mContactEmailOrig != null)
			return mContactEmailOrig ;
		
		return "";
	}
	
	public String getOKToEnterOrig() {
		return mOKToEnterOrig;
	}
	public void setOKToEnterOrig(String okToEnterOrig) {
		this.mOKToEnterOrig = okToEnterOrig;
	}
	
	public String getOKToEnterNew() {
		return mOKToEnterNew;
	}
	public void setOKToEnterNew(String okToEnterNew) {
		this.mOKToEnterNew = okToEnterNew;
	}
	
	/**
	 * Returns the OK to enter string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getOKToEnterToDisplay(){
		
		if (mOKToEnterNew != null)
			return mOKToEnterNew ;
		else if (mOKToEnterOrig != null)
			return mOKToEnterOrig ;
		
		return "";
	}
	
	public String getAccessNotesOrig() {
		return mAccessNotesOrig;
	}
	public void setAccessNotesOrig(String accessNotesOrig) {
		this.mAccessNotesOrig = accessNotesOrig;
	}
	
	public String getAccessNotesNew() {
		return mAccessNotesNew;
	}
	public void setAccessNotesNew(String accessNotesNew) {
		this.mAccessNotesNew = accessNotesNew;
	}
	
	/**
	 * Returns the access notes string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getAccessNotesToDisplay(){
		
		if (mAccessNotesNew != null)
			return mAccessNotesNew ;
		else if (mAccessNotesOrig != null)
			return mAccessNotesOrig ;
		
		return "";
	}
	
	public String getTenantResponsibleOrig() {
		return mTenantResponsibleOrig;
	}
	public void setTenantResponsibleOrig(String tenantResponsibleOrig) {
		this.mTenantResponsibleOrig = tenantResponsibleOrig;
	}
	
	public String getTenantResponsibleNew() {
		return mTenantResponsibleNew;
	}
	public void setTenantResponsibleNew(String tenantResponsibleNew) {
		this.mTenantResponsibleNew = tenantResponsibleNew;
	}
	
	/**
	 * Returns the tenant responsible string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getTenantResponsibleToDisplay(){
		
		if (mTenantResponsibleNew != null)
			return mTenantResponsibleNew ;
		else if (mTenantResponsibleOrig != null)
			return mTenantResponsibleOrig ;
		
		return "";
	}
	
	public String getTechnicianNotesOrig() {
		return mTechnicianNotesOrig;
	}
	public void setTechnicianNotesOrig(String technicianNotesOrig) {
		this.mTechnicianNotesOrig = technicianNotesOrig;
	}
	
	public String getTechnicianNotesNew() {
		return mTechnicianNotesNew;
	}
	public void setTechnicianNotesNew(String technicianNotesNew) {
		this.mTechnicianNotesNew = technicianNotesNew;
	}
	
	/**
	 * Returns the technician notes string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getTechnicianNotesToDisplay(){
		
		if (mTechnicianNotesNew != null)
			return mTechnicianNotesNew ;
		else if (mTechnicianNotesOrig != null)
			return mTechnicianNotesOrig ;
		
		return "";
	}
	
	public String getMaintenanceNotes() {
		return mMaintenanceNotes;
	}
	public void setMaintenanceNotes(String maintenanceNotes) {
		this.mMaintenanceNotes = maintenanceNotes;
	}
	
	public String getStatusOrig() {
		return mStatusOrig;
	}
	public void setStatusOrig(String statusOrig) {
		this.mStatusOrig = statusOrig;
	}
	
	public String getStatusNew() {
		return mStatusNew;
	}
	public void setStatusNew(String statusNew) {
		this.mStatusNew = statusNew;
	}
	
	/**
	 * Returns the status string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getStatusToDisplay(){
		
		if (mStatusNew != null)
			return mStatusNew ;
		else if (mStatusOrig != null)
			return mStatusOrig ;
		
		return "";
	}
	
	/**
	 * Returns true if status editing is disabled
	 * @return	boolean value
	 */
	public boolean getIsStatusDisabled() {
		return mStatusDisabled;
	}
	
	public void setIsStatusDisabled(boolean isDisabled) {
		mStatusDisabled = isDisabled;
	}

	/**
	 * Returns true if a status change is to be logged
	 * @return	boolean value
	 */
	public boolean getLogStatusChange() {
		return mLogStatusChange;
	}
	
	/**
	 * Sets whether a status change is to be logged
	 * 
	 * @param isAuditAvailable boolean value set to indicate whether status change log info is needed
	 */
	public void setLogStatusChange(boolean isAuditAvailable) {
		mLogStatusChange = isAuditAvailable;
	}
	
	public String getReasonOrig() {
		return mReasonOrig;
	}
	public void setReasonOrig(String reasonOrig) {
		this.mReasonOrig = reasonOrig;
	}
	
	public String getReasonNew() {
		return mReasonNew;
	}
	public void setReasonNew(String reasonNew) {
		this.mReasonNew = reasonNew;
	}
	
	/**
	 * Returns the Reason Code string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public String getReasonToDisplay(){
		
		if (mReasonNew != null)
			return mReasonNew ;
		else if (mReasonOrig != null)
			return mReasonOrig ;
		
		return "";
	}
	
	/**
	 * Due dates are stored as primitive longs. Passing null to either setter throws a
	 * NullPointerException on unboxing.
	 */
	public Long getDueDateOrig() {
		return mDueDateOrig;
	}
	public void setDueDateOrig(Long dueDate) {
		this.mDueDateOrig = dueDate;
	}
	
	public Long getDueDateNew() {
		return mDueDateNew;
	}
	public void setDueDateNew(Long dueDate) {
		this.mDueDateNew = dueDate;
	}

	/**
	 * Returns the due date that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 */
	public long getDueDate() {

		// Returns -1 when neither the new nor the orig due date is set.
		if (mDueDateNew != -1)
			return mDueDateNew;
		else
			return mDueDateOrig;
	}
	
	/**
	 * Returns the due date string that is displayed by the system. Returns New date string if new value exists,
	 * else it returns the orig date string
	 */
	public String getDueDateToDisplay() {
		
		// Uses Common.DateFormat as the default format.
		return getDueDateToDisplay(Common.DateFormat);
	}
	
	/**
	 * Returns the due date string that is displayed by the system using the required 
	 * dateformat . Returns New date string if new value exists ,
	 * else it returns the orig date string
	 */
	public String getDueDateToDisplay(DateFormat dateFormat) {
		
		// Each date is formatted with the given DateFormat. "" is returned only when both are -1.
		if (mDueDateNew != -1)
			return SQLiteUtils.toFormattedDate(mDueDateNew,dateFormat);
		else if (mDueDateOrig != -1)
			return SQLiteUtils.toFormattedDate(mDueDateOrig,dateFormat);
		else 
			return "";
	}

	/**
	 * Valid indices are 0 to 6. Any other index returns null instead of throwing.
	 */
	public String getUserDefinedOrig(int index) {
		
		if(this.mUserDefinedOrigList != null && index>=0 && index<7) {
			return mUserDefinedOrigList.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * An index outside 0 to 6 is ignored silently and nothing is stored.
	 */
	public void setUserDefinedOrig(int index, String userDefinedOrig) {
		
		if(this.mUserDefinedOrigList != null && index>=0 && index<7)
			mUserDefinedOrigList.set(index, userDefinedOrig);
	}
	
	public String getUserDefinedNew(int index) {

		if(this.mUserDefinedNewList != null && index>=0 && index<7) {
			return mUserDefinedNewList.get(index);
		} else {
			return null;
		}
	}
	
	public void setUserDefinedNew(int index, String userDefinedNew) {
		
		if(this.mUserDefinedNewList != null && index>=0 && index<7)
			mUserDefinedNewList.set(index, userDefinedNew);
	}
	
	/**
	 * Returns the user defined string that is displayed by the system. Returns New value if new value exists,
	 * else it returns the orig value
	 * 
	 * @param index	position in the user defined list for which the data is to be returned
	 * @return returns the string in the user defined list
	 */
	public String getUserDefinedToDisplay(int index){
		
		// Returns "" when the index is out of range or both slots are null. A non-null new value
		// wins even if it is empty.
		String data = "";
		
		if (index >= 0 && index < 7){
			if(mUserDefinedNewList != null && mUserDefinedNewList.get(index)!=null)
				data = mUserDefinedNewList.get(index);
			else if(mUserDefinedOrigList != null && mUserDefinedOrigList.get(index)!= null)
				data = mUserDefinedOrigList.get(index);
		}

		return data;
	}

	public Date getGMTStatus() {
		return mGMTStatus;
	}

	public void setGMTStatus(Date gmtStatus) {
		this.mGMTStatus = gmtStatus;
	}

	public ArrayList<SyncResultMessage> getSyncResultMessages() {
		return mSyncResultMessages;
	}
	public void setSyncResultMessages(ArrayList<SyncResultMessage> resultMessages) {
		this.mSyncResultMessages = resultMessages;
	}

	/**
	 * Returns the XML string of the WorkOrder Information record
	 */
	public String buildXML() {
		
		// isDisabled is overwritten from the matching flag before each field that carries the
		// attribute.
		String isDisabled = "";
		XMLBuilder xmlBuilder = new XMLBuilder();
		
		xmlBuilder.addSingleTagWithNoInnerString("WorkOrderInformation");
				
		//Sync Result Message
		xmlBuilder.addSingleTagWithNoInnerString("SyncResultMessage");

		// Each sync result message becomes an element named by its node name, with an IsEdited
		// attribute. mSyncResultMessages must not be null here.
		for (int i = 0; i < mSyncResultMessages.size(); i++){
			// Locale.US keeps the attribute text independent of the device locale.
			xmlBuilder.addSingleTagWithInnerString(mSyncResultMessages.get(i).getNodeName(), String.format(Locale.US, "IsEdited=\"%s\"", mSyncResultMessages.get(i).getIsEdited()));
			xmlBuilder.addSingleValue(mSyncResultMessages.get(i).getNodeValue());
			xmlBuilder.addEndTag(mSyncResultMessages.get(i).getNodeName());
		}
		
		xmlBuilder.addEndTag("SyncResultMessage");
		
		//Property Code
		if (mPropertyDisabled)
			isDisabled = "Yes";
		else
			isDisabled = "No";
		
		// Property code keeps its IsDisabled attribute in both forms. Without a new value, the
		// orig value is the element's text.
		if (mPropertyCodeNew != null){
			
			xmlBuilder.addSingleTagWithInnerString("PropertyCode", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addTagToXMLWithValue("OrigValue", mPropertyCodeOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mPropertyCodeNew);
			xmlBuilder.addEndTag("PropertyCode");
			
		}else{
			
			xmlBuilder.addSingleTagWithInnerString("PropertyCode", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addSingleValue(mPropertyCodeOrig);
			xmlBuilder.addEndTag("PropertyCode");
		}
		
		//Building
		if (mBuildingNew != null){
			
			xmlBuilder.addSingleTagWithNoInnerString("BuildingCode");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mBuildingOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mBuildingNew);
			xmlBuilder.addEndTag("BuildingCode");
			
		}else{
			
			// With no new building, the orig value goes straight into the BuildingCode element.
			xmlBuilder.addTagToXMLWithValue("BuildingCode", mBuildingOrig);
		}
		
		//Unit
		if (mUnitNew != null){
			
			xmlBuilder.addSingleTagWithNoInnerString("Unit");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mUnitOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mUnitNew);
			xmlBuilder.addEndTag("Unit");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("Unit", mUnitOrig);
		}
		
		//Address
		xmlBuilder.addSingleTagWithNoInnerString("Address");

		// mAddress must not be null when building the XML, writing or batching.
		xmlBuilder.addTagToXMLWithValue("Address1", mAddress.getAddress1());
		xmlBuilder.addTagToXMLWithValue("Address2", mAddress.getAddress2());
		xmlBuilder.addTagToXMLWithValue("Address3", mAddress.getAddress3());
		xmlBuilder.addTagToXMLWithValue("Address4", mAddress.getAddress4());
		xmlBuilder.addTagToXMLWithValue("City", mAddress.getCity());
		xmlBuilder.addTagToXMLWithValue("State", mAddress.getState());
		xmlBuilder.addTagToXMLWithValue("ZipCode", mAddress.getZipCode());

		xmlBuilder.addEndTag("Address");
		
		//Asset
		if (mAssetNew != null){
			
			xmlBuilder.addSingleTagWithNoInnerString("Asset");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mAssetOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mAssetNew);
			xmlBuilder.addEndTag("Asset");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("Asset", mAssetOrig);
		}
		
		//Tenant
		if (mTenantNew != null){
			xmlBuilder.addSingleTagWithNoInnerString("BillTo");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mTenantOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mTenantNew);
			xmlBuilder.addEndTag("BillTo");
		}else{
			xmlBuilder.addTagToXMLWithValue("BillTo", mTenantOrig);
		}
		
		//Occupant Name
		if (mOccupantNameNew != null){
			xmlBuilder.addSingleTagWithNoInnerString("OccupantName");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mOccupantNameOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mOccupantNameNew);
			xmlBuilder.addEndTag("OccupantName");
		}else{
			xmlBuilder.addTagToXMLWithValue("OccupantName", mOccupantNameOrig);
		}
		
		//Vendor
		if (mVendorDisabled)
			isDisabled = "Yes";
		else
			isDisabled = "No";
		
		// Vendor follows the same pattern as property code, with its own disabled flag.
		if (mVendorNew != null){
			
			xmlBuilder.addSingleTagWithInnerString("Vendor", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addTagToXMLWithValue("OrigValue", mVendorOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mVendorNew);
			xmlBuilder.addEndTag("Vendor");
			
		}else{
			
			xmlBuilder.addSingleTagWithInnerString("Vendor", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addSingleValue(mVendorOrig);
			xmlBuilder.addEndTag("Vendor");
		}
		
		//Template
		if (mTemplateNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("TemplateCode");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mTemplateOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mTemplateNew);
			xmlBuilder.addEndTag("TemplateCode");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("TemplateCode", mTemplateOrig);
		}
		
		//Priority
		if (mPriorityNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("Priority");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mPriorityOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mPriorityNew);
			xmlBuilder.addEndTag("Priority");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("Priority", mPriorityOrig);
		}
		
		//Priority Notes
		if(mPriorityNotes != null){
			// PriorityNotes is the one element left out entirely when its value is null.
			xmlBuilder.addTagToXMLWithValue("PriorityNotes", mPriorityNotes);
		}
		
		//Category
		if (mCategoryDisabled)
			isDisabled = "Yes";
		else
			isDisabled = "No";		
		
		// Category carries the category disabled flag in both forms.
		if (mCategoryNew != null){
			
			xmlBuilder.addSingleTagWithInnerString("Category", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addTagToXMLWithValue("OrigValue", mCategoryOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mCategoryNew);
			xmlBuilder.addEndTag("Category");
			
		}else{
			
			xmlBuilder.addSingleTagWithInnerString("Category", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addSingleValue(mCategoryOrig);
			xmlBuilder.addEndTag("Category");
		}
		
		//SubCategory
		if (mSubcategoryDisabled)
			isDisabled = "Yes";
		else
			isDisabled = "No";
		
		// Subcategory carries the subcategory disabled flag in both forms.
		if (mSubCategoryNew != null){
			
			xmlBuilder.addSingleTagWithInnerString("SubCategory", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addTagToXMLWithValue("OrigValue", mSubCategoryOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mSubCategoryNew);
			xmlBuilder.addEndTag("SubCategory");
			
		}else{
			
			xmlBuilder.addSingleTagWithInnerString("SubCategory", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addSingleValue(mSubCategoryOrig);
			xmlBuilder.addEndTag("SubCategory");
		}
		
		//Contact
		if (mContactNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("Contact");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mContactOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mContactNew);
			xmlBuilder.addEndTag("Contact");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("Contact", mContactOrig);
		}
		
		//ContactInfo
		if (mContactInfoNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("ContactInfo");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mContactInfoOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mContactInfoNew);
			xmlBuilder.addEndTag("ContactInfo");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("ContactInfo", mContactInfoOrig);
		}
		
		//ContactEmail
		if (mContactEmailNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("ContactEmail");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mContactEmailOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mContactEmailNew);
			xmlBuilder.addEndTag("ContactEmail");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("ContactEmail", mContactEmailOrig);
		}
		
		//BriefDesc
		if (mBriefDescNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("BriefDesc");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mBriefDescOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mBriefDescNew);
			xmlBuilder.addEndTag("BriefDesc");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("BriefDesc", mBriefDescOrig);
		}
		
		//ProblemDesc
		if (mProblemDescNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("ProblemDesc");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mProblemDescOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mProblemDescNew);
			xmlBuilder.addEndTag("ProblemDesc");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("ProblemDesc", mProblemDescOrig);
		}
		
		//OKToEnter
		if (mOKToEnterNew != null){
			xmlBuilder.addSingleTagWithNoInnerString("OKToEnter");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mOKToEnterOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mOKToEnterNew);
			xmlBuilder.addEndTag("OKToEnter");
		}else{
			xmlBuilder.addTagToXMLWithValue("OKToEnter", mOKToEnterOrig);
		}
		

		//Access Notes
		if (mAccessNotesNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("AccessNotes");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mAccessNotesOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mAccessNotesNew);
			xmlBuilder.addEndTag("AccessNotes");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("AccessNotes", mAccessNotesOrig);
		}
		
		//Tenant Responsible
		if (mTenantResponsibleNew != null){
			 
			xmlBuilder.addSingleTagWithNoInnerString("TenantResponsible");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mTenantResponsibleOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mTenantResponsibleNew);
			xmlBuilder.addEndTag("TenantResponsible");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("TenantResponsible", mTenantResponsibleOrig);
		}
		
		//Technician Notes
		if (mTechnicianNotesNew != null){
			
			xmlBuilder.addSingleTagWithNoInnerString("TechnicianNotes");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mTechnicianNotesOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mTechnicianNotesNew);
			xmlBuilder.addEndTag("TechnicianNotes");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("TechnicianNotes", mTechnicianNotesOrig);
		}
		
		// Maintenance notes have no orig/new pair and are always written as a single element.
		xmlBuilder.addTagToXMLWithValue("MaintenanceNotes", mMaintenanceNotes);
		
		// User defined fields are written as UserDefined0 through UserDefined6, matching the list
		// indices.
		for (int i = 0; i < 7; i++){
			
			if (mUserDefinedNewList.get(i) != null){
				
				xmlBuilder.addSingleTagWithNoInnerString("UserDefined" + i);
				xmlBuilder.addTagToXMLWithValue("OrigValue", mUserDefinedOrigList.get(i));
				xmlBuilder.addTagToXMLWithValue("NewValue", mUserDefinedNewList.get(i));
				xmlBuilder.addEndTag("UserDefined" + i);
				
			}else{
				xmlBuilder.addTagToXMLWithValue("UserDefined" + i, mUserDefinedOrigList.get(i));
			}
		}
		
		//Status
		if (mStatusDisabled)
			isDisabled = "Yes";
		else
			isDisabled = "No";
		
		// Status carries the status disabled flag in both forms.
		if (mStatusNew != null){
			
			xmlBuilder.addSingleTagWithInnerString("Status", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addTagToXMLWithValue("OrigValue", mStatusOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mStatusNew);
			xmlBuilder.addEndTag("Status");
			
		}else{
			
			xmlBuilder.addSingleTagWithInnerString("Status", String.format(Locale.US, "IsDisabled=\"%s\"", isDisabled));
			xmlBuilder.addSingleValue(mStatusOrig);
			xmlBuilder.addEndTag("Status");
		}
		
		//Reason Code
		if (mReasonNew != null){
			
			xmlBuilder.addSingleTagWithNoInnerString("Reason");
			xmlBuilder.addTagToXMLWithValue("OrigValue", mReasonOrig);
			xmlBuilder.addTagToXMLWithValue("NewValue", mReasonNew);
			xmlBuilder.addEndTag("Reason");
			
		}else{
			xmlBuilder.addTagToXMLWithValue("Reason", mReasonOrig);
		}
		
		// GMTStatus is always present, as a self-closed tag when no status time is set.
		if(mGMTStatus != null){
			// Formatted with Common.StatusDateTimeFormat, not the due date format.
			xmlBuilder.addTagToXMLWithValue("GMTStatus", Common.StatusDateTimeFormat.format(mGMTStatus).toString());
		}else{
			
			xmlBuilder.addSelfClosedTag("GMTStatus");
		}	
		
		//Due Date
		if (mDueDateNew > 0){
			
			xmlBuilder.addSingleTagWithNoInnerString("DueDate");
			xmlBuilder.addTagToXMLWithValue("OrigValue", SQLiteUtils.toFormattedDate(mDueDateOrig));
			xmlBuilder.addTagToXMLWithValue("NewValue", SQLiteUtils.toFormattedDate(mDueDateNew));
			xmlBuilder.addEndTag("DueDate");
			
		}else{
			
			xmlBuilder.addTagToXMLWithValue("DueDate", SQLiteUtils.toFormattedDate(mDueDateOrig));
		}
		
		xmlBuilder.addEndTag("WorkOrderInformation");
		
		return xmlBuilder.toString();
	}
	
	/**
	 * Writes the WorkOrderInformation, SyncResultMessages and Address fields
	 * into their respective database tables.
	 */
	@Override
	public void write(Context context) throws Exception {
		
		// An object with no id yet looks up its existing row by wo_id. This runs before the values
		// are posted, and before the children read mId as their foreign key.
		if (mId == 0 && mWorkOrderForeignKey > 0){
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_WOINFO_URI, "wo_id", mWorkOrderForeignKey);
		}

		ContentValues woInfoCV = new ContentValues();
		
		woInfoCV.put("wo_id", this.mWorkOrderForeignKey);
		woInfoCV.put("syncResult", this.mSyncResult);
		woInfoCV.put("propertyCodeOrig", this.mPropertyCodeOrig);
		woInfoCV.put("propertyCodeNew", this.mPropertyCodeNew);
		woInfoCV.put("isPropertyDisabled", this.mPropertyDisabled);
		woInfoCV.put("buildingOrig", this.mBuildingOrig);
		woInfoCV.put("buildingNew", this.mBuildingNew);
		woInfoCV.put("unitOrig", this.mUnitOrig);
		woInfoCV.put("unitNew", this.mUnitNew);
		woInfoCV.put("assetOrig", this.mAssetOrig);
		woInfoCV.put("assetNew", this.mAssetNew);
		woInfoCV.put("tenantOrig", this.mTenantOrig);
		woInfoCV.put("tenantNew", this.mTenantNew);
		woInfoCV.put("occupantOrig", this.mOccupantNameOrig);
		woInfoCV.put("occupantNew", this.mOccupantNameNew);
		woInfoCV.put("vendorOrig", this.mVendorOrig);
		woInfoCV.put("vendorNew", this.mVendorNew);
		woInfoCV.put("isVendorDisabled", this.mVendorDisabled);
		woInfoCV.put("templateOrig", this.mTemplateOrig);
		woInfoCV.put("templateNew", this.mTemplateNew);
		woInfoCV.put("contactOrig", this.mContactOrig);
		woInfoCV.put("contactNew", this.mContactNew);
		woInfoCV.put("contactInfoOrig", this.mContactInfoOrig);
		woInfoCV.put("contactInfoNew", this.mContactInfoNew);
		woInfoCV.put("contactEmailOrig", this.mContactEmailOrig);
		woInfoCV.put("contactEmailNew", this.mContactEmailNew);
		woInfoCV.put("priorityOrig", this.mPriorityOrig);
		woInfoCV.put("priorityNew", this.mPriorityNew);
		woInfoCV.put("priorityNotes", this.mPriorityNotes);
		woInfoCV.put("categoryOrig", this.mCategoryOrig);
		woInfoCV.put("categoryNew", this.mCategoryNew);
		woInfoCV.put("isCategoryDisabled", this.mCategoryDisabled);
		woInfoCV.put("subCategoryOrig", this.mSubCategoryOrig);
		woInfoCV.put("subCategoryNew", this.mSubCategoryNew);
		woInfoCV.put("isSubcatDisabled", this.mSubcategoryDisabled);
		woInfoCV.put("briefDescOrig", this.mBriefDescOrig);
		woInfoCV.put("briefDescNew", this.mBriefDescNew);
		// The accessNotes and problemDesc columns hold the orig values. The edited values go to
		// accessNotesNew and problemDescNew.
		woInfoCV.put("accessNotes", this.mAccessNotesOrig );
		woInfoCV.put("problemDesc", this.mProblemDescOrig);
		woInfoCV.put("accessNotesNew", this.mAccessNotesNew);
		woInfoCV.put("problemDescNew", this.mProblemDescNew);
		woInfoCV.put("okToEnterOrig", this.mOKToEnterOrig);
		woInfoCV.put("okToEnterNew", this.mOKToEnterNew);
		woInfoCV.put("statusOrig", this.mStatusOrig);
		woInfoCV.put("statusNew", this.mStatusNew);
		woInfoCV.put("isStatusDisabled", this.mStatusDisabled);
		woInfoCV.put("reasonOrig", this.mReasonOrig);
		woInfoCV.put("reasonNew", this.mReasonNew);
		// The status time is stored through toSQLiteCompatibleDate rather than as the Date itself.
		woInfoCV.put("gmtStatus", SQLiteUtils.toSQLiteCompatibleDate(this.mGMTStatus));
		woInfoCV.put("tenantResponsibleOrig", this.mTenantResponsibleOrig);
		woInfoCV.put("tenantResponsibleNew", this.mTenantResponsibleNew);
		woInfoCV.put("technicianNotesOrig", this.mTechnicianNotesOrig);
		woInfoCV.put("technicianNotesNew", this.mTechnicianNotesNew);
		woInfoCV.put("maintNotes", this.mMaintenanceNotes);
		// The user defined slots map to columns userDefined0Orig through userDefined6New, in list
		// order.
		woInfoCV.put("userDefined0Orig", this.mUserDefinedOrigList.get(0));
		woInfoCV.put("userDefined0New", this.mUserDefinedNewList.get(0));
		woInfoCV.put("userDefined1Orig", this.mUserDefinedOrigList.get(1));
		woInfoCV.put("userDefined1New", this.mUserDefinedNewList.get(1));
		woInfoCV.put("userDefined2Orig", this.mUserDefinedOrigList.get(2));
		woInfoCV.put("userDefined2New", this.mUserDefinedNewList.get(2));
		woInfoCV.put("userDefined3Orig", this.mUserDefinedOrigList.get(3));
		woInfoCV.put("userDefined3New", this.mUserDefinedNewList.get(3));
		woInfoCV.put("userDefined4Orig", this.mUserDefinedOrigList.get(4));
		woInfoCV.put("userDefined4New", this.mUserDefinedNewList.get(4));
		woInfoCV.put("userDefined5Orig", this.mUserDefinedOrigList.get(5));
		woInfoCV.put("userDefined5New", this.mUserDefinedNewList.get(5));
		woInfoCV.put("userDefined6Orig", this.mUserDefinedOrigList.get(6));
		woInfoCV.put("userDefined6New", this.mUserDefinedNewList.get(6));
		// Due dates are stored as raw longs, with -1 when unset.
		woInfoCV.put("dueDateOrig", this.mDueDateOrig);
		woInfoCV.put("dueDateNew", this.mDueDateNew);

		// If the parent row fails to post, this throws, and neither the messages nor the address
		// are written.
		if (!post(context, ManagerUris.CONTENT_WOINFO_URI, woInfoCV))
			throw new Exception("Workorder Information failed to post to database");
			
		// Children are written after the parent row and take mId as it stands at this point as
		// their foreign key.
		for (SyncResultMessage m : mSyncResultMessages){
			m.setWOInfoForeignKey(mId);
			m.write(context);
		}
		
		mAddress.setWOInfoForeignKey(mId);
		mAddress.write(context);
	}
	
	public long getWorkOrderForeignKey() {
		return mWorkOrderForeignKey;
	}

	public void setWorkOrderForeignKey(long workOrderForeignKey) {
		this.mWorkOrderForeignKey = workOrderForeignKey;
	}
	
	/**
	 * Deletes this workorder information record.
	 */
	@Override
	public boolean delete(Context context) throws Exception {
		
		// Deletes only the row whose _id matches this object's id. Returns true only if at least
		// one row was removed.
		return context.getContentResolver()
						.delete(ManagerUris.CONTENT_WOINFO_URI, "_id = " + getId(), null) > 0;
	}

	/**
	 * Builds the operations for this record, its sync result messages and its address as one list
	 * for a single batch.
	 */
	@Override
	public ArrayList<ContentProviderOperation> getBatch(Context context,
			ContentValues cv) throws Exception {
		
		if (mId == 0 && mWorkOrderForeignKey > 0){
			mId = SQLiteUtils.getClientIdByCode(context, ManagerUris.CONTENT_WOINFO_URI, "wo_id", mWorkOrderForeignKey);
		}
		
		// The operation list is rebuilt on every call, so earlier operations are discarded.
		mOpsList = new ArrayList<ContentProviderOperation>();
		
		ContentValues woInfoCV = new ContentValues();
		
		// wo_id is not put here. It is added only when a work order key is known.
		woInfoCV.put("syncResult", this.mSyncResult);
		woInfoCV.put("propertyCodeOrig", this.mPropertyCodeOrig);
		woInfoCV.put("propertyCodeNew", this.mPropertyCodeNew);
		woInfoCV.put("isPropertyDisabled", this.mPropertyDisabled);
		woInfoCV.put("buildingOrig", this.mBuildingOrig);
		woInfoCV.put("buildingNew", this.mBuildingNew);
		woInfoCV.put("unitOrig", this.mUnitOrig);
		woInfoCV.put("unitNew", this.mUnitNew);
		woInfoCV.put("assetOrig", this.mAssetOrig);
		woInfoCV.put("assetNew", this.mAssetNew);
		woInfoCV.put("tenantOrig", this.mTenantOrig);
		woInfoCV.put("tenantNew", this.mTenantNew);
		woInfoCV.put("occupantOrig", this.mOccupantNameOrig);
		woInfoCV.put("occupantNew", this.mOccupantNameNew);
		woInfoCV.put("vendorOrig", this.mVendorOrig);
		woInfoCV.put("vendorNew", this.mVendorNew);
		woInfoCV.put("isVendorDisabled", this.mVendorDisabled);
		woInfoCV.put("templateOrig", this.mTemplateOrig);
		woInfoCV.put("templateNew", this.mTemplateNew);
		woInfoCV.put("contactOrig", this.mContactOrig);
		woInfoCV.put("contactNew", this.mContactNew);
		woInfoCV.put("contactInfoOrig", this.mContactInfoOrig);
		woInfoCV.put("contactInfoNew", this.mContactInfoNew);
		woInfoCV.put("contactEmailOrig", this.mContactEmailOrig);
		woInfoCV.put("contactEmailNew", this.mContactEmailNew);
		woInfoCV.put("priorityOrig", this.mPriorityOrig);
		woInfoCV.put("priorityNew", this.mPriorityNew);
		woInfoCV.put("priorityNotes", this.mPriorityNotes);
		woInfoCV.put("categoryOrig", this.mCategoryOrig);
		woInfoCV.put("categoryNew", this.mCategoryNew);
		woInfoCV.put("isCategoryDisabled", this.mCategoryDisabled);
		woInfoCV.put("subCategoryOrig", this.mSubCategoryOrig);
		woInfoCV.put("subCategoryNew", this.mSubCategoryNew);
		woInfoCV.put("isSubcatDisabled", this.mSubcategoryDisabled);
		woInfoCV.put("briefDescOrig", this.mBriefDescOrig);
		woInfoCV.put("briefDescNew", this.mBriefDescNew);
		// Here too the accessNotes and problemDesc columns take the orig values.
		woInfoCV.put("accessNotes", this.mAccessNotesOrig );
		woInfoCV.put("problemDesc", this.mProblemDescOrig);
		woInfoCV.put("problemDescNew", this.mProblemDescNew);
		woInfoCV.put("okToEnterOrig", this.mOKToEnterOrig);
		woInfoCV.put("okToEnterNew", this.mOKToEnterNew);
		woInfoCV.put("accessNotesNew", this.mAccessNotesNew);
		woInfoCV.put("statusOrig", this.mStatusOrig);
		woInfoCV.put("statusNew", this.mStatusNew);
		woInfoCV.put("isStatusDisabled", this.mStatusDisabled);
		woInfoCV.put("reasonOrig", this.mReasonOrig);
		woInfoCV.put("reasonNew", this.mReasonNew);
		// Same date conversion as in write, so both paths store the status time alike.
		woInfoCV.put("gmtStatus", SQLiteUtils.toSQLiteCompatibleDate(this.mGMTStatus));
		woInfoCV.put("tenantResponsibleOrig", this.mTenantResponsibleOrig);
		woInfoCV.put("tenantResponsibleNew", this.mTenantResponsibleNew);
		woInfoCV.put("technicianNotesOrig", this.mTechnicianNotesOrig);
		woInfoCV.put("technicianNotesNew", this.mTechnicianNotesNew);
		woInfoCV.put("maintNotes", this.mMaintenanceNotes);
		woInfoCV.put("userDefined0Orig", this.mUserDefinedOrigList.get(0));
		woInfoCV.put("userDefined0New", this.mUserDefinedNewList.get(0));
		woInfoCV.put("userDefined1Orig", this.mUserDefinedOrigList.get(1));
		woInfoCV.put("userDefined1New", this.mUserDefinedNewList.get(1));
		woInfoCV.put("userDefined2Orig", this.mUserDefinedOrigList.get(2));
		woInfoCV.put("userDefined2New", this.mUserDefinedNewList.get(2));
		woInfoCV.put("userDefined3Orig", this.mUserDefinedOrigList.get(3));
		woInfoCV.put("userDefined3New", this.mUserDefinedNewList.get(3));
		woInfoCV.put("userDefined4Orig", this.mUserDefinedOrigList.get(4));
		woInfoCV.put("userDefined4New", this.mUserDefinedNewList.get(4));
		woInfoCV.put("userDefined5Orig", this.mUserDefinedOrigList.get(5));
		woInfoCV.put("userDefined5New", this.mUserDefinedNewList.get(5));
		woInfoCV.put("userDefined6Orig", this.mUserDefinedOrigList.get(6));
		woInfoCV.put("userDefined6New", this.mUserDefinedNewList.get(6));
		woInfoCV.put("dueDateOrig", this.mDueDateOrig);
		woInfoCV.put("dueDateNew", this.mDueDateNew);
		
		// With a work order id, the row is keyed by wo_id and the caller's cv is not used. Without
		// one, the caller's cv goes to postToBatch along with the values, so a parent queued
		// earlier in the same batch can be linked.
		if (mWorkOrderForeignKey > 0){//record keyed by its work order id
			woInfoCV.put("wo_id", this.mWorkOrderForeignKey);
			mOpsList.add(postToBatch(ManagerUris.CONTENT_WOINFO_URI, woInfoCV, null));
		}else
			mOpsList.add(postToBatch(ManagerUris.CONTENT_WOINFO_URI, woInfoCV, cv));
		
		// The batch pointer is read right after the parent operation is queued. The sync result
		// messages and the address all carry it as woInfo_id, so it must stay after the parent
		// operation and before any child operation.
		int batchReferencePointer = SQLiteUtils.getBatchPointer();
		
		ContentValues messageCV = new ContentValues();

		// Sync result messages are linked through the batch pointer rather than through mId.
		messageCV.put("woInfo_id", batchReferencePointer);
		
		ArrayList<String> mMessageIdsList = new ArrayList<String>();
		ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
		
		// Each message gets mId as its foreign key and the shared messageCV. Messages with a
		// non-zero id have their ids collected for the delete step below.
		for (SyncResultMessage m : mSyncResultMessages){
			m.setWOInfoForeignKey(mId);
			if(m.getId() != 0)
				mMessageIdsList.add(String.valueOf(m.getId()));//ids of messages already stored
			opList.addAll(m.getBatch(context, messageCV));
		}
		
		// For an existing record, a delete on the sync result message table is queued ahead of the
		// message operations. It is given the ids of messages that already have one. With no such
		// ids it is queued with no id filter.
		if (mId > 0){
			if (mMessageIdsList.size() > 0){
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, "woInfo_id", "_id", mMessageIdsList.toArray(new String[0])));
			}else{
				mOpsList.add(deleteInBatch(ManagerUris.CONTENT_SYNCRESULTMSG_URI, "woInfo_id", null, null));
			}
		}
		
		//add resultmessages
		mOpsList.addAll(opList);
		
		ContentValues addressCV = new ContentValues();

		// The address is linked through the same batch pointer as the messages. mId is still set
		// as its foreign key.
		addressCV.put("woInfo_id", batchReferencePointer);
		mAddress.setWOInfoForeignKey(mId);
		mOpsList.addAll(mAddress.getBatch(context, addressCV));
		
		return mOpsList;
	}
}
