/*
 * Builds one WorkOrderSetup from a work-order setup XML response by acting as a SAX handler.
 * startElement either creates the "current" object for a section from its attributes or clears
 * mBuffer and turns buffering on; characters appends text only while buffering is on; endElement
 * reads the buffer into the current object or straight into mWOSetup. Child elements rely on their
 * parent's start having set the matching current field, and Reasons relies on Status elements
 * already parsed. mAddPropertyOrUnit switches once a LocationTypeEnum starts, which changes how
 * later Property and Unit elements are read. getWorkOrderSetup gives the result after parsing.
 */
package com.evremex.maintenance.handler;

import com.evremex.maintenance.dataclasses.setup.AssetLookup;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.setup.CustomTable;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.setup.EnumType;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.dataclasses.setup.Note;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.dataclasses.setup.Status;
import com.evremex.maintenance.dataclasses.setup.StatusRestriction;
import com.evremex.maintenance.dataclasses.setup.UserDefined;
import com.evremex.maintenance.dataclasses.setup.VendorLookup;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every branch matches on localName, which SAX fills only when the parser is namespace-aware;
 * otherwise localName is empty and no named branch matches.
 */
public class WorkOrderSetupHandler extends DefaultHandler {
	
	/**
	 * Collects an element's text. SAX may split one text node over several characters calls, so
	 * the text is appended and only read in endElement.
	 */
	private StringBuffer mBuffer = new StringBuffer();
	// Started appending buffer.
	private boolean mIsBuffering = false;
	
	private boolean mAddPropertyOrUnit; // True when parsing Properties; false when parsing Locations (Unit, Warehouse, etc)
	
	// Root element we're building
	private WorkOrderSetup mWOSetup = new WorkOrderSetup();
	
	// For current status, etc
	private Category mCurrentCategory;
	private Employee mCurrentEmployee;
	private Note mCurrentNote;
	private CustomTable mCurrentCustomTable;
	// Color of the priority currently being parsed
	private Common.PriorityDrawableColorEnum mCurrentPriorityDrawableColorEnum;
	/**
	 * Points at a Status already held by mWOSetup, found by name when Reasons starts, so
	 * setReasonRequired and addReason change that stored status in place.
	 */
	private Status mCurrentStatusReasonSet;
	private StatusRestriction mCurrentStatusRestriction;
	/**
	 * Holds the ToStatus texts of the open StatusRestriction. It is replaced at each
	 * StatusRestriction start, so each restriction gets its own list.
	 */
	private ArrayList<String> mCurrentToStatuses;
	private UserDefined mCurrentUserDefined;
	/**
	 * UserDefinedN elements insert at index N with ArrayList.add(index, ...), which throws
	 * IndexOutOfBoundsException when N is larger than the list size. Fields must therefore arrive
	 * in ascending order from 0; for example, UserDefined2 arriving first on an empty list throws.
	 */
	private ArrayList<UserDefined> mUserDefinedList = new ArrayList<UserDefined>();
	/**
	 * Filled one CustomTable at a time and given to mWOSetup when CustomTables closes.
	 */
	private ArrayList<CustomTable> mCustomTableList = new ArrayList<CustomTable>();
	private ArrayList<StatusRestriction> mStatusRestrictionList = new ArrayList<StatusRestriction>();
	private Property mCurrentProperty;
	private InventoryLocation mCurrentLocation;
	private ItemType mCurrentItemType;
	private AssetLookup mCurrentAsset;
	private VendorLookup mCurrentVendor;
	
	
	/**
	 * Returns the same instance the parse filled. Nothing resets it, so parsing a second document
	 * with this handler adds to the same object.
	 */
	public WorkOrderSetup getWorkOrderSetup() {
		return mWOSetup;
	}
	
	@Override
	public void startDocument (){
		// Each document starts in property mode. Only a LocationTypeEnum start turns this off.
		mAddPropertyOrUnit = true;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		// The root element's attributes go straight onto the setup. A missing attribute is passed
		// on as null.
		if (localName.equals("WorkOrderWebServiceResponse")) {
			mWOSetup.setTimestamp(attributes.getValue("timestamp"));
			mWOSetup.setMD5Sum(attributes.getValue("md5sum"));
			mWOSetup.setType(attributes.getValue("type"));
		} else if (localName.equals("PropertyCode")) { // More specifically than just Property, b/c this is using XML attributes rather than the text inside the tags.
			// Opens a Note keyed by the sCode attribute. Note children add values to it, and it
			// joins mWOSetup when PropertyCode closes.
			mCurrentNote = new Note(attributes.getValue("sCode"));
		} else if (localName.equals("Employee")) {
			mCurrentEmployee = new Employee();
			// The flag is true only for "yes" in any case ("Yes", "YES"); a missing attribute or
			// any other value gives false. Every yes/no attribute in this method follows the same
			// rule.
			mCurrentEmployee.setIsManager(attributes.getValue("IsManager") != null && attributes.getValue("IsManager").equalsIgnoreCase("yes") ? true : false);
		} else if (localName.equals("Category")) {
			mCurrentCategory = new Category(attributes.getValue("Name"));
			mCurrentCategory.setImageRequired(attributes.getValue("ImageRequired") != null && attributes.getValue("ImageRequired").equalsIgnoreCase("yes") ? true : false);
			mCurrentCategory.setSignatureRequired(attributes.getValue("SignatureRequired") != null && attributes.getValue("SignatureRequired").equalsIgnoreCase("yes") ? true : false);
		} else if (localName.equals("SubCategory")) {
			// Adds to whichever Category started last, so SubCategory is expected inside a
			// Category.
			mCurrentCategory.addSubCategory(attributes.getValue("Name"));
		} else if (localName.equals("Priority")){
			
			mBuffer.setLength(0);
			mIsBuffering = true;
			// Color used to draw this priority; falls back to Default
			String color = attributes.getValue("Color");
			if (color != null && !color.equals("")) {
				// Enum valueOf needs the exact constant name, case included. An unknown name
				// throws IllegalArgumentException out of startElement and ends the parse.
				mCurrentPriorityDrawableColorEnum = Common.PriorityDrawableColorEnum.valueOf(color);
			} else {
				mCurrentPriorityDrawableColorEnum = Common.PriorityDrawableColorEnum.Default;
			}
			
		} else if (localName.equals("Reasons")) {
			String statusName = attributes.getValue("StatusName");
			String isRequired = attributes.getValue("IsRequired");
			// Looks up the status by name among those already added, so Status elements must come
			// before Reasons. The loop has no break, so with duplicate names the last match wins;
			// with no match the field keeps its previous value.
			for (Status s: mWOSetup.getStatuses()) {
				if (s != null && s.getStatus().equals(statusName)) {
					mCurrentStatusReasonSet = s;
					mCurrentStatusReasonSet.setReasonRequired(isRequired.equalsIgnoreCase("yes"));
				}
			}
			
		} else if (localName.equals("Reason")) {
			// Adds the reason to the status picked by the enclosing Reasons.
			mCurrentStatusReasonSet.addReason(attributes.getValue("Name"));
		} else if (localName.equals("UseAdvancedStatusRestrictionSetup")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (localName.equals("StatusRestriction")) {
			// Starts a restriction from its FromStatus attribute with an empty target list.
			// ToStatus children fill the list and endElement attaches it.
			mCurrentStatusRestriction = new StatusRestriction();
			mCurrentStatusRestriction.setFromStatus(attributes.getValue("FromStatus"));
			mCurrentToStatuses = new ArrayList<String>();
		} else if (localName.equals("ToStatus")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
		} else if (localName.equals("Property")){
			// In property mode the Property's code and name come from attributes and its Building
			// and Unit children fill it. After LocationTypeEnum only text buffering starts.
			if (mAddPropertyOrUnit) {
				mCurrentProperty = new Property(attributes.getValue("sCode"), attributes.getValue("Name"));
			} else {
				mBuffer.setLength(0);
				mIsBuffering = true;
			}
		} else if (localName.equals("Location")){
			mBuffer.setLength(0);
			mIsBuffering = true;
			mCurrentLocation = new InventoryLocation();
			// Integer.valueOf throws NumberFormatException when the type attribute is missing or
			// not a number. The location's code comes from the element text at close.
			mCurrentLocation.setType(Integer.valueOf(attributes.getValue("type")));
		} else if (localName.equals("ItemType")){
			mBuffer.setLength(0);
			mIsBuffering = true;
			mCurrentItemType = new ItemType();
			mCurrentItemType.setDesc(attributes.getValue("Description"));
			// The type number picks which of the setup's item-type lists endElement adds this to.
			mCurrentItemType.setType(Integer.valueOf(attributes.getValue("type")));
			boolean isBreakdown = attributes.getValue("isBreakdown") != null && attributes.getValue("isBreakdown").equalsIgnoreCase("yes") ? true : false;
			mCurrentItemType.setIsBreakdown(isBreakdown);
		} else if (localName.equals("Asset")){
			mBuffer.setLength(0);
			mIsBuffering = true;
			mCurrentAsset = new AssetLookup();
			mCurrentAsset.setProperty(attributes.getValue("Property"));
			mCurrentAsset.setUnit(attributes.getValue("Unit"));
			mCurrentAsset.setName(attributes.getValue("Name"));
			final String warrantyDateStr = attributes.getValue("WarrantyExpirationDate");
			if (!Common.isEmpty(warrantyDateStr)) {
				try {
					// Any failure in parsing or setting the date is caught and ignored, so the
					// asset keeps no warranty date. Its code is read from the element text at
					// close.
					mCurrentAsset.setWarrantyExpirationDate(Common.DateFormat.parse(warrantyDateStr).getTime());
				} catch (Exception e) {}
			}
		} else if (localName.equals("Vendor")){
			// Vendor fields come from the VendorCode, VendorName and VendorProperty children. The
			// vendor joins mWOSetup when Vendor closes.
			mCurrentVendor = new VendorLookup();
		} else if (localName.equals("Template")){
			final String code = attributes.getValue("Code");
			// A missing or empty Code adds no template.
			if (code != null && !code.equals("")) {
				mWOSetup.addTemplate(code);
			}	
		} else if (localName.equals("LocationTypeEnum")) {
			// Switches modes for the rest of the document. From here on Property no longer creates
			// properties, and a closing Unit becomes a location-type EnumType instead of a unit on
			// the current property.
			mAddPropertyOrUnit = false;
			
		} else if (localName.equals("UserDefined0")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(0);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			// Each UserDefinedN branch differs only in the index it sets and inserts at. Label and
			// List children then fill mCurrentUserDefined.
			mUserDefinedList.add(0, mCurrentUserDefined);
			
		} else if (localName.equals("UserDefined1")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(1);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			mUserDefinedList.add(1, mCurrentUserDefined);
			
		} else if (localName.equals("UserDefined2")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(2);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			mUserDefinedList.add(2, mCurrentUserDefined);
			
		} else if (localName.equals("UserDefined3")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(3);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			mUserDefinedList.add(3, mCurrentUserDefined);
			
		} else if (localName.equals("UserDefined4")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(4);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			mUserDefinedList.add(4, mCurrentUserDefined);
			
		} else if (localName.equals("UserDefined5")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(5);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			mUserDefinedList.add(5, mCurrentUserDefined);
			
		} else if (localName.equals("UserDefined6")) {
			mCurrentUserDefined = new UserDefined();
			boolean isVisible = attributes.getValue("IsVisible") != null && attributes.getValue("IsVisible").equalsIgnoreCase("yes") ? true : false;
			boolean isRequired = attributes.getValue("IsRequired") != null && attributes.getValue("IsRequired").equalsIgnoreCase("yes") ? true : false;
			mCurrentUserDefined.setIndex(6);
			mCurrentUserDefined.setIsVisible(isVisible);
			mCurrentUserDefined.setIsRequired(isRequired);
			mUserDefinedList.add(6, mCurrentUserDefined);
			
		} else if (localName.equals("List")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			// Requires WS call
			boolean requiresWS = attributes.getValue("RequiresWS") != null && attributes.getValue("RequiresWS").equalsIgnoreCase("yes") ? true : false;
			// Sets the flag on the user-defined field that started last, so List is expected
			// inside a UserDefinedN element.
			mCurrentUserDefined.setRequiresWS(requiresWS);
			
		} else if (localName.equals("Signer1")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			// Caption and required flag go straight onto the setup. The Signer branches differ
			// only in which signature slot they fill.
			mWOSetup.setPhyInvSignature1Caption(attributes.getValue("Caption"));
			boolean required = attributes.getValue("Required") != null && attributes.getValue("Required").equalsIgnoreCase("yes") ? true : false;
			mWOSetup.setPhyInvSignature1Required(required);
		} else if (localName.equals("Signer2")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			mWOSetup.setPhyInvSignature2Caption(attributes.getValue("Caption"));
			boolean required = attributes.getValue("Required") != null && attributes.getValue("Required").equalsIgnoreCase("yes") ? true : false;
			mWOSetup.setPhyInvSignature2Required(required);
		} else if (localName.equals("Signer3")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			mWOSetup.setPhyInvSignature3Caption(attributes.getValue("Caption"));
			boolean required = attributes.getValue("Required") != null && attributes.getValue("Required").equalsIgnoreCase("yes") ? true : false;
			mWOSetup.setPhyInvSignature3Required(required);
		} else if (localName.equals("Show1to1CustomTables")) {
			mBuffer.setLength(0);
			mIsBuffering = true;
			
		} else if (localName.equals("CustomTable")) {
			// Table name, caption and access come from attributes only. endElement just appends
			// the table to mCustomTableList.
			mCurrentCustomTable = new CustomTable();
			boolean readWriteAccess = attributes.getValue("ReadWriteAccess") != null && attributes.getValue("ReadWriteAccess").equalsIgnoreCase("yes") ? true : false;
			mCurrentCustomTable.setTableName(attributes.getValue("TableName"));
			mCurrentCustomTable.setTableCaption(attributes.getValue("TableCaption"));
			mCurrentCustomTable.setReadWriteAccess(readWriteAccess);
			
		} else { // Any other element: buffer its text for endElement
			// Leaf elements handled only in endElement, such as ErrorCode, Note, Code, ID,
			// Building, Status and the yes/no flags, rely on this branch to start buffering.
			// Because a container resets the buffer here as well, whitespace between elements is
			// cleared whenever a child starts.
			mBuffer.setLength(0);
			mIsBuffering = true;
		}			
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Once we're finished with a section, add to mWOSetup		
		
		if (localName.equals("ErrorCode")) {
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
			// stops the parse.
			mWOSetup.setErrorCode(Integer.parseInt(mBuffer.toString().trim()));
		} else if (localName.equals("ErrorMessage")) {
			mWOSetup.setErrorMessage(mBuffer.toString().trim());
		} else if (localName.equals("PropertyCode")) {
			mWOSetup.addNote(mCurrentNote);
		} else if (localName.equals("Note")) { // For add to current Note
			 mIsBuffering = false;
			 // Adds the trimmed text to the Note that the enclosing PropertyCode opened.
			 mCurrentNote.addValueToProperty(mBuffer.toString().trim());
		} else if (localName.equals("Employee")) {
			mWOSetup.addEmployee(mCurrentEmployee);
		} else if (localName.equals("Code")) { // For add to current Employee
			 mIsBuffering = false;
			 mCurrentEmployee.setEmployeeCode(mBuffer.toString().trim()); 
		} else if (localName.equals("ID")) { // For add to current Employee
			mIsBuffering = false;
			// Long.parseLong throws NumberFormatException on empty or non-numeric text.
			mCurrentEmployee.setEmployeeId(Long.parseLong((mBuffer.toString().trim())));
		} else if (localName.equals("IsInspector")) { // For add to current Employee
			mIsBuffering = false;
			mCurrentEmployee.setIsInspector(mBuffer.toString().trim().equalsIgnoreCase("yes"));
		} else if (localName.equals("EmplProperty")) { // For add to current Employee
			mIsBuffering = false;
			// This text is not trimmed, so surrounding whitespace stays in the stored value.
			mCurrentEmployee.getPropertyList().add(mBuffer.toString());	
		} else if (localName.equals("Category")) {
			mIsBuffering = false;
			mWOSetup.addCategory(mCurrentCategory);
		} else if (localName.equals("Priority")){
			mIsBuffering = false;
			mWOSetup.addPriority(mBuffer.toString().trim());
			// The trimmed priority name is stored and mapped to the color that was chosen when the
			// element started.
			mWOSetup.addPriorityDrawableColorEnum(mBuffer.toString().trim(), mCurrentPriorityDrawableColorEnum);
		} else if (localName.equals("Status")) {
			mIsBuffering = false;
			// Each Status becomes a new Status object; a later Reasons element finds it by this
			// name.
			Status s = new Status(mBuffer.toString().trim());
			mWOSetup.addStatus(s);
		} else if (localName.equals("ToStatus")) {
			mIsBuffering = false;
			mCurrentToStatuses.add(mBuffer.toString().trim());
		} else if (localName.equals("StatusRestriction")) {
			mIsBuffering = false;
			// Attaches the list built from the ToStatus children, then queues the restriction
			// until StatusRestrictions closes.
			mCurrentStatusRestriction.setToStatuses(mCurrentToStatuses);
			mStatusRestrictionList.add(mCurrentStatusRestriction);
		} else if (localName.equals("StatusRestrictions")) {
			mIsBuffering = false;
			mWOSetup.setStatusRestrictionsList(mStatusRestrictionList);
		} else if (localName.equals("UseAdvancedStatusRestrictionSetup")) {
			mIsBuffering = false;
			// The text is compared without trimming, so " yes " gives false. The same holds for
			// the other untrimmed yes/no elements below.
			mWOSetup.setUseAdvancedStatusRestrictionSetup(mBuffer.toString().equalsIgnoreCase("yes"));
			
		} else if (localName.equals("Property") && mAddPropertyOrUnit) {
			// Matches only in property mode. A Property that closes after LocationTypeEnum matches
			// no branch.
			mWOSetup.addProperty(mCurrentProperty);
		} else if (localName.equals("Building") && mAddPropertyOrUnit) {
			mIsBuffering = false;
			// Building and Unit texts are added to the Property that is open.
			mCurrentProperty.addBuilding(mBuffer.toString().trim());
		} else if (localName.equals("Unit") && mAddPropertyOrUnit) {
			mIsBuffering = false;
			mCurrentProperty.addUnit(mBuffer.toString().trim());
		} else if (localName.equals("Location")){
			mIsBuffering = false;
			// The code comes from the element text; the type was set from the attribute at start.
			mCurrentLocation.setCode(mBuffer.toString().trim());
			mWOSetup.addInventoryLocation(mCurrentLocation);
		} else if (localName.equals("ItemType")){
			mIsBuffering = false;
			mCurrentItemType.setCode(mBuffer.toString().trim());
			// Type 1 = lot, 0 = non-inventory, 2 = tracked
			if (mCurrentItemType.getType() == 1) {
				mWOSetup.addLotItemType(mCurrentItemType);
			} else if (mCurrentItemType.getType() == 0) {
				mWOSetup.addNonInventoryItemType(mCurrentItemType);
			} else if (mCurrentItemType.getType() == 2) {
				mWOSetup.addTrackedItemType(mCurrentItemType);
			}
		} else if (localName.equals("Asset")){
			mIsBuffering = false;
			mCurrentAsset.setCode(mBuffer.toString().trim());
			mWOSetup.addAsset(mCurrentAsset);
		} else if (localName.equals("Vendor")){
			mWOSetup.addVendor(mCurrentVendor);
		} else if (localName.equals("VendorCode")){
			mIsBuffering = false;
			// Vendor code, name and properties are stored untrimmed.
			mCurrentVendor.setCode(mBuffer.toString());
		} else if (localName.equals("VendorName")){
			mIsBuffering = false;
			mCurrentVendor.setName(mBuffer.toString());
		} else if (localName.equals("VendorProperty")){
			mIsBuffering = false;
			mCurrentVendor.getPropertyList().add(mBuffer.toString());
		} else if (localName.equals("Warehouse")) {
			// Warehouse, Unit, Truck, Person and Room each become an EnumType of the element name
			// and its trimmed text. Unit reaches here only after LocationTypeEnum, since in
			// property mode the earlier Unit branch matches first.
			EnumType locationTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addLocationTypeEnum(locationTypeEnumType);
		} else if (localName.equals("Unit")) {
			EnumType locationTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addLocationTypeEnum(locationTypeEnumType);
		} else if (localName.equals("Truck")) {
			EnumType locationTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addLocationTypeEnum(locationTypeEnumType);
		} else if (localName.equals("Person")) {
			EnumType locationTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addLocationTypeEnum(locationTypeEnumType);
		} else if (localName.equals("Room")) {
			EnumType locationTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addLocationTypeEnum(locationTypeEnumType);
		} else if (localName.equals("NotInventory")) {
			// NotInventory, Lot and Tracked build item tracking-type EnumTypes in the same way.
			EnumType itemTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addItemTypeTrackingTypeEnum(itemTypeEnumType);
		} else if (localName.equals("Lot")) {
			EnumType itemTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addItemTypeTrackingTypeEnum(itemTypeEnumType);
		} else if (localName.equals("Tracked")) {
			EnumType itemTypeEnumType = new EnumType(localName, mBuffer.toString().trim());
			mWOSetup.addItemTypeTrackingTypeEnum(itemTypeEnumType);
			
		} else if (localName.equals("CategorySubcategoryRequired")) {
			mIsBuffering = false;
			// This setting is an integer, not yes/no. parseInt is given untrimmed text, so
			// whitespace around the number throws NumberFormatException.
			mWOSetup.setCategoryRequired(Integer.parseInt(mBuffer.toString()));
		} else if (localName.equals("PriorityRequired")) {
			mIsBuffering = false;
			// Each flag from here on is true only for the exact text "yes" in any case.
			mWOSetup.setPriorityRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("TechNotesRequiredOnCompletion")) {
			mIsBuffering = false;
			mWOSetup.setTechNotesRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("LaborTimeRequiredOnCompletion")) {
			mIsBuffering = false;
			mWOSetup.setLaborTimeRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("RequirePriorityNotes")) {
			mIsBuffering = false;
			mWOSetup.setPriorityNotesRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("EnableReason")) {
			mIsBuffering = false;
			mWOSetup.setReasonEnabled(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("AllowActualFinishDateTimeOnly")) {
			mIsBuffering = false;
			mWOSetup.setAllowActualFinishDateTimeOnly(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("UseMaterials")) {
			mIsBuffering = false;
			mWOSetup.setUseMaterials(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("BriefDescRequired")) {
			mIsBuffering = false;
			mWOSetup.setBriefDescRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("ProblemDescRequired")) {
			mIsBuffering = false;
			mWOSetup.setProblemDescRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("AccessNotesRequired")) {
			mIsBuffering = false;
			mWOSetup.setAccessNotesRequired(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("SetOKToEnter")) {
			mIsBuffering = false;
			mWOSetup.setDefaultOkToEnter(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("DisableImageFromGallery")) {
			mIsBuffering = false;
			mWOSetup.setDisableImageFromGallery(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("ShowTimeUntilDueDate")) {
			mIsBuffering = false;
			mWOSetup.setShowTimeUntilDueDate(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("WarnIfAssetInWarranty")) {
			mIsBuffering = false;
			mWOSetup.setWarnIfAssetInWarranty(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("WorkListDetailNotesRequiredForLostFound")) {
			mIsBuffering = false;
			mWOSetup.setWorkListDetailNotesRequiredForLostFound(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("ItemTypeSave")) {
			mIsBuffering = false;
			mWOSetup.setItemTypeSave(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("InventoryDistributionSave")) {
			mIsBuffering = false;
			mWOSetup.setInventoryDistributionSave(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("InventoryPhysicalInventory")) {
			mIsBuffering = false;
			mWOSetup.setInventoryPhysicalInventory(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("PurchaseOrderReceive")) {
			mIsBuffering = false;
			mWOSetup.setPurchaseOrderReceive(mBuffer.toString().equalsIgnoreCase("yes"));
			
		} else if (localName.equals("Label")){
			mIsBuffering = false;
			// Label and List set values on the user-defined field that started last.
			mCurrentUserDefined.setLabel(mBuffer.toString().trim());
		} else if (localName.equals("List")) {
			mIsBuffering = false;
			mCurrentUserDefined.setList(mBuffer.toString().trim());
		} else if (localName.equals("UserDefinedFields")) {
			mIsBuffering = false;
			// Hands the list over once all UserDefinedN elements are read; its order is the
			// insertion order shown above.
			mWOSetup.setUserDefinedFields(mUserDefinedList);
		} else if (localName.equals("Show1to1CustomTables")) {
			mIsBuffering = false;
			mWOSetup.setShow1To1Tables(mBuffer.toString().equalsIgnoreCase("yes"));
		} else if (localName.equals("CustomTable")) {
			mIsBuffering = false;
			// Queues the table; the whole list goes to mWOSetup when CustomTables closes.
			mCustomTableList.add(mCurrentCustomTable);
		} else if (localName.equals("CustomTables")) {
			mIsBuffering = false;
			mWOSetup.setCustomTableList(mCustomTableList);
		}
		
	}
	
	
	@Override
	public void characters(char characters[], int start, int length) {
		// Text is kept only while a buffering element is open, so text from elements that never
		// turn buffering on is dropped.
		if (mIsBuffering) {
			mBuffer.append(characters, start, length);
		}
	}
	
}
