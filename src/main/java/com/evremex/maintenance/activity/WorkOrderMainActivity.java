/*
 * Hosts the work order workspace: a left list pane, a row of filter buttons and a main pane that
 * swaps between work order detail, calendars and an employee map. Fragments are found again by
 * fixed tags, and the navigation methods first pop the "work_order_route_list_filters" back stack
 * entry. While resumed, a broadcast receiver turns sync service broadcasts into progress display,
 * pane locking and data reloads. Between onStart and onStop an update service is bound so a manual
 * sync can also start its timed sync. For webservice major version 2 or higher, each manual sync
 * also captures one location fix and sends it from a background task.
 */
package com.evremex.maintenance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.fragment.BaseFragment;
import com.evremex.maintenance.fragment.DayViewFragment;
import com.evremex.maintenance.fragment.EmployeeMapFragment;
import com.evremex.maintenance.fragment.MonthViewFragment;
import com.evremex.maintenance.fragment.WorkOrderFilterListFragment;
import com.evremex.maintenance.fragment.WorkOrderListFragment;
import com.evremex.maintenance.fragment.WorkOrderMainFragment;
import com.evremex.maintenance.fragment.WorkOrderMapFragment;
import com.evremex.maintenance.fragment.WorkOrderRouteListFragment;
import com.evremex.maintenance.service.ManagerService;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.service.UpdateService;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.view.AdjusterView;
import com.evremex.maintenance.webservice.WorkOrderGPSLocationWS;

import java.util.ArrayList;

/**
 * Fragment tags are the shared contract between this activity's methods: "work_order_list",
 * "work_order_filter_list", "work_order_main", "month_view", "day_view" and "employee_map". The
 * route list fragment is found by its tag, which is also the back stack name that the navigation
 * methods pop.
 */
public class WorkOrderMainActivity extends Activity {
	
	/**
	 * Passed as the tag to Common.SaveExceptionToLog in the catch blocks that log.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.activity.WorkOrderMainActivity";
	
	/**
	 * Set in onCreate; the filter click handler looks it up again by tag if it is null.
	 */
	private WorkOrderListFragment mWorkOrderListFragment;
	/**
	 * Looked up again by tag in updateFilterList and setTempFilter whenever it is null.
	 */
	private WorkOrderFilterListFragment mWorkOrderFilterListFragment;
	
	/**
	 * Number of pending server changes from the last "notifyCount" broadcast. It is set to 0 when
	 * a sync ends, and hideProgress uses it to choose between the update icon and the plain sync
	 * icon.
	 */
	private int mSyncCount;
	/**
	 * Null until a filter is clicked or setAppliedFilter is called; the get...Filter methods
	 * return "" while it is null.
	 */
	private WorkOrderFilter mAppliedFilter;
	
	/**
	 * While this view is not GONE, the back key ends the time adjustment gesture instead of
	 * leaving the activity.
	 */
	public AdjusterView GestureGrabber;
	/**
	 * The spacer and the container are sized and shown or hidden by applyUIConfigChange according
	 * to orientation.
	 */
	private View leftPaneSpacer;
	private View leftPaneContainer;
	
	private Button mShowMain, mAddNewWO, mEmployeeLocations, mCalendar, mDashboard, mAssets;
	private Button mInventory;
	private Button mSync;
	private LinearLayout mProgressBox;
	private ProgressBar mProgressBar, mSyncSpinner;
	private TextView mProgressText, mUpdateText;
	private ImageView mListController;
	private Global mApplication;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, or until onStop stops
	 * the service.
	 */
	private UpdateService mUpdateService;
	/**
	 * Holds the return value of bindService, so onStop unbinds only after a bind that succeeded.
	 */
	private boolean mServiceBound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is logged and shown in an alert, and the activity stays open
		// with whatever part of the UI had been built.
		try {
			// Runs before any view is inflated.
			SyncController.resetSyncStatesFromAll(getApplicationContext());
			mSyncCount = 0;
			// The action bar is hidden; the buttons wired below act as the navigation.
			getActionBar().hide();
			setContentView(R.layout.work_order_main_activity2);
			mApplication = (Global)getApplication();
			GestureGrabber = (AdjusterView)findViewById(R.id.gesture_view);
			GestureGrabber.setDescriptor((TextView)findViewById(R.id.adjust_descriptor));
			
			leftPaneSpacer = findViewById(R.id.left_pane_spacer);
			leftPaneContainer = findViewById(R.id.left_pane_container);
			
			mProgressBox = (LinearLayout)findViewById(R.id.sync_progress);
			mUpdateText = (TextView)findViewById(R.id.update_label);
			mProgressBar = (ProgressBar)findViewById(R.id.pbSync);
			mProgressText = (TextView)findViewById(R.id.sync_label);
			
			mListController = (ImageView)findViewById(R.id.listController);
			mListController.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					toggleList();
				}
			});
			mShowMain = (Button)findViewById(R.id.main);
			mShowMain.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					presentMain();
				}});
			mAddNewWO = (Button)findViewById(R.id.addWO);
			mAddNewWO.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					addNewWorkOrder();
				}});
			mEmployeeLocations = (Button)findViewById(R.id.employeeLocations);
			mEmployeeLocations.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The employee map opens only when Common.checkPlayServices passes; otherwise
					// the click does nothing here.
					if(Common.checkPlayServices(WorkOrderMainActivity.this)) {
						showMapView();
					}
				}});
			mCalendar = (Button)findViewById(R.id.calendar);
			mCalendar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					presentEmployeeMonthlyCalendar(false);
				}});
			mDashboard = (Button)findViewById(R.id.dashboard); 
			mDashboard.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Dashboard closes this activity without setting a result.
					finish();
				}});
			
			mAssets = (Button) findViewById(R.id.assets);
			mAssets.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Assets need webservice major version 2 or higher. If the check passes, the
					// activity finishes with RESULT_OK and the StartAssetActivity extra for its
					// caller; otherwise an alert asks for a newer webservice.
					SecurePreferences settings = new SecurePreferences(WorkOrderMainActivity.this);
					String sWebserviceVersion = settings.getString("WebserviceVersion", "");
					final WebserviceVersion wsv = new WebserviceVersion(sWebserviceVersion);

					//WebService Version greater or equal 02.00.00
					if (wsv.getMajor() >= 2) {
						Intent intent = new Intent();
						intent.putExtra("StartAssetActivity", true);
						setResult(Activity.RESULT_OK, intent);
						WorkOrderMainActivity.this.finish();
					} else {
						Common.getSimpleAlertDialog(WorkOrderMainActivity.this,
										getResources().getString(android.R.string.dialog_alert_title),
										getResources().getString(R.string.update_ws_version_assets)).show();
					}
				}});
			mInventory = (Button)findViewById(R.id.btnInventory);
			mInventory.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SecurePreferences settings = new SecurePreferences(WorkOrderMainActivity.this);
					String sWebserviceVersion = settings.getString("WebserviceVersion", "");
					final WebserviceVersion wsv = new WebserviceVersion(sWebserviceVersion);

					//WebService Version greater or equal 3.2.00
					if (wsv.getMajor() > 3 || (wsv.getMajor() == 3 && wsv.getMinor() >= 2)) {
						Intent intent = new Intent();
						intent.putExtra("StartInventoryActivity", true);
						setResult(Activity.RESULT_OK, intent);
						WorkOrderMainActivity.this.finish();
					} else {
						Common.getSimpleAlertDialog(WorkOrderMainActivity.this,
										getResources().getString(android.R.string.dialog_alert_title),
										getResources().getString(R.string.update_ws_version_inventory)).show();
					}
				}});
			mSync = (Button)findViewById(R.id.sync);
			mSync.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					syncManagerApp();
				}});
			mSyncSpinner = (ProgressBar)findViewById(R.id.sync_spin);
			
			// Runs before the fragments are added, so the pane widths and visibility match the
			// starting orientation.
			applyUIConfigChange(getResources().getConfiguration());
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			
			// New list and filter fragments replace whatever the containers hold on every
			// onCreate; the tags given here are how the rest of the class finds them again.
			mWorkOrderListFragment = WorkOrderListFragment.newInstance();
			ft.replace(R.id.fragment_list, mWorkOrderListFragment, "work_order_list");
			mWorkOrderFilterListFragment = WorkOrderFilterListFragment.newInstance();
			// On a filter click, the filter is stored through WorkOrderFilterUtility and the list
			// cache is cleared. The list is then reloaded, the filter is recorded locally and the
			// time log cache is dropped, so the refreshed main pane reads data under the new
			// filter.
			mWorkOrderFilterListFragment.setOnFilterListItemClickListener(new WorkOrderFilterListFragment.OnFilterListItemClickListener() {
				@Override
				public void itemClick(WorkOrderFilter filter) {
					if(mWorkOrderListFragment == null) {
						mWorkOrderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
					}
					WorkOrderFilterUtility.setAppliedFilter(filter, WorkOrderMainActivity.this);
					
					Global mApplication = (Global)getApplication();
					mApplication.clearWOListCache();
					if(mWorkOrderListFragment != null) {
						mWorkOrderListFragment.updateWorkOrderList();
					}
					mAppliedFilter = filter;
					
					TimeLog.clearTimeLogCache();
					// Only the map, month and day views are refreshed here; any other fragment in
					// the main pane keeps showing data from the old filter.
					Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
					if( currentFragment instanceof WorkOrderMapFragment ) {
						WorkOrderMapFragment frag = (WorkOrderMapFragment)currentFragment;
						frag.initPropertyMapOverlay();
					} else if( currentFragment instanceof MonthViewFragment ) {
						MonthViewFragment frag = (MonthViewFragment)currentFragment;
						frag.updateCalendar();
					} else if( currentFragment instanceof DayViewFragment) {
						DayViewFragment frag = (DayViewFragment)currentFragment;
						frag.updateTimeSpan();
					}
				}
			});
			ft.replace(R.id.fragment_filterBtns, mWorkOrderFilterListFragment, "work_order_filter_list");
			ft.commit();
			
			// Launching with an "asset" extra opens a new work order prefilled with property, unit
			// and asset. Only the asset extra is checked, so property and unit may be null.
			Bundle b = getIntent().getExtras();
			if(b != null && b.getString("asset") != null) {
				addNewWorkOrderFromAsset(b.getString("property"), b.getString("unit"), b.getString("asset"));
			}
		} catch(Exception ex) {
			Common.SaveExceptionToLog(this, ex, LOG_TAG);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	/**
	 * Swaps the sync button to the cancel icon, because pressing it during a sync sets the cancel
	 * flag in syncManagerApp.
	 */
	private void showProgress() {
		Common.CompatSetBackground(this, mSync, R.drawable.cancel_sync_icon);
		mSyncSpinner.setVisibility(View.VISIBLE);
		mProgressBox.setVisibility(View.VISIBLE);
		mUpdateText.setVisibility(View.GONE);
	}
	
	/**
	 * For example, after "notifyCount" reported 3 changes, mSyncCount is 3 and the button shows
	 * the update icon; after a sync it is 0 and shows the sync icon.
	 */
	private void hideProgress() {
		//redraw update button
		if(mSyncCount > 0) {
			Common.CompatSetBackground(this, mSync, R.drawable.update_icon);
		} else {
			Common.CompatSetBackground(this, mSync, R.drawable.sync_icon);
		}
		
		mSyncSpinner.setVisibility(View.GONE);
		mProgressBox.setVisibility(View.GONE);
		mUpdateText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Parses a comma separated id string such as "12,34" into [12, 34], and null or blank input
	 * into an empty list. Entries are parsed as is, so "1,,2" throws NumberFormatException on the
	 * empty entry, while "1,2," parses because split drops trailing empty strings.
	 */
	private ArrayList<Long> splitIDList(String ids) {
		if(ids == null || ids.trim().equals("")) {
		    return new ArrayList<Long>();
		}
		String[] vals = ids.split(",");
		ArrayList<Long> retVal = new ArrayList<Long>(vals.length);
		for(String id : vals) {
		    retVal.add(Long.parseLong(id));
		}
		return retVal;
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
	 * missed. onResume rebuilds the sync state from ManagerService.Is_Syncing to make up for them.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			try {
				// Every branch compares the action, so an intent with no action throws and lands
				// in the catch below.
				if(intent.getAction().equals("com.evremex.maintenance.service.SYNC_STATUS")) {
					if(extras != null) {
						// A false or missing "syncing" value counts as sync finished. It clears
						// the pending count, hides progress, reloads the filter buttons and blanks
						// the change count text.
						if(intent.getExtras().getBoolean("syncing")){
							showProgress();
						} else {
							mSyncCount = 0;
							hideProgress();
							updateFilterList();//incase they changed ui during the sync, set text
							mUpdateText.setText("");
						}
						
						// Checked whether the sync is running or finished, and only when extras
						// exist.
						if(intent.getExtras().getBoolean("invalid_login", false)) {
							Common.getInvalidLoginAlertDialog(WorkOrderMainActivity.this, (Global)getApplication()).show();
						}
					}
				} else if(intent.getAction().equals("com.evremex.maintenance.service.SYNC_UPDATE_UI_MINOR")) {
					//reload the WO list
					WorkOrderListFragment frag = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
					if(frag != null) {
						getContentResolver().notifyChange(frag.getListUri(), null);
					}
					if(extras != null) {
						Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
						// A "lock" broadcast restricts the current main fragment to the ids in
						// "id_list"; any broadcast with extras but without lock=true unlocks it.
						if( currentFragment instanceof BaseFragment ) {
							BaseFragment basefrag = (BaseFragment)currentFragment;
							if(basefrag != null) {
								if(extras.getBoolean("lock")) {
									String ids = extras.getString("id_list");
									basefrag.lockOnIds(splitIDList(ids));
								} else {
									basefrag.unlock();
								}
							}
						}
						
						// A missing "indeterminate" key reads as false. A "progressMax" resets
						// progress to 0 before "progress" from the same broadcast is applied; for
						// example, max 50 with progress 10 leaves the bar at 10 of 50. Missing int
						// keys default to -1 and are skipped.
						mProgressBar.setIndeterminate(extras.getBoolean("indeterminate"));
						if(extras.getInt("progressMax", -1) > -1) {
							mProgressBar.setMax(extras.getInt("progressMax"));
							mProgressBar.setProgress(0);
						}
						if(extras.getInt("progress", -1) > -1) {
							mProgressBar.setProgress(extras.getInt("progress"));
						}
						// The label is changed only when one is sent, so the previous text
						// otherwise remains.
						if(extras.getString("progressLabel") != null) {
							mProgressText.setText(extras.getString("progressLabel"));
						}
					}
				} else if(intent.getAction().equals("com.evremex.maintenance.service.SYNC_UPDATE_UI_MAJOR")) {
					//reload the WO list
					WorkOrderListFragment orderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
					// Both caches are cleared only when the list fragment exists; the other
					// fragments below then reload from whatever the caches hold.
					if(orderListFragment != null) {
						mApplication.clearWOListCache();//clear cache, it may have been updated
						TimeLog.clearTimeLogCache();
						orderListFragment.updateWorkOrderList();
					}
					//reload the current fragment, if it's the WO fragment
					WorkOrderMainFragment woFragment = (WorkOrderMainFragment)getFragmentManager().findFragmentByTag("work_order_main");

					// If the current work order no longer exists, the fragment
					// is removed since it can't be reloaded.
					if(woFragment != null) {
						// The shown work order is looked up again by id; if the sync deleted it,
						// the fragment is removed instead of refreshed, and the main pane is left
						// empty.
						long currentId = woFragment.getWorkOrderId();
						WorkOrder wo = WorkOrder.getWorkOrder(WorkOrderMainActivity.this, currentId);
						if(wo != null) {
							woFragment.updateWorkOrderFragment();
						} else {
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.remove(woFragment);
							ft.commit();
						}
					}
					//reload the calendar, if it's the Calendar fragment
					MonthViewFragment mMonthViewFragment = (MonthViewFragment)getFragmentManager().findFragmentByTag("month_view");
					if(mMonthViewFragment != null) {
						mMonthViewFragment.updateCalendar();
					}
					//reload the day view, if its available
					DayViewFragment mDayViewFragment = (DayViewFragment)getFragmentManager().findFragmentByTag("day_view");
					if(mDayViewFragment != null) {
						mDayViewFragment.updateTimeSpan();
					}
					
					//reload the route list view, if its available
				    WorkOrderRouteListFragment mWorkOrderRouteListFragment = (WorkOrderRouteListFragment)getFragmentManager().findFragmentByTag("work_order_route_list_filters");
					if(mWorkOrderRouteListFragment != null) {
						mWorkOrderRouteListFragment.UpdateWOList();
					}
				}  else if(intent.getAction().equals("notifyCount")) {
					// Count updates are ignored while a sync is running, and the sync end
					// broadcast resets the count anyway.
					if(!ManagerService.Is_Syncing) {
						if(extras != null){
							int count = extras.getInt("count", 0);
							mSyncCount = count;
							// The text is set even for 0, but the icon changes only for a positive
							// count; it goes back to the sync icon only through hideProgress.
							mUpdateText.setText(getResources().getQuantityString(R.plurals.server_changes, count, String.format("%d", count)));
							if(count > 0) {
								Common.CompatSetBackground(WorkOrderMainActivity.this, mSync, R.drawable.update_icon);
							}
						}
					}
				}
			} catch(Exception ex) {
				Common.SaveExceptionToLog(WorkOrderMainActivity.this, ex, LOG_TAG);
				Common.getSimpleAlertDialog(WorkOrderMainActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
			}
		}
	};
	
	/**
	 * The progress state is rebuilt from the static Is_Syncing flag because sync broadcasts sent
	 * while paused were not received.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			if(ManagerService.Is_Syncing) {
				showProgress();
			} else {
				hideProgress();
				updateFilterList();//incase they changed ui during the sync, set text
									//update UI
				WorkOrderListFragment orderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
				if(orderListFragment != null) {
					// Observers of the list URI are prompted to reload, picking up changes made
					// while the activity was not in front.
					getContentResolver().notifyChange(orderListFragment.getListUri(), null);
				}
			}
			// The four actions here must match those tested in mReceiver.onReceive.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evremex.maintenance.service.SYNC_STATUS");
			filter.addAction("com.evremex.maintenance.service.SYNC_UPDATE_UI_MAJOR");
			filter.addAction("com.evremex.maintenance.service.SYNC_UPDATE_UI_MINOR");
			filter.addAction("notifyCount");
			registerReceiver(mReceiver, filter);
		} catch(Exception ex) {
			Common.SaveExceptionToLog(this, ex, LOG_TAG);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	@Override
	protected void onPause() {
		try {
			// Pairs with registerReceiver in onResume. If onResume threw before registering, this
			// throws IllegalArgumentException, which the catch logs and shows.
			unregisterReceiver(mReceiver);
		} catch(Exception ex) {
			Common.SaveExceptionToLog(this, ex, LOG_TAG);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the shared caches on destroy means the next screen that reads them loads fresh
		// data.
		mApplication.clearWOListCache();//clear global cache
		TimeLog.clearTimeLogCache();
		super.onDestroy();
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
        // The binder is cast to UpdateService.UpdateBinder, so the service must return that binder
        // type.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mUpdateService = ((UpdateService.UpdateBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	mUpdateService = null;
        }
    };
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// BIND_AUTO_CREATE creates the service if needed; a false return leaves mServiceBound
    	// false, and onStop skips unbinding.
    	mServiceBound = bindService(new Intent(this, UpdateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Unbinding happens whenever the bind succeeded; stopping only happens once the connection
    	// has been delivered. The service is also stopped, not just unbound.
    	if(mServiceBound) {
	    	unbindService(mServiceConnection);
	    	mServiceBound = false;
    	}
    	// Stopping runs only if onServiceConnected had delivered the service before onStop.
    	if(mUpdateService != null) {
	    	
	    	Intent i = new Intent(this, UpdateService.class);
			stopService(i);
			mUpdateService = null;
    	}
    }

    /**
     * Android calls this only for the configuration changes the activity declares it handles;
     * other changes recreate the activity and go through onCreate instead.
     */
    @SuppressLint("NewApi") 
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyUIConfigChange(newConfig);
	}
    
    private void applyUIConfigChange(final Configuration c) {
    	int width;
    	int height;
    	// Display.getSize exists only from API 13, so older versions read the deprecated getWidth
    	// and getHeight.
    	if (Build.VERSION.SDK_INT < 13) { 
    		width = getWindowManager().getDefaultDisplay().getWidth(); 
    		height = getWindowManager().getDefaultDisplay().getHeight();
    	}
    	else {
    		Point size = new Point();
    		getWindowManager().getDefaultDisplay().getSize(size);
    		width = size.x;
    		height = size.y;
    	}

    	// In portrait the list pane is hidden behind the list controller, with no spacer. Other
    	// orientation values leave the layout unchanged.
    	if(c.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		mListController.setVisibility(View.VISIBLE);
    		mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_show_list));
    		leftPaneSpacer.setVisibility(View.GONE);
    		leftPaneContainer.setVisibility(View.GONE);
    		leftPaneSpacer.getLayoutParams().width = 0;
    		// In portrait the height is the long side, so the pane keeps the width it has in
    		// landscape. For example, on a 800x1280 portrait screen, 1280 * 0.33 gives 422 px, the
    		// same as 1280 * 0.33 in landscape.
    		leftPaneContainer.getLayoutParams().width = (int) (height * 0.33);
    	} else if(c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		mListController.setVisibility(View.GONE);
    		leftPaneSpacer.setVisibility(View.VISIBLE);
    		leftPaneContainer.setVisibility(View.VISIBLE);
    		// In landscape the spacer and the pane each take a third of the width; for example, a
    		// width of 1280 gives 422 px each.
    		leftPaneSpacer.getLayoutParams().width = (int) (width * 0.33);
    		leftPaneContainer.getLayoutParams().width = (int) (width * 0.33);
    	}
	}
    
    /**
     * Has effect only in portrait, since in landscape the pane is always shown.
     */
    public void toggleList() {
    	Configuration c = getResources().getConfiguration();
    	if(c.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		boolean show = leftPaneContainer.getVisibility() == View.VISIBLE ? true : false;
    		leftPaneContainer.startAnimation(AnimationUtils.loadAnimation(this, show ? R.anim.slide_out_left : R.anim.slide_in_left));
    		// When hiding, the pane stays visible for 500 ms so the slide out animation can play,
    		// then becomes GONE. When showing, it becomes visible at once so the slide in
    		// animation is seen.
    		if(show) {
    			mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_show_list));
    			Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						leftPaneContainer.setVisibility(View.GONE);
					}}, 500);
    		} else {
    			mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_hide_list));
        		leftPaneContainer.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * With no sync running, this starts one: location capture for webservice major 2 or higher,
     * the timed sync if the update service is bound, then the ManagerService start. During a sync,
     * the same button instead sets the shared Cancel_Sync flag and shows the cancel label.
     */
    private void syncManagerApp() {
	    if (!ManagerService.Is_Syncing) {
	    	SecurePreferences settings = new SecurePreferences(this);
	    	String sWebserviceVersion = settings.getString("WebserviceVersion", "");
	    	WebserviceVersion wsv = new WebserviceVersion(sWebserviceVersion);
	    	if(wsv.getMajor() >= 2) {
	    		startLocationListener();
	    	}
			//start alarm
		    if(mUpdateService != null){
		    	// Skipped when the service connection has not been delivered yet; the immediate
		    	// sync below still starts.
		    	mUpdateService.initTimedSync();
			}
		    
			//this will immeditely run any changes
			Intent i = new Intent(WorkOrderMainActivity.this, ManagerService.class);
			startService(i);
	    } else {
	    	ManagerService.Cancel_Sync = true;
	    	mProgressText.setText(getResources().getString(R.string.cancel_sync));
	    }
	}
    
    /**
     * Its signature fits a layout android:onClick handler; it performs no action.
     */
    public void emptyOnClick(View v) {
    }
    
    /**
     * Work order id 0 marks a new work order. The list selection is cleared so that no list row
     * stays highlighted while the new work order form is shown.
     */
    private void addNewWorkOrder() {
		//set selected id in the work order list
		WorkOrderListFragment orderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
		if(orderListFragment != null) {
			orderListFragment.setSelectedWorkOrderId(0);//make sure WO list has no selected item
		}
		//create new work order fragment with id 0
		WorkOrderMainFragment woFragment = WorkOrderMainFragment.newInstance();
		woFragment.setWorkOrderId(0);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// popBackStack is queued before this transaction's commit, so the route list entry is
		// popped before the new fragment replaces the main pane.
		getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction.replace(R.id.fragment_main, woFragment, "work_order_main");
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.commit();
		
	}
    
    /**
     * Same steps as addNewWorkOrder, but the new work order is prefilled with property and unit,
     * and an empty asset.
     */
    public void addNewWorkOrderFromPropertyOrUnit(String property, String unit) {
		//set selected id in the work order list
		WorkOrderListFragment orderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
		if(orderListFragment != null) {
			orderListFragment.setSelectedWorkOrderId(0);//make sure WO list has no selected item
		}
		//create new work order fragment with id 0
		WorkOrderMainFragment woFragment = WorkOrderMainFragment.newInstance(property, unit, "");
		woFragment.setWorkOrderId(0);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction.replace(R.id.fragment_main, woFragment, "work_order_main");
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.commit();
	}
    
    /**
     * Called from onCreate when the activity is launched with an "asset" extra.
     */
    public void addNewWorkOrderFromAsset(String property, String unit, String asset) {
    	WorkOrderListFragment orderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
		if(orderListFragment != null) {
			orderListFragment.setSelectedWorkOrderId(0);//make sure WO list has no selected item
		}
		//create new work order fragment with id 0
		WorkOrderMainFragment woFragment = WorkOrderMainFragment.newInstance(property, unit, asset);
		woFragment.setWorkOrderId(0);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction.replace(R.id.fragment_main, woFragment, "work_order_main");
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.commit();
    }
	
	/**
	 * Removes the main pane fragment. If the list has a selected work order, that work order is
	 * shown instead; a selected id of 0 leaves the main pane empty. The removal and the
	 * replacement share one transaction.
	 */
	public void presentMain() {
		FragmentManager fm = getFragmentManager();
		Fragment mainFrag = fm.findFragmentById(R.id.fragment_main);
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if(mainFrag != null) {
			//remove currently presented fragment
			fragmentTransaction.remove(mainFrag);
		}
		//if work order present in list
		WorkOrderListFragment orderList = (WorkOrderListFragment)fm.findFragmentByTag("work_order_list");
		if(orderList != null && orderList.getSelectedWorkOrderId() != 0) {
			WorkOrderMainFragment workOrder = WorkOrderMainFragment.newInstance();
			workOrder.setWorkOrderId(orderList.getSelectedWorkOrderId());
			fragmentTransaction.replace(R.id.fragment_main, workOrder, "work_order_main");
		}
		fragmentTransaction.commit();
	}
	
	/**
	 * Does nothing if a day view already exists, even one for another employee or flag. The new
	 * view receives the list's currently selected work order id.
	 */
	public void presentEmployeeDailyCalendar(String employeeID, boolean showNonAssignedWO) {
		FragmentManager fm = getFragmentManager();
		DayViewFragment dayView = (DayViewFragment)fm.findFragmentByTag("day_view");
		if(dayView == null) {//only allow one dayview fragment
			dayView = DayViewFragment.newInstance(employeeID, showNonAssignedWO);
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentTransaction.replace(R.id.fragment_main, dayView, "day_view");
			WorkOrderListFragment orderList = (WorkOrderListFragment)fm.findFragmentByTag("work_order_list");
			if(orderList != null) {
				dayView.setWorkOrderId(orderList.getSelectedWorkOrderId());
			}
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Does nothing if a month view already exists; otherwise it opens one with the list's selected
	 * work order id.
	 */
	public void presentEmployeeMonthlyCalendar(boolean showNonAssignedWO) {
		FragmentManager fm = getFragmentManager();
		MonthViewFragment monthView = (MonthViewFragment)fm.findFragmentByTag("month_view");
		if(monthView == null) {//only allow one month view fragment
			monthView = MonthViewFragment.newInstance(showNonAssignedWO);
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentTransaction.replace(R.id.fragment_main, monthView, "month_view");
			WorkOrderListFragment orderList = (WorkOrderListFragment)fm.findFragmentByTag("work_order_list");
			if(orderList != null) {
				monthView.setWorkOrderId(orderList.getSelectedWorkOrderId());
			}

			fragmentTransaction.commit();
		}
	}

	/**
	 * Note the argument order: newInstance receives the year before the month, while this method
	 * takes the month first.
	 */
	public void presentEmployeeMonthlyCalendarForDate(boolean showNonAssignedWO, int mMonth, int mYear) {
		FragmentManager fm = getFragmentManager();
		MonthViewFragment monthView = (MonthViewFragment)fm.findFragmentByTag("month_view");
		if(monthView == null) {//only allow one month view fragment
			monthView = MonthViewFragment.newInstance(showNonAssignedWO, mYear, mMonth);
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			fragmentTransaction.replace(R.id.fragment_main, monthView, "month_view");
			WorkOrderListFragment orderList = (WorkOrderListFragment)fm.findFragmentByTag("work_order_list");
			if(orderList != null) {
				monthView.setWorkOrderId(orderList.getSelectedWorkOrderId());
			}

			fragmentTransaction.commit();
		}
	}
	
    /**
     * The list selection is cleared only after the map transaction is committed; the map is tagged
     * "employee_map", so the major update reload does not touch it.
     */
    private void showMapView() {
    	EmployeeMapFragment frag = EmployeeMapFragment.newInstance("");
    	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		getFragmentManager().popBackStack("work_order_route_list_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentTransaction.replace(R.id.fragment_main, frag, "employee_map");
		fragmentTransaction.commit();
		WorkOrderListFragment orderListFragment = (WorkOrderListFragment)getFragmentManager().findFragmentByTag("work_order_list");
		if(orderListFragment != null) {
			orderListFragment.setSelectedWorkOrderId(0);//make sure WO list has no selected item
		}
    }
    
    public WorkOrderFilter getAppliedFilter() {
    	return mAppliedFilter;
    }
    
    public void setAppliedFilter(WorkOrderFilter filter) {
    	mAppliedFilter = filter;
    }
    
    /**
     * Exceptions here are shown in an alert but not logged. If the fragment is neither held nor
     * found by tag, the resulting NullPointerException is shown the same way.
     */
    public void updateFilterList() {
    	try {
		    if(mWorkOrderFilterListFragment == null) {
		    	mWorkOrderFilterListFragment = (WorkOrderFilterListFragment)getFragmentManager().findFragmentByTag("work_order_filter_list");
		    }
		    mWorkOrderFilterListFragment.loadFilterList();
    	} catch(Exception ex) {
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
    }
    
    /**
     * Reselects the stored applied filter in the filter button list, for example after the buttons
     * were reloaded.
     */
    public void setTempFilter() {
    	try {
		    if(mWorkOrderFilterListFragment == null) {
		    	mWorkOrderFilterListFragment = (WorkOrderFilterListFragment)getFragmentManager().findFragmentByTag("work_order_filter_list");
		    }
		    mWorkOrderFilterListFragment.selectFilter(mAppliedFilter);
    	} catch(Exception ex) {
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
		}
    }
    
    /**
     * These getters return "" while no filter is applied; otherwise they return the filter's own
     * value unchanged.
     */
    public String getPropertyFilter() {
    	if(mAppliedFilter == null)
    		return "";
    	return mAppliedFilter.getProperty();
    }
    
    public String getPriorityFilter() {
    	if(mAppliedFilter == null)
    		return "";
    	return mAppliedFilter.getPriority();
    }
    
    public String getCategoryFilter() {
    	if(mAppliedFilter == null)
    		return "";
    	return mAppliedFilter.getCategory();
    }
    
    public String getEmployeeFilter() {
    	if(mAppliedFilter == null)
    		return "";
    	return mAppliedFilter.getEmployee();
    }
    
    public String getStatusFilter() {
    	if(mAppliedFilter == null)
    		return "";
    	return mAppliedFilter.getStatus();
    }
    
    @Override
    public void onBackPressed() {
        // Back has three outcomes: a visible gesture view ends its time adjustment, a running sync
        // blocks leaving with a toast, and otherwise normal back handling applies.
        if(GestureGrabber.getVisibility() != View.GONE){
        	// Finish our time adjusting gesture and return to a stable state
        	GestureGrabber.finishTimeAdjustment();
        	//Look to see if we should update the timespan list view
        	Fragment currentFragment = getFragmentManager().findFragmentById(
					R.id.fragment_main);
        	// Only a day view needs its time span list refreshed after an adjustment ends.
        	if (currentFragment instanceof DayViewFragment) {
    			DayViewFragment frag = (DayViewFragment) currentFragment;
    			frag.updateTimeSpanListView();
    		} 
        }
        // don't leave while a sync is running
        else if(ManagerService.Is_Syncing) {
        	Toast.makeText(this, getResources().getString(R.string.cancel_before), Toast.LENGTH_SHORT).show();
        	return;
        }
        else{
        	// Pass up the event in other circumstances 
        	super.onBackPressed();
        }
	}
    
    /**
     * Location state for one capture per manual sync. It is reset by each startLocationListener
     * call and shared with the listener, the timeout runnable and SyncLocationTask.
     */
    private LocationManager mLocationManager;
    private Handler mLocationTimeout = new Handler();
    private LocationListener mGPSLocationListener;
    private Runnable mLocationRunnable;
    private Location mLocation;
    
    /**
     * Without location permission nothing happens. Otherwise any earlier listener and timeout are
     * cancelled, then updates are requested from the best fine accuracy provider. The first fix
     * stops updates and sends the location; if no fix comes within 60 s, the timeout stops
     * updates.
     */
    private void startLocationListener() {
		if (Utils.hasLocationPermissions(WorkOrderMainActivity.this)){
			if (mLocationManager != null && mGPSLocationListener != null)
				mLocationManager.removeUpdates(mGPSLocationListener);
			mLocationTimeout.removeCallbacks(mLocationRunnable);
			// Cleared so the timeout runnable can tell whether this round received a fix.
			mLocation = null;
			mLocationRunnable = new Runnable() {
				public void run() {
					if (mLocation == null) {// we havent found a location,
											// quit requesting
						if (mGPSLocationListener != null) {
							mLocationManager
									.removeUpdates(mGPSLocationListener);
						}
					}
				}
			};
			
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			mGPSLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					mLocation = location;
					// Only the first fix is used: updates and the timeout are cancelled before the
					// upload task starts.
					mLocationManager.removeUpdates(this);
					mLocationTimeout.removeCallbacks(mLocationRunnable);
					//call web service
					SyncLocationTask sync = new SyncLocationTask();
					sync.execute();
				}
	
				public void onProviderDisabled(String provider) {
					mLocationManager.removeUpdates(this);
					mLocationTimeout.removeCallbacks(mLocationRunnable);
				}
	
				public void onProviderEnabled(String provider) {
				}
	
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// A status of 0 is handled like a disabled provider: updates stop and the
					// timeout is cancelled.
					if (status == 0){// UNAVAILABLE
						mLocationManager.removeUpdates(this);
						mLocationTimeout.removeCallbacks(mLocationRunnable);
					}
				}
			};
	
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Passing true limits the choice to enabled providers. Updates are requested only when
			// GPS or network location is on, with 0 ms and 0 m minimums so the first fix is
			// delivered as soon as it is available.
			String bestProvider = mLocationManager.getBestProvider(criteria, true);
			boolean gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			if(gps_enabled || network_enabled) {// either GPS or Cellular location finding is enabled
				mLocationManager.requestLocationUpdates(bestProvider, 0, 0, mGPSLocationListener);
				mLocationTimeout.postDelayed(mLocationRunnable, 60000);
			}
		}
	}
    
	/**
	 * Sends mLocation to the webservice in the background. The result is empty on success, the
	 * invalid login text for a login error, the service's message for other error codes, and the
	 * exception message if the call throws.
	 */
	private class SyncLocationTask extends AsyncTask<Void, String, String> {
		protected String doInBackground(Void... unused) {
			StringBuffer response = new StringBuffer();
			try {
				// With no location stored nothing is sent, and the result is an empty string.
				if(mLocation != null) {
					WorkOrderGPSLocationWS GPSLocationWS = new WorkOrderGPSLocationWS(WorkOrderMainActivity.this, mLocation);
					GPSLocationWS.sendWebServiceQuery();
					if (GPSLocationWS.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
						response.append(getResources().getString(R.string.invalid_login));
					} else if (GPSLocationWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
						response.append(GPSLocationWS.getErrorMessage());
					}
				}
			} catch(Exception ex) {
				response = new StringBuffer();
				response.append(ex.getMessage());
			}
			return response.toString();
		}
		
		protected void onPostExecute(final String errorMessage) {
			
		}
	}
}
