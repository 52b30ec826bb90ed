/*
 * Shows a matrix of work order counts where each column and each row stands for one value of a
 * chosen grouping: status, category, priority, property or call-date week. reloadLists restarts
 * WOGridListLoader, which reads the setup lists and one row per work order off the main thread.
 * onLoadFinished copies the setup lists, fills the two title lists through setHeaderList and calls
 * UpdateCountGrid to build the headers, count rows and adapters. A two-finger swipe over the grid
 * scrolls one title list, and setTitleIndex snaps it, stores the new grouping and schedules a
 * rebuild. Tapping a header or count cell goes through goToMain, which turns the cell's row and
 * column values into the applied work order filter and opens the work order list.
 */
package com.evremex.maintenance.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.dataclasses.setup.Status;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderInformation;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.view.ObservableHorizontalScrollView;
import com.evremex.maintenance.widget.AbsHorizontalListView;
import com.evremex.maintenance.widget.HorizontalListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Serves as the callbacks for the one loader under LOADER_ID, whose result is the list of work
 * order rows. The loader callbacks, the touch and scroll listeners and the delayed grid refresh
 * all change the state below on the main thread.
 */
public class MainMenuWOCountGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<WorkOrderInformation>>{
	
	public static String TAG = "main_menu_wo_count_grid";
	/**
	 * Passed to Common.SaveExceptionToLog by each catch block in the fragment's own methods.
	 */
	public static String LOG_TAG = "com.evremex.maintenance.MainMenuWOCountGrid";
	
	/**
	 * Formats the week-start dates used as call-date headers, and goToMain parses those header
	 * strings back into times, so both directions must use this same formatter.
	 */
	private DateFormat mLocalDF;
	/**
	 * Display names of the groupings, from a string array resource. setHeaderList compares them
	 * with stringToDisplay of the current enums using equals, so a name here must match that text
	 * exactly to be left out of the other title list.
	 */
	private String[] mDashboardGroupBys;
	/**
	 * mRowHeaders shows one label per row and mWOCountGrid shows one row of counts per label at
	 * the same position, which is why mOnScrollListener keeps their scroll offsets equal.
	 */
	private ListView mWOCountGrid, mRowHeaders;
	/**
	 * Horizontal list of grouping names; the entry that setTitleIndex(true) snaps to becomes
	 * mCurrentRowGroupBy.
	 */
	private HorizontalListView mRowHeaderTitleList;
	/**
	 * mColumnHeaderContainer holds the column header strip and mHorizontalScrollView holds the
	 * grid body; mHorizontalScrollViewListener copies each one's horizontal offset onto the other.
	 */
	private ObservableHorizontalScrollView mHorizontalScrollView, mColumnHeaderContainer;
	/**
	 * Vertical list of grouping names; the entry that setTitleIndex(false) snaps to becomes
	 * mCurrentColumnGroupBy.
	 */
	private ListView mColumnHeaderTitleList;
	private View mSpacer;
	/**
	 * Emptied and refilled with a single TableRow of column header cells by each UpdateCountGrid.
	 */
	private TableLayout mColumnHeaders;
	private Context mContext;
	private Common.HorizontalScrollViewListener mHorizontalScrollViewListener;
	private View.OnTouchListener mOnTouchListener;
	/**
	 * Visible from onCreateLoader until onLoadFinished.
	 */
	private LinearLayout mProgressBar;
	private GridRowTitleAdapter mRowTitleAdapter;
	private GridColumnTitleAdapter mColumnTitleAdapter;
	private WOCountGridAdapter mGridAdapter;
	private GridRowHeaderAdapter mRowHeaderAdapter;
	/**
	 * mColumnHeaderList and mRowHeaderList hold the headers in display order, and position i of
	 * mColumnHeaderList is position i of every row's count list. mPropertyList holds the property
	 * codes from the loader and stays empty when there are more than 200 of them.
	 */
	private ArrayList<String> mColumnHeaderList, mRowHeaderList, mPropertyList;
	/**
	 * Setup values copied from the loader in onLoadFinished, which fix the order of the category,
	 * priority, property and status headers. mOrderedHardcodedStatusList fixes the order of the
	 * eight known statuses, and mWeekList receives the week-start strings built for call-date
	 * headers.
	 */
	private ArrayList<String> mPriorityList,mCategoryList,mStatusList,mOrderedHardcodedStatusList, mWeekList;
	/**
	 * Replaced by a new empty list at the start of each UpdateCountGrid and handed out by
	 * getSelectedCells.
	 */
	private ArrayList<CountCellTag> mSelectedList;
	/**
	 * Latest loader result, null until the first load finishes; an empty result makes
	 * UpdateCountGrid fall back to the full setup lists for its headers.
	 */
	private ArrayList<WorkOrderInformation> mWOInfoList;
	/**
	 * The groupings of the two axes. onActivityCreated starts them as status columns and category
	 * rows, and setTitleIndex replaces them.
	 */
	private Common.DashboardGroupByEnum mCurrentColumnGroupBy, mCurrentRowGroupBy;
	/**
	 * mSkipPropertyChoice is set when the loader returns more than 200 property codes, and it
	 * drops Property from both title lists. mRowHeaderEnabled and mCountGridEnabled are cleared
	 * while the other list is being dragged, so the dragged list does not have scroll positions
	 * pushed back onto it.
	 */
	private boolean mSkipPropertyChoice,mRowHeaderEnabled=true, mCountGridEnabled=true;
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * Id passed to restartLoader in reloadLists.
	 */
	public static final int LOADER_ID = 6;
	/**
	 * Shared by the row header adapter and the grid adapter. mIsMainLoading lets only the first
	 * tap through until onResume, or a failure inside goToMain, clears it again, so rapid taps do
	 * not open the work order list twice.
	 */
	private CellClickListener mOnCellClickListener = new CellClickListener(){
		@Override
		public void onCellClick(CountCellTag tag) {
			if(!mIsMainLoading){
				mIsMainLoading = true;
				goToMain(tag);
			}
		}
	};
	/**
	 * Pointer ids captured on the first two-finger move. Later moves look up the first finger by
	 * its id, because a pointer's index can change between events.
	 */
	private int mPointerId1, mPointerId2;
	/**
	 * Overlay shown while a regrouping refresh is pending; its touch listener consumes every
	 * event, so the grid underneath cannot be touched.
	 */
	private FrameLayout mUpdateGridPB;
	/**
	 * Finger positions from the last two-finger move. A value of -1 marks that no swipe has
	 * started, and ACTION_UP sets all four back to -1.
	 */
	private float mLastTouchX1 = -1, mLastTouchY1 = -1, mLastTouchX2=-1, mLastTouchY2=-1;
	
	private TableRow mColumns;
	
	/**
	 * mEditingColumns and mEditingRows lock a swipe to one title list until the fingers lift.
	 * mHeaderSwipe makes setTitleIndex return at once while two fingers are moving. mGridLoading
	 * stops reloadLists from restarting a load that is still running. mIsMainLoading blocks a
	 * second launch of the work order list.
	 */
	private boolean mEditingColumns = false, mEditingRows = false,mHeaderSwipe = false, mGridLoading = false, mIsMainLoading = false;	
	
	/**
	 * orderStatusList rebuilds mOrderedHardcodedStatusList whenever its size differs from this
	 * value.
	 */
	private static int HARDCODED_STATUS_COUNT = 8;
	
	/**
	 * Creates the fragment with no arguments; all its state is built in the lifecycle methods and
	 * the loader callbacks.
	 */
	public static MainMenuWOCountGridFragment newInstance(){
		MainMenuWOCountGridFragment frag = new MainMenuWOCountGridFragment();
		return frag;
	}
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one has
	 * to stay.
	 */
	public MainMenuWOCountGridFragment(){}
	
	/**
	 * Receives the row and column values of a tapped header or count cell.
	 */
	public interface CellClickListener {
		public abstract void onCellClick(CountCellTag cellTag);
	}
	
	public Common.DashboardGroupByEnum getCurrentRowGroupBy(){
		return mCurrentRowGroupBy;
	}
	
	public Common.DashboardGroupByEnum getCurrentColumnGroupBy(){
		return mCurrentColumnGroupBy;
	}
	
	/**
	 * Starts a new load of setup lists and work orders unless one is already running.
	 * restartLoader discards any earlier loader under LOADER_ID and calls onCreateLoader, and
	 * mGridLoading is cleared only at the end of onLoadFinished.
	 */
	public void reloadLists() {
		try{
			if(!mGridLoading){
				mGridLoading=true;
				getLoaderManager().restartLoader(MainMenuWOCountGridFragment.LOADER_ID, null, this);
			}
		}catch(Exception e)
		{
			// As in the other catch blocks here, the error is written to the log and shown in an
			// alert, and the method then returns normally.
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives the activity. It is used for the title adapters, the
		// header TableRow and the display strings of the groupings.
		mContext = getActivity().getApplicationContext();
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag here lets cells accept taps again each time the fragment comes back to
		// the foreground, for example after the work order list opened by goToMain closes.
		mIsMainLoading = false;

	}
  
	/**
	 * Runs after onCreateView, so getView() returns the inflated layout. It wires the views and
	 * listeners and sets the default groupings but loads no data; the grid is filled only after
	 * reloadLists starts the loader.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try{
			mLocalDF = Common.LocaleDateFormat(getActivity());
			
			mDashboardGroupBys = getResources().getStringArray(R.array.dashboard_group_by);
			
			mProgressBar = (LinearLayout)getView().findViewById(R.id.pbCountGrid);
			mUpdateGridPB = (FrameLayout)getView().findViewById(R.id.pbGridUpdate);			
			mWOCountGrid = (ListView)getView().findViewById(R.id.lvWOCountGrid);
			mRowHeaders = (ListView) getView().findViewById(R.id.lvRowHeaders);
			mHorizontalScrollView = (ObservableHorizontalScrollView)getView().findViewById(R.id.horizontalWOCountGridMatrix);
			mColumnHeaderContainer = (ObservableHorizontalScrollView)getView().findViewById(R.id.columnHeaderContainer);
			mSpacer = getView().findViewById(R.id.viewSpacer);
			mColumnHeaders = (TableLayout) getView().findViewById(R.id.tlColumnHeaders);
			mRowHeaderTitleList = (HorizontalListView)getView().findViewById(R.id.hlvRowHeaderTitle);
			mColumnHeaderTitleList = (ListView)getView().findViewById(R.id.lvColumnHeaderTitle);
			
			// Consuming every touch on the overlay keeps taps and swipes from reaching the grid
			// while it is being rebuilt.
			mUpdateGridPB.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			// Copies one scroll view's offset onto the other. Scrolling the second view to the
			// offset it already has causes no further change, so the copying stops after one echo.
			mHorizontalScrollViewListener = new Common.HorizontalScrollViewListener(){
				@Override
				public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {			
					if(scrollView == mHorizontalScrollView)
						mColumnHeaderContainer.scrollTo(x,y);
					else if(scrollView == mColumnHeaderContainer)
						mHorizontalScrollView.scrollTo(x, y);			
				}				
			};
			
			mOnScrollListener = new AbsListView.OnScrollListener(){
				@Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
			        // Each list mirrors its scroll position onto the other. The flags block the
			        // echo while the other list is being dragged, so the two do not push against
			        // each other. A list already at that position is left alone, so the echo does not
			        // relayout both lists on every frame.
			        if(view == mRowHeaders){
				        View v = view.getChildAt(0);
				        if(v!=null && mRowHeaderEnabled && (mWOCountGrid.getFirstVisiblePosition() != firstVisibleItem || mWOCountGrid.getChildAt(0) == null || mWOCountGrid.getChildAt(0).getTop() != v.getTop()))
				            mWOCountGrid.setSelectionFromTop(firstVisibleItem, v.getTop());
			        }
			        else if(view==mWOCountGrid){
			        	View v = view.getChildAt(0);
				        if(v!=null && mCountGridEnabled && (mRowHeaders.getFirstVisiblePosition() != firstVisibleItem || mRowHeaders.getChildAt(0) == null || mRowHeaders.getChildAt(0).getTop() != v.getTop()))
				            mRowHeaders.setSelectionFromTop(firstVisibleItem, v.getTop());
			        }
			    }

			    @Override
			    public void onScrollStateChanged(AbsListView view, int scrollState){
			    	// A touch drag on one list switches off mirroring from the other list until
			    	// the dragged list is idle again. A fling changes neither flag, so a flag
			    	// cleared by the drag stays cleared until the fling ends.
			    	if(view==mRowHeaders){
				        if(scrollState == SCROLL_STATE_IDLE)
				            mCountGridEnabled = true;
				        else if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				            mCountGridEnabled = false;
			    	}
			    	else if(view==mWOCountGrid){
				        if(scrollState == SCROLL_STATE_IDLE)
				            mRowHeaderEnabled = true;
				        else if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				            mRowHeaderEnabled = false;
			    	}
			    }
			};
			
			mWOCountGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mRowHeaders.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mColumnHeaderContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mHorizontalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			
			// One listener serves both lists and tells them apart by identity.
			mWOCountGrid.setOnScrollListener(mOnScrollListener);
			mRowHeaders.setOnScrollListener(mOnScrollListener);
			mHorizontalScrollView.setScrollViewListener(mHorizontalScrollViewListener); 
			mColumnHeaderContainer.setScrollViewListener(mHorizontalScrollViewListener);		
			
			// Shared by the grid, the row headers and both scroll views. It returns true only for
			// two-finger moves, so one-finger gestures still scroll the views as usual, while two
			// fingers scroll one of the title lists instead.
			mOnTouchListener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;  
					case MotionEvent.ACTION_MOVE:
						//Swiping the headers requires two fingers
						if(event.getPointerCount() == 2){
							mHeaderSwipe = true;
							
							// The first two-finger move only records a baseline for both fingers
							// and their ids; after that, only the first finger's motion is
							// measured.
							if(mLastTouchX1 < 0 ||mLastTouchY1 < 0 || mLastTouchX2 < 0 || mLastTouchY2 < 0){
								mLastTouchX1 = event.getX(0);
								mLastTouchY1 = event.getY(0);
								
								mLastTouchX2 = event.getX(1);
								mLastTouchY2 = event.getY(1);
								
								mPointerId1 = event.getPointerId(0);
								mPointerId2 = event.getPointerId(1);
							}
							else{
								int pointerIndex1 = event.findPointerIndex(mPointerId1);
																
								// These are deltas since the previous move event, because the
								// stored position is updated at the end of each move.
								final float dx1 = event.getX(pointerIndex1) - mLastTouchX1;
								final float dy1 = event.getY(pointerIndex1) - mLastTouchY1;
								
								//Track which view is being edited, 
								//lock it until all fingers are lifted
								if(!mEditingColumns && !mEditingRows){
									// The first clear direction decides the lock. With dx1 = 30
									// and dy1 = -10 the swipe edits rows, so the row title list is
									// scrolled 30 px the opposite way over 100 ms, and it keeps
									// editing rows even if later moves are mostly vertical. Equal
									// magnitudes, such as a first delta of 0 and 0, lock nothing,
									// and the next move tries again.
									if(Math.abs(dx1) > Math.abs(dy1))
										mEditingRows = true;
									else if(Math.abs(dx1) < Math.abs(dy1))
										mEditingColumns = true;
								}
								
								//Perform the edit, scrolling against the finger movement
								if(mEditingRows)
									mRowHeaderTitleList.smoothScrollBy(-(int)dx1, 100);
								else if(mEditingColumns)
									mColumnHeaderTitleList.smoothScrollBy(-(int)dy1, 100);								
								
								mLastTouchX1 = event.getX(pointerIndex1);
								mLastTouchY1 = event.getY(pointerIndex1);								
							}						
							
							// Consuming the move keeps the grid and scroll views from scrolling
							// under the two-finger swipe.
							return true;						
						}
						break;
					// Only the last finger lifting ends the swipe, because ACTION_POINTER_UP falls
					// to default; until then the lock and the baseline stay in place.
					case MotionEvent.ACTION_UP:
						mLastTouchX1 = -1;
						mLastTouchY1 = -1;
						mLastTouchX2 = -1;
						mLastTouchY2 = -1;
						// mHeaderSwipe must be false before setTitleIndex runs, because
						// setTitleIndex returns at once while the flag is set.
						mHeaderSwipe = false;
						
						if(mEditingRows)
							setTitleIndex(true);
						else if(mEditingColumns)
							setTitleIndex(false);
						
						// The locks are cleared after the snap, so the next swipe picks its
						// direction afresh.
						mEditingRows = false;
						mEditingColumns = false;
					    break; 
					default:
						break;    
					}
					
					// Returning false leaves every other event to the view's own handling.
					return false;
				}					
			};
			
			mWOCountGrid.setOnTouchListener(mOnTouchListener);
			mRowHeaders.setOnTouchListener(mOnTouchListener);
			mHorizontalScrollView.setOnTouchListener(mOnTouchListener);
			mColumnHeaderContainer.setOnTouchListener(mOnTouchListener);			
			
			// Default layout: one column per status and one row per category.
			mCurrentColumnGroupBy = Common.DashboardGroupByEnum.ByStatus;
			mCurrentRowGroupBy = Common.DashboardGroupByEnum.ByCategory;
			
			
			// Both title adapters start empty and receive their lists from setHeaderList after
			// each load.
			mColumnTitleAdapter = new GridColumnTitleAdapter(mContext, new ArrayList<String>());
			mColumnHeaderTitleList.setAdapter(mColumnTitleAdapter);
			// When the column title list comes to rest, it is snapped to one whole entry and the
			// column grouping follows that entry.
			mColumnHeaderTitleList.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView list, int scrollState) {
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						setTitleIndex(false);
					}
				}
				@Override
				public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCounts, int totalItemCounts) {}				
			});
			
			mRowTitleAdapter = new GridRowTitleAdapter(mContext, new ArrayList<String>());
			mRowHeaderTitleList.setAdapter(mRowTitleAdapter);
			mRowHeaderTitleList.setOnScrollListener(new AbsHorizontalListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsHorizontalListView list, int scrollState) {
					//0 is the idle scroll state
					if(scrollState == 0){
						setTitleIndex(true);
					}
				}
				@Override
				public void onScroll(AbsHorizontalListView list, int firstVisibleItem, int visibleItemCounts, int totalItemCounts) {
					
				}				
			});
			
			// Fixed display order for the known status names. It must hold HARDCODED_STATUS_COUNT
			// entries, and its position 6 is where orderStatusList places all other statuses.
			mOrderedHardcodedStatusList = new ArrayList<String>();
			mOrderedHardcodedStatusList.add("Call");
			mOrderedHardcodedStatusList.add("Web");
			mOrderedHardcodedStatusList.add("Scheduled");
			mOrderedHardcodedStatusList.add("In Progress");
			mOrderedHardcodedStatusList.add("On Hold");
			mOrderedHardcodedStatusList.add("Request Reassignment");
			mOrderedHardcodedStatusList.add("Canceled");
			mOrderedHardcodedStatusList.add("Work Completed");

		}catch(Exception e)
		{
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}	
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){		
		
		// Passing null as the root means the inflater does not apply the layout_ attributes of the
		// root element in the XML.
		View v = inflater.inflate(R.layout.main_menu_grid, null);
		return v;
	}
	
	/**
	 * Called when the configuration changes while the activity is kept. It resizes the two title
	 * lists for the new screen with the same rules UpdateCountGrid uses, and it creates the header
	 * lists empty if no grid has been built yet.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		if (mColumnHeaderList == null)
			mColumnHeaderList = new ArrayList<String>();
		if (mRowHeaderList == null)
			mRowHeaderList = new ArrayList<String>();
		
		int screenWidth = 0,screenHeight = 0;
		
		// Display.getSize exists only from API level 13, so older devices use the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT < 13) {
		    @SuppressWarnings("deprecation")
			int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();  
		    @SuppressWarnings("deprecation")
			int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		    screenWidth = width;
		    screenHeight = height;
		} else {
		    Point size = new Point();
		    getActivity().getWindowManager().getDefaultDisplay().getSize(size); 
		    int width = size.x;
		    int height = size.y;
		    screenWidth = width;
		    screenHeight = height;
		}
		
		int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
		int height = getResources().getDimensionPixelSize(R.dimen.grid_cell_height);
		int width = getResources().getDimensionPixelSize(R.dimen.grid_cell_width);
		
		// Uses the title size as UpdateCountGrid does. The title list width is
		// capped at the screen width, and its height at the space below the action bar.
		int tableWidth = getResources().getDimensionPixelSize(R.dimen.grid_title_size);
		// One extra cell width is added beyond the columns. Example: a title size of 100 px, a
		// cell width of 80 px and 5 columns give 100 + 6 * 80 = 580 px, which is used as is on a
		// 720 px wide screen and cut to 480 px on a 480 px wide one.
		int gridWidth = tableWidth+(mColumnHeaderList.size()+1)*width;
		int gridHeight = screenHeight-actionBarHeight-tableWidth;
		ViewGroup.LayoutParams params = mColumnHeaderTitleList.getLayoutParams();
 
		
		if(gridWidth<screenWidth)
			params.width= gridWidth;
		else
			params.width=screenWidth;			
			
		
		mColumnHeaderTitleList.setLayoutParams(params);
		
		// Likewise, one row height is added beyond the rows: 4 rows of 50 px give 250 px, limited
		// to the screen height minus the action bar and the title size.
		int rowListHeight = (mRowHeaderList.size()+1)*height;
		params = mRowHeaderTitleList.getLayoutParams();
		
		
		if(rowListHeight<gridHeight)
			params.height = rowListHeight;
		else
			params.height = gridHeight;
		
		mRowHeaderTitleList.setLayoutParams(params);
	
		
		
	}
	
	/**
	 * Updates the entire view of the count grid, populating headers in two lists and their respective horizontal boxes.
	 * Populates a single collection of grid data for both grids to iterate through.
	 */
	@SuppressLint("NewApi")
	public void UpdateCountGrid(){
		try{
			// The whole grid is rebuilt from mWOInfoList and the setup lists, so this method can
			// run again whenever a grouping changes; any selection is dropped.
			mSelectedList = new ArrayList<CountCellTag>();
			// The old header row is removed first; otherwise each rebuild would add another row of
			// column headers.
			mColumnHeaders.removeAllViews();
			
			// Without a work order setup, the grid and the title lists are hidden and nothing is
			// built, and the header row removed above stays removed.
			if(!((Global)getActivity().getApplication()).setupExists())
			{
				mSpacer.setVisibility(View.INVISIBLE);
				mColumnHeaderTitleList.setVisibility(View.INVISIBLE);
				mRowHeaderTitleList.setVisibility(View.INVISIBLE);
				mWOCountGrid.setVisibility(View.INVISIBLE);
				mRowHeaders.setVisibility(View.INVISIBLE);
				return;
			}
			else
			{
				mSpacer.setVisibility(View.VISIBLE);
				mColumnHeaderTitleList.setVisibility(View.VISIBLE);
				mRowHeaderTitleList.setVisibility(View.VISIBLE);
				mWOCountGrid.setVisibility(View.VISIBLE);
				mRowHeaders.setVisibility(View.VISIBLE);
			}
			
			if (mColumnHeaderList == null)
				mColumnHeaderList = new ArrayList<String>();
			if (mRowHeaderList == null)
				mRowHeaderList = new ArrayList<String>();
			
			// The previous adapters hold these same list objects, so clearing the lists changes
			// what the old adapters see until new adapters are set at the end.
			mColumnHeaderList.clear();
			mRowHeaderList.clear();			
			
			// columnIndexes maps a column header to its position in every count list; the second
			// table maps a row header to its DashboardCount.
			Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();
			Hashtable<String, DashboardCount> rowsToDashboardCountObjectsHashtable = new Hashtable<String, DashboardCount>();
			
			//Using week format for call date mode requires a special adjustment
			//Otherwise there are no default headers
			if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCallDate){
				mWeekList = new ArrayList<String>();
				int daysBack = (new SecurePreferences(getActivity()).getInt("DaysOld", 30));
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.clear(Calendar.MINUTE);
				c.clear(Calendar.SECOND);
				c.clear(Calendar.MILLISECOND);
				
				Calendar start = Calendar.getInstance();
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.clear(Calendar.MINUTE);
				start.clear(Calendar.SECOND);
				start.clear(Calendar.MILLISECOND);
				
				start.add(Calendar.DAY_OF_YEAR, -daysBack);//Make sure date is on the start of a week
				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				
				while(start.getTimeInMillis() < c.getTimeInMillis()){
					mWeekList.add(mLocalDF.format(start.getTime()));
					mColumnHeaderList.add(mLocalDF.format(start.getTime()));
					start.add(Calendar.WEEK_OF_YEAR, 1);
				}
			}
			//Using week format for call date mode requires a special adjustment
			//Otherwise there are no default headers
			if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCallDate){
				mWeekList = new ArrayList<String>();
				int daysBack = (new SecurePreferences(getActivity()).getInt("DaysOld", 30));
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.clear(Calendar.MINUTE);
				c.clear(Calendar.SECOND);
				c.clear(Calendar.MILLISECOND);
				
				Calendar start = Calendar.getInstance();
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.clear(Calendar.MINUTE);
				start.clear(Calendar.SECOND);
				start.clear(Calendar.MILLISECOND);
				
				start.add(Calendar.DAY_OF_YEAR, -daysBack);//Make sure date is on the start of a week
				start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
				
				while(start.getTimeInMillis() < c.getTimeInMillis()){
					mWeekList.add(mLocalDF.format(start.getTime()));
					mRowHeaderList.add(mLocalDF.format(start.getTime()));
					start.add(Calendar.WEEK_OF_YEAR, 1);
				}
			}
			
			//If the work order list exists, we should use it to populate our
			//column and row headers, so we only hit the columns with values
			if(mWOInfoList != null && mWOInfoList.size() > 0){
				if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCategory || 
						mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByPriority)
					mColumnHeaderList.add("");
				
				if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCategory ||
					mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByPriority)
					mRowHeaderList.add("");
				
				HashSet<String> columnHeaderListFound = new HashSet<String>();
				HashSet<String> rowHeaderListFound = new HashSet<String>();				
				
				for (WorkOrderInformation woi : mWOInfoList){
					//Manage column headers
					if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCategory){
						if(!Common.isEmpty(woi.getCategoryToDisplay()) && !columnHeaderListFound.contains(woi.getCategoryToDisplay()))
							columnHeaderListFound.add(woi.getCategoryToDisplay());
					}
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByPriority){
						if(!Common.isEmpty(woi.getPriorityToDisplay()) && !columnHeaderListFound.contains(woi.getPriorityToDisplay()))
							columnHeaderListFound.add(woi.getPriorityToDisplay());
					}
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByStatus){
						if(!Common.isEmpty(woi.getStatusToDisplay()) && !columnHeaderListFound.contains(woi.getStatusToDisplay()))
						{
							columnHeaderListFound.add(woi.getStatusToDisplay());
							mColumnHeaderList.add(woi.getStatusToDisplay());
						}
					}
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByProperty){
						if(!Common.isEmpty(woi.getPropertyCodeToDisplay()) && !columnHeaderListFound.contains(woi.getPropertyCodeToDisplay()))
							columnHeaderListFound.add(woi.getPropertyCodeToDisplay());
					}
					
					//Manage row headers
					if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCategory){
						if(!Common.isEmpty(woi.getCategoryToDisplay()) && !rowHeaderListFound.contains(woi.getCategoryToDisplay()))
							rowHeaderListFound.add(woi.getCategoryToDisplay());
					}
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByPriority){
						if(!Common.isEmpty(woi.getPriorityToDisplay()) && !rowHeaderListFound.contains(woi.getPriorityToDisplay()))
							rowHeaderListFound.add(woi.getPriorityToDisplay());
					}
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByStatus){
						if(!Common.isEmpty(woi.getStatusToDisplay()) && !rowHeaderListFound.contains(woi.getStatusToDisplay()))
						{
							rowHeaderListFound.add(woi.getStatusToDisplay());
							mRowHeaderList.add(woi.getStatusToDisplay());
						}
					}
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByProperty){
						if(!Common.isEmpty(woi.getPropertyCodeToDisplay()) && !rowHeaderListFound.contains(woi.getPropertyCodeToDisplay()))
							rowHeaderListFound.add(woi.getPropertyCodeToDisplay());
					}
				}	
				//Bring the column header list and row header list in the proper order of preferences
				if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCategory){
					// Values that are missing from the setup list get no header here; the counting
					// loop below appends them at the end when it meets them.
					for(String key : mCategoryList){
						if(columnHeaderListFound.contains(key))
							mColumnHeaderList.add(key);
					}
				}
				else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByPriority){
					for(String key : mPriorityList){
						if(columnHeaderListFound.contains(key))
							mColumnHeaderList.add(key);
					}
				}
				else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByProperty){
					for(String key : mPropertyList){
						if(columnHeaderListFound.contains(key))
							mColumnHeaderList.add(key);
					}
				}
				
				if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCategory){
					for(String key : mCategoryList){
						if(rowHeaderListFound.contains(key))
							mRowHeaderList.add(key);
					}
				}
				else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByPriority){
					for(String key : mPriorityList){
						if(rowHeaderListFound.contains(key))
							mRowHeaderList.add(key);
					}
				}
				else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByProperty){
					for(String key : mPropertyList){
						if(rowHeaderListFound.contains(key))
							mRowHeaderList.add(key);
					}
				}
			}
			//Else we'll just populate with whatever value is found in the list of string lists
			else{
				// Without work orders, every setup value becomes a header, so the grid shows all
				// combinations with zero counts; a call-date axis keeps only the week headers
				// built above.
				if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCategory){
					for(String key : mCategoryList){
						mColumnHeaderList.add(key);
					}
				}
				else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByPriority){
					for(String key : mPriorityList){
						mColumnHeaderList.add(key);
					}
				}
				else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByStatus){
					for(String key : mStatusList){
						mColumnHeaderList.add(key);
					}
				}
				else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByProperty){
					for(String key : mPropertyList){
						mColumnHeaderList.add(key);
					}
				}
				
				if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByProperty){
					for(String key : mPropertyList){
						mRowHeaderList.add(key);
					}
				}
				else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCategory){
					for(String key : mCategoryList){
						mRowHeaderList.add(key);
					}
				}
				else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByPriority){
					for(String key : mPriorityList){
						mRowHeaderList.add(key);
					}
				}
				else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByStatus){
					for(String key : mStatusList){
						mRowHeaderList.add(key);
					}
				}
			}
			
			// Status headers are reordered once they are complete, whichever branch produced them.
			if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByStatus)
				orderStatusList(mColumnHeaderList);
			if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByStatus)
				orderStatusList(mRowHeaderList);
			
			// Positions are taken from the final order; a header string that occurs twice keeps
			// its later position.
			for (int i = 0; i < mColumnHeaderList.size(); i++)
				columnIndexes.put(mColumnHeaderList.get(i), i);
			
			for (int i = 0; i < mRowHeaderList.size(); i++) {	
				// Each row starts with one zero per column, so any column index looked up later is
				// in range.
				DashboardCount dc = new DashboardCount(mColumnHeaderList.size());
				dc.setHeader(mRowHeaderList.get(i));
				
				for (int k = 0; k < mColumnHeaderList.size(); k++) {
					dc.getCountList().add(0);
				}
				
				rowsToDashboardCountObjectsHashtable.put(mRowHeaderList.get(i), dc);
			}
			
			// One Calendar is reused for every work order's week start.
			Calendar cal = Calendar.getInstance();
			//Now populate our data array lists
			if(mWOInfoList != null){
				// Each work order adds one to the cell of its column value and row value. When
				// either axis is grouped by call date, a work order without a status time is
				// skipped entirely.
				for (WorkOrderInformation woi : mWOInfoList){
					String header = "";
					String rowHeader = "";
					
					if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCategory)
						header = woi.getCategoryToDisplay();
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByPriority)
						header = woi.getPriorityToDisplay();
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByStatus)
						header = woi.getStatusToDisplay();
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByProperty)
						header = woi.getPropertyCodeToDisplay();
					else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCallDate){
						if(woi.getGMTStatus() == null)
							continue;
						// The status time is moved to the first day of its week and formatted with
						// mLocalDF, so it lands in a week column only when this string equals a
						// header built above.
						cal.setTime(woi.getGMTStatus());
						//always show the week based off the first day of week setting of the device
						cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
						header = mLocalDF.format(cal.getTime());
					}
					
					
					if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByProperty)
						rowHeader = woi.getPropertyCodeToDisplay();
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCategory)
						rowHeader = woi.getCategoryToDisplay();
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByPriority)
						rowHeader = woi.getPriorityToDisplay();
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByStatus)
						rowHeader = woi.getStatusToDisplay();
					else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCallDate){
						if(woi.getGMTStatus() == null)
							continue;
						cal.setTime(woi.getGMTStatus());
						//always show the week based off the first day of week setting of the device
						cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
						rowHeader = mLocalDF.format(cal.getTime());
					}
					
					//Add a column that has not been seen yet
					if(columnIndexes.get(header) == null){
						mColumnHeaderList.add(header);
						columnIndexes.put(header, columnIndexes.size());
						//Add 0's to all existing rows, since the newly added column has no entries anywhere
						for (DashboardCount c : rowsToDashboardCountObjectsHashtable.values()) {
							c.getCountList().add(0);
						}
					}

					int colLoc = columnIndexes.get(header);
					
					// A row value that has no header yet, such as a week older than the built
					// range, becomes a new last row. It is filled with zeros for all current
					// columns, including any column added just above.
					DashboardCount cdc = rowsToDashboardCountObjectsHashtable.get(rowHeader);					
					
					if(cdc == null){
						cdc = new DashboardCount();
						cdc.setHeader(rowHeader);
						
						for (int k = 0; k < mColumnHeaderList.size(); k++) {
							cdc.getCountList().add(0);
						}
						
						mRowHeaderList.add(rowHeader);
						rowsToDashboardCountObjectsHashtable.put(rowHeader, cdc);
					}
					
					int colCount = cdc.getCountList().get(colLoc) + 1;
					cdc.getCountList().set(colLoc, colCount);
				}
				
			}		
			
			// The screen size is read again, as in onConfigurationChanged, to size the title lists
			// for the headers just built.
			int screenWidth = 0,screenHeight = 0;
			
			if (Build.VERSION.SDK_INT < 13) {
			    @SuppressWarnings("deprecation")
				int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();  
			    @SuppressWarnings("deprecation")
				int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
			    screenWidth = width;
			    screenHeight = height;
			} else {
			    Point size = new Point();
			    getActivity().getWindowManager().getDefaultDisplay().getSize(size); 
			    int width = size.x;
			    int height = size.y;
			    screenWidth = width;
			    screenHeight = height;
			}
			
			int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
			int tableWidth = getResources().getDimensionPixelSize(R.dimen.grid_title_size);
			int height = getResources().getDimensionPixelSize(R.dimen.grid_cell_height);
			int width = getResources().getDimensionPixelSize(R.dimen.grid_cell_width);
			
			int gridWidth = tableWidth+(mColumnHeaderList.size()+1)*width;
			int gridHeight = screenHeight-actionBarHeight-tableWidth;
			ViewGroup.LayoutParams params = mColumnHeaderTitleList.getLayoutParams();
	 
			
			if(gridWidth<screenWidth)
				params.width= gridWidth;
			else
				params.width=screenWidth;			
				
			
			mColumnHeaderTitleList.setLayoutParams(params);
			// The left padding equals the title size that gridWidth already includes.
			mColumnHeaderTitleList.setPadding(tableWidth, 0, 0, 0);
			
			// Header cells carry an empty row value, so a tap filters by the column value alone;
			// when rows are grouped by call date, goToMain skips the date filter for that empty
			// value.
			mColumns = new TableRow(mContext); 
			
			for (int j = 0; j < mColumnHeaderList.size(); j++) {
				String columnHeader = mColumnHeaderList.get(j);
				
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				View cell = li.inflate(R.layout.main_menu_header_cell, null);
				cell.setBackgroundResource(R.drawable.main_menu_column_header_cell);
				cell.setTag(new CountCellTag("", columnHeader));
				
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(!mIsMainLoading){
							mIsMainLoading = true;
							CountCellTag tag = (CountCellTag)view.getTag();
							goToMain(tag);
						}
					}
				});
				
				TextView tv = (TextView)cell.findViewById(R.id.tvCount);
				tv.setTextColor(getActivity().getResources().getColor(R.color.headerTextColor));
				tv.setText(columnHeader);

				mColumns.addView(cell);
			}
			mColumnHeaders.addView(mColumns);
			
			// The row title list height follows the same rule as in onConfigurationChanged.
			int rowListHeight = (mRowHeaderList.size()+1)*height;
			params = mRowHeaderTitleList.getLayoutParams();
			
			
			if(rowListHeight<gridHeight)
				params.height = rowListHeight;
			else
				params.height = gridHeight;
			
			mRowHeaderTitleList.setLayoutParams(params);
			
			// Count rows are listed in mRowHeaderList order, so grid row i lines up with row
			// header i.
			ArrayList<DashboardCount> dashboardObjectsList = new ArrayList<DashboardCount>();
			
			for(int i=0;i<mRowHeaderList.size();i++)
				dashboardObjectsList.add(rowsToDashboardCountObjectsHashtable.get(mRowHeaderList.get(i)));
			
			//Pass through to the row header array adapter with the header list.
			//Items will populate the repeating rows on the right.
			mRowHeaderAdapter = new GridRowHeaderAdapter(getActivity(), mRowHeaderList, mOnCellClickListener);
			mRowHeaders.setAdapter(mRowHeaderAdapter);
			
			// The grid adapter keeps mColumnHeaderList itself and uses it to tag each cell with
			// its column value.
			mGridAdapter = new WOCountGridAdapter(getActivity(), dashboardObjectsList, mColumnHeaderList, mOnCellClickListener);
			mWOCountGrid.setAdapter(mGridAdapter);
			
		}catch(Exception e)
		{
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	/**
	 * Returns the list created by the last UpdateCountGrid; it is null before the first rebuild.
	 */
	public ArrayList<CountCellTag> getSelectedCells(){
		return mSelectedList;
	}
	
	/**
	 * Called through restartLoader. The loader receives the activity as its context and the
	 * application object, whose work order setup supplies the header lists.
	 */
	@Override
	public Loader<ArrayList<WorkOrderInformation>> onCreateLoader(int id, Bundle args) {
		mGridLoading = true;
		mProgressBar.setVisibility(View.VISIBLE);
		return new WOGridListLoader(getActivity(), (Global)getActivity().getApplication());
	}	
	
	/**
	 * Runs on the main thread with the loader's result. The setup lists are copied first because
	 * UpdateCountGrid orders the headers by them; then both title lists are filled and the grid is
	 * rebuilt. mGridLoading is cleared last, and because UpdateCountGrid catches its own errors,
	 * the flag is cleared even when the rebuild fails.
	 */
	@Override
	public void onLoadFinished(Loader<ArrayList<WorkOrderInformation>> loader,  ArrayList<WorkOrderInformation> woList) {
		//First update these small lists
		WOGridListLoader l = (WOGridListLoader)loader;
		mPropertyList = new ArrayList<String>();				
		if(l.getProperties() != null){
			// More than 200 property codes switch the property choice off and leave mPropertyList
			// empty: 200 codes are kept, 201 are not. When the loader produced no list at all,
			// mSkipPropertyChoice keeps its previous value.
			if(l.getProperties().size()<=200){
				for (String s : l.getProperties()) {
					mPropertyList.add(s);
				}
				mSkipPropertyChoice = false;
			}
			else
				mSkipPropertyChoice = true;
		}
		
		mPriorityList = new ArrayList<String>();
		if(l.getPriorities() != null)
			for (String s : l.getPriorities()) {
				mPriorityList.add(s);
			}
		
		mCategoryList = new ArrayList<String>();
		if(l.getCategories() != null)
			for (String s : l.getCategories()) {
				mCategoryList.add(s);
			}
		
		mStatusList = new ArrayList<String>();
		if(l.getStatuses() != null)
			for (String s : l.getStatuses()) {
				mStatusList.add(s);
			}
		
		//Second update the work order info list. 
		mWOInfoList = woList;
		
		mProgressBar.setVisibility(View.GONE);		
		// setHeaderList(false) fills the column title list and setHeaderList(true) fills the row
		// title list; each leaves out the grouping of the other axis.
		setHeaderList(false);
		setHeaderList(true);
		UpdateCountGrid();
		mGridLoading = false;
	}
	
	/**
	 * Nothing is released here; mWOInfoList keeps the last result.
	 */
	@Override
	public void onLoaderReset(Loader<ArrayList<WorkOrderInformation>> loader) {
		
	}
	
	/**
	 * Background loader that reads the setup lists and one row per work order from the content
	 * provider. The setup lists are kept in fields and read through the getters by onLoadFinished
	 * after the result arrives. A finished load is delivered again from memory instead of being
	 * queried anew.
	 */
	public static class WOGridListLoader extends AsyncTaskLoader<ArrayList<WorkOrderInformation>> { 

		public static final String LOG_TAG = "com.evremex.maintenance.loader.WOGridListLoader";
			
        private ArrayList<WorkOrderInformation> mInfoList = null; 
		private ArrayList<String> mPropertyCodes, mPriorities, mCategories, mStatuses;
		private Global mApplication;
		private boolean mAttemptedLoad;
		private String mWorkErrorMessage;
		/**
		 * Created on the thread that builds the loader, which is the main thread when
		 * onCreateLoader runs, so toasts posted through it run there.
		 */
		final Handler mHandler = new Handler();
		private Context mContext;		
	
		/**
		 * Without the application object, the setup lists stay null and onLoadFinished leaves its
		 * own lists empty.
		 */
		public WOGridListLoader(Context c) {				
			super(c);	
			mContext = c;
			mAttemptedLoad=false;
		}
		
		public WOGridListLoader(Context c, Global app) {				
			super(c);	
			mContext = c;
			mApplication = app;
			mAttemptedLoad=false;
		}			

		@Override 
		protected void onStartLoading() {
			// Once a load has run, its list is delivered again without a new query; restartLoader
			// creates a fresh loader, so a reload always queries.
			if (mInfoList != null && mAttemptedLoad) {
				// Shortcut the load if we already have an attempted load and the data can be returned as is
				deliverResult(mInfoList);
			}
			else{
				forceLoad();
			}
		}

		@Override
		public ArrayList<WorkOrderInformation> loadInBackground(){
			Cursor c = null;
			
			try {
				if(mApplication != null){
					ArrayList<Property> propertyList = mApplication.WorkOrderSetup().getProperties();
					mPropertyCodes = new ArrayList<String>();
					for (Property property: propertyList) {
						mPropertyCodes.add(property.getCode());
					}
					
					// The empty string is placed first in priorities and categories, so orders
					// without one still fall under a header; properties and statuses get no such
					// entry.
					mPriorities = new ArrayList<String>();
					mPriorities.add("");
					for (String priority: mApplication.WorkOrderSetup().getPriorities()) {
						mPriorities.add(priority);
					}
					
					mCategories = new ArrayList<String>();
					mCategories.add("");
					for (Category category : mApplication.WorkOrderSetup().getCategories()) {
						mCategories.add(category.getValue());
					}
					
					mStatuses = new ArrayList<String>();					
					for (Status status : mApplication.WorkOrderSetup().getStatuses()) {
						mStatuses.add(status.getStatus());
					}
				}
				
				// A new list is built on each run. Cursor columns 0 to 4 are read as property
				// code, priority, category, status and status time, so they must follow the order
				// of WorkOrder.Grid_Projection.
				mInfoList = new ArrayList<WorkOrderInformation>();
				
				ContentResolver contentResolver = mContext.getContentResolver();
				c = contentResolver.query(ManagerUris.CONTENT_WORKORDERS_URI, WorkOrder.Grid_Projection, null, null, null); 
			
				if (c != null && c.moveToFirst()) {
					do {
						WorkOrderInformation woi = new WorkOrderInformation();
						woi.setPropertyCodeNew(c.getString(0));
						woi.setPriorityNew(c.getString(1));
						woi.setCategoryNew(c.getString(2));
						woi.setStatusNew(c.getString(3));
						// The status time is stored as a long and converted with
						// SQLiteUtils.toDate; the grid uses it to find the call-date week.
						woi.setGMTStatus(SQLiteUtils.toDate(c.getLong(4)));
						mInfoList.add(woi);						
					} while (c.moveToNext());
				}				
				
				if(mWorkErrorMessage!=null && !mWorkErrorMessage.equals(""))
					postMessage(mWorkErrorMessage);
			} catch (Exception e) {
				Common.SaveExceptionToLog(getContext(), e, LOG_TAG);
				postMessage(e.getMessage());
			}
			finally {
				// Closing the cursor in finally releases it on both the normal and the failing
				// path.
				if (c != null) {
					c.close(); 
				}
			}
			mAttemptedLoad=true;
			return mInfoList;
		}

		/**
		 * Toasts need a thread with a looper, so the message is posted to mHandler instead of
		 * being shown from the background thread.
		 */
		private void postMessage(final String message){
			mHandler.post(new Runnable() {
                @Override
                public void run() {
                	Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show(); 
                }
			});
		}

		public ArrayList<String> getProperties(){
			return mPropertyCodes;
		}
		
		public ArrayList<String> getPriorities(){
			return mPriorities;
		}
		
		public ArrayList<String> getCategories(){
			return mCategories;
		}
		
		public ArrayList<String> getStatuses(){
			return mStatuses;
		}
	}
	
	/**
	 * Row and column value of a cell. The empty string means that axis is not set, as in the tags
	 * of row headers (empty column) and column headers (empty row).
	 */
	public static class CountCellTag{
		private String mRow, mColumn;
		
		public CountCellTag(){
			mRow = "";
			mColumn = "";
		}
		
		public CountCellTag(String row, String column){
			mRow=row;
			mColumn=column;
		}
		
		public String getRow() {
			return mRow;
		}
		public void setRow(String row) {
			this.mRow = row;
		}
		public String getColumn() {
			return mColumn;
		}
		public void setColumn(String column) {
			this.mColumn = column;
		}
	}	
	
	/**
	 * Orders status headers in place. Known statuses keep their fixed order, and all others are
	 * sorted and placed at position 6 of the fixed list. Example: [Web, Zeta, Call, Alpha] becomes
	 * [Call, Web, Alpha, Zeta], and a Canceled entry, if present, would follow Alpha and Zeta.
	 */
	private void orderStatusList(ArrayList<String> list){
		// The set remembers which known statuses were present before the list is cleared.
		HashSet<String> set = new HashSet<String>();
		
		for(String status : list)
			set.add(status);	
		
		if(mOrderedHardcodedStatusList == null || (mOrderedHardcodedStatusList != null && mOrderedHardcodedStatusList.size() != HARDCODED_STATUS_COUNT)){
			mOrderedHardcodedStatusList = new ArrayList<String>();
			mOrderedHardcodedStatusList.add("Call");
			mOrderedHardcodedStatusList.add("Web");
			mOrderedHardcodedStatusList.add("Scheduled");
			mOrderedHardcodedStatusList.add("In Progress");
			mOrderedHardcodedStatusList.add("On Hold");
			mOrderedHardcodedStatusList.add("Request Reassignment");
			mOrderedHardcodedStatusList.add("Canceled");
			mOrderedHardcodedStatusList.add("Work Completed");
		}
			
		
		ArrayList<String> custom = new ArrayList<String>();
		
		// removeAll drops every copy of a known status, so only the other statuses remain;
		// Collections.sort orders them by natural String order, with capitals before lower case.
		list.removeAll(mOrderedHardcodedStatusList);
		custom.addAll(list);
		
		Collections.sort(custom);
		
		list.clear();
		
		// Index 6 is Canceled in the fixed list, so other statuses come right before Canceled and
		// Work Completed.
		final int customIndex = 6;
		
		for(int i =0; i < mOrderedHardcodedStatusList.size();i++){
	    	//Insert the custom list in the proper place
			if(i==customIndex)
				list.addAll(custom);
			
			//Add the hardcoded statuses in the proper order
			if(set.contains(mOrderedHardcodedStatusList.get(i)))
				list.add(mOrderedHardcodedStatusList.get(i));
		}
	}
	
	/**
	 * Snaps one title list to a whole entry and makes that entry the grouping of its axis. Nothing
	 * happens while a two-finger swipe is still moving; the swipe's ACTION_UP and the idle scroll
	 * state of either title list both call this method.
	 */
	private void setTitleIndex(boolean setByRow){
		if(mHeaderSwipe)
			return;
		
		if(setByRow){
			View indexView = mRowHeaderTitleList.getChildAt(0);
			// The first visible entry is partly scrolled off to the left, so its left edge is
			// negative. Example: an entry 120 px wide with left -70 and right 50 is more than half
			// hidden (70 >= 50), so the next entry is chosen; with left -40 and right 80, the list
			// settles on the first visible entry.
			int distFromLeft = Math.abs(indexView.getLeft());
			int distFromRight = Math.abs(indexView.getRight());
			
			int index;
			
			//Fully snap to the view that is more in focus
			if(distFromLeft>=distFromRight){
				index = mRowHeaderTitleList.getFirstVisiblePosition()+1;	
				mRowHeaderTitleList.setSelectionFromLeft(index, 0);
				// getItem wraps its index, so an index one past the end gives the first title.
				mCurrentRowGroupBy = Common.DashboardGroupByEnum.
						getEnumFromString(getActivity(), mRowTitleAdapter.getItem(index));	
			}
			else{
				index = mRowHeaderTitleList.getFirstVisiblePosition();
				mRowHeaderTitleList.setSelectionFromLeft(index, 0);
				mCurrentRowGroupBy = Common.DashboardGroupByEnum.
						getEnumFromString(getActivity(), mRowTitleAdapter.getItem(index));					
			}
			
			// The column title list is rebuilt so it no longer offers the new row grouping.
			setHeaderList(false);
			
			// Snapping back to the entry that is already selected ends here, with no rebuild.
			if(mRowTitleAdapter.getSelectedIndex() != index)
				mRowTitleAdapter.setSelectedIndex(index);
			else
				return;
			
			// The overlay, which swallows touches, is shown now and hidden by the refresh that
			// runs 300 ms later on the main thread.
			Handler h = new Handler();
			Runnable refresh = new Runnable(){
	            public void run(){
	                UpdateCountGrid();
	                mUpdateGridPB.setVisibility(View.GONE);
	            }
	        };
	        
			mUpdateGridPB.setVisibility(View.VISIBLE);
			h.postDelayed( refresh, 300 );
	        
			
			
		}
		else{
			// The vertical list snaps the same way using top and bottom edges, and the row title
			// list is then rebuilt to leave out the new column grouping.
			View indexView = mColumnHeaderTitleList.getChildAt(0);
			int distFromTop = Math.abs(indexView.getTop());
			int distFromBottom = Math.abs(indexView.getBottom());
			
			int index;
			
			//Fully snap to the view that is more in focus
			if(distFromTop>=distFromBottom){
				index = mColumnHeaderTitleList.getFirstVisiblePosition()+1;	
				mColumnHeaderTitleList.setSelectionFromTop(index, 0);
				mCurrentColumnGroupBy = Common.DashboardGroupByEnum.
						getEnumFromString(getActivity(), mColumnTitleAdapter.getItem(index));	
			}
			else{
				index = mColumnHeaderTitleList.getFirstVisiblePosition();
				mColumnHeaderTitleList.setSelectionFromTop(index, 0);	
				mCurrentColumnGroupBy = Common.DashboardGroupByEnum.
						getEnumFromString(getActivity(), mColumnTitleAdapter.getItem(index));					
			}
			
			setHeaderList(true);
			
			if(mColumnTitleAdapter.getSelectedIndex() != index)
				mColumnTitleAdapter.setSelectedIndex(index);
			else
				return;			
			
			Handler h = new Handler();
			Runnable refresh = new Runnable(){
	            public void run(){
	                UpdateCountGrid();
	                mUpdateGridPB.setVisibility(View.GONE);
	            }
	        };
	        
			mUpdateGridPB.setVisibility(View.VISIBLE);
			h.postDelayed( refresh, 300 );
		}
	}
	
	/**
	 * Fills one title list with every grouping name except Property when that choice is switched
	 * off and except the grouping of the other axis. setColumns true fills the row title list and
	 * leaves out the column grouping; false does the reverse. The filled list's current grouping
	 * is then selected by its position, and when it is absent, indexOf gives -1 and the selection
	 * is left alone.
	 */
	private void setHeaderList(boolean setColumns){
		String currentRow = "";
		String currentColumn = "";
		
		int index = -1;
		
		//Build each title list out of all group by values, leaving out
		//the value already selected in the other list.
		if(setColumns){
			ArrayList<String> columnList = new ArrayList<String>();
			for(int i =0; i < mDashboardGroupBys.length;i++){
				if(mSkipPropertyChoice && mDashboardGroupBys[i].equalsIgnoreCase("Property"))
					continue;
				
				currentColumn = mCurrentColumnGroupBy.stringToDisplay(mContext);
				
				if(!currentColumn.equals(mDashboardGroupBys[i]))
					columnList.add(mDashboardGroupBys[i]);
			}

			Common.DashboardGroupByEnum g = mCurrentRowGroupBy;
			currentRow = g.stringToDisplay(mContext);
			
			index = columnList.indexOf(currentRow);
			
			mRowTitleAdapter.setList(columnList);
			
			if(index>=0){
				mRowHeaderTitleList.setSelection(index);
				mRowTitleAdapter.setSelectedIndex(index);
			}
		}
		else{
			ArrayList<String> columnList = new ArrayList<String>();
			for(int i =0; i < mDashboardGroupBys.length;i++){
				if(mSkipPropertyChoice && mDashboardGroupBys[i].equalsIgnoreCase("Property"))
					continue;
				
				currentRow = mCurrentRowGroupBy.stringToDisplay(mContext);
				
				if(!currentRow.equals(mDashboardGroupBys[i]))
					columnList.add(mDashboardGroupBys[i]);
			}
			
			currentColumn = mCurrentColumnGroupBy.stringToDisplay(mContext);
			
			index = columnList.indexOf(currentColumn);
			
			mColumnTitleAdapter.setList(columnList);
			
			if(index>=0){
				mColumnHeaderTitleList.setSelection(index);
				mColumnTitleAdapter.setSelectedIndex(index);
			}
		}			
	}
	
	/**
	 * Applies the clicked cell's row and column values as the work order filter
	 * and opens the work order list.
	 */
	private void goToMain(CountCellTag tag){
		try{
			// The column value is applied first and the row value second; the title lists never
			// offer the same grouping on both axes, so the two normally set different fields.
			WorkOrderFilter filter = WorkOrderFilterUtility.getDefaultFilter(getActivity());
			filter.clearFilterValues();
			
			if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCategory)
				filter.setCategory(tag.getColumn());
			else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByPriority)
				filter.setPriority(tag.getColumn());
			else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByStatus)
				filter.setStatus(tag.getColumn());
			else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByProperty)
				filter.setProperty(tag.getColumn());
			else if(mCurrentColumnGroupBy == Common.DashboardGroupByEnum.ByCallDate && !Common.isEmpty(tag.getColumn())){
				// The header string is parsed back with mLocalDF into the week start, and the
				// range ends 6 days later: a week starting on a Sunday gives a range ending on the
				// following Saturday. An empty header skips the date filter.
				long fromDate = SQLiteUtils.toSQLiteCompatibleDateFromString(tag.getColumn(), mLocalDF);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(fromDate);
				//The header is the first day of the week, filter through the rest of that week
				cal.add(Calendar.DAY_OF_YEAR, 6);
				filter.setFromCallDate(fromDate);
				filter.setToCallDate(cal.getTimeInMillis());
			}
			
			if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByProperty)
				filter.setProperty(tag.getRow());
			else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCategory)
				filter.setCategory(tag.getRow());
			else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByPriority)
				filter.setPriority(tag.getRow());
			else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByStatus)
				filter.setStatus(tag.getRow());
			else if(mCurrentRowGroupBy == Common.DashboardGroupByEnum.ByCallDate && !Common.isEmpty(tag.getRow())){
				long fromDate = SQLiteUtils.toSQLiteCompatibleDateFromString(tag.getRow(), mLocalDF);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(fromDate);
				//The header is the first day of the week, filter through the rest of that week
				cal.add(Calendar.DAY_OF_YEAR, 6);
				filter.setFromCallDate(fromDate);
				filter.setToCallDate(cal.getTimeInMillis());
			}
			
			// The filter is saved and marked as applied before the work order screen starts.
			filter.write(getActivity());
			WorkOrderFilterUtility.setAppliedFilter(filter, getActivity());
			
			// The cast requires the fragment to be hosted in MainMenuActivity; the result returns
			// to that activity under WORK_ORDER_MAIN_ACTIVITY_CODE.
			MainMenuActivity activity = (MainMenuActivity)getActivity();
			activity.startActivityForResult(new Intent(activity, WorkOrderMainActivity.class), MainMenuActivity.WORK_ORDER_MAIN_ACTIVITY_CODE);
		}catch(Exception e)
		{
			// Clearing the flag lets the user tap again after a failed launch; a successful launch
			// keeps taps blocked until onResume.
			mIsMainLoading = false;
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}
	
	/**
	 * One tappable label per row; a tap reports the row value with an empty column value through
	 * the fragment's cell listener.
	 */
	public static class GridRowHeaderAdapter extends BaseAdapter{
		public static String LOG_TAG = "com.evremex.maintenance.fragment.MainMenuWOCountGridFragment.GridRowHeaderAdapter";
		
		private Context mContext;
		private ArrayList<String> mRowHeaderList;
		private CellClickListener mOnViewClickedListener;
		
		public GridRowHeaderAdapter(Context c , ArrayList<String> rowHeaderList, CellClickListener onCellClick){
			mContext=c;
			// Keeps the caller's list itself rather than a copy of it, so getCount follows later
			// changes to that list.
			mRowHeaderList=rowHeaderList;
			mOnViewClickedListener = onCellClick;
		}
		
		@Override
		public int getCount() {
			return mRowHeaderList.size(); 
		}

		@Override
		public String getItem(int i) {
			return mRowHeaderList.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		class ViewHolder {
			TextView RowHeader;								
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			// A new view gets a new holder; a recycled view reuses the holder stored in its tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.main_menu_grid_row_header, parent, false);
				holder = new ViewHolder();
				holder.RowHeader = (TextView) v.findViewById(R.id.tvHeader);
			} 
			else {
				holder = (ViewHolder) v.getTag();
			}

			v.setTag(holder);		
			final String rh = mRowHeaderList.get(position);
			// The tag and click listener are set on every bind, so a recycled label reports its
			// current row.
			holder.RowHeader.setTag(new CountCellTag(rh, ""));			
			
			holder.RowHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mOnViewClickedListener != null){
						CountCellTag tag = (CountCellTag)view.getTag();
						mOnViewClickedListener.onCellClick(tag);
					}
				}
			});
			
			holder.RowHeader.setText(rh);

			return v;
		}

	}
	
	/**
	 * Builds each grid row as a horizontal LinearLayout with one cell per column and tags each
	 * cell with the row header and its column value.
	 */
	public static class WOCountGridAdapter extends BaseAdapter {
		public static String LOG_TAG = "com.evremex.maintenance.fragment.MainMenuWOCountGridFragment.WOCountGridAdapter";

		private Context mContext;
		private ArrayList<String> mColumnList;
		private ArrayList<DashboardCount> mDCList;
		private CellClickListener mOnViewClickedListener;

		public WOCountGridAdapter(Context ctx, ArrayList<DashboardCount> dcList, ArrayList<String> columnList, CellClickListener onCellClick) {
			mContext = ctx;
			mDCList = dcList;
			mColumnList = columnList;
			mOnViewClickedListener = onCellClick;
		}

		@Override
		public int getCount() {
			return mDCList.size();
		}

		@Override
		public DashboardCount getItem(int position) {
			return mDCList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			DashboardCount dc = mDCList.get(position);
			
			if (v == null) {
				
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				

				LinearLayout lastLL = new LinearLayout(mContext);
				
				// Cells are created in count-list order, so cell i belongs to column i of the
				// shared column list.
				for(int i=0; i<dc.getCountList().size();i++){								
					View cell = vi.inflate(R.layout.main_menu_grid_cell, null);
					cell.setTag(new CountCellTag(dc.getHeader(), mColumnList.get(i)));
					cell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(mOnViewClickedListener != null){
								CountCellTag tag = (CountCellTag)view.getTag();
								mOnViewClickedListener.onCellClick(tag);
							}
						}
					});
					TextView tv = (TextView) cell.findViewById(R.id.tvCount);
					
					// setOnClickListener makes a view clickable, so setClickable has to come after
					// it. Cells with a count take taps and show the number, while zero cells hide
					// their text and ignore taps.
					if (dc.getCountList().get(i) > 0) {					
						cell.setClickable(true);
						tv.setText(Integer.toString(dc.getCountList().get(i)));
						tv.setVisibility(View.VISIBLE);
					}
					else {
						cell.setClickable(false);
						tv.setVisibility(View.INVISIBLE);
					}
					
					lastLL.addView(cell);
				}
				v = lastLL;
			}		
			else {
				
				LinearLayout ll = (LinearLayout)v;
				// A recycled row is rebound cell by cell only when it has exactly as many cells as
				// this row has counts.
				if(dc.getCountList().size()==ll.getChildCount()){
					for(int i=0; i<dc.getCountList().size();i++){	
						View cell = ll.getChildAt(i);

						cell.setTag(new CountCellTag(dc.getHeader(), mColumnList.get(i)));
						cell.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								CountCellTag tag = (CountCellTag)view.getTag();
								mOnViewClickedListener.onCellClick(tag);
							}
						});
						TextView tv = (TextView) cell.findViewById(R.id.tvCount);
						
						if (dc.getCountList().get(i) > 0) {	
							cell.setClickable(true);
							tv.setText(Integer.toString(dc.getCountList().get(i)));
							tv.setVisibility(View.VISIBLE);
						}
						else {
							cell.setClickable(false);
							tv.setVisibility(View.INVISIBLE);
						}
					}					
				}
			}	
			return v;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
	/**
	 * Supplies the grouping names shown in the vertical column title list.
	 */
	public static class GridColumnTitleAdapter extends BaseAdapter{
		public static String LOG_TAG = "com.evremex.maintenance.fragment.MainMenuWOCountGridFragment.GridColumnTitleAdapter";
		
		private Context mContext;
		private ArrayList<String> mColumnTitleList;
		/**
		 * Starts at 0, unlike the row title adapter's -1; setHeaderList and setTitleIndex update
		 * it.
		 */
		private int mSelectedIndex;
		
		public GridColumnTitleAdapter(Context c, ArrayList<String> columnTitleList){
			mContext=c;
			mColumnTitleList=columnTitleList;
		}
		
		/**
		 * Swaps in a new list and tells the list view to redraw.
		 */
		public void setList(ArrayList<String> list){
			mColumnTitleList = list;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {			
			return getRealCount();		}
		
		public int getRealCount(){
			// A null list counts as empty.
			return mColumnTitleList==null? 0 : mColumnTitleList.size();
		}
		
		public int getSelectedIndex(){
			return mSelectedIndex;
		}
		
		public void setSelectedIndex(int index){
			mSelectedIndex = index;
		}

		@Override
		public String getItem(int i) {
			// The position wraps with the modulo of the list size: with 4 titles, position 4 gives
			// title 0 and position 5 gives title 1. A null or empty list returns null before the
			// modulo could divide by zero.
			return mColumnTitleList == null || mColumnTitleList.size()==0 ? null : mColumnTitleList.get(i%getRealCount());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		private static class ViewHolder {
			TextView ColumnTitle;								
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.grid_column_title_item, parent, false);				
				holder = new ViewHolder();
				holder.ColumnTitle = (TextView) v.findViewById(R.id.tvColumnTitle);				
			} 
			else {
				holder = (ViewHolder) v.getTag();
			}

			v.setTag(holder);				
			holder.ColumnTitle.setText(mColumnTitleList.get(position%getRealCount()));

			return v;
		}
	}

	/**
	 * Works like the column title adapter, for the horizontal row title list.
	 */
	public static class GridRowTitleAdapter extends BaseAdapter{
		public static String LOG_TAG = "com.evremex.maintenance.fragment.MainMenuWOCountGridFragment.GridRowTitleAdapter";
		
		private Context mContext;
		private ArrayList<String> mRowTitleList;
		private int mSelectedIndex;
		
		public GridRowTitleAdapter(Context c, ArrayList<String> rowTitleList){
			mContext=c;
			mRowTitleList=rowTitleList;
			// -1 means no entry is selected until setHeaderList or setTitleIndex sets one.
			this.mSelectedIndex = -1;
		}
		
		public void setList(ArrayList<String> list){
			mRowTitleList = list;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {			
			return getRealCount();		}
		
		public int getRealCount(){
			return mRowTitleList==null? 0 : mRowTitleList.size();
		}
		
		public int getSelectedIndex(){
			return mSelectedIndex;
		}
		
		public void setSelectedIndex(int index){
			mSelectedIndex = index;
		}

		@Override
		public String getItem(int i) {
			return mRowTitleList == null || mRowTitleList.size()==0 ? null : mRowTitleList.get(i%getRealCount());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		private static class ViewHolder {
			TextView RowTitle;								
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.grid_row_title_item, parent, false);				
				holder = new ViewHolder();
				holder.RowTitle = (TextView) v.findViewById(R.id.vtvRowTitle);				
			} 
			else {
				holder = (ViewHolder) v.getTag();
			}

			v.setTag(holder);				
			holder.RowTitle.setText(mRowTitleList.get(position%getRealCount()));

			return v;
		}
	}
	
	/**
	 * Counts for one row: mHeader is the row value, and mCountList holds one count per column in
	 * column order. Both constructors start with an empty list, and UpdateCountGrid adds the
	 * zeros.
	 */
	private class DashboardCount{
		private ArrayList<Integer> mCountList;
		private String mHeader;
		
		public DashboardCount(){
			mCountList = new ArrayList<Integer>();
		}
		
		public DashboardCount(int size){
			mCountList = new ArrayList<Integer>();
		}
		
		public String getHeader() {
			return mHeader;
		}
		public void setHeader(String header) {
			this.mHeader = header;
		}
		public ArrayList<Integer> getCountList() {
			return mCountList;
		}
		public void setCountList(ArrayList<Integer> mCountList) {
			this.mCountList = mCountList;
		}
	}
}
