/*
 * Serves as the app's home screen: it shows a work order count grid, opens the work order, asset
 * and inventory screens, and starts or cancels a server sync. Child screens are started with
 * startActivityForResult, and onActivityResult can chain straight into another screen when the
 * returned extras ask for it. Sync runs in ManagerService. The static ManagerService.Is_Syncing
 * flag blocks navigation, logout and exit while a sync runs, and broadcasts received between
 * onResume and onPause drive the progress UI. Setup data is fetched by RetrieveSetupTask.
 * UpdateService is bound between onStart and onStop. When the web service supports it, a single
 * location fix is captured at sync start and posted to the server.
 */
package com.evremex.maintenance.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.fragment.MainMenuWOCountGridFragment;
import com.evremex.maintenance.fragment.MainMenuWOCountGridFragment.CountCellTag;
import com.evremex.maintenance.fragment.SystemInfoFragmentDialog;
import com.evremex.maintenance.service.ManagerService;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.service.UpdateService;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Common.DashboardGroupByEnum;
import com.evremex.maintenance.utilities.Common.ResponseErrorCodeEnum;
import com.evremex.maintenance.utilities.Common.SortByEnum;
import com.evremex.maintenance.utilities.Common.SortByOrder;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.webservice.WorkOrderGPSLocationWS;
import com.evremex.maintenance.webservice.WorkOrderSetupWS;

import java.util.ArrayList;

public class MainMenuActivity extends Activity {
	public static final String LOG_TAG = "com.evremex.maintenance.activity.MainMenuActivity";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * child screen has just returned.
	 */
	public static final int WORK_ORDER_MAIN_ACTIVITY_CODE = 1;
	public static final int ASSET_ACTIVITY_CODE = 2;
	public static final int INVENTORY_ACTIVITY_CODE = 3;
	
	/**
	 * Keys of boolean result extras that a returning child screen sets to ask this menu to open
	 * another screen next, instead of only coming back to the grid.
	 */
	public static final String START_WOMAIN_ACTIVITY = "StartWOMainActivity";
	public static final String START_ASSET_ACTIVITY = "StartAssetActivity";
	public static final String START_INVENTORY_ACTIVITY = "StartInventoryActivity";
	
	/**
	 * View handles looked up once in onCreate; the receiver, showProgress and hideProgress update
	 * them later, so they must be set before any broadcast is handled.
	 */
	private Button mViewWorkOrdersBtn;
	private Button mViewAssetsBtn;
	private Button mInventoryBtn;	
	private Button mRetrieveSetupBtn;
	private Button mSyncBtn;
	private ImageButton mSystemInfoBtn;
	private ImageButton mLogOutBtn;
	private TextView mUpdateText;	
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private ProgressBar mSyncSpinner;
	private LinearLayout mProgressBox;
	private ImageView mListController;
	private View leftPaneSpacer;
	private View leftPaneContainer;
	
	/**
	 * Grid fragment added in onCreate; every reloadLists call goes through this reference and
	 * checks it for null first.
	 */
	private MainMenuWOCountGridFragment mWOGridFragment;
	
	private Global mApplication;
	/**
	 * True from RetrieveSetupTask.onPreExecute until its onPostExecute finally block, so onResume
	 * does not reload the grid while a setup download is still pending.
	 */
	private boolean mSetupSyncing;
	/**
	 * Server change count from the last notifyCount broadcast; it is reset to 0 when a sync stops
	 * and decides whether hideProgress shows the update icon or the plain sync icon.
	 */
	private int mSyncCount;
	private LocationManager mLocationManager;
    private LocationListener mGPSLocationListener;
    /**
     * Latest fix delivered to the one-shot listener; reset to null at each startLocationListener
     * call so a previous fix is not sent again, and SyncLocationTask posts only when it is
     * non-null.
     */
    private Location mLocation;  	
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
    	try{
            	    	    
    	    super.onCreate(savedInstanceState);
    		
            // Reset sync states left over from a previous run.
            SyncController.resetSyncStatesFromAll(getApplicationContext());
            // Starting at zero makes the first hideProgress show the plain sync icon until a
            // notifyCount broadcast reports pending changes.
            this.mSyncCount = 0;
            
            // Hide the action bar
            ActionBar actionBar = getActionBar();
            actionBar.hide();

			setContentView(R.layout.main_menu);
		
			// Application object holding setup state and connectivity checks, used here and by
			// RetrieveSetupTask.
			mApplication = (Global) this.getApplication();

            leftPaneSpacer = (View) findViewById(R.id.left_pane_spacer);
            leftPaneContainer = (View) findViewById(R.id.left_pane_container);            
            
			//Grab handles on UI elements
			mListController = (ImageView) findViewById(R.id.listController);
            mViewWorkOrdersBtn = (Button) findViewById(R.id.btnViewAllWO);
            mViewAssetsBtn = (Button) findViewById(R.id.btnViewAssets);
            mInventoryBtn = (Button) findViewById(R.id.btnInventory);
            mRetrieveSetupBtn = (Button) findViewById(R.id.btnGetSetUp);            
    		mSyncBtn = (Button) findViewById(R.id.btnSync);
    		mProgressBox = (LinearLayout) findViewById(R.id.sync_progress);
    		mUpdateText = (TextView) findViewById(R.id.update_label);           
    		mProgressBar = (ProgressBar) findViewById(R.id.pbSync);
    		mProgressText = (TextView) findViewById(R.id.sync_label);
    		mSyncSpinner = (ProgressBar) findViewById(R.id.sync_spin);
    		mSystemInfoBtn = (ImageButton) findViewById(R.id.ibSysInfo);
    		mLogOutBtn = (ImageButton) findViewById(R.id.ibLogOut);

            // Show/Hide the menu pane when the bottom (mobile) list button is clicked.
    		mListController.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
                    toggleDashboard();
    			}
    		});
    		
            // Go to the work order list when View All WO button is clicked.
            mViewWorkOrdersBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Every navigation handler checks the sync flag first, so no child screen
                        // opens while ManagerService is running; the user must cancel the sync
                        // before going on.
                        if (ManagerService.Is_Syncing)
                            Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue), Toast.LENGTH_SHORT).show();
                        else
                            goToMain(null);
                    }
                    catch (Exception ex){
                        Common.SaveExceptionToLog(MainMenuActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // Check the stored version of the server-side web service and go to assets if supported.
            mViewAssetsBtn.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
                    try {
                        if (ManagerService.Is_Syncing)
                            Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue), Toast.LENGTH_SHORT).show();
                        else {
                            // The web service version is read from the version stored in
                            // preferences, so no request is made to decide whether the feature is
                            // available.
                            SecurePreferences preferences = new SecurePreferences(MainMenuActivity.this);
                            String webserviceVersion = preferences.getString("WebserviceVersion", "");

                            // Assets need web service major version 2 or above: a stored version
                            // of 2.0 or 3.1 opens the screen, while 1.9 shows the update alert.
                            if((new WebserviceVersion(webserviceVersion)).getMajor() >= 2)
                                goToAssets(null);
                            else
                                Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_assets)).show();
                        }
                    }
                    catch (Exception ex){
                        Common.SaveExceptionToLog(MainMenuActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // Check the stored version of the server-side web service and go to inventory if supported.
            mInventoryBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (ManagerService.Is_Syncing)
                            Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue), Toast.LENGTH_SHORT).show();
                        else {
                            SecurePreferences preferences = new SecurePreferences(MainMenuActivity.this);
                            String webserviceVersion = preferences.getString("WebserviceVersion", "");

                            // Inventory needs version 3.2 or later: any major above 3 passes, and
                            // major 3 passes only with a minor of 2 or more, so 3.1 shows the
                            // alert while 3.2 and 4.0 open the screen.
                            if ((new WebserviceVersion(webserviceVersion)).getMajor() > 3 || ((new WebserviceVersion(webserviceVersion)).getMajor() == 3 && (new WebserviceVersion(webserviceVersion)).getMinor() >= 2))
                                goToInventory();
                            else
                                Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.update_ws_version_inventory)).show();
                        }
                    }
                    catch (Exception ex){
                        Common.SaveExceptionToLog(MainMenuActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // Retrieve and sync setup when Get/Sync Setup is pressed.
            mRetrieveSetupBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (ManagerService.Is_Syncing)
                        Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue), Toast.LENGTH_SHORT).show();
                    else
                        new RetrieveSetupTask(false, false, false).execute();
                }
            });
    		
            // Cancel or start a server sync when the sync button is clicked.		
            mSyncBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The same button both starts and cancels, depending on the sync flag
                        // checked inside syncManagerApp.
                        syncManagerApp();
                    }
                    catch (Exception ex) {
                        Common.SaveExceptionToLog(MainMenuActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // Show the system information dialog when the Information button is clicked.
            mSystemInfoBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        SystemInfoFragmentDialog dialog = SystemInfoFragmentDialog.newInstance();
                        // The tag passed to show identifies the dialog fragment in the fragment
                        // manager.
                        dialog.show(ft, "system_info_fragment_dialog");
                    }
                    catch (Exception ex){
                        Common.SaveExceptionToLog(MainMenuActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // Log out and quit the main activity
            mLogOutBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Logout uses the cancel_before message rather than cancel_before_continue,
                    // matching the back button, since this action leaves the screen instead of
                    // opening another one.
                    if (ManagerService.Is_Syncing)
                        Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before), Toast.LENGTH_SHORT).show();
                    else {
                        AlertDialog builder = (new AlertDialog.Builder(MainMenuActivity.this)).create();
                        builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                        builder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((Global) MainMenuActivity.this.getApplication()).clearGlobal();
                                SecurePreferences preferences = new SecurePreferences(MainMenuActivity.this);

                                SecurePreferences.Editor editor = preferences.edit();
                                editor.removeEncrypted("EncryptedUsername");
                                editor.removeEncrypted("EncryptedPassword");
                                editor.removeEncrypted("AccessAlias");
                                editor.removeEncrypted("AccessDomain");
                                editor.removeEncrypted("AccessToken");
                                editor.removeEncrypted("AccessDBName");
                                editor.putBoolean("AutoLogin", false);
                                editor.commit();

                                finish();
                                // Called after finish so the closing screen slides right and the
                                // previous one slides in from the left.
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        });
                        builder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        builder.setMessage(getResources().getString(R.string.confirm_exit));
                        builder.show();
                    }
                }
            });

            // Hide the left pane by default.
            leftPaneSpacer.setVisibility(View.GONE);
            leftPaneContainer.setVisibility(View.GONE);

            // Show a new work order count grid fragment.
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            mWOGridFragment = MainMenuWOCountGridFragment.newInstance();

            // Replacing by container id with the fragment's TAG leaves one grid fragment in the
            // container and lets it be looked up by that tag.
            ft.replace(R.id.fragment_main, mWOGridFragment, MainMenuWOCountGridFragment.TAG);
            ft.commit();
			
			//Retrieve the application setup if one is not available
			if(!mApplication.setupExists())
                new RetrieveSetupTask(false, false, false).execute();
		}
		catch (Exception ex){
			// Any failure during creation is logged and shown; views after the failing step stay
			// null, and later handlers that touch them will raise exceptions of their own.
			Common.SaveExceptionToLog(this, ex, LOG_TAG);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	@Override
	protected void onResume() {
        try {
            super.onResume();

            // Broadcasts are not received while paused, so the progress UI is brought in line with
            // the current sync flag here. The grid reloads only when no sync is running and no
            // setup retrieval is pending; a pending retrieval refreshes it itself through
            // updateSetup.
            if (ManagerService.Is_Syncing)
                showProgress();
            else {
                hideProgress();
                if (mWOGridFragment != null && !mSetupSyncing)
                    mWOGridFragment.reloadLists();
            }

            // Register to receive broadcast intents when sync changes state
            // Or when an update to the UI is required.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evremex.maintenance.service.SYNC_STATUS");
            filter.addAction("com.evremex.maintenance.service.SYNC_UPDATE_UI_MAJOR");
            filter.addAction("com.evremex.maintenance.service.SYNC_UPDATE_UI_MINOR");
            filter.addAction("notifyCount");
            registerReceiver(mReceiver, filter);
        }
        catch(Exception ex) {
            Common.SaveExceptionToLog(this, ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
	}
	
	@Override
	protected void onPause() {
		try {
			// stop listening for the sync status and unregister the receiver
			unregisterReceiver(mReceiver);
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
			Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	
	/**
	 * Bound service instance, set by the connection callbacks; it is null until the binding
	 * connects and after onStop, so callers check it first.
	 */
	private UpdateService mUpdateService;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUpdateService = null; 
		}
      
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to UpdateService.UpdateBinder to reach the service object
			// directly, which works only for a binding within the same process.
			mUpdateService = ((UpdateService.UpdateBinder) binder).getService(); 
		}
	};
	
	private boolean mServiceBound;
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this,UpdateService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the return value records
		// whether the bind request was accepted, and onStop reads it.
		mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Created at field initialization on the main thread, so the location timeout runnable runs on
	 * the UI thread.
	 */
	private Handler mLocationTimeout = new Handler();
	/**
	 * Replaced at each startLocationListener call; after 60 seconds it stops location updates if
	 * no fix has arrived.
	 */
	private Runnable mLocationRunnable;
	
	@Override
	protected void onStop() {
		super.onStop();
		// mServiceBound is set when bindService succeeds, so unbinding happens only for a
		// binding that was made.
		if(mServiceBound) {
			mServiceBound = false;
			// Unbind and stop the UpdateService
			// to correctly clean up its resources
			unbindService(mServiceConnection);		
			// Stopping after unbinding also ends a started state of the service, so it does not
			// keep running once this screen is no longer visible.
			stopService(new Intent(this, UpdateService.class));
			mUpdateService=null;
		}
	}
	
	@Override
	public void onBackPressed() {
        // Exit is blocked during a sync just like logout, and the user is asked to cancel the sync
        // first.
        if (ManagerService.Is_Syncing)
            Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before), Toast.LENGTH_SHORT).show();

        else {
			// Prompt the user for confirmation upon exit.
			AlertDialog builder = (new AlertDialog.Builder(MainMenuActivity.this)).create();
			builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));			
			
			builder.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((Global) MainMenuActivity.this.getApplication()).clearGlobal();
					// Unlike logout, exit keeps the access values and AutoLogin. It blanks the
					// saved username and password only when AutoLogin is off, so a user with
					// AutoLogin on still signs in automatically next time.
					SecurePreferences preferences = new SecurePreferences(MainMenuActivity.this);
					
					// If auto login is not selected, blank saved credentials
					// so they are not auto prefilled in the login activity.
					if(!preferences.getBoolean("AutoLogin", false)) {
						SecurePreferences.Editor editor = preferences.edit();
						editor.putEncryptedString("EncryptedUsername", "");
						editor.putEncryptedString("EncryptedPassword", "");
						editor.commit();
					}						
					MainMenuActivity.this.finish();
					MainMenuActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});
			
			builder.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing to cancel out of the dialog
				}
			});
			
			builder.setMessage(getResources().getString(R.string.confirm_exit));

			builder.show();	
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen that returns with a flag in its extras is chained into the requested
		// sibling screen, forwarding the bundle to goToMain or goToAssets. Each flag is still
		// gated by the sync check. A return with no data only reloads the grid so that counts
		// changed on the child screen show up.
		if(requestCode == WORK_ORDER_MAIN_ACTIVITY_CODE) {
			if(data != null) {		
				Bundle bundle = data.getExtras();						
				if(bundle != null) {
					if(bundle.getBoolean(START_ASSET_ACTIVITY, false)) {
						try {
							if(ManagerService.Is_Syncing)
								Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue),  Toast.LENGTH_SHORT).show();
							else
								goToAssets(bundle);
						}
						catch (Exception e) {
							Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
							Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
					else if(bundle.getBoolean(START_INVENTORY_ACTIVITY, false)) {
						try {
							if(ManagerService.Is_Syncing)
                                Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue),  Toast.LENGTH_SHORT).show();
							else
								goToInventory();
						}
						catch (Exception e) {
							Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
							Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
				}
			}
			else {
				if(mWOGridFragment != null)					
					mWOGridFragment.reloadLists();				
			}
		}
		else if(requestCode == ASSET_ACTIVITY_CODE) {
			if(data != null) {		
				Bundle bundle = data.getExtras();						
				if(bundle != null) {
					if(bundle.getBoolean(START_WOMAIN_ACTIVITY, false)) {
						try {
							if(ManagerService.Is_Syncing)
                                Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue),  Toast.LENGTH_SHORT).show();
							else	
								goToMain(bundle);
						}
						catch (Exception e) {
							Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
							Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
					else if(bundle.getBoolean(START_INVENTORY_ACTIVITY, false)) {
						try {
							if(ManagerService.Is_Syncing)
                                Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue), Toast.LENGTH_SHORT).show();
							else
								goToInventory();
						}
						catch (Exception e) {
							Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
							Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
				}
			}
			else {
				if(mWOGridFragment != null)					
					mWOGridFragment.reloadLists();				
			}				
		}
		else if(requestCode == INVENTORY_ACTIVITY_CODE) {
			if(data != null) {
				Bundle bundle = data.getExtras();
				if(bundle != null) {
					if(bundle.getBoolean(START_WOMAIN_ACTIVITY, false)) {
						try {
							if(ManagerService.Is_Syncing)
                                Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue),  Toast.LENGTH_SHORT).show();
							else
								goToMain(bundle);
						}
						catch (Exception e) {
							Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
							Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
					else if(bundle.getBoolean(START_ASSET_ACTIVITY, false)) {
						try {
							if(ManagerService.Is_Syncing)
                                Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.cancel_before_continue),  Toast.LENGTH_SHORT).show();
							else
								goToAssets(bundle);
						}
						catch (Exception e) {
							Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
							Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
						}
					}
				}
			}
			else {
				if(mWOGridFragment != null)	
					mWOGridFragment.reloadLists();	
			}			
		}
	}
	
	/**
	 * Works only in portrait; in other orientations the call does nothing. Hiding first plays the
	 * slide-out animation and sets GONE 500 ms later so the animation can run before the pane
	 * leaves the layout. Showing sets VISIBLE at once so the slide-in is visible, and the
	 * controller icon is swapped in both cases.
	 */
	public void toggleDashboard() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            boolean isVisible = (leftPaneContainer.getVisibility() == View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(MainMenuActivity.this, isVisible ? R.anim.slide_out_left : R.anim.slide_in_left);
            leftPaneContainer.startAnimation(animation);

            if (isVisible) {
                mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_show_list));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        leftPaneContainer.setVisibility(View.GONE);
                    }
                }, 500);
            }
            else {
                mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_hide_list));
                leftPaneContainer.setVisibility(View.VISIBLE);
            }
        }
	}
	
	/**
	 * Starts or cancels the manager application sync.
     * Checks to see if the web service version is new enough to support the device location feature.
	 */
	private void syncManagerApp() {
		// Starting a sync first begins a one-shot location capture when the stored web service
		// major version is 2 or more. It then asks a bound UpdateService to set up its timed sync
		// and starts ManagerService. The UI switches to progress mode only when the service's
		// SYNC_STATUS broadcast arrives.
		if(!ManagerService.Is_Syncing) {
			
			SecurePreferences preferences = new SecurePreferences(this);
			String webserviceVersion = preferences.getString("WebserviceVersion", "");			
			if((new WebserviceVersion(webserviceVersion)).getMajor() >= 2)
                startLocationListener();
			
			if(mUpdateService != null)
                mUpdateService.initTimedSync();
			
			final Intent intent = new Intent(MainMenuActivity.this, ManagerService.class);
			startService(intent);
		}
		else {
			// Cancelling only sets the static flag and shows the cancelling label; the progress UI
			// stays until a SYNC_STATUS broadcast reports that syncing has stopped.
			ManagerService.Cancel_Sync = true;
            mProgressText.setText(getResources().getString(R.string.cancel_sync));
		}
	}

	/**
	 * Dispatches on the intent action; the four actions match the filter registered in onResume.
	 * Any exception thrown while updating the UI is logged and shown rather than passed back to
	 * the system.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			try {
				// Receive the status to start or stop the syncing
				if (intent.getAction().equals("com.evremex.maintenance.service.SYNC_STATUS")) {							
					if(bundle != null) {
						// A stopped sync resets the change count before hideProgress runs, so the
						// button goes back to the plain sync icon and the change text is cleared.
						final boolean running = intent.getExtras().getBoolean("syncing");
						if(running)
							showProgress();
						else {
							mSyncCount = 0;
							hideProgress();
							mUpdateText.setText("");
						}
						// The invalid login flag is checked whether the status reports start or
						// stop, so a rejected login is shown in either case.
						if(intent.getExtras().getBoolean("invalid_login", false)) {
							Common.getInvalidLoginAlertDialog(MainMenuActivity.this, (Global) MainMenuActivity.this.getApplication()).show();
						}
					}
				} // Receive progress UI updates
				else if (intent.getAction().equals("com.evremex.maintenance.service.SYNC_UPDATE_UI_MINOR")) {	
					if(bundle != null) {	
						// A missing progressMax or progress reads as -1 and is skipped. The max is
						// applied before the progress because ProgressBar clamps progress to its
						// current max. For example, progressMax 50 with progress 10 in the same
						// broadcast gives 10 of 50, and a new max also resets the bar to 0.
						mProgressBar.setIndeterminate(bundle.getBoolean("indeterminate"));						
						if(bundle.getInt("progressMax", -1) > -1) {
							mProgressBar.setMax(bundle.getInt("progressMax"));
							mProgressBar.setProgress(0);
						}
						if(bundle.getInt("progress", -1) > -1)
							mProgressBar.setProgress(bundle.getInt("progress"));
						
						// The label is replaced only when the broadcast carries one, so
						// progress-only updates keep the current text.
						if(bundle.getString("progressLabel") != null)
							mProgressText.setText(bundle.getString("progressLabel"));					
					}
				} // Receive sync UI updates
				else if (intent.getAction().equals("com.evremex.maintenance.service.SYNC_UPDATE_UI_MAJOR")) {
					// Major updates mean synced data changed, so the grid reloads its counts.
					if(mWOGridFragment != null) {
						mWOGridFragment.reloadLists();
					}
				}
				// Receive the work order count from the server
				else if (intent.getAction().equals("notifyCount") && !ManagerService.Is_Syncing) {				
					if(bundle != null) {	                        
						mSyncCount = bundle.getInt("count", 0);						
						mUpdateText.setText(getResources().getQuantityString(R.plurals.server_changes, mSyncCount, String.format("%d", mSyncCount)));
						if(mSyncCount > 0) 
							Common.CompatSetBackground(MainMenuActivity.this, mSyncBtn, R.drawable.update_icon);						
					}
				}
			}
			catch(Exception e) {
				Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
				Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();
			}
		}
	};	
	
	/**
	 * The sync button turns into a cancel button, and the progress box replaces the change count
	 * text.
	 */
	private void showProgress() {
		Common.CompatSetBackground(MainMenuActivity.this, mSyncBtn, R.drawable.cancel_sync_icon);
		mSyncSpinner.setVisibility(View.VISIBLE);
		mProgressBox.setVisibility(View.VISIBLE);
		mUpdateText.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		// After a sync, or when no sync is running, the icon shows pending server changes when the
		// last count was above zero and the plain sync icon otherwise.
		if(mSyncCount > 0)
			Common.CompatSetBackground(MainMenuActivity.this, mSyncBtn, R.drawable.update_icon);
		else
			Common.CompatSetBackground(MainMenuActivity.this, mSyncBtn, R.drawable.sync_icon);
		mSyncSpinner.setVisibility(View.GONE);
		mProgressBox.setVisibility(View.GONE);
		mUpdateText.setVisibility(View.VISIBLE);
	}
		
	/**
	 * The bundle is forwarded only when it carries an asset string, so the work order list opens
	 * for that asset; otherwise it opens with no extras.
	 */
	private void goToMain(Bundle bundle) throws Exception {
		Intent intent = new Intent(this, WorkOrderMainActivity.class);	
		if(bundle != null) {
			if(bundle.getString("asset") != null)
				intent.putExtras(bundle);
		}
		startActivityForResult(intent, WORK_ORDER_MAIN_ACTIVITY_CODE);
	}
	
	/**
	 * The bundle is forwarded only when AssetId is above 0; an id of 0 or a missing one opens the
	 * asset screen with no preselection.
	 */
	private void goToAssets(Bundle bundle) throws Exception {
		Intent intent = new Intent(this, AssetActivity.class);
		if(bundle != null) {
			if(bundle.getLong("AssetId", 0) > 0)
				intent.putExtras(bundle);
		}
		startActivityForResult(intent, ASSET_ACTIVITY_CODE);
	}
	
	private void goToInventory() throws Exception {
		Intent intent = new Intent(this, InventoryActivity.class);
		startActivityForResult(intent, INVENTORY_ACTIVITY_CODE);
	}
	
	/**
	 * Builds the work order list filter from the grid cells the user selected, then opens the list
	 * with it applied. Row and column keys are joined with '^': cells at (A, X) and (B, Y) give
	 * rows "A^B" and columns "X^Y". Each joined string is stored in whichever filter field the
	 * grid currently groups that axis by. If nothing is selected, the cleared default filter is
	 * saved and applied unchanged.
	 */
	private void goToMainWithSelected() throws Exception {
		ArrayList<CountCellTag> selectedCells = null;
		if(mWOGridFragment != null)
			selectedCells = mWOGridFragment.getSelectedCells();
		
		WorkOrderFilter filter = WorkOrderFilterUtility.getDefaultFilter(this);
		filter.clearFilterValues();
			
		// iterate over the selected cells to determine the
		// values to set in the work order filter.
		if(selectedCells != null && selectedCells.size() > 0) {
			// A selection always sorts by work order number in ascending order.
			filter.setSortBy(SortByEnum.SortByWONumber);
			filter.setSortOrder(SortByOrder.Ascend);
				
			StringBuilder row = new StringBuilder();
			StringBuilder column = new StringBuilder();
			for(int i = 0; i < selectedCells.size(); i++) {
				if(i == 0) {
						
					row.append(selectedCells.get(i).getRow());
					column.append(selectedCells.get(i).getColumn());											
				}
				else {

					row.append("^" + selectedCells.get(i).getRow());
					column.append("^" + selectedCells.get(i).getColumn());
				}
			}
				
			// The fragment is non-null here because selectedCells can only be non-null when it was
			// read from the fragment. When rows and columns use the same grouping, the row value
			// is set last and is the one kept.
			if(mWOGridFragment.getCurrentColumnGroupBy() == DashboardGroupByEnum.ByCategory)
				filter.setCategory(column.toString());
			else if(mWOGridFragment.getCurrentColumnGroupBy() == DashboardGroupByEnum.ByPriority)
				filter.setPriority(column.toString());
			else if(mWOGridFragment.getCurrentColumnGroupBy() == DashboardGroupByEnum.ByStatus)
				filter.setStatus(column.toString());
				
			if(mWOGridFragment.getCurrentRowGroupBy() == DashboardGroupByEnum.ByProperty)
				filter.setProperty(row.toString());
			else if(mWOGridFragment.getCurrentRowGroupBy() == DashboardGroupByEnum.ByCategory)
				filter.setCategory(row.toString());
			else if(mWOGridFragment.getCurrentRowGroupBy() == DashboardGroupByEnum.ByPriority)
				filter.setPriority(row.toString());
			else if(mWOGridFragment.getCurrentRowGroupBy() == DashboardGroupByEnum.ByStatus)
				filter.setStatus(row.toString());
			}
			
		// The filter is saved and then marked as applied before the list starts, because the list
		// is opened without extras and gets its filter only from there.
		filter.write(this);
		
		// Set the filter to use with the work order list
		WorkOrderFilterUtility.setAppliedFilter(filter, this);
		
		startActivityForResult(new Intent(this, WorkOrderMainActivity.class), WORK_ORDER_MAIN_ACTIVITY_CODE);
	}
	
	/**
	 * Updates the screen to show a new setup if one has been downloaded.
	 */
	private void updateSetup() {		
		// Setup changes show up only through a reload of the grid counts.
		if(mWOGridFragment != null)
			mWOGridFragment.reloadLists();
	}	
	
	/**
	 * Posts the captured location to the server in the background and returns an error text. The
	 * text is empty on success or when there is no fix, holds the invalid login string for a login
	 * error, holds the server message for other error codes, and holds the exception message on
	 * failure.
	 */
	private class SyncLocationTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            StringBuffer errorMsg = new StringBuffer();
            try {

                if (mLocation != null) {

                    WorkOrderGPSLocationWS locationWS = new WorkOrderGPSLocationWS(MainMenuActivity.this, mLocation);
                    locationWS.sendWebServiceQuery();
                    if (locationWS.getErrorCode() == ResponseErrorCodeEnum.LoginError.index())
                        errorMsg.append(getResources().getString(R.string.invalid_login));
                    else if (locationWS.getErrorCode() != ResponseErrorCodeEnum.Ok.index())
                        errorMsg.append(locationWS.getErrorMessage());
                }
            } catch (Exception ex) {
                // A new buffer means a thrown exception reports only its own message, without any
                // text appended before it.
                errorMsg = new StringBuffer();
                errorMsg.append(ex.getMessage());
            }
            return errorMsg.toString();
        }

        @Override
        protected void onPostExecute(String errorMessage) {

        }
    }
	
	/**
	 * Downloads setup data behind a modal progress dialog. The flags choose what happens on
	 * success: open the work order list, either plain or filtered by the selected grid cells, or
	 * refresh the grid and optionally start a sync.
	 */
	private class RetrieveSetupTask extends AsyncTask<Void, String, String> {		
		private final ProgressDialog mPd = new ProgressDialog(MainMenuActivity.this);
		private boolean mGoToMain = false;
		private boolean mGoToMainWithSelected = false;
		private boolean mStartSync = false;		
		
		public RetrieveSetupTask(boolean goToMain, boolean goToMainWithSelected, boolean startSync) {
			mGoToMain = goToMain;
			mGoToMainWithSelected = goToMainWithSelected;
			mStartSync = startSync;
		}
		
		@Override
		protected void onPreExecute() {
			// The flag is set on the UI thread before the background work starts, so an onResume
			// during the download does not reload the grid.
			mSetupSyncing = true;
            mPd.setMessage(getResources().getString(R.string.retrieve_setup));
			// The dialog cannot be cancelled, so the user cannot act on the menu until the
			// download ends.
			mPd.setCancelable(false);
			mPd.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String errorMessage = null;
			WorkOrderSetupWS setupWS = null;
			try {
				// When offline no query is sent and no error is returned; onPostExecute then shows
				// a retrieval error only if no setup exists already.
				if (mApplication.isConnectedToInternet()) {
					setupWS = new WorkOrderSetupWS(MainMenuActivity.this);
					setupWS.sendWebServiceQuery();
					// Errors are turned into exceptions carrying display text; a login failure
					// carries the invalid_login string so onPostExecute can recognise it by exact
					// string comparison.
					if (setupWS.getErrorCode() == ResponseErrorCodeEnum.LoginError.index())
						throw new Exception(getResources().getString(R.string.invalid_login));
					else if (setupWS.getErrorCode() != ResponseErrorCodeEnum.Ok.index())
						throw new Exception(setupWS.getErrorMessage());
						
					// If the set up was updated, clear current global setup data to make room for the new setup 
					if (setupWS.getIsSetupUpdated()) {							
						// Current setup data is cleared only when the server reports that the
						// setup has changed.
						mApplication.clearSetup();
					}
				}
			}
			catch (Exception e) {
				Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);					
				errorMessage = e.getMessage();
			}
			
			if(mPd.isShowing())
				mPd.dismiss();
			
			return errorMessage;
		}
		
		@Override
		protected void onPostExecute(String errorMessage) {
			
			try {
				// A null or empty message is treated as success. Even then, a missing setup is
				// reported as an error before any navigation or sync takes place.
				if (errorMessage != null && !errorMessage.equals("")) {										
					if (errorMessage.equals(getResources().getString(R.string.invalid_login)))
						Common.getInvalidLoginAlertDialog(MainMenuActivity.this, mApplication).show();
					else
						Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), errorMessage).show();	
				}
				else {					
					if(!mApplication.setupExists())
						Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), "Unable to retreive setup data").show();					
                    else if (mGoToMain) {
                        if (mGoToMainWithSelected)
                            goToMainWithSelected();
                        else
                            goToMain(null);
                    } else {
                        updateSetup();
                        if (mStartSync)
                            syncManagerApp();
                    }
				}
			}
			catch (Exception e) {
				Common.SaveExceptionToLog(MainMenuActivity.this, e, LOG_TAG);
				Common.getSimpleAlertDialog(MainMenuActivity.this, getResources().getString(R.string.error), e.getMessage()).show();				
			}
			finally {
				// Reset in finally so the flag clears even when navigation or sync throws, letting
				// onResume reload the grid again.
				mSetupSyncing = false;
			}
		}		
	}

	/**
	 * Starts listening for location changes to be sent to the server.
	 */
    private void startLocationListener() {
        // Nothing happens without location permission, so the sync simply runs without a location.
        if(Utils.hasLocationPermissions(this)) {
            // Any listener and timeout from an earlier sync are removed, and the old fix is
            // dropped, so repeated syncs do not stack listeners or post a stale position.
            if(mLocationManager != null && mGPSLocationListener != null)
                mLocationManager.removeUpdates(mGPSLocationListener);
            mLocationTimeout.removeCallbacks(mLocationRunnable);
            mLocation = null;
            mLocationRunnable = new Runnable() {
                @Override
                public void run() {
                    // On timeout the updates stop only if no fix has arrived yet.
                    if(mLocation == null && mGPSLocationListener != null)
                        mLocationManager.removeUpdates(mGPSLocationListener);
                }
            };

            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mGPSLocationListener = new LocationListener() {

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // An out-of-service provider or a disabled provider ends the capture the same
                    // way a timeout does, without sending anything.
                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        mLocationManager.removeUpdates(this);
                        mLocationTimeout.removeCallbacks(mLocationRunnable);
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    mLocationManager.removeUpdates(this);
                    mLocationTimeout.removeCallbacks(mLocationRunnable);
                }

                @Override
                public void onLocationChanged(Location location) {
                    // The first fix is stored, updates and the timeout are cancelled, and a single
                    // SyncLocationTask posts it.
                    mLocation = location;
                    mLocationManager.removeUpdates(this);
                    mLocationTimeout.removeCallbacks(mLocationRunnable);

                    // This is a one time update, so launch the task and not a timer
                    SyncLocationTask task = new SyncLocationTask();
                    task.execute();
                }
            };

            // Define a criteria for determining which provider to request location data from
            Criteria criteria = new Criteria();
            // getBestProvider with enabledOnly true picks the best enabled provider for fine
            // accuracy, and updates are requested only if GPS or network location is enabled.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Decide which provider to use
            String provider = mLocationManager.getBestProvider(criteria, true);

            // Is the location provider enabled?
            if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // With a minimum time and distance of 0, the first available fix is delivered
                // right away; the 60 * 1000 ms timeout stops the wait after 60 seconds.
                mLocationManager.requestLocationUpdates(provider, 0, 0, mGPSLocationListener);
                mLocationTimeout.postDelayed(mLocationRunnable, 60 * DateUtils.SECOND_IN_MILLIS);
            }
        }
    }
}
