/*
 * Shows one day's schedule: each employee is an expandable group, and its children are that
 * employee's calendar events drawn over an hour grid that runs from a configurable start hour to
 * an end hour. The day comes from the fragment arguments and changes through a date picker or
 * horizontal swipes. Each change restarts an EventByDayLoader, whose result replaces the
 * TimeSpanAdapter's data. Long-pressing an event starts a drag, and the static mDraggedEvent with
 * the source group position carries it to whichever drop listener receives it: quarter-hour cells
 * in a group header, an event cell, or the remove bar. Work orders dropped on cells become new
 * time logs. While a load runs, mIsLoading and the progress overlay block interaction.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Loader;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.calendar.CalendarEvent;
import com.evremex.maintenance.dataclasses.calendar.EmployeeSchedule;
import com.evremex.maintenance.dataclasses.calendar.TimeSpan;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.loader.EventByDayLoader;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Common.CalendarEventDragShadowBuilder;
import com.evremex.maintenance.utilities.Common.DatePickerDialogFragment;
import com.evremex.maintenance.utilities.Common.DraggableContentEnum;
import com.evremex.maintenance.utilities.Common.EditableTypeEnum;
import com.evremex.maintenance.utilities.Common.OnSaveCalendarEventListener;
import com.evremex.maintenance.utilities.Common.OnSaveDialogFragmentListener;
import com.evremex.maintenance.utilities.Common.PriorityDrawableColorEnum;
import com.evremex.maintenance.utilities.Common.TimePickerDialogFragment;
import com.evremex.maintenance.utilities.Common.WorkTypeEnum;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.SecurePreferences.Editor;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.view.AdjusterView;
import com.evremex.maintenance.view.TimeSpanView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DayViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ArrayList<EmployeeSchedule>> {
	
	public static final String LOG_TAG = "com.evremex.maintenance.fragment.DayViewFragment";
	public static final String TAG = "day_view";
	
	/**
	 * One id serves both initLoader and restartLoader, so a restart discards the previous loader
	 * for this screen rather than running a second one beside it.
	 */
	public static final int LOADER_ID = 3;
	public static final int ADJUSTER_CODE = 3;

	/**
	 * Horizontal travel in pixels that a fling must exceed before it changes the day.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	/**
	 * Horizontal fling speed, in pixels per second, that must also be exceeded; a long but slow
	 * drag does not change the day.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 150;
	
	/**
	 * Pixels by which the floating drop label is raised above the top of the cell it describes, so
	 * it sits over the cell rather than on it.
	 */
	private static final int DRAG_BOX_OFFSET = 40;

	/**
	 * True from onCreateLoader until onLoadFinished; click, touch and picker handlers return early
	 * while it is set.
	 */
	private boolean mIsLoading = false;
	private FrameLayout mDayViewProgress;
	
	private Context mContext;
	private Global mApplication;
	private SecurePreferences mSettings;
	private GestureDetector mDetector;
	private AdjusterView mAdjusterView;

	private Calendar mCurrentDate;
	private DateFormat dateFormatter;
	/**
	 * Hour bounds of the visible grid, start inclusive and end exclusive; the end hour may be 24
	 * when midnight is chosen as the end, and setupScheduler keeps start below end.
	 */
	private int mStartHour, mEndHour;
	private TextView mTimeIn, mTimeOut;
	private Button mCurrentDay;
	private Button mShowAllOrFilteredBtn;
	
	/**
	 * SecurePreferences keys under which the chosen start and end hours persist between sessions.
	 */
	private final static String TIMEIN = "DayTimeIn", TIMEOUT = "DayTimeOut";
	private LinearLayout mTimeInContainer, mTimeOutContainer;
	
	private LinearLayout mTimeOfDayHeaderView;
	private ExpandableListView mTimeSpanList;
	private TimeSpanAdapter mTimeSpanAdapter;
	/**
	 * Built in the same order as the setup's employee list, so an index found here by employee
	 * code addresses the same employee in getEmployees().
	 */
	private ArrayList<String> mEmployeeCodeList;

	private TimeSpanView mClickedView;
	
	/**
	 * Set on long-click to the group and child the dragged event came from; moveEvent and
	 * removeEvent remove the event from this group, so they rely on these values from the drag
	 * that is ending.
	 */
	private int mGroupPositionDraggedFrom = -1;
	private int mChildPositionDraggedFrom = -1;
	/**
	 * Static, so the long-click handler and every drop listener (remove bar, hour cells, event
	 * cells) see the same dragged event; drop handlers clear it once they have handled a drop.
	 */
	public static CalendarEvent mDraggedEvent;
	/**
	 * Property code of the item being dragged; a drop target whose employee has a non-empty
	 * property list that lacks this code is shown red and refuses the drop.
	 */
	private String mPropertyCode = null;
	
	private TextView mFrontDescriptor;
	/**
	 * Global rectangle of the floating-label container, measured on first use and then reused to
	 * turn global cell coordinates into margins.
	 */
	private Rect mOuterBounds;
	
	private LinearLayout mRemoveBar;
	private Button mRemoveButton;
	private Button mMonthView;
	
	/**
	 * Refreshes the work order list and the day grid after a new labor entry has been saved.
	 */
	private OnSaveDialogFragmentListener mOnSaveDialogFragmentListener = new OnSaveDialogFragmentListener() {
		
		@Override
		public void saveDialogFragment(long workOrderId) {
			updateViews();			
		}
	};

	/**
	 * The date key is split on "/" into day, month and year in onActivityCreated; ShowAll selects
	 * whether the loader uses the filter that admits all work orders.
	 */
	public static DayViewFragment newInstance(String dateString, boolean showAllWO) {
		DayViewFragment pageFragment = new DayViewFragment();
		Bundle arguments = new Bundle();
		arguments.putString("date_key", dateString);
		arguments.putBoolean("ShowAll", showAllWO);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity; the adapter inflates rows with it and
        // toasts use it.
        mContext = getActivity().getApplicationContext();
        mDetector = new GestureDetector(getActivity(), new DayViewGestureListener());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

		View rootView = inflater.inflate(R.layout.timeslot_view, null);
		// Every touch on the root goes to the gesture detector so swipes anywhere on the screen
		// change the day; returning true keeps the touch from passing further.
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
				return true;
			}
		});
		
		// The adjuster overlay belongs to the hosting activity, so this fragment must be hosted by
		// WorkOrderMainActivity or the cast fails.
		mAdjusterView = (((WorkOrderMainActivity) getActivity()).GestureGrabber);
		
		mTimeIn = (TextView)rootView.findViewById(R.id.tvTimeIn);
		mTimeOut = (TextView)rootView.findViewById(R.id.tvTimeOut);
		mTimeInContainer = (LinearLayout)rootView.findViewById(R.id.llTimeInContainer);
		mTimeOutContainer = (LinearLayout)rootView.findViewById(R.id.llTimeOutContainer);

		mCurrentDay = (Button)rootView.findViewById(R.id.current_day);
		mShowAllOrFilteredBtn = (Button)rootView.findViewById(R.id.btnShowAll);
		mTimeOfDayHeaderView = (LinearLayout)rootView.findViewById(R.id.TimeOfDayHolder);
		mTimeSpanList = (ExpandableListView)rootView.findViewById(R.id.exlvTimeSlots); 
		mDayViewProgress = (FrameLayout)rootView.findViewById(R.id.pbDayView);
		
		// Consuming all touches on the progress overlay keeps taps from reaching the list beneath
		// it while a load runs.
		mDayViewProgress.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Starts with no data, so the adapter reports zero groups until onCreateLoader supplies
		// the employee schedules.
		mTimeSpanAdapter = new TimeSpanAdapter(mContext, null);
		mTimeSpanList.setAdapter(mTimeSpanAdapter);
		
		mFrontDescriptor = (TextView)rootView.findViewById(R.id.front_descriptor);
		
		mRemoveBar = (LinearLayout)rootView.findViewById(R.id.llRemoveEvent);
		mRemoveButton = (Button)rootView.findViewById(R.id.btnRemoveEvent);
		mMonthView = (Button)rootView.findViewById(R.id.monthView);

		return rootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)  {
		super.onActivityCreated(savedInstanceState);

		try {
			mApplication = ((Global)getActivity().getApplication());

			dateFormatter = Common.LocaleLongDateFormat(getActivity());
			// Defaults to today when no date key is given.
			mCurrentDate = Calendar.getInstance(Locale.getDefault());

			Bundle args = getArguments();
			String dateString = args.getString("date_key");
			boolean showAllWO = args.getBoolean("ShowAll", false);

			if(dateString != null) {
				// The key must have exactly three parts: day, month and year, in that order.
				String[] splitDateString = dateString.split("/");
				if(splitDateString.length != 3) {
					throw new Exception("Invalid Date Key: " + dateString);
				}

				// clear() drops the current time of day, leaving midnight of the parsed date. The
				// middle part goes straight into Calendar's zero-based month field.
				mCurrentDate.clear();
				mCurrentDate.set(Integer.parseInt(splitDateString[2]), Integer.parseInt(splitDateString[1]), Integer.parseInt(splitDateString[0]));
			}

			mSettings = new SecurePreferences(getActivity());
			
			// Employee codes are copied here once; drop handlers look codes up in this list and
			// use the index against the setup's employee list.
			mEmployeeCodeList = new ArrayList<String>();
			ArrayList<Employee> employees = mApplication.WorkOrderSetup().getEmployees();
			for (Employee employee : employees) {
				mEmployeeCodeList.add(employee.getEmployeeCode());
			}
			
			// The button text also records the mode: while it reads show_filtered, the screen
			// shows all work orders and the button offers the filtered view; onCreateLoader and
			// the month view button both read the mode back from this text.
			if(showAllWO)
				mShowAllOrFilteredBtn.setText(getString(R.string.show_filtered));
			else
				mShowAllOrFilteredBtn.setText(getString(R.string.show_all));

			// Order matters: setupButtons formats mCurrentDate with dateFormatter, and
			// setupScheduler must set the hour bounds before initializeTimeSpan, because
			// onCreateLoader passes them to the loader.
			setupScheduleControls();
			setupButtons();
			setupScheduler();

			initializeTimeSpan();
		} catch(Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog alert = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
			alert.show();
		}
	}

	private void setupScheduleControls() throws Exception {
		
		mTimeInContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsLoading) {
					return;
				}
				try {

					FragmentTransaction transaction = getFragmentManager().beginTransaction();

					// The picker opens at the current start hour; the minute is not used, since
					// the grid works in whole hours.
					TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(mStartHour, 0);
					fragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

							try {

								// A start at or after the end hour would leave no columns. With an
								// end of 17, choosing 17 is ignored and 16 is accepted.
								if(hourOfDay >= mEndHour) {
									return;
								}

								mStartHour = hourOfDay;

								Calendar cal = Calendar.getInstance();
								cal.clear();
								cal.set(Calendar.HOUR_OF_DAY, mStartHour);

								mTimeIn.setText(Common.FormatHourByLocal(getActivity(), cal.getTime()));

								// Persisted so the next setupScheduler call restores this start
								// hour.
								Editor editor = new SecurePreferences(getActivity()).edit();
								editor.putInt(TIMEIN, mStartHour);
								editor.commit();

								// The header columns and the loader both depend on the hour
								// bounds, so both are rebuilt.
								initializeTimeSpanHeader();
								updateTimeSpan();

							} catch(Exception e) {
								Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
								AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
								alertDialog.show();
							}

						}
					});

					fragment.show(transaction, "datepicker_dialog");

				} catch(Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
					alertDialog.show();
				}

			}
		});

		mTimeOutContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsLoading) {
					return;
				}
				try {

					// An end hour is only accepted once a start hour is shown, because the check
					// below compares against it.
					if(mTimeIn.getText().toString() == null || mTimeIn.getText().toString().equals("")) {
						AlertDialog alert = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.start_time_required));
						alert.show();
						return;
					}

					FragmentTransaction transaction = getFragmentManager().beginTransaction();

					TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(mEndHour, 0);
					fragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

							try {

								// Midnight is taken as 24 below, so it is never before the start.
								if(hourOfDay != 0 && hourOfDay <= mStartHour) {
									return;
								}

								mEndHour = hourOfDay;

								Calendar cal = Calendar.getInstance();
								cal.clear();
								cal.set(Calendar.HOUR_OF_DAY, mEndHour);

								mTimeOut.setText(Common.FormatHourByLocal(getActivity(), cal.getTime()));

                                // Midnight is stored as 24 after the label is formatted, so the
                                // label still reads as midnight. With a start of 8, choosing 0
                                // gives header columns for hours 8 through 23, which is 16
                                // columns.
                                if(mEndHour == 0) {
                                    mEndHour = 24;
                                }
                                
								Editor editor = new SecurePreferences(getActivity()).edit();
								editor.putInt(TIMEOUT, mEndHour);
								editor.commit();

								initializeTimeSpanHeader();
								updateTimeSpan();

							} catch(Exception e) {
								Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
								AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
								alertDialog.show();
							}

						}
					});

					fragment.show(transaction, "datepicker_dialog");

				} catch(Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
					alertDialog.show();
				}

			}
		});
	}

	private void setupButtons() {

		// The list passes touches to the gesture detector but returns its result, so ordinary taps
		// and long presses still reach the list; while loading, all touches are swallowed.
		mTimeSpanList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(mIsLoading) {
					return true;
				}

				return mDetector.onTouchEvent(event);
			}

		});

		mCurrentDay.setText(dateFormatter.format(mCurrentDate.getTime()));

		mCurrentDay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(mIsLoading) {
					return;
				}

				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				// The date picker opens at the day currently shown.
				DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.DAY_OF_MONTH));
				fragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {

						try {
							// Clearing first removes any time of day left from earlier, so the
							// loader's day always starts at midnight.
							mCurrentDate.clear();
							mCurrentDate.set(Calendar.YEAR, year);
							mCurrentDate.set(Calendar.MONTH, month);
							mCurrentDate.set(Calendar.DAY_OF_MONTH, day);

							// onCreateLoader also rewrites the current-day button text, so the new
							// date appears when the loader restarts.
							updateTimeSpan();

						} catch(Exception e) {
							Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
							alertDialog.show();
						}

					}
				});

				fragment.show(transaction, "date_picker");
			}
		});

		// The remove bar acts as a drop target for deleting a scheduled labor entry dragged out of
		// the grid.
		mRemoveBar.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {

				try {

					final int action = event.getAction();

					switch(action) {

					case DragEvent.ACTION_DRAG_STARTED:
						// Only WODetail events can be removed, so the remove button appears only
						// when one of those is being dragged.
						if(mDraggedEvent != null && mDraggedEvent.getWorkType() == WorkTypeEnum.WODetail) 
							mRemoveButton.setVisibility(View.VISIBLE);
						break;

					case DragEvent.ACTION_DRAG_ENTERED:
						mRemoveButton.setBackgroundColor(getActivity().getResources().getColor(R.color.red));
						break;

					case DragEvent.ACTION_DRAG_LOCATION:
						break;

					case DragEvent.ACTION_DRAG_EXITED:
						mRemoveButton.setBackgroundColor(getActivity().getResources().getColor(R.color.actionbar_background));
						break;

					case DragEvent.ACTION_DROP:

						if(mDraggedEvent != null && mDraggedEvent.getWorkType() == WorkTypeEnum.WODetail) {
							try {
								// The event is deleted from storage first and only then removed
								// from its source group in memory, so a failed delete leaves the
								// grid unchanged.
								Common.deleteCalendarEvent(mApplication, mDraggedEvent);
								removeEvent(mDraggedEvent);
								updateViews();
							} catch(Exception e) {
								Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
								AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
								alertDialog.show();
							}

							// Cleared after a drop on the remove bar so that no later drop
							// listener acts on the same event.
							mDraggedEvent = null;
						}
						break;


					// Every drag end restores the button colour and hides it, whether or not the
					// drop landed here.
					case DragEvent.ACTION_DRAG_ENDED:
						mRemoveButton.setBackgroundColor(getActivity().getResources().getColor(R.color.actionbar_background));
						mRemoveButton.setVisibility(View.GONE);
						break;

					default:
						break;
					}

				} catch(Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
					alertDialog.show();

					mDraggedEvent = null;

					return false;
				}

				return true;
			}
		});

		// The month view opens with the same show-all mode and the current month and year.
		mMonthView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(mIsLoading) {
					return;
				}

				((WorkOrderMainActivity) getActivity()).presentEmployeeMonthlyCalendarForDate(
						mShowAllOrFilteredBtn.getText().toString().equalsIgnoreCase(getString(R.string.show_filtered)) ? true : false, 
						mCurrentDate.get(Calendar.MONTH), mCurrentDate.get(Calendar.YEAR));

			}
		});
		
		mShowAllOrFilteredBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Toggles the mode by swapping the label, then reloads so onCreateLoader reads the
				// new mode from that label.
				if(mShowAllOrFilteredBtn.getText().toString().equalsIgnoreCase(getString(R.string.show_all)))
					mShowAllOrFilteredBtn.setText(getString(R.string.show_filtered));
				else
					mShowAllOrFilteredBtn.setText(getString(R.string.show_all));
				
				updateTimeSpan();
			}
		});

	}

	private void setupScheduler() throws Exception {

		// Defaults are 8 and 17 when no hours have been saved.
		mStartHour = mSettings.getInt(TIMEIN, 8);
		mEndHour = mSettings.getInt(TIMEOUT, 17);

		// Out-of-range or inverted saved hours fall back to the defaults. Saved hours of 20 and 6
		// fail start < end, so the grid shows 8 to 17.
		if(mStartHour < 0 || mStartHour > 24 || mEndHour < 0 || mEndHour > 24 || mStartHour >= mEndHour) {
			mStartHour = 8;
			mEndHour = 17;
		}
		
		// A cleared calendar set only to an hour serves just to format that hour in the locale's
		// style.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.HOUR_OF_DAY, mStartHour);
		mTimeIn.setText(Common.FormatHourByLocal(getActivity(), cal.getTime()));
		
		cal.clear();
		cal.set(Calendar.HOUR_OF_DAY, mEndHour);
		mTimeOut.setText(Common.FormatHourByLocal(getActivity(), cal.getTime()));

		setupHourOfDayHeader();

		// Tapping an editable event opens the activity's adjuster overlay on that event's time
		// span.
		mTimeSpanList.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				try {

					if(mIsLoading) {
						return true;
					}

					Rect rect = new Rect();
					v.getGlobalVisibleRect(rect);          

					mClickedView = (TimeSpanView)v.findViewById(R.id.timespan_view);
					
					// Events that cannot be edited ignore the tap and leave nothing selected.
					if(mClickedView.getTimeSpan().getEvent().getIsEditable() == false) {
						mClickedView = null;
						return true;
					}

					// The tapped view is drawn at the selected height to mark it while the
					// adjuster is open.
					mClickedView.setTimeSpanHeight(TimeSpanView.getSelectedHeight(getActivity()));
					mClickedView.invalidateTimeSpanView();

					// The adjuster receives midnight of the shown day as its reference date.
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(Calendar.YEAR, mCurrentDate.get(Calendar.YEAR));
					cal.set(Calendar.MONTH, mCurrentDate.get(Calendar.MONTH));
					cal.set(Calendar.DAY_OF_MONTH, mCurrentDate.get(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);

					OnSaveCalendarEventListener onSaveCalendarEventListener = new OnSaveCalendarEventListener() {
						
						@Override
						public void onSaveCalendarEventListener() {
							// After the adjuster saves, the work order list is refreshed if the
							// list fragment is present, since the change may affect it.
							Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_list);
							if(fragment instanceof WorkOrderListFragment) {
								((WorkOrderListFragment) fragment).updateWorkOrderList();
							}
							Toast.makeText(getActivity(), R.string.event_success, Toast.LENGTH_SHORT).show();
						}
					};
					mAdjusterView.startTimeAdjustment(mApplication, mClickedView, cal, onSaveCalendarEventListener);

				} catch(Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
					alertDialog.show();
					return false;
				}

				return true;
			}
		});
		
		// Long-pressing an event child starts a drag of that calendar event; a long-press on a
		// group header is not consumed.
		mTimeSpanList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int groupPosition, long id) {

				if(mIsLoading) {
					return true;
				}

				// The packed id holds both positions; only child rows can be dragged.
				if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					mGroupPositionDraggedFrom = ExpandableListView.getPackedPositionGroup(id);
					mChildPositionDraggedFrom = ExpandableListView.getPackedPositionChild(id);

					// The source positions and event are stored so drop targets and
					// moveEvent/removeEvent can find where the event came from.
					mDraggedEvent = (CalendarEvent) mTimeSpanAdapter.getChild(mGroupPositionDraggedFrom, mChildPositionDraggedFrom);

					if(mDraggedEvent.getIsEditable() == false) {
						mDraggedEvent = null;
						return true;
					}

					// The event's property code decides which employee rows accept the drop.
					setPropertyCode(mDraggedEvent.getPropertyCode());

					// Drop handlers read the first clip item's text and compare it with these enum
					// names to tell an event drag from a work order drag.
					ClipData.Item i = new ClipData.Item(DraggableContentEnum.CalendarEvent.toString());
					ClipData data = new ClipData(DraggableContentEnum.CalendarEvent.toString(),
							new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, i);

					CalendarEventDragShadowBuilder shadow = new CalendarEventDragShadowBuilder(mContext, view, mDraggedEvent.getTitle(), mDraggedEvent.getEventColorEnum().listDrawable(), mDraggedEvent.getEventColorEnum().eventTextColor());

					// No local state is attached; drop targets read the dragged event from the
					// static field instead.
					view.startDrag(data, shadow, null, 0);
					return true;
				}

				return false;
			}


		});

		mTimeSpanList.setOnGroupCollapseListener(new OnGroupCollapseListener(){

			@Override
			public void onGroupCollapse(int groupPosition) {
				// Collapsing is undone at once, so every employee group stays expanded.
				mTimeSpanList.expandGroup(groupPosition);
			}
		});

	}

	/**
	 * Builds one header cell per hour in [mStartHour, mEndHour), each given equal width so the
	 * columns line up with the hour cells in the group headers.
	 */
	private void setupHourOfDayHeader() {

		mTimeOfDayHeaderView.removeAllViews();
		boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(getActivity());

		for (int i = mStartHour; i < mEndHour; i++) {

			TextView hourOfDay = new TextView(getActivity());
			hourOfDay.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			hourOfDay.setBackgroundResource(R.drawable.daycell_middle);
			hourOfDay.setTextColor(getResources().getColor(R.color.white));
			hourOfDay.setGravity(Gravity.CENTER);

			if(is24HourFormat) {
				hourOfDay.setText(String.valueOf(i));
			} else {
				// In 12-hour mode, 0 shows as "12a", 12 as "12p", 13 as "1p" and 9 as "9a"; the US
				// locale keeps the digits Western.
				if(i == 0)
					hourOfDay.setText("12a");
				else if(i == 12)
					hourOfDay.setText("12p");
				else if(i > 12)
					hourOfDay.setText(String.format(Locale.US, "%dp", i-12));
				else
					hourOfDay.setText(String.format(Locale.US, "%da", i));
			}


			mTimeOfDayHeaderView.addView(hourOfDay);	
		}

	}

	private void initializeTimeSpanHeader() throws Exception {

		setupHourOfDayHeader();

	}

	private void initializeTimeSpan() {

		try {
			
			// initLoader reuses a loader that already exists for this id, so existing loaded data
			// is kept instead of being reloaded.
			getLoaderManager().initLoader(LOADER_ID, null, this);

		} catch(Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog alert = Common.getSimpleAlertDialog(getActivity(), "Error", e.getMessage());
			alert.show();
		}

	}

	public void updateTimeSpan() {

		try {

			// restartLoader discards the old loader and calls onCreateLoader again, which picks up
			// the current date, mode and hour bounds.
			getLoaderManager().restartLoader(LOADER_ID, null, this);

		} catch(Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog alert = Common.getSimpleAlertDialog(getActivity(), "Error", e.getMessage());
			alert.show();
		}

	}

	/**
	 * Redraws from the adapter's in-memory schedules only, without reloading from storage.
	 */
	public void updateTimeSpanListView() {
		mTimeSpanAdapter.notifyDataSetChanged();
	}

	private void updateViews() {
		// Keeps the work order list, if shown, in step with changes made on this grid.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_list);
		if(fragment instanceof WorkOrderListFragment) {
			((WorkOrderListFragment) fragment).updateWorkOrderList();
		}
		updateTimeSpanListView();
	}

	/**
	 * Creates and writes a time log for the work order at the dropped cell's time, marks the work
	 * order queued, adds the matching event to the group in memory and clears the cached time logs
	 * before refreshing. Errors are shown in an alert rather than thrown.
	 */
	private void saveNewLaborForWorkOrder(String startTime, String employeeCode, WorkOrder workOrder, int groupPosition) throws Exception {
		try {
			TimeLog timeLog = fillNewTimeLog(employeeCode, startTime, workOrder);
			timeLog.write(getActivity());
			
			workOrder.setQueued(getActivity());
			
			addEvent(groupPosition, timeLog, workOrder);
			TimeLog.clearTimeLogCache();
			
			mOnSaveDialogFragmentListener.saveDialogFragment(workOrder.getId());

			updateViews();
			
			Toast.makeText(mContext, R.string.create_success, Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog alert = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
			alert.show();
		}
	}
	
	private TimeLog fillNewTimeLog(String employeeCode, final String tag, WorkOrder workOrder) throws Exception {

		// The employee is found by code in mEmployeeCodeList, and the index is then used against
		// the setup's employee list; an unknown code stops with the employee_req message.
		int employeeIndex = mEmployeeCodeList.indexOf(employeeCode);

		Employee e = new Employee();
		if(employeeIndex < 0) {
			throw new Exception(getResources().getString(R.string.employee_req));
		}

		e = mApplication.WorkOrderSetup().getEmployees().get(employeeIndex);

		TimeLog log = new TimeLog();

		// The start date is the shown day and the start time comes from the cell's tag; no finish
		// time is set.
		log.setScheduledStartDateNew(SQLiteUtils.toSQLiteCompatibleDateFromString(Common.DateFormat.format(mCurrentDate.getTime())));
		log.setScheduledStartTimeNew(SQLiteUtils.toSQLiteCompatibleTimeFromString(tag));
		log.setEmployeeIdNew(e.getEmployeeId());
		log.setEmployeeCode(e.getEmployeeCode());
		log.setWOLaborForeignKey(workOrder.getWorkOrderLabor().getId());

		log.setIsUpdated("Yes");

		return log;
	}
	
	/**
	 * Builds a time log with the same start and, if present, finish as an existing event, but for
	 * the given employee, tied to the work order's labor record.
	 */
	private TimeLog fillMatchingTimeLog(Employee employee, Date start, Date finish, WorkOrder workOrder) throws Exception {
		
		TimeLog log = new TimeLog();

		String strDate = Common.DateFormat.format(start);
		String strTime = Common.TimeFormat.format(start);
		log.setScheduledStartDateNew(SQLiteUtils.toSQLiteCompatibleDateFromString(strDate));
		log.setScheduledStartTimeNew(SQLiteUtils.toSQLiteCompatibleTimeFromString(strTime));

		// Events without a finish date yield a time log with only a start.
		if(finish != null) {
			strDate = Common.DateFormat.format(finish);
			strTime = Common.TimeFormat.format(finish);
			log.setScheduledFinishDateNew(SQLiteUtils.toSQLiteCompatibleDateFromString(strDate));
			log.setScheduledFinishTimeNew(SQLiteUtils.toSQLiteCompatibleTimeFromString(strTime));
		}

		log.setEmployeeIdNew(employee.getEmployeeId());
		log.setEmployeeCode(employee.getEmployeeCode());
		log.setWOLaborForeignKey(workOrder.getWorkOrderLabor().getId());

		log.setIsUpdated("Yes");
		
		return log;
	}
	
	private void addEvent(int groupPosition, TimeLog timeLog, WorkOrder workOrder) throws Exception {
		addEvent(groupPosition, -1, timeLog, workOrder);
	}
	/**
	 * A childPosition of -1 appends the new event; otherwise it is inserted at that index, pushing
	 * the existing event there down by one.
	 */
	private void addEvent(int groupPosition, int childPosition, TimeLog timeLog, WorkOrder workOrder) throws Exception {

		EmployeeSchedule schedule = (EmployeeSchedule) mTimeSpanAdapter.getGroup(groupPosition);
		CalendarEvent calEvent;

		String displayCode = workOrder.displayWorkOrderCode(getActivity());

		PriorityDrawableColorEnum color = mApplication.WorkOrderSetup().getPriorityDrawableColorEnumByPriority(workOrder.getWorkOrderInformation().getPriorityToDisplay());

		// The event is editable only when the work order's editable type is Full; an alpha of 1.0
		// is what unlock() looks for when re-enabling events.
		calEvent = new CalendarEvent(displayCode, timeLog.getWODetailId(), workOrder.getWorkOrderCode(), WorkTypeEnum.WODetail, 
				timeLog.getEmployee(), timeLog.getLocalScheduledStartDateTime(), timeLog.getLocalScheduledFinishDateTime(), 
				null, color, 1.0f, (workOrder.getEditableType() == EditableTypeEnum.Full ? true : false));

		// The column id holds the time log id and the secondary id holds the work order id, which
		// lockOnIds and the highlight in getChildView compare against.
		calEvent.setColumnId(timeLog.getId());
		calEvent.setSecondaryColumnId(workOrder.getId());
		calEvent.setPropertyCode(workOrder.getWorkOrderInformation().getPropertyCodeToDisplay());

		if(childPosition > -1)
			schedule.getEventList().add(childPosition, calEvent);
		else
			schedule.getEventList().add(calEvent);
	}
	
	private void moveEvent(int groupPosition, CalendarEvent event) throws Exception {
		moveEvent(groupPosition, -1, event);
	}
	private void moveEvent(int groupPosition, int childPosition, CalendarEvent event) throws Exception {

		// The event is removed from the group recorded at long-click time; if it is not found
		// there, nothing is inserted and the exception reports the failure.
		EmployeeSchedule oldSchedule = (EmployeeSchedule) mTimeSpanAdapter.getGroup(mGroupPositionDraggedFrom);
		if(oldSchedule.getEventList().remove(event) == false) {
			throw new Exception("Could not remove event");
		}

		EmployeeSchedule schedule = (EmployeeSchedule) mTimeSpanAdapter.getGroup(groupPosition);

		if(childPosition > -1)
			schedule.getEventList().add(childPosition, event);
		else
			schedule.getEventList().add(event);
	}
	
	private void removeEvent(CalendarEvent event) throws Exception {

		// Like moveEvent, this relies on mGroupPositionDraggedFrom from the long-click that began
		// the drag.
		EmployeeSchedule schedule = (EmployeeSchedule) mTimeSpanAdapter.getGroup(mGroupPositionDraggedFrom);
		
		if(schedule.getEventList().remove(event) == false) {
			throw new Exception("Could not remove event");
		}
	}

	private void showFrontDescriptor(int startX, int startY, String text) {

		// Bounds are measured on first use, after layout, since the container has no on-screen
		// rectangle before then.
		checkFloatContainerBounds();

		mFrontDescriptor.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFrontDescriptor.getLayoutParams();
		// Global cell coordinates are turned into margins inside the container. For a cell at
		// (500, 320) and a container at (100, 120), the margins are left 400 and top 320 - 120 -
		// 40 = 160.
		params.setMargins(startX - mOuterBounds.left, startY - mOuterBounds.top - DRAG_BOX_OFFSET, 0, 0);
		mFrontDescriptor.setText(text);
		mFrontDescriptor.invalidate();

	}

	private void hideFrontDescriptor() {

		mFrontDescriptor.setVisibility(View.GONE);
		mFrontDescriptor.invalidate();

	}

	/**
	 * Also clears the margins and text, so the next drag starts with a blank label.
	 */
	private void resetFrontDescriptor() {

		mFrontDescriptor.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFrontDescriptor.getLayoutParams();
		params.setMargins(0, 0, 0, 0);

		mFrontDescriptor.setText("");
		mFrontDescriptor.invalidate();

	}

	private void checkFloatContainerBounds() {

		if(mOuterBounds == null) {
			mOuterBounds = new Rect();
			((RelativeLayout)getView().findViewById(R.id.float_box_container)).getGlobalVisibleRect(mOuterBounds);
		}

	}

	/**
	 * Makes every WODetail event whose work order id is in the list uneditable, so taps and drags
	 * on it are ignored.
	 */
	@Override
	public void lockOnIds(ArrayList<Long> wodIds) {

		ArrayList<EmployeeSchedule> schedules = mTimeSpanAdapter.getCalendarEvents();
		for(final EmployeeSchedule sched : schedules) {
			for(CalendarEvent event : sched.getEventList()) {

				if(event.getWorkType() == WorkTypeEnum.WODetail && wodIds.contains(event.getSecondaryColumnId())) {
					event.setIsEditable(false);
				}
			}
		}
		mTimeSpanAdapter.notifyDataSetChanged();

	}

	/**
	 * Re-enables only WODetail events with full alpha; events with any other alpha stay locked.
	 */
	@Override
	public void unlock() {
		ArrayList<EmployeeSchedule> schedules = mTimeSpanAdapter.getCalendarEvents();

		for(final EmployeeSchedule sched : schedules) {
			for(final CalendarEvent event : sched.getEventList()) {
				if(event.getWorkType() == WorkTypeEnum.WODetail && event.getAlpha() == 1.0f) {
					event.setIsEditable(true);
				}
			}
		}
		mTimeSpanAdapter.notifyDataSetChanged();

	}

	/**
	 * Sets the loading flag and shows the overlay; onLoaded undoes both when the loader delivers.
	 */
	private void onLoading() {
		mIsLoading = true;
		mDayViewProgress.setVisibility(View.VISIBLE);
	}


	private void onLoaded() {
		mIsLoading = false;
		mDayViewProgress.setVisibility(View.GONE);
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * Builds a loader for the shown day. It is called by both initLoader and restartLoader.
	 */
	@Override
	public Loader<ArrayList<EmployeeSchedule>> onCreateLoader(int loaderId, Bundle args) {

		try {
			onLoading();

			// The loader is given midnight of the shown day, and the time fields are cleared so no
			// time carries over from earlier.
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(Calendar.YEAR, mCurrentDate.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, mCurrentDate.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, mCurrentDate.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			
			// Reading show_filtered on the button means all work orders are shown, so the filter
			// that admits all is used; otherwise the applied filter is used.
			boolean showFilteredWO = mShowAllOrFilteredBtn.getText().toString().equalsIgnoreCase(getString(R.string.show_filtered)) ? true : false;
			
			WorkOrderFilter filter = showFilteredWO ? WorkOrderFilterUtility.getAllFilter(getActivity()) : WorkOrderFilterUtility.getAppliedFilter(getActivity());

			Log.d(TAG, "Loading data");

			mCurrentDay.setText(dateFormatter.format(mCurrentDate.getTime()));

			// One empty schedule per employee is handed to the adapter at once, so every employee
			// row appears while loading; the same list is passed to the loader.
			ArrayList<EmployeeSchedule> prepopCalendarEvents = new ArrayList<EmployeeSchedule>();

			ArrayList<Employee> employees = mApplication.WorkOrderSetup().getEmployees();
			for (Employee employee : employees) {
				EmployeeSchedule schedule = new EmployeeSchedule();
				schedule.setEmployee(employee);
				prepopCalendarEvents.add(schedule);
			}

			mTimeSpanAdapter.setCalendarEvents(prepopCalendarEvents);

			return new EventByDayLoader(mContext, filter, cal, mStartHour, mEndHour, mApplication, prepopCalendarEvents);

		} catch(Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog alert = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
			alert.show();
		}

		// When building fails, null is returned after the alert, and the loading overlay stays up.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<EmployeeSchedule>> loader, ArrayList<EmployeeSchedule> calendarEvents) {

		// A null result leaves the adapter with zero groups.
		mTimeSpanAdapter.setCalendarEvents(calendarEvents);
		
		if (calendarEvents != null) {
			for(int i = 0;i < calendarEvents.size(); i++) {
				// Groups are expanded after the data is set, since expanding needs the groups to
				// exist.
				mTimeSpanList.expandGroup(i);
			}
		}
		
		onLoaded();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<EmployeeSchedule>> loader) {
		// Drops the adapter's reference to the loader's data when the loader is reset.
		mTimeSpanAdapter.setCalendarEvents(null);
	}

	public void setPropertyCode(String mPropertyCode) {
		this.mPropertyCode = mPropertyCode;
	}

	private class DayViewGestureListener extends SimpleOnGestureListener {

		/**
		 * A fling leftward by more than 80 px at over 150 px/s shows the next day, and a rightward
		 * one shows the previous day. From x 300 to x 200 is 100 px, so it counts if fast enough.
		 */
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

			// right to left swipe
			if(event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE 
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				try {
					mCurrentDate.add(Calendar.DATE, 1);
					updateTimeSpan();
				} catch(Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
					alertDialog.show();
				}

				// left to right swipe
			} else if(event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE 
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				try {
					mCurrentDate.add(Calendar.DATE, -1);
					updateTimeSpan();
				} catch(Exception e) {
					Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
					AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
					alertDialog.show();
				}

			}

			// Every fling is reported as handled, even one too short or slow to change the day.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

	}

	/**
	 * Expandable list adapter: groups are EmployeeSchedule entries and children are the events in
	 * each schedule's list. Group headers carry the quarter-hour drop cells; child rows are event
	 * cells that also accept drops.
	 */
	public class TimeSpanAdapter extends BaseExpandableListAdapter {

		private Context mContext; 

		private ArrayList<EmployeeSchedule> mEmployeeScheduleByDay;

		public TimeSpanAdapter(Context mContext, ArrayList<EmployeeSchedule> mEmployeeScheduleByDay) {
			this.mContext = mContext;
			this.mEmployeeScheduleByDay = mEmployeeScheduleByDay;
		}



		public ArrayList<EmployeeSchedule> getCalendarEvents() {
			return mEmployeeScheduleByDay;
		}

		public void setCalendarEvents(final ArrayList<EmployeeSchedule> addCalendarEvent) {
			mEmployeeScheduleByDay = addCalendarEvent;
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			// A null schedule list counts as zero groups; the other getters are only reached once
			// groups exist.
			return mEmployeeScheduleByDay == null ? 0 : mEmployeeScheduleByDay.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			if(mEmployeeScheduleByDay.get(groupPosition) == null)
				return 0;

			return this.mEmployeeScheduleByDay.get(groupPosition).getEventList().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			if(mEmployeeScheduleByDay == null)
				return null;

			return mEmployeeScheduleByDay.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			if(mEmployeeScheduleByDay == null)
				return null;

			return this.mEmployeeScheduleByDay.get(groupPosition).getEventList().get(childPosition);
		}

		/**
		 * Ids are positions and hasStableIds is false, because events are inserted and moved in
		 * place between refreshes.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.timeslot_gridheader, parent, false);
			} else {
				// While the adjuster overlay is visible, a recycled header is returned as it is
				// rather than rebuilt, which leaves its drop cells in place during adjustment.
				if(mAdjusterView.getVisibility() != View.GONE) {
					return convertView;
				}
			}

			TextView header = (TextView) convertView.findViewById(R.id.tvEmployee_header);

			final String title = mEmployeeScheduleByDay.get(groupPosition).getEmployee().getEmployeeCode();
			final ArrayList<String> propertyList = mEmployeeScheduleByDay.get(groupPosition).getEmployee().getPropertyList();

			header.setText(title + " (" + getChildrenCount(groupPosition) + ")");

			// One hour cell per visible hour; with 8 to 17 there are 9 cells.
			final int hours = mEndHour - mStartHour;

			LinearLayout addEventArea = (LinearLayout) convertView.findViewById(R.id.add_event_area);
			addEventArea.removeAllViews();

			Calendar calHourCell = Calendar.getInstance();
			calHourCell.clear();
			calHourCell.set(Calendar.HOUR_OF_DAY, mStartHour);
			
			for(int i=0;i<hours;i++) {

				LayoutInflater inflater2 = (LayoutInflater) 
						mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout row = (LinearLayout) inflater2.inflate(R.layout.hour_cell, null);

				final int timeSpanHeight = getResources().getDimensionPixelSize(R.dimen.time_span_height);
				row.setLayoutParams(new LinearLayout.LayoutParams(0, timeSpanHeight, 1.0f));
				
				// Each row restarts at the top of its own hour before its quarter cells are
				// tagged.
				calHourCell.set(Calendar.HOUR_OF_DAY, mStartHour + i);
				calHourCell.set(Calendar.MINUTE, 0);
				
				int k = 0;
				// Children tagged "line" are dividers and are skipped. The first drop cell in an
				// hour keeps :00, and each later one adds 15 minutes, giving 9:00, 9:15, 9:30 and
				// 9:45 for hour 9.
				for(int j=0;j<row.getChildCount(); j++) {

					View v = row.getChildAt(j);
					if(((String)v.getTag()).equals("line")) {
						continue;
					}
					
					calHourCell.add(Calendar.MINUTE, k > 0 ? (15) : 0);
					k++;

					// The cell's tag becomes its time text, which drop handling parses or passes
					// on as the new start time.
					v.setTag(Common.TimeFormat.format(calHourCell.getTime()));

					v.setOnDragListener(new OnDragListener() {

						@Override
						public boolean onDrag(View v, DragEvent event) {
							
							// An event dragged over its own employee's row is swallowed, and a
							// drop there only ends the drag without moving it.
							if(mDraggedEvent != null && mDraggedEvent.getEmployee() != null
									&& mDraggedEvent.getEmployee().getEmployeeCode().equals(title)) {
								if(event.getAction() == DragEvent.ACTION_DROP) {
									mDraggedEvent = null;
								}
								return true;
							}
							
							try {

								boolean isEnabled = true;

								// An empty property list places no limit on the employee;
								// otherwise the dragged property code must be in it.
								if(propertyList.size() != 0) {
									if(!propertyList.contains(mPropertyCode)) {
										isEnabled = false;
									}
								}

								final int action = event.getAction();

								switch(action) {

								// Red from drag start shows every row that would refuse this item.
								case DragEvent.ACTION_DRAG_STARTED:
									if(!isEnabled)
										v.setBackgroundResource(R.color.red);
									break;

								case DragEvent.ACTION_DRAG_ENTERED:

									if(isEnabled) {
										v.setBackgroundResource(R.drawable.list_selector_background_pressed);

										// Update floater
										String descriptor = (String) v.getTag();
										Rect rect = new Rect();
										v.getGlobalVisibleRect(rect);
										showFrontDescriptor(rect.left, rect.top, descriptor);
									} else {

										// Update floater
										String descriptor = getResources().getString(R.string.cannot_assign, title);
										Rect rect = new Rect();
										v.getGlobalVisibleRect(rect);
										showFrontDescriptor(rect.left, rect.top, descriptor);
									}
									break;

								case DragEvent.ACTION_DRAG_LOCATION:
									break;

								case DragEvent.ACTION_DRAG_EXITED:

									if(isEnabled) {
										v.setBackgroundResource(R.drawable.day_group_header);
									}

									hideFrontDescriptor();
									break;

								case DragEvent.ACTION_DROP:

									if(isEnabled) {

										// The first clip item's text is the DraggableContentEnum
										// name set when the drag began.
										final String metaData = event.getClipData().getItemAt(0).getText().toString();

										if(metaData.equals(DraggableContentEnum.WorkOrder.toString())) {
											final WorkOrder w = getWorkOrder();

											// A work order dropped on a quarter cell gets a new
											// labor entry for this employee starting at the cell's
											// time.
											saveNewLaborForWorkOrder((String)v.getTag(), title, w, groupPosition);
											
										} else if(metaData.equals(DraggableContentEnum.CalendarEvent.toString())) {
											
											DateFormat dateFormat = Common.DateFormat;
											String day = dateFormat.format(mCurrentDate.getTime());
											
											// The employee is looked up by the row's code, the
											// same way fillNewTimeLog does.
											int employeeIndex = mEmployeeCodeList.indexOf(title);

											Employee e = new Employee();
											if(employeeIndex < 0) {
												throw new Exception(getResources().getString(R.string.employee_req));
											}
											e = mApplication.WorkOrderSetup().getEmployees().get(employeeIndex);
											
											mDraggedEvent.setEmployee(e); // Assign new employee code to event.
											
											final Date oldStartDate = mDraggedEvent.getStartDate();
											// The new start is the shown day joined with the
											// cell's time text.
											Date newStartDate = Common.DateTimeFormat.parse(day + " " + (String)v.getTag());
											mDraggedEvent.setStartDate(newStartDate);

											if(mDraggedEvent.getFinishDate() != null) {
												// The duration is kept: an event from 9:00 to 10:30
												// dropped on the 13:15 cell becomes 13:15 to 14:45.
												long diff = mDraggedEvent.getFinishDate().getTime() - oldStartDate.getTime(); // get the diff
												Date newFinishDate = Common.DateTimeFormat.parse(day + " " + (String)v.getTag());
												newFinishDate.setTime(newFinishDate.getTime() + diff); // add the diff to the new start datetime, set as new finish date.
												mDraggedEvent.setFinishDate(newFinishDate);
											}
											
											// After Common.saveCalendarEvent reports a save, this
											// callback moves the dragged event between groups in
											// memory and refreshes the views.
											OnSaveCalendarEventListener onSaveCalendarEventListener = new OnSaveCalendarEventListener() {
												
												@Override
												public void onSaveCalendarEventListener() {
													try {
														moveEvent(groupPosition, mDraggedEvent);
														updateViews();
													} catch(Exception e) {
														Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
														AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
														alertDialog.show();
													}
												}
											};
											Common.saveCalendarEvent(getActivity(), mApplication, mDraggedEvent, onSaveCalendarEventListener);
										}
									}

									resetFrontDescriptor();

									// Cleared on every drop, accepted or not, so a stale drag
									// cannot reach a later drop.
									mDraggedEvent = null;
									break;

								case DragEvent.ACTION_DRAG_ENDED:
									// Each cell returns to its header background when the drag
									// ends, which also undoes any red shown at start.
									v.setBackgroundResource(R.drawable.day_group_header);
									break;

								default:
									break;
								}

							} catch(Exception e) {
								Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
								AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
								alertDialog.show();

								mDraggedEvent = null;
							}

							return true;
						}

					});
				}

				addEventArea.addView(row);
			}

			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.timeslot_gridcell , parent, false);
			}

			// The cell's event is captured as final so its drop and button handlers keep it after
			// the row is recycled.
			final CalendarEvent calEvent = mEmployeeScheduleByDay.get(groupPosition).getEventList().get(childPosition);

			TextView header = (TextView) convertView.findViewById(R.id.tvEventHeader);
			header.setText(calEvent.displaySecondaryId(getActivity()));

			TimeSpanView rect = (TimeSpanView) convertView.findViewById(R.id.timespan_view);
			// The bar's span is computed from the event, the visible hour bounds and the shown
			// day.
			rect.setTimeSpanParams(TimeSpan.getTimeSpan(calEvent, mStartHour, mEndHour, mCurrentDate), mStartHour, mEndHour);

			
			// Events of the current work order are highlighted yellow; the same test restores the
			// background after a drag.
			if(calEvent.getSecondaryColumnId() == mWorkOrderId)
				Common.CompatSetBackground(getActivity(), rect, R.drawable.cell_highlight_yellow);
			else
				Common.CompatSetBackground(getActivity(), rect, R.drawable.cell);


			// Employee code and property list of the group this cell belongs to, used when something is dropped on it.
			final String employeeCode = mEmployeeScheduleByDay.get(groupPosition).getEmployee().getEmployeeCode();
			final ArrayList<String> propertyList = mEmployeeScheduleByDay.get(groupPosition).getEmployee().getPropertyList();

			rect.setOnDragListener(new OnDragListener() {

				@Override
				public boolean onDrag(View v, DragEvent event) {
					
					try {

						boolean isEnabled = true;

						// The same property rule as the hour cells applies, using this group's
						// employee.
						if(propertyList.size() != 0) {
							if(!propertyList.contains(mPropertyCode)) {
								isEnabled = false;
							}
						}

						final int action = event.getAction();

						switch(action) {

						case DragEvent.ACTION_DRAG_STARTED:
							if(!isEnabled)
								Common.CompatSetBackground(getActivity(), v, R.drawable.cell_highlight_red);
							break;

						case DragEvent.ACTION_DRAG_ENTERED:

							if(isEnabled) {

								// Update floater
								String descriptor = getResources().getString(R.string.assign, employeeCode);
								Rect rect = new Rect();
								v.getGlobalVisibleRect(rect);
								showFrontDescriptor(rect.left, rect.top, descriptor);
							} else {

								// Update floater
								String descriptor = getResources().getString(R.string.cannot_assign, employeeCode);
								Rect rect = new Rect();
								v.getGlobalVisibleRect(rect);
								showFrontDescriptor(rect.left, rect.top, descriptor);
							}
							break;

						case DragEvent.ACTION_DRAG_LOCATION:
							break;

						case DragEvent.ACTION_DRAG_EXITED:

							hideFrontDescriptor();
							break;

						case DragEvent.ACTION_DROP:

							if(isEnabled) {

								final String metaData = event.getClipData().getItemAt(0).getText().toString();

								// The employee is resolved before the item type is checked, so
								// both kinds of drop fail with employee_req if the code is
								// unknown.
								int employeeIndex = mEmployeeCodeList.indexOf(employeeCode);

								Employee e = new Employee();
								if(employeeIndex < 0) {
									throw new Exception(getResources().getString(R.string.employee_req));
								}

								e = mApplication.WorkOrderSetup().getEmployees().get(employeeIndex);

								if(metaData.equals(DraggableContentEnum.WorkOrder.toString())) {

									final WorkOrder w = getWorkOrder();

									// A work order dropped on an event gets a labor entry with
									// that event's start and finish, assigned to this group's
									// employee.
									TimeLog timeLog = fillMatchingTimeLog(e, calEvent.getStartDate(), calEvent.getFinishDate(), w);

									timeLog.write(getActivity());
									
									w.setQueued(getActivity());
									
									// The new event is inserted at the target's position, just
									// above the event it was dropped on.
									addEvent(groupPosition, childPosition, timeLog, w);
									TimeLog.clearTimeLogCache();
									
									updateViews();
									
									Toast.makeText(mContext, R.string.create_success, Toast.LENGTH_SHORT).show();

								} else if(metaData.equals(DraggableContentEnum.CalendarEvent.toString())) {

									// Dropping an event on another event changes only its
									// employee; its start and finish are kept.
									mDraggedEvent.setEmployee(e); // Assign new employee code to event.

									OnSaveCalendarEventListener onSaveCalendarEventListener = new OnSaveCalendarEventListener() {
										
										@Override
										public void onSaveCalendarEventListener() {
											try {
												moveEvent(groupPosition, childPosition, mDraggedEvent);
												updateViews();
											} catch(Exception e) {
												Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
												AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
												alertDialog.show();
											}
										}
									};
									Common.saveCalendarEvent(getActivity(), mApplication, mDraggedEvent, onSaveCalendarEventListener);
								}
							}

							resetFrontDescriptor();

							// Cleared for every drop on an event cell, accepted or not.
							mDraggedEvent = null;
							break;


						case DragEvent.ACTION_DRAG_ENDED:

							if(calEvent.getSecondaryColumnId() == mWorkOrderId)
								Common.CompatSetBackground(getActivity(), v, R.drawable.cell_highlight_yellow);
							else 
								Common.CompatSetBackground(getActivity(), v, R.drawable.cell);
							break;

						default:
							break;
						}

					} catch(Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
						alertDialog.show();

						mDraggedEvent = null;
					}

					return true;
				}
			});
			
			// Selects this event's work order in the list fragment, if present, and switches to
			// the main work order screen.
			Button goToWOMainBtn = (Button)convertView.findViewById(R.id.goToWOMainBtn);
			goToWOMainBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_list);
					if(fragment instanceof WorkOrderListFragment) {
						((WorkOrderListFragment) fragment).selectWorkOrderAndScrollTo(calEvent.getSecondaryColumnId());
					}
					((WorkOrderMainActivity) getActivity()).presentMain();
				}
			});

			return convertView;
		}

		/**
		 * Only editable events can be selected, which matches the checks in the child click and
		 * long-click handlers.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return ((CalendarEvent)getChild(groupPosition, childPosition)).getIsEditable();
		}
	}

}
