/*
 * Shows one month of work-order calendar events in a grid and lets the user create, move and
 * delete scheduled labor by drag and drop. onActivityCreated binds the views and listeners and
 * then attaches the loader; onCreateLoader builds the day cells for mMonth and mYear, gives them
 * to the adapter at once and hands the same list to EventByMonthLoader, and onLoadFinished puts
 * the loader's result into the adapter. The date picker, swipes and the show-all toggle change
 * mMonth, mYear or the toggle's text and then restart the loader. A long click on an event stores
 * it in mDraggedCalendarEvent and its cell in mPositionDraggedFrom, which the day cells' and the
 * remove bar's drop handlers then read. While mIsLoading is set, the month, day and day-view click
 * handlers return early and a progress overlay swallows touches.
 */
package com.evremex.maintenance.fragment;

import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.DayOfWeekAdapter;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.calendar.CalendarEvent;
import com.evremex.maintenance.dataclasses.calendar.DayCell;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.loader.EventByMonthLoader;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.service.SyncController.SyncStateEnum;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Common.CalendarEventDragShadowBuilder;
import com.evremex.maintenance.utilities.Common.DatePickerDialogFragment;
import com.evremex.maintenance.utilities.Common.DraggableContentEnum;
import com.evremex.maintenance.utilities.Common.EditableTypeEnum;
import com.evremex.maintenance.utilities.Common.OnSaveCalendarEventListener;
import com.evremex.maintenance.utilities.Common.PriorityDrawableColorEnum;
import com.evremex.maintenance.utilities.Common.WorkTypeEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static com.evremex.maintenance.utilities.Common.CompatSetBackground;
import static com.evremex.maintenance.utilities.Common.DateFormat;
import static com.evremex.maintenance.utilities.Common.TimeFormat;
import static com.evremex.maintenance.utilities.WorkOrderFilterUtility.getAllFilter;
import static com.evremex.maintenance.utilities.WorkOrderFilterUtility.getAppliedFilter;

/**
 * The fragment is its own LoaderCallbacks for LOADER_ID, and the loader's result is the list of
 * day cells the grid shows.
 */
public class MonthViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ArrayList<DayCell>>{

	/*
	 * The Fragment's Tag.
	 */
	public static final String TAG = "month_view";

	/*
	 * Tag for non-static logging methods.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.MonthViewFragment";
	
	
	/*
	 * The loader's ID.
	 */
	public static final int LOADER_ID = 2;

	/*
	 * Arguments for this Fragment.
	 */
	public static final String ARGS_SHOW_ALL = "ShowAll";
	public static final String ARGS_MONTH = "Month";
	/**
	 * ARGS_YEAR is applied only when it is above zero, so a missing or zero year keeps the current
	 * year.
	 */
	public static final String ARGS_YEAR = "Year";

	/*
	 * Member variables.
	 */
	private Context mContext;
	/**
	 * Holds the date used as the scheduled start of new time logs and as the target of the
	 * day-view button. onActivityCreated fixes its time to 08:00:00.000, onCreateLoader moves it
	 * into the shown month, and saveNewLaborForWorkOrder overwrites its date.
	 */
	private Calendar mStartCalendar;
	private GridView mCalendarGrid;
	private GridView mCalendarHeaderView;
	private Global mApplication;
	/**
	 * Overlay shown while loading; its touch listener consumes every touch so the grid underneath
	 * cannot be used.
	 */
	private FrameLayout mCalendarProgress;
	/**
	 * Created once with no cells. Later code reaches the same object through
	 * mCalendarGrid.getAdapter().
	 */
	private MonthViewAdapter mAdapter;

	/*
	 * UI elements.
	 */
	private Button mDayViewButton;
	/**
	 * The button's text is also the filter state. Reading show_filtered means every work order is
	 * shown, so onCreateLoader uses getAllFilter and gotoDayViewer passes true. Reading show_all
	 * means the applied filter is in use.
	 */
	private Button mShowFilteredOrAllBtn;
	/**
	 * Shows the month as "MMMM yyyy" and opens the date picker when tapped.
	 */
	private Button mCurrentMonth;

	/*
	 * Loading flag.
	 */
	private boolean mIsLoading;

	/*
	 * SimpleDateFormat for the passed Month and Year.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM yyyy");
	/**
	 * 1-based month (1 to 12) and the year of the shown month. The date picker and flings change
	 * them before calling updateCalendar, and onCreateLoader reads them.
	 */
	private int mMonth;
	private int mYear;
	private GestureDetector mDetector;
	/**
	 * Swipe limits compared in onFling: horizontal travel in pixels and horizontal speed in pixels
	 * per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;

	/**
	 * The manager's employee code is assigned to every labor entry created by dropping a work
	 * order on a day.
	 */
	private Employee mManager;
	/**
	 * Index 0 holds an empty placeholder, so code i + 1 in this list matches
	 * getEmployees().get(i). fillNewTimeLog relies on that offset.
	 */
	private ArrayList<String> mEmployeeCodeList;

	/**
	 * The remove bar is a drop target that deletes WODetail events. Its button is only visible
	 * while such an event is being dragged.
	 */
	private LinearLayout mRemoveBar;
	private Button mRemoveButton;


	/**
	 * Without month and year arguments, the fragment opens on the current month.
	 */
	public static MonthViewFragment newInstance(boolean showAllWorkOrders) {
		MonthViewFragment fragment = new MonthViewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARGS_SHOW_ALL, showAllWorkOrders);

		fragment.setArguments(args);
		return fragment;
	}

	/*
	 * Static method that will initialize the Fragment.
	 */
	public static MonthViewFragment newInstance(boolean showAllWorkOrders, int year, int month) {
		MonthViewFragment fragment = new MonthViewFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARGS_SHOW_ALL, showAllWorkOrders);
		args.putInt(ARGS_YEAR, year);
		args.putInt(ARGS_MONTH, month);

		fragment.setArguments(args);
		return fragment;
	}

	/************************************************************************************
	 * Fragment Lifecycle methods
	 ************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is used for inflating cells and creating event views in the
		// adapter.
		mContext = getActivity().getApplicationContext();
		// Gets the fling callbacks that switch months; it is fed from the grid's touch listener.
		mDetector = new GestureDetector(getActivity(), new MonthViewGestureListener());
	}

	/**
	 * Stores the event that the drop handlers act on. The long-click handler in the adapter sets
	 * the same field.
	 */
	public void setDraggedCalendarEvent(CalendarEvent mDraggedCalendarEvent) {
		this.mDraggedCalendarEvent = mDraggedCalendarEvent;
	}

	/**
	 * Null when no calendar event is being dragged. It is cleared when a cell sees
	 * ACTION_DRAG_ENDED, after a completed move, and when an unknown kind of content is dropped.
	 */
	private CalendarEvent mDraggedCalendarEvent;
	
	/**
	 * Grid position where the current drag began, -1 before any drag. moveEvent and removeEvent
	 * take the event out of this cell. It is not reset when a drag ends.
	 */
	private int mPositionDraggedFrom = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// All setup runs in one try block; an exception is logged and shown, and views after the
		// failing step stay unbound.
		try {
			mApplication = ((Global) getActivity().getApplication());

			// The start calendar begins at today, 08:00, in the default locale.
			mStartCalendar = Calendar.getInstance(Locale.getDefault());
			mStartCalendar.set(Calendar.HOUR_OF_DAY, 8);
			mStartCalendar.set(Calendar.MINUTE, 0);
			mStartCalendar.set(Calendar.SECOND, 0);
			mStartCalendar.set(Calendar.MILLISECOND, 0);

			// Calendar.MONTH is 0-based, so it is stored as 1-based.
			mMonth = mStartCalendar.get(Calendar.MONTH) + 1;
			mYear = mStartCalendar.get(Calendar.YEAR);

			boolean showAllWarkOrders = false;

			// Check if we have arguments.
			Bundle args = getArguments();
			// Without arguments, the filtered view of the current month is shown.
			if (args != null) {
				// Retrieve the "Show All" argument.
				showAllWarkOrders = args.getBoolean(ARGS_SHOW_ALL, false);

				// Check the month.
				int month = args.getInt(ARGS_MONTH, -1);
				// Check the year.
				int year = args.getInt(ARGS_YEAR, -1);

				// If we have a valid month, then add it to the start calendar.
				if (month >= 0) {
					// ARGS_MONTH uses Calendar's 0-based months while mMonth is 1-based, so a
					// month argument of 2 becomes mMonth 3. Only values of 0 and above are applied;
					// anything else, including a missing argument, keeps the current month.
					this.mMonth = month + 1;
					// The raw 0-based argument goes to Calendar, while mMonth keeps the 1-based
					// value.
					mStartCalendar.set(Calendar.MONTH, month);
				}

				// If we have a valid year, then add it to the start calendar.
				if (year > 0) {
					this.mYear = year;
					mStartCalendar.set(Calendar.YEAR, year);
				}
			}

			// The manager and the employee codes are read once here and are not refreshed on later
			// loads.
			mManager = mApplication.WorkOrderSetup().getManager();
			ArrayList<Employee>employees = mApplication.WorkOrderSetup().getEmployees();
			mEmployeeCodeList = new ArrayList<String>();
			// This placeholder occupies index 0 of mEmployeeCodeList.
			mEmployeeCodeList.add("");
			for (Employee emp : employees) {
				mEmployeeCodeList.add(emp.getEmployeeCode());
			}

			mCurrentMonth = (Button)getView().findViewById(R.id.currentMonth);
			// The label shows the starting month; onCreateLoader rewrites it on every load.
			mCurrentMonth.setText(this.dateFormatter.format(mStartCalendar.getTime()));
			mCurrentMonth.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignored while the loader is running, so the month cannot change in the
					// middle of a load.
					if(mIsLoading) {
						return;
					}
					// DialogFragment used to show DatePicker.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// The picker takes a 0-based month, hence mMonth - 1. For mMonth 3 it opens on
					// day 1 of Calendar month 2.
					DatePickerDialogFragment datePicker =
							DatePickerDialogFragment.newInstance(mYear, (mMonth - 1), 1); // Create datePicker's instance passing the first day of the shown month.

					// Handle the picked date.
					datePicker.setOnDateSetListener(new OnDateSetListener() {
						@Override
						public void onDateSet(
								DatePicker datePicker,
								int year,
								int month,
								int day)
						{
							try {
								// The picker returns a 0-based month and the chosen day is
								// ignored. Picking month 0 sets mMonth to 1.
								mYear = year;
								mMonth = month + 1;

								// Restarting the loader makes onCreateLoader read the new mMonth
								// and mYear and move mStartCalendar and the label.
								updateCalendar();
							}
							catch(Exception e) {
								Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, MonthViewFragment.LOG_TAG);
								Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
										MonthViewFragment.this.getResources().getString(R.string.error),
										e.getMessage()).show();

							}
						}
					});

					datePicker.show(ft, "date_picker");
				}
			});

			this.mShowFilteredOrAllBtn = (Button)getView().findViewById(R.id.btnShowAll);

			// The initial text records the ARGS_SHOW_ALL choice, which later code reads back from
			// this text.
			if(showAllWarkOrders)
				this.mShowFilteredOrAllBtn.setText(getString(R.string.show_filtered));
			else
				this.mShowFilteredOrAllBtn.setText(getString(R.string.show_all));
			this.mShowFilteredOrAllBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the text between show_all and show_filtered. updateCalendar must
					// follow, because onCreateLoader picks the filter from the new text.
					if(MonthViewFragment.this.mShowFilteredOrAllBtn.getText().toString().equalsIgnoreCase(getString(R.string.show_all)))
						MonthViewFragment.this.mShowFilteredOrAllBtn.setText(getString(R.string.show_filtered));
					else
						MonthViewFragment.this.mShowFilteredOrAllBtn.setText(getString(R.string.show_all));
					updateCalendar();
				}
			});

			mCalendarHeaderView = (GridView)getView().findViewById(R.id.gvCalendarheader);
			mCalendarHeaderView.setAdapter(new DayOfWeekAdapter(mContext));

			mCalendarGrid = (GridView)getView().findViewById(R.id.gvCalendar);
			// Each touch goes to the gesture detector. Returning its result leaves events it does
			// not consume, such as the down event (onDown returns false), to the GridView, so taps
			// still reach the item click listener.
			mCalendarGrid.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return MonthViewFragment.this.mDetector.onTouchEvent(event);
				}
			});
			
			// Consumes a long press on a day cell without any action. Event views inside the cell
			// have their own long-click handlers.
			mCalendarGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					return true;
				}
			});
			
			mCalendarGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View v,
						int position,
						long id)
				{
					if(mIsLoading) {
						return;
					}

					try {
						// Retrieve the clicked DayCell.
						DayCell clickedDate = (DayCell) parent.getItemAtPosition(position);

						// Builds "day/month/year" with the DayCell's month, which the drop handler
						// also passes to Calendar.MONTH as a 0-based value. The 15th of March
						// becomes 15/2 followed by the year. Locale.US keeps the digits ASCII.
						String dateToGoTo = String.format(Locale.US,
								"%d/%d/%d", // Pattern used to send the date.
								clickedDate.getDay(),
								clickedDate.getMonth(),
								clickedDate.getYear());


						// New fragment to move to.
						gotoDayViewer(dateToGoTo);
					}
					catch(Exception e) {
						Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, MonthViewFragment.LOG_TAG);
						Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
								MonthViewFragment.this.getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}

			});

			// Create the adapter.
			mAdapter = new MonthViewAdapter(mContext, null, mCalendarGrid);
			// The adapter starts with no cells, so getCount returns 0 until onCreateLoader
			// supplies them.
			mCalendarGrid.setAdapter(mAdapter);

			// ProgressBar to show the loading.
			mCalendarProgress = (FrameLayout)getView().findViewById(R.id.pbCalendar);
			mCalendarProgress.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;  // block underlying views
				}
			});

			// Add a click listener to the button that will take the user to the
			// Day Viewer.
			mDayViewButton = (Button)getView().findViewById(R.id.dayView);
			mDayViewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mIsLoading) {
						return;
					}

					try {
						// Send directly the Start Calendar in the Day View.
						String dateToGoTo = String.format(Locale.US,
								"%d/%d/%d", // Pattern used to send the date.
								mStartCalendar.get(Calendar.DAY_OF_MONTH),
								mStartCalendar.get(Calendar.MONTH),
								mStartCalendar.get(Calendar.YEAR));


						// New fragment to move to.
						gotoDayViewer(dateToGoTo);
					}
					catch(Exception e) {
						Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, MonthViewFragment.LOG_TAG);
						Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
								MonthViewFragment.this.getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});
			
			mRemoveBar = (LinearLayout) getView().findViewById(R.id.llRemove);
			mRemoveButton = (Button) getView().findViewById(R.id.btnRemove);
			mRemoveBar.setOnDragListener(new OnDragListener() {
				  
				@Override
				public boolean onDrag(View v, DragEvent event) {
					try {
						int action = event.getAction();
						switch (action) {
						// The delete button appears only when the dragged event is a WODetail.
						// Returning true below keeps the bar receiving events for the rest of the
						// drag.
						case DragEvent.ACTION_DRAG_STARTED:
							if(mDraggedCalendarEvent != null && mDraggedCalendarEvent.getWorkType() == WorkTypeEnum.WODetail)
								mRemoveButton.setVisibility(View.VISIBLE);
							break;
						case DragEvent.ACTION_DRAG_ENTERED:
							// Turns red while the drag hovers over the bar and returns to the
							// action bar colour when it leaves or the drag ends.
							mRemoveButton.setBackgroundColor(getActivity().getResources().getColor(R.color.red));
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							mRemoveButton.setBackgroundColor(getActivity().getResources().getColor(R.color.actionbar_background));
							break;
						case DragEvent.ACTION_DROP:
							if(mDraggedCalendarEvent != null && mDraggedCalendarEvent.getWorkType() == WorkTypeEnum.WODetail) {
								// A work order that is queued for sync or syncing is not deleted;
								// the drop is consumed and nothing changes.
								SyncStateEnum syncState = SyncController.getSyncStateByID(getActivity(),
										mDraggedCalendarEvent.getSecondaryColumnId());
								if(syncState == SyncStateEnum.InQueue || syncState == SyncStateEnum.Syncing) {
									return true;
								}
							}
							
							if(mDraggedCalendarEvent != null && mDraggedCalendarEvent.getWorkType() == WorkTypeEnum.WODetail) {
								try {
									// The stored record is deleted first, then the event is
									// removed from the cell at mPositionDraggedFrom, and then the
									// list and grid are redrawn without reloading.
									Common.deleteCalendarEvent(mApplication, mDraggedCalendarEvent);
									removeEvent(mDraggedCalendarEvent);
	
									MonthViewFragment.this.updateViews();
								}
								catch(Exception e) {
									Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, MonthViewFragment.LOG_TAG);
									Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
											MonthViewFragment.this.getResources().getString(R.string.error),
											e.getMessage()).show();
								}
							}
							
							break;
						case DragEvent.ACTION_DRAG_ENDED:
							// Every drag ends with the button reset and hidden, whether or not
							// anything was dropped here.
							mRemoveButton.setBackgroundColor(getActivity().getResources().getColor(R.color.actionbar_background));
							mRemoveButton.setVisibility(View.GONE);
							break;
						default:
							break;
						}
					}
					catch(Exception e) {
						Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, MonthViewFragment.LOG_TAG);
						Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
								MonthViewFragment.this.getResources().getString(R.string.error),
								e.getMessage()).show();
					}

					// Always returns true so the bar stays a drop target for every drag.
					return true;
				}
			});

			// Attached last, because onCreateLoader uses mAdapter, mShowFilteredOrAllBtn,
			// mCurrentMonth and mCalendarProgress, which are all bound above.
			initializeCalendar();
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(this.getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(this.getActivity(),
					this.getResources().getString(R.string.error),
					e.getMessage()).show();
		}
	}

	/**
	 * Runs when a work order is dropped on a day cell; month is 0-based. It writes a time log for
	 * the manager on that date, queues the work order, adds the matching event to the cell and
	 * redraws. Exceptions are logged and shown here instead of being passed to the caller.
	 */
	private void saveNewLaborForWorkOrder(int position, int year, int month, int day) throws Exception {
		try {
			// Only the date changes, so the time that mStartCalendar already holds (08:00 unless
			// set elsewhere) becomes the scheduled start.
			mStartCalendar.set(Calendar.YEAR, year);														
			mStartCalendar.set(Calendar.MONTH, month);
			mStartCalendar.set(Calendar.DAY_OF_MONTH, day);
			
			WorkOrder workOrder = getWorkOrder();
			
			// Clears any highlighted day cell before the grid is redrawn.
			mAdapter.setSelectedDayCell(-1);

			// Create the TimeLog.
			TimeLog timeLog = fillNewTimeLog(mManager.getEmployeeCode(), workOrder);
			timeLog.write(getActivity());
			
			// The time log is written before the work order is queued, and both happen before the
			// event is added to the in-memory grid.
			workOrder.setQueued(getActivity());
			
			addEvent(position, timeLog, workOrder);

			// Clear the TimeLog cache.
			TimeLog.clearTimeLogCache();
			
			this.updateViews();
			Toast.makeText(mContext, R.string.create_success, Toast.LENGTH_SHORT).show();
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(this.getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(this.getActivity(),
					this.getResources().getString(R.string.error),
					e.getMessage()).show();
		}
	}


	/**
	 * Adds a grid event for a newly written time log to the cell at position without reloading the
	 * month. It is created with alpha 1f, which unlock() uses to decide that it may be editable
	 * again, and it is editable only when the work order's editable type is Full.
	 */
	private void addEvent(int position, TimeLog timeLog,
			WorkOrder workOrder) throws Exception {
		DayCell dayCellObj = (DayCell) mCalendarGrid.getAdapter().getItem(position);
		
		String title = String.format(
				Locale.US,
				getResources().getString(R.string.wo_number),	// Pattern to use.
				workOrder.getWorkOrderCode());								// Code.
		CalendarEvent calendarEvent = null;

		// The event's colour comes from the work order's displayed priority through the setup's
		// priority mapping.
		PriorityDrawableColorEnum pdc = mApplication.WorkOrderSetup().getPriorityDrawableColorEnumByPriority(
		workOrder.getWorkOrderInformation().getPriorityToDisplay());

		calendarEvent = new CalendarEvent(
		title,
		timeLog.getWODetailId(),
		workOrder.getWorkOrderCode(),
		WorkTypeEnum.WODetail,
		timeLog.getEmployee(),
		timeLog.getLocalScheduledStartDateTime(),
		timeLog.getLocalScheduledFinishDateTime(),
		null,
		pdc,
		1f,
		(workOrder.getEditableType() == EditableTypeEnum.Full) ? true : false);
		
		// The column id is the time log id and the secondary id is the work order id. Sync-state
		// checks, lockOnIds and the selected-work-order highlight all compare the secondary id.
		calendarEvent.setColumnId(timeLog.getId());
		calendarEvent.setSecondaryColumnId(workOrder.getId());
		
		dayCellObj.getEventList().add(calendarEvent);
	}
	
	/**
	 * Takes calEvent out of the cell at mPositionDraggedFrom and appends it to the cell at
	 * newPosition. Because the check throws before the add, an event missing from its old cell is
	 * never copied into the new one.
	 */
	private void moveEvent(int newPosition, CalendarEvent calEvent) throws Exception {
		DayCell oldDayCellObj = (DayCell) mCalendarGrid.getAdapter().getItem(mPositionDraggedFrom);
		boolean result = oldDayCellObj.getEventList().remove(calEvent);
		if(!result) {
			throw new Exception("Could not remove event");
		}
		
		DayCell newDayCellObj = (DayCell) mCalendarGrid.getAdapter().getItem(newPosition);
		newDayCellObj.getEventList().add(calEvent);
	}
	
	/**
	 * Takes calEvent out of the cell where the drag began and throws when that cell does not
	 * contain it.
	 */
	private void removeEvent(CalendarEvent calEvent) throws Exception {
		DayCell oldDayCellObj = (DayCell) mCalendarGrid.getAdapter().getItem(mPositionDraggedFrom);
		boolean result = oldDayCellObj.getEventList().remove(calEvent);
		if(!result) {
			throw new Exception("Could not remove event");
		}
	}
	
	/**
	 * Maps a code to an employee: a code at index 3 of mEmployeeCodeList gives pos 2. An unknown
	 * code gives indexOf -1, so pos -2, and the empty placeholder gives pos -1; both throw
	 * employee_req.
	 */
	private TimeLog fillNewTimeLog(String assignedTo, WorkOrder workOrder) throws Exception {
		int pos = mEmployeeCodeList.indexOf(assignedTo) - 1;
		
		Employee employee = new Employee();
		if(pos < 0) {
			throw new Exception(getResources().getString(R.string.employee_req));
		}
		else {
			employee = mApplication.WorkOrderSetup().getEmployees().get(pos);
		}

		// Create new WorkOrderTimeLog.
		TimeLog timeLog = new TimeLog();

		// Fill the TimeLog from the fields.
		String localStartTime = DateFormat.format(mStartCalendar.getTime());
		String remoteStartTime = TimeFormat.format(mStartCalendar.getTime());
		timeLog.setScheduledStartDateNew(
				SQLiteUtils.toSQLiteCompatibleDateFromString(localStartTime));
		timeLog.setScheduledStartTimeNew(
				SQLiteUtils.toSQLiteCompatibleTimeFromString(remoteStartTime));
		timeLog.setEmployeeIdNew(employee.getEmployeeId());
		timeLog.setEmployeeCode(employee.getEmployeeCode());
		timeLog.setWOLaborForeignKey(workOrder.getWorkOrderLabor().getId());
		// The flag is stored as the string "Yes".
		timeLog.setIsUpdated("Yes");

		return timeLog;
	}

	/**
	 * Passes true as the second argument when the toggle reads show_filtered, that is, when all
	 * work orders are shown. The cast requires the host activity to be a WorkOrderMainActivity.
	 */
	private void gotoDayViewer(String dateToGoTo) throws Exception {
		((WorkOrderMainActivity) getActivity()).presentEmployeeDailyCalendar(dateToGoTo,
				this.mShowFilteredOrAllBtn.getText().toString().equalsIgnoreCase(getString(R.string.show_filtered)));
	}
	
	/*
	 * Module methods.
	 */

	/*
	 * Create or attach the Loader.
	 */
	public void initializeCalendar() {
		// initLoader reuses a loader that already has LOADER_ID, for example after a configuration
		// change; onCreateLoader, and so onLoading, runs only when none exists.
		try {
			// Attach to the Loader.
			getLoaderManager().initLoader(
					LOADER_ID,	/* The ID used for the Loader. */
					null,		/* We don't have any Arguments to pass to our Loader. */
					this);		/* Implementation of the LoaderCallbacks. */
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(this.getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(this.getActivity(),
					this.getResources().getString(R.string.error),
					e.getMessage()).show();
		}
	}
	/* End initializeCalendar(). */

	/*
	 * Update the calendar by restarting the Loader.
	 */
	public void updateCalendar() {
		// restartLoader always calls onCreateLoader, so the current mMonth, mYear and toggle text
		// are read again.
		try {
			// Restart the Loader.
			getLoaderManager().restartLoader(
					LOADER_ID,	/* The ID used for the Loader. */
					null,		/* We don't have arguments to pass, because we will use the current parameters. */
					this);		/*  Implementation of the LoaderCallbacks. */
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(this.getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(this.getActivity(),
					this.getResources().getString(R.string.error),
					e.getMessage()).show();
		}
	}
	/* End updateCalendar(). */


	public void updateViews() {
		// The work-order list is refreshed only when the list fragment in that container is a
		// WorkOrderListFragment; the calendar is redrawn in every case.
		Fragment workOrderListFragment = getFragmentManager().findFragmentById(R.id.fragment_list);

		if (workOrderListFragment instanceof WorkOrderListFragment) {
			((WorkOrderListFragment) workOrderListFragment).updateWorkOrderList();
		}
		
		this.updateCalendarView();
	}

	/**
	 * Redraws the current cells without reloading, so in-memory changes made by addEvent,
	 * moveEvent and removeEvent appear at once.
	 */
	public void updateCalendarView() {
		((MonthViewAdapter)mCalendarGrid.getAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void setWorkOrderId(long workOrderId) {
		super.setWorkOrderId(workOrderId);
		// Before onActivityCreated the adapter does not exist and only the base class stores the
		// id.
		if (this.mAdapter != null) {
			this.mAdapter.setSelectedWorkOrderId(workOrderId);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.month_view, null);
		
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Redrawing recomputes each cell's height from the grid's new size in getView.
		this.mAdapter.notifyDataSetChanged();
	}

	@Override
	public void lockOnIds(ArrayList<Long> lockIds) {
		// Marks every WODetail event whose work order id is in lockIds as not editable. After the
		// redraw those events get no long-click listener and cannot be dragged.
		MonthViewAdapter monthViewAdapter = (MonthViewAdapter) this.mCalendarGrid.getAdapter();
		ArrayList<DayCell> dayCells = monthViewAdapter.getDayCells();
		for (DayCell dayCell : dayCells) {
			ArrayList<CalendarEvent> calendarEvents = dayCell.getEventList();
			for (CalendarEvent calendarEvent : calendarEvents) {
				if (calendarEvent.getWorkType() == WorkTypeEnum.WODetail) {
					if (lockIds.contains(calendarEvent.getSecondaryColumnId())) {
						calendarEvent.setIsEditable(false);
					}
				}
			}
		}

		this.mAdapter.notifyDataSetChanged();
	}

	@Override
	public void unlock() {
		// Re-enables only WODetail events drawn at full opacity (alpha 1f); events with any other
		// alpha stay locked.
		MonthViewAdapter monthViewAdapter = (MonthViewAdapter) this.mCalendarGrid.getAdapter();
		ArrayList<DayCell> dayCells = monthViewAdapter.getDayCells();
		for (DayCell dayCell : dayCells) {
			ArrayList<CalendarEvent> calendarEvents = dayCell.getEventList();
			for (CalendarEvent calendarEvent : calendarEvents) {
				if (calendarEvent.getWorkType() == WorkTypeEnum.WODetail) {
					if (calendarEvent.getAlpha() == 1f) {
						calendarEvent.setIsEditable(true);
					}
				}
			}
		}
		
		this.mAdapter.notifyDataSetChanged();
	}

	/************************************************************************************
	 * Grid View Day Adapter class
	 ************************************************************************************/
	private class MonthViewAdapter extends BaseAdapter {
		/*
		 * Member variables.
		 */
		private ArrayList<DayCell> mDayOfMonthList;
		
		/**
		 * 0 means no selected work order. A positive id sorts each cell's events with the
		 * work-order comparator and gives matching events the selected background.
		 */
		private long mSelectedWorkOrderId;

		/*
		 * The View whose height the cells fill, and the selected cell.
		 */
		private View mViewToFill;
		/**
		 * -1 means no cell is highlighted.
		 */
		private int mSelectedDayCell;

		/*
		 * Constructor.
		 */
		public MonthViewAdapter(Context context,
								ArrayList<DayCell> mDayOfMonthList,
								View view) throws Exception
		{
			// Sets the outer fragment's context field, not a field of the adapter.
			MonthViewFragment.this.mContext = context;
			this.mDayOfMonthList = mDayOfMonthList;
			this.mViewToFill = view;
			this.setSelectedDayCell(-1);
		}

		public void setSelectedDayCell(int selectedDayCell) {
			this.mSelectedDayCell = selectedDayCell;
		}
		

		public ArrayList<DayCell> getDayCells() {
			return this.mDayOfMonthList;
		}
		
		public void setDayCells(ArrayList<DayCell> items) {
			// The list is kept by reference, not copied. onCreateLoader gives the adapter the same
			// list it passes to the loader.
			this.mDayOfMonthList = items;
			notifyDataSetChanged();
		}


		@Override
		public DayCell getItem(int position) {
			// With no cells loaded, getItem returns null and getCount returns 0, so the grid is
			// empty.
			if(this.mDayOfMonthList == null) {
				return null;
			}

			return this.mDayOfMonthList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Cells have no ids of their own, so the position serves as the id.
			return position;
		}

		@Override
		public int getCount() {
			if(this.mDayOfMonthList == null) {
				return 0;
			}

			return this.mDayOfMonthList.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {		
			// If the View is null, then we need to inflate a new one.
			if(convertView == null) {
				// A new cell is inflated only when there is no recycled view to reuse.
				LayoutInflater inflater = (LayoutInflater) MonthViewFragment.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.month_view_day_gridcell,
						parent,
						false);
			}

			// Kept in a field but read only during this call; the drag listener below is attached
			// to this cell's view.
			this.mGridcell = convertView.findViewById(R.id.calendar_day_gridcell);
			if(this.mSelectedDayCell == position) {
				this.mGridcell
						.setBackgroundResource(
								R.drawable.list_selector_background_pressed);
			}
			else {
				this.mGridcell.setBackgroundResource(R.drawable.cell);
			}

			// Fill the height equally.
			int height =
					this.mViewToFill.getHeight() /
							(mDayOfMonthList.size() / 7);
			
			// With 42 cells the grid has 6 rows, so a 600 px tall grid gives each cell a minimum
			// height of 100 px. Before the grid is laid out its height is 0, and so is the
			// minimum.
			mGridcell.setMinimumHeight(height);
			this.mViewToFill.invalidate();

			// Retrieve the current DayCell.
			final DayCell dayCell = mDayOfMonthList.get(position);

			// The colour comes from the DayCell, so days outside the shown month can be drawn
			// differently.
			TextView dayNumber = (TextView) convertView.findViewById(R.id.num_day);
			dayNumber.setTextColor(dayCell.getColor());
			dayNumber.setText(String.valueOf(dayCell.getDay()));

			LinearLayout linearLayout =
					(LinearLayout) convertView.findViewById(R.id.labors);

			// A recycled cell still holds the previous day's event views, so they are removed
			// before this day's events are added.
			linearLayout.removeAllViewsInLayout();

			// Retrieve the DayCell's List of Events.
			ArrayList<CalendarEvent> events = dayCell.getEventList();
			if(events != null) {
				if(events.size() > 0) {
					// Create the LayoutParams that are used by all the Views.
					LinearLayout.LayoutParams layoutParams;

					// Sorts the DayCell's own list in place, so the stored order changes too.
					if(mSelectedWorkOrderId > 0) {
						Collections.sort(events,
								Common.getEventComparatorForWorkOrderCode(mSelectedWorkOrderId));
					}
					// Loop through the Events.
					int index = 0;

					int maxAppointments = MonthViewFragment.this.getResources()
							.getDimensionPixelSize(R.dimen.month_event_height);
	                // Counts how many event rows fit under the day number. For a 100 px cell, a 20
	                // px day number and 20 px events that is 4. With 6 events the limit drops to
	                // 3, leaving space for a "3 more" label, and with 4 or fewer events all of
	                // them are shown.
	                maxAppointments = (height - dayNumber.getHeight()) / maxAppointments;

	                if (events.size() == maxAppointments) {
	                    maxAppointments++;
	                } else if (events.size() > maxAppointments) {
	                	maxAppointments--;
	                }

					// index counts every event, shown or not, so the count of hidden events can be
					// worked out after the loop.
					for(final CalendarEvent calEvent : events) {
						// Check if we have not reached the maximum Views allowed.
						if(index < maxAppointments) {
							// Create a TextView for the Event.
							TextView eventTextView = new TextView(mContext);

							// Create the LayoutParams.
							layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
							// Margins are in pixels. The first event sits right under the day
							// number and later ones get a 2 px gap above.
							if(index != 0) {
								layoutParams.setMargins(3, 2, 3, 0);
							}
							else {
								layoutParams.setMargins(3, 0, 3, 0);
							}

							// Now the UI for the event

							if(this.mSelectedWorkOrderId > 0 &&
									this.mSelectedWorkOrderId ==
									calEvent.getSecondaryColumnId()) {
								// Events of the selected work order get the selected shape; all
								// others use their priority's list drawable.
								CompatSetBackground(
										getActivity(),
										eventTextView,
										R.drawable.event_shape_selected);
							}
							else {
								CompatSetBackground(
										getActivity(),
										eventTextView,
										calEvent.getEventColorEnum().listDrawable());
							}

							eventTextView.setTextColor(
									mContext.getResources().getColor(calEvent.getEventColorEnum().eventTextColor()));

							// Set the text shadow and color
							eventTextView.setShadowLayer(
									1.0F,
									1.0F,
									1.0F,
									mContext.getResources().getColor(R.color.priorityBorder));
							eventTextView.setText(calEvent.getTitle());
							eventTextView.setTextSize(14.0f);
							eventTextView.setSingleLine(true);
							// increase padding for textview
							eventTextView.setPadding(
									2,
									eventTextView.getPaddingTop(),
									eventTextView.getPaddingRight(),
									eventTextView.getPaddingBottom());
							
							// The view's alpha follows the event's alpha, the same value unlock()
							// checks.
							eventTextView.setAlpha(calEvent.getAlpha());

							// Add an OnClickListener to the TextView.
							eventTextView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v)
								{
									// Tapping an event opens the day view for its cell's date, in
									// the same format as the cell click.
									try {
										// Send the DayCell's date to the Day View.
										String dateToGoTo = String.format(Locale.US,
												"%d/%d/%d", // Pattern used to send the date.
												dayCell.getDay(),
												dayCell.getMonth(),
												dayCell.getYear());

										gotoDayViewer(dateToGoTo);
									}
									catch(Exception e) {
										Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
										Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
												MonthViewFragment.this.getResources().getString(R.string.error),
												e.getMessage()).show();
									}
								}
							});

							
							// Only editable events get a long-click listener, so events locked by
							// lockOnIds cannot be dragged.
							if(calEvent.getIsEditable()) {
								// Add an LongClickListener for the draggable
								// TextView.
								eventTextView.setOnLongClickListener(new OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										try {
											// A WODetail whose work order is queued for sync or
											// syncing is not dragged; the long click is still
											// consumed.
											if(calEvent.getWorkType() == WorkTypeEnum.WODetail) {
												SyncStateEnum syncState = SyncController.getSyncStateByID(getActivity(),
														calEvent.getSecondaryColumnId());
												if(syncState == SyncStateEnum.InQueue || syncState == SyncStateEnum.Syncing) {
													return true;
												}
											}
											// Create a ClipData for the TextView's move.
											ClipData.Item item =
													new ClipData.Item(
															DraggableContentEnum.CalendarEvent.toString());
											// The label and the only item both hold the
											// CalendarEvent name. The drop handler compares the
											// item's text to tell event drags from work-order
											// drags.
											ClipData clipData =
													new ClipData(
															DraggableContentEnum.CalendarEvent.toString(),
															new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
															item);

											// Create a new DragShadowBuilder.
											View.DragShadowBuilder dragShadowBuilder =
													new CalendarEventDragShadowBuilder(
															mContext,
															v,		/* The CalendarEvent's View. */
															calEvent.getTitle(),
															calEvent.getEventColorEnum().listDrawable(), 
															calEvent.getEventColorEnum().eventTextColor());

											// Start the drag.
											v.startDrag(
													clipData,			/* Our desired ClipData. */
													dragShadowBuilder,	/* New DragShadowBuilder. */
													null,				/* No local state object required. */
													0);					/* Flags - none required. */
											// The dragged view keeps the selected shape until
											// ACTION_DRAG_ENDED triggers a redraw.
											CompatSetBackground(
													getActivity(),
													v,
													R.drawable.event_shape_selected);
											// Records the event and its starting cell for the drop
											// handlers, moveEvent and removeEvent.
											mDraggedCalendarEvent = calEvent;
											
											mPositionDraggedFrom = position;
										}
										catch(Exception e) {
											Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
											Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
													MonthViewFragment.this.getResources().getString(R.string.error),
													e.getMessage()).show();
											// Returning false leaves the long click unconsumed
											// when starting the drag failed.
											return false;
										}

										return true;
									}
								});
							}

							// Only events inside the limit reach here; the rest are counted but
							// get no view.
							linearLayout.addView(eventTextView, layoutParams);
						}
						// Count every Event, shown or not.
						index++;
					}

					// After adding all the Events, check if some are missing.
					if(index > maxAppointments) {
						// Reports the hidden events: 6 events with a limit of 3 gives
						// "more_events" with 3.
						TextView mErrorView = new TextView(mContext);
						layoutParams =
								new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(3, 0, 3, 0);

						mErrorView
								.setTextColor(
										mContext.getResources()
												.getColor(R.color.blue));
						mErrorView
								.setText( 	getResources().getString(R.string.more_events,
												index - maxAppointments));
						mErrorView.setSingleLine(true);

						linearLayout.addView(mErrorView, layoutParams);
					}
				}
			}

			// Every cell gets its own drag listener, which captures this position and is replaced
			// each time the cell is drawn.
			this.mGridcell.setOnDragListener(new OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {					
					try {
						// This is how we will know what operation we need to handle.
						int action = event.getAction();
	
						switch (action) {

						case DragEvent.ACTION_DRAG_ENTERED:
							// Highlights the cell under the drag and restores the normal cell
							// background when the drag leaves.
							v.setBackgroundResource(R.drawable.month_view_today_cell_bg);
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							v.setBackgroundResource(R.drawable.cell);
							break;
						// ACTION_DRAG_ENDED reaches every listener that accepted the drag. The
						// shared event is cleared and the grid is redrawn, which also restores the
						// background changed on long click.
						case DragEvent.ACTION_DRAG_ENDED:
							mDraggedCalendarEvent = null;
							MonthViewAdapter.this.notifyDataSetChanged();
							break;
						case DragEvent.ACTION_DROP:
							try {
								// Retrieve the DragEvent data.
								ClipData clipData = event.getClipData();
								// The first item's text tells what is dropped: the CalendarEvent
								// name from a long click here, or the WorkOrder name.
								String draggedContent = clipData.getItemAt(0).getText().toString();

								v.setBackgroundResource(R.drawable.cell);

								// Get the DayCell's values.
								DayCell dayCell = mDayOfMonthList.get(position);

								// Create a new Date for the drag move.
								Calendar calendarForTheDay = Calendar.getInstance();
								// Clearing the calendar first leaves the time at midnight, so only
								// the cell's day, 0-based month and year remain.
								calendarForTheDay.clear();
								calendarForTheDay.set(Calendar.DAY_OF_MONTH, dayCell.getDay());
								calendarForTheDay.set(Calendar.MONTH, dayCell.getMonth());
								calendarForTheDay.set(Calendar.YEAR, dayCell.getYear());

								// Check the drag type.
								if(draggedContent.equals(DraggableContentEnum.CalendarEvent.toString())) {
									// The sync state is checked again at drop time, because it can
									// change during the drag.
									if(mDraggedCalendarEvent.getWorkType() == WorkTypeEnum.WODetail) {
										SyncStateEnum syncState = SyncController.getSyncStateByID(getActivity(),
												mDraggedCalendarEvent.getSecondaryColumnId());
										if(syncState == SyncStateEnum.InQueue || syncState == SyncStateEnum.Syncing) {
											return true;
										}
									}
									// The shift in whole days is measured from the event's start
									// date, or from its finish date when there is no start date.
									// With neither, it stays 0 and nothing happens.
									Date startDate = mDraggedCalendarEvent.getStartDate();
									int daysOffset = 0;

									Date calendarEventFinishDate = mDraggedCalendarEvent.getFinishDate();
									if(startDate != null) {
										// The starting date is not null, so use that to
										// calculate the difference between the
										// calculated one.
										String eventStartingDate =
												DateFormat.format(startDate);
										Calendar calendarEventStartingDate = Calendar.getInstance();
										calendarEventStartingDate.clear();
										// Formatting and parsing with DateFormat compares only the
										// part of the date that pattern keeps.
										calendarEventStartingDate.setTime(DateFormat.parse(eventStartingDate));

										// The difference is rounded to whole days. Moving three
										// days later gives 3, and a 71-hour gap across a
										// daylight-saving change (2.96 days) still rounds to 3.
										daysOffset =
												(int)Math.round((calendarForTheDay.getTimeInMillis() - calendarEventStartingDate.getTimeInMillis()) / 86400000d);
									}
									else if(calendarEventFinishDate != null) {
										// The finish date is not null, so use that to
										// calculate the difference between the
										// calculated one.
										String eventFinishDate =
												DateFormat.format(calendarEventFinishDate);
										Calendar calendarEventFinishingDate = Calendar.getInstance();
										calendarEventFinishingDate.clear();
										calendarEventFinishingDate.setTime(DateFormat.parse(eventFinishDate));

										daysOffset =
												(int)Math.round((calendarForTheDay.getTimeInMillis() - calendarEventFinishingDate.getTimeInMillis()) / 86400000d);
									}

									// Check if we actually have a difference.
									if(daysOffset != 0) {
										// We have a difference.  Retrieve the time part.

										Date newStartTime = null;
										Date newFinishTime = null;

										// Check if the old start date is null.
										if(startDate != null) {

											// Adding the offset to the full date keeps the time of
											// day, and DAY_OF_YEAR arithmetic carries over month
											// and year ends.
											Calendar eventStartTime = Calendar.getInstance();
											eventStartTime.setTime(startDate);
											eventStartTime.add(Calendar.DAY_OF_YEAR, daysOffset);
											newStartTime = eventStartTime.getTime();
										}

										// Check if the old finish date is null.
										if(calendarEventFinishDate != null) {
											Calendar eventFinishTime = Calendar.getInstance();
											eventFinishTime.setTime(calendarEventFinishDate);
											eventFinishTime.add(Calendar.DAY_OF_YEAR, daysOffset);
											newFinishTime = eventFinishTime.getTime();
										}

										

										// Only WODetail events are saved and moved; other event
										// types are left unchanged.
										if (mDraggedCalendarEvent.getWorkType() == WorkTypeEnum.WODetail) {
											// The new dates are set on the event before saving, so
											// the saved record carries the shifted start and
											// finish.
											mDraggedCalendarEvent.setStartDate(newStartTime);
											mDraggedCalendarEvent.setFinishDate(newFinishTime);
											Common.saveCalendarEvent(getActivity(), mApplication,
													mDraggedCalendarEvent,
													new OnSaveCalendarEventListener() {
												
												@Override
												public void onSaveCalendarEventListener() {
													try {
														// Moves the event from the cell where the drag began
														// to this cell, clears the shared event and redraws
														// the list and grid without reloading.
														MonthViewFragment.this.moveEvent(position, mDraggedCalendarEvent);
														mDraggedCalendarEvent = null;
														MonthViewFragment.this.updateViews();
													}
													catch(Exception e) {
														Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
														Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
																MonthViewFragment.this.getResources().getString(R.string.error),
																e.getMessage()).show();
													}
												}
											});
										}
									}
								}
								else if(draggedContent.equals(DraggableContentEnum.WorkOrder.toString())) {
									// A dropped work order gets new labor on this cell's date; the
									// month passed on is 0-based.
									saveNewLaborForWorkOrder(position, calendarForTheDay.get(Calendar.YEAR), calendarForTheDay.get(Calendar.MONTH), calendarForTheDay.get(Calendar.DAY_OF_MONTH));
								}
								else {
									// Unknown drop content only clears the shared event.
									mDraggedCalendarEvent = null;
								}
							}
							catch(Exception e) {
								Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
								Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
										MonthViewFragment.this.getResources().getString(R.string.error),
										e.getMessage()).show();
							}
							break;
						default:
							break;
						}
					}
					catch(Exception e) {
						Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
								MonthViewFragment.this.getResources().getString(R.string.error),
								e.getMessage()).show();
					}

					// Always returns true so every cell stays a drop target for the whole drag.
					return true;
				}
			});

			return convertView;
		}

		/*
		 * Module methods.
		 */
		public void setSelectedWorkOrderId(long mSelectedWorkOrderId) {
			// Redraws only when the selection actually changes.
			if(this.mSelectedWorkOrderId == mSelectedWorkOrderId) {
				return;
			}

			this.mSelectedWorkOrderId = mSelectedWorkOrderId;
			notifyDataSetChanged();
		}
	// Member variables.
		private View mGridcell;
	}
	/* End MonthViewAdapter class. */


	/*
	 * Special class that extends the SimpleOnGestureListener,
	 * in order to handle the swipe gestures on the Month View.
	 */
	private class MonthViewGestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1,
							   MotionEvent e2,
							   float velocityX,
							   float velocityY)
		{
			// A leftward fling moves to the next month. Going from x 400 to x 250 travels 150 px,
			// more than the 80 px minimum; if it is also faster than 150 px/s, the month advances,
			// and December wraps to January of the next year.
			if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				try	{
					if(mMonth > 11) {
						// Go to the next year.
						mMonth = 1;
						mYear++;
					}
					else {
						mMonth++;
					}

					updateCalendar();
				}
				catch(Exception e) {
					Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
							MonthViewFragment.this.getResources().getString(R.string.error),
							e.getMessage()).show();
				}
			}
			else if((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				try	{
					// A rightward fling moves to the previous month, and January wraps to December
					// of the previous year.
					if(mMonth <= 1) {
						// Go to the previous year.
						mMonth = 12;
						mYear--;
					}
					else {
						mMonth--;
					}

					updateCalendar();
				}
				catch(Exception e) {
					Common.SaveExceptionToLog(MonthViewFragment.this.getActivity(), e, LOG_TAG);
					Common.getSimpleAlertDialog(MonthViewFragment.this.getActivity(),
							MonthViewFragment.this.getResources().getString(R.string.error),
							e.getMessage()).show();
				}
			}
			// Returns true for every fling, including ones too short or slow to change the month.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Not claiming the down event leaves taps and long presses to the grid.
			return false;
		}
	}
	/* End MonthViewGestureListener class. */




	/*
	 * Loading methods.
	 */
	/*
	 * Module method that enables the progressDialog to show.
	 */
	private void onLoading() {
		// Set when onCreateLoader runs and cleared only by onLoaded in onLoadFinished.
		this.mIsLoading = true;
		this.mCalendarProgress.setVisibility(View.VISIBLE);
	}
	/* End onLoading(). */

	/*
	 * Module method that disables the progressDialog.
	 */
	private void onLoaded() {
		this.mIsLoading = false;
		this.mCalendarProgress.setVisibility(View.GONE);
	}
	/* End onLoaded(). */

	/*
	 * Check if the MonthViewFragment is loading.
	 */
	public boolean isLoading() {
		// True from onCreateLoader until onLoadFinished.
		return this.mIsLoading;
	}
	




	/*
	 * LoaderCallbacks
	 */
	/*
	 * Initialize a new Loader, when the component requests it by
	 * calling onCreateLoader().
	 */
	@Override
	public Loader<ArrayList<DayCell>> onCreateLoader(int id, Bundle args) {
		try {
			// Show the progress dialog.
			onLoading();

			WorkOrderFilter filter = null;
			// A toggle reading show_filtered means every work order is shown, so the all-orders
			// filter is used; otherwise the applied filter is used.
			if (this.mShowFilteredOrAllBtn.getText().toString().equalsIgnoreCase(getString(R.string.show_filtered)))
				filter = getAllFilter(getActivity());
			else
				filter = getAppliedFilter(getActivity());
			
			// Builds the month's cells for the 1-based mMonth and mYear. They go to the adapter at
			// once, so the days appear while their events are still loading.
			ArrayList<DayCell> mDayOfMonthList = EventByMonthLoader.getDayCellListByMonthAndYear(mMonth, mYear);
			
			mAdapter.setDayCells(mDayOfMonthList);
			
			// This moves mStartCalendar to the shown month, keeping its day of month (or the
			// month's last day when it is shorter) and time of day.
			int dayOfMonth = mStartCalendar.get(Calendar.DATE);
			mStartCalendar.set(mYear, mMonth - 1, 1);
			// Moving into the month through day 1 keeps a long source day from rolling into the
			// next month. The 31st moved into a 30-day month becomes the 30th.
			mStartCalendar.set(Calendar.DATE, Math.min(dayOfMonth, mStartCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
			mCurrentMonth.setText(this.dateFormatter.format(mStartCalendar.getTime()));

			// Create a new instance of our Loader.
			return new EventByMonthLoader(
					mContext,
					filter,
					mApplication,
					mDayOfMonthList);
		}
		catch(Exception e) {
			e.printStackTrace();
			Common.SaveExceptionToLog(this.getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(this.getActivity(),
					this.getResources().getString(R.string.error),
					e.getMessage()).show();
		}

		// Returned only after an exception, which has already been logged and shown.
		return null;
	}
	/* End onCreateLoader(). */

	/*
	 * Called when the loading is finished.
	 */
	@Override
	public void onLoadFinished(
			Loader<ArrayList<DayCell>> loader,
			ArrayList<DayCell> data)
	{
		try {
			// The loader's list replaces the cells, and the overlay is hidden even if this fails.
			mAdapter.setDayCells(data);
		}
		catch(Exception e) {
			Common.SaveExceptionToLog(this.getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(this.getActivity(),
					this.getResources().getString(R.string.error),
					e.getMessage()).show();
		}

		// Hide the progress view.
		onLoaded();
	}
	/* End onLoadFinished(). */

	/*
	 * Called when the Loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader<ArrayList<DayCell>> loader) {
		// With the loader reset, the grid has no cells and getCount returns 0.
		mAdapter.setDayCells(null);
	}
	/* End onLoaderReset(). */
}
