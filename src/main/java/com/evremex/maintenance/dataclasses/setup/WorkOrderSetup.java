/*
 * Holds one work-order setup configuration: lookup lists (categories, priorities, statuses,
 * employees, properties, assets, vendors, templates, notes, inventory data, user-defined fields,
 * custom tables, status restrictions) and feature flags, filled through setters and adders. Query
 * helpers filter these in-memory lists, for example which statuses may follow a current status, or
 * which assets match a property and unit. write() replaces the stored setup in one content
 * provider batch. It queues a delete of the setup rows, then one insert of the setup row with the
 * flags. It then queues child inserts that take their setup_id from that insert through a batch
 * back reference, and applies them all together.
 */
package com.evremex.maintenance.dataclasses.setup;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.BaseDataClass;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Setup data object saved and removed through the BaseDataClass write and delete contract;
 * getBatch is not used for saving it.
 */
public class WorkOrderSetup extends BaseDataClass {
    // local variables
    private int mSetupBackRefPointer = 0;
    /**
     * Stored in the timestamp column of the setup row by write().
     */
    private String mTimestamp = "";
    /**
     * Stored in the md5sum column of the setup row by write().
     */
    private String mMD5Sum = "";
    private String mType;
    /**
     * Error code and message are only held here for callers; write() does not store them.
     */
    private int mErrorCode = 0;
    private String mErrorMessage = "";

    // Setup Lists for Spinners, User Choices, etc.
    private ArrayList<Category> mCategories = new ArrayList<Category>();
    private ArrayList<String> mPriorities = new ArrayList<String>();
    private ArrayList<Status> mStatuses = new ArrayList<Status>();
    /**
     * Left null until getOKToEnter is called, which rebuilds it on every call.
     */
    private ArrayList<String> mOKToEnter;
    private ArrayList<Employee> mEmployees = new ArrayList<Employee>();
    private ArrayList<Property> mProperties = new ArrayList<Property>();
    private ArrayList<AssetLookup> mAssets = new ArrayList<AssetLookup>();
    private ArrayList<VendorLookup> mVendors = new ArrayList<VendorLookup>();
    private ArrayList<String> mTemplates = new ArrayList<String>();
    private ArrayList<Note> mNotes = new ArrayList<Note>();
    private ArrayList<InventoryLocation> mInventoryLocations = new ArrayList<InventoryLocation>();
    /**
     * The inventoried, non-inventoried and tracked item types are kept apart in memory, but
     * write() sends all three with the same setup_id reference map.
     */
    private ArrayList<ItemType> mInventoriedItemTypes = new ArrayList<ItemType>();
    private ArrayList<ItemType> mNonInventoriedItemTypes = new ArrayList<ItemType>();
    private ArrayList<ItemType> mTrackedItemTypes = new ArrayList<ItemType>();
    /**
     * The two enum lists are held in memory only; write() does not store them.
     */
    private ArrayList<EnumType> mLocationTypeEnum = new ArrayList<EnumType>();
    private ArrayList<EnumType> mItemTypeTrackingTypeEnum = new ArrayList<EnumType>();
    private ArrayList<UserDefined> mUserDefinedList = new ArrayList<UserDefined>();
    private ArrayList<CustomTable> mCustomTableList = new ArrayList<CustomTable>();
    private ArrayList<StatusRestriction>mStatusRestrictionsList = new ArrayList<StatusRestriction>();
    /**
     * Maps a priority string to its display color; write() reads it per priority, and
     * getPriorityDrawableColorEnumByPriority falls back to Default when a key is missing.
     */
    private Hashtable<String, Common.PriorityDrawableColorEnum> mPriorityColors = new Hashtable<String, Common.PriorityDrawableColorEnum>();

    // Editable Misc. Features
    private int mCategoryRequired = 0;
    private boolean mPriorityRequired = false;
    private boolean mTechNotesRequired = false;
    private boolean mLaborTimeRequired = false;
    private boolean mPriorityNotesRequired = false;
    private boolean mReasonEnabled = false;
    /**
     * One of the two flags that start as true; all other boolean flags start as false.
     */
    private boolean mAllowActualFinishDateTimeOnly = true;
    private boolean mUseMaterials = true;
    private boolean mBriefDescRequired = false;
    private boolean mProblemDescRequired = false;
    private boolean mAccessNotesRequired = false;
    private boolean mDefaultOkToEnter = false;
    private boolean mItemTypeSave = false;
    private boolean mInventoryDistributionSave = false;
    private boolean mInventoryPhysicalInventory = false;
    private boolean mPurchaseOrderReceive = false;
    private boolean mDisableImageFromGallery = false;
    private boolean mShowTimeUntilDueDate = false;
    private boolean mWarnIfAssetInWarranty = false;
    private boolean mPhyInvSignature1Required = false;
    private boolean mPhyInvSignature2Required = false;
    private boolean mPhyInvSignature3Required = false;
    private boolean mShow1To1Tables = false;
    private boolean mWorkListDetailNotesRequiredForLostFound = false;
    private boolean mUseAdvancedStatusRestrictionSetup = false;
    private String mPhyInvSignature1Caption;
    private String mPhyInvSignature2Caption;
    private String mPhyInvSignature3Caption;

    //<editor-fold desc="Getters">
    public String getTimestamp() { return mTimestamp; }
    public String getMD5Sum() { return mMD5Sum; }
    public String getType() { return mType; }
    /**
     * The list getters return the stored list itself, not a copy, so changes a caller makes show
     * up here and in the next write().
     */
    public ArrayList<Employee> getEmployees() { return mEmployees; }
    /**
     * Scans employees in list order and returns the first one whose isManager() is true; returns
     * null when the list has none.
     */
    public Employee getManager() {
        for (Employee e : mEmployees) {
            if (e.isManager()) return e;
        }
        return null;
    }
    public ArrayList<AssetLookup> getAssets() { return mAssets; }
    public ArrayList<VendorLookup> getVendors() { return mVendors; }
    public ArrayList<CustomTable> getCustomTableList() { return mCustomTableList; }
    public ArrayList<ItemType> getInventoriedItemTypes() { return mInventoriedItemTypes; }
    public ArrayList<ItemType> getNonInventoriedItemTypes() { return mNonInventoriedItemTypes; }
    public ArrayList<ItemType> getTrackedItemTypes() { return mTrackedItemTypes; }
    public ArrayList<EnumType> getItemTypeTrackingTypeEnum() { return mItemTypeTrackingTypeEnum; }
    public ArrayList<InventoryLocation> getInventoryLocations() { return mInventoryLocations; }
    public ArrayList<EnumType> getLocationTypeEnum() { return mLocationTypeEnum; }
    public ArrayList<Note> getNotes() { return mNotes; }
    public ArrayList<Property> getProperties() { return mProperties; }
    public ArrayList<Category> getCategories() { return mCategories; }
    public ArrayList<String> getPriorities() { return mPriorities; }
    public ArrayList<Status> getStatuses() { return mStatuses; }
    /**
     * Builds a fresh two-entry list on every call from localized resources, with yes at index 0
     * and no at index 1, and replaces the field with it.
     */
    public ArrayList<String> getOKToEnter(Context context) {
        mOKToEnter = new ArrayList<String>();
        mOKToEnter.add(context.getResources().getString(R.string.yes));
        mOKToEnter.add(context.getResources().getString(R.string.no));
        return mOKToEnter;
    }
    /**
     * Case-sensitive exact match on the status text; returns the first match, or null when none
     * matches.
     */
    public Status getStatus(String status) {
        if(mStatuses != null) {
            for(Status s : mStatuses) {
                if(s.getStatus().equals(status)) {
                    return s;
                }
            }
        }
        return null;
    }
    public int getErrorCode() { return mErrorCode; }
    public String getErrorMessage() { return mErrorMessage; }
    public ArrayList<String> getTemplates() { return mTemplates; }
    public ArrayList<UserDefined> getUserDefinedList() { return mUserDefinedList; }
    public ArrayList<StatusRestriction> getStatusRestrictionsList() { return mStatusRestrictionsList; }
    /**
     * Returns the statuses allowed after currentStatus. With an empty current status, or with
     * advanced restrictions off, it returns mStatuses itself. Otherwise it collects statuses from
     * every restriction whose from status matches, ignoring case, in mStatuses order. Example:
     * current "open", restriction Open -> [Closed, Hold], statuses [Open, Hold, Closed] gives
     * [Hold, Closed].
     */
    public ArrayList<Status> getStatusRestrictionByCurrentStatus(String currentStatus) {
        if(currentStatus.equalsIgnoreCase("") || (!mUseAdvancedStatusRestrictionSetup)) {
            return mStatuses;
        }
        ArrayList<Status> list = new ArrayList<Status>();

        // When no restriction matches the current status, the loop adds nothing and an empty list
        // is returned. When two restrictions share a from status, a status can be added twice.
        for(StatusRestriction statusRestriction : mStatusRestrictionsList) {
            if(statusRestriction.getFromStatus().equalsIgnoreCase(currentStatus)) {
                ArrayList<String> toStatuses = statusRestriction.getToStatuses();
                // A matching restriction with no target statuses ends the search at once,
                // returning whatever earlier matches already collected, often an empty list.
                if(toStatuses.isEmpty()) {
                    return list;
                }
                for(Status status : mStatuses) {
                    // The to-status names are matched exactly, unlike the case-insensitive match
                    // on the from status.
                    if(toStatuses.contains(status.getStatus())) {
                        list.add(status);
                    }
                }
            }
        }
        return list;
    }
    /**
     * Returns null for a null or empty property list or an empty code; otherwise returns the first
     * property whose code equals the argument exactly.
     */
    public Property getPropertyByCode(String code) {
        if(mProperties == null || mProperties.size() == 0 || Common.isEmpty(code)) {
            return null;
        }

        for(Property property : mProperties) {
            if(code.equals(property.getCode())) {
                return property;
            }
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setTimestamp(String timestamp) { mTimestamp = timestamp; }
    public void setMD5Sum(String md5sum) { mMD5Sum = md5sum; }
    public void setType(String type) { mType = type; }
    /**
     * The list setters store the caller's list reference, so later adders append to that same list
     * object.
     */
    public void setEmployees(ArrayList<Employee> employees) { mEmployees = employees; }
    public void setAssets(ArrayList<AssetLookup> assets) { mAssets = assets; }
    public void setVendors(ArrayList<VendorLookup> vendors) { mVendors = vendors; }
    public void setCustomTableList(ArrayList<CustomTable> customTableList) { mCustomTableList = customTableList; }
    public void setInventoriedItemTypes(ArrayList<ItemType> inventoriedItemTypes) { mInventoriedItemTypes = inventoriedItemTypes; }
    public void setNonInventoriedItemTypes(ArrayList<ItemType> nonInventoriedItemTypes) { mNonInventoriedItemTypes = nonInventoriedItemTypes; }
    public void setTrackItemTypes(ArrayList<ItemType> trackedItemTypes) { mTrackedItemTypes = trackedItemTypes; }
    public void setItemTypeTrackingTypeEnum(ArrayList<EnumType> itemTypeTrackingTypeEnum) { mItemTypeTrackingTypeEnum = itemTypeTrackingTypeEnum; }
    public void setInventoryLocations(ArrayList<InventoryLocation> inventoryLocations) { mInventoryLocations = inventoryLocations; }
    public void setLocationTypeEnum(ArrayList<EnumType> locationTypeEnum) { mLocationTypeEnum = locationTypeEnum; }
    public void setNotes(ArrayList<Note> notes) { mNotes = notes; }
    public void setProperties(ArrayList<Property> properties) { mProperties = properties; }
    public void setCategories(ArrayList<Category> categories) { mCategories = categories; }
    public void setPriorities(ArrayList<String> priorities) { mPriorities = priorities; }
    public void setStatuses(ArrayList<Status> statuses) { mStatuses = statuses; }
    public void setErrorCode(int errorCode) { mErrorCode = errorCode; }
    public void setErrorMessage(String errorMessage) { mErrorMessage = errorMessage; }
    public void setTemplates(ArrayList<String> templates) { mTemplates = templates; }
    public void setUserDefinedFields(ArrayList<UserDefined> userDefinedList) { mUserDefinedList = userDefinedList; }
    public void setStatusRestrictionsList(ArrayList<StatusRestriction> statusRestrictionsList) { mStatusRestrictionsList = statusRestrictionsList; }
    //</editor-fold>

    //<editor-fold desc="===// Adders \\===">
    public void addCategory(Category c) { mCategories.add(c); }
    public void addPriority(String p) { mPriorities.add(p); }
    public void addStatus(Status s) { mStatuses.add(s); }
    public void addNote(Note n) {mNotes.add(n);}
    public void addEmployee(Employee e) { mEmployees.add(e); }
    public void addProperty(Property p) { mProperties.add(p); }
    public void addInventoryLocation(InventoryLocation inventoryLocation) { mInventoryLocations.add(inventoryLocation); }
    /**
     * Lot item types go into the inventoried list.
     */
    public void addLotItemType(ItemType lotItemType) { mInventoriedItemTypes.add(lotItemType); }
    public void addNonInventoryItemType(ItemType nonInventoryItemType) { mNonInventoriedItemTypes.add(nonInventoryItemType); }
    public void addTrackedItemType(ItemType trackItemType) { mTrackedItemTypes.add(trackItemType); }
    public void addLocationTypeEnum(EnumType locationTypeEnum) { mLocationTypeEnum.add(locationTypeEnum); }
    public void addItemTypeTrackingTypeEnum(EnumType itemTypeTrackingTypeEnum) { mItemTypeTrackingTypeEnum.add(itemTypeTrackingTypeEnum); }
    public void addAsset(AssetLookup a) { mAssets.add(a); }
    public void addVendor(VendorLookup v) { mVendors.add(v); }
    public void addTemplate(String t) { mTemplates.add(t); }
    /**
     * Hashtable put replaces any earlier color for the same priority, and throws
     * NullPointerException for a null key or value.
     */
    public void addPriorityDrawableColorEnum(String p, Common.PriorityDrawableColorEnum currentColor) { mPriorityColors.put(p,  currentColor); }
    //</editor-fold>

    //<editor-fold desc="===// Helpers \\===">
    public ArrayList<AssetLookup> getAssetsByPropertyAndUnit(String property, String unit) {
        ArrayList<AssetLookup> assets = new ArrayList<AssetLookup>();

        if (Common.isEmpty(property)) {
            return assets;
        }

        for (AssetLookup a : mAssets) {
            if (property.equals(a.getProperty())) {
                if (Common.isEmpty(unit) || Common.isEmpty(a.getUnit()) || unit.equals(a.getUnit())) {
                    assets.add(a);
                }
            }
        }
        return assets;
    }
    /**
     * Returns a new list, empty when property is empty. A vendor with no properties listed is
     * offered for every property. Example: vendor A [P1], B [], C [P2] with P1 gives A and B.
     */
    public ArrayList<VendorLookup> getVendorsByProperty(String property) {
        ArrayList<VendorLookup> vendors = new ArrayList<VendorLookup>();

        if (Common.isEmpty(property)) {
            return vendors;
        }

        for (VendorLookup v : mVendors) {
            if (v.getPropertyList().size() == 0 || v.getPropertyList().contains(property)) {
                vendors.add(v);
            }
        }
        return vendors;
    }
    /**
     * Returns the value list of the first note whose property code matches, which is the note's
     * own list. When none matches it returns a new empty list.
     */
    public ArrayList<String> getNotesByProperty(String propertyCode) {
        for (Note n : mNotes) {
            if (propertyCode.equals(n.getPropertyCode()))
                return n.getValues();
        }
        return new ArrayList<String>();
    }
    /**
     * Returns an empty string, never null, when there are no properties, the code is empty, or no
     * property has that code.
     */
    public String getPropertyName(String propertyCode) {
        if(mProperties == null || Common.isEmpty(propertyCode)) {
            return "";
        }

        for(Property property : mProperties) {
            if(propertyCode.equals(property.getCode())) {
                return property.getName();
            }
        }
        return "";
    }
    /**
     * A null or unmapped priority yields Default, so callers always get a usable color enum.
     */
    public Common.PriorityDrawableColorEnum getPriorityDrawableColorEnumByPriority(String priority) {
        if (priority != null && mPriorityColors.containsKey(priority))
            return mPriorityColors.get(priority);
        else
            return Common.PriorityDrawableColorEnum.Default;
    }
    //</editor-fold>

    //<editor-fold desc="===// Setup Features \\===">
    public boolean getAllowActualFinishDateTimeOnly() {
        return mAllowActualFinishDateTimeOnly;
    }
    public boolean getAccessNotesRequired() {
        return mAccessNotesRequired;
    }
    public boolean getBriefDescRequired() {
        return mBriefDescRequired;
    }
    public boolean getDefaultOkToEnter() {
        return mDefaultOkToEnter;
    }
    public boolean getDisableImageFromGallery() { return mDisableImageFromGallery; }
    public boolean getShowTimeUntilDueDate() { return mShowTimeUntilDueDate; }
    public boolean getWarnIfAssetInWarranty() { return mWarnIfAssetInWarranty; }
    public boolean getInventoryDistributionSave() { return mInventoryDistributionSave; }
    public boolean getInventoryPhysicalInventory() {
        return mInventoryPhysicalInventory;
    }
    public boolean getItemTypeSave(){
        return mItemTypeSave;
    }
    public boolean getLaborTimeRequired() {
        return mLaborTimeRequired;
    }
    /**
     * Stored as an int so it holds either an enum index or a raw value from setCategoryRequired.
     */
    public int getCategoryRequired() { return mCategoryRequired; }
    public boolean getPhyInvSignature1Required() { return mPhyInvSignature1Required; }
    public boolean getPhyInvSignature2Required() { return mPhyInvSignature2Required; }
    public boolean getPhyInvSignature3Required() { return mPhyInvSignature3Required; }
    public boolean getPriorityNotesRequired() {
        return mPriorityNotesRequired;
    }
    public boolean getPriorityRequired() {
        return mPriorityRequired;
    }

    public boolean getProblemDescRequired() {
        return mProblemDescRequired;
    }
    public boolean getPurchaseOrderReceive() {
        return mPurchaseOrderReceive;
    }
    public boolean getReasonEnabled() {
        return mReasonEnabled;
    }
    public boolean getTechNotesRequired() {
        return mTechNotesRequired;
    }
    public boolean getUseMaterials() {
        return mUseMaterials;
    }
    public boolean getShow1To1Tables() { return mShow1To1Tables; }
    public boolean getUseAdvancedStatusRestrictionSetup() { return mUseAdvancedStatusRestrictionSetup; }
    public boolean getWorkListDetailNotesRequiredForLostFound() {
        return mWorkListDetailNotesRequiredForLostFound;
    }
    public void setDefaultOkToEnter(boolean defaultOkToEnter) {
        mDefaultOkToEnter = defaultOkToEnter;
    }
    public void setDisableImageFromGallery(boolean disableImageFromGallery) {
        mDisableImageFromGallery = disableImageFromGallery;
    }
    public void setShowTimeUntilDueDate(boolean showTimeUntilDueDate) { mShowTimeUntilDueDate = showTimeUntilDueDate; }
    public void setWarnIfAssetInWarranty(boolean warnIfAssetInWarranty) { mWarnIfAssetInWarranty = warnIfAssetInWarranty; }
    public void setAccessNotesRequired(boolean accessNotesRequired) {
        mAccessNotesRequired = accessNotesRequired;
    }
    public void setAllowActualFinishDateTimeOnly(boolean allowActualFinishDateTimeOnly) {
        mAllowActualFinishDateTimeOnly = allowActualFinishDateTimeOnly;
    }
    public void setBriefDescRequired(boolean briefDescRequired) {
        mBriefDescRequired = briefDescRequired;
    }
    public void setProblemDescRequired(boolean problemDescRequired) {
        mProblemDescRequired = problemDescRequired;
    }
    public void setItemTypeSave(boolean itemTypeSave) {
        mItemTypeSave = itemTypeSave;
    }
    public void setInventoryDistributionSave(boolean inventoryDistributionSave) {
        mInventoryDistributionSave = inventoryDistributionSave;
    }
    public void setInventoryPhysicalInventory(boolean inventoryPhysicalInventory) {
        mInventoryPhysicalInventory = inventoryPhysicalInventory;
    }
    public void setLaborTimeRequired(boolean laborTimeRequired) {
        mLaborTimeRequired = laborTimeRequired;
    }
    /**
     * Stores the enum's index() value, so getCategoryRequired returns that int, not the enum.
     */
    public void setCategoryRequired(Common.RequiredCategorySubCategoryEnum catSubCatRequired) {
        mCategoryRequired = catSubCatRequired.index();
    }
    public void setCategoryRequired(int categoryRequired) { mCategoryRequired = categoryRequired; }
    public void setPriorityNotesRequired(boolean priorityNotesRequired) {
        mPriorityNotesRequired = priorityNotesRequired;
    }
    public void setPriorityRequired(boolean priorityRequired) {
        mPriorityRequired = priorityRequired;
    }
    public void setPurchaseOrderReceive(boolean purchaseOrderReceive) {
        mPurchaseOrderReceive = purchaseOrderReceive;
    }
    public void setReasonEnabled(boolean reasonEnabled) {
        mReasonEnabled = reasonEnabled;
    }
    public void setTechNotesRequired(boolean techNotesRequired) {
        mTechNotesRequired = techNotesRequired;
    }
    public void setUseMaterials(boolean useMaterials) {
        mUseMaterials = useMaterials;
    }
    public void setPhyInvSignature1Required(boolean phyInvSignature1Required) { mPhyInvSignature1Required = phyInvSignature1Required; }
    public void setPhyInvSignature2Required(boolean phyInvSignature2Required) { mPhyInvSignature2Required = phyInvSignature2Required; }
    public void setPhyInvSignature3Required(boolean phyInvSignature3Required) { mPhyInvSignature3Required = phyInvSignature3Required; }
    public void setShow1To1Tables(boolean show1To1Tables) { mShow1To1Tables = show1To1Tables; }
    public void setUseAdvancedStatusRestrictionSetup(boolean useAdvancedStatusRestrictionSetup) { mUseAdvancedStatusRestrictionSetup = useAdvancedStatusRestrictionSetup; }
    public void setWorkListDetailNotesRequiredForLostFound(boolean workListDetailNotesRequiredForLostFound) {
        mWorkListDetailNotesRequiredForLostFound = workListDetailNotesRequiredForLostFound;
    }
    public String getPhyInvSignature1Caption() { return mPhyInvSignature1Caption; }
    public String getPhyInvSignature2Caption() { return mPhyInvSignature2Caption; }
    public String getPhyInvSignature3Caption() { return mPhyInvSignature3Caption; }
    public void setPhyInvSignature1Caption(String phyInvSignature1Caption) { mPhyInvSignature1Caption = phyInvSignature1Caption; }
    public void setPhyInvSignature2Caption(String phyInvSignature2Caption) { mPhyInvSignature2Caption = phyInvSignature2Caption; }
    public void setPhyInvSignature3Caption(String phyInvSignature3Caption) { mPhyInvSignature3Caption = phyInvSignature3Caption; }
    //</editor-fold>

    public WorkOrderSetup() {
    }

    /**
     * Deletes the setup row whose _ID is this object's id, built into the where string; returns
     * true only when at least one row was removed.
     */
    @Override
    public boolean delete(Context context) throws Exception {
        String where = BaseColumns._ID + " = " + getId();
        return context.getContentResolver().delete(ManagerUris.CONTENT_SETUP_URI, where, null) > 0;
    }

    /**
     * Returns null, not an empty list; write() builds its own batch instead.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues manager) throws Exception {
        return null;
    }

    @Override
    public void write(Context context) throws Exception {
        // A fresh operation list for each write, so a second call does not reapply the first
        // batch.
        mOpsList = new ArrayList<ContentProviderOperation>();

        // Restarts the shared batch counter so positions start again for this batch and match
        // indices in mOpsList.
        SQLiteUtils.resetBatchPointer();
        // The delete has no selection, so it targets every row at the setup URI before the new
        // setup row is inserted.
        mOpsList.add(ContentProviderOperation.newDelete(ManagerUris.CONTENT_SETUP_URI).build());
        // Advances the counter past the delete's slot so the following setup insert lines up with
        // its position.
        SQLiteUtils.incrementBatchPointer();
        // Boolean flags go in as Boolean values; captions may be null.
        ContentValues cv = new ContentValues();
        cv.put("md5sum", mMD5Sum);
        cv.put("timestamp", mTimestamp);
        cv.put("catsubcatrequired", mCategoryRequired);
        cv.put("priorityrequired", mPriorityRequired);
        cv.put("technotesrequired", mTechNotesRequired);
        cv.put("labortimerequired", mLaborTimeRequired);
        cv.put("prioritynotesrequired", mPriorityNotesRequired);
        cv.put("reasonenabled", mReasonEnabled);
        cv.put("allowactfinish", mAllowActualFinishDateTimeOnly);
        cv.put("usematerials", mUseMaterials);
        cv.put("briefdescrequired", mBriefDescRequired);
        cv.put("problemdescrequired", mProblemDescRequired);
        cv.put("accessnotesrequired", mAccessNotesRequired);
        cv.put("defaultoktoenter", mDefaultOkToEnter);
        cv.put("itemtypesave", mItemTypeSave);
        cv.put("inventorydistributionsave", mInventoryDistributionSave);
        cv.put("inventoryphysicalinventory", mInventoryPhysicalInventory);
        cv.put("purchaseorderreceive", mPurchaseOrderReceive);
        cv.put("disableimagefromgallery", mDisableImageFromGallery);
        cv.put("showtimeuntilduedate", mShowTimeUntilDueDate);
        cv.put("warnifassetinwarranty", mWarnIfAssetInWarranty);
        cv.put("worklistdetailnotesrequired", mWorkListDetailNotesRequiredForLostFound);
        cv.put("phyinvsignature1caption", mPhyInvSignature1Caption);
        cv.put("phyinvsignature1required", mPhyInvSignature1Required);
        cv.put("phyinvsignature2caption", mPhyInvSignature2Caption);
        cv.put("phyinvsignature2required", mPhyInvSignature2Required);
        cv.put("phyinvsignature3caption", mPhyInvSignature3Caption);
        cv.put("phyinvsignature3required", mPhyInvSignature3Required);
        cv.put("show1to1tables", mShow1To1Tables);
        cv.put("useadvancedstatusrestrictionsetup", mUseAdvancedStatusRestrictionSetup);
        // postToBatch is inherited from BaseDataClass and builds the setup row insert.
        mOpsList.add(postToBatch(ManagerUris.CONTENT_SETUP_URI, cv, null));
        // Read right after the setup insert is queued; every child reference below relies on this
        // being that insert's index in mOpsList.
        mSetupBackRefPointer = SQLiteUtils.getBatchPointer();

        // Each child group gets a map of setup_id to the setup insert index. At apply time the
        // provider replaces it with the id produced by that insert.
        ContentValues refCategory = new ContentValues();
        refCategory.put("setup_id", mSetupBackRefPointer);
        for (Category category : mCategories) {
            mOpsList.addAll(category.getBatch(context, refCategory));
        }

        ContentValues refPriority = new ContentValues();
        refPriority.put("setup_id", mSetupBackRefPointer);
        // One priority row per string, holding the text and the name of its color. For example, a
        // priority mapped to Default stores "Default", and one with no mapping stores null.
        for (String priorityString : mPriorities) {
            ContentValues priority = new ContentValues();
            priority.put("value", priorityString);
            Common.PriorityDrawableColorEnum currentColor = mPriorityColors.get(priorityString);
            priority.put("color", currentColor == null ? null : currentColor.name());
            // postSetupValue also advances the batch counter for each queued row.
            mOpsList.add(postSetupValue(ManagerUris.CONTENT_PRIORITY_URI, priority, refPriority));
        }

        ContentValues refStatus = new ContentValues();
        refStatus.put("setup_id", mSetupBackRefPointer);
        for (Status status : mStatuses) {
            mOpsList.addAll(status.getBatch(context, refStatus));
        }
        ContentValues refEmployee = new ContentValues();
        refEmployee.put("setup_id", mSetupBackRefPointer);
        for (Employee employee : mEmployees) {
            mOpsList.addAll(employee.getBatch(context, refEmployee));
        }
        ContentValues refProperty = new ContentValues();
        refProperty.put("setup_id", mSetupBackRefPointer);
        for (Property property : mProperties) {
            mOpsList.addAll(property.getBatch(context, refProperty));
        }
        ContentValues refAsset = new ContentValues();
        refAsset.put("setup_id", mSetupBackRefPointer);
        for (AssetLookup asset : mAssets) {
            mOpsList.addAll(asset.getBatch(context, refAsset));
        }
        ContentValues refVendor = new ContentValues();
        refVendor.put("setup_id", mSetupBackRefPointer);
        for (VendorLookup vendor : mVendors) {
            mOpsList.addAll(vendor.getBatch(context, refVendor));
        }
        ContentValues refTemplate = new ContentValues();
        refTemplate.put("setup_id", mSetupBackRefPointer);
        // Template rows store only the template text in the code column.
        for (String templateString : mTemplates) {
            ContentValues template = new ContentValues();
            template.put("code", templateString);
            mOpsList.add(postSetupValue(ManagerUris.CONTENT_TEMPLATE_URI, template, refTemplate));
        }
        ContentValues refNote = new ContentValues();
        refNote.put("setup_id", mSetupBackRefPointer);
        for (Note note : mNotes) {
            mOpsList.addAll(note.getBatch(context, refNote));
        }
        ContentValues refInventoryLocation = new ContentValues();
        refInventoryLocation.put("setup_id", mSetupBackRefPointer);
        for (InventoryLocation inventoryLocation : mInventoryLocations) {
            mOpsList.addAll(inventoryLocation.getBatch(context, refInventoryLocation));
        }
        // This one map serves all three item type lists below.
        ContentValues refItemType = new ContentValues();
        refItemType.put("setup_id", mSetupBackRefPointer);
        for (ItemType lotItemType : mInventoriedItemTypes) {
            mOpsList.addAll(lotItemType.getBatch(context, refItemType));
        }
        for (ItemType nonInventoryItemType : mNonInventoriedItemTypes) {
            mOpsList.addAll(nonInventoryItemType.getBatch(context, refItemType));
        }
        for (ItemType trackItemType : mTrackedItemTypes) {
            mOpsList.addAll(trackItemType.getBatch(context, refItemType));
        }
        ContentValues refUserDefinedFields = new ContentValues();
        refUserDefinedFields.put("setup_id", mSetupBackRefPointer);
        for (UserDefined userDefined : mUserDefinedList) {
            mOpsList.addAll(userDefined.getBatch(context, refUserDefinedFields));
        }
        ContentValues refCustomTable = new ContentValues();
        refCustomTable.put("setup_id", mSetupBackRefPointer);
        // Custom tables, then status restrictions, are queued last, after all other child rows.
        for ( CustomTable customTable : mCustomTableList) {
            mOpsList.addAll(customTable.getBatch(context, refCustomTable));
        }

        ContentValues refStatusRestriction = new ContentValues();
        refStatusRestriction.put("setup_id", mSetupBackRefPointer);
        for(StatusRestriction statusRestriction : mStatusRestrictionsList) {
            mOpsList.addAll(statusRestriction.getBatch(context, refStatusRestriction));
        }

        // applyBatch runs the queued operations in list order, so the delete and setup insert come
        // before any child row that refers back to them. Its exceptions pass to the caller through
        // the throws clause.
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.applyBatch("com.evremex.maintenance.provider", mOpsList);
    }

    /**
     * Builds an insert operation for a single setup value.
     * @param contentUri - The database Uri to post to
     * @param values - ContentValues of the row to insert
     * @param ref - Back references to the Setup Table row
     * @return ContentProviderOperation
     */
    public ContentProviderOperation postSetupValue(Uri contentUri, ContentValues values, ContentValues ref) {
        // Increments the shared counter before building, keeping it equal to the count of queued
        // operations, since the setup back reference index is read from it. Yield is disabled so
        // the provider cannot yield its transaction at this operation.
        SQLiteUtils.incrementBatchPointer();
        return ContentProviderOperation.newInsert(contentUri)
                .withValues(values)
                .withValueBackReferences(ref)
                .withYieldAllowed(false)
                .build();
    }
}
