/*
 * Shows a list of assets for a chosen property and optional unit, and opens the chosen asset's
 * detail pane beside it. The user picks filter codes through lookup dialogs, and a load request
 * packs property, unit and load type into a bundle for an AssetLoader restarted under one loader
 * id. onCreateLoader swaps the filter panel for a progress view, and onLoadFinished brings back
 * the list and search bar and turns the shared button from Map into Filter. A popup menu offers
 * refresh, clear, history pulls and barcode scanning, and a scanned tag is resolved in a
 * background task that opens the detail pane. The filter values survive recreation through the
 * saved state, and the list is reloaded if it had rows.
 */
package com.evremex.maintenance.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.AssetListAdapter;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.loader.AssetLoader;
import com.evremex.maintenance.utilities.AssetUtility;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;

import java.util.ArrayList;

/**
 * The fragment itself serves as the loader callback for every restartLoader call and as the click
 * listener for every popup menu it shows.
 */
public class AssetListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Asset>>, PopupMenu.OnMenuItemClickListener {
    public final static String TAG = "asset_list";
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.AssetListFragment";
    /**
     * Every request reuses this one id, so a new restartLoader replaces any load still running,
     * and all results arrive through the same three callbacks below.
     */
    public final static int LOADER_ID = 7;
    
    /**
     * These keys are shared by the loader argument bundle and the saved instance state bundle. The
     * type entry holds a LoadType name that onCreateLoader turns back into the enum.
     */
    private static final String ASSET_LIST_PROP = "Prop";
    private static final String ASSET_LIST_UNIT = "Unit";
    private static final String ASSET_LIST_TYPE = "Type";
    private static final String SAVED_STATE_LIST_LOADED = "ListLoaded";
    
    private TextView mPropertyFilter;
    private TextView mUnitFilter;
    private LinearLayout mPropertyFilterLink;
    private LinearLayout mUnitFilterLink;
    private Button mViewAssetsBtn;
    private EditText mSearch;
    
    private LinearLayout mProgressContainer;
    private LinearLayout mFilterValueContainer;
    private LinearLayout mSearchBar;
    private Button mFilterValuesBtn;
    private Button mRefreshBtn;
    
    /**
     * Filled in onCreate and handed to the property lookup adapter; it stays null if fetching the
     * setup failed.
     */
    private ArrayList<Property> mPropertyList;
    /**
     * Replaced outright by clearAssetList, so the search watcher and loader callbacks must read
     * this field each time rather than keep a copy.
     */
    private AssetListAdapter mAdapter;
    private Global mApplication;
    /**
     * Parsed once from the stored version string. It gates the map (major 3 or more) and barcode
     * scanning (3.2 or more).
     */
    private WebserviceVersion mWSVersion;
    
    /**
     * Filter values of the last requested load, copied from the text views only when a load is
     * asked for. updateAssetList and the clear action reuse them without rereading the text views.
     */
    private String mProperty;
    private String mUnit;

    /**
     * The two request codes tell results from the in-app capture screen apart from results of the
     * external scanner app. The permission code travels through onRequestPermissionsResult, a
     * separate channel, so its equal value does not clash with SCAN_CODE.
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;

    public static AssetListFragment newInstance() {
        return new AssetListFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the application object is a Global; it supplies setup data and the connectivity
        // check.
        mApplication = (Global) getActivity().getApplication();
        String wsVersion = new SecurePreferences(getActivity()).getString("WebserviceVersion", "");
        mWSVersion = new WebserviceVersion(wsVersion);
        
        // A failure leaves mPropertyList null and only logs and shows the error; the fragment
        // carries on without a property list.
        try {
            mPropertyList = mApplication.WorkOrderSetup().getProperties();
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        // All view setup shares one catch, so an exception part way through is shown to the user
        // but leaves the later fields unset.
        try {
            super.onActivityCreated(savedInstanceState);
        
            // Views are found through the activity, not this fragment's view, so these ids resolve
            // against the whole activity layout.
            mFilterValuesBtn = (Button)getActivity().findViewById(R.id.filterValueBtn);
            mRefreshBtn = (Button)getActivity().findViewById(R.id.refreshBtn);
            mFilterValueContainer = (LinearLayout) getActivity().findViewById(R.id.llAssetFilterContainer);
            mPropertyFilterLink = (LinearLayout)getActivity().findViewById(R.id.propertyFilterLink);
            mUnitFilterLink = (LinearLayout)getActivity().findViewById(R.id.unitFilterLink);
            mPropertyFilter = (TextView)getActivity().findViewById(R.id.tvPropertyFilter);
            mUnitFilter = (TextView)getActivity().findViewById(R.id.tvUnitFilter);
            mViewAssetsBtn = (Button)getActivity().findViewById(R.id.getAssetsBtn);
            mSearchBar = (LinearLayout)getActivity().findViewById(R.id.llSearchBar);
            mSearch = (EditText)getActivity().findViewById(R.id.etSearch);
            mProgressContainer = (LinearLayout)getActivity().findViewById(R.id.llProgressContainer);
            
            // Must run after the view lookups above, because it attaches listeners to those
            // fields.
            initOnClicks();

            mAdapter = new AssetListAdapter(getActivity());
            setListAdapter(mAdapter);
            // The text is cleared before the watcher is attached, so this reset does not start a
            // filter pass.
            mSearch.setText("");
            
            TextWatcher searchWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                
                }
    
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
                }
    
                // Each keystroke filters the current adapter by the full typed text. The
                // completion listener ignores the resulting count.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mAdapter.getFilter().filter(s, new Filter.FilterListener() {
                        public void onFilterComplete(int count) {
                        }
                    });
                }
            };
    
            mSearch.addTextChangedListener(searchWatcher);

            // Restores the filter only when a property was saved. It reloads with a Pull only if
            // rows were showing at save time. For example, a rotation with 12 rows on screen saves
            // ListLoaded as true, so the same property and unit are pulled again.
            if (savedInstanceState != null) {
                String prop = savedInstanceState.getString(ASSET_LIST_PROP);
                String unit = savedInstanceState.getString(ASSET_LIST_UNIT);
                if (!Common.isEmpty(prop)) {
                    mPropertyFilter.setText(prop);
                    mUnitFilter.setText(unit);
                    mProperty = prop;
                    mUnit = unit;
                    if (savedInstanceState.getBoolean(SAVED_STATE_LIST_LOADED, false)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(ASSET_LIST_PROP, mProperty);
                        bundle.putString(ASSET_LIST_UNIT, mUnit);
                        bundle.putString(ASSET_LIST_TYPE, AssetLoader.LoadType.Pull.toString());
                        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
                    }
                }
            }
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }
    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the text views rather than mProperty and mUnit, so a filter that was edited but
        // never loaded is what gets restored and reloaded.
        savedInstanceState.putString(ASSET_LIST_PROP, mPropertyFilter.getText().toString());
        savedInstanceState.putString(ASSET_LIST_UNIT, mUnitFilter.getText().toString());
        // The flag is only written when the adapter has rows; on restore its absence reads as
        // false.
        if (mAdapter.getCount() > 0) {
            savedInstanceState.putBoolean(SAVED_STATE_LIST_LOADED, true);
        }
        
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so root layout parameters from the XML are not applied.
        return inflater.inflate(R.layout.asset_list, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Tapping the selected row clears the selection to -1, and tapping any other row
            // selects it. The detail pane logic below relies on that value.
            if (mAdapter.getSelectedIndex() == position) {
                mAdapter.setSelectedIndex(-1);
            } else {
                mAdapter.setSelectedIndex(position);
            }
            
            mAdapter.notifyDataSetChanged();

            Asset asset = mAdapter.getItem(position);
            
            // The detail pane is found by its tag. If there is none, one is created for the tapped
            // asset. If one exists and the selection was just cleared, it is removed. Otherwise it
            // is pointed at the new asset. For example, tapping row 3 twice first opens row 3's
            // asset and then closes the pane.
            AssetMainFragment frag = (AssetMainFragment) getFragmentManager().findFragmentByTag("asset_main");
            if (frag == null) {
                frag = AssetMainFragment.newInstance(asset.getId());
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                ft.replace(R.id.fragment_main, frag, "asset_main");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                if (mAdapter.getSelectedIndex() < 0){
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                } else {
                    frag.setAssetId(asset.getId());
                    frag.updateAssetFragment();
                }
            }
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request is handled. On a grant the map is retried, and this time the
        // permission check passes.
        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoAssetMap();
            }
        }
    }
    
    /**
     * Reloads with the last requested mProperty and mUnit, not whatever the filter text views now
     * hold.
     */
    public void updateAssetList() {
        Bundle bundle = new Bundle();
        bundle.putString(ASSET_LIST_PROP, mProperty);
        bundle.putString(ASSET_LIST_UNIT, mUnit);
        bundle.putString(ASSET_LIST_TYPE, AssetLoader.LoadType.Pull.toString());
        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }
    
    /**
     * Swaps in a fresh adapter instead of emptying the old one. The search watcher reads mAdapter
     * on each keystroke, so it filters the new adapter.
     */
    private void clearAssetList() {
        mAdapter = new AssetListAdapter(getActivity());
        setListAdapter(mAdapter);
    }
    
    /**
     * One button changes role with the screen state. It is Map while the filter panel shows and
     * Filter while the list shows; onLoadFinished and the filter click flip it.
     */
    private void showMapButton() {
        mFilterValuesBtn.setText(R.string.map);
        mFilterValuesBtn.setOnClickListener(onMapClick);
    }
    
    private void showFilterButton() {
        mFilterValuesBtn.setText(R.string.filter);
        mFilterValuesBtn.setOnClickListener(onFilterClick);
    }
    
    private void initOnClicks() {
        // Starts in Map mode because the filter panel is what shows first.
        showMapButton();
        
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPopup(v);
            }
        });
        
        mPropertyFilterLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> preselectedList = new ArrayList<>();
                // The current property text is split on carets into codes to preselect in the
                // lookup. An empty field preselects nothing.
                if (!mPropertyFilter.getText().toString().equals("")) {                
                    String[] list = mPropertyFilter.getText().toString().trim().split("\\^");
                    for (String id : list) {
                        preselectedList.add(id);
                    }
                }
                
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                LookupDialogFragment frag = LookupDialogFragment.newInstance(R.string.property);
                frag.setIsMultiSelect(false);
                final LookupAdapter adapter = new LookupAdapter<>(getActivity(), mPropertyList, LookupAdapter.ValueType.Two, false);
                
                if (preselectedList.size() > 0) 
                    adapter.setPreselected(preselectedList);

                frag.setAdapter(adapter);
                frag.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                    public void selectItem(BaseLookupItem item) {
                        // Only the text view changes here; mProperty is not updated until a load
                        // is requested.
                        mPropertyFilter.setText(item.getCode());
                    }
                });
                frag.show(ft, "lookup");
            }
        });
        
        mUnitFilterLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A unit lookup needs a property. Throwing here sends the message to the
                    // shared catch, which logs it and shows it as an error dialog.
                    String propertyID = mPropertyFilter.getText().toString().trim();
                    if (propertyID.equals("")) {
                        throw new Exception(getResources().getString(R.string.property_req));
                    } else {
                        Common.popUnitLookupList(getActivity(), propertyID, mUnitFilter.getText().toString(), new LookupDialogFragment.OnSelectItemListener() {
                            public void selectItem(BaseLookupItem item) {
                                mUnitFilter.setText(item.getCode());
                            }
                        });
                    }
                } catch (Exception e) {
                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }
            }
        });
        
        mViewAssetsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Connectivity is checked before the property. The unit may be left empty and is
                // passed on as typed.
                if (!mApplication.isConnectedToInternet()) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection)).show();
                    return;
                }
                
                mProperty = mPropertyFilter.getText().toString();
                mUnit = mUnitFilter.getText().toString();
                
                if (mProperty == null || mProperty.trim().equals("")) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.req_property)).show();
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString(ASSET_LIST_PROP, mProperty);
                bundle.putString(ASSET_LIST_UNIT, mUnit);
                bundle.putString(ASSET_LIST_TYPE, AssetLoader.LoadType.Pull.toString());
                
                // Inside an anonymous listener, so the fragment is named explicitly as the
                // callback.
                getLoaderManager().restartLoader(LOADER_ID, bundle, AssetListFragment.this);
            }
        });
    }
    
    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        // The menu depends on which screen shows. With the filter panel hidden (list showing) the
        // refresh actions appear, and with it visible the main popup appears. Any other visibility
        // inflates no menu.
        if (mFilterValueContainer.getVisibility() == View.GONE) {
            inflater.inflate(R.menu.asset_refresh_popup_actions, popup.getMenu());
        } else if (mFilterValueContainer.getVisibility() == View.VISIBLE) {
            inflater.inflate(R.menu.asset_list_main_popup, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void gotoAssetMap() {
        // Checks run in order: location permission, then Play services, then web service major
        // version 3 or more. Without permission below Android M, nothing is requested and nothing
        // happens.
        if (Utils.hasLocationPermissions(getActivity())) {
            if (Common.checkPlayServices(getActivity())) {
                if (mWSVersion.getMajor() >= 3) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_main, AssetMapFragment.newInstance(), "asset_maps");
                    ft.commit();
                } else {
                    Common.getSimpleAlertDialog(getActivity(), 
                                        getResources().getString(android.R.string.dialog_alert_title), 
                                        getResources().getString(R.string.update_ws_version_asset_map)).show();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requested through the fragment, so the answer returns to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
            }
        }
    }
    
    private View.OnClickListener onMapClick = new View.OnClickListener() {
        public void onClick(View v) {
            gotoAssetMap();
        }
    };
    
    private View.OnClickListener onFilterClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Going back to filtering closes any detail pane, shows the filter inputs, hides
            // search, drops the loaded list and turns the button back into Map.
            AssetMainFragment frag = (AssetMainFragment) getFragmentManager().findFragmentByTag("asset_main");
            if (frag != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(frag);
                ft.commit();
            }
            
            mFilterValueContainer.setVisibility(View.VISIBLE);
            mSearchBar.setVisibility(View.GONE);
            clearAssetList();
            showMapButton();
        }
    };
    
    /**
     * Called by restartLoader with the bundle built by the caller. The loader does the fetch for
     * the given type, property and unit.
     */
    public Loader<ArrayList<Asset>> onCreateLoader(int id, Bundle args) {
        String propertyID = args.getString(ASSET_LIST_PROP);
        String unitID = args.getString(ASSET_LIST_UNIT);
        String loadType = args.getString(ASSET_LIST_TYPE);
        
        AssetLoader.LoadType type;
        // A missing or unknown type name makes valueOf throw, and the load falls back to Pull.
        try {
            type = AssetLoader.LoadType.valueOf(loadType);
        } catch (Exception e) {
            type = AssetLoader.LoadType.Pull;
        }
        
        // A ClearAll load leaves the layout as it is; every other type hides search, list and
        // filters behind the progress view until onLoadFinished.
        if (type != AssetLoader.LoadType.ClearAll) {
            mSearchBar.setVisibility(View.GONE);
            getListView().setVisibility(View.GONE);
            mFilterValueContainer.setVisibility(View.GONE);
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        
        return new AssetLoader(getActivity(), type, propertyID, unitID);
    }

    public void onLoadFinished(Loader<ArrayList<Asset>> loader, ArrayList<Asset> list) {
        // Mirrors onCreateLoader: only non-ClearAll loads hid the views, so only those are
        // restored, and only those switch the button to Filter.
        if (((AssetLoader) loader).getType() != AssetLoader.LoadType.ClearAll) {
            mProgressContainer.setVisibility(View.GONE);
            mSearchBar.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.VISIBLE);
            showFilterButton();
        }

        // A null result becomes an empty list, so the adapter always gets a list after a load.
        if (list != null) {
            mAdapter.setAssetList(list);
        } else {
            mAdapter.setAssetList(new ArrayList<>());
        }

        // The selection is reset because old positions no longer match the new rows.
        mAdapter.setSelectedIndex(-1);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the adapter from the loader's data when the loader is reset.
     */
    public void onLoaderReset(Loader<ArrayList<Asset>> loader) {
        mAdapter.setAssetList(null);
    }
    

    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Refresh rereads the filter fields, requires a property, closes any detail pane and
            // restarts the loader with the Refresh type.
            case R.id.refresh_assets:
                if (!mApplication.isConnectedToInternet()) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection)).show();
                    return true;
                }

                mProperty = mPropertyFilter.getText().toString();
                mUnit = mUnitFilter.getText().toString();
                
                if (mProperty == null || mProperty.trim().equals("")) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.req_property)).show();
                    return true;
                }

                AssetMainFragment frag = (AssetMainFragment) getFragmentManager().findFragmentByTag("asset_main");
                if (frag != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }
                
                Bundle bundle = new Bundle();
                bundle.putString(ASSET_LIST_PROP, mProperty);
                bundle.putString(ASSET_LIST_UNIT, mUnit);
                bundle.putString(ASSET_LIST_TYPE, AssetLoader.LoadType.Refresh.toString());
                getLoaderManager().restartLoader(LOADER_ID, bundle, this);
                
                return true;
            // Clear needs a connection but skips the property check and uses the stored mProperty
            // and mUnit from the last request.
            case R.id.clear_assets:
                if (!mApplication.isConnectedToInternet()) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection)).show();
                    return true;
                }
                
                frag = (AssetMainFragment) getFragmentManager().findFragmentByTag("asset_main");
                if (frag != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }

                bundle = new Bundle();
                bundle.putString(ASSET_LIST_PROP, mProperty);
                bundle.putString(ASSET_LIST_UNIT, mUnit);
                bundle.putString(ASSET_LIST_TYPE, AssetLoader.LoadType.ClearAll.toString());
                getLoaderManager().restartLoader(LOADER_ID, bundle, this);

                return true;
            // Same checks and pane handling as refresh, but loads with the GetMaintenanceHistory
            // type.
            case R.id.pull_history:
                if (!mApplication.isConnectedToInternet()) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection)).show();
                    return true;
                }
                
                mProperty = mPropertyFilter.getText().toString();
                mUnit = mUnitFilter.getText().toString();
                
                if (mProperty == null || mProperty.trim().equals("")) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.req_property)).show();
                    return true;
                }

                frag = (AssetMainFragment) getFragmentManager().findFragmentByTag("asset_main");
                if (frag != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }
                
                bundle = new Bundle();
                bundle.putString(ASSET_LIST_PROP, mProperty);
                bundle.putString(ASSET_LIST_UNIT, mUnit);
                bundle.putString(ASSET_LIST_TYPE, AssetLoader.LoadType.GetMaintenanceHistory.toString());
                getLoaderManager().restartLoader(LOADER_ID, bundle, this);
                
                return true;
            case R.id.scan_asset:
                // Scanning needs web service version 3.2 or later. For example, 3.1 shows an
                // update notice, while 3.2 and 4.0 both pass.
                if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2)) {
                    if (!mApplication.isConnectedToInternet()) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.no_connection)).show();
                        return true;
                    }
                    
                    try {
                        // With Play services the in-app capture screen is opened with autofocus
                        // and returns under SCAN_CODE. Otherwise an external scanner app is
                        // targeted by package and returns under SCAN_CODE_APP.
                        if (Common.isPlayServicesAvailable(getActivity())) {
                            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                            intent.putExtra("AutoFocus", true);
                            startActivityForResult(intent, SCAN_CODE);
                        } else {
                            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                            intent.setPackage("com.google.zxing.client.android");
                            startActivityForResult(intent, SCAN_CODE_APP);
                        }
                    } catch (ActivityNotFoundException e) {
                        AlertDialog bs = new AlertDialog.Builder(getActivity()).create();
                        bs.setTitle(getResources().getString(R.string.bs));
                        bs.setMessage(getResources().getString(R.string.bs_prompt));
                        bs.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.zxing.client.android"));
                                startActivity(intent);
                            }
                        });
                        bs.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        bs.show();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                } else {
                    Common.getSimpleAlertDialog(getActivity(),
                            getResources().getString(android.R.string.dialog_alert_title),
                            getResources().getString(R.string.update_ws_version_scan_assets)).show();
                }
                
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Sorts scan results by request code. In-app capture reports CommonStatusCodes.SUCCESS with a
     * Barcode extra whose raw value is the asset tag, and the external app reports RESULT_OK with
     * a SCAN_RESULT string. Both send the tag to the lookup task.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SCAN_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    new getAssetByTagTask(barcode.rawValue).execute();
                }
            } else {
                // A failed capture shows the status code text when the result carried an intent,
                // and an empty message otherwise.
                if (intent != null) {
                    Common.getSimpleAlertDialog(getActivity(), 
                                        getResources().getString(R.string.bs_failed), 
                                        CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(getActivity(), 
                                        getResources().getString(R.string.bs_failed), 
                                        "").show();
                }
            }
        } else if (requestCode == SCAN_CODE_APP) {
            if (resultCode == Activity.RESULT_OK) {
                String value = intent.getStringExtra("SCAN_RESULT");
                new getAssetByTagTask(value).execute();
            } else {
                if (intent != null) {
                    Common.getSimpleAlertDialog(getActivity(), 
                                        getResources().getString(android.R.string.dialog_alert_title), 
                                        getResources().getString(R.string.bs_failed)).show();
                }
            }
        }            
    }
    
    /**
     * Resolves a scanned tag to an asset off the main thread and then opens its detail pane. The
     * result string is empty on success and holds the exception message on failure.
     */
    private class getAssetByTagTask extends AsyncTask<Void, String, String> {
        /**
         * The dialog is built with getActivity when the task is constructed, so the task must be
         * created while the fragment is attached.
         */
        private final ProgressDialog mPD = new ProgressDialog(getActivity());
        private String mTag;
        private Asset mAsset;
        
        public getAssetByTagTask(String tag) {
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
            // Stays empty unless the lookup throws; an exception with a null message also ends up
            // as null here.
            String error = "";
            try {
                mAsset = AssetUtility.getAsset(getActivity(), mTag, AssetUtility.AssetLookupColumn.Tag);
            } catch (Exception e) {
                error = e.getMessage();
            } finally {
                if (mPD.isShowing()) {
                    mPD.dismiss();
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(String result) {            
            // An error message takes priority. An empty or null result with no asset found is
            // reported as a missing tag, with mTag shown in the message.
            if (result != null && !result.equals("")) {
                Common.getSimpleAlertDialog(getActivity(), 
                                    getResources().getString(R.string.error), 
                                    result).show();
                return;
            }
            
            if (mAsset == null) {
                Common.getSimpleAlertDialog(getActivity(), 
                                    getResources().getString(R.string.error), 
                                    getResources().getString(R.string.no_asset, mTag)).show();
                return;
            }

            // An open detail pane is removed, and its view taken out, before the new pane is
            // added: the new pane finds its views through the activity, which would otherwise
            // still give the departing pane's views.
            AssetMainFragment open = (AssetMainFragment) getFragmentManager().findFragmentByTag("asset_main");
            if (open != null) {
                getFragmentManager().beginTransaction().remove(open).commit();
                getFragmentManager().executePendingTransactions();
            }
            // The new pane is created with the found asset's id, as a row tap does.
            AssetMainFragment frag = AssetMainFragment.newInstance(mAsset.getId());
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Replaces whatever else fills fragment_main, such as the asset map.
            ft.replace(R.id.fragment_main, frag, "asset_main");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }
    
}
