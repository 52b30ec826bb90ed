/*
 * Hosts the inventory screen as two panes: a list pane that holds one of six list fragments, and a
 * main pane for detail content. Most buttons swap the list fragment, and all but check in/out
 * first check a permission flag from the application's WorkOrderSetup. The dashboard, work order
 * and asset buttons close the activity; the last two return RESULT_OK with an extra naming a
 * screen. The tag of the list on show is kept in mCurrentList, saved across recreation, and used
 * by onCreate to rebuild the list pane. Pane visibility and widths follow the screen orientation,
 * and a control slides the list in and out in portrait.
 */
package com.evremex.maintenance.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.fragment.CheckInOutListFragment;
import com.evremex.maintenance.fragment.ItemTypeAddNewListFragment;
import com.evremex.maintenance.fragment.ItemTypeAddUPCListFragment;
import com.evremex.maintenance.fragment.PhysicalInventoryListFragment;
import com.evremex.maintenance.fragment.ReceiveListFragment;
import com.evremex.maintenance.fragment.TransferListFragment;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

/**
 * An activity presenting the inventory functions (check in/out, transfer, receive, physical inventory and item types)
 * as a list pane next to the main content pane.
 */
public class InventoryActivity extends Activity {

    public final static String LOG_TAG = "com.evremex.maintenance.activity.InventoryActivity"; /**< This string is used to identify this class when logging messages */
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentList and onCreate reads it back.
     */
    private static final String SAVED_STATE_LIST = "LIST";

    private Button mDashboardBtn;
    private Button mViewWorkOrdersBtn;
    private Button mViewAssetsBtn;
    private Button mTransferBtn;
    private Button mReceiveBtn;
    private Button mCheckOutBtn;
    private Button mPhysicalInvBtn;
    private Button mAddItemUPCBtn;
    private Button mAddNewItemBtn;

    /**
     * Setup fetched once in onCreate from the Global application object. The click handlers query
     * it for the transfer, receive, physical inventory and item type permissions.
     */
    private WorkOrderSetup mWOSetup;

    /**
     * Spacer beside the list container. In landscape it takes the same width as the container; in
     * portrait it is hidden and its width is set to 0.
     */
    private View leftPaneSpacer;
    private View leftPaneContainer;
    /**
     * Tapping it calls toggleList. It is visible only in portrait, where its icon shows whether
     * the list will be shown or hidden next.
     */
    private ImageView mListController;
    /**
     * Fragment tag of the list in the list pane. Each value is also the name saved in the instance
     * state and matched in onCreate to rebuild that list. It stays null if onCreate fails before
     * assigning it.
     */
    private String mCurrentList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Any exception during setup is logged and shown in an error dialog instead of ending the
    	// activity. Views and listeners assigned after the failing step then stay unset.
    	try {

            super.onCreate(savedInstanceState);

            // Hides the ActionBar
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            setContentView(R.layout.inventory_activity);

            // The cast requires the application object to be a Global instance.
            mWOSetup = ((Global) getApplicationContext()).WorkOrderSetup();

            leftPaneSpacer = findViewById(R.id.left_pane_spacer);
            leftPaneContainer = findViewById(R.id.left_pane_container);
            mListController = (ImageView) findViewById(R.id.listController);

            mDashboardBtn = (Button) findViewById(R.id.dashboard);
            mViewWorkOrdersBtn = (Button) findViewById(R.id.btnViewAllWO);
            mViewAssetsBtn = (Button) findViewById(R.id.btnViewAssets);
            mTransferBtn = (Button) findViewById(R.id.btnTransfer);
            mReceiveBtn = (Button) findViewById(R.id.btnReceive);
            mCheckOutBtn = (Button) findViewById(R.id.btnCheckOut);
            mPhysicalInvBtn = (Button) findViewById(R.id.btnPhysicalInventory);
            mAddItemUPCBtn = (Button) findViewById(R.id.btnItemTypeAddUPC);
            mAddNewItemBtn = (Button) findViewById(R.id.btnItemTypeAddNew);

            mListController.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleList();
                }
            });

            mDashboardBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without calling setResult, so the caller gets the default
                    // RESULT_CANCELED with no data.
                    finish();
                }
            });

            mViewWorkOrdersBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        Intent intent = new Intent();
                        // The caller receives RESULT_OK with the boolean StartWOMainActivity set
                        // to true. The result reaches it only if this activity was started for a
                        // result.
                        intent.putExtra("StartWOMainActivity", true);
                        setResult(RESULT_OK, intent);

                        finish();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mViewAssetsBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurePreferences mPrefs = new SecurePreferences(InventoryActivity.this);
                    // An empty string is passed on when no version has been stored, and
                    // WebserviceVersion decides what major version that yields.
                    String sWebServiceVersion = mPrefs.getString("WebserviceVersion", "");
                    WebserviceVersion wsVer = new WebserviceVersion(sWebServiceVersion);
                    // Asset access needs a web service major version of at least 2. For example, a
                    // stored version with major 1 shows the update notice and keeps this activity
                    // open.
                    if (wsVer.getMajor() >= 2) {
                        Intent intent = new Intent();
                        intent.putExtra("StartAssetActivity", true);
                        setResult(RESULT_OK, intent);

                        finish();
                    } else {
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_assets)).show();
                    }

                }
            });

            mTransferBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The transfer list opens only when the setup allows inventory
                        // distribution saves. Otherwise an error dialog reports the missing
                        // permission and the panes are left unchanged.
                        if (mWOSetup.getInventoryDistributionSave()) {

                            // If a fragment tagged transfer_list is already present, the tap does
                            // nothing. The list and any open detail stay as they are.
                            TransferListFragment mTransferListFragment = (TransferListFragment) getFragmentManager().findFragmentByTag("transfer_list");
                            if (mTransferListFragment == null) {
                                FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                                mFragmentTransaction.replace(R.id.fragment_list, TransferListFragment.newInstance(), "transfer_list");
                                // Set before commit, which runs asynchronously, so a state save
                                // that happens before the swap completes already records the new
                                // list.
                                mCurrentList = "transfer_list";

                                // The main pane fragment is removed in the same transaction, so
                                // the list swap and the cleared detail take effect in a single
                                // commit.
                                Fragment mDetailFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                                if (mDetailFragment != null) {
                                    mFragmentTransaction.remove(mDetailFragment);
                                }

                                mFragmentTransaction.commit();
                            }

                        } else {
                            Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.transfer_no_permission)).show();
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mReceiveBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The receive list requires the purchase order receive flag. The flow
                        // matches the transfer button, with receive_list as the tag.
                        if (mWOSetup.getPurchaseOrderReceive()) {

                            ReceiveListFragment mReceiveListFragment = (ReceiveListFragment) getFragmentManager().findFragmentByTag("receive_list");
                            if (mReceiveListFragment == null) {
                                FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                                mFragmentTransaction.replace(R.id.fragment_list, ReceiveListFragment.newInstance(), "receive_list");
                                mCurrentList = "receive_list";

                                Fragment mDetailFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                                if (mDetailFragment != null) {
                                    mFragmentTransaction.remove(mDetailFragment);
                                }

                                mFragmentTransaction.commit();
                            }

                        } else {
                            Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.receive_no_permission)).show();
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mCheckOutBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Check in/out has no permission check. Its list is also the default when
                        // there is no saved state.
                        CheckInOutListFragment mCheckInOutListFragment = (CheckInOutListFragment) getFragmentManager().findFragmentByTag("checkinout_list");
                        if (mCheckInOutListFragment == null) {
                            FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                            mFragmentTransaction.replace(R.id.fragment_list, CheckInOutListFragment.newInstance(), "checkinout_list");
                            mCurrentList = "checkinout_list";

                            Fragment mDetailFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                            if (mDetailFragment != null) {
                                mFragmentTransaction.remove(mDetailFragment);
                            }

                            mFragmentTransaction.commit();
                        }

                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mPhysicalInvBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The physical inventory list requires its own setup flag. Otherwise the
                        // flow matches the transfer button.
                        if (mWOSetup.getInventoryPhysicalInventory()) {
                            PhysicalInventoryListFragment mPhysicalInventoryListFragment = (PhysicalInventoryListFragment) getFragmentManager().findFragmentByTag("physical_inventory_list");
                            if (mPhysicalInventoryListFragment == null) {
                                FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                                mFragmentTransaction.replace(R.id.fragment_list, PhysicalInventoryListFragment.newInstance(), "physical_inventory_list");
                                mCurrentList = "physical_inventory_list";

                                Fragment mDetailFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                                if (mDetailFragment != null) {
                                    mFragmentTransaction.remove(mDetailFragment);
                                }

                                mFragmentTransaction.commit();
                            }

                        } else {
                            Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.physinv_no_permission)).show();
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mAddItemUPCBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Both item type buttons depend on the same getItemTypeSave flag. Only the
                        // tag, the fragment class and the denial message differ.
                        if (mWOSetup.getItemTypeSave()) {
                            ItemTypeAddUPCListFragment mItemTypeAddUPCListFragment = (ItemTypeAddUPCListFragment) getFragmentManager().findFragmentByTag("itemtype_addupc_list");
                            if (mItemTypeAddUPCListFragment == null) {
                                FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                                mFragmentTransaction.replace(R.id.fragment_list, ItemTypeAddUPCListFragment.newInstance(), "itemtype_addupc_list");
                                mCurrentList = "itemtype_addupc_list";

                                Fragment mDetailFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                                if (mDetailFragment != null) {
                                    mFragmentTransaction.remove(mDetailFragment);
                                }

                                mFragmentTransaction.commit();
                            }

                        } else {
                            Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.addupc_no_permission)).show();
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mAddNewItemBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Same permission as the add UPC button, with itemtype_addnew_list as the
                        // tag.
                        if (mWOSetup.getItemTypeSave()) {
                            ItemTypeAddNewListFragment mItemTypeAddNewListFragment = (ItemTypeAddNewListFragment) getFragmentManager().findFragmentByTag("itemtype_addnew_list");
                            if (mItemTypeAddNewListFragment == null) {
                                FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                                mFragmentTransaction.replace(R.id.fragment_list, ItemTypeAddNewListFragment.newInstance(), "itemtype_addnew_list");
                                mCurrentList = "itemtype_addnew_list";

                                Fragment mDetailFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                                if (mDetailFragment != null) {
                                    mFragmentTransaction.remove(mDetailFragment);
                                }

                                mFragmentTransaction.commit();
                            }

                        } else {
                            Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.newitem_no_permission)).show();
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
                        Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            Configuration config = getResources().getConfiguration();
            // Pane widths and visibility are set for the current orientation before any list
            // fragment is added.
            applyUIConfigChange(config);

            if (savedInstanceState != null) {
                // Falls back to the check in/out list when the bundle lacks the key.
                mCurrentList = savedInstanceState.getString(SAVED_STATE_LIST, "checkinout_list");
            } else {
                mCurrentList = "checkinout_list";
            }

            // replace removes whatever the list pane holds, including a fragment the
            // FragmentManager restored after recreation, and adds a fresh instance chosen by name.
            // A name that matches no branch leaves the transaction empty, so the pane keeps its
            // current content.
            FragmentTransaction mFragmentTrans = getFragmentManager().beginTransaction();
            if (mCurrentList.equals("checkinout_list")) {
                mFragmentTrans.replace(R.id.fragment_list, CheckInOutListFragment.newInstance(), "checkinout_list");
            } else if (mCurrentList.equals("transfer_list")) {
                mFragmentTrans.replace(R.id.fragment_list, TransferListFragment.newInstance(), "transfer_list");
            } else if (mCurrentList.equals("receive_list")) {
                mFragmentTrans.replace(R.id.fragment_list, ReceiveListFragment.newInstance(), "receive_list");
            } else if (mCurrentList.equals("physical_inventory_list")) {
                mFragmentTrans.replace(R.id.fragment_list, PhysicalInventoryListFragment.newInstance(), "physical_inventory_list");
            } else if (mCurrentList.equals("itemtype_addnew_list")) {
                mFragmentTrans.replace(R.id.fragment_list, ItemTypeAddNewListFragment.newInstance(), "itemtype_addnew_list");
            } else if (mCurrentList.equals("itemtype_addupc_list")) {
                mFragmentTrans.replace(R.id.fragment_list, ItemTypeAddUPCListFragment.newInstance(), "itemtype_addupc_list");
            }
            mFragmentTrans.commit();

	    } catch (Exception e) {
	        Common.SaveExceptionToLog(InventoryActivity.this, e, LOG_TAG);
	    	Common.getSimpleAlertDialog(InventoryActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
	    }    
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity declares it handles. For
        // any other change the activity is recreated, and onCreate applies the layout again.
        applyUIConfigChange(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mCurrentList is null only when onCreate failed before assigning it. Nothing is saved
        // then, and the next onCreate falls back to the check in/out list.
        if (mCurrentList != null) {
            outState.putString(SAVED_STATE_LIST, mCurrentList);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies all UI specific changes considering the new configuration.
     *
     * @param config Configuration containing information such as the screen orientation.
     */
    @SuppressLint("NewApi")
    private void applyUIConfigChange(Configuration config) {
        int nWidth, nHeight;
        // Display.getSize needs API 13, which explains the SDK check and the NewApi suppression.
        // Older versions read the size through getWidth and getHeight.
        if(Build.VERSION.SDK_INT < 13){
            nWidth = getWindowManager().getDefaultDisplay().getWidth();
            nHeight = getWindowManager().getDefaultDisplay().getHeight();
        }
        else{
            Point size = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(size);
            nWidth = size.x;
            nHeight = size.y;
        }

        // In portrait the list starts hidden behind the controller, and the controller shows the
        // show-list icon to match.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mListController.setVisibility(View.VISIBLE);
            mListController.setImageDrawable(this.getResources().getDrawable(R.drawable.action_show_list));
            leftPaneSpacer.setVisibility(View.GONE);
            leftPaneContainer.setVisibility(View.GONE);
            leftPaneSpacer.getLayoutParams().width = 0;
            // This width is used when the pane slides in. It is a third of the display height, so
            // a display 1280 px high gives (int)(1280 * 0.33) = 422 px.
            leftPaneContainer.getLayoutParams().width = (int) (nHeight * 0.33);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mListController.setVisibility(View.GONE);
            leftPaneSpacer.setVisibility(View.VISIBLE);
            leftPaneContainer.setVisibility(View.VISIBLE);
            // The spacer and the container each take a third of the display width. For example,
            // 1280 px wide gives (int)(1280 * 0.33) = 422 px each.
            leftPaneSpacer.getLayoutParams().width = (int) (nWidth * 0.33);
            leftPaneContainer.getLayoutParams().width = (int) (nWidth * 0.33);
        }
    }

    /**
     * Toggles the visibility of the list fragment.
     */
    private void toggleList() {
        // Only portrait is handled. In landscape the pane is always shown and the controller is
        // GONE, so this call does nothing.
        int o = this.getResources().getConfiguration().orientation;
        if (o == Configuration.ORIENTATION_PORTRAIT) {
            // The pane's current visibility decides the direction: a visible pane slides out, a
            // hidden one slides in.
            boolean isShowing = (leftPaneContainer.getVisibility() == View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, isShowing ? R.anim.slide_out_left : R.anim.slide_in_left);
            leftPaneContainer.startAnimation(anim);
            if (isShowing) {
                mListController.setImageDrawable(this.getResources().getDrawable(R.drawable.action_show_list));
                // The Handler is bound to the calling thread's looper. The click arrives on the
                // main thread, so the delayed hide runs there as well.
                Handler handler = new Handler();
                // Hiding waits 500 ms so the slide-out plays on a view that is still visible. A
                // second tap within that time still sees VISIBLE and starts another slide-out
                // instead of a slide-in.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        leftPaneContainer.setVisibility(View.GONE);
                    }
                }, 500);
            } else {
                // The icon now offers to hide the list, the reverse of the portrait default set in
                // applyUIConfigChange.
                mListController.setImageDrawable(this.getResources().getDrawable(R.drawable.action_hide_list));
                // The pane is made visible at once so the slide-in animation can be seen from its
                // first frame.
                leftPaneContainer.setVisibility(View.VISIBLE);
            }
        }
    }

}
