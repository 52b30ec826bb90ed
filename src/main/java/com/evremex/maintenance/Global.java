/*
 * Keeps app-wide state for the life of the process. It loads the work order setup once from many
 * content provider tables, caches a list of work order ids and a calendar work list with its date
 * range, and builds map markers by grouping work order rows by formatted address. Each marker's
 * coordinates come from the stored address-location table or, failing that, from the Geocoder, and
 * any new coordinates are written back in one batch. clearGlobal drops every cache so the next
 * access reloads from the provider, and a static helper returns the next free filter position.
 */
package com.evremex.maintenance;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.evremex.maintenance.dataclasses.calendar.Work;
import com.evremex.maintenance.dataclasses.setup.AssetLookup;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.setup.CustomTable;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.dataclasses.setup.Note;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.dataclasses.setup.Status;
import com.evremex.maintenance.dataclasses.setup.StatusRestriction;
import com.evremex.maintenance.dataclasses.setup.UserDefined;
import com.evremex.maintenance.dataclasses.setup.VendorLookup;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/*
 * Global class to store data during app's execution. Also holds the method for loading the WorkOrderSetup object
 */
public class Global extends Application {

	/**
	 * Static, so it lives with the process rather than with this Application instance.
	 */
	public static boolean startedApp = false;
	
	//-----------------------------------Variables
	private static final String LOG_TAG = "com.evremex.maintenance.Global";
	/**
	 * Null until the first WorkOrderSetup() call builds it. clearSetup and clearGlobal set it back
	 * to null, and so does a failed load, which makes the next call rebuild it.
	 */
	private WorkOrderSetup mWorkOrderSetup;
	/**
	 * Selects the largest filter position as a single value, which getSavedFilterPosition reads
	 * from column 0.
	 */
	private static final String[] MaxProjection = {"max(workorderfilter.position)"}; 
	/**
	 * PropertyMarkerList reads these columns by index (0 address, 1 latitude, 2 longitude), and
	 * the same names are used as keys when new locations are inserted.
	 */
	public static String[] AddressLocation_Projection = {"addressString", "latitude", "longitude"};
	/**
	 * Maps a full formatted address to its stored coordinates. It is rebuilt from the
	 * address-location table on each marker build that has rows.
	 */
	private Hashtable<String, LatLng> mAddressHash;
	/**
	 * Only stored here; callers fill and read it, and clearGlobal resets it to null.
	 */
	private ArrayList<Long> mWOListCache;
	private ArrayList<Work> mWorkList;
	/**
	 * Date range that mWorkList was loaded for; callers keep the two in step, and clearGlobal
	 * resets both to null.
	 */
	private Date mWorkListDateFrom, mWorkListDateTo;
	
	/**
	 * The first call loads from the provider. If the setup table is empty, the load returns early
	 * with an empty WorkOrderSetup rather than null, so later calls do not retry until clearSetup
	 * is called.
	 */
	public WorkOrderSetup WorkOrderSetup() throws Exception{
		if(mWorkOrderSetup == null){
			initializeWorkOrderSetup();
		}
		return mWorkOrderSetup;
	}
	
	public ArrayList<Long> WOListCache(){
		return mWOListCache;
	}
	
	public void setWOListCache(ArrayList<Long> cache){
		mWOListCache = cache;
	}
	
	public void clearWOListCache(){
		mWOListCache = null;
	}
	
	public ArrayList<Work> WorkList(){
		return mWorkList;
	}
	
	public void clearWorkList(){
		mWorkList = null;
	}
	
	public void setWorkList(ArrayList<Work> workList){
		mWorkList = workList;
	}
	
	public Date getWorkListDateFrom(){
		return mWorkListDateFrom;
	}
	
	public void setWorkListDateFrom(Date dateFrom){
		mWorkListDateFrom = dateFrom;
	}
	
	public Date getWorkListDateTo(){
		return mWorkListDateTo;
	}
	
	public void setWorkListDateTo(Date dateTo){
		mWorkListDateTo = dateTo;
	}
	
	/**
	 * Expects cursor columns 0 id, 1 description, 2 unit, 3-5 address lines, 6 city, 7 state, 8
	 * zip, 10 property code, 15 country, 16 work order address and 17 asset address. The passed
	 * cursor is closed in finally, so the caller must not use it afterwards. A null or empty
	 * cursor yields an empty list without touching the address table.
	 */
	public ArrayList<PropertyMarker> PropertyMarkerList(Cursor cursor, ArrayList<Long> passIds) throws Exception{
		ArrayList<PropertyMarker> list = new ArrayList<PropertyMarker>();
		Cursor addressLocationCursor = null;
		try{
			if(cursor != null){
				Hashtable<String, ArrayList<Long>> addressesWithIDs = new Hashtable<String, ArrayList<Long>>();
				Hashtable<String, String> propertyCodes = new Hashtable<String, String>();
				// Both do-while loops below assume at least one row, so an empty cursor must skip
				// them.
				if(cursor.getCount()!=0){
					addressLocationCursor = getContentResolver().query(ManagerUris.CONTENT_ADDRESSLOCATION_URI, AddressLocation_Projection, null, null, null);
					// Replaced on each call, so it holds only what the table contained when this
					// call ran.
					mAddressHash = new Hashtable<String, LatLng>();
					// Collects inserts for addresses geocoded during this call; they are applied
					// once after all markers are built.
					ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
					if(addressLocationCursor!=null && addressLocationCursor.moveToFirst()){
						do{
							String address = addressLocationCursor.getString(0);
							LatLng latlng = new LatLng(addressLocationCursor.getDouble(1), addressLocationCursor.getDouble(2));
							mAddressHash.put(address, latlng);
						}while(addressLocationCursor.moveToNext());
					}
					// Starts from the first row whatever position the caller left the cursor at.
					cursor.moveToFirst();
					do{
						// Boxed as Long, so passIds.contains matches it by value through equals.
						Long workorderid = cursor.getLong(0);
						//without a list of ids every work order is used
						if(passIds==null || passIds.contains(workorderid)){
							String txtDescription = cursor.getString(1);
							String txtUnitNo = cursor.getString(2);
							String txtAddress = cursor.getString(3);
							String txtAddress2 = cursor.getString(4);
							String txtAddress3 = cursor.getString(5);
							String txtCity = cursor.getString(6);
							String txtState = cursor.getString(7);
							String txtZip = cursor.getString(8);
							String txtCountry = cursor.getString(15);
							String propertyCode = cursor.getString(10);
							String woAddress = cursor.getString(16);
							String aSetAddress = cursor.getString(17);
							//work orders whose own address differs from the asset address are left out
							if(woAddress==null || woAddress.equals(aSetAddress)){
								StringBuilder sb = new StringBuilder();
								// The unit number is added only when the description is also
								// non-empty.
								if(txtUnitNo!=null && !txtUnitNo.equals("") && txtDescription!=null && !txtDescription.equals("")){
									sb.append(txtUnitNo+"\n");
								}
								if(txtAddress!=null && !txtAddress.equals("")){
									sb.append(txtAddress+"\n");
								}
								if(txtAddress2!=null && !txtAddress2.equals("")){
									sb.append(txtAddress2+"\n");
								}
								if(txtAddress3!=null && !txtAddress3.equals("")){
									sb.append(txtAddress3+"\n");
								}
								if(txtCity!=null && !txtCity.equals("")){
									sb.append(txtCity+", ");
								}
								if(txtState!=null && !txtState.equals("")){
									sb.append(txtState+" ");
								}
								if(txtZip!=null && !txtZip.equals("")){
									sb.append(txtZip+" ");
								}
								if(txtCountry!=null && !txtCountry.equals("")){
									sb.append(txtCountry);
								}
								// For example, unit A1 with description, street 1 First St, city
								// Town, state ST, zip 00001 and country XX gives "A1\n1 First
								// St\nTown, ST 00001 XX". This exact string is the grouping key,
								// the mAddressHash key and the stored addressString, so changing
								// the format makes old stored rows miss and forces new lookups.
								// Rows with every field empty share one group.
								String fullAddress = sb.toString();
								// Work orders at the same formatted address share one list, and
								// that list becomes one marker.
								if(!addressesWithIDs.containsKey(fullAddress)){
									ArrayList<Long> temp = new ArrayList<Long>();
									temp.add(workorderid);
									addressesWithIDs.put(fullAddress, temp);
								}
								else{
									ArrayList<Long> temp = addressesWithIDs.get(fullAddress);
									temp.add(workorderid);
								}
								// The property code from the first row seen at an address wins;
								// later rows at that address do not change it.
								if(!propertyCodes.containsKey(fullAddress)){
									propertyCodes.put(fullAddress, propertyCode);
								}
							}
						}
					}while(cursor.moveToNext());
					
					// Hashtable key order is unspecified, so markers do not follow the cursor's
					// row order.
					for(String address: addressesWithIDs.keySet()){
						LatLng latlng = null;
						if(mAddressHash.containsKey(address)){
							latlng = mAddressHash.get(address);
						}
						else{
							// getFromLocationName is a blocking lookup that can throw IOException
							// when the service or network is unavailable. That exception
							// propagates through the rethrow below, so the batch is never applied.
							Geocoder gc = new Geocoder(this, Locale.getDefault());
							List<Address> addresses = gc.getFromLocationName(address, 1);
							// Only one result is asked for and exactly one is accepted. An address
							// that does not resolve gets no marker and is not stored, so it is
							// looked up again on the next call.
							if(addresses!=null && addresses.size()==1){
								Address workLoc = addresses.get(0);
								latlng = new LatLng(workLoc.getLatitude(), workLoc.getLongitude());
								ContentValues contentValues = new ContentValues();
								contentValues.put("addressString", address);
								contentValues.put("latitude", latlng.latitude);
								contentValues.put("longitude", latlng.longitude);
								// The new location is queued for the table but not added to
								// mAddressHash, so the table only holds it once the batch runs.
								batch.add(ContentProviderOperation.newInsert(ManagerUris.CONTENT_ADDRESSLOCATION_URI).withValues(contentValues).build());
							}
						}
						if (latlng != null) {
							// With three work orders at an address the snippet is "\n3 Work
							// Orders". Locale.US keeps the digits ASCII.
							String snippet = String.format(Locale.US, "\n%d Work Orders", addressesWithIDs.get(address).size());
							String tags = address;
							// The full address serves as both the title and the tags.
							PropertyMarker marker = new PropertyMarker(latlng, address, snippet, addressesWithIDs.get(address), propertyCodes.get(address), tags);
							list.add(marker);
						}
					}
					// Runs even when the batch is empty. The authority string must match the
					// provider that serves CONTENT_ADDRESSLOCATION_URI.
					getContentResolver().applyBatch("com.evremex.maintenance.provider", batch);
				}
			}
		}
		catch(Exception e){
			// Rethrown unchanged; the finally block still closes both cursors.
			throw e;
		}
		finally{
			// This closes the caller's cursor, which is why it is consumed by this method.
			if(cursor != null)
				cursor.close();
			if(addressLocationCursor != null)
				addressLocationCursor.close();
		}
		return list;
	}
	
	/**
	 * Passing null as the id filter makes every row eligible.
	 */
	public ArrayList<PropertyMarker> PropertyMarkerList(Cursor cursor) throws Exception{
		return PropertyMarkerList(cursor, null);
	}
	
	/**
	 * Resets every cache, including TimeLog's static one, so the next WorkOrderSetup() call
	 * reloads everything from the provider.
	 */
	public void clearGlobal(){
		clearSetup();
		mAddressHash = null;
		TimeLog.clearTimeLogCache();
		clearWOListCache();
		clearWorkList();
		mWorkListDateFrom = null;
		mWorkListDateTo = null;
	}
	
	public void clearSetup(){
		mWorkOrderSetup = null;
	}
	
	/**
	 * Returns true for exactly one setup row and false for none. More than one row is treated as
	 * an error and throws.
	 */
	public boolean setupExists () throws Exception{
		Cursor cursor = null;
		try{
			cursor = getContentResolver().query(ManagerUris.CONTENT_SETUP_URI, new String[]{"_id"}, null, null, null);
			if(cursor.getCount()>1){
				throw new Exception("Invalid number of setup instances!");
			}
			return (cursor.getCount() == 1);
		}
		catch(Exception e){
			throw e;
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	
	/**
	 * The setup row must be read first because every later query filters on its id. Cursors are
	 * closed inside the loops as they finish, and the finally block closes whichever ones are
	 * still open when an exception cuts the load short.
	 */
	private void initializeWorkOrderSetup() throws Exception{
		Cursor setupCursor = null, categoryCursor = null, subCategoryCursor = null, priorityCursor = null, statusCursor = null, 
				employeeCursor = null, propertyCursor = null, buildingCursor = null, unitCursor = null, notesCursor = null,
				inventoryLocationCursor = null, itemTypeCursor = null, assetCursor = null, vendorCursor = null, templateCursor = null, 
				userDefinedCursor = null, customTableCursor = null, reasonCursor = null, statusRestrictionCursor = null;
		
		//start populating the WorkOrderSetup object using the content provider
		try{
			// Assigned before querying, so the early returns below leave a non-null but empty
			// setup.
			mWorkOrderSetup = new WorkOrderSetup();
			setupCursor = getContentResolver().query(ManagerUris.CONTENT_SETUP_URI,
					new String[]{"_id", "timestamp", "md5sum", "catsubcatrequired", "priorityrequired",
					"technotesrequired", "labortimerequired", "reasonenabled", "prioritynotesrequired",
					"allowactfinish", "usematerials", "briefdescrequired", "problemdescrequired",
					"accessnotesrequired", "itemtypesave", "inventorydistributionsave",
					"inventoryphysicalinventory", "purchaseorderreceive", "defaultoktoenter",
					"disableimagefromgallery", "showtimeuntilduedate", "warnifassetinwarranty",
					"phyinvsignature1required", "phyinvsignature2required", "phyinvsignature3required",
					"phyinvsignature1caption", "phyinvsignature2caption", "phyinvsignature3caption",
					"worklistdetailnotesrequired", "show1to1tables", "useadvancedstatusrestrictionsetup"},
					null, null, null);
			if (setupCursor != null) {
				// Only the first row is read; setupExists rejects more than one.
				if (setupCursor.getCount() != 0){
					//get WorkOrderSetup values
					setupCursor.moveToFirst();
					mWorkOrderSetup.setId(setupCursor.getLong(0));
					mWorkOrderSetup.setTimestamp(setupCursor.getString(1));
					mWorkOrderSetup.setMD5Sum(setupCursor.getString(2));
					// Unlike the other flags, this one is kept as an int rather than converted to
					// a boolean.
					mWorkOrderSetup.setCategoryRequired(setupCursor.getInt(3));
					mWorkOrderSetup.setPriorityRequired(setupCursor.getInt(4) != 0);
					mWorkOrderSetup.setTechNotesRequired(setupCursor.getInt(5) != 0);
					mWorkOrderSetup.setLaborTimeRequired(setupCursor.getInt(6) != 0);
					mWorkOrderSetup.setReasonEnabled(setupCursor.getInt(7) != 0);
					mWorkOrderSetup.setPriorityNotesRequired(setupCursor.getInt(8) != 0);
					mWorkOrderSetup.setAllowActualFinishDateTimeOnly(setupCursor.getInt(9) != 0);
					mWorkOrderSetup.setUseMaterials(setupCursor.getInt(10) != 0);
					mWorkOrderSetup.setBriefDescRequired(setupCursor.getInt(11) != 0);
					mWorkOrderSetup.setProblemDescRequired(setupCursor.getInt(12) != 0);
					mWorkOrderSetup.setAccessNotesRequired(setupCursor.getInt(13) != 0);
					mWorkOrderSetup.setItemTypeSave(setupCursor.getInt(14) != 0);
					mWorkOrderSetup.setInventoryDistributionSave(setupCursor.getInt(15) != 0);
					mWorkOrderSetup.setInventoryPhysicalInventory(setupCursor.getInt(16) != 0);
					mWorkOrderSetup.setPurchaseOrderReceive(setupCursor.getInt(17) != 0);
					mWorkOrderSetup.setDefaultOkToEnter(setupCursor.getInt(18) != 0);
					mWorkOrderSetup.setDisableImageFromGallery(setupCursor.getInt(19) != 0);
					mWorkOrderSetup.setShowTimeUntilDueDate(setupCursor.getInt(20) != 0);
					mWorkOrderSetup.setWarnIfAssetInWarranty(setupCursor.getInt(21) != 0);
					mWorkOrderSetup.setPhyInvSignature1Required(setupCursor.getInt(22) != 0);
					mWorkOrderSetup.setPhyInvSignature2Required(setupCursor.getInt(23) != 0);
					mWorkOrderSetup.setPhyInvSignature3Required(setupCursor.getInt(24) != 0);
					mWorkOrderSetup.setPhyInvSignature1Caption(setupCursor.getString(25));
					mWorkOrderSetup.setPhyInvSignature2Caption(setupCursor.getString(26));
					mWorkOrderSetup.setPhyInvSignature3Caption(setupCursor.getString(27));
					mWorkOrderSetup.setWorkListDetailNotesRequiredForLostFound(setupCursor.getInt(28) != 0);
					mWorkOrderSetup.setShow1To1Tables(setupCursor.getInt(29) != 0);
					mWorkOrderSetup.setUseAdvancedStatusRestrictionSetup(setupCursor.getInt(30) != 0);
					setupCursor.close();
				}
				else{
					setupCursor.close();
					return;
				}
			}
			else{
				return;
			}
			
			//get Categories
			categoryCursor = getContentResolver().query(ManagerUris.CONTENT_CATEGORY_URI, new String[]{"_id", "value"}, "setup_id = " + mWorkOrderSetup.getId(), null, "value asc"); 
			if (categoryCursor != null) {
				if (categoryCursor.getCount() > 0) {
					categoryCursor.moveToFirst(); 
					do{
						Category cat = new Category(categoryCursor.getString(1));
						cat.setId(categoryCursor.getLong(0));
						
						//get Sub-Category for each Category
						subCategoryCursor = getContentResolver().query(ManagerUris.CONTENT_SUBCATEGORY_URI, new String[]{"_id", "category_id", "value"}, "category_id = " + cat.getId(), null, "value asc");
						// One subcategory query runs per category; the same cursor variable is
						// reused and closed on each pass.
						if(subCategoryCursor != null) {
							if (subCategoryCursor.getCount() > 0) {
								subCategoryCursor.moveToFirst();
								do {
									cat.addSubCategory(subCategoryCursor.getString(2));
								} while (subCategoryCursor.moveToNext());
							}
							subCategoryCursor.close();
						}
						mWorkOrderSetup.addCategory(cat);
					}while(categoryCursor.moveToNext());
				}
				categoryCursor.close();
			}
			
			//get Priority
			priorityCursor = getContentResolver().query(ManagerUris.CONTENT_PRIORITY_URI, new String[]{"_id", "value", "color"}, "setup_id = " + mWorkOrderSetup.getId(), null, "value asc"); 
			if (priorityCursor != null) {
				if(priorityCursor.getCount() > 0){
					priorityCursor.moveToFirst();
					do{
						mWorkOrderSetup.addPriority(priorityCursor.getString(1));
						// valueOf throws when the stored color is not an exact enum constant name.
						// That exception aborts the whole load and resets the setup to null.
						mWorkOrderSetup.addPriorityDrawableColorEnum(priorityCursor.getString(1), Common.PriorityDrawableColorEnum.valueOf(priorityCursor.getString(2)));
					}while(priorityCursor.moveToNext());
				}
				priorityCursor.close();
			}
			
			//get Status
			statusCursor = getContentResolver().query(ManagerUris.CONTENT_STATUS_URI, new String[]{"_id", "value", "reason_required"}, "setup_id = "+mWorkOrderSetup.getId(), null, "_id asc");
			// Statuses are ordered by _id, so they keep insertion order rather than alphabetical
			// order.
			if(statusCursor!=null){
				if(statusCursor.getCount()>0){
					statusCursor.moveToFirst();
					do{
						Status stat = new Status(statusCursor.getString(1));
						stat.setId(statusCursor.getLong(0));
						stat.setReasonRequired(statusCursor.getInt(2)!=0);
						//get Reasons for each Status
						reasonCursor = getContentResolver().query(ManagerUris.CONTENT_REASON_URI, new String[]{"_id", "status_id", "value"}, "status_id = " + stat.getId(), null, "value asc");
						// Reasons are loaded per status, in the same way as subcategories.
						if(reasonCursor != null){
							if(reasonCursor.moveToFirst()){
								do{
									stat.addReason(reasonCursor.getString(2));
								}while(reasonCursor.moveToNext());
							}
							reasonCursor.close();
						}
						
						mWorkOrderSetup.addStatus(stat);
					}while(statusCursor.moveToNext());
				}
				statusCursor.close();
			}
			
			//get Employee
			employeeCursor = getContentResolver().query(ManagerUris.CONTENT_EMPLOYEE_URI, new String[]{"_id", "employeeId", "code", "isInspector", "isManager", "propertyList"}, "setup_id = "+mWorkOrderSetup.getId(), null, "code asc");
			if(employeeCursor != null){
				if(employeeCursor.getCount()>0){
					employeeCursor.moveToFirst();
					do{
						Employee emp = new Employee();
						emp.setId(employeeCursor.getLong(0));
						emp.setEmployeeId(employeeCursor.getLong(1));
						emp.setEmployeeCode(employeeCursor.getString(2));
						emp.setIsInspector(employeeCursor.getInt(3)!=0);
						emp.setIsManager(employeeCursor.getInt(4)!=0);
						// The property list is separated by carets, so "P1^P2" becomes P1 and P2.
						// split drops trailing empty entries, so "P1^" yields only P1.
						String separatedProps = employeeCursor.getString(5);
						if(separatedProps != null && separatedProps.length() > 0){
						String[] splitStrings = separatedProps.split("\\^");
							for(String temp : splitStrings){
								emp.getPropertyList().add(temp);
							}
						}
						mWorkOrderSetup.addEmployee(emp);
					}while(employeeCursor.moveToNext());
				}
				employeeCursor.close();
			}
			
			//get Property, Building, and Unit
			propertyCursor = getContentResolver().query(ManagerUris.CONTENT_PROPERTY_URI, new String[]{"_id", "code", "name"}, "setup_id = "+mWorkOrderSetup.getId(), null, "code asc");
			if(propertyCursor !=null){
				if(propertyCursor.getCount() > 0){
					// Maps each property row id to its Property so building and unit rows can be
					// attached by prop_id.
					Hashtable<Long, Property> hp = new Hashtable<Long, Property>(propertyCursor.getCount());
					propertyCursor.moveToFirst();
					do{
						Property prop = new Property(propertyCursor.getString(1), propertyCursor.getString(2));
						prop.setId(propertyCursor.getLong(0));
						mWorkOrderSetup.addProperty(prop);
						hp.put(prop.getId(), prop);
					}while(propertyCursor.moveToNext());
					
					// Not filtered by setup id; buildings whose prop_id is not among the loaded
					// properties are skipped. Buildings and units are only read when at least one
					// property exists.
					buildingCursor = getContentResolver().query(ManagerUris.CONTENT_BUILDING_URI, new String[]{"_id", "prop_id", "code"}, null, null, "code asc");
					if(buildingCursor != null){
						if(buildingCursor.getCount() > 0){
							buildingCursor.moveToFirst();
							do{
								long pId = buildingCursor.getLong(1);
								if(hp.containsKey(pId)){
									hp.get(pId).addBuilding(buildingCursor.getString(2));
								}
							}while(buildingCursor.moveToNext());
						}
						buildingCursor.close();
					}
					
					unitCursor = getContentResolver().query(ManagerUris.CONTENT_UNIT_URI, new String[]{"_id", "prop_id", "code"}, null, null, "code asc");
					if(unitCursor!=null){
						if(unitCursor.getCount() > 0){
							unitCursor.moveToFirst();
							do{
								long pId = unitCursor.getLong(1);
								if(hp.containsKey(pId)){
									hp.get(pId).addUnit(unitCursor.getString(2));
								}
							}while(unitCursor.moveToNext());
						}
						unitCursor.close();
						// Nulled so the finally block does not act on an already closed cursor;
						// propertyCursor is handled the same way.
						unitCursor = null;
					}
				}
				propertyCursor.close();
				propertyCursor = null;
			}
			
			//get Notes
			notesCursor = getContentResolver().query(ManagerUris.CONTENT_NOTES_URI, new String[]{"_id", "propcode", "value"}, "setup_id = "+mWorkOrderSetup.getId(), null, "propcode desc");
			// Sorting by propcode makes rows with the same code adjacent, and consecutive rows are
			// folded into one Note. For codes B, B, A this gives Note B with two values and Note A
			// with one.
			if(notesCursor!=null){
				if(notesCursor.getCount()>0){
					notesCursor.moveToFirst();
					Note n = new Note(notesCursor.getString(1));
					mWorkOrderSetup.addNote(n);
					do{
						if(!n.getPropertyCode().equals(notesCursor.getString(1))){
							n = new Note(notesCursor.getString(1));
							mWorkOrderSetup.addNote(n);
						}
						n.addValueToProperty(notesCursor.getString(2));
					}while(notesCursor.moveToNext());
				}
				notesCursor.close();
			}
			
			//get Inventory Locations
			inventoryLocationCursor = getContentResolver().query(ManagerUris.CONTENT_INVENTORYLOCATION_URI, new String[]{"_id", "code", "type"}, "setup_id = "+mWorkOrderSetup.getId(), null, null);
			if(inventoryLocationCursor!=null){
				if(inventoryLocationCursor.getCount()>0){
					inventoryLocationCursor.moveToFirst();
					do{
						InventoryLocation invloc = new InventoryLocation();
						invloc.setId(inventoryLocationCursor.getLong(0));
						invloc.setCode(inventoryLocationCursor.getString(1));
						invloc.setType(inventoryLocationCursor.getInt(2));
						mWorkOrderSetup.addInventoryLocation(invloc);
					}while(inventoryLocationCursor.moveToNext());
				}
				inventoryLocationCursor.close();
			}
			
			//get Item Types (inventory items)
			itemTypeCursor = getContentResolver().query(ManagerUris.CONTENT_ITEMTYPE_URI, new String[]{"_id", "code", "type", "desc", "breakdown"}, "setup_id = "+mWorkOrderSetup.getId(), null, null);
			if(itemTypeCursor!=null){
				if(itemTypeCursor.getCount()>0){
					itemTypeCursor.moveToFirst();
					do{
						// Type 1 goes to lot items, 0 to items by description and 2 to tracked
						// items; rows with any other type are read but not kept.
						ItemType it = new ItemType();
						it.setId(itemTypeCursor.getLong(0));
						it.setCode(itemTypeCursor.getString(1));
						it.setType(itemTypeCursor.getInt(2));
						it.setDesc(itemTypeCursor.getString(3));
						it.setIsBreakdown(itemTypeCursor.getInt(4)!=0);
						//if item type is a lot item
						if(it.getType() == 1){
							mWorkOrderSetup.addLotItemType(it);
						}
						//if item type is an item type by description
						else if(it.getType() == 0){
							mWorkOrderSetup.addNonInventoryItemType(it);
						}
						//if item type is a tracked item
						else if(it.getType() == 2){
							mWorkOrderSetup.addTrackedItemType(it);
						}
					}while(itemTypeCursor.moveToNext());
				}
				itemTypeCursor.close();
			}
			
			//get Asset Lookups
			assetCursor = getContentResolver().query(ManagerUris.CONTENT_ASSETLOOKUP_URI, new String[]{"_id", "code", "name", "prop", "unit", "warranty_date"}, "setup_id = "+mWorkOrderSetup.getId(), null, null);
			if(assetCursor!=null){
				if(assetCursor.moveToFirst()){
					do{
						AssetLookup al = new AssetLookup();
						al.setId(assetCursor.getLong(0));
						al.setCode(assetCursor.getString(1));
						al.setName(assetCursor.getString(2));
						al.setProperty(assetCursor.getString(3));
						al.setUnit(assetCursor.getString(4));
						// The warranty date is stored as a long, exactly as the provider holds it.
						al.setWarrantyExpirationDate(assetCursor.getLong(5));
						mWorkOrderSetup.addAsset(al);
					}while(assetCursor.moveToNext());
				}
				assetCursor.close();
			}
			
			//get Vendor Lookups
			vendorCursor = getContentResolver().query(ManagerUris.CONTENT_VENDORLOOKUP_URI, new String[]{"_id", "code", "name", "propertyList"}, "setup_id = "+mWorkOrderSetup.getId(), null, null);
			if(vendorCursor!=null){
				if(vendorCursor.moveToFirst()){
					do{
						VendorLookup vl = new VendorLookup();
						vl.setId(vendorCursor.getLong(0));
						vl.setCode(vendorCursor.getString(1));
						vl.setName(vendorCursor.getString(2));
						String separatedProps = vendorCursor.getString(3);
						if(separatedProps != null && separatedProps.length() > 0){
							String[] splitStrings = separatedProps.split("\\^");
							for(String temp : splitStrings){
								vl.getPropertyList().add(temp);
							}
						}
						mWorkOrderSetup.addVendor(vl);
					}while(vendorCursor.moveToNext());
				}
				vendorCursor.close();
			}
			
			templateCursor = getContentResolver().query(ManagerUris.CONTENT_TEMPLATE_URI, new String[]{"code"}, "setup_id = "+mWorkOrderSetup.getId(), null, "_id asc");
			// Template codes are kept in _id order as plain strings.
			if(templateCursor!=null && templateCursor.getCount()>0){
				if(templateCursor.moveToFirst()){
					do{
						mWorkOrderSetup.addTemplate(templateCursor.getString(0));
					}while(templateCursor.moveToNext());
				}
				templateCursor.close();
			}
			
			userDefinedCursor = getContentResolver().query(ManagerUris.CONTENT_USERDEFINED_URI, 
					new String[]{"_id", "ud_index", "label", "list", "isVisible", "isRequired", "requiresWS"}, 
					"setup_id = "+mWorkOrderSetup.getId(), 
					null, 
					"ud_index asc");
			if(userDefinedCursor != null){
				if(userDefinedCursor.moveToFirst()){
					do{
						UserDefined ud = new UserDefined();
						ud.setId(userDefinedCursor.getLong(0));
						ud.setIndex(userDefinedCursor.getInt(1));
						ud.setLabel(userDefinedCursor.getString(2));
						ud.setList(userDefinedCursor.getString(3));
						ud.setIsVisible(userDefinedCursor.getInt(4)!=0);
						ud.setIsRequired(userDefinedCursor.getInt(5)!=0);
						ud.setRequiresWS(userDefinedCursor.getInt(6)!=0);
						// Inserts at position ud_index rather than appending. Because rows come
						// sorted by ud_index ascending, indices 0, 1, 2 land in that order.
						mWorkOrderSetup.getUserDefinedList().add(userDefinedCursor.getInt(1), ud);
					}while(userDefinedCursor.moveToNext());
				}
				userDefinedCursor.close();
			}
			
			// Reads CustomTable.Projection by index: 0 id, 1 table name, 2 caption, 3 read-write
			// flag.
			customTableCursor = getContentResolver().query(ManagerUris.CONTENT_CUSTOMWOTABLE_URI, CustomTable.Projection, "setup_id = "+mWorkOrderSetup.getId(), null, null);
			if(customTableCursor != null){
				ArrayList<CustomTable> temp = new ArrayList<CustomTable>();
				if(customTableCursor.moveToFirst()){
					do{
						CustomTable customTable = new CustomTable();
						customTable.setId(customTableCursor.getLong(0));
						customTable.setTableName(customTableCursor.getString(1));
						customTable.setTableCaption(customTableCursor.getString(2));
						customTable.setReadWriteAccess(customTableCursor.getInt(3)!=0);
						temp.add(customTable);
					}while(customTableCursor.moveToNext());
				}
				customTableCursor.close();
				// Set even when no rows came back, so the setup gets an empty list rather than
				// keeping its previous one.
				mWorkOrderSetup.setCustomTableList(temp);
			}
			
			statusRestrictionCursor = getContentResolver().query(ManagerUris.CONTENT_STATUS_RESTRICTION_URI, StatusRestriction.Projection, "setup_id = "+mWorkOrderSetup.getId(), null, null);
			if(statusRestrictionCursor != null){
				ArrayList<StatusRestriction> temp = new ArrayList<StatusRestriction>();
				if(statusRestrictionCursor.moveToFirst()){
					do{
						// StatusRestriction reads its values from the cursor's current row itself.
						StatusRestriction sr = new StatusRestriction(statusRestrictionCursor);
						temp.add(sr);
					}while(statusRestrictionCursor.moveToNext());
				}
				statusRestrictionCursor.close();
				mWorkOrderSetup.setStatusRestrictionsList(temp);
			}
			
		}
		catch(Exception e){
			// Dropping the partly filled setup makes the next WorkOrderSetup() call retry from the
			// start.
			mWorkOrderSetup = null;
			throw e;
		}
		finally{
			// Closes only the cursors that are still referenced. Those closed in the try block are
			// closed again here unless they were nulled.
			if(setupCursor != null){
				setupCursor.close();
			}
			if(categoryCursor != null){
				categoryCursor.close();
			}
			if(subCategoryCursor != null){
				subCategoryCursor.close();
			}
			if(priorityCursor != null){
				priorityCursor.close();
			}
			if(statusCursor != null){
				statusCursor.close();
			}
			if(employeeCursor != null){
				employeeCursor.close();
			}
			if(propertyCursor != null){
				propertyCursor.close();
			}
			if(buildingCursor != null){
				buildingCursor.close();
			}
			if(unitCursor != null){
				unitCursor.close();
			}
			if(notesCursor != null){
				notesCursor.close();
			}
			if(inventoryLocationCursor != null){
				inventoryLocationCursor.close();
			}
			if(itemTypeCursor != null){
				itemTypeCursor.close();
			}
			if(assetCursor != null){
				assetCursor.close();
			}
			if(vendorCursor != null){
				vendorCursor.close();
			}
			if(templateCursor != null){
				templateCursor.close();
			}
			if(userDefinedCursor != null){
				userDefinedCursor.close();
			}
			if(customTableCursor != null){
				customTableCursor.close();
			}
			if(reasonCursor != null){
				reasonCursor.close();
			}
			if(statusRestrictionCursor != null){
				statusRestrictionCursor.close();
			}
		}
		return;
	}
	
	/**
	 * Reports whether a default network exists and is available, not whether it is currently
	 * connected; with no active network it returns false.
	 */
	public boolean isConnectedToInternet () {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo == null ? false : activeNetworkInfo.isAvailable();
	}
	
	/**
	 * Static so it can be called with any Context. With a highest stored position of 4 it returns
	 * 5, the slot for the next saved filter.
	 */
	public static int getSavedFilterPosition(Context con) throws Exception{
		int pos = 0;
		
		// The query runs outside the try block, so its failure skips the close logic; inside the
		// try, a failed read is rethrown after the cursor is closed.
		Cursor filterListCursor = con.getContentResolver().query(ManagerUris.CONTENT_FILTER_URI, MaxProjection, null, null, null);
		try{
			filterListCursor.moveToFirst();
			pos = filterListCursor.getInt(0);	
		}
		catch(Exception e){
			throw e;
		}
		finally{
			if(filterListCursor != null)
				filterListCursor.close();
		}
		return pos + 1;
	}
}
