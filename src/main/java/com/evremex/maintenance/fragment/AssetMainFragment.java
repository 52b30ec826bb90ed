/*
 * Shows one asset's details in a pane and lets the user edit its meter count, map location and
 * tag, open its attachments, queue an inventory transfer and start a new work order. The asset row
 * is read into mAsset by id and mapped onto views that are looked up once in onActivityCreated;
 * each edit writes mAsset back, then refreshes the sibling asset list and re-reads the asset. A
 * tab radio group switches the lower pane between maintenance history, attachments and attributes.
 * History and attachment downloads run in AsyncTasks that hand their results back to the UI
 * thread. The stored web service version decides which rows, tabs and actions appear.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.AssetAttachmentAdapter;
import com.evremex.maintenance.adapter.AssetInfoAdapter;
import com.evremex.maintenance.adapter.MaintenanceHistoryListAdapter;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.AssetAttachment;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.dataclasses.inventory.TrackingInfo;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.loader.AssetLoader;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.webservice.WorkOrderAttachmentDLWS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the checked-change listener of its own tab radio group, so onCheckedChanged runs
 * whenever the history, attachments or attributes tab is selected.
 */
public class AssetMainFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult: the two scan codes
     * fill the open tag dialog, and the PDF and JPG codes delete the matching temporary copy once
     * the viewer returns.
     */
    private static final int SCAN_CODE = 1;
    private static final int PDF_CODE = 2;
    private static final int JPG_CODE = 3;
	private static final int SCAN_CODE_APP = 4;

    /**
     * Permission request codes go to onRequestPermissionsResult, a separate channel from activity
     * results, so sharing the value 1 with SCAN_CODE does not mix the two up.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;
    private static final int STORAGE_PERMISSIONS_REQUEST = 2;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String SAVED_STATE_ASSET_ID = "AssetId";
    private static final String SAVED_STATE_TAG_DIALOG_STARTED = "StartNewTag";

    public static final String LOG_TAG = "AssetMainFragment";
    public static final String TAG = "asset_main";

    private Global mGlobal;

    private TextView mAssetHeader;
    private TextView mAssetDesc;
    private TextView mLocation;
    private TextView mProperty;
    private TextView mUnit;
    private LinearLayout mMeterCountContainer;
    private TextView mMeterCount;
    private LinearLayout mDateAsOfContainer;
    private TextView mDateAsOf;
    private ListView mInfoList;
    private ListView mDetailsList;
    private ImageButton mLocationBtn;
    private ImageButton mNewMeterCountBtn;
    private Button mErrorBtn;
    private Button mNewWO;
    private Button mTransferBtn;
    private RadioGroup mRadioGroup;
    private RadioButton mHistoryBtn;
    private RadioButton mAttachmentsBtn;
    private RadioButton mAttributesBtn;
    private TextView mDetailsTitle;
    private Button mRefreshHistoryBtn;
    private LinearLayout mDetailsListHeader;
    private LinearLayout mLayoutDetailsList;
    private ScrollView mAssetAttributes;
    private AlertDialog mNewTagDialog;

    private ProgressBar mMaintHistoryPB;
    private AssetInfoAdapter mInfoAdapter;
    /**
     * Row id of the shown asset. It is 0 until the arguments or setAssetId supply one, and the
     * history and attachment count queries filter on it.
     */
    private long mAssetId;
    /**
     * Id of the attachment row tapped last. doAttachmentClick reads it, so a retry after a storage
     * permission grant opens the same attachment.
     */
    private long mLastAttachmentId;
    /**
     * Reloaded from the database by every initializeValues call. It is null when no asset row
     * matches mAssetId.
     */
    private Asset mAsset;
    private MaintenanceHistoryListAdapter mMaintHistoryAdapter;
    private AssetAttachmentAdapter mAttachmentAdapter;
    /**
     * Parsed from the "WebserviceVersion" preference. Its major and minor parts gate the location
     * row, tracking rows, tabs, transfer and scan features.
     */
    private WebserviceVersion mWSVersion;
    private DecimalFormat mDecFormat;
    private DecimalFormat mDegreeFormat;
    private DateFormat mLocalDF;
    /**
     * Fixed-name copies handed to an external viewer. They are kept as fields so onActivityResult
     * can delete them when the viewer returns.
     */
    private File mTempPDFFile;
    private File mTempJPGFile;
    /**
     * Lookup lists for the transfer dialog, built together on first use in doTransfer and reused
     * after that.
     */
    private Hashtable<String, ItemType> mItemTypeHash;
    private ArrayList<String> mInventoryLocationCodeList;

    /**
     * Leaves mAssetId at 0, so the caller must supply an id through setAssetId before the views
     * are filled in.
     */
    public static AssetMainFragment newInstance() {
        return new AssetMainFragment();
    }

    /**
     * Puts the id under "id", which onActivityCreated reads with a default of 0.
     */
    public static AssetMainFragment newInstance(long assetId) {
        AssetMainFragment f = new AssetMainFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", assetId);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application object used for the connectivity check and the work order setup lists.
        mGlobal = ((Global) getActivity().getApplication());
        // Locale date format used to display the meter "as of" dates.
        mLocalDF = Common.LocaleDateFormat(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.asset_main, null);
    }

    /**
     * Views are looked up after the fragment's view is attached. Lookups through the activity and
     * through getView find the same views only from this point on, and only while no other asset
     * pane is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            mAssetHeader = (TextView) getActivity().findViewById(R.id.tvAssetHeader);
            mAssetDesc = (TextView) getActivity().findViewById(R.id.tvAssetDesc);
            mLocation = (TextView) getActivity().findViewById(R.id.tvAssetLocation);
            mErrorBtn = (Button) getActivity().findViewById(R.id.btnError);
            mTransferBtn = (Button) getActivity().findViewById(R.id.btnTransfer);
            mNewWO = (Button) getActivity().findViewById(R.id.btnNewWO);
            mLocationBtn = (ImageButton) getActivity().findViewById(R.id.btnChangeLocation);
            mNewMeterCountBtn = (ImageButton) getActivity().findViewById(R.id.btnEditMeterCount);
            mProperty = (TextView) getActivity().findViewById(R.id.tvProperty);
            mUnit = (TextView) getActivity().findViewById(R.id.tvUnit);
            mMeterCountContainer = (LinearLayout) getActivity().findViewById(R.id.llMeterCountContainer);
            mMeterCount = (TextView) getActivity().findViewById(R.id.tvMeterCount);
            mDateAsOfContainer = (LinearLayout) getActivity().findViewById(R.id.llDateAsOfContainer);
            mDateAsOf = (TextView) getActivity().findViewById(R.id.tvDateAsOf);
            mInfoList = (ListView) getActivity().findViewById(R.id.lvAssetInfo);
            mRadioGroup = (android.widget.RadioGroup) getView().findViewById(R.id.radioGroup);
            mHistoryBtn = (RadioButton) getView().findViewById(R.id.historyBtn);
            mAttachmentsBtn = (RadioButton) getView().findViewById(R.id.attachmentsBtn);
            mAttributesBtn = (RadioButton) this.getView().findViewById(R.id.attributesBtn);
            mDetailsTitle = (TextView) getView().findViewById(R.id.tvFileName);
            mRefreshHistoryBtn = (Button) getActivity().findViewById(R.id.refreshHistoryBtn);
            mMaintHistoryPB = (ProgressBar) getActivity().findViewById(R.id.pbMaintHistory);
            mDetailsList = (ListView) getActivity().findViewById(R.id.lvDetailsList);
            mDetailsListHeader = (LinearLayout) getActivity().findViewById(R.id.llDetailsListHeader);
            mLayoutDetailsList = (LinearLayout) getActivity().findViewById(R.id.llDetailsList);
            mAssetAttributes = (ScrollView) getActivity().findViewById(R.id.svAssetAttributes);

            // The argument id comes first; a positive id from saved state below replaces it, so a
            // recreated pane keeps the asset it last showed.
            Bundle bundle = getArguments();
            if (bundle != null) {
                mAssetId = bundle.getLong("id", 0L);
            }

            boolean startNewTagDialog = false;
            if (savedInstanceState != null) {
                long savedId = savedInstanceState.getLong(SAVED_STATE_ASSET_ID, 0L);
                if (savedId > 0) {
                    mAssetId = savedId;
                }
                // Records whether the tag dialog was open at save time, so the dialog can be
                // rebuilt at the end of this method.
                startNewTagDialog = savedInstanceState.getBoolean(SAVED_STATE_TAG_DIALOG_STARTED, false);
            }

            // Shows the asset's stored error text. The button is made visible only when that text
            // is non-empty, in initializeValues.
            mErrorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAsset != null)
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), mAsset.getErrorMessage()).show();
                }
            });

            mRefreshHistoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Refresh load type makes the task fetch history over the network instead
                    // of reading the local copy.
                    new MaintenanceHistoryListAsyncTask(AssetLoader.LoadType.Refresh.toString()).execute();
                }
            });

            mLocationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToAssetLocation();
                }
            });

            // Builds a fresh meter count dialog on each tap. Cancel does nothing beyond the
            // dialog's own dismissal.
            mNewMeterCountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
                    AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

                    builder.setTitle(getResources().getString(R.string.new_meter));
                    LayoutInflater inflater = LayoutInflater.from(themedContext);
                    builder.setView(inflater.inflate(R.layout.meter_count_dialog, null));
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Revert clears the pending count and date. Because initializeValues picks the
                    // new count only when a new date exists, the display falls back to the current
                    // count.
                    builder.setNeutralButton(R.string.revert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                mAsset.setNewDateAsOf(null);
                                mAsset.setNewMeterCount(0);
                                mAsset.setErrorMessage(null);
                                mAsset.write(getActivity());

                                updateAssetList();

                                initializeValues();
                            } catch (Exception e) {
                                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                            }
                        }
                    });
                    builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Parses the trimmed text, so " 1250 " gives 1250, while "12.5" or
                                // an empty field throws NumberFormatException and nothing is
                                // saved.
                                int meterCount = Integer.parseInt(((EditText) ((Dialog) dialog).findViewById(R.id.etMeterCount)).getText().toString().trim());

                                mAsset.setNewMeterCount(meterCount);

                                //use today's date for new meter count
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
                                // The GMT calendar only changes the field view, not the instant,
                                // so getTime returns the current moment.
                                mAsset.setNewDateAsOf(cal.getTime());

                                mAsset.setErrorMessage(null);
                                mAsset.write(getActivity());

                                // The sibling list is refreshed before the pane re-reads the
                                // asset, so both show the written values.
                                updateAssetList();

                                initializeValues();
                            } catch (NumberFormatException nfe) {
                                // non-numeric input is ignored
                            } catch (Exception e) {
                                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                            }
                        }
                    });
                    final AlertDialog dialog = builder.create();

                    // An AlertDialog's content views exist only once it is shown, so focus is
                    // requested after show.
                    dialog.show();
                    ((EditText) dialog.findViewById(R.id.etMeterCount)).requestFocus();
                }
            });

            mTransferBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // doTransfer has its own catch; this outer one covers anything thrown
                        // before it.
                        doTransfer();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, AssetMainFragment.LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mNewWO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Hands the asset, property and unit codes back to the host activity as a
                        // result and closes it; the host is expected to open the work order
                        // screen. If mAsset is null, the NullPointerException is caught and shown
                        // as an alert.
                        Intent results = new Intent();
                        results.putExtra("StartWOMainActivity", true);
                        results.putExtra("asset", mAsset.getCode());
                        results.putExtra("property", mAsset.getPropertyCode());
                        results.putExtra("unit", mAsset.getUnitCode());
                        getActivity().setResult(Activity.RESULT_OK, results);
                        getActivity().finish();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, AssetMainFragment.LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            SecurePreferences prefs = new SecurePreferences(getActivity());
            // An empty default is used when no version was stored; every later feature check reads
            // this parsed object.
            String majMinBuild = prefs.getString("WebserviceVersion", "");
            mWSVersion = new WebserviceVersion(majMinBuild);

            // Altitude is shown with at most 2 fraction digits and degrees with at most 6, so
            // 12.3456789 prints as 12.345679 in the locale's number style.
            mDecFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mDecFormat.setMaximumFractionDigits(2);

            mDegreeFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            mDegreeFormat.setMaximumFractionDigits(6);

            // Order matters: initializeValues loads mAsset, which initializeAssetAttributes needs,
            // and the two count methods use only mAssetId.
            initializeHistory();
            initializeAttachments();
            initializeValues();
            initializeAssetAttributes();

            // Below major version 5 the attributes tab is hidden and attachments becomes the
            // rightmost tab, taking the right-end background.
            if (mWSVersion.getMajor() < 5) {
                mAttributesBtn.setVisibility(View.GONE);
                mAttachmentsBtn.setBackgroundResource(R.drawable.list_header_tab_right_selector);
            } else {
                mAttachmentsBtn.setBackgroundResource(R.drawable.list_header_tab_middle_selector);
                mAttributesBtn.setVisibility(View.VISIBLE);
            }

            // The listener is registered before the history tab is checked, so a change of
            // selection here runs onCheckedChanged and loads the history list.
            mRadioGroup.setOnCheckedChangeListener(this);
            mHistoryBtn.setChecked(true);
            // Below major version 4 the attachments tab is hidden too, leaving history as a lone
            // tab with the single-tab background. Otherwise the -1 pixel right margin pulls the
            // next tab one pixel left over history's edge.
            if (mWSVersion.getMajor() < 4) {
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                mHistoryBtn.setLayoutParams(lp);
                mHistoryBtn.setBackgroundResource(R.drawable.list_header_tab_selector);
                mAttachmentsBtn.setVisibility(View.GONE);
            } else {
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, -1, 0);
                mHistoryBtn.setLayoutParams(lp);
                mHistoryBtn.setBackgroundResource(R.drawable.list_header_tab_left_selector);
                mAttachmentsBtn.setVisibility(View.VISIBLE);
            }

            // Runs after initializeValues so the rebuilt tag dialog can read mAsset's tag.
            if (startNewTagDialog) {
                doNewTag();
            }
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated pane reloads the same asset even when it was set through setAssetId
        // rather than the arguments.
        outState.putLong(SAVED_STATE_ASSET_ID, mAssetId);
        // A non-null mNewTagDialog means the tag dialog is open. Every dismissal of that dialog
        // resets the field to null.
        if (mNewTagDialog != null) {
            outState.putBoolean(SAVED_STATE_TAG_DIALOG_STARTED, true);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted request retries the action that asked for it. A denial or cancellation does
        // nothing further.
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goToAssetLocation();
                }
                break;
            }
            case STORAGE_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doAttachmentClick();
                }
            }
        }
    }

    /**
     * Only stores the id; updateAssetFragment must be called afterwards to reload the views.
     */
    public void setAssetId(long assetId) {
        mAssetId = assetId;
    }

    /*
    Updates the asset, history, and attachments
     */
    public void updateAssetFragment() {
        initializeHistory();
        initializeAttachments();
        initializeValues();
        initializeAssetAttributes();

        // Returns the pane to the history tab after a reload.
        mHistoryBtn.setChecked(true);

        // Called directly because checking a radio button that is already checked does not fire
        // the listener, and the history list must still be reloaded for the new asset.
        updateListView();
    }

    /*
    Updates the asset listview
     */
    private void updateAssetList() {
        // Looks up the list fragment by its "asset_list" tag and does nothing when no fragment
        // carries that tag.
        AssetListFragment fragment = (AssetListFragment) getFragmentManager().findFragmentByTag("asset_list");
        if (fragment != null) {
            fragment.updateAssetList();
        }
    }

    private void initializeValues() {
        try {
            // Re-reads the asset each time, so values written just before this call show up here.
            mAsset = Asset.getAsset(getActivity(), mAssetId);

            if (mAsset != null) {
                mAssetHeader.setText(mAsset.getCode());
                mAssetDesc.setText(mAsset.getName());

                if (mWSVersion.getMajor() >= 3) {
                    // A zero latitude or longitude counts as no location, so the pending
                    // coordinates win only when both are non-zero. For example, pending (0, 5.1)
                    // with current (40.1, -3.2) shows the current pair.
                    if (mAsset.getNewLatitude() != 0.0f && mAsset.getNewLongitude() != 0.0f) {
                        String strLatitude = mDegreeFormat.format(mAsset.getNewLatitude());
                        String strLongitude = mDegreeFormat.format(mAsset.getNewLongitude());
                        String strAltitude = mDecFormat.format(mAsset.getNewAltitude());

                        mLocation.setText(getResources().getString(R.string.location_format, strLatitude, strLongitude, strAltitude));
                    } else if (mAsset.getCurrentLatitude() != 0.0f && mAsset.getCurrentLongitude() != 0.0f) {
                        String strLatitude = mDegreeFormat.format(mAsset.getCurrentLatitude());
                        String strLongitude = mDegreeFormat.format(mAsset.getCurrentLongitude());
                        String strAltitude = mDecFormat.format(mAsset.getCurrentAltitude());

                        mLocation.setText(getResources().getString(R.string.location_format, strLatitude, strLongitude, strAltitude));
                    } else {
                        mLocation.setText(getResources().getString(R.string.no_location));
                    }
                } else {
                    // Before major version 3 there are no coordinates, so the whole location row
                    // is hidden.
                    View assetLocationRow = getView().findViewById(R.id.location_row);
                    assetLocationRow.setVisibility(View.GONE);
                }

                mProperty.setText(mAsset.getPropertyCode());
                mUnit.setText(mAsset.getUnitCode());

                // Meter rows appear only for assets with a positive PPM item id. The pending count
                // is shown whenever a pending as-of date exists, and the stored count otherwise.
                if (mAsset.getPPMItemId() > 0L) {
                    if (mAsset.getNewDateAsOf() != null) {
                        mMeterCount.setText(Integer.toString(mAsset.getNewMeterCount()));

                        if (mAsset.getNewDateAsOf() != null) {
                            mDateAsOf.setText(mLocalDF.format(mAsset.getNewDateAsOf()));
                        } else {
                            mDateAsOf.setText("");
                        }
                    } else {
                        mMeterCount.setText(Integer.toString(mAsset.getCurrentMeterCount()));

                        if (mAsset.getDateAsOf() != null) {
                            mDateAsOf.setText(mLocalDF.format(mAsset.getDateAsOf()));
                        } else {
                            mDateAsOf.setText("");
                        }
                    }

                    mMeterCountContainer.setVisibility(View.VISIBLE);
                    mDateAsOfContainer.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the rows' space in the layout.
                    mMeterCountContainer.setVisibility(View.INVISIBLE);
                    mDateAsOfContainer.setVisibility(View.INVISIBLE);
                }

                // The error button shows only when there is non-empty error text; the writes in
                // the edit dialogs clear that text.
                if (mAsset.getErrorMessage() != null && !mAsset.getErrorMessage().equals("")) {
                    mErrorBtn.setVisibility(View.VISIBLE);
                } else {
                    mErrorBtn.setVisibility(View.INVISIBLE);
                }

                ArrayList<Info> listInfo = new ArrayList<Info>();

                // From version 3.2 on, four tracking rows go ahead of the asset's own info rows.
                // For example, 3.1 gives major 3 and minor 1, so these rows are left out.
                if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2)) {
                    //place the asset tracking info fields at top of list
                    Info info = new Info();
                    info.setName("Item Type");
                    info.setValue(mAsset.getItemType());
                    info.setType(0);
                    listInfo.add(info);

                    info = new Info();
                    info.setName("Inventory Location");
                    info.setValue(mAsset.getInventoryLocation());
                    info.setType(0);
                    listInfo.add(info);

                    info = new Info();
                    info.setName("Tracking ID");
                    info.setValue(mAsset.getTrackingId());
                    info.setType(0);
                    listInfo.add(info);

                    info = new Info();
                    info.setName("Asset Tag");
                    info.setValue(mAsset.getTagToDisplay());
                    info.setType(0);
                    listInfo.add(info);
                }

                listInfo.addAll(mAsset.getInfo());

                mInfoAdapter = new AssetInfoAdapter(getActivity(), listInfo);
                // The action button is matched by row name, so it opens the tag dialog only for
                // the row added above as "Asset Tag".
                mInfoAdapter.setInfoActionListener(new OnInfoActionButtonClickListener() {
                    @Override
                    public void onButtonClicked(Info info) {
                        if (!Common.isEmpty(info.getName()) && info.getName().equals("Asset Tag")) {
                            doNewTag();
                        }
                    }
                });
                mInfoList.setAdapter(mInfoAdapter);

                // Transfer needs version 3.2 or later and a non-empty tracking id, inventory
                // location and item type. If any one is missing, the button is hidden.
                if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2)) {
                    if (mAsset != null && !Common.isEmpty(mAsset.getTrackingId()) && !Common.isEmpty(mAsset.getInventoryLocation()) && !Common.isEmpty(mAsset.getItemType())) {
                        mTransferBtn.setVisibility(View.VISIBLE);
                    } else {
                        mTransferBtn.setVisibility(View.GONE);
                    }
                } else {
                    mTransferBtn.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    private void initializeHistory() {
        Cursor cursor = null;
        try {
            // The selection is built from a long, so it holds only digits. The row count becomes
            // the history tab's label.
            cursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_HISTORY_URI, new String[]{"_id"}, "asset_id = " + mAssetId, null, null);

            // A null cursor leaves the tab label as it was.
            if (cursor == null) {
                return;
            }

            mHistoryBtn.setText(getResources().getString(R.string.maint_history_count, cursor.getCount()));
        } catch (Exception e) {
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void initializeAttachments() {
        Cursor cursor = null;
        try {
            // Same counting pattern as initializeHistory, applied to the asset's attachment rows,
            // to label the attachments tab.
            cursor = getActivity().getContentResolver().query(ManagerUris.CONTENT_ASSETATTACHMENT_URI, new String[]{"_id"}, "asset_id = " + mAssetId, null, null);

            if (cursor == null) {
                return;
            }

            mAttachmentsBtn.setText(getResources().getString(R.string.attachment_count, cursor.getCount()));
        } catch (Exception e) {
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the sixteen label and value pairs of the asset onto the attributes tab. It needs
     * mAsset loaded, so it runs after initializeValues.
     */
    private void initializeAssetAttributes() {
        // Asset attributes are only shown from web service version 5 on.
        if (mWSVersion.getMajor() < 5) {
            return;
        }

        if (mAsset == null) {
            return;
        }

        // Each view is looked up again on every call rather than cached in a field.
        TextView textLabel1 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel1);
        textLabel1.setText(mAsset.getAssetInfoLabel1());
        TextView textLabel2 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel2);
        textLabel2.setText(mAsset.getAssetInfoLabel2());
        TextView textLabel3 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel3);
        textLabel3.setText(mAsset.getAssetInfoLabel3());
        TextView textLabel4 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel4);
        textLabel4.setText(mAsset.getAssetInfoLabel4());
        TextView textLabel5 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel5);
        textLabel5.setText(mAsset.getAssetInfoLabel5());
        TextView textLabel6 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel6);
        textLabel6.setText(mAsset.getAssetInfoLabel6());
        TextView textLabel7 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel7);
        textLabel7.setText(mAsset.getAssetInfoLabel7());
        TextView textLabel8 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel8);
        textLabel8.setText(mAsset.getAssetInfoLabel8());
        TextView textLabel9 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel9);
        textLabel9.setText(mAsset.getAssetInfoLabel9());
        TextView textLabel10 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel10);
        textLabel10.setText(mAsset.getAssetInfoLabel10());
        TextView textLabel11 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel11);
        textLabel11.setText(mAsset.getAssetInfoLabel11());
        TextView textLabel12 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel12);
        textLabel12.setText(mAsset.getAssetInfoLabel12());
        TextView textLabel13 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel13);
        textLabel13.setText(mAsset.getAssetInfoLabel13());
        TextView textLabel14 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel14);
        textLabel14.setText(mAsset.getAssetInfoLabel14());
        TextView textLabel15 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel15);
        textLabel15.setText(mAsset.getAssetInfoLabel15());
        TextView textLabel16 = (TextView) getActivity().findViewById( R.id.tvAttributeLabel16);
        textLabel16.setText(mAsset.getAssetInfoLabel16());

        TextView textValue1 = (TextView) getActivity().findViewById( R.id.tvAttributeValue1);
        textValue1.setText(mAsset.getAssetInfo1());
        TextView textValue2 = (TextView) getActivity().findViewById( R.id.tvAttributeValue2);
        textValue2.setText(mAsset.getAssetInfo2());
        TextView textValue3 = (TextView) getActivity().findViewById( R.id.tvAttributeValue3);
        textValue3.setText(mAsset.getAssetInfo3());
        TextView textValue4 = (TextView) getActivity().findViewById( R.id.tvAttributeValue4);
        textValue4.setText(mAsset.getAssetInfo4());
        TextView textValue5 = (TextView) getActivity().findViewById( R.id.tvAttributeValue5);
        textValue5.setText(mAsset.getAssetInfo5());
        TextView textValue6 = (TextView) getActivity().findViewById( R.id.tvAttributeValue6);
        textValue6.setText(mAsset.getAssetInfo6());
        TextView textValue7 = (TextView) getActivity().findViewById( R.id.tvAttributeValue7);
        textValue7.setText(mAsset.getAssetInfo7());
        TextView textValue8 = (TextView) getActivity().findViewById( R.id.tvAttributeValue8);
        textValue8.setText(mAsset.getAssetInfo8());
        TextView textValue9 = (TextView) getActivity().findViewById( R.id.tvAttributeValue9);
        textValue9.setText(mAsset.getAssetInfo9());
        TextView textValue10 = (TextView) getActivity().findViewById( R.id.tvAttributeValue10);
        textValue10.setText(mAsset.getAssetInfo10());
        TextView textValue11 = (TextView) getActivity().findViewById( R.id.tvAttributeValue11);
        textValue11.setText(mAsset.getAssetInfo11());
        TextView textValue12 = (TextView) getActivity().findViewById( R.id.tvAttributeValue12);
        textValue12.setText(mAsset.getAssetInfo12());
        TextView textValue13 = (TextView) getActivity().findViewById( R.id.tvAttributeValue13);
        textValue13.setText(mAsset.getAssetInfo13());
        TextView textValue14 = (TextView) getActivity().findViewById( R.id.tvAttributeValue14);
        textValue14.setText(mAsset.getAssetInfo14());
        TextView textValue15 = (TextView) getActivity().findViewById( R.id.tvAttributeValue15);
        textValue15.setText(mAsset.getAssetInfo15());
        TextView textValue16 = (TextView) getActivity().findViewById( R.id.tvAttributeValue16);
        textValue16.setText(mAsset.getAssetInfo16());
	}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every tab is reset to the normal color first, so only the chosen tab ends up white.
        mHistoryBtn.setTextColor(getResources().getColor(R.color.listItemInfo));
        mAttachmentsBtn.setTextColor(getResources().getColor(R.color.listItemInfo));
        mAttributesBtn.setTextColor(getResources().getColor(R.color.listItemInfo));

        // History and attachments share the list area; only history shows the refresh button, and
        // only attachments shows the title. Attributes hides the list and shows the scroll view.
        switch (checkedId) {
            case R.id.historyBtn:
                mHistoryBtn.setTextColor(getResources().getColor(R.color.white));
                mRefreshHistoryBtn.setVisibility(View.VISIBLE);
                mDetailsTitle.setVisibility(View.INVISIBLE);
                mDetailsListHeader.setVisibility(View.VISIBLE);
                mLayoutDetailsList.setVisibility(View.VISIBLE);
                mAssetAttributes.setVisibility(View.GONE);
                break;
            case R.id.attachmentsBtn:
                mAttachmentsBtn.setTextColor(getResources().getColor(R.color.white));
                mRefreshHistoryBtn.setVisibility(View.INVISIBLE);
                mDetailsTitle.setVisibility(View.VISIBLE);
                mDetailsListHeader.setVisibility(View.VISIBLE);
                mLayoutDetailsList.setVisibility(View.VISIBLE);
                mAssetAttributes.setVisibility(View.GONE);
                break;
            case R.id.attributesBtn:
                mAttributesBtn.setTextColor(getResources().getColor(R.color.white));
                mRefreshHistoryBtn.setVisibility(View.INVISIBLE);
                mDetailsTitle.setVisibility(View.INVISIBLE);
                mDetailsListHeader.setVisibility(View.GONE);
                mLayoutDetailsList.setVisibility(View.GONE);
                mAssetAttributes.setVisibility(View.VISIBLE);
                break;
        }

        // Reloads the list for the tab now checked.
        updateListView();
    }

    private void updateListView() {
        // Chooses the list adapter by the checked tab. The attributes tab has no case because its
        // list is hidden.
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.attachmentsBtn:
                // Each call builds a new adapter from mAsset, so attachments downloaded since the
                // last call are included.
                mAttachmentAdapter = new AssetAttachmentAdapter(getActivity(), mAsset);
                mDetailsList.setAdapter(mAttachmentAdapter);
                mDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // The id is kept in a field so a permission grant can repeat the open
                            // through onRequestPermissionsResult.
                            mLastAttachmentId = id;
                            doAttachmentClick();
                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                        }
                    }
                });
                break;
            case R.id.historyBtn:
                // Pull reads history without going to the network; the refresh button uses
                // Refresh.
                new MaintenanceHistoryListAsyncTask(AssetLoader.LoadType.Pull.toString()).execute();
                break;
        }
    }

    private void goToAssetLocation() {
        // Without location permission, Android 6 and later ask for it and open the dialog on
        // grant, while older versions do nothing.
        if (Utils.hasLocationPermissions(getActivity())) {
            // Google Play services needs to be installed in order to get a location.
            if (Common.checkPlayServices(getActivity())) {
                // Needs Play services, then web service version 3 or later, then enabled location
                // services. Each failed check shows its own alert.
                if (mWSVersion.getMajor() >= 3) {
                    if (!Utils.isLocationServicesEnabled(getActivity())) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.location_services_disabled_hdr)).show();
                    } else {
                        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                        double latitude = 0.0d;
                        double longitude = 0.0d;
                        double altitude = 0.0d;
                        // Uses the same rule as initializeValues: the pending pair wins only when
                        // both of its values are non-zero.
                        if (mAsset.getNewLatitude() != 0.0f && mAsset.getNewLongitude() != 0.0f) {
                            latitude = mAsset.getNewLatitude();
                            longitude = mAsset.getNewLongitude();
                            altitude = mAsset.getNewAltitude();
                        } else {
                            latitude = mAsset.getCurrentLatitude();
                            longitude = mAsset.getCurrentLongitude();
                            altitude = mAsset.getCurrentAltitude();
                        }
                        AssetLocationDialogFragment f = AssetLocationDialogFragment.newInstance(mAssetId, latitude, longitude, altitude);
                        f.setOnLocationSaveListener(new AssetLocationDialogFragment.OnLocationSaveListener() {
                            @Override
                            public void onSave(double latitude, double longitude, double altitude) {
                                try {
                                    // The dialog returns doubles and the asset stores floats, so
                                    // saved values are narrowed; the change is written, then the
                                    // list and values are refreshed.
                                    mAsset.setNewLatitude((float) latitude);
                                    mAsset.setNewLongitude((float) longitude);
                                    mAsset.setNewAltitude((float) altitude);
                                    mAsset.write(getActivity());

                                    updateAssetList();

                                    initializeValues();
                                } catch (Exception e) {
                                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                                }
                            }
                        });
                        f.show(ft, "asset_location_dialog");
                    }
                } else {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_asset_map)).show();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request permissions when not already permitted.
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        }
    }

    private void doAttachmentClick() {
        // Reading or saving attachment files needs external storage write permission. A denial on
        // Android 6 and later leads to a request whose grant calls this method again.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // An id of 0 means no attachment has been tapped yet, so nothing happens.
            if (mLastAttachmentId > 0L) {
                try {
                    AssetAttachment assetAttachment = AssetAttachment.getAttachment(getActivity(), mLastAttachmentId);

                    // Attachments are cached in a folder keyed by the asset's server id. A file
                    // already there is opened directly; otherwise it is downloaded first.
                    String path = Common.getAssetAttachmentPath(getActivity(), mAsset.getServerId());
                    File attachedFile = resolveAttachmentFile(path, assetAttachment.getFileName());
                    if (attachedFile != null && attachedFile.exists()) {
                        openAttachment(assetAttachment, attachedFile);
                    } else {
                        new DownloadAttachmentAsyncTask(assetAttachment).execute();
                    }
                } catch (Exception e) {
                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request permissions when not already permitted.
                requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Joins the name onto the folder and compares canonical paths, throwing unless the file lies
     * inside the folder. For example, folder /a/b with name ../c.pdf resolves to /a/c.pdf and
     * throws, and adding the separator keeps a sibling such as /a/bc/x from matching the prefix
     * /a/b.
     */
    private static File resolveAttachmentFile(String path, String fileName) throws IOException {
        File base = new File(path);
        File file = new File(base, fileName);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid attachment file name");
        }
        return file;
    }

    private void openAttachment(AssetAttachment assetAttachment, File attachedFile) {
        FileOutputStream fos = null;
        FileInputStream fis = null;

        try {
            // Pdf and Image are the only types that we can display
            mTempPDFFile = new File(Environment.getExternalStorageDirectory(), "tmpAttachment.pdf");
            if (mTempPDFFile.exists()) {
                mTempPDFFile.delete();
            }
            mTempJPGFile = new File(Environment.getExternalStorageDirectory(), "tmpAttachment.jpg");
            if (mTempJPGFile.exists()) {
                mTempJPGFile.delete();
            }

            fis = new FileInputStream(attachedFile);
            int numRead;
            byte[] buff = new byte[2048];

            File tempFile;
            String fileMimeType;
            int code;
            // Only the PDF and Image types get a copy and a viewer. Any other type returns here,
            // and the finally block still closes the input stream.
            if (assetAttachment.getType().equals(Common.AttachmentType.PDF.toString())) {
                mTempPDFFile.createNewFile();
                tempFile = mTempPDFFile;
                fileMimeType = "application/pdf";
                code = PDF_CODE;
            } else if (assetAttachment.getType().equals(Common.AttachmentType.Image.toString())) {
                mTempJPGFile.createNewFile();
                tempFile = mTempJPGFile;
                fileMimeType = "image/*";
                code = JPG_CODE;
            } else {
                return;
            }
            fos = new FileOutputStream(tempFile);
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            while ((numRead = fis.read(buff, 0, buff.length)) > 0) {
                fos.write(buff, 0, numRead);
            }

            fos.close();
            fis.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // getUriForFile needs a FileProvider registered under the package name plus
            // ".fileprovider" whose paths include this file; otherwise it throws and the outer
            // catch shows the error.
            Uri apkURI = FileProvider.getUriForFile(
                    getActivity(),
                    getActivity().getApplicationContext()
                            .getPackageName() + ".fileprovider", tempFile);
            intent.setDataAndType(apkURI, fileMimeType);
            // Lets the viewer read the content URI without its own storage permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // Started for a result so the temp copy can be deleted when the viewer returns.
                // The type's code decides which copy onActivityResult removes.
                startActivityForResult(intent, code);
            } catch (ActivityNotFoundException e) {
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.pdf_app_prompt)).show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_CODE) {
            // The in-app scanner reports through Play services status codes, so its result is
            // compared with SUCCESS rather than RESULT_OK.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    // The scanned text goes into the tag field only while the tag dialog is still
                    // open; otherwise the scan is dropped.
                    if (mNewTagDialog != null) {
                        try {
                            ((EditText) mNewTagDialog.findViewById(R.id.etAssetTag)).setText(barcode.rawValue);
                        } catch (Exception e) {
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), e.getMessage()).show();
                        }
                    }
                }
            } else {
                if (data != null) {
                    String status = CommonStatusCodes.getStatusCodeString(resultCode);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), status).show();
                } else {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "").show();
                }
            }
        } else if (requestCode == SCAN_CODE_APP) {
			// The external scanner app follows the usual RESULT_OK convention and returns the text
			// under SCAN_RESULT.
			if (resultCode == Activity.RESULT_OK) {
				String barcode = data.getStringExtra("SCAN_RESULT");

				// Handle successful scan
				if (mNewTagDialog != null) {
					try {
						((EditText) mNewTagDialog.findViewById(R.id.etAssetTag)).setText(barcode);
					} catch (Exception e) {
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), e.getMessage()).show();
					}
				}
			} else {
				if (data != null) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.bs_failed)).show();
				}
			}
		} else if (requestCode == PDF_CODE) {
            // The viewer has returned, so the temporary copy is no longer needed.
            if (mTempPDFFile != null && mTempPDFFile.exists()) {
                mTempPDFFile.delete();
            }
        } else if (requestCode == JPG_CODE) {
            if (mTempJPGFile != null && mTempJPGFile.exists()) {
                mTempJPGFile.delete();
            }
        }
    }

    /**
     * Opens the tag editor and keeps it in mNewTagDialog, which onSaveInstanceState and
     * onActivityResult use to find the open dialog.
     */
    private void doNewTag() {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        builder.setTitle(getResources().getString(R.string.asset_tag));
        LayoutInflater inflater = LayoutInflater.from(themedContext);
        builder.setView(inflater.inflate(R.layout.asset_tag_dialog, null));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each button clears the field itself as well as the dismiss listener, so a later
                // save does not record the dialog as open.
                mNewTagDialog = null;
            }
        });
        builder.setNeutralButton(R.string.revert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Revert clears the pending tag so the displayed tag falls back to the stored
                    // one.
                    mAsset.setTagNew(null);
                    mAsset.setErrorMessage(null);
                    mAsset.write(getActivity());

                    updateAssetList();

                    initializeValues();

                    mNewTagDialog = null;
                } catch (Exception e) {
                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }
            }
        });
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The trimmed text is saved as the pending tag, and the error text is cleared
                    // so the error button hides after the reload.
                    String newTag = ((EditText) ((Dialog) dialog).findViewById(R.id.etAssetTag)).getText().toString().trim();

                    mAsset.setTagNew(newTag);
                    mAsset.setErrorMessage(null);
                    mAsset.write(getActivity());

                    updateAssetList();

                    initializeValues();

                    mNewTagDialog = null;
                } catch (Exception e) {
                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }
            }
        });
        mNewTagDialog = builder.create();
        mNewTagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the field only for this same dialog, so the dismissal of an older dialog
                // cannot clear a newer one.
                if (mNewTagDialog == dialog) {
                    mNewTagDialog = null;
                }
            }
        });

        mNewTagDialog.show();
        EditText etTag = (EditText) mNewTagDialog.findViewById(R.id.etAssetTag);
        etTag.requestFocus();
        // Prefilled with the tag currently displayed, so Update without changes writes that same
        // value back as the pending tag.
        etTag.setText(mAsset.getTagToDisplay());

        Button scan = (Button) mNewTagDialog.findViewById(R.id.scanButton);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning needs version 3.2 or later and an internet connection; on older
                // versions the button does nothing.
                if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2)) {
                    if (!mGlobal.isConnectedToInternet()) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection)).show();
                    } else {
                        try {
							// Uses the in-app Play services scanner when available and falls back
							// to the external scanner app. Each path has its own request code
							// because the results come back in different forms.
							if (Common.isPlayServicesAvailable(getActivity())) {
								Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
								intent.putExtra("AutoFocus", true);
								startActivityForResult(intent, SCAN_CODE);
							} else {
								Intent intent = new Intent("com.google.zxing.client.android.SCAN");
								intent.setPackage("com.google.zxing.client.android");
								startActivityForResult(intent, SCAN_CODE_APP);
							}
                        } catch (android.content.ActivityNotFoundException anfe) {
                            // Shown when no activity handles the scan intent. "Yes" opens the
                            // store page for the scanner app.
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setTitle(getResources().getString(R.string.bs));
                            dialog.setMessage(getResources().getString(R.string.bs_prompt));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                                    startActivity(intent);
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks a destination inventory location and writes a one-item transfer record for the asset
     * with a Queued status; nothing is sent to the server here.
     */
    private void doTransfer() {
        try {
            // Both caches are rebuilt if either is missing, taking the codes from the work order
            // setup. Only tracked item types go into the hash.
            if (mInventoryLocationCodeList == null || mItemTypeHash == null) {
                mInventoryLocationCodeList = new ArrayList<String>();
                mItemTypeHash = new Hashtable<String, ItemType>();

                for (InventoryLocation invLoc : mGlobal.WorkOrderSetup().getInventoryLocations()) {
                    mInventoryLocationCodeList.add(invLoc.getCode());
                }

                for (ItemType itemType : mGlobal.WorkOrderSetup().getTrackedItemTypes()) {
                    mItemTypeHash.put(itemType.getCode(), itemType);
                }
            }

            // The asset's current location is preselected in the lookup when it is non-empty.
            ArrayList<String> filterList = new ArrayList<String>();
            if (!mAsset.getInventoryLocation().equals("")) {
                filterList.add(mAsset.getInventoryLocation());
            }

            android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            FilterLookupDialogFragment f = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.location));
            WorkOrderFilterAdapter adapter = new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mInventoryLocationCodeList);

            if (filterList.size() > 0) {
                adapter.setPreselected(filterList);
            }
            
            f.setAdapter(adapter);
            f.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                @Override
                public void selectLookupListItem(String filterOption) {
                    try {
                        // Choosing the current location throws on purpose, so the catch below
                        // shows the duplicate-location message and no transfer is written.
                        if (mAsset.getInventoryLocation().equals(filterOption)) {
                            throw new Exception(getResources().getString(R.string.duplicate_inv_loc));
                        }

                        // One tracking entry carries the asset's tracking id, so the detail moves
                        // exactly this tracked item.
                        TrackingInfo trackingInfo = new TrackingInfo();
                        trackingInfo.setTrackingId(mAsset.getTrackingId());
                        ArrayList<TrackingInfo> trackingList = new ArrayList<TrackingInfo>();
                        trackingList.add(trackingInfo);

                        TransactionDetail transactionDetail = new TransactionDetail();
                        // Quantity is fixed at 1 because a single tracked asset is moved.
                        transactionDetail.setQuantity(1.00);
                        transactionDetail.setItemTypeCode(mAsset.getItemType());
                        if (mItemTypeHash != null) {
                            // The item type description is filled only when the type is in the
                            // tracked item types; otherwise it is left unset.
                            if (mItemTypeHash.containsKey(mAsset.getItemType())) {
                                transactionDetail.setItemTypeDesc(mItemTypeHash.get(mAsset.getItemType()).getDesc());
                            }
                        }
                        transactionDetail.setTrackingInfo(trackingList);
                        ArrayList<TransactionDetail> transactionDetails = new ArrayList<TransactionDetail>();
                        transactionDetails.add(transactionDetail);

                        ICTransfer ict = new ICTransfer();
                        ict.setFromLocation(mAsset.getInventoryLocation());
                        ict.setToLocation(filterOption);
                        ict.setDetails(transactionDetails);
                        // The transfer is written locally in the Queued state, and the alert below
                        // tells the user it was queued.
                        ict.setStatus(Common.ICTransactionStatusType.Queued.index());
                        ict.write(getActivity());

                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.transfer_queued)).show();
                    } catch (Exception e) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });
            f.show(ft, "filter_lookup");

        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Loads history rows for mAsset off the UI thread. The load type string chooses a network
     * refresh or a local read, and an empty result string means success.
     */
    private class MaintenanceHistoryListAsyncTask extends AsyncTask<Void, Void, String> {
        private String mType;

        public MaintenanceHistoryListAsyncTask(String type) {
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            mMaintHistoryPB.setVisibility(View.VISIBLE);
            // An empty adapter clears the old rows while loading. The real adapter replaces it in
            // onPostExecute.
            mMaintHistoryAdapter = new MaintenanceHistoryListAdapter(getActivity(), new ArrayList<MaintenanceHistory>());
            mDetailsList.setAdapter(mMaintHistoryAdapter);
        }

        @Override
        protected String doInBackground(Void... params) {
            String retVal = "";
            try {
                if (mType.equals(AssetLoader.LoadType.Refresh.toString())) {
                    // A refresh without a connection returns the no-connection message, and no
                    // load is attempted.
                    if (!mGlobal.isConnectedToInternet()) {
                        retVal = getResources().getString(R.string.no_connection);
                    } else {
                        mMaintHistoryAdapter = new MaintenanceHistoryListAdapter(getActivity(), AssetUtility.refreshMaintenanceHistoryForAsset(getActivity(), mAsset));
                    }
                } else {
                    mMaintHistoryAdapter = new MaintenanceHistoryListAdapter(getActivity(), AssetUtility.getMaintenanceHistoryForAsset(getActivity(), mAsset));
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                // Falls back to toString when the exception has no message, so a failure never
                // produces the empty string that means success.
                retVal = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(String result) {
            mMaintHistoryPB.setVisibility(View.GONE);

            if (!result.equals("")) {
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), result).show();
            } else {
                // A refresh may change the number of stored rows, so the history tab's count label
                // is recomputed.
                initializeHistory();
                mDetailsList.setAdapter(mMaintHistoryAdapter);
                mDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows are looked up in the adapter current at click time and shown in a
                        // detail dialog together with the asset.
                        MaintenanceHistory mh = mMaintHistoryAdapter.getItem(position);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        HistoryInfoDialogFragment f = HistoryInfoDialogFragment.newInstance();
                        f.setAsset(mAsset);
                        f.setMaintenanceHistory(mh);
                        f.show(ft, "history_info");
                    }
                });
            }
        }
    }

    /**
     * Downloads one attachment through the web service, saves it into the asset's attachment
     * folder, refreshes the list and opens it.
     */
    private class DownloadAttachmentAsyncTask extends AsyncTask<Void, Void, String> {
        private WorkOrderAttachmentDLWS mWS;
        private AssetAttachment mAttachment;
        /**
         * Created along with the task, so the task must be built while the fragment is attached to
         * an activity.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        public DownloadAttachmentAsyncTask(AssetAttachment assetAttachment) {
            mAttachment = assetAttachment;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.downloading_attachment));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String retVal = "";

            try {
                // The record type value marks the request as an asset attachment, fetched by the
                // asset's server id and file name.
                mWS = new WorkOrderAttachmentDLWS(getActivity(), mAsset.getServerId(), mAttachment.getFileName(), Common.AttachmentRecordType.Asset.index());
                mWS.sendWebServiceQuery();
            } catch (Exception e) {
                retVal = e.getMessage();
            } finally {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(String result) {
            FileOutputStream output = null;
            try {
                // A non-empty result holds the exception message from the background call.
                // Otherwise the service's error code decides between the login prompt, saving the
                // file and a plain result alert.
                if (!Common.isEmpty(result)) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.result), result).show();
                } else {
                    if (this.mWS.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
                        Common.getInvalidLoginAlertDialog(getActivity(), (Global) getActivity().getApplication()).show();
                    } else if (this.mWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
                        String path = Common.getAssetAttachmentPath(getActivity(), mAsset.getServerId());
                        File file = new File(path);
                        // The name is checked against the folder before anything is written, so a
                        // name that escapes the folder throws into the catch below.
                        File newFile = resolveAttachmentFile(path, mAttachment.getFileName());

                        // The folder is created on the first download for this asset; if it cannot
                        // be made, the download is abandoned with an error.
                        if (!file.exists()) {
                            if (!file.mkdirs()) {
                                throw new IOException("Failed to create attachment directory for asset");
                            }
                        }

                        output = new FileOutputStream(newFile);
                        byte[] buff = new byte[2048];
                        int numRead;
                        // The downloaded bytes are held in memory and written to the file in
                        // 2048-byte chunks.
                        ByteArrayInputStream input = new ByteArrayInputStream(mWS.getAttachmentBytes());
                        while ((numRead = input.read(buff, 0, buff.length)) > 0) {
                            output.write(buff, 0, numRead);
                        }
                        output.flush();
                        output.close();

                        // Rebuilds the list for the current tab so a fresh attachments view
                        // reflects the download.
                        updateListView();

                        // Opens the saved file through the same copy-and-view path used for files
                        // already cached.
                        openAttachment(mAttachment, newFile);
                    } else {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.result), result).show();
                    }
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Callback for an info row's action button, set on AssetInfoAdapter in initializeValues to
     * open the tag dialog.
     */
    public interface OnInfoActionButtonClickListener {
        void onButtonClicked(Info info);
    }
}
