package com.evremex.maintenance.provider;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Hashtable;

/**
 * Has only static members and keeps no per-instance state, so it is used without creating objects.
 */
public class ManagerUris {
	/**
	 * Compile-time constant, so its value is inlined wherever it is used, including in
	 * UriMatcherIDs.uri(), and it is available even while the other static fields are still unset.
	 * It is both the authority passed to every addURI call and the host of every content URI
	 * below.
	 */
	public static final String AUTHORITY = "com.evremex.maintenance.provider";
	
	public static final Uri CONTENT_WOHEADER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.woheader.name());
	/**
	 * The workorders path resolves to a five-way inner join around workorder rather than a single
	 * table; see the matching enum constant.
	 */
	public static final Uri CONTENT_WORKORDERS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.workorders.name());
	/**
	 * Same joins as the workorders URI plus a left outer join to timelog.
	 */
	public static final Uri CONTENT_WORKORDER_AND_TIMELOG_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.workordertimelog.name());
	/**
	 * Same join text as workorders under a separate code, 16, so matching this URI yields a
	 * different code even though getTable returns an identical string.
	 */
	public static final Uri CONTENT_WORKORDER_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.workordercount.name());
	/**
	 * Count counterpart of the timelog join URI: code 17 against 15, with the same table string.
	 */
	public static final Uri CONTENT_WORKORDER_TIMELOG_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.workordertimelogcount.name());
	public static final Uri CONTENT_WOINFO_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.woinfo.name());
	public static final Uri CONTENT_WOMATERIAL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.womaterial.name());
	public static final Uri CONTENT_WOLABOR_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.wolabor.name());
	public static final Uri CONTENT_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.item.name());
	public static final Uri CONTENT_TIMELOG_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.timelog.name());
	public static final Uri CONTENT_SYNCRESULTMSG_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.syncresultmessage.name());
	public static final Uri CONTENT_ADDRESS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.address.name());
	/**
	 * Plain attachment table, as opposed to the joined attachmentsync view on the next line.
	 */
	public static final Uri CONTENT_ATTACHMENT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.attachment.name());
	/**
	 * The attachmentsync path resolves to attachment inner-joined to workorder, so only
	 * attachments whose wo_id matches an existing work order are reachable through it.
	 */
	public static final Uri CONTENT_ATTACHMENTSYNC_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.attachmentsync.name());

	/**
	 * The path segment always comes from the enum name, not the table name, so setup's path and
	 * table match while property's path is property and its table is prop.
	 */
	public static final Uri CONTENT_SETUP_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.setup.name());
	public static final Uri CONTENT_EMPLOYEE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.employee.name());
	public static final Uri CONTENT_CATEGORY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.category.name());
	public static final Uri CONTENT_SUBCATEGORY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.subcategory.name());
	public static final Uri CONTENT_INVENTORYLOCATION_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.inventorylocation.name());
	public static final Uri CONTENT_ITEMTYPE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.itemtype.name());
	public static final Uri CONTENT_PRIORITY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.priority.name());
	public static final Uri CONTENT_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.status.name());
	public static final Uri CONTENT_REASON_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.reason.name());
	public static final Uri CONTENT_PROPERTY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.property.name());
	public static final Uri CONTENT_BUILDING_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.building.name());
	public static final Uri CONTENT_UNIT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.unit.name());
	public static final Uri CONTENT_ASSETLOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.assetlookup.name());
	public static final Uri CONTENT_NOTES_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.notes.name());
	public static final Uri CONTENT_EXCEPTION_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.exception.name());
	public static final Uri CONTENT_ADDRESSLOCATION_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.addresslocation.name());
    /**
     * The filter path reaches table workorderfilter; appliedfilter reaches appliedFilter.
     */
    public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.filter.name());
    public static final Uri CONTENT_APPLIEDFILTER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.appliedfilter.name());
    public static final Uri CONTENT_SIGNATURE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.signature.name());
    /**
     * Pairs with CONTENT_SIGNATURE_URI the way attachmentsync pairs with attachment: same base
     * table, inner-joined to workorder on wo_id.
     */
    public static final Uri CONTENT_SIGNATURESYNC_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.signaturesync.name());
    
    public static final Uri CONTENT_ROUTEHEADER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.routeheader.name());
    public static final Uri CONTENT_ROUTEDETAIL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.routedetail.name());

    /**
     * wosubtask reads workordersubtask, the table every multi-table work order join requires a row
     * from.
     */
    public static final Uri CONTENT_WORKORDER_SUBTASK_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.wosubtask.name());
    
    public static final Uri CONTENT_SUBTASK_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.subtask.name());

    /**
     * gridwos joins only workorder and workorderinfo, so unlike workorders it does not require
     * labor, material, address or subtask rows to exist.
     */
    public static final Uri CONTENT_GRID_WORKORDERS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.gridwos.name());

    /**
     * The assets path reads table asset; assetlookup is a separate table under code 185.
     */
    public static final Uri CONTENT_ASSET_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.assets.name());

    public static final Uri CONTENT_INFO_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.info.name());

    public static final Uri CONTENT_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.history.name());

    public static final Uri CONTENT_VENDORLOOKUP_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.vendorlookup.name());

    /**
     * callcentercall carries code 91, which falls between attachment's 90 and attachmentsync's 95
     * even though its constant is declared late in the enum.
     */
    public static final Uri CONTENT_CALLCENTERCALL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.callcentercall.name());

    //Inventory
    public static final Uri CONTENT_ICTRANSFER_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.ictransfer.name());
    public static final Uri CONTENT_PORECEIVE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.poreceive.name());
    public static final Uri CONTENT_WOCHECKINOUT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.wocheckinout.name());
    public static final Uri CONTENT_TRANSACTIONDETAIL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.transactiondetail.name());
    public static final Uri CONTENT_TRACKINGINFO_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.trackinginfo.name());
    public static final Uri CONTENT_ADDUPC_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.addupc.name());
    /**
     * Code that builds SQL from a matched addnew URI gets additemtype from getTable; the path text
     * alone does not name that table.
     */
    public static final Uri CONTENT_ADDNEW_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.addnew.name());
    public static final Uri CONTENT_PHYSICALINVENTORY_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.physicalinventory.name());
    public static final Uri CONTENT_WORKLISTDETAIL_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.worklistdetail.name());
    public static final Uri CONTENT_WORKLISTDETAILUPC_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.worklistdetailupc.name());

    /**
     * template (187) and assetattachment (380) are registered near the end of the static block,
     * which does not affect matching because each entry is keyed by its own code.
     */
    public static final Uri CONTENT_TEMPLATE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.template.name());
    public static final Uri CONTENT_ASSETATTACHMENT_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.assetattachment.name());

    public static final Uri CONTENT_USERDEFINED_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.userdefined.name());

    public static final Uri CONTENT_INSPECTIONFAILEDSTEPS_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.inspectionfailedsteps.name());
    public static final Uri CONTENT_CUSTOMWOTABLE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.customwotable.name());
    /**
     * The path is statusrestriction while the table is statusrestrictions; the next URI's path
     * workorderstatuschange matches its table.
     */
    public static final Uri CONTENT_STATUS_RESTRICTION_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.statusrestriction.name());
    public static final Uri CONTENT_STATUS_CHANGE_URI = Uri.parse("content://" + AUTHORITY + "/" + UriMatcherIDs.workorderstatuschange.name());

	/**
	 * The root node matches nothing, so match() returns UriMatcher.NO_MATCH (-1) for any URI whose
	 * authority or path was not added in the static block. That includes a registered path with an
	 * extra segment such as .../woheader/7, since no wildcard patterns are added.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Code-to-constant index used by getTable and getUri, assigned in the static block after the
	 * matcher is filled. Hashtable rejects null keys and values, and a repeated code would replace
	 * the earlier constant, so each enum code must stay distinct.
	 */
	private static Hashtable<Integer,UriMatcherIDs> UriTableMap;

	public static int matchUri(Uri uri)
	{
		return sURIMatcher.match(uri);
	}

	/**
	 * Looks the code up in UriTableMap and returns the constant's table string, which may be a
	 * join expression. For a code with no entry, including -1, get returns null and the table()
	 * call throws NullPointerException.
	 */
	public static String getTable(int code)
	{
		return UriTableMap.get(code).table();
	}

	/**
	 * Combines matchUri and getTable(int), so an unregistered Uri fails the same way: the match
	 * gives -1, the lookup gives null and table() throws. Example: .../property matches 170 and
	 * returns prop.
	 */
	public static String getTable(Uri uri)
	{
		return UriTableMap.get(sURIMatcher.match(uri)).table();
	}
	
	/**
	 * Goes through the constant's uri() rather than a CONTENT_ field, so it returns a non-null URI
	 * even when the stored value was null at construction; unknown codes throw
	 * NullPointerException as in getTable.
	 */
	public static Uri getUri(int code)
	{
		return UriTableMap.get(code).uri();
	}

    /**
     * Each constant carries the code used by both UriMatcher and UriTableMap, its content URI, and
     * the table or FROM-clause text for queries. The constant name is also the URI path segment,
     * so renaming a constant changes its URI. Codes are not in declaration order and have gaps,
     * e.g. callcentercall is 91.
     */
    public enum UriMatcherIDs {
        /**
         * A single-table entry: code 5, path woheader, table workorder.
         */
        woheader(5, CONTENT_WOHEADER_URI, "workorder"),
        /**
         * Because these are inner joins, a work order appears only when it has at least one row in
         * each of workorderinfo, workorderlabor, workordermaterial and workordersubtask, plus an
         * address tied to its info row. Several labor, material or subtask rows yield one result
         * row per combination.
         */
        workorders(10, CONTENT_WORKORDERS_URI, "workorder INNER JOIN workorderinfo ON (workorderinfo.wo_id=workorder._id)" +
                " INNER JOIN workorderlabor ON (workorderlabor.wo_id=workorder._id)" +
                " INNER JOIN workordermaterial ON (workordermaterial.wo_id=workorder._id)" +
                " INNER JOIN address ON (address.woInfo_id=workorderinfo._id)" +
                " INNER JOIN workordersubtask ON (workordersubtask.wo_id=workorder._id)"),
        /**
         * The left outer join keeps joined rows whose labor row has no timelog entry, with NULL
         * timelog columns, while the inner joins still filter as in workorders.
         */
        workordertimelog(15, CONTENT_WORKORDER_AND_TIMELOG_URI, "workorder INNER JOIN workorderinfo ON (workorderinfo.wo_id=workorder._id)" +
                " INNER JOIN workorderlabor ON (workorderlabor.wo_id=workorder._id)" +
                " INNER JOIN workordermaterial ON (workordermaterial.wo_id=workorder._id)" +
                " INNER JOIN address ON (address.woInfo_id=workorderinfo._id)" +
                " INNER JOIN workordersubtask ON (workordersubtask.wo_id=workorder._id)" +
                " LEFT OUTER JOIN timelog ON (timelog.wolabor_id=workorderlabor._id)"),
        /**
         * Text identical to workorders; only the code differs.
         */
        workordercount(16, CONTENT_WORKORDER_COUNT_URI, "workorder INNER JOIN workorderinfo ON (workorderinfo.wo_id=workorder._id)" +
                " INNER JOIN workorderlabor ON (workorderlabor.wo_id=workorder._id)" +
                " INNER JOIN workordermaterial ON (workordermaterial.wo_id=workorder._id)" +
                " INNER JOIN address ON (address.woInfo_id=workorderinfo._id)" +
                " INNER JOIN workordersubtask ON (workordersubtask.wo_id=workorder._id)"),
        /**
         * Text identical to workordertimelog; only the code differs.
         */
        workordertimelogcount(17, CONTENT_WORKORDER_TIMELOG_COUNT_URI, "workorder INNER JOIN workorderinfo ON (workorderinfo.wo_id=workorder._id)" +
                " INNER JOIN workorderlabor ON (workorderlabor.wo_id=workorder._id)" +
                " INNER JOIN workordermaterial ON (workordermaterial.wo_id=workorder._id)" +
                " INNER JOIN address ON (address.woInfo_id=workorderinfo._id)" +
                " INNER JOIN workordersubtask ON (workordersubtask.wo_id=workorder._id)" +
                " LEFT OUTER JOIN timelog ON (timelog.wolabor_id=workorderlabor._id)"),
        woinfo(20, CONTENT_WOINFO_URI, "workorderinfo"),
        womaterial(30, CONTENT_WOMATERIAL_URI, "workordermaterial"),
        wolabor(40, CONTENT_WOLABOR_URI, "workorderlabor"),
        item(50, CONTENT_ITEM_URI, "item"),
        timelog(60, CONTENT_TIMELOG_URI, "timelog"),
        syncresultmessage(70, CONTENT_SYNCRESULTMSG_URI, "syncresultmessage"),
        address(80, CONTENT_ADDRESS_URI, "address"),
        attachment(90, CONTENT_ATTACHMENT_URI, "attachment"),
        /**
         * Attachments inner-joined to workorder, so an attachment whose wo_id has no matching
         * workorder row is left out.
         */
        attachmentsync(95, CONTENT_ATTACHMENTSYNC_URI, "attachment INNER JOIN workorder ON (workorder._id=attachment.wo_id)"),
        signature(97, CONTENT_SIGNATURE_URI, "signature"),
        signaturesync(98, CONTENT_SIGNATURESYNC_URI, "signature INNER JOIN workorder ON (workorder._id=signature.wo_id)"),

        setup(100, CONTENT_SETUP_URI, "setup"),
        employee(110, CONTENT_EMPLOYEE_URI, "employee"),
        category(120, CONTENT_CATEGORY_URI, "category"),
        subcategory(125, CONTENT_SUBCATEGORY_URI, "subCategory"),
        inventorylocation(130, CONTENT_INVENTORYLOCATION_URI, "inventorylocation"),
        itemtype(140, CONTENT_ITEMTYPE_URI, "itemtype"),
        priority(150, CONTENT_PRIORITY_URI, "priority"),
        status(160, CONTENT_STATUS_URI, "status"),
        reason(165, CONTENT_REASON_URI, "reason"),
        /**
         * Path property maps to table prop; notes maps to note and exception to exceptionLog in
         * the same way, so table names cannot be derived from constant names.
         */
        property(170, CONTENT_PROPERTY_URI, "prop"),
        building(175, CONTENT_BUILDING_URI, "building"),
        unit(180, CONTENT_UNIT_URI, "unit"),
        assetlookup(185, CONTENT_ASSETLOOKUP_URI, "assetlookup"),
        vendorlookup(186, CONTENT_VENDORLOOKUP_URI, "vendorlookup"),
        template(187, CONTENT_TEMPLATE_URI, "template"),
        userdefined(188, CONTENT_USERDEFINED_URI, "userdefined"),
        notes(190, CONTENT_NOTES_URI, "note"),
        customwotable(195, CONTENT_CUSTOMWOTABLE_URI, "customwotable"),
        statusrestriction(197, CONTENT_STATUS_RESTRICTION_URI, "statusrestrictions"),
        workorderstatuschange(198, CONTENT_STATUS_CHANGE_URI, "workorderstatuschange"),
        exception(200, CONTENT_EXCEPTION_URI, "exceptionLog"),
        addresslocation(210, CONTENT_ADDRESSLOCATION_URI, "addressLocation"),
        filter(220, CONTENT_FILTER_URI, "workorderfilter"),
        appliedfilter(225, CONTENT_APPLIEDFILTER_URI, "appliedFilter"),

        routeheader(230, CONTENT_ROUTEHEADER_URI, "routeheader"),
        routedetail(231, CONTENT_ROUTEDETAIL_URI, "routedetail"),

        wosubtask(235, CONTENT_WORKORDER_SUBTASK_URI, "workordersubtask"),
        subtask(236, CONTENT_SUBTASK_URI, "subtask"),
        /**
         * Only two tables are joined, so work orders lacking labor, material, address or subtask
         * rows still appear here.
         */
        gridwos(240, CONTENT_GRID_WORKORDERS_URI, "workorder INNER JOIN workorderinfo ON (workorderinfo.wo_id=workorder._id)"),
        assets(250, CONTENT_ASSET_URI, "asset"),
        info(260, CONTENT_INFO_URI, "info"),
        history(270, CONTENT_HISTORY_URI, "history"),
        inspectionfailedsteps(271, ManagerUris.CONTENT_INSPECTIONFAILEDSTEPS_URI, "InspectionFailedSteps"),
        /**
         * Declared among the later entries but numbered 91; getEnumFromCode and the static block
         * both use that value.
         */
        callcentercall(91, CONTENT_CALLCENTERCALL_URI, "callcentercall"),
        /**
         * Inventory entries run from 280 to 370 in steps of 10, with table names that can differ
         * from their paths, e.g. ictransfer reads transfers.
         */
        ictransfer(280, CONTENT_ICTRANSFER_URI, "transfers"),
        poreceive(290, CONTENT_PORECEIVE_URI, "receives"),
        wocheckinout(300, CONTENT_WOCHECKINOUT_URI, "checkinout"),
        transactiondetail(310, CONTENT_TRANSACTIONDETAIL_URI, "transactiondetail"),
        trackinginfo(320, CONTENT_TRACKINGINFO_URI,"trackinginfo"),
        addupc(330, CONTENT_ADDUPC_URI,"addupc"),
        addnew(340, CONTENT_ADDNEW_URI,"additemtype"),
        physicalinventory(350, CONTENT_PHYSICALINVENTORY_URI,"physicalinventory"),
        worklistdetail(360,CONTENT_WORKLISTDETAIL_URI,"worklistdetail"),
        worklistdetailupc(370,CONTENT_WORKLISTDETAILUPC_URI,"worklistdetailupc"),
        /**
         * Last constant, code 380. A new entry goes before the semicolon with a unique code and
         * must also be added to getEnumFromCode, the matcher and UriTableMap.
         */
        assetattachment(380,CONTENT_ASSETATTACHMENT_URI,"assetAttachment");




        /**
         * Code shared by the matcher and UriTableMap; set once in the constructor.
         */
        private int mCode;
        /**
         * The CONTENT_ field passed in. It is null when the enum is initialized during
         * ManagerUris's own static initialization, because those fields are assigned only after
         * the enum finishes.
         */
        private android.net.Uri mUri;
        /**
         * Table name or FROM-clause text returned by getTable.
         */
        private String mTable;

        /**
         * Stores the three values as given without checking them; a null uri is repaired only
         * later, by uri().
         */
        UriMatcherIDs(int code, android.net.Uri uri, String table) {
            this.mCode = code;
            this.mUri = uri;
            this.mTable = table;
        }

        public int code() {
            return this.mCode;
        }

        public String table() { return this.mTable; }
        
        public android.net.Uri uri() {
            if (this.mUri == null) {
                this.mUri = Uri.parse("content://" + AUTHORITY + "/" + name());
            }
            return this.mUri;
        }

        /**
         * Reverse lookup by switch rather than through UriTableMap; it returns the same constants
         * for the same codes and null for any other value. For example, getEnumFromCode(91) is
         * callcentercall and getEnumFromCode(-1) is null. The cases must be kept in step with the
         * codes in the constant list.
         */
        public static UriMatcherIDs getEnumFromCode(int i){
            switch (i) {
                case 5:
                    return woheader;
                case 10:
                    return workorders;
                case 15:
                    return workordertimelog;
                case 16:
                    return workordercount;
                case 17:
                    return workordertimelogcount;
                case 20:
                    return woinfo;
                case 30:
                    return womaterial;
                case 40:
                    return wolabor;
                case 50:
                    return item;
                case 60:
                    return timelog;
                case 70:
                    return syncresultmessage;
                case 80:
                    return address;
                case 90:
                    return attachment;
                case 95:
                    return attachmentsync;
                case 97:
                    return signature;
                case 98:
                    return signaturesync;
                case 100:
                    return setup;
                case 110:
                    return employee;
                case 120:
                    return category;
                case 125:
                    return subcategory;
                case 130:
                    return inventorylocation;
                case 140:
                    return itemtype;
                case 150:
                    return priority;
                case 160:
                    return status;
                case 165:
                    return reason;
                case 170:
                    return property;
                case 175:
                    return building;
                case 180:
                    return unit;
                case 185:
                    return assetlookup;
                case 186:
                    return vendorlookup;
                case 187:
                    return template;
                case 188:
                    return userdefined;
                case 190:
                    return notes;
                case 195:
                    return customwotable;
                case 197:
                    return statusrestriction;
                case 198:
                    return workorderstatuschange;
                case 200:
                    return exception;
                case 210:
                    return addresslocation;
                case 220:
                    return filter;
                case 225:
                    return appliedfilter;
                case 230:
                    return routeheader;
                case 231:
                    return routedetail;
                case 235:
                    return wosubtask;
                case 236:
                    return subtask;
                case 240:
                    return gridwos;
                case 250:
                    return assets;
                case 260:
                    return info;
                case 270:
                    return history;
                case 271:
                    return inspectionfailedsteps;
                // 91 is listed out of numeric order, matching callcentercall's place in the
                // declaration list.
                case 91:
                    return callcentercall;
                case 280:
                    return ictransfer;
                case 290:
                    return poreceive;
                case 300:
                    return wocheckinout;
                case 310:
                    return transactiondetail;
                case 320:
                    return trackinginfo;
                case 330:
                    return addupc;
                case 340:
                    return addnew;
                case 350:
                    return physicalinventory;
                case 360:
                    return worklistdetail;
                case 370:
                    return worklistdetailupc;
                case 380:
                    return assetattachment;
                // Unknown codes, including UriMatcher.NO_MATCH, give null rather than an
                // exception, so callers need a null check.
                default:
                        return null;

            }

        }
    }

    static {

        // Registers each constant's name as an exact path under AUTHORITY, with its code as the
        // value match() returns. sURIMatcher already exists here because its initializer appears
        // earlier in the text, and static initializers run in text order.
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.woheader.name(), UriMatcherIDs.woheader.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.workorders.name(), UriMatcherIDs.workorders.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.workordertimelog.name(), UriMatcherIDs.workordertimelog.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.workordercount.name(), UriMatcherIDs.workordercount.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.workordertimelogcount.name(), UriMatcherIDs.workordertimelogcount.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.woinfo.name(), UriMatcherIDs.woinfo.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.womaterial.name(), UriMatcherIDs.womaterial.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.wolabor.name(), UriMatcherIDs.wolabor.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.item.name(), UriMatcherIDs.item.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.timelog.name(), UriMatcherIDs.timelog.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.syncresultmessage.name(), UriMatcherIDs.syncresultmessage.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.address.name(), UriMatcherIDs.address.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.attachment.name(), UriMatcherIDs.attachment.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.attachmentsync.name(), UriMatcherIDs.attachmentsync.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.signature.name(), UriMatcherIDs.signature.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.signaturesync.name(), UriMatcherIDs.signaturesync.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.setup.name(), UriMatcherIDs.setup.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.employee.name(), UriMatcherIDs.employee.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.category.name(), UriMatcherIDs.category.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.subcategory.name(), UriMatcherIDs.subcategory.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.inventorylocation.name(), UriMatcherIDs.inventorylocation.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.itemtype.name(), UriMatcherIDs.itemtype.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.priority.name(), UriMatcherIDs.priority.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.status.name(), UriMatcherIDs.status.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.reason.name(), UriMatcherIDs.reason.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.property.name(), UriMatcherIDs.property.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.building.name(), UriMatcherIDs.building.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.unit.name(), UriMatcherIDs.unit.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.assetlookup.name(), ManagerUris.UriMatcherIDs.assetlookup.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.notes.name(), UriMatcherIDs.notes.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.exception.name(), UriMatcherIDs.exception.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.addresslocation.name(), UriMatcherIDs.addresslocation.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.filter.name(), UriMatcherIDs.filter.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.appliedfilter.name(), UriMatcherIDs.appliedfilter.code());

        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.routeheader.name(), UriMatcherIDs.routeheader.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.routedetail.name(), UriMatcherIDs.routedetail.code());

        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.wosubtask.name(), UriMatcherIDs.wosubtask.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.subtask.name(), UriMatcherIDs.subtask.code());

        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.gridwos.name(), UriMatcherIDs.gridwos.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.assets.name(), UriMatcherIDs.assets.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.info.name(), UriMatcherIDs.info.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.history.name(), UriMatcherIDs.history.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.vendorlookup.name(), UriMatcherIDs.vendorlookup.code());
        // callcentercall is registered under its own code() value, 91, like every other entry.
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.callcentercall.name(), UriMatcherIDs.callcentercall.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.ictransfer.name(),UriMatcherIDs.ictransfer.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.poreceive.name(),UriMatcherIDs.poreceive.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.wocheckinout.name(),UriMatcherIDs.wocheckinout.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.transactiondetail.name(),UriMatcherIDs.transactiondetail.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.trackinginfo.name(),UriMatcherIDs.trackinginfo.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.addupc.name(),UriMatcherIDs.addupc.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.addnew.name(),UriMatcherIDs.addnew.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.physicalinventory.name(),UriMatcherIDs.physicalinventory.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.worklistdetail.name(),UriMatcherIDs.worklistdetail.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.worklistdetailupc.name(),UriMatcherIDs.worklistdetailupc.code());
        // template and assetattachment are added late, but that has no effect on matching, since
        // each path is distinct and exact.
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.template.name(),UriMatcherIDs.template.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.assetattachment.name(),UriMatcherIDs.assetattachment.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.userdefined.name(),UriMatcherIDs.userdefined.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.inspectionfailedsteps.name(),UriMatcherIDs.inspectionfailedsteps.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.customwotable.name(),UriMatcherIDs.customwotable.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.statusrestriction.name(),UriMatcherIDs.statusrestriction.code());
        sURIMatcher.addURI(AUTHORITY, UriMatcherIDs.workorderstatuschange.name(),UriMatcherIDs.workorderstatuschange.code());


        // Created only after the matcher is filled; getTable and getUri depend on this map, while
        // matchUri needs only the matcher.
        UriTableMap = new Hashtable<Integer, ManagerUris.UriMatcherIDs>();
		// Keys are the autoboxed codes and values are the constants, e.g. 5 maps to woheader, so
		// getTable(5) returns workorder.
		UriTableMap.put(UriMatcherIDs.woheader.code(), UriMatcherIDs.woheader);
		UriTableMap.put(UriMatcherIDs.workorders.code(), UriMatcherIDs.workorders);
		UriTableMap.put(UriMatcherIDs.workordertimelog.code(), UriMatcherIDs.workordertimelog);
		UriTableMap.put(UriMatcherIDs.workordercount.code(), UriMatcherIDs.workordercount);
		UriTableMap.put(UriMatcherIDs.workordertimelogcount.code(), UriMatcherIDs.workordertimelogcount);
		UriTableMap.put(UriMatcherIDs.woinfo.code(), UriMatcherIDs.woinfo);
		UriTableMap.put(UriMatcherIDs.womaterial.code(), UriMatcherIDs.womaterial);
		UriTableMap.put(UriMatcherIDs.wolabor.code(), UriMatcherIDs.wolabor);
		UriTableMap.put(UriMatcherIDs.item.code(), UriMatcherIDs.item);
		UriTableMap.put(UriMatcherIDs.timelog.code(), UriMatcherIDs.timelog);
		UriTableMap.put(UriMatcherIDs.syncresultmessage.code(), UriMatcherIDs.syncresultmessage);
		UriTableMap.put(UriMatcherIDs.address.code(), UriMatcherIDs.address);
		UriTableMap.put(UriMatcherIDs.attachment.code(), UriMatcherIDs.attachment);
		UriTableMap.put(UriMatcherIDs.attachmentsync.code(), UriMatcherIDs.attachmentsync);
		UriTableMap.put(UriMatcherIDs.signature.code(), UriMatcherIDs.signature);
		UriTableMap.put(UriMatcherIDs.signaturesync.code(), UriMatcherIDs.signaturesync);

		UriTableMap.put(UriMatcherIDs.setup.code(), UriMatcherIDs.setup);
		UriTableMap.put(UriMatcherIDs.property.code(), UriMatcherIDs.property);
		UriTableMap.put(UriMatcherIDs.building.code(), UriMatcherIDs.building);
		UriTableMap.put(UriMatcherIDs.unit.code(), UriMatcherIDs.unit);
		UriTableMap.put(UriMatcherIDs.assetlookup.code(), UriMatcherIDs.assetlookup);
		UriTableMap.put(UriMatcherIDs.category.code(), UriMatcherIDs.category);
		UriTableMap.put(UriMatcherIDs.subcategory.code(), UriMatcherIDs.subcategory);
		UriTableMap.put(UriMatcherIDs.priority.code(), UriMatcherIDs.priority);
		UriTableMap.put(UriMatcherIDs.notes.code(), UriMatcherIDs.notes);
		UriTableMap.put(UriMatcherIDs.employee.code(), UriMatcherIDs.employee);
		UriTableMap.put(UriMatcherIDs.inventorylocation.code(), UriMatcherIDs.inventorylocation);
		UriTableMap.put(UriMatcherIDs.itemtype.code(), UriMatcherIDs.itemtype);
		UriTableMap.put(UriMatcherIDs.status.code(), UriMatcherIDs.status);
		UriTableMap.put(UriMatcherIDs.reason.code(), UriMatcherIDs.reason);
		UriTableMap.put(UriMatcherIDs.exception.code(), UriMatcherIDs.exception);

		UriTableMap.put(UriMatcherIDs.filter.code(), UriMatcherIDs.filter);
		UriTableMap.put(UriMatcherIDs.appliedfilter.code(), UriMatcherIDs.appliedfilter);
		
		UriTableMap.put(UriMatcherIDs.addresslocation.code(), UriMatcherIDs.addresslocation);

        UriTableMap.put(UriMatcherIDs.routeheader.code(), UriMatcherIDs.routeheader);
        UriTableMap.put(UriMatcherIDs.routedetail.code(), UriMatcherIDs.routedetail);

        UriTableMap.put(UriMatcherIDs.wosubtask.code(), UriMatcherIDs.wosubtask);
        UriTableMap.put(UriMatcherIDs.subtask.code(), UriMatcherIDs.subtask);

        UriTableMap.put(UriMatcherIDs.gridwos.code(), UriMatcherIDs.gridwos);

        UriTableMap.put(UriMatcherIDs.assets.code(), UriMatcherIDs.assets);
        UriTableMap.put(UriMatcherIDs.info.code(), UriMatcherIDs.info);

        UriTableMap.put(UriMatcherIDs.history.code(), UriMatcherIDs.history);

        UriTableMap.put(UriMatcherIDs.vendorlookup.code(), UriMatcherIDs.vendorlookup);
        UriTableMap.put(UriMatcherIDs.callcentercall.code(), UriMatcherIDs.callcentercall);

        UriTableMap.put(UriMatcherIDs.ictransfer.code(),UriMatcherIDs.ictransfer);
        UriTableMap.put(UriMatcherIDs.poreceive.code(),UriMatcherIDs.poreceive);
        UriTableMap.put(UriMatcherIDs.wocheckinout.code(),UriMatcherIDs.wocheckinout);
        UriTableMap.put(UriMatcherIDs.transactiondetail.code(),UriMatcherIDs.transactiondetail);
        UriTableMap.put(UriMatcherIDs.trackinginfo.code(),UriMatcherIDs.trackinginfo);
        UriTableMap.put(UriMatcherIDs.addupc.code(),UriMatcherIDs.addupc);
        UriTableMap.put(UriMatcherIDs.addnew.code(),UriMatcherIDs.addnew);

        UriTableMap.put(UriMatcherIDs.physicalinventory.code(),UriMatcherIDs.physicalinventory);
        UriTableMap.put(UriMatcherIDs.worklistdetail.code(),UriMatcherIDs.worklistdetail);
        UriTableMap.put(UriMatcherIDs.worklistdetailupc.code(),UriMatcherIDs.worklistdetailupc);

        UriTableMap.put(UriMatcherIDs.template.code(),UriMatcherIDs.template);
        UriTableMap.put(UriMatcherIDs.assetattachment.code(),UriMatcherIDs.assetattachment);
        UriTableMap.put(UriMatcherIDs.userdefined.code(),UriMatcherIDs.userdefined);

        UriTableMap.put(UriMatcherIDs.inspectionfailedsteps.code(),UriMatcherIDs.inspectionfailedsteps);
        UriTableMap.put(UriMatcherIDs.customwotable.code(),UriMatcherIDs.customwotable);
        UriTableMap.put(UriMatcherIDs.statusrestriction.code(),UriMatcherIDs.statusrestriction);
        // Last entry. A constant left out here would still match in sURIMatcher, but getTable and
        // getUri would throw NullPointerException for its code.
        UriTableMap.put(UriMatcherIDs.workorderstatuschange.code(),UriMatcherIDs.workorderstatuschange);

	}
}
