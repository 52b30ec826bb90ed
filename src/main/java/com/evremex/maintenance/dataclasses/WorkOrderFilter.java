/*
 * Holds one saved work-order filter: property, category, priority, status and employee lists
 * joined by carets, an optional call-date range, a sort field and direction, and display settings.
 * Filters round-trip through the filter content provider. write stores each field under the column
 * names in Projection, and getFilter and the Cursor constructor read them back by those column
 * positions. getSelection turns the criteria into a parameterised where clause, its arguments, a
 * sort clause and a flag for joining the time log. queryWorkOrders uses that selection to pick a
 * work-order URI, and the ID-clause and count methods run that query.
 */
package com.evremex.maintenance.dataclasses;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.XMLBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WorkOrderFilter extends BaseDataClass {

    private String mName;
    private String mProperty;
    private String mCategory;
    private String mPriority;
    private String mEmployee;
    private String mStatus;
    /**
     * Bounds compared with workorder.callms; any value of zero or less means no bound, so both -1
     * and 0 leave that end of the range open.
     */
    private long mFromCallDate;
    private long mToCallDate;
    private int mPosition;
    private Common.SortByEnum mSortBy;
    private Common.SortByOrder mOrder;
    private boolean mDisplay;
    /**
     * Set by getFilteredWorkOrderCount to the latest counted result; write does not store it, and
     * it starts at 0.
     */
    private int mDisplayedCount;

    /**
     * Each alias yields the New column, or the Orig column when New is null, under a plain name;
     * getSelection's where and sort clauses refer to these names (propertyCode, unit, priority,
     * category, status).
     */
    public static final String PROPERTY_ALIAS = String.format(Locale.US, "ifnull(%s,  %s) as propertyCode", "workorderinfo.propertyCodeNew", "workorderinfo.propertyCodeOrig");
    public static final String UNIT_ALIAS = String.format(Locale.US, "ifnull(%s,  %s) as unit", "workorderinfo.unitNew", "workorderinfo.unitOrig");
    public static final String PRIORITY_ALIAS = String.format(Locale.US, "ifnull(%s,  %s) as priority", "workorderinfo.priorityNew", "workorderinfo.priorityOrig");
    public static final String CATEGORY_ALIAS = String.format(Locale.US, "ifnull(%s,  %s) as category", "workorderinfo.categoryNew", "workorderinfo.categoryOrig");
    public static final String SUBCATEGORY_ALIAS = String.format(Locale.US, "ifnull(%s,  %s) as subcategory", "workorderinfo.subCategoryNew", "workorderinfo.subCategoryOrig");
    public static final String STATUS_ALIAS = String.format(Locale.US, "ifnull(%s,  %s) as status", "workorderinfo.statusNew", "workorderinfo.statusOrig");

    /**
     * The first column must be the work-order-labor id, because getFilteredIDClause reads column 0
     * into the wolabor_id list; the aliases and callms supply the columns named by the where and
     * sort clauses.
     */
    private final static String[] IDClauseProjection = {
            "workorderlabor._id",
            "workorderinfo._id",
            PROPERTY_ALIAS,
            UNIT_ALIAS,
            PRIORITY_ALIAS,
            CATEGORY_ALIAS,
            STATUS_ALIAS,
            "workorder.callms"
    };

    /**
     * Same columns as IDClauseProjection but starting with workorder._id;
     * getFilteredWorkOrderCount reads only the row count, never the values.
     */
    private final static String[] CountProjection = {
            "workorder._id",
            "workorderinfo._id",
            PROPERTY_ALIAS,
            UNIT_ALIAS,
            PRIORITY_ALIAS,
            CATEGORY_ALIAS,
            STATUS_ALIAS,
            "workorder.callms"
    };

    public static final String BRIEFDESC_ALIAS = String.format(Locale.US, "ifnull(%s, %s) as briefDesc",
            "workorderinfo.briefDescNew", "workorderinfo.briefDescOrig");

    /**
     * Column order is fixed because the Cursor constructor reads by index, e.g. 6 is sortBy, 9
     * position and 12 sortByOrder, so reordering this array breaks loading saved filters.
     */
    public static final String[] Projection = {
            "_id",
            "name",
            "property",
            "category",
            "priority",
            "employee",
            "sortBy",
            "display",
            "status",
            "position",
            "fromcalldate",
            "tocalldate",
            "sortByOrder"
    };

    /**
     * A regular expression for a literal caret, used with String.split to separate several values
     * in one criterion, e.g. "P1^P2" becomes P1 and P2.
     */
    public static final String DELIMIT = "\\^";


    /**
     * Empty strings and -1 dates mean no criterion, so a new filter matches every work order,
     * sorted by work-order number ascending.
     */
    public WorkOrderFilter() {
        mName = "";
        mProperty = "";
        mCategory = "";
        mPriority = "";
        mEmployee = "";
        mStatus = "";
        mFromCallDate = -1;
        mToCallDate = -1;
        mPosition = 0;
        mSortBy = Common.SortByEnum.SortByWONumber;
        setSortOrder(Common.SortByOrder.Ascend);
        mDisplay = true;
    }

    /**
     * Both call-date bounds stay at 0 here, which getSelection and the display getters treat like
     * -1, as no bound.
     */
    public WorkOrderFilter(String filterName, String employeeCode, String propertyCode, String category,
                           String priority, Common.SortByEnum sortBy, Common.SortByOrder sortOrder, String status,
                           int position) {

        this.mName = filterName;
        this.mEmployee = employeeCode;
        this.mProperty = propertyCode;
        this.mCategory = category;
        this.mPriority = priority;
        this.mSortBy = sortBy;
        this.setSortOrder(sortOrder);
        this.mStatus = status;
        this.mPosition = position;
        this.mDisplay = true;
    }

    public WorkOrderFilter(String filterName, String employeeCode, String propertyCode, String category,
                           String priority, Common.SortByEnum sortBy, Common.SortByOrder sortOrder, String status,
                           long fromCallDate, long toCallDate, int position) {

        this.mName = filterName;
        this.mEmployee = employeeCode;
        this.mProperty = propertyCode;
        this.mCategory = category;
        this.mPriority = priority;
        this.mSortBy = sortBy;

        this.setSortOrder(sortOrder);
        this.mStatus = status;
        this.mFromCallDate = fromCallDate;
        this.mToCallDate = toCallDate;
        this.mPosition = position;
        this.mDisplay = true;
    }

    /**
     * Requires a cursor already on a row with columns in Projection order; a cursor before its
     * first row throws. Stored sortBy values 0 to 7 map to the sort fields below, and sortByOrder
     * is read by sign, with zero or more meaning ascending.
     */
    public WorkOrderFilter(Cursor c) throws Exception {
        if (c.getPosition() < 0) {
            throw new Exception("Cannot initialize Filter. Cursor position not set");
        }
        this.setId(c.getLong(0));
        this.setName(c.getString(1));
        this.setProperty(c.getString(2));
        this.setCategory(c.getString(3));
        this.setPriority(c.getString(4));
        this.setEmployee(c.getString(5));
        this.setPosition(c.getInt(9));
        switch (c.getInt(6)) {
            case 0:
                this.setSortBy(Common.SortByEnum.SortByWONumber);
                break;
            case 1:
                this.setSortBy(Common.SortByEnum.SortByUnit);
                break;
            case 2:
                this.setSortBy(Common.SortByEnum.SortByCallDate);
                break;
            case 3:
                this.setSortBy(Common.SortByEnum.SortByScheduleDate);
                break;
            case 4:
                this.setSortBy(Common.SortByEnum.SortByPriority);
                break;
            case 5:
                this.setSortBy(Common.SortByEnum.SortByCategory);
                break;
            case 6:
                this.setSortBy(Common.SortByEnum.SortByStatus);
                break;
            case 7:
                this.setSortBy(Common.SortByEnum.SortByDueDate);
        }

        // display is stored as an integer, so any non-zero value reads as true.
        this.setDisplay(c.getInt(7) != 0);
        this.setStatus(c.getString(8));
        this.setFromCallDate(c.getLong(10));
        this.setToCallDate(c.getLong(11));
        this.setSortOrder(c.getInt(12) >= 0 ? Common.SortByOrder.Ascend : Common.SortByOrder.Descend);
    }

    /**
     * Looks up a filter by exact name and builds it from the first matching row. It returns null
     * when no row matches or the provider returns no cursor, and it closes the cursor on every
     * path, including when construction throws.
     */
    public static WorkOrderFilter getFilter(Context context, String name) throws Exception {
        Cursor c = null;

        try {
            try {
                c = context.getContentResolver().query(ManagerUris.CONTENT_FILTER_URI, WorkOrderFilter.Projection, "name = ?", new String[]{name}, null);

                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    return new WorkOrderFilter(c);
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return null;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getProperty() {
        return mProperty;
    }

    public void setProperty(String property) {
        this.mProperty = property;
    }

    public String getEmployee() {
        return mEmployee;
    }

    public void setEmployee(String employee) {
        this.mEmployee = employee;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        this.mPriority = priority;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public long getFromCallDate() {
        return this.mFromCallDate;
    }

    public void setFromCallDate(long date) {
        this.mFromCallDate = date;
    }

    /**
     * Zero, or -1 for an unset bound, means no date and gives an empty string.
     */
    public String getFromCallDateToDisplay() {
        if (mFromCallDate > 0) {
            return SQLiteUtils.toFormattedDate(mFromCallDate);
        }
        return "";
    }

    /**
     * Same empty-string rule as the no-argument form, but formatted with the given format.
     */
    public String getFromCallDateToDisplay(DateFormat format) {
        if (mFromCallDate > 0) {
            return SQLiteUtils.toFormattedDate(mFromCallDate, format);
        }
        return "";
    }

    public long getToCallDate() {
        return mToCallDate;
    }

    public void setToCallDate(long date) {
        this.mToCallDate = date;
    }

    public String getToCallDateToDisplay() {
        if (mToCallDate > 0) {
            return SQLiteUtils.toFormattedDate(mToCallDate);
        }
        return "";
    }

    public String getToCallDateToDisplay(DateFormat format) {
        if (mToCallDate > 0) {
            return SQLiteUtils.toFormattedDate(mToCallDate, format);
        }
        return "";
    }

    public Common.SortByEnum getSortBy() {
        return mSortBy;
    }

    public void setSortBy(Common.SortByEnum sortBy) {
        mSortBy = sortBy;
    }

    public Common.SortByOrder getSortOrder() {
        return mOrder;
    }

    public void setSortOrder(Common.SortByOrder order) {
        this.mOrder = order;
    }

    public boolean getDisplay() {
        return mDisplay;
    }

    public void setDisplay(boolean display) {
        this.mDisplay = display;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getDisplayedCount() {
        return this.mDisplayedCount;
    }

    public void setDisplayedCount(int count) {
        this.mDisplayedCount = count;
    }

    /**
     * Resets the criteria and sort to the default constructor's values but keeps the name, id,
     * position and display flag.
     */
    public void clearFilterValues() {
        this.mProperty = "";
        this.mCategory = "";
        this.mPriority = "";
        this.mEmployee = "";
        this.mStatus = "";
        this.mFromCallDate = -1;
        this.mToCallDate = -1;
        this.mSortBy = Common.SortByEnum.SortByWONumber;
        this.mOrder = Common.SortByOrder.Ascend;
    }

    /**
     * Unset dates are written as -1 or 0, the sort field as its index, the order as its compare()
     * value, and display as yes or no.
     */
    public String toXML() {

        XMLBuilder xb = new XMLBuilder();

        xb.addSingleTagWithNoInnerString("Filter");
        xb.addTagToXMLWithValue("Name", this.mName);
        xb.addTagToXMLWithValue("Property", this.mProperty);
        xb.addTagToXMLWithValue("Employee", this.mEmployee);
        xb.addTagToXMLWithValue("Category", this.mCategory);
        xb.addTagToXMLWithValue("Priority", this.mPriority);
        xb.addTagToXMLWithValue("Status", this.mStatus);
        xb.addTagToXMLWithValue("FromCallDate", Long.toString(this.mFromCallDate));
        xb.addTagToXMLWithValue("ToCallDate", Long.toString(this.mToCallDate));

        xb.addTagToXMLWithValue("SortBy", Integer.toString(this.mSortBy.index()));
        xb.addTagToXMLWithValue("SortByOrder", Integer.toString(this.mOrder.compare()));
        xb.addTagToXMLWithValue("Display", this.mDisplay ? "yes" : "no");
        xb.addEndTag("Filter");
        return xb.toString();
    }

    /**
     * Starts from the always-true 1 = 1 so every criterion can be appended with and. Arguments are
     * added in the same order as their placeholders: property, category, priority, status, then
     * employees. Date bounds are inlined as numbers and add no arguments. For example, property
     * "P1^P2" and priority "H" give 1 = 1 and propertyCode in (?,?) and priority in (?) with
     * arguments P1, P2, H.
     */
    public Selection getSelection() {
        StringBuffer buffer = new StringBuffer();
        List<String> values = new ArrayList<>();
        buffer.append("1 = 1");

        String[] props = this.mProperty.split(DELIMIT);

        // The empty check matters because splitting an empty string yields one empty element,
        // which would otherwise add in (?) bound to an empty value.
        if ((!this.mProperty.equals("")) && (props != null && props.length > 0)) {
            buffer.append(" and propertyCode in (" + toCommaDelimitedPlaceHolders(props.length) + ")");
            values.addAll(Arrays.asList(props));
        }

        String[] cats = this.mCategory.split(DELIMIT);
        if ((!this.mCategory.equals("")) && (cats != null && cats.length > 0)) {
            buffer.append(" and category in (" + toCommaDelimitedPlaceHolders(cats.length) + ")");
            values.addAll(Arrays.asList(cats));
        }

        String[] prios = this.mPriority.split(DELIMIT);
        if ((!this.mPriority.equals("")) && (prios != null && prios.length > 0)) {
            buffer.append(" and priority in (" + toCommaDelimitedPlaceHolders(prios.length) + ")");
            values.addAll(Arrays.asList(prios));
        }

        String[] statuses = this.mStatus.split(DELIMIT);
        if ((!this.mStatus.equals("")) && (statuses != null && statuses.length > 0)) {
            buffer.append(" and status in (" + toCommaDelimitedPlaceHolders(statuses.length) + ")");
            values.addAll(Arrays.asList(statuses));
        }

        // Only positive bounds are applied, so -1 or 0 leaves that end of the range open.
        if (this.mFromCallDate > 0) {
            buffer.append(" and workorder.callms >= " + this.mFromCallDate);
        }

        if (this.mToCallDate > 0) {
            buffer.append(" and workorder.callms <= " + this.mToCallDate);
        }

        // innerJoinTimeLog becomes true whenever an employee condition is added, which makes
        // queryWorkOrders use the work-order-and-timelog URI.
        boolean innerJoinTimeLog = false, addOr = false;
        String[] employees = this.mEmployee.split(DELIMIT);

        // For "Unassigned^E1" this branch opens (timelog._id is null and leaves employees as [E1],
        // and the code below gives and (timelog._id is null or  (employeeCode in (?) and deleted =
        // 0)) with argument E1. With Unassigned alone the list becomes empty, so only the null
        // test is added before the closing bracket.
        if (this.mEmployee.contains("Unassigned")) {
            // Unassigned work orders have no time log; the remaining employees are OR-ed in below
            buffer.append(" and (timelog._id is null");
            addOr = true;
            innerJoinTimeLog = true;
            List<String> remaining = new ArrayList<>(Arrays.asList(employees));
            remaining.removeAll(Arrays.asList("Unassigned"));
            employees = remaining.toArray(new String[0]);
        }

        if ((!this.mEmployee.equals("")) && (employees != null && employees.length > 0)) {
            buffer.append(addOr ? " or " : " and ");
            buffer.append(" (employeeCode in (" + toCommaDelimitedPlaceHolders(employees.length) + ") and deleted = 0)");
            values.addAll(Arrays.asList(employees));
            innerJoinTimeLog = true;
        }

        // Closes the bracket opened in the Unassigned branch, after any OR-ed employee test.
        if (addOr) {
            buffer.append(")");
        }

        // Every sort except work-order number adds code asc as a tie-breaker. The direction text
        // comes from the order's clause() and applies to the chosen field, or to both propertyCode
        // and unit for a unit sort.
        String sortByOrder = "";
        switch (mSortBy) {
            case SortByUnit:
                sortByOrder = String.format("propertyCode %s, unit %s, code asc", mOrder.clause(), mOrder.clause());
                break;

            case SortByCallDate:
                sortByOrder = String.format("callms %s, code asc", mOrder.clause());
                break;

            case SortByScheduleDate:
                sortByOrder = String.format("schedulems %s, code asc", mOrder.clause());
                break;

            case SortByCategory:
                sortByOrder = String.format("category %s, code asc", mOrder.clause());
                break;

            case SortByPriority:
                sortByOrder = String.format("priority %s, code asc", mOrder.clause());
                break;

            case SortByStatus:
                sortByOrder = String.format("status %s, code asc", mOrder.clause());
                break;

            case SortByDueDate:
                sortByOrder = String.format("dueDateOrig %s, code asc", mOrder.clause());
                break;

            default://SortByWONumber
                sortByOrder = String.format("code %s", mOrder.clause());
        }

        return new Selection(buffer.toString(), values.toArray(new String[0]), sortByOrder, innerJoinTimeLog);
    }

    /**
     * Returns length question marks joined by commas, e.g. 3 gives ?,?,?; any length below 1 gives
     * an empty string.
     */
    private String toCommaDelimitedPlaceHolders(int length) {
        if (length < 1) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append('?');
        for (int i = 1; i < length; ++i) {
            buffer.append(',');
            buffer.append('?');
        }
        return buffer.toString();
    }

    /**
     * Removes the row matching this filter's id and reports whether at least one row was deleted;
     * provider failures propagate.
     */
    @Override
    public boolean delete(Context context) throws Exception {
        int number = 0;

        try {
            //Delete Filter for specified ID
            number = context.getContentResolver().delete(ManagerUris.CONTENT_FILTER_URI, "_id = " + getId(), null);
        } catch (Exception e) {
            throw e;
        }
        return number > 0;
    }

    /**
     * Stores every field under its Projection column name, with sortBy as its index and the order
     * as its compare() value, which the Cursor constructor reads back by sign. A failed post
     * throws.
     */
    @Override
    public void write(Context context) throws Exception {
        ContentValues values = new ContentValues();

        values.put("name", mName);
        values.put("property", mProperty);
        values.put("category", mCategory);
        values.put("priority", mPriority);
        values.put("employee", mEmployee);
        values.put("status", mStatus);
        values.put("fromcalldate", mFromCallDate);
        values.put("tocalldate", mToCallDate);

        values.put("position", mPosition);
        values.put("sortBy", mSortBy.index());
        values.put("sortByOrder", mOrder.compare());

        values.put("display", mDisplay);

        if (!this.post(context, ManagerUris.CONTENT_FILTER_URI, values)) {
            throw new Exception("WorkOrder Filter failed to post to database");
        }
    }

    /**
     * Filters supply no batch operations; this returns null rather than a list.
     */
    @Override
    public ArrayList<ContentProviderOperation> getBatch(Context context, ContentValues bindValue) throws Exception {
        return null;
    }

    /**
     * Returns a wolabor_id in (...) clause listing the work-order-labor ids that match this
     * filter.
     */
    public String getFilteredWOLaborIDClause(Context context) throws Exception {
        return getFilteredIDClause(context, IDClauseProjection);
    }

    /**
     * Runs the filtered query and joins column 0 of each row with commas, e.g. rows 4 and 9 give
     * wolabor_id in (4,9), and no rows give wolabor_id in (). The cursor is closed on every path.
     */
    public String getFilteredIDClause(Context context, String[] projection) throws Exception {
        Cursor c = null;
        try {
            c = queryWorkOrders(context, projection);
            StringBuffer buff = new StringBuffer();
            buff.append("wolabor_id in (");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                buff.append(c.getLong(0));
                while (c.moveToNext()) {
                    buff.append(",");
                    buff.append(c.getLong(0));
                }
            }
            return buff.append(")").toString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Uses the joined work-order-and-timelog URI only when the selection has employee conditions;
     * the caller must close the returned cursor.
     */
    private Cursor queryWorkOrders(Context context, String[] projection) {
        Selection selection = this.getSelection();
        Cursor c;
        if (selection.innerJoinTimeLog()) {
            c = context.getContentResolver().query(ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI, projection, selection.toWhereClause(), selection.toSelectionArgs(), selection.toSortOrder());
        } else {
            //Inner Join was not included. InnerJoin is NOT needed
            c = context.getContentResolver().query(ManagerUris.CONTENT_WORKORDERS_URI, projection, selection.toWhereClause(), selection.toSelectionArgs(), selection.toSortOrder());
        }
        return c;
    }

    //This returns the number of Filtered Work Orders
    public int getFilteredWorkOrderCount(Context context) throws Exception {
        // Also caches the count in mDisplayedCount, so getDisplayedCount reflects the latest run;
        // the cursor is closed afterwards.
        Cursor c = null;
        try {
            c = queryWorkOrders(context, CountProjection);
            this.mDisplayedCount = c.getCount();
            return c.getCount();
        } catch (Exception e) {
            throw e;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Immutable result of getSelection: the where clause, its positional arguments, the sort
     * clause and whether the time-log join is needed. Only code in this package can construct it.
     */
    public static class Selection {
        private String mWhereClause = null;
        private String[] mSelectionArgs = null;
        private String mSortOrder = null;
        private boolean mInnerJoinTimeLog = false;

        Selection(String whereClause, String[] selectionArgs, String sortOrder, boolean innerJoin) {
            mWhereClause = whereClause;
            mSelectionArgs = selectionArgs;
            mSortOrder = sortOrder;
            mInnerJoinTimeLog = innerJoin;
        }

        public String toWhereClause() {
            return mWhereClause;
        }

        public String[] toSelectionArgs() {
            return mSelectionArgs;
        }

        public String toSortOrder() {
            return mSortOrder;
        }

        public boolean innerJoinTimeLog() {
            return mInnerJoinTimeLog;
        }
    }

}
