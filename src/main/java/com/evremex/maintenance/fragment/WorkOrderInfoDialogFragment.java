/*
 * Builds and runs the editor for a work order's information section. onCreateDialog reads the
 * inherited mWorkOrder's WorkOrderInformation and the application's WorkOrderSetup, turns the
 * setup into lookup lists and hash tables kept in fields, fills the views, and wires every label,
 * spinner and button. Which rows show and which fields can be edited depend on the webservice
 * version stored in SecurePreferences and on the order's editable type. The Save button goes
 * through validateAssetUnderWarranty to save(), which checks the entered values against those
 * tables and setup flags, copies changed values into the information object's "New" slots, queues
 * and writes the order, and tells the listener. Four AsyncTasks fetch user-defined lists, tenants,
 * templates and assets by scanned tag, and write their results back into the same views and
 * fields.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.setup.AssetLookup;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.dataclasses.setup.Building;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.dataclasses.setup.Unit;
import com.evremex.maintenance.dataclasses.setup.UserDefined;
import com.evremex.maintenance.dataclasses.setup.UserDefinedLookup;
import com.evremex.maintenance.dataclasses.setup.VendorLookup;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.dataclasses.workorder.Item;
import com.evremex.maintenance.dataclasses.workorder.SyncResultMessage;
import com.evremex.maintenance.dataclasses.workorder.TenantLookup;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderInformation;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderTemplateWS;
import com.evremex.maintenance.webservice.WorkOrderTenantWS;
import com.evremex.maintenance.webservice.WorkOrderUserDefinedWS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog fragment that edits one work order's header fields. It also serves as the PopupMenu
 * listener for the options button, so menu clicks come back through onMenuItemClick. All fields
 * below are filled during onCreateDialog. The click handlers, spinner listeners and AsyncTasks
 * then read and write these fields, so they rely on onCreateDialog having run to its end.
 */
public class WorkOrderInfoDialogFragment extends BaseDialogFragment implements PopupMenu.OnMenuItemClickListener {

    // region Public Properties

    public static final String TAG = "work_order_info";
    /**
     * Source tag passed to Common.SaveExceptionToLog by every catch block in this class, so logged
     * exceptions can be traced back to this dialog.
     */
    public static final String LOG_TAG = "WorkOrderInfoDialogFragment";

    // endregion

    // region Private Properties

    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;

    /**
     * Positions in mOKToEnterList, which backs both the OK-to-enter spinner and the
     * tenant-responsible spinner. save() writes "Yes" only for position YES_POS and "No" for any
     * other position, so these values depend on the order of the list that getOKToEnter returns.
     */
    private static final int YES_POS = 0;
    private static final int NO_POS = 1;

    /**
     * Receives the work order id after a successful save(). The id is read after write(), so for a
     * brand-new order it is the id that write assigned. When the listener is null, save simply
     * skips the callback.
     */
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
    private Global mApplication;
    private TextView mTemplate;
    private EditText mProperty;
    private EditText mBuilding;
    private EditText mUnit;
    private EditText mAsset;
    private ImageView mWarranty;
    private EditText mVendor;
    private TextView mOccupantName;
    private TextView mTenant;
    private Spinner mPriority;
    private EditText mCallerName;
    private EditText mCallerPhone;
    private EditText mCallerEmail;
    private Spinner mStatus;
    private Spinner mReason;
    private Spinner mCategory;
    private Spinner mSubcategory;
    private EditText mBriefDesc;
    private Spinner mOKToEnter;
    private TextView mProblemDesc;
    private TextView mAccessNotes;
    private Spinner mTenantResponsible;
    private TextView mTechNotes;

    private LinearLayout mUserDefinedFields;
    private LinearLayout mUserDefined1Row;
    private TextView mUserDefined1Label;
    private EditText mUserDefined1Value;
    private LinearLayout mUserDefined2Row;
    private TextView mUserDefined2Label;
    private EditText mUserDefined2Value;
    private LinearLayout mUserDefined3Row;
    private TextView mUserDefined3Label;
    private EditText mUserDefined3Value;
    private LinearLayout mUserDefined4Row;
    private TextView mUserDefined4Label;
    private EditText mUserDefined4Value;
    private LinearLayout mUserDefined5Row;
    private TextView mUserDefined5Label;
    private EditText mUserDefined5Value;
    private LinearLayout mUserDefined6Row;
    private TextView mUserDefined6Label;
    private EditText mUserDefined6Value;
    private LinearLayout mUserDefined7Row;
    private TextView mUserDefined7Label;
    private EditText mUserDefined7Value;


    /**
     * Three parallel lists, each holding the seven user-defined rows in order. Index i lines up
     * with mUserDefinedList.get(i), with info.getUserDefinedToDisplay(i) and setUserDefinedNew(i),
     * and with the "UserDefined{i}Err" sync message node names. Several loops depend on all of
     * these having exactly seven entries.
     */
    private ArrayList<LinearLayout> mUserDefinedRows;
    private ArrayList<TextView> mUserDefinedLabels;
    private ArrayList<EditText> mUserDefinedValues;

    /**
     * Property codes kept exactly as configured. The two hashes map each property code to that
     * property's building codes and unit codes, stored in lowercase. save() lowercases the typed
     * building and unit before testing them, so those two matches ignore case while the property
     * match does not.
     */
    private ArrayList<Property> mPropertyList;
    private ArrayList<String> mPropertyCodeList;
    private Hashtable<String, ArrayList<String>> mBuildingListByPropertyHash;
    private Hashtable<String, ArrayList<String>> mUnitListByPropertyHash;
    /**
     * Asset and vendor codes in setup order, with hashes from code to lookup object. The warranty
     * checks and save() use the hashes to find the selected asset or vendor. If two entries share
     * a code, the list keeps both but the hash keeps only the later one.
     */
    private ArrayList<String> mAssetList;
    private Hashtable<String, AssetLookup> mAssetHash;
    private ArrayList<String> mVendorList;
    private Hashtable<String, VendorLookup> mVendorHash;
    private ArrayList<String> mTemplateList;
    /**
     * Spinner backing lists. The priority and category lists start with a blank entry. The status
     * list may start with "Call", and onCreateDialog may insert an unlisted current status at
     * index 0 through the adapter.
     */
    private ArrayList<String> mPriorityList;
    private ArrayList<String> mCategoryList;
    private ArrayList<String> mStatusList;
    private ArrayList<String> mOKToEnterList;
    /**
     * Maps each category value to its subcategories and each status to its reasons. The category
     * and status listeners copy the matching list behind a leading blank each time a selection
     * changes.
     */
    private Hashtable<String, ArrayList<String>> mSubCategoryByCategoryHash;
    private Hashtable<String, ArrayList<String>> mReasonByStatusHash;
    /**
     * Tenant lookup cache. It holds the list and the property and unit codes it was fetched for.
     * doTenantLookup reuses the list only when both codes still match the current fields.
     * getTenantsTask's constructor clears the list and records the codes before each fetch.
     */
    private ArrayList<TenantLookup> mTenantList;
    private String mTenantPropertyCode;
    private String mTenantUnitCode;
    /**
     * The lists currently bound to the subcategory and reason spinners. They are rebuilt on every
     * category or status change, and save() reads their selected items through the spinners.
     */
    private ArrayList<String> mCurrentSubcategoryList;
    private ArrayList<String> mCurrentReasonList;
    private ArrayList<UserDefined> mUserDefinedList;
    /**
     * One-shot flags for the first category and status callbacks after the dialog is built. While
     * a flag is true, the listener selects the saved subcategory or reason and then clears the
     * flag. Later selections start from a blank choice.
     */
    private boolean mIsInitSubcat;
    private boolean mIsInitReason;
    /**
     * When true, the next priority onItemSelected only clears the flag and does nothing else. It
     * is set before the code itself calls setSelection, so that selection does not open the
     * priority-reason prompt.
     */
    private boolean mPrioritySelectBypass;
    /**
     * Priority position captured when the spinner is touched. It is also reset when a template
     * loads. Cancelling the priority-reason prompt restores this position.
     */
    private int mPriorityOriginal;
    /**
     * Set by loadTemplateTask after it picks a subcategory. The next category callback then reads
     * the current subcategory before it rebuilds the list, and selects it again, instead of
     * leaving the blank entry chosen.
     */
    private boolean mInitSubcatFromTemplate;

    // endregion

    // region Constructors

    public static WorkOrderInfoDialogFragment newInstance() {
        return new WorkOrderInfoDialogFragment();
    }

    // endregion

    // region Public Methods

    public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener listener) {
        mOnSaveDialogFragmentListener = listener;
    }

    // endregion

    // region Overrides

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mApplication = (Global) getActivity().getApplication();
        // The themed wrapper is used both to create the dialog and, below, to get the inflater, so
        // the inflated layout uses the same dialog style. Everything after the dialog is created
        // runs inside one try block. If any step throws, including a missing WorkOrderInformation,
        // the exception is logged and a plain error AlertDialog is returned in place of the
        // editor.
        ContextThemeWrapper ct = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog dialog = new AlertDialog.Builder(ct).create();
        // A tap outside the dialog does not dismiss it. The Cancel button's handler is the path
        // that, for a new order, also removes the main fragment.
        dialog.setCanceledOnTouchOutside(false);

        WorkOrderInformation info;

        try {
            info = mWorkOrder.getWorkOrderInformation();

            // A null information object is turned into an exception so that the catch at the end
            // of the method returns the error dialog instead of a half-filled editor.
            if (info == null) {
                throw new Exception("Failed to read Work Order Information.");
            }

            // Reset on every build so that the first category and status callbacks restore the
            // saved subcategory and reason, and no template selection from a prior use is carried
            // over.
            mIsInitSubcat = true;
            mIsInitReason = true;
            mInitSubcatFromTemplate = false;

            LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent. The finished view is attached with dialog.setView only once
            // every step has succeeded.
            final View dialogView = inflater.inflate(R.layout.edit_work_order_info2, null);

            // region Initialize Lookup Lists

            // Property list

            mPropertyList = mApplication.WorkOrderSetup().getProperties();

            mPropertyCodeList = new ArrayList<String>();
            mBuildingListByPropertyHash = new Hashtable<String, ArrayList<String>>();
            mUnitListByPropertyHash = new Hashtable<String, ArrayList<String>>();

            // For each property, record its code and build lowercase lists of its building and
            // unit codes. Example: property "P1" with unit "A-101" stores "a-101", so typing
            // "A-101" or "a-101" later passes save()'s unit check for P1.
            for (Property p : mPropertyList) {
                mPropertyCodeList.add(p.getCode());

                ArrayList<String> bldgList = new ArrayList<String>(p.getUnits().size());
                for (Building b : p.getBuildings()) {
                    bldgList.add(b.getCode().toLowerCase());
                }
                // The hashes are keyed by the property code in its original case. save() looks
                // them up with the typed property only after that exact text has been found in
                // mPropertyCodeList.
                mBuildingListByPropertyHash.put(p.getCode(), bldgList);

                ArrayList<String> unitList = new ArrayList<String>(p.getUnits().size());
                for (Unit u : p.getUnits()) {
                    unitList.add(u.getCode().toLowerCase());
                }
                mUnitListByPropertyHash.put(p.getCode(), unitList);
             }

            // Asset list

            mAssetList = new ArrayList<String>();
            mAssetHash = new Hashtable<String, AssetLookup>();

            // Each asset code is added to the display list and mapped to its lookup object, which
            // carries the warranty expiration date, property and unit that the warranty checks and
            // save() read.
            for (AssetLookup a : mApplication.WorkOrderSetup().getAssets()) {
                mAssetList.add(a.getCode());
                mAssetHash.put(a.getCode(), a);
            }

            // Vendor list

            mVendorList = new ArrayList<String>();
            mVendorHash = new Hashtable<String, VendorLookup>();

            // Each vendor code is mapped to its lookup object, so save() can check the vendor's
            // property list against the chosen property.
            for (VendorLookup v : mApplication.WorkOrderSetup().getVendors()) {
                mVendorList.add(v.getCode());
                mVendorHash.put(v.getCode(), v);
            }

            // Template list

            mTemplateList = new ArrayList<String>();

            // Copied into the field so that doLoad's filter dialog can show the template codes.
            for (String t : mApplication.WorkOrderSetup().getTemplates()) {
                mTemplateList.add(t);
            }

            // Priority list

            mPriorityList = new ArrayList<String>();
            // Because the blank is at index 0, an order whose stored priority is "" selects it
            // through indexOf. save() treats that blank as missing when priority is required.
            mPriorityList.add(""); // need to add in blank as first item in list

            for (String s : mApplication.WorkOrderSetup().getPriorities()) {
                mPriorityList.add(s);
            }

            // Category list

            mCategoryList = new ArrayList<String>();
            // Choosing this leading blank makes the category listener disable the subcategory
            // spinner and leave it holding only a blank entry.
            mCategoryList.add(""); // need to add in blank as first item in list

            mSubCategoryByCategoryHash = new Hashtable<String, ArrayList<String>>();

            for (Category c : mApplication.WorkOrderSetup().getCategories()) {
                mCategoryList.add(c.getValue());
                // Subcategory lists are stored under the category's value, the same text the
                // category spinner shows, so the listener can look them up by the selected string.
                mSubCategoryByCategoryHash.put(c.getValue(), c.getSubCategories());
            }

            // Status list
            mStatusList = new ArrayList<String>();
            mReasonByStatusHash = new Hashtable<String, ArrayList<String>>();

            // Only an order with no status yet gets a "Call" choice, placed first. It is skipped
            // when setup already defines a status named "Call" in any letter case. The added entry
            // gets an empty reason list so the status listener can look it up.
            if (info.getStatusToDisplay().equals("")) {
                boolean addCallStatus = true;
                ArrayList<com.evremex.maintenance.dataclasses.setup.Status> s = mApplication.WorkOrderSetup().getStatuses();
                if( s != null && s.size() > 0){
                    for(com.evremex.maintenance.dataclasses.setup.Status status : s){
                        if(status.getStatus().equalsIgnoreCase("Call")){
                            addCallStatus = false;
                        }
                    }
                }
                if (addCallStatus) {
                    mStatusList.add("Call");
                    mReasonByStatusHash.put("Call", new ArrayList<String>());
                }
            }

            // Reasons are registered for every configured status, even ones the restriction rules
            // keep out of the spinner. A reason lookup therefore works for any configured status
            // name.
            for (com.evremex.maintenance.dataclasses.setup.Status s : mApplication.WorkOrderSetup().getStatuses()) {
                mReasonByStatusHash.put(s.getStatus(), s.getReasons());
            }

            // With advanced status restriction on, the spinner offers only the statuses allowed
            // after the current one. Otherwise it offers every configured status. In both cases
            // these follow any "Call" entry added above.
            if (mApplication.WorkOrderSetup().getUseAdvancedStatusRestrictionSetup()) {
                for (com.evremex.maintenance.dataclasses.setup.Status s : mApplication.WorkOrderSetup().getStatusRestrictionByCurrentStatus(info.getStatusToDisplay())) {
                    mStatusList.add(s.getStatus());
                }
            } else {
                for (com.evremex.maintenance.dataclasses.setup.Status s : mApplication.WorkOrderSetup().getStatuses()) {
                    mStatusList.add(s.getStatus());
                }
            }

            // One list serves two spinners: OK-to-enter and tenant-responsible. Both read YES_POS
            // and NO_POS as positions in it.
            mOKToEnterList = mApplication.WorkOrderSetup().getOKToEnter(getActivity());

            // The user-defined rows below, and the required-field check in save(), act only when
            // this list holds exactly seven entries.
            mUserDefinedList = mApplication.WorkOrderSetup().getUserDefinedList();

            // endregion

            // region Populate Views with field values from App

            TextView errorMsgTV = (TextView) dialogView.findViewById(R.id.tvErrorMessage);

            // Each view is found by id in the inflated layout. The row layouts are kept as final
            // locals so the listeners and the sync-message loop can change their backgrounds,
            // visibility and clickability.
            mTemplate = (TextView) dialogView.findViewById(R.id.tvTemplate);
            TextView propertyLabel = (TextView) dialogView.findViewById(R.id.tvProperty);
            mProperty =  (EditText) dialogView.findViewById(R.id.etProperty);
            TextView buildingLabel = (TextView) dialogView.findViewById(R.id.tvBuilding);
            mBuilding = (EditText) dialogView.findViewById(R.id.etBuilding);
            TextView unitLabel = (TextView) dialogView.findViewById(R.id.tvUnit);
            mUnit = (EditText) dialogView.findViewById(R.id.etUnit);
            TextView assetLabel = (TextView) dialogView.findViewById(R.id.tvAsset);
            mAsset = (EditText) dialogView.findViewById(R.id.etAsset);
            mWarranty = (ImageView) dialogView.findViewById(R.id.ivWarranty);
            TextView vendorLabel = (TextView) dialogView.findViewById(R.id.tvVendor);
            mVendor = (EditText) dialogView.findViewById(R.id.etVendor);
            mOccupantName = (TextView) dialogView.findViewById(R.id.tvOccupantName);
            mTenant = (TextView) dialogView.findViewById(R.id.tvTenant);
            final TextView priorityLink = (TextView) dialogView.findViewById(R.id.tvPriority);
            mPriority = (Spinner) dialogView.findViewById(R.id.spinPriority);
            mCallerName = (EditText) dialogView.findViewById(R.id.etCallerName);
            mCallerPhone = (EditText) dialogView.findViewById(R.id.etCallerPhone);
            // The formatting watcher is attached before the stored phone number is set further
            // down, so that text passes through it as well as anything the user types.
            mCallerPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            mCallerEmail = (EditText) dialogView.findViewById(R.id.etCallerEmail);
            mBriefDesc = (EditText) dialogView.findViewById(R.id.etBriefDesc);
            final TextView problemDescLabel = (TextView) dialogView.findViewById(R.id.tvProblemDescLabel);
            mProblemDesc = (TextView) dialogView.findViewById(R.id.tvProblemDesc);
            final TextView accessNotesLabel = (TextView) dialogView.findViewById(R.id.tvAccessNotesLabel);
            mAccessNotes = (TextView) dialogView.findViewById(R.id.tvAccessNotes);
            mOKToEnter = (Spinner) dialogView.findViewById(R.id.spinOKToEnter);
            mCategory = (Spinner) dialogView.findViewById(R.id.spinCategory);
            mSubcategory = (Spinner) dialogView.findViewById(R.id.spinSubCategory);
            mStatus = (Spinner) dialogView.findViewById(R.id.spinStatus);
            final LinearLayout templateRow = (LinearLayout)  dialogView.findViewById(R.id.llTemplateRow);
            final LinearLayout propertyRow = (LinearLayout) dialogView.findViewById(R.id.llPropertyRow);
            final LinearLayout buildingRow = (LinearLayout) dialogView.findViewById(R.id.llBuildingRow);
            final LinearLayout unitRow = (LinearLayout) dialogView.findViewById(R.id.llUnitRow);
            final LinearLayout occupantNameRow =  (LinearLayout)dialogView.findViewById(R.id.llOccupantRow);
            final LinearLayout assetRow = (LinearLayout) dialogView.findViewById(R.id.llAssetRow);
            final LinearLayout tenantRow = (LinearLayout) dialogView.findViewById(R.id.llTenantRow);
            final LinearLayout vendorRow = (LinearLayout) dialogView.findViewById(R.id.llVendorRow);
            final LinearLayout priorityRow = (LinearLayout) dialogView.findViewById(R.id.llPriorityRow);
            final LinearLayout categoryRow = (LinearLayout) dialogView.findViewById(R.id.llCategoryRow);
            final LinearLayout subCategoryRow = (LinearLayout) dialogView.findViewById(R.id.llSubCategoryRow);
            final LinearLayout callerNameRow = (LinearLayout) dialogView.findViewById(R.id.llCallerNameRow);
            final LinearLayout callerPhoneRow = (LinearLayout) dialogView.findViewById(R.id.llCallerPhoneRow);
            final LinearLayout callerEmailRow = (LinearLayout) dialogView.findViewById(R.id.llCallerEmailRow);
            final LinearLayout briefDescRow = (LinearLayout) dialogView.findViewById(R.id.llBriefDescRow);
            final LinearLayout problemDescRow = (LinearLayout) dialogView.findViewById(R.id.llProblemDescRow);
            LinearLayout okToEnterRow = (LinearLayout) dialogView.findViewById(R.id.llOKToEnterRow);
            final LinearLayout accessNotesRow = (LinearLayout) dialogView.findViewById(R.id.llAccessNotesRow);
            final LinearLayout techNotesRow = (LinearLayout) dialogView.findViewById(R.id.llTechNotesRow);
            final LinearLayout statusRow = (LinearLayout) dialogView.findViewById(R.id.llStatusRow);
            final LinearLayout reasonRow = (LinearLayout) dialogView.findViewById(R.id.llReasonRow);
            mReason = (Spinner) dialogView.findViewById(R.id.spinReason);
            final LinearLayout tenantResponsibleRow = (LinearLayout) dialogView.findViewById(R.id.llTenantResponsibleRow);
            mTenantResponsible = (Spinner) dialogView.findViewById(R.id.spinTenantResponsible);
            final TextView techNotesLabel = (TextView) dialogView.findViewById(R.id.tvTechNotesLabel);
            mTechNotes = (TextView) dialogView.findViewById(R.id.tvTechNotes);

            mUserDefinedFields = (LinearLayout) dialogView.findViewById(R.id.llUserDefinedFields);
            mUserDefined1Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined1);
            mUserDefined1Label = (TextView) dialogView.findViewById(R.id.tvUserDefined1);
            mUserDefined1Value = (EditText) dialogView.findViewById(R.id.etUserDefined1);
            mUserDefined2Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined2);
            mUserDefined2Label = (TextView) dialogView.findViewById(R.id.tvUserDefined2);
            mUserDefined2Value = (EditText) dialogView.findViewById(R.id.etUserDefined2);
            mUserDefined3Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined3);
            mUserDefined3Label = (TextView) dialogView.findViewById(R.id.tvUserDefined3);
            mUserDefined3Value = (EditText) dialogView.findViewById(R.id.etUserDefined3);
            mUserDefined4Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined4);
            mUserDefined4Label = (TextView) dialogView.findViewById(R.id.tvUserDefined4);
            mUserDefined4Value = (EditText) dialogView.findViewById(R.id.etUserDefined4);
            mUserDefined5Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined5);
            mUserDefined5Label = (TextView) dialogView.findViewById(R.id.tvUserDefined5);
            mUserDefined5Value = (EditText) dialogView.findViewById(R.id.etUserDefined5);
            mUserDefined6Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined6);
            mUserDefined6Label = (TextView) dialogView.findViewById(R.id.tvUserDefined6);
            mUserDefined6Value = (EditText) dialogView.findViewById(R.id.etUserDefined6);
            mUserDefined7Row = (LinearLayout) dialogView.findViewById(R.id.llUserDefined7);
            mUserDefined7Label = (TextView) dialogView.findViewById(R.id.tvUserDefined7);
            mUserDefined7Value = (EditText) dialogView.findViewById(R.id.etUserDefined7);

            // Row, label and value views are gathered into index-ordered lists so that the loops
            // over the seven user-defined fields can use position i.
            mUserDefinedRows = new ArrayList<LinearLayout>();
            mUserDefinedRows.add(mUserDefined1Row);
            mUserDefinedRows.add(mUserDefined2Row);
            mUserDefinedRows.add(mUserDefined3Row);
            mUserDefinedRows.add(mUserDefined4Row);
            mUserDefinedRows.add(mUserDefined5Row);
            mUserDefinedRows.add(mUserDefined6Row);
            mUserDefinedRows.add(mUserDefined7Row);

            mUserDefinedLabels = new ArrayList<TextView>();
            mUserDefinedLabels.add(mUserDefined1Label);
            mUserDefinedLabels.add(mUserDefined2Label);
            mUserDefinedLabels.add(mUserDefined3Label);
            mUserDefinedLabels.add(mUserDefined4Label);
            mUserDefinedLabels.add(mUserDefined5Label);
            mUserDefinedLabels.add(mUserDefined6Label);
            mUserDefinedLabels.add(mUserDefined7Label);

            mUserDefinedValues = new ArrayList<EditText>();
            mUserDefinedValues.add(mUserDefined1Value);
            mUserDefinedValues.add(mUserDefined2Value);
            mUserDefinedValues.add(mUserDefined3Value);
            mUserDefinedValues.add(mUserDefined4Value);
            mUserDefinedValues.add(mUserDefined5Value);
            mUserDefinedValues.add(mUserDefined6Value);
            mUserDefinedValues.add(mUserDefined7Value);

            final Button saveBtn = (Button)dialogView.findViewById(R.id.btnSave);
            final Button cancelBtn = (Button)dialogView.findViewById(R.id.btnCancel);
            final ImageButton optionsBtn = (ImageButton)dialogView.findViewById(R.id.btnOptions);

            // Adapters are built on the application context with a shared dropdown layout, and are
            // backed directly by the field lists.
            ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mPriorityList);
            mPriority.setAdapter(priorityAdapter);

            // Records the selected position when the spinner is touched, before the user picks a
            // new item, so a cancelled reason prompt can restore it. Returning false lets the
            // spinner still handle the touch and open its dropdown.
            mPriority.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mPriorityOriginal = mPriority.getSelectedItemPosition();
                    return false;
                }
            });

            // Final copy of the information object so the anonymous listeners below can capture it
            // and write priority notes into it.
            final WorkOrderInformation woInfo = info;
            // Used while the priority label is shown as a link. Tapping it opens a text area
            // filled with the current priority notes, and Save writes the edited text straight
            // into the information object. Cancel changes nothing.
            final View.OnClickListener priorityClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    TextAreaDialogFragment dialogFragment;

                    dialogFragment = TextAreaDialogFragment.newInstance(
                            getActivity().getResources().getString(R.string.priority_notes),
                            woInfo.getPriorityNotes().trim());

                    dialogFragment.setEditDialogListener(new TextAreaDialogFragment.EditDialogListener() {
                        @Override
                        public void onSave(String value) {
                            woInfo.setPriorityNotes(value);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    dialogFragment.show(ft, "textarea_dialog");
                }
            };

            // After a user change, when priority notes are required and the order already has a
            // work order code, picking a value other than the original priority opens a reason
            // prompt. Saving the prompt turns the label into a link to the notes. Cancelling puts
            // back the previous choice. Any other case resets the label to plain text. Any
            // exception is logged and shown in an error dialog.
            mPriority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (!mPrioritySelectBypass) {
                            String newPriority = (String) mPriority.getSelectedItem();
                            if(mApplication.WorkOrderSetup().getPriorityNotesRequired()){
                                // Example: an order with code 42 and original priority "High".
                                // Picking "Low" opens the prompt. Picking "High" again takes the
                                // else branch and clears the link. A new order has code 0 and
                                // never prompts.
                                if (mWorkOrder.getWorkOrderCode() > 0 && !newPriority.equals(woInfo.getPriorityOrig())) {
                                    FragmentManager fm = getFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();

                                    TextAreaDialogFragment dialogFragment;

                                    dialogFragment = TextAreaDialogFragment.newInstance(
                                            getActivity().getResources().getString(R.string.priority_reason),
                                            woInfo.getPriorityNotes().trim());

                                    dialogFragment.setEditDialogListener(new TextAreaDialogFragment.EditDialogListener() {
                                        @Override
                                        public void onSave(String value) {
                                            woInfo.setPriorityNotes(value);
                                            priorityLink.setClickable(true);
                                            priorityLink.setTextColor(getResources().getColor(R.color.blue_start));
                                            priorityLink.setText(getResources().getString(R.string.link_priority));
                                            priorityLink.setPaintFlags(priorityLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                            priorityLink.setOnClickListener(priorityClicked);
                                            priorityLink.invalidate();
                                        }

                                        @Override
                                        public void onCancel() {
                                            // The bypass flag is set before the selection is
                                            // restored, so the callback that this setSelection
                                            // triggers does not open the prompt again.
                                            mPrioritySelectBypass = true;
                                            mPriority.setSelection(mPriorityOriginal);
                                        }
                                    });

                                    dialogFragment.show(ft, "textarea_dialog");
                                } else {
                                    priorityLink.setClickable(false);
                                    priorityLink.setText(getResources().getString(R.string.priority));
                                    priorityLink.setTextColor(getResources().getColor(R.color.defaulttextcolor));
                                    priorityLink.setPaintFlags(priorityLink.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                                    priorityLink.setOnClickListener(null);
                                    priorityLink.invalidate();
                                }
                            } else {
                                priorityLink.setClickable(false);
                                priorityLink.setText(getResources().getString(R.string.priority));
                                priorityLink.setTextColor(getResources().getColor(R.color.defaulttextcolor));
                                priorityLink.setPaintFlags(priorityLink.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                                priorityLink.setOnClickListener(null);
                                priorityLink.invalidate();
                            }
                        } else {
                            // Consumes the one-shot bypass set by the code's own setSelection
                            // calls. The label is left as it was.
                            mPrioritySelectBypass = false;
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                        alertDialog.show();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ArrayAdapter<String> okToEnterAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mOKToEnterList);
            mOKToEnter.setAdapter(okToEnterAdapter);

            // Tenant-responsible reuses the OK-to-enter list, so both spinners show the same
            // choices and save() maps both by position.
            ArrayAdapter<String> tenantResponsibleAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mOKToEnterList);
            mTenantResponsible.setAdapter(tenantResponsibleAdapter);

            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCategoryList);
            mCategory.setAdapter(categoryAdapter);

            // Every category change rebuilds the subcategory adapter from
            // mSubCategoryByCategoryHash, behind a blank first entry. A blank category disables
            // the subcategory spinner.
            mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedCat = mCategoryList.get(position);
                    String currentSubcat = "";
                    // When a template has just set the subcategory, read its text now, because
                    // replacing the adapter below clears the selection. It is selected again after
                    // the new list is bound.
                    if (mInitSubcatFromTemplate) {
                        currentSubcat = mSubcategory.getSelectedItem().toString();
                    }

                    mCurrentSubcategoryList = new ArrayList<String>();
                    mCurrentSubcategoryList.add("");
                    if (selectedCat.equals("")) {
                        mSubcategory.setEnabled(false);
                        mSubcategory.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentSubcategoryList));
                    } else {
                        mSubcategory.setEnabled(true);
                        mCurrentSubcategoryList.addAll(mSubCategoryByCategoryHash.get(selectedCat));
                        mSubcategory.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentSubcategoryList));
                    }

                    // Runs on the first callback only. It selects the subcategory stored on the
                    // order within the newly built list, and then the flag is cleared so later
                    // category changes start blank.
                    if (mIsInitSubcat) {
                        mSubcategory.setSelection(mCurrentSubcategoryList.indexOf(woInfo.getSubCategoryToDisplay()));
                        mIsInitSubcat = false;
                    }

                    // Runs after a template load. It restores the subcategory read before the
                    // rebuild, then clears the flag.
                    if (mInitSubcatFromTemplate) {
                        mSubcategory.setSelection(mCurrentSubcategoryList.indexOf(currentSubcat));
                        mInitSubcatFromTemplate = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d("WOInfo.cat.ItemSelected","onNothingSelected");
                }
            });

            // Kept final because, when the stored status is not among the offered ones, the status
            // block below inserts it through this adapter.
            final ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mStatusList);
            mStatus.setAdapter(statusAdapter);

            // The status listener and the reason row exist only when setup enables reasons. When
            // reasons are off, the row is hidden and save() records an empty reason.
            if (mApplication.WorkOrderSetup().getReasonEnabled()) {
                mStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Every status change rebuilds the reason list, with a leading blank plus
                        // that status's configured reasons. A blank status disables the reason
                        // spinner.
                        String selectedStatus = mStatusList.get(position);

                        mCurrentReasonList = new ArrayList<String>();
                        mCurrentReasonList.add("");
                        if (selectedStatus.equals("")) {
                            mReason.setEnabled(false);
                            mReason.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentReasonList));
                        } else {
                            try {
                                com.evremex.maintenance.dataclasses.setup.Status statusObj = mApplication.WorkOrderSetup().getStatus(selectedStatus);
                                // The reason row is highlighted as required only for statuses
                                // marked reason-required. If the status lookup throws, the error
                                // is logged and the row keeps its current background.
                                if (statusObj != null && statusObj.getReasonRequired()) {
                                    reasonRow.setBackgroundResource(R.drawable.cell_required);
                                } else {
                                    reasonRow.setBackgroundResource(R.drawable.cell_bg);
                                }
                            } catch (Exception e) {
                                Log.e("OnStatusItemSelected", "", e);
                            }

                            mReason.setEnabled(true);
                            // The null check covers a status string with no entry in the reason
                            // hash, such as a stored status added to the spinner only for display.
                            // That status gets just the blank reason.
                            if (mReasonByStatusHash.get(selectedStatus) != null) {
                                mCurrentReasonList.addAll(mReasonByStatusHash.get(selectedStatus));
                            }

                            mReason.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentReasonList));
                        }

                        // On the first status callback only, the stored reason is selected. If it
                        // is not among the configured reasons for this status, it is inserted at
                        // index 0 so it still shows. Example: stored "Parts on order" missing from
                        // the list yields ["Parts on order", "", ...] with position 0 selected.
                        if (woInfo.getReasonToDisplay() != null && !woInfo.getReasonToDisplay().equals("")) {
                            if (mIsInitReason) {
                                if (mCurrentReasonList.contains(woInfo.getReasonToDisplay())) {
                                    mReason.setSelection(mCurrentReasonList.indexOf(woInfo.getReasonToDisplay()));
                                } else {
                                    mCurrentReasonList.add(0, woInfo.getReasonToDisplay());
                                    mReason.setSelection(mCurrentReasonList.indexOf(woInfo.getReasonToDisplay()));
                                }

                                mIsInitReason = false;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        Log.d("onStatusItemSelected", "onNothingSelected");
                    }
                });

                reasonRow.setVisibility(View.VISIBLE);
            } else {
                reasonRow.setVisibility(View.GONE);
            }

            // An order whose sync result is OutOfSync is marked queued as soon as the editor is
            // built.
            if (mWorkOrder.getSyncResult().equalsIgnoreCase(Common.SyncStatusTypeEnum.OutOfSync.toString())) {
                mWorkOrder.setQueued(getActivity());
            }

            mTemplate.setText(info.getTemplateToDisplay());
            mProperty.setText(info.getPropertyCodeToDisplay());
            mBuilding.setText(info.getBuildingToDisplay());
            mUnit.setText(info.getUnitToDisplay());
            mAsset.setText(info.getAssetToDisplay());
            // The warranty icon shows only when the stored asset exists in the asset hash and its
            // warranty runs to at least midnight today.
            AssetLookup assetLookup = mAssetHash.get(info.getAssetToDisplay());

            // Today's date with the time set to zero. Comparing the expiration in milliseconds
            // against it means a warranty that ends at midnight today still counts. One that ended
            // yesterday hides the icon.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (assetLookup != null) {
                if (assetLookup.getWarrantyExpirationDate() >= cal.getTime().getTime()) {
                    mWarranty.setVisibility(View.VISIBLE);
                } else {
                    mWarranty.setVisibility(View.GONE);
                }
            } else {
                mWarranty.setVisibility(View.GONE);
            }
            mOccupantName.setText(info.getOccupantNameToDisplay());
            // The occupant row shows only when there is an occupant name. The name is read-only in
            // this dialog and save() never reads it.
            if(!Common.isEmpty(info.getOccupantNameToDisplay())){
                occupantNameRow.setVisibility(View.VISIBLE);
            } else {
                occupantNameRow.setVisibility(View.GONE);
            }
            mTenant.setText(info.getTenantToDisplay());
            mVendor.setText(info.getVendorToDisplay());
            // Set before the initial programmatic selection so the callback it triggers does not
            // open the priority-reason prompt.
            mPrioritySelectBypass = true;
            mPriority.setSelection(mPriorityList.indexOf(info.getPriorityToDisplay()));

            // The priority label starts as a notes link only when notes are required, the order
            // has a code, a new priority is already pending, and that new priority differs from
            // the original one. Otherwise the label is plain text with no click handler.
            if (mApplication.WorkOrderSetup().getPriorityNotesRequired() && mWorkOrder.getWorkOrderCode() > 0 && info.getPriorityNew() != null){
                if(!info.getPriorityOrig().equals(info.getPriorityNew())){
                    priorityLink.setClickable(true);
                    priorityLink.setTextColor(getResources().getColor(R.color.blue_start));
                    priorityLink.setText(getResources().getString(R.string.link_priority));
                    priorityLink.setPaintFlags(priorityLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    priorityLink.setOnClickListener(priorityClicked);
                    priorityLink.invalidate();
                } else {
                    priorityLink.setClickable(false);
                    priorityLink.setText(getResources().getString(R.string.priority));
                    priorityLink.setTextColor(getResources().getColor(R.color.defaulttextcolor));
                    priorityLink.setPaintFlags(priorityLink.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    priorityLink.setOnClickListener(null);
                    priorityLink.invalidate();
                }

            } else {
                priorityLink.setClickable(false);
                priorityLink.setText(getResources().getString(R.string.priority));
                priorityLink.setTextColor(getResources().getColor(R.color.defaulttextcolor));
                priorityLink.setPaintFlags(priorityLink.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                priorityLink.setOnClickListener(null);
                priorityLink.invalidate();
            }

            mCallerName.setText(info.getContactToDisplay());
            mCallerPhone.setText(info.getContactInfoToDisplay());
            mCallerEmail.setText(info.getContactEmailToDisplay());
            mBriefDesc.setText(info.getBriefDescToDisplay());
            mProblemDesc.setText(info.getProblemDescToDisplay());
            // An unsaved order (id 0) with OK-to-enter defaulting on starts at Yes. Otherwise the
            // stored text "yes" in any letter case selects Yes, and any other text, including
            // empty, selects No.
            if(mWorkOrder.getId()== 0 && mApplication.WorkOrderSetup().getDefaultOkToEnter()){
                mOKToEnter.setSelection(YES_POS);
            } else if (mWorkOrder.getWorkOrderInformation().getOKToEnterToDisplay().equalsIgnoreCase("yes")) {
                mOKToEnter.setSelection(YES_POS);
            } else {
                mOKToEnter.setSelection(NO_POS);
            }
            mAccessNotes.setText(info.getAccessNotesToDisplay());
            // Selecting the stored category fires the category listener. Because mIsInitSubcat is
            // still true, that listener then selects the stored subcategory.
            mCategory.setSelection(mCategoryList.indexOf(info.getCategoryToDisplay()));

            // When the stored status is missing from the offered list, it is inserted at the front
            // through the adapter. ArrayAdapter.insert adds to the same list object, so
            // mStatusList gains it at index 0, which the spinner already shows. An order with no
            // status selects "Call".
            if (info.getStatusToDisplay() != null && !info.getStatusToDisplay().equals("")) {
                int ix = mStatusList.indexOf(info.getStatusToDisplay());
                if (ix >= 0) {
                    mStatus.setSelection(mStatusList.indexOf(info.getStatusToDisplay()));
                } else {
                    statusAdapter.insert(info.getStatusToDisplay(), 0);
                }
            } else {
                mStatus.setSelection(mStatusList.indexOf("Call"));
            }
            if(mWorkOrder.getWorkOrderInformation().getTenantResponsibleToDisplay().equalsIgnoreCase("yes")){
                mTenantResponsible.setSelection(YES_POS);
            } else{
                mTenantResponsible.setSelection(NO_POS);
            }
            mTechNotes.setText(info.getTechnicianNotesToDisplay());

            // Set up the seven user-defined rows. Hidden rows are collapsed. Visible rows get
            // their label and stored value, a required highlight, and, when they take their values
            // from a list, a row click handler in place of typing.
            if (mUserDefinedList != null && mUserDefinedList.size() == 7) {
                for (int i = 0; i < 7; i++) {
                    final UserDefined o = mUserDefinedList.get(i);
                    final LinearLayout row = mUserDefinedRows.get(i);
                    final TextView label = mUserDefinedLabels.get(i);
                    EditText value = mUserDefinedValues.get(i);

                    if (o.getIsVisible()) {
                        row.setVisibility(View.VISIBLE);
                        label.setText(o.getLabel() + ":");
                        value.setText(mWorkOrder.getWorkOrderInformation().getUserDefinedToDisplay(i));

                        if (o.getIsRequired()) {
                            row.setBackgroundResource(R.drawable.cell_required);
                        }

                        // Lookup-backed fields are styled as links, and their value box is
                        // disabled so a value can come only from the lookup. A field with
                        // requiresWS fetches its list from the webservice. Otherwise the list is
                        // the field's caret-separated string.
                        if (!Common.isEmpty(o.getList()) || o.getRequiresWS()) {
                            row.setFocusable(true);
                            row.setClickable(true);

                            label.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_start));
                            label.setPaintFlags(mUserDefined1Label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                            label.setClickable(false);
                            label.setFocusable(false);

                            value.setEnabled(false);
                            value.setClickable(false);
                            value.setFocusable(false);

                            if (o.getRequiresWS()) {
                                // The loop index is copied into a final local so each row's
                                // listener remembers which of the seven fields it fills.
                                final int index = i;
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Fetching a remote list needs a connection. Without one
                                        // an error dialog appears and no task is started.
                                        if (!mApplication.isConnectedToInternet()) {
                                            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection));
                                            alertDialog.show();
                                        } else {
                                            new GetUserDefinedAsyncTask(index).execute();
                                        }
                                    }
                                });

                            } else {
                                // for each of the local list items, create a new
                                // UserDefinedLookup object and add them
                                // to a list. Then, once the list is
                                // created, call doUserDefinedLookup.
                                final int index = i;
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The stored list is split on '^'. Example:
                                        // "Red^Green^Blue" gives three lookup items, one per
                                        // entry, passed to doUserDefinedLookup with this row's
                                        // index.
                                        String[] items = o.getList().split("\\^");
                                        ArrayList<UserDefinedLookup> lookupList = new ArrayList<UserDefinedLookup>();
                                        for (String item : items) {
                                            lookupList.add(new UserDefinedLookup(item));
                                        }

                                        doUserDefinedLookup(lookupList, index);
                                    }
                                });
                            }
                        }
                    } else {
                        row.setVisibility(View.GONE);
                    }
                }
            }

            // Property is always highlighted as required. save() rejects an empty or unknown
            // property whatever the setup says.
            propertyRow.setBackgroundResource(R.drawable.cell_required);

            if (mApplication.WorkOrderSetup().getPriorityRequired()) {
                priorityRow.setBackgroundResource(R.drawable.cell_required);
            }

            // The category setting chooses between category only and both category and subcategory
            // as required. Any other value leaves both rows unhighlighted.
            if (mApplication.WorkOrderSetup().getCategoryRequired() == Common.RequiredCategorySubCategoryEnum.CategoryOnly.index()) {
                categoryRow.setBackgroundResource(R.drawable.cell_required);
            } else if (mApplication.WorkOrderSetup().getCategoryRequired() == Common.RequiredCategorySubCategoryEnum.Both.index()) {
                categoryRow.setBackgroundResource(R.drawable.cell_required);
                subCategoryRow.setBackgroundResource(R.drawable.cell_required);
            }

            if (mApplication.WorkOrderSetup().getBriefDescRequired()) {
                briefDescRow.setBackgroundResource(R.drawable.cell_required);
            }

            if (mApplication.WorkOrderSetup().getProblemDescRequired()) {
                problemDescRow.setBackgroundResource(R.drawable.cell_required);
            }

            if (mApplication.WorkOrderSetup().getAccessNotesRequired()) {
                accessNotesRow.setBackgroundResource(R.drawable.cell_required);
            }

            // Which rows show depends on the stored webservice version. Major 3 or higher shows
            // asset, caller email and tenant-responsible. 3.2 or higher shows vendor and template.
            // 4.3 or higher shows tenant and building, and keeps the user-defined rows.
            SecurePreferences prefs = new SecurePreferences(getActivity());

            String versionStr = prefs.getString("WebserviceVersion", "");
            WebserviceVersion version = new WebserviceVersion(versionStr);

            if (version.getMajor() >= 3) {
                assetRow.setVisibility(View.VISIBLE);
                callerEmailRow.setVisibility(View.VISIBLE);
                tenantResponsibleRow.setVisibility(View.VISIBLE);
            } else {
                assetRow.setVisibility(View.GONE);
                callerEmailRow.setVisibility(View.GONE);
                tenantResponsibleRow.setVisibility(View.GONE);
            }

            // Example: version 3.1 hides vendor and template. Versions 3.2 and 4.0 both show them.
            if (version.getMajor() > 3 || (version.getMajor() == 3 && version.getMinor() >= 2)) {
                vendorRow.setVisibility(View.VISIBLE);
                templateRow.setVisibility(View.VISIBLE);
            } else {
                vendorRow.setVisibility(View.GONE);
                templateRow.setVisibility(View.GONE);
            }

            if (version.getMajor() > 4 || (version.getMajor() == 4 && version.getMinor() >= 3)) {
                tenantRow.setVisibility(View.VISIBLE);
                buildingRow.setVisibility(View.VISIBLE);
            } else {
                tenantRow.setVisibility(View.GONE);
                buildingRow.setVisibility(View.GONE);

                // Runs after the user-defined setup above, so below 4.3 every user-defined row is
                // hidden even when setup marks it visible.
                for(LinearLayout ud : mUserDefinedRows) {
                    ud.setVisibility(View.GONE);
                }
            }

            // endregion

            StringBuilder sbError = new StringBuilder();
            // Each sync result message colours one row. Messages marked as not edited are errors:
            // they use the error background and add their text to the message area. Edited ones
            // only get the edited background. Example: an unedited "UnitErr" turns the unit row
            // red and shows its text.
            Iterator<SyncResultMessage> syncResultIterator = info.getSyncResultMessages().iterator();
            while (syncResultIterator.hasNext()) {
                SyncResultMessage srm = syncResultIterator.next();

                int backgroundResId;
                boolean isError = false;
                if (srm.getIsEdited().equalsIgnoreCase("no")) {
                    isError = true;
                    backgroundResId = R.drawable.cell_error;
                } else {
                    backgroundResId = R.drawable.cell_edited;
                }

                if (isError) {
                    if (srm.getNodeName().equals("WorkOrderInformationErr")) {
                        // The general WorkOrderInformationErr text goes to the front of the
                        // message so it appears above the field-specific errors.
                        sbError.insert(0, srm.getNodeValue() + "\n");
                    } else {
                        sbError.append(srm.getNodeValue() + "\n");
                    }
                }

                // The node name chooses the row. A node name not listed here changes no
                // background, though its text, if it is an error, still appears in the message
                // area.
                if (srm.getNodeName().equals("TemplateCodeErr")) {
                    templateRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("PropertyCodeErr")) {
                    propertyRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("BuildingCodeErr")) {
                    buildingRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UnitErr")) {
                    unitRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("AssetErr")) {
                    assetRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("BillToErr")) {
                    tenantRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("VendorErr")) {
                    vendorRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("BriefDescErr")) {
                    briefDescRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("PriorityErr")) {
                    priorityRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("CategoryErr")) {
                    categoryRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("StatusErr")) {
                    statusRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("ReasonErr")) {
                    reasonRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("CallerNameErr")) {
                    callerNameRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("CallerPhoneErr")) {
                    callerPhoneRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("CallerEmailErr")) {
                    callerEmailRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("TechnicianNotesErr")) {
                    techNotesRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("ProblemDescErr")) {
                    problemDescRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("AccessNotesErr")) {
                    accessNotesRow.setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined0Err")) {
                    // User-defined node names are zero-based, so "UserDefined0Err" marks the first
                    // of the seven rows.
                    mUserDefinedRows.get(0).setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined1Err")) {
                    mUserDefinedRows.get(1).setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined2Err")) {
                    mUserDefinedRows.get(2).setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined3Err")) {
                    mUserDefinedRows.get(3).setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined4Err")) {
                    mUserDefinedRows.get(4).setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined5Err")) {
                    mUserDefinedRows.get(5).setBackgroundResource(backgroundResId);
                } else if (srm.getNodeName().equals("UserDefined6Err")) {
                    mUserDefinedRows.get(6).setBackgroundResource(backgroundResId);
                }
            }

            errorMsgTV.setText(sbError.toString());

            // Save always goes through the warranty check first. That check calls save() at once
            // or after the user confirms. Anything it throws is logged and shown.
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        validateAssetUnderWarranty();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                        alertDialog.show();
                    }
                }
            });

            // Cancel always dismisses the dialog. Only an unsaved order (id 0) goes on to take
            // down the main fragment. The transaction is committed even when no main fragment is
            // found, in which case it removes nothing.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    if (mWorkOrder.getId() == 0) {
                        // The user cancelled creating a new Work Order, so
                        // remove the fragment in order to return to main menu.
                        FragmentManager fm = getActivity().getFragmentManager();
                        Fragment mainFragment = fm.findFragmentById(R.id.fragment_main);
                        FragmentTransaction ftx = fm.beginTransaction();

                        if (mainFragment != null) {
                            ftx.remove(mainFragment);
                        }

                        ftx.commit();
                    }
                }
            });

            optionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(v);
                }
            });

            // The options menu (scan and template load) shows only for version 3.2 or higher. The
            // Partial and None editable types later hide it regardless.
            if (version.getMajor() > 3 || (version.getMajor() == 3 && version.getMinor() >= 2)) {
                optionsBtn.setVisibility(View.VISIBLE);
            } else {
                optionsBtn.setVisibility(View.GONE);
            }

            // The current property text, split on '^', becomes the preselection in a single-select
            // lookup over every property. Choosing an item only replaces the property text.
            // Building, unit and asset are left as they are, and save() checks them against the
            // new property.
            propertyLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ArrayList<String> selected = new ArrayList<String>();
                        if (!mProperty.getText().toString().equals("")) {
                            String[] temp = mProperty.getText().toString().trim().split("\\^");
                            for (String s : temp) {
                                selected.add(s);
                            }
                        }

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        LookupDialogFragment dialogFragment;

                        dialogFragment = LookupDialogFragment.newInstance(R.string.property);
                        dialogFragment.setIsMultiSelect(false);

                        LookupAdapter<Property> adapter = new LookupAdapter<Property>(getActivity(), mPropertyList, LookupAdapter.ValueType.Two, false);
                        if (selected.size() > 0) {
                            adapter.setPreselected(selected);
                        }

                        dialogFragment.setAdapter(adapter);
                        dialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                            @Override
                            public void selectItem(BaseLookupItem item) {
                                mProperty.setText(item.getCode());
                            }
                        });

                        dialogFragment.show(ft, "lookup");
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                        alertDialog.show();
                    }
                }
            });

            // Building and unit lookups need a property first. An empty property raises an
            // exception whose text is shown in the error dialog, so no lookup opens.
            buildingLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String selectedPropertyCode = mProperty.getText().toString().trim();

                        if (selectedPropertyCode.equals("")) {
                            throw new Exception(getResources().getString(R.string.property_req));
                        }

                        Common.popBuildingLookupList(getActivity(), selectedPropertyCode, mBuilding.getText().toString(), new LookupDialogFragment.OnSelectItemListener() {
                            @Override
                            public void selectItem(BaseLookupItem item) {
                                mBuilding.setText(item.getCode());
                            }
                        });
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                        alertDialog.show();
                    }
                }
            });

            unitLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String selectedPropertyCode = mProperty.getText().toString().trim();

                        if (selectedPropertyCode.equals("")) {
                            throw new Exception(getResources().getString(R.string.property_req));
                        }

                        Common.popUnitLookupList(getActivity(), selectedPropertyCode, mUnit.getText().toString(), new LookupDialogFragment.OnSelectItemListener() {
                            @Override
                            public void selectItem(BaseLookupItem item) {
                                mUnit.setText(item.getCode());
                            }
                        });
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                        alertDialog.show();
                    }
                }
            });

            // The version is read again when the label is clicked. Assets are filtered by the
            // current property and unit. Choosing one also updates the warranty icon using the
            // same midnight-today rule.
            assetLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurePreferences prefs = new SecurePreferences(getActivity());

                    String versionStr = prefs.getString("WebserviceVersion", "");
                    WebserviceVersion version = new WebserviceVersion(versionStr);
                    if (version.getMajor() >= 3) {
                        try {
                            String selectedPropertyCode = mProperty.getText().toString().trim();
                            String selectedUnitCode = mUnit.getText().toString().trim();

                            if (selectedPropertyCode.equals("")) {
                                throw new Exception(getResources().getString(R.string.property_req));
                            }

                            ArrayList<AssetLookup> filteredList = mApplication.WorkOrderSetup().getAssetsByPropertyAndUnit(selectedPropertyCode, selectedUnitCode);

                            ArrayList<String> selected = new ArrayList<String>();
                            if (!mAsset.getText().toString().equals("")) {
                                String[] temp = mAsset.getText().toString().trim().split("\\^");
                                for (String s : temp) {
                                    selected.add(s);
                                }
                            }

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();

                            LookupDialogFragment dialogFragment;

                            dialogFragment = LookupDialogFragment.newInstance(R.string.asset);
                            dialogFragment.setIsMultiSelect(false);

                            LookupAdapter<AssetLookup> adapter = new LookupAdapter<AssetLookup>(getActivity(), filteredList, LookupAdapter.ValueType.Two, false);
                            if (selected.size() > 0) {
                                adapter.setPreselected(selected);
                            }

                            dialogFragment.setAdapter(adapter);
                            dialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                                @Override
                                public void selectItem(BaseLookupItem item) {
                                    mAsset.setText(item.getCode());
                                    AssetLookup assetLookup = mAssetHash.get(item.getCode());
                                    Calendar cal = Calendar.getInstance();
                                    cal.set(Calendar.HOUR_OF_DAY, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    if (assetLookup != null) {
                                        if (assetLookup.getWarrantyExpirationDate() >= cal.getTime().getTime()) {
                                            mWarranty.setVisibility(View.VISIBLE);
                                        } else {
                                            mWarranty.setVisibility(View.GONE);
                                        }
                                    } else {
                                        mWarranty.setVisibility(View.GONE);
                                    }
                                }
                            });

                            dialogFragment.show(ft, "lookup");
                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
                        alertDialog.show();
                    }
                }
            });

            // The whole tenant row is the click target. The tap goes to doTenantLookup, which
            // itself checks the version again before fetching or using the cache.
            tenantRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurePreferences prefs = new SecurePreferences(getActivity());
                    String versionStr = prefs.getString("WebserviceVersion", "");
                    WebserviceVersion version = new WebserviceVersion(versionStr);

                    if (version.getMajor() > 4 || (version.getMajor() == 4 && version.getMinor() >= 3)) {
                        try {
                            doTenantLookup();
                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
                        alertDialog.show();
                    }
                }
            });

            // Vendors are filtered by the current property, which must be filled in. save() still
            // checks the chosen vendor's property list again on its own.
            vendorLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurePreferences prefs = new SecurePreferences(getActivity());

                    String versionStr = prefs.getString("WebserviceVersion", "");
                    WebserviceVersion version = new WebserviceVersion(versionStr);
                    if (version.getMajor() > 3 || (version.getMajor() == 3 && version.getMinor() >= 2)) {
                        try {
                            String selectedPropertyCode = mProperty.getText().toString().trim();

                            if (selectedPropertyCode.equals("")) {
                                throw new Exception(getResources().getString(R.string.property_req));
                            }

                            ArrayList<VendorLookup> filteredList = mApplication.WorkOrderSetup().getVendorsByProperty(selectedPropertyCode);

                            ArrayList<String> selected = new ArrayList<String>();
                            if (!mVendor.getText().toString().equals("")) {
                                String[] temp = mVendor.getText().toString().trim().split("\\^");
                                for (String s : temp) {
                                    selected.add(s);
                                }
                            }

                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();

                            LookupDialogFragment dialogFragment;

                            dialogFragment = LookupDialogFragment.newInstance(R.string.vendor);
                            dialogFragment.setIsMultiSelect(false);

                            LookupAdapter<VendorLookup> adapter = new LookupAdapter<VendorLookup>(getActivity(), filteredList, LookupAdapter.ValueType.Two, false);
                            if (selected.size() > 0) {
                                adapter.setPreselected(selected);
                            }

                            dialogFragment.setAdapter(adapter);
                            dialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                                @Override
                                public void selectItem(BaseLookupItem item) {
                                    mVendor.setText(item.getCode());
                                }
                            });

                            dialogFragment.show(ft, "lookup");

                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
                        alertDialog.show();
                    }
                }
            });

            // Problem description and access notes are edited in a text area, for version 2 or
            // higher. The trimmed text is passed in, and Save replaces the view's text.
            problemDescLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurePreferences prefs = new SecurePreferences(getActivity());

                    String versionStr = prefs.getString("WebserviceVersion", "");
                    WebserviceVersion version = new WebserviceVersion(versionStr);
                    if (version.getMajor() >= 2) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        TextAreaDialogFragment dialogFragment;

                        dialogFragment = TextAreaDialogFragment.newInstance(
                                getActivity().getResources().getString(R.string.problem_desc),
                                mProblemDesc.getText().toString().trim());

                        dialogFragment.setEditDialogListener(new TextAreaDialogFragment.EditDialogListener() {
                            @Override
                            public void onSave(String value) {
                                mProblemDesc.setText(value);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                        dialogFragment.show(ft, "textarea_dialog");
                    } else {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
                        alertDialog.show();
                    }
                }
            });

            accessNotesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurePreferences prefs = new SecurePreferences(getActivity());

                    String versionStr = prefs.getString("WebserviceVersion", "");
                    WebserviceVersion version = new WebserviceVersion(versionStr);
                    if (version.getMajor() >= 2) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        TextAreaDialogFragment dialogFragment;

                        dialogFragment = TextAreaDialogFragment.newInstance(
                                getActivity().getResources().getString(R.string.access_notes),
                                mAccessNotes.getText().toString().trim());

                        dialogFragment.setEditDialogListener(new TextAreaDialogFragment.EditDialogListener() {
                            @Override
                            public void onSave(String value) {
                                mAccessNotes.setText(value);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                        dialogFragment.show(ft, "textarea_dialog");
                    } else {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
                        alertDialog.show();
                    }
                }
            });

            // The tech notes dialog gets the current property code and notes. The string it
            // returns replaces the notes text.
            techNotesLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    TechNotesDialogFragment dialogFragment;

                    dialogFragment = TechNotesDialogFragment.newInstance(
                            mProperty.getText().toString().trim(),
                            mTechNotes.getText().toString().trim());

                    dialogFragment.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                        @Override
                        public void selectLookupListItem(String item) {
                            mTechNotes.setText(item);
                        }
                    });

                    dialogFragment.show(ft, "technotes_dialog");
                }
            });

            // Per-field locks that come from the information object are applied after all handlers
            // are wired. They disable input but leave the handlers attached.
            if(info.getIsPropertyDisabled()) {
                propertyLabel.setClickable(false);
                propertyLabel.setFocusable(false);
                mProperty.setEnabled(false);
                mProperty.setFocusable(false);
            }

            if(info.getIsVendorDisabled()) {
                vendorLabel.setClickable(false);
                vendorLabel.setFocusable(false);
                mVendor.setEnabled(false);
                mVendor.setFocusable(false);
            }

            // A locked category has its listener removed, so the subcategory list is built here
            // directly from the stored category. The null check covers a category with no entry in
            // the subcategory hash.
            if(info.getIsCategoryDisabled()) {
                mCategory.setEnabled(false);
                mCategory.setFocusable(false);
                mCategory.setOnItemSelectedListener(null);
                mCurrentSubcategoryList = new ArrayList<String>();
                mCurrentSubcategoryList.add("");
                if (mSubCategoryByCategoryHash.get(info.getCategoryToDisplay()) != null) {
                    mCurrentSubcategoryList.addAll(mSubCategoryByCategoryHash.get(info.getCategoryToDisplay()));
                }
                mSubcategory.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentSubcategoryList));
                mSubcategory.setSelection(mCurrentSubcategoryList.indexOf(info.getSubCategoryToDisplay()));
            }

            if(info.getIsSubcategoryDisabled()) {
                mSubcategory.setEnabled(false);
                mSubcategory.setFocusable(false);
            }

            if(info.getIsStatusDisabled()) {
                mStatus.setEnabled(false);
                mStatus.setFocusable(false);
            }

            // Partial editing locks the location, contact, priority, category and user-defined
            // inputs. Problem description, access notes, status, reason and tech notes stay
            // editable, Save stays visible, and the options menu is hidden.
            if (mWorkOrder != null && mWorkOrder.getEditableType() == Common.EditableTypeEnum.Partial) {
                propertyLabel.setClickable(false);
                propertyLabel.setFocusable(false);
                mProperty.setEnabled(false);
                mProperty.setFocusable(false);

                unitLabel.setClickable(false);
                unitLabel.setFocusable(false);
                mUnit.setEnabled(false);
                mUnit.setFocusable(false);

                assetLabel.setClickable(false);
                assetLabel.setFocusable(false);
                mAsset.setEnabled(false);
                mAsset.setFocusable(false);

                tenantRow.setClickable(false);

                vendorLabel.setClickable(false);
                vendorLabel.setFocusable(false);
                mVendor.setEnabled(false);
                mVendor.setFocusable(false);

                mPriority.setEnabled(false);
                mPriority.setFocusable(false);

                mCallerName.setEnabled(false);
                mCallerName.setFocusable(false);

                mCallerPhone.setEnabled(false);
                mCallerPhone.setFocusable(false);

                mCallerEmail.setEnabled(false);
                mCallerEmail.setFocusable(false);

                mBriefDesc.setEnabled(false);
                mBriefDesc.setFocusable(false);

                mOKToEnter.setEnabled(false);
                mOKToEnter.setFocusable(false);

                mCategory.setEnabled(false);
                mCategory.setFocusable(false);

                mSubcategory.setEnabled(false);
                mSubcategory.setFocusable(false);

                mTenantResponsible.setEnabled(false);
                mTenantResponsible.setFocusable(false);

                for (int i = 0; i < 7; i++) {
                    mUserDefinedRows.get(i).setEnabled(false);
                    mUserDefinedRows.get(i).setClickable(false);

                    mUserDefinedLabels.get(i).setEnabled(false);
                    mUserDefinedLabels.get(i).setClickable(false);

                    mUserDefinedValues.get(i).setEnabled(false);
                    mUserDefinedValues.get(i).setClickable(false);
                }

                optionsBtn.setVisibility(View.GONE);
            } else if (mWorkOrder != null && mWorkOrder.getEditableType() == Common.EditableTypeEnum.None) {
                propertyLabel.setClickable(false);
                propertyLabel.setFocusable(false);
                mProperty.setEnabled(false);
                mProperty.setFocusable(false);

                unitLabel.setClickable(false);
                unitLabel.setFocusable(false);
                mUnit.setEnabled(false);
                mUnit.setFocusable(false);

                assetLabel.setClickable(false);
                assetLabel.setFocusable(false);
                mAsset.setEnabled(false);
                mAsset.setFocusable(false);

                tenantRow.setClickable(false);

                vendorLabel.setClickable(false);
                vendorLabel.setFocusable(false);
                mVendor.setEnabled(false);
                mVendor.setFocusable(false);

                mPriority.setEnabled(false);
                mPriority.setFocusable(false);

                mCallerName.setEnabled(false);
                mCallerName.setFocusable(false);

                mCallerPhone.setEnabled(false);
                mCallerPhone.setFocusable(false);

                mCallerEmail.setEnabled(false);
                mCallerEmail.setFocusable(false);

                mBriefDesc.setEnabled(false);
                mBriefDesc.setFocusable(false);

                problemDescLabel.setClickable(false);
                problemDescLabel.setFocusable(false);

                mOKToEnter.setEnabled(false);
                mOKToEnter.setFocusable(false);

                accessNotesLabel.setClickable(false);
                accessNotesLabel.setFocusable(false);

                mStatus.setEnabled(false);
                mStatus.setFocusable(false);

                mReason.setEnabled(false);
                mReason.setFocusable(false);

                mCategory.setEnabled(false);
                mCategory.setFocusable(false);

                mSubcategory.setEnabled(false);
                mSubcategory.setFocusable(false);

                mTenantResponsible.setEnabled(false);
                mTenantResponsible.setFocusable(false);

                techNotesLabel.setClickable(false);
                techNotesLabel.setFocusable(false);

                for (int i = 0; i < 7; i++) {
                    mUserDefinedRows.get(i).setEnabled(false);
                    mUserDefinedRows.get(i).setClickable(false);

                    mUserDefinedLabels.get(i).setEnabled(false);
                    mUserDefinedLabels.get(i).setClickable(false);

                    mUserDefinedValues.get(i).setEnabled(false);
                    mUserDefinedValues.get(i).setClickable(false);
                }

                saveBtn.setVisibility(View.INVISIBLE);
                optionsBtn.setVisibility(View.GONE);
            }

            // Reached only when every step above succeeded. The themed dialog is returned with the
            // editor view attached.
            dialog.setView(dialogView);

        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());

            // The error dialog stands in for the editor, so a failure while building the editor
            // shows its message instead of an empty dialog.
            return alertDialog;
        }

        return dialog;
    }

    /**
     * Both scan paths end in getAssetByTagTask, which looks up the scanned tag and puts the
     * asset's code in the asset field. Results with other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_CODE) {
            // The in-app scanner reports success with CommonStatusCodes.SUCCESS and a Barcode
            // extra, whose raw value is used as the asset tag. A null intent on success does
            // nothing.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    getAssetByTagTask task = new getAssetByTagTask(barcode.rawValue);
                    task.execute();
                }
            } else {
                // On failure, the status code's text is shown when an intent came back. Otherwise
                // the failure title appears with an empty message.
                if (data != null) {
                    AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), CommonStatusCodes.getStatusCodeString(resultCode));
                    ad.show();
                } else {
                    AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "");
                    ad.show();
                }
            }
        } else if (requestCode == SCAN_CODE_APP) {
            // The external scanner returns RESULT_OK with the decoded text in "SCAN_RESULT". A
            // failure with no intent shows nothing.
            if (resultCode == Activity.RESULT_OK) {
                String tag = data.getStringExtra("SCAN_RESULT");
                getAssetByTagTask task = new getAssetByTagTask(tag);
                task.execute();
            } else {
                if (data != null) {
                    AlertDialog ad = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.bs_failed));
                    ad.show();
                }
            }
        }
    }

    /**
     * Handles the scan and load items from either popup menu. Returning false for other ids lets
     * the menu handle them.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {

            case R.id.scan:
                isHandled = true;
                doScan();
                break;
            case R.id.load:
                isHandled = true;
                doLoad();
                break;
        }

        return isHandled;

    }

    // endregion

    // region Private Methods

    private void validateAssetUnderWarranty() {
        // Only a changed, non-empty asset is checked, and only when setup asks for a warranty
        // warning. If that asset's warranty runs to at least midnight today, Yes saves and No
        // closes only the alert, so the editor stays open. Every other path calls save() directly.
        try {
            WorkOrderSetup woSetup = mApplication.WorkOrderSetup();
            WorkOrderInformation info = mWorkOrder.getWorkOrderInformation();

            String selectedAssetCode = mAsset.getText().toString().trim();
            if (woSetup.getWarnIfAssetInWarranty() && !Common.isEmpty(selectedAssetCode)) {
                // Example: the stored asset is "A1". Saving with "A1" skips the warning. Switching
                // to an in-warranty "A2" asks first.
                if (!info.getAssetToDisplay().equals(selectedAssetCode)) {

                    AssetLookup assetLookup = mAssetHash.get(selectedAssetCode);
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    if (assetLookup != null) {
                        if (assetLookup.getWarrantyExpirationDate() >= cal.getTime().getTime()) {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());

                            AlertDialog ad = dlgAlert.create();
                            ad.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                            ad.setMessage(getResources().getString(R.string.asset_under_warranty));
                            ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    save();
                                }
                            });
                            ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            ad.show();
                        } else {
                            save();
                        }
                    } else {
                        save();
                    }
                } else {
                    save();
                }
            } else {
                save();
            }
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
            alertDialog.show();
        }
    }


    /**
     * Reads every view, then validates in a fixed order. The first failed check throws its
     * message, which the catch shows while the editor stays open. Only when every check passes are
     * the changes copied into the information object, the order written, and the dialog dismissed.
     */
    private void save() {
        try {
            WorkOrderInformation info = mWorkOrder.getWorkOrderInformation();

            String template = mTemplate.getText().toString().trim();
            String property = mProperty.getText().toString().trim();
            String building = mBuilding.getText().toString().trim();
            String unit = mUnit.getText().toString().trim();
            String asset = mAsset.getText().toString().trim();
            String tenant = mTenant.getText().toString().trim();
            String vendor = mVendor.getText().toString().trim();
            // Spinner values are taken as their selected items. Every spinner list except status
            // starts with a blank, so an unset choice comes through as "".
            String priority = mPriority.getSelectedItem().toString();
            String callerName = mCallerName.getText().toString().trim();
            String callerPhone = mCallerPhone.getText().toString().trim();
            String callerEmail = mCallerEmail.getText().toString().trim();
            String briefDesc = mBriefDesc.getText().toString().trim();
            String problemDesc = mProblemDesc.getText().toString().trim();
            // Position YES_POS of the shared OK-to-enter list is read as "Yes" and any other position
            // as "No".
            String OKToEnter = mOKToEnter.getSelectedItemPosition() == YES_POS ? "Yes" : "No";
            String accessNotes = mAccessNotes.getText().toString().trim();
            String category = mCategory.getSelectedItem().toString();
            String status = mStatus.getSelectedItem().toString();
            // Without reasons enabled the reason spinner is never filled, so the reason is forced
            // to "" instead of being read from it.
            String reason = mApplication.WorkOrderSetup().getReasonEnabled() ? mReason.getSelectedItem().toString().trim() : "";
            String subCategory = mSubcategory.getSelectedItem().toString();
            String tenantResponsible = mTenantResponsible.getSelectedItemPosition() == YES_POS ? "Yes" : "No";
            String techNotes = mTechNotes.getText().toString().trim();

            // The property must be present and match a configured code exactly, with case
            // counting, unlike the building and unit checks below.
            if (property.equals("")) {
                throw new Exception(getResources().getString(R.string.req_property));
            }

            if (!mPropertyCodeList.contains(property)) {
                throw new Exception(getResources().getString(R.string.invalid_property));
            }

            // Building and unit may be empty. When given, their lowercase form must be in the
            // property's list. Example: unit "B-2" passes if property P1 lists "b-2".
            if (!Common.isEmpty(building) && !mBuildingListByPropertyHash.get(property).contains(building.toLowerCase())) {
                throw new Exception(getString(R.string.invalid_building));
            }

            if (!unit.equals("") && !mUnitListByPropertyHash.get(property).contains(unit.toLowerCase())) {
                throw new Exception(getResources().getString(R.string.invalid_unit));
            }

            // An asset must exist, belong to the chosen property, and, when both the entered unit
            // and the asset's unit are non-empty, match that unit exactly. Example: an asset with
            // unit "" is accepted under any unit of its property.
            if (!asset.equals("")) {
                AssetLookup assetLookup = mAssetHash.get(asset);
                if (assetLookup == null || !assetLookup.getProperty().equals(property) || (!unit.equals("") && (!assetLookup.getUnit().equals("") && !unit.equals(assetLookup.getUnit())))) {
                    throw new Exception(getResources().getString(R.string.invalid_asset));
                }
            }

            if (!vendor.equals("")) {
                VendorLookup vendorLookup = mVendorHash.get(vendor);
                // A vendor must exist. If its property list is non-empty, it must contain the
                // chosen property. A vendor with a null or empty list is accepted for any
                // property.
                if (vendorLookup == null || (vendorLookup.getPropertyList() != null && vendorLookup.getPropertyList().size() > 0) && !vendorLookup.getPropertyList().contains(property)) {
                    throw new Exception(getResources().getString(R.string.invalid_vendor));
                }
            }

            if (priority.equals("") && mApplication.WorkOrderSetup().getPriorityRequired()) {
                throw new Exception(getResources().getString(R.string.required_priority));
            }

            // Category-only mode rejects an empty category. Both mode rejects an empty category or
            // an empty subcategory. Other settings skip both checks.
            if (category.equals("") && mApplication.WorkOrderSetup().getCategoryRequired() ==
                    Common.RequiredCategorySubCategoryEnum.CategoryOnly.index()) {
                throw new Exception(getResources().getString(R.string.required_category));
            }

            if ((category.equals("") || subCategory.equals("")) && mApplication.WorkOrderSetup().getCategoryRequired() ==
                    Common.RequiredCategorySubCategoryEnum.Both.index()) {
                throw new Exception(getResources().getString(R.string.required_catsubcat));
            }

            if (briefDesc.equals("") && mApplication.WorkOrderSetup().getBriefDescRequired()) {
                throw new Exception(getResources().getString(R.string.required_brief_desc));
            }

            if (problemDesc.equals("") && mApplication.WorkOrderSetup().getProblemDescRequired()) {
                throw new Exception(getResources().getString(R.string.required_problem_desc));
            }

            if (accessNotes.equals("") && mApplication.WorkOrderSetup().getAccessNotesRequired()) {
                throw new Exception(getResources().getString(R.string.required_access_notes));
            }

            // Verify that every required user-defined field has a value.
            if (mUserDefinedList != null && mUserDefinedList.size() == 7) {
                for (int i = 0; i < 7; i++) {
                    if (mUserDefinedList.get(i).getIsRequired()) {
                        if (mUserDefinedValues.get(i).getText().toString().trim().equals("")) {
                            // The message is formatted with the field's configured label so the
                            // user can see which of the seven fields is empty.
                            throw new Exception(getResources().getString(R.string.user_defined_required, mUserDefinedList.get(i).getLabel()));
                        }
                    }
                }
            }

            // These checks apply only when the chosen status is exactly "Work Completed", with
            // case counting.
            if (status.equals("Work Completed")) {
                if (techNotes.equals("") && mApplication.WorkOrderSetup().getTechNotesRequired()) {
                    throw new Exception(getResources().getString(R.string.required_technotes));
                }

                // When labor time is required, every time log must have both an actual start and
                // an actual finish. An order with no time logs passes. Example: one log with a
                // start but no finish fails.
                if (mApplication.WorkOrderSetup().getLaborTimeRequired()) {
                    boolean isTimeOK = true;
                    ArrayList<TimeLog> timeLogs = mWorkOrder.getWorkOrderLabor().getTimeLogs();
                    if (timeLogs != null && timeLogs.size() > 0) {
                        for (TimeLog tl : timeLogs) {
                            if (tl.getActualStartDateToDisplay().equals("") || tl.getActualFinishDateToDisplay().equals("")) {
                                isTimeOK = false;
                                break;
                            }
                        }
                    }

                    if (!isTimeOK) {
                        throw new Exception(getResources().getString(R.string.required_labor));
                    }
                }

                // Image and signature rules come from the chosen category. A saved order is read
                // again by id to check its stored attachments and signature. An unsaved order has
                // none, so any such requirement fails. When both are missing, one combined message
                // is shown.
                if (!Common.isEmpty(category)) {
                    Category categoryEntity = Category.getCategoryByCode(getActivity().getApplicationContext(), category);

                    boolean isSignatureOK = true;
                    boolean isImageOK = true;
                    if (mWorkOrder.getId() > 0) {
                        WorkOrder workOrder = WorkOrder.getWorkOrder(getActivity(), mWorkOrder.getId());

                        if (categoryEntity != null && categoryEntity.getImageRequired()) {
                            if (workOrder.getImageAttachments() == null || workOrder.getImageAttachments().isEmpty()) {
                                isImageOK = false;
                            }
                        }

                        if (categoryEntity != null && categoryEntity.getSignatureRequired()) {
                            if (workOrder.getWorkOrderSignature() == null) {
                                isSignatureOK = false;
                            }
                        }
                    } else {
                        if (categoryEntity != null && categoryEntity.getImageRequired()) {
                            isImageOK = false;
                        }

                        if (categoryEntity != null && categoryEntity.getSignatureRequired()) {
                            isSignatureOK = false;
                        }
                    }

                    if (!isImageOK && !isSignatureOK) {
                        throw new Exception(getResources().getString(R.string.img_and_sig_required));
                    } else if (!isSignatureOK) {
                        throw new Exception(getResources().getString(R.string.sign_required));
                    } else if (!isImageOK) {
                        throw new Exception(getResources().getString(R.string.img_required));
                    }
                }
            }

            // When the chosen status is configured as reason-required, an empty reason is
            // rejected, and the message names the status.
            com.evremex.maintenance.dataclasses.setup.Status statusObj = mApplication.WorkOrderSetup().getStatus(status);
            if (statusObj != null) {
                if (statusObj.getReasonRequired() && reason.equals("")) {
                    throw new Exception(getResources().getString(R.string.required_reason, statusObj.getStatus()));
                }
            }

            // An empty email is allowed. A non-empty one must match the platform's email address
            // pattern.
            if (!callerEmail.equals("") && !Patterns.EMAIL_ADDRESS.matcher(callerEmail).matches()) {
                throw new Exception(getResources().getString(R.string.invalid_email));
            }

            // Each field is copied into its "New" slot when a New value already exists, even one
            // set back to the original, or when the entered text differs from the displayed value.
            // Example: displayed "Smith", entered "Smith" with no New yields no change. Entered
            // "Jones" sets New to "Jones".
            if (info.getTemplateNew() != null || !info.getTemplateToDisplay().equals(template)) {
                info.setTemplateNew(template);
            }

            if (info.getPropertyCodeNew() != null || !info.getPropertyCodeToDisplay().equals(property)) {
                info.setPropertyCodeNew(property);
            }

            if (info.getBuildingNew() != null || !info.getBuildingToDisplay().equals(building)) {
                info.setBuildingNew(building);
            }

            if (info.getUnitNew() != null || !info.getUnitToDisplay().equals(unit)) {
                info.setUnitNew(unit);
            }

            if (info.getAssetNew() != null || !info.getAssetToDisplay().equals(asset)) {
                info.setAssetNew(asset);
            }

            if (info.getTenantNew() != null || !info.getTenantToDisplay().equals(tenant)) {
                info.setTenantNew(tenant);
            }

            if (info.getVendorNew() != null || !info.getVendorToDisplay().equals(vendor)) {
                info.setVendorNew(vendor);
            }

            if (info.getPriorityNew() != null || !info.getPriorityToDisplay().equals(priority)) {
                info.setPriorityNew(priority);
            }

            if (info.getContactNew() != null || !info.getContactToDisplay().equals(callerName)) {
                info.setContactNew(callerName);
            }

            if (info.getContactInfoNew() != null || !info.getContactInfoToDisplay().equals(callerPhone)) {
                info.setContactInfoNew(callerPhone);
            }

            if (info.getContactEmailNew() != null || !info.getContactEmailToDisplay().equals(callerEmail)) {
                info.setContactEmailNew(callerEmail);
            }

            if (info.getBriefDescNew() != null || !info.getBriefDescToDisplay().equals(briefDesc)) {
                info.setBriefDescNew(briefDesc);
            }

            if (info.getProblemDescNew() != null || !info.getProblemDescToDisplay().equals(problemDesc)) {
                info.setProblemDescNew(problemDesc);
            }

            if (info.getOKToEnterNew() != null || !info.getOKToEnterToDisplay().equals(OKToEnter)) {
                info.setOKToEnterNew(OKToEnter);
            }

            if (info.getAccessNotesNew() != null || !info.getAccessNotesToDisplay().equals(accessNotes)) {
                info.setAccessNotesNew(accessNotes);
            }

            if (info.getCategoryNew() != null || !info.getCategoryToDisplay().equals(category)) {
                info.setCategoryNew(category);
            }

            if (info.getSubCategoryNew() != null || !info.getSubCategoryToDisplay().equals(subCategory)) {
                info.setSubCategoryNew(subCategory);
            }

            // Only when an existing status changes: the current time is formatted in UTC to the
            // minute, then parsed back with a formatter in the default zone. The resulting Date
            // holds the UTC clock reading. Example: 14:05 UTC becomes a Date reading 2:05 PM
            // local.
            if (info.getStatusToDisplay() != null && !info.getStatusToDisplay().equals("")) {
                if (!info.getStatusToDisplay().equals(status)) {
                    SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy h:mm aa", Locale.US);
                    df2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String timestamp = df2.format(new Date());
                    info.setGMTStatus(new SimpleDateFormat("MM/dd/yyyy h:mm aa", Locale.US).parse(timestamp));
                }
            }

            // A status change is also flagged for the status log whenever advanced status
            // restriction is on.
            if (info.getStatusNew() != null || !info.getStatusToDisplay().equals(status)) {
                info.setStatusNew(status);
                info.setLogStatusChange(mApplication.WorkOrderSetup().getUseAdvancedStatusRestrictionSetup());
            }

            if (mApplication.WorkOrderSetup().getReasonEnabled()) {
                if (info.getReasonNew() != null || !info.getReasonToDisplay().equals(reason)) {
                    info.setReasonNew(reason);
                }
            }


            if (info.getTenantResponsibleNew() != null || !info.getTenantResponsibleToDisplay().equals(tenantResponsible)) {
                info.setTenantResponsibleNew(tenantResponsible);
            }

            if (info.getTechnicianNotesNew() != null || !info.getTechnicianNotesToDisplay().equals(techNotes)) {
                info.setTechnicianNotesNew(techNotes);
            }

            // All seven user-defined values are compared whatever the size of the setup list.
            // Hidden rows still hold their loaded text, so they report no change.
            for (int i = 0; i < 7; i++) {
                String userDefinedValue = mUserDefinedValues.get(i).getText().toString().trim();

                if (info.getUserDefinedNew(i) != null || !info.getUserDefinedToDisplay(i).equals(userDefinedValue)) {
                    info.setUserDefinedNew(i, mUserDefinedValues.get(i).getText().toString().trim());
                }
            }

            // Set all the SyncResultMessage objects from syncMsgs as "edited", so we can continue
            // to show the field highlights.
            Iterator<SyncResultMessage> syncMsgs = info.getSyncResultMessages().iterator();
            while (syncMsgs.hasNext()) {
                SyncResultMessage srm = syncMsgs.next();
                srm.setIsEdited("Yes");
            }

            // write() assigns an id to a new order. When the id goes from 0 to positive, the
            // application's cached work order list is cleared.
            long origId = mWorkOrder.getId();
            mWorkOrder.setSyncStatus("Queued");
            mWorkOrder.write(getActivity().getApplicationContext());
            if(origId == 0 && mWorkOrder.getId() > 0){
                Global global = (Global) getActivity().getApplication();
                global.clearWOListCache();
            }

            // The listener is told the current id after the write.
            if (mOnSaveDialogFragmentListener != null) {
                mOnSaveDialogFragmentListener.saveDialogFragment(mWorkOrder.getId());
            }

            // If all checks are okay, dismiss the fragment.
            dismiss();
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
            alertDialog.show();
        }
    }

    /**
     * Orders that already have a work order code get the edit menu. New orders get the new-order
     * menu. Both route their clicks through onMenuItemClick.
     */
    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        if (mWorkOrder.getWorkOrderCode() > 0) {
            inflater.inflate(R.menu.woinfo_edit_popup, popup.getMenu());
        } else {
            inflater.inflate(R.menu.woinfo_new_popup, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Scanning needs a connection for the tag lookup that follows. When Play services are
     * available, the in-app capture activity runs with autofocus. Otherwise the external scanner's
     * intent is used. If no activity handles it, the user is offered a link to install the
     * scanner.
     */
    private void doScan() {
        if (!mApplication.isConnectedToInternet()) {
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection));
            alertDialog.show();
        } else {
            try {
                boolean isGFAvailable = Common.isPlayServicesAvailable(getActivity());
                if (isGFAvailable) {
                    Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                    intent.putExtra("AutoFocus", true);
                    startActivityForResult(intent, SCAN_CODE);
                } else {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setPackage("com.google.zxing.client.android");
                    startActivityForResult(intent, SCAN_CODE_APP);
                }
            } catch (ActivityNotFoundException e) {
                AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                ad.setTitle(getResources().getString(R.string.bs));
                ad.setMessage(getResources().getString(R.string.bs_prompt));
                ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                        startActivity(intent);
                    }
                });
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                ad.show();
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                alertDialog.show();
            }
        }
    }

    /**
     * Loads a template for version 3.2 or higher. A single-select filter dialog lists the template
     * codes. Picking the template already shown does nothing. Picking another one starts
     * loadTemplateTask if a connection is available.
     */
    private void doLoad() {
        SecurePreferences prefs = new SecurePreferences(getActivity());

        String versionStr = prefs.getString("WebserviceVersion", "");
        WebserviceVersion version = new WebserviceVersion(versionStr);
        if (version.getMajor() > 3 || (version.getMajor() == 3 && version.getMinor() >= 2)) {

            try {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                FilterLookupDialogFragment dialogFragment;

                dialogFragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.template_no_col));
                dialogFragment.setIsMultiSelect(false);
                dialogFragment.setAdapter(new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mTemplateList));
                dialogFragment.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                    @Override
                    public void selectLookupListItem(String item) {
                        if (!mTemplate.getText().toString().trim().equals(item)) {
                            if (!mApplication.isConnectedToInternet()) {
                                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection));
                                alertDialog.show();
                            } else {
                                loadTemplateTask task = new loadTemplateTask(item);
                                task.execute();
                            }
                        }
                    }
                });

                dialogFragment.show(ft, "filter_lookup");
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                alertDialog.show();
            }
        } else {
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
            alertDialog.show();
        }
    }


    /**
     * Shows the tenant lookup from the cache when the cache was fetched for the same property and
     * unit. Otherwise it starts getTenantsTask, which stores the list and calls this method again
     * so the cached branch opens the dialog. Example: changing the unit from "1A" to "1B" triggers
     * a new fetch.
     */
    private void doTenantLookup() {
        SecurePreferences prefs = new SecurePreferences(getActivity());
        String versionStr = prefs.getString("WebserviceVersion", "");
        WebserviceVersion version = new WebserviceVersion(versionStr);

        if (version.getMajor() > 4 || (version.getMajor() == 4 && version.getMinor() >= 3)) {
            try {
                String selectedPropertyCode = mProperty.getText().toString().trim();
                String selectedUnitCode = mUnit.getText().toString().trim();

                if (mTenantList != null && selectedPropertyCode.equals(mTenantPropertyCode) &&
                        selectedUnitCode.equals(mTenantUnitCode)){
                    ArrayList<String> selected = new ArrayList<String>();

                    if (!mTenant.getText().toString().trim().equals("")) {
                        selected.add(mTenant.getText().toString().trim());
                    }

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    LookupDialogFragment dialogFragment;

                    dialogFragment = LookupDialogFragment.newInstance(R.string.bill_to);
                    dialogFragment.setIsMultiSelect(false);
                    // Clearing is allowed, so the listener receives null and empties the tenant
                    // field.
                    dialogFragment.setAllowClear(true);

                    LookupAdapter<TenantLookup> adapter = new LookupAdapter<TenantLookup>(getActivity(), mTenantList, LookupAdapter.ValueType.Two, false);
                    if (selected.size() > 0) {
                        adapter.setPreselected(selected);
                    }

                    dialogFragment.setAdapter(adapter);
                    dialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                        @Override
                        public void selectItem(BaseLookupItem item) {
                            if (item != null) {
                                mTenant.setText(item.getCode());
                            }  else {
                                mTenant.setText("");
                            }
                        }
                    });

                    dialogFragment.show(ft, "lookup");
                } else {
                    if (!mApplication.isConnectedToInternet()) {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection));
                        alertDialog.show();
                    } else {
                        getTenantsTask task = new getTenantsTask(selectedPropertyCode, selectedUnitCode);
                        task.execute();
                    }
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                alertDialog.show();
            }
        } else {
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
            alertDialog.show();
        }
    }

    /**
     * Opens a single-select lookup titled with the field's label for the user-defined row at
     * index, for version 4.3 or higher. A null or empty list shows nothing. Choosing an item
     * writes its code into that row's value box, and clearing empties it.
     */
    private void doUserDefinedLookup(ArrayList<UserDefinedLookup> lookupList, final int index) {
        SecurePreferences prefs = new SecurePreferences(getActivity());
        String versionStr = prefs.getString("WebserviceVersion", "");
        WebserviceVersion version = new WebserviceVersion(versionStr);

        if (version.getMajor() > 4 || (version.getMajor() == 4 && version.getMinor() >= 3)) {
            try {
                if (lookupList != null) {
                    if (lookupList.size() > 0) {
                        ArrayList<String> selected = new ArrayList<String>();

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        LookupDialogFragment dialogFragment;

                        String title = mUserDefinedList.get(index).getLabel();

                        dialogFragment = LookupDialogFragment.newInstance(title);
                        dialogFragment.setIsMultiSelect(false);
                        dialogFragment.setAllowClear(true);

                        LookupAdapter<UserDefinedLookup> adapter = new LookupAdapter<UserDefinedLookup>(getActivity(), lookupList, LookupAdapter.ValueType.One, false);

                        if (selected.size() > 0) {
                            adapter.setPreselected(selected);
                        }

                        dialogFragment.setAdapter(adapter);
                        dialogFragment.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                            @Override
                            public void selectItem(BaseLookupItem item) {
                                if (item != null) {
                                    mUserDefinedValues.get(index).setText(item.getCode());
                                } else {
                                    mUserDefinedValues.get(index).setText("");
                                }
                            }
                        });

                        dialogFragment.show(ft, "lookup");
                    }
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
                alertDialog.show();
            }
        } else {
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_editfield));
            alertDialog.show();
        }
    }

    // endregion

    // region Threads

    private class GetUserDefinedAsyncTask extends AsyncTask<Void, String, String> {
        /**
         * Fetches the list for one user-defined field while a non-cancelable progress dialog is
         * shown. An empty error string means success, and the fetched list then goes to
         * doUserDefinedLookup for the same index.
         */
        private final ProgressDialog mPD;
        private WorkOrderUserDefinedWS mWS;
        private int mIndex;

        public GetUserDefinedAsyncTask(int index) {
            mPD = new ProgressDialog(getActivity());
            mIndex = index;
        }

        @Override
        protected void onPreExecute() {
            mPD.setMessage(getResources().getString(R.string.retrieving_user_defined));
            mPD.setCancelable(false);
            mPD.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorStr = "";
            try {
                mWS = new WorkOrderUserDefinedWS(getActivity(), mIndex);

                mWS.sendWebServiceQuery();
                errorStr = mWS.getErrorMessage();
            } catch (Exception exception) {
                // An exception message is replaced by toString() when null, so a failure always
                // yields a non-empty error string and onPostExecute never treats it as success.
                errorStr = exception.getMessage() != null ? exception.getMessage() : exception.toString();
            } finally {
                if (mPD.isShowing()) {
                    mPD.dismiss();
                }
            }

            return errorStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.equals("")) {
                if (mWS.getUserDefinedLookupList() != null) {
                    doUserDefinedLookup(mWS.getUserDefinedLookupList(), mIndex);
                }
            } else {
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result);
                alertDialog.show();
            }
        }
    }

    /**
     * Fetches tenants for a property and unit. The constructor writes the fragment's cache key and
     * clears the cached list, so a failed fetch leaves no list from a different location for
     * doTenantLookup to reuse.
     */
    private class getTenantsTask extends AsyncTask<Void, String, String> {
        private final ProgressDialog mPD;
        private WorkOrderTenantWS mWS;

        public getTenantsTask(String propertyCode, String unitCode) {
            mPD = new ProgressDialog(getActivity());
            mTenantPropertyCode = propertyCode;
            mTenantUnitCode = unitCode;
            mTenantList = null;
        }

        @Override
        protected void onPreExecute() {
            mPD.setMessage(getResources().getString(R.string.retrieving_tenants));
            mPD.setCancelable(false);
            mPD.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorStr = "";
            try {
                mWS = new WorkOrderTenantWS(getActivity(), mTenantPropertyCode, mTenantUnitCode);

                mWS.sendWebServiceQuery();
                errorStr = mWS.getErrorMessage();
            } catch (Exception exception) {
                errorStr = exception.getMessage() != null ? exception.getMessage() : exception.toString();
            } finally {
                if (mPD.isShowing()) {
                    mPD.dismiss();
                }
            }

            return errorStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.equals("")) {
                // The fetched list is stored before doTenantLookup is called again. Since the
                // codes recorded by the constructor now match, that call opens the lookup instead
                // of fetching again.
                mTenantList = mWS.getTenants();
                if (mTenantList != null) {
                    doTenantLookup();
                }
            } else {
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result);
                alertDialog.show();
            }
        }
    }

    /**
     * Fetches a template as a work order and merges it into the editor. Only the non-empty
     * template fields replace what is shown, and the template's materials and time logs are
     * appended to the order being edited.
     */
    private class loadTemplateTask extends AsyncTask<Void, String, String> {
        private final ProgressDialog mPD;
        private WorkOrderTemplateWS mWS;
        private String mTemplateCode;

        public loadTemplateTask(String template) {
            mPD = new ProgressDialog(getActivity());
            mTemplateCode = template;
        }

        @Override
        protected void onPreExecute() {
            mPD.setMessage(getResources().getString(R.string.loading_template));
            mPD.setCancelable(false);
            mPD.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorStr = "";
            try {
                mWS = new WorkOrderTemplateWS(getActivity(), mTemplateCode);

                mWS.sendWebServiceQuery();
                errorStr = mWS.getErrorMessage();
            } catch (Exception exception) {
                errorStr = exception.getMessage() != null ? exception.getMessage() : exception.toString();
            } finally {
                if (mPD.isShowing()) {
                    mPD.dismiss();
                }
            }

            return errorStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null || result.equals("")) {
                if (mWS.getWorkOrder() == null) {
                    AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.failed_loading_template));
                    alertDialog.show();
                } else {
                    // The template code is recorded before the fields are merged. Empty template
                    // fields leave the user's current values in place.
                    mTemplate.setText(mTemplateCode);

                    WorkOrder wo = mWS.getWorkOrder();
                    if (!wo.getWorkOrderInformation().getPropertyCodeToDisplay().equals("")) {
                        mProperty.setText(wo.getWorkOrderInformation().getPropertyCodeToDisplay());
                    }

                    if (!wo.getWorkOrderInformation().getAssetToDisplay().equals("")) {
                        mAsset.setText(wo.getWorkOrderInformation().getAssetToDisplay());
                    }

                    // The subcategory list is rebuilt at once for the template's category, so the
                    // template's subcategory can be selected straight away. Setting
                    // mInitSubcatFromTemplate makes the category listener's later callback keep
                    // that choice instead of leaving it blank.
                    if (!wo.getWorkOrderInformation().getCategoryToDisplay().equals("")) {
                        mCategory.setSelection(mCategoryList.indexOf(wo.getWorkOrderInformation().getCategoryToDisplay()));
                        mSubcategory.setSelection(0);
                        mCurrentSubcategoryList = new ArrayList<String>();
                        mCurrentSubcategoryList.add("");
                        if (mCategory.getSelectedItem().toString().equals("")) {
                            mSubcategory.setEnabled(false);
                            mSubcategory.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentSubcategoryList));
                        } else {
                            mSubcategory.setEnabled(true);
                            mCurrentSubcategoryList.addAll(mSubCategoryByCategoryHash.get(mCategory.getSelectedItem().toString()));
                            mSubcategory.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, mCurrentSubcategoryList));
                        }
                    }

                    if (!wo.getWorkOrderInformation().getSubCategoryToDisplay().equals("")) {
                        mSubcategory.setSelection(mCurrentSubcategoryList.indexOf(wo.getWorkOrderInformation().getSubCategoryToDisplay()));
                        mInitSubcatFromTemplate = true;
                    }

                    // The template priority is selected without the bypass flag, so the priority
                    // listener treats it like a user choice. Storing the new position as the
                    // original means a cancelled reason prompt keeps the template priority.
                    if (!wo.getWorkOrderInformation().getPriorityToDisplay().equals("")) {
                        mPriority.setSelection(mPriorityList.indexOf(wo.getWorkOrderInformation().getPriorityToDisplay()));
                        mPriorityOriginal = mPriority.getSelectedItemPosition();
                    }

                    if (!wo.getWorkOrderInformation().getBriefDescToDisplay().equals("")) {
                        mBriefDesc.setText(wo.getWorkOrderInformation().getBriefDescToDisplay());
                    }

                    if (!wo.getWorkOrderInformation().getProblemDescToDisplay().equals("")) {
                        mProblemDesc.setText(wo.getWorkOrderInformation().getProblemDescToDisplay());
                    }

                    // Appended materials get negative detail ids based on the list's size at the
                    // moment of adding. Example: with 2 existing items, the first added gets -3
                    // and the next -4, so each one differs from the others.
                    if (wo.getWorkOrderMaterial().getItems().size() > 0) {
                        for (Item woMaterial : wo.getWorkOrderMaterial().getItems()) {
                            woMaterial.setWODetailId(-1 - mWorkOrder.getWorkOrderMaterial().getItems().size());
                            mWorkOrder.getWorkOrderMaterial().getItems().add(woMaterial);
                        }
                    }

                    if (wo.getWorkOrderLabor().getTimeLogs().size() > 0) {
                        for (TimeLog timeLog : wo.getWorkOrderLabor().getTimeLogs()) {
                            // Time logs follow the same pattern with long ids. Example: 0 existing
                            // logs give -1, then -2.
                            timeLog.setWODetailId(-1L - mWorkOrder.getWorkOrderLabor().getTimeLogs().size());
                            mWorkOrder.getWorkOrderLabor().getTimeLogs().add(timeLog);
                        }
                    }
                }
            } else {
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result);
                alertDialog.show();
            }
        }
    }

    /**
     * Looks up an asset by its scanned tag through AssetUtility, behind a non-cancelable progress
     * dialog. An error shows its message. No match shows a message naming the tag. A match puts
     * the asset's code into the asset field.
     */
    private class getAssetByTagTask extends AsyncTask<Void, String, String> {
        private final ProgressDialog mPD;
        private String mTag;
        private Asset _asset;

        public getAssetByTagTask(String tag) {
            mPD = new ProgressDialog(getActivity());
            mTag = tag;
        }

        @Override
        protected void onPreExecute() {
            mPD.setMessage(getResources().getString(R.string.getting_asset));
            mPD.setCancelable(false);
            mPD.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorStr = "";
            try {
                _asset = AssetUtility.getAsset(getActivity(), mTag, AssetUtility.AssetLookupColumn.Tag);
            } catch (Exception exception) {
                // An exception with a null message leaves the error null, so onPostExecute goes on
                // to the branch where no asset was found.
                errorStr = exception.getMessage();
            } finally {
                if (mPD.isShowing()) {
                    mPD.dismiss();
                }
            }

            return errorStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.equals("")) {
                AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result);
                alertDialog.show();
            } else {
                if (_asset == null) {
                    AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_asset, mTag));
                    alertDialog.show();
                } else {
                    if (mAsset != null) {
                        mAsset.setText(_asset.getCode());
                    }
                }
            }
        }
    }

    // endregion
}
