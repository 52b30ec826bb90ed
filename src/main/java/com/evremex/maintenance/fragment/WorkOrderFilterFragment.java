/*
 * Screen for building, saving and editing work-order filters: sort field and order, property,
 * employee, category, priority, status and a call-date range. onCreate fills the pick lists from
 * the application's work-order setup. onActivityCreated binds the views, wires every button and
 * lookup link, then calls initializeValues, which reads the fragment arguments to choose between
 * edit mode (one named saved filter, with delete and display options) and apply mode (the
 * currently applied filter). Lookup and date dialogs write their choices back into the TextViews,
 * and Done reads the filter only from that text, so the views hold the working state. Saving
 * writes the filter through WorkOrderFilter.write, marks it applied, refreshes other open screens
 * and pops this fragment off the back stack.
 */
package com.evremex.maintenance.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.adapter.ManageFiltersAdapter;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.setup.Property;
import com.evremex.maintenance.dataclasses.setup.Status;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Common.DatePickerDialogFragment;
import com.evremex.maintenance.utilities.Common.OnSelectLookupListItemDialogFragmentListener;
import com.evremex.maintenance.utilities.Common.SortByEnum;
import com.evremex.maintenance.utilities.Common.SortByOrder;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WorkOrderFilterFragment extends BaseFragment {
	/**
	 * Tag passed with every caught exception to Common.SaveExceptionToLog.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.WorkOrderFilterFragment";
	/**
	 * Back-stack name popped inclusively when an apply-mode save finishes; TAG_EDIT_MODE is the
	 * name popped when the editor closes through Done, Cancel or Delete.
	 */
	public static final String TAG = "work_order_filter";
	public static final String TAG_EDIT_MODE = "work_order_filter_editmode";
	private Button mDoneBtn;
	private Button mClearBtn;
	private TextView mFilterTitle;
	private TextView mFilterNameLabel;
	/**
	 * Filter name typed by the user; also the view whose window token is used to hide the soft
	 * keyboard.
	 */
	private EditText mNewFilterName;
	/**
	 * Row holding the display checkbox; clicking anywhere on it toggles the box, and it is made
	 * visible only when an edited filter is loaded.
	 */
	private LinearLayout mDisplayFilter;
	private CheckBox mDisplayCheckBox;
	private TextView mSortBy;
	/**
	 * Each of these TextViews holds its selection as text: multi-select fields use a
	 * caret-separated list such as A^B, and the date fields use the text form produced by
	 * mLocalDF.
	 */
	private TextView mPropertyFilter;
	private TextView mEmployeeFilter;
	private TextView mCategoryFilter;
	private TextView mPriorityFilter;
	private TextView mStatusFilter;
	private TextView mFromCallDateFilter;
	private TextView mToCallDateFilter;
	/**
	 * Checked means ascending and unchecked descending, both when loading a filter and when saving
	 * one.
	 */
	private Switch mSortOrder;
	private LinearLayout mPropertyFilterLink;
	private LinearLayout mEmployeeFilterLink;
	private LinearLayout mCategoryFilterLink;
	private LinearLayout mPriorityFilterLink;
	private LinearLayout mStatusFilterLink;
	private LinearLayout mFromCallDateFilterLink;
	private LinearLayout mToCallDateFilterLink;
	private Button mManageFilters;
	private Button mDeleteFilter;
	private Context mContext;
	/**
	 * Locale date format used both to show picked dates and to parse the date fields back when
	 * saving or reopening a picker.
	 */
	private DateFormat mLocalDF;
	/**
	 * Single Calendar reused by both date pickers; only year, month and day are set on it, and the
	 * result is formatted into text at once.
	 */
	private Calendar mDate;
	/**
	 * Holds Property objects rather than strings because the property lookup uses a LookupAdapter,
	 * which shows them with ValueType.Two.
	 */
	private ArrayList<Property> mPropertyList;
	private ArrayList<String> mSortByList;
	/**
	 * Starts with the literal, unlocalized entry Unassigned, followed by each employee code from
	 * the setup.
	 */
	private ArrayList<String> mEmployeeList;
	private ArrayList<String> mPriorityList;
	private ArrayList<String> mCategoryList;
	private ArrayList<String> mStatusList;
	/**
	 * In edit mode the saved filter being edited, otherwise the applied filter loaded at start;
	 * null after Clear or when no filter is applied. Done in edit mode and Delete both call
	 * methods on it.
	 */
	private WorkOrderFilter mCurrentFilter;
	/**
	 * Set from the arguments in initializeValues, which runs at the end of onActivityCreated; the
	 * click handlers read it only when clicked, so they see the value set there.
	 */
	private boolean mIsEditMode;
	
	/**
	 * Creates the fragment with its arguments; initializeValues reads back the keys FilterName and
	 * isEditMode, so the keys here and there must match. In edit mode filterName selects the saved
	 * filter to load.
	 */
	public static WorkOrderFilterFragment newInstance(String filterName, boolean isEditMode) {
		WorkOrderFilterFragment f = new WorkOrderFilterFragment();
		Bundle args = new Bundle();
		args.putString("FilterName", filterName);
		args.putBoolean("isEditMode", isEditMode);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Replaces the working filter without touching the views; call updateValues afterwards to show
	 * it in the form.
	 */
	public void setFilter(WorkOrderFilter newFilter){
		mCurrentFilter = newFilter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Application context, used for filter storage and the lookup adapters.
		mContext = getActivity().getApplicationContext();
		mLocalDF = Common.LocaleDateFormat(getActivity());
		mDate = Calendar.getInstance();
		Global global = (Global) getActivity().getApplication();
		SecurePreferences sp = new SecurePreferences(getActivity());
		// The stored webservice version decides which sort options are offered below.
		String ver = sp.getString("WebserviceVersion", "");
		WebserviceVersion wsVersion = new WebserviceVersion(ver);
		try{
			mPropertyList = new ArrayList<Property>();
			for(Property property : global.WorkOrderSetup().getProperties()){
				mPropertyList.add(property);
			}
			mEmployeeList = new ArrayList<String>();
			mEmployeeList.add("Unassigned");
			for(Employee employee : global.WorkOrderSetup().getEmployees()){
				mEmployeeList.add(employee.getEmployeeCode());
			}
			mPriorityList = new ArrayList<String>();
			mPriorityList.addAll(global.WorkOrderSetup().getPriorities());
			mCategoryList = new ArrayList<String>();
			for(Category category : global.WorkOrderSetup().getCategories()){
				mCategoryList.add(category.getValue());
			}
			mStatusList = new ArrayList<String>();
			for(Status status : global.WorkOrderSetup().getStatuses()){
				mStatusList.add(status.getStatus());
			}
			mSortByList = new ArrayList<String>();
			SortByEnum[] sortByEnum = new SortByEnum[SortByEnum.values().length];
			sortByEnum = SortByEnum.values();
			for(int i=0; i < sortByEnum.length; i++){
				// Keeps every sort option except due date when the webservice major version is
				// below 5. Example: major 4 drops SortByDueDate, major 5 or 6 keeps it. The list
				// holds display strings, which Done later maps back to enum values.
				if(wsVersion.getMajor() >= 5 || sortByEnum[i] != SortByEnum.SortByDueDate){
					mSortByList.add(sortByEnum[i].stringToDisplay(getActivity()));
				}
			}
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
			dlg.show();
		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are found through getView, which exists here because onCreateView has already run.
		try {
			mClearBtn = (Button)getView().findViewById(R.id.clearBtn);
			mDoneBtn = (Button)getView().findViewById(R.id.doneBtn);
			mFilterTitle = (TextView)getView().findViewById(R.id.tvFilterName);
			mSortBy = (TextView)getView().findViewById(R.id.tvSortBy);
			mSortOrder = (Switch)getView().findViewById(R.id.swSortOrder);
			mPropertyFilterLink = (LinearLayout)getView().findViewById(R.id.propertyFilterLink);
			mEmployeeFilterLink = (LinearLayout)getView().findViewById(R.id.employeeFilterLink);
			mPriorityFilterLink = (LinearLayout)getView().findViewById(R.id.priorityFilterLink);
			mCategoryFilterLink = (LinearLayout)getView().findViewById(R.id.categoryFilterLink);
			mStatusFilterLink = (LinearLayout)getView().findViewById(R.id.statusFilterLink);
			mFromCallDateFilterLink = (LinearLayout)getView().findViewById(R.id.fromDateFilterLink);
			mToCallDateFilterLink = (LinearLayout)getView().findViewById(R.id.toDateFilterLink);
			mPropertyFilter = (TextView)getView().findViewById(R.id.tvPropertyFilter);
			mEmployeeFilter = (TextView)getView().findViewById(R.id.tvEmployeeFilter);
			mCategoryFilter = (TextView)getView().findViewById(R.id.tvCategoryFilter);
			mPriorityFilter = (TextView)getView().findViewById(R.id.tvPriorityFilter);
			mStatusFilter = (TextView)getView().findViewById(R.id.tvStatusFilter);
			mFromCallDateFilter = (TextView)getView().findViewById(R.id.tvFromDateFilter);
			mToCallDateFilter = (TextView)getView().findViewById(R.id.tvToDateFilter);
			mFilterNameLabel = (TextView)getView().findViewById(R.id.tvFilterNameLabel);
			mNewFilterName = (EditText)getView().findViewById(R.id.etNewFilterName);
			mManageFilters = (Button)getView().findViewById(R.id.manageFilters);
			mDeleteFilter = (Button)getView().findViewById(R.id.deleteFilterBtn);
			mDisplayCheckBox = (CheckBox)getView().findViewById(R.id.displayCheckBox);
			mDisplayFilter = (LinearLayout)getView().findViewById(R.id.displayFilter);
			
			// In edit mode this button is relabelled Cancel and closes the editor without saving;
			// in apply mode it only resets the fields, and nothing is stored until Done.
			mClearBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(mIsEditMode){
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// Pops back to and including the entry named TAG_EDIT_MODE, then removes
						// this fragment in a separate transaction.
						getFragmentManager().popBackStack(TAG_EDIT_MODE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						ft.remove(WorkOrderFilterFragment.this);
						ft.commit();
						
						// Hides the keyboard that may still be open from the name field.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mNewFilterName.getWindowToken(), 0);
					}
					else
						clearFilterValues();
				}
			});
			
			// Collects every field into a fresh WorkOrderFilter, then either updates the edited
			// saved filter or saves and applies a filter in apply mode. Validation failures show
			// an alert and return early, leaving the screen open; any exception is logged and its
			// message shown.
			mDoneBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						WorkOrderFilter filter = new WorkOrderFilter();
						filter.setName(mNewFilterName.getText().toString().trim());
						SortByEnum[] sortByEnum = new SortByEnum[SortByEnum.values().length];
						sortByEnum = SortByEnum.values();
						// Maps the shown sort text back to its enum by comparing display strings
						// ignoring case; if nothing matches, setSortBy is not called on the new
						// filter.
						for(int i=0; i < sortByEnum.length; i++){
							if(sortByEnum[i].stringToDisplay(getActivity()).equalsIgnoreCase(mSortBy.getText().toString().trim())){
								filter.setSortBy(sortByEnum[i]);
								break;
							}
						}
						filter.setSortOrder(mSortOrder.isChecked() ? SortByOrder.Ascend : SortByOrder.Descend);
						filter.setProperty(mPropertyFilter.getText().toString().trim());
						filter.setEmployee(mEmployeeFilter.getText().toString().trim());
						filter.setCategory(mCategoryFilter.getText().toString().trim());
						filter.setPriority(mPriorityFilter.getText().toString().trim());
						filter.setStatus(mStatusFilter.getText().toString().trim());
						// Date text is converted with the same mLocalDF that displayed it, and the
						// result becomes the filter's call-date bound.
						filter.setFromCallDate(SQLiteUtils.toSQLiteCompatibleDateFromString(mFromCallDateFilter.getText().toString(),mLocalDF));
						filter.setToCallDate(SQLiteUtils.toSQLiteCompatibleDateFromString(mToCallDateFilter.getText().toString(),mLocalDF));
						if(mIsEditMode){
							
							// A filter saved from the editor must have a name.
							if(filter.getName().equals("")){
								Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.need_filter_name));
								dlg.show();
								return;
							}
							
							// Rejects the new name if it equals a saved filter name or the
							// localized All name, ignoring case, unless it equals the edited
							// filter's own name. Example: renaming Late to late passes because it
							// matches mCurrentFilter, while renaming Late to Urgent fails when
							// Urgent exists. The test sits inside the loop, so it runs once per
							// saved filter.
							ArrayList<WorkOrderFilter> filters = WorkOrderFilterUtility.WOFilterList(mContext);
							for(int i=0; i < filters.size(); i++){
								if((filters.get(i).getName().equalsIgnoreCase(filter.getName())
										|| filter.getName().equalsIgnoreCase(getResources().getString(R.string.filter_all)))
										&& !filter.getName().equalsIgnoreCase(mCurrentFilter.getName())){
									Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.duplicate_filter_name));
									dlg.show();
									return;
								}
							}
							
							// Copies the edited values into the loaded filter object instead of
							// saving the fresh one, so its other fields keep their loaded values.
							mCurrentFilter.setName(filter.getName());
							mCurrentFilter.setSortBy(filter.getSortBy());
							mCurrentFilter.setSortOrder(filter.getSortOrder());
							mCurrentFilter.setProperty(filter.getProperty());
							mCurrentFilter.setEmployee(filter.getEmployee());
							mCurrentFilter.setCategory(filter.getCategory());
							mCurrentFilter.setPriority(filter.getPriority());
							mCurrentFilter.setStatus(filter.getStatus());
							mCurrentFilter.setFromCallDate(filter.getFromCallDate());
							mCurrentFilter.setToCallDate(filter.getToCallDate());
							mCurrentFilter.setDisplay(mDisplayCheckBox.isChecked());
							mCurrentFilter.write(mContext);
							// The edited filter also becomes the applied filter.
							WorkOrderFilterUtility.setAppliedFilter(mCurrentFilter, mContext);

							// Refreshes the manage-filters list if a fragment is found under the
							// tag that mManageFilters uses when it opens it.
							ManageFiltersFragment manageFiltersFragment = (ManageFiltersFragment) getFragmentManager().findFragmentByTag("work_order_manage_filters");
							if(manageFiltersFragment != null)
								manageFiltersFragment.updateFilterList();
							
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							getFragmentManager().popBackStack(TAG_EDIT_MODE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							ft.remove(WorkOrderFilterFragment.this);
							ft.commit();
							((WorkOrderMainActivity)getActivity()).updateFilterList();
						}
						else{
							// Apply mode: the typed name decides whether a saved filter is
							// overwritten, the hidden default filter is updated, or a new filter
							// is created.
							ArrayList<WorkOrderFilter> savedFilterList = WorkOrderFilterUtility.WOFilterList(mContext);
							WorkOrderFilter matchedFilter = null;
							
							// all and __default__ are reserved names, ignoring case; __default__
							// is the name under which an unnamed filter is kept.
							if(filter.getName().equalsIgnoreCase("all") || filter.getName().equalsIgnoreCase("__default__")){
								Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.invalid_filter_name));
								dlg.show();
								return;
							}
							
							// Scans the saved filters for the first match: an empty name matches
							// the __default__ entry, and a typed name matches a saved name
							// ignoring case.
							for(int i = 0; i < savedFilterList.size(); i++){
								// An unnamed filter is stored as the hidden default filter
								if(filter.getName().equals("") && savedFilterList.get(i).getName().equalsIgnoreCase("__default__")){
									matchedFilter = savedFilterList.get(i);
									matchedFilter.setSortBy(filter.getSortBy());
									matchedFilter.setSortOrder(filter.getSortOrder());
									matchedFilter.setProperty(filter.getProperty());
									matchedFilter.setEmployee(filter.getEmployee());
									matchedFilter.setCategory(filter.getCategory());
									matchedFilter.setPriority(filter.getPriority());
									matchedFilter.setStatus(filter.getStatus());
									matchedFilter.setFromCallDate(filter.getFromCallDate());
									matchedFilter.setToCallDate(filter.getToCallDate());
									// The default filter is saved with display turned off.
									matchedFilter.setDisplay(false);
									matchedFilter.write(mContext);
									WorkOrderFilterUtility.setAppliedFilter(matchedFilter, mContext);
									break;
								}
								else if(savedFilterList.get(i).getName().equalsIgnoreCase(filter.getName())){
									matchedFilter = savedFilterList.get(i);
									// Overwrites the stored name with the typed spelling, so
									// saving as late over a filter named Late renames it to late.
									matchedFilter.setName(filter.getName());
									matchedFilter.setSortBy(filter.getSortBy());
									matchedFilter.setSortOrder(filter.getSortOrder());
									matchedFilter.setProperty(filter.getProperty());
									matchedFilter.setEmployee(filter.getEmployee());
									matchedFilter.setCategory(filter.getCategory());
									matchedFilter.setPriority(filter.getPriority());
									matchedFilter.setStatus(filter.getStatus());
									matchedFilter.setFromCallDate(filter.getFromCallDate());
									matchedFilter.setToCallDate(filter.getToCallDate());
									matchedFilter.write(mContext);
									WorkOrderFilterUtility.setAppliedFilter(matchedFilter, mContext);
									break;
								}
							}
							// No saved match, so a new filter is placed at the position from
							// Global.getSavedFilterPosition and displayed. An empty name also
							// lands here when no __default__ entry exists, which creates a
							// displayed filter with an empty name.
							if(matchedFilter == null) {
								Global global = (Global)getActivity().getApplication();
								filter.setPosition(Global.getSavedFilterPosition(mContext));
								filter.setDisplay(true);
								filter.write(mContext);
								WorkOrderFilterUtility.setAppliedFilter(filter, mContext);
								matchedFilter = filter;
							}
							// Cached work orders and time logs are cleared before the list
							// fragment and main view are refreshed.
							WorkOrderListFragment workOrderListFrag  = (WorkOrderListFragment)getActivity().getFragmentManager().findFragmentByTag("work_order_list");
							((Global)getActivity().getApplication()).clearWOListCache();
							
							if(workOrderListFrag != null)
								workOrderListFrag.updateWorkOrderList();
							
							TimeLog.clearTimeLogCache();
							
							// Only the kind of fragment currently in R.id.fragment_main is
							// refreshed: the map overlay, the month calendar or the day time span;
							// any other type is left as is.
							android.app.Fragment mainFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
							
							if(mainFragment instanceof WorkOrderMapFragment)
								((WorkOrderMapFragment) mainFragment).initPropertyMapOverlay();
							else if (mainFragment instanceof MonthViewFragment)
								((MonthViewFragment)mainFragment).updateCalendar();
							else if (mainFragment instanceof DayViewFragment)
								((DayViewFragment)mainFragment).updateTimeSpan();

							// The activity is told which filter now applies and refreshes its
							// filter list before this fragment closes.
							WorkOrderMainActivity mainActivity = ((WorkOrderMainActivity)getActivity());
							mainActivity.setAppliedFilter(matchedFilter);
							mainActivity.updateFilterList();

							FragmentTransaction ft = getFragmentManager().beginTransaction();
							// Apply mode is popped by TAG here, whereas edit mode pops
							// TAG_EDIT_MODE.
							getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							ft.remove(WorkOrderFilterFragment.this);
							ft.commit();
						}
						
						// Runs after either branch succeeds; the early returns above skip it and
						// leave the keyboard as it is.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mNewFilterName.getWindowToken(), 0);
					}
					catch(Exception ex){
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
						dlg.show();
					}
					
				}

			});
			
			// Sort field picker: single selection, no cancel button, with the current text
			// preselected.
			mSortBy.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ArrayList<String> alreadySelected = new ArrayList<String>();
					if(!mSortBy.getText().toString().equals("")){
						alreadySelected.add(mSortBy.getText().toString());
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					// Create and show the dialog.
					FilterLookupDialogFragment newFragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.sort_by));
					newFragment.setIsMultiSelect(false);
					newFragment.setCancelButtonActive(false);

					WorkOrderFilterAdapter listAdapter = 
							new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mSortByList);
					if(alreadySelected.size() > 0)
						listAdapter.setPreselected(alreadySelected);
					newFragment.setAdapter(listAdapter);
					newFragment.setOnSelectLookupListItemDialogFragmentListener(new OnSelectLookupListItemDialogFragmentListener(){
						@Override
						public void selectLookupListItem(String value) {
							// The single choice replaces the text directly; Done maps it back to
							// the enum.
							mSortBy.setText(value);
						}
					});
					newFragment.show(ft, "filter_lookup");
				}
			});
			
			// Property picker: multi-select over Property objects; the returned codes string is
			// stored unchanged and split on the caret when the picker reopens.
			mPropertyFilterLink.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> alreadySelected = new ArrayList<String>();
					if(!mPropertyFilter.getText().toString().equals("")){
						// The caret is escaped because split takes a regex, where a bare ^ is an
						// anchor. Example: A^B becomes the two preselected entries A and B.
						String values[] = mPropertyFilter.getText().toString().trim().split("\\^");
						for(String value : values)
							alreadySelected.add(value);
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					// Create and show the dialog.
					LookupDialogFragment newFragment = LookupDialogFragment.newInstance(R.string.property);
			        newFragment.setIsMultiSelect(true);
			        LookupAdapter<Property> adapter = 
			        		new LookupAdapter<Property>(
			        				getActivity(),
			        				mPropertyList,
			        				LookupAdapter.ValueType.Two,
			        				true);
			        if(alreadySelected.size() > 0)
				        adapter.setPreselected(alreadySelected);
					newFragment.setAdapter(adapter);
					// The listener receives the selected codes already joined into one string.
					newFragment.setOnMultiSelectItemsListener(new LookupDialogFragment.OnMultiSelectItemsListener(){
						@Override
						public void selectItems(String propertyCodes){
							mPropertyFilter.setText(propertyCodes);
						}
					});

					newFragment.show(ft, "lookup");
				}
				
			});
			
			// The employee, category, priority and status pickers follow one pattern over their
			// string lists: multi-select on, current text split on the caret to preselect, and the
			// listener's single string written straight into the field.
			mEmployeeFilterLink.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> alreadySelected = new ArrayList<String>();
					if(!mEmployeeFilter.getText().toString().equals("")){
						String values[] = mEmployeeFilter.getText().toString().trim().split("\\^");
						for(String value : values)
							alreadySelected.add(value);
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					// Create and show the dialog.
					FilterLookupDialogFragment newFragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.employeeLabel));
			        newFragment.setIsMultiSelect(true);
			        WorkOrderFilterAdapter listAdapter = 
							new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mEmployeeList);
			        if(alreadySelected.size() > 0)
						listAdapter.setPreselected(alreadySelected);
					newFragment.setAdapter(listAdapter);
					newFragment.setOnSelectLookupListItemDialogFragmentListener(new OnSelectLookupListItemDialogFragmentListener(){
						@Override
						public void selectLookupListItem(String value) {
							mEmployeeFilter.setText(value);
						}
					});

					newFragment.show(ft, "filter_lookup");
				}
				
			});
			
			// Same pattern as the employee picker, over mCategoryList.
			mCategoryFilterLink.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> alreadySelected = new ArrayList<String>();
					if(!mCategoryFilter.getText().toString().equals("")){
						String values[] = mCategoryFilter.getText().toString().trim().split("\\^");
						for(String value : values)
							alreadySelected.add(value);
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					// Create and show the dialog.
					FilterLookupDialogFragment newFragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.category_sort));
			        newFragment.setIsMultiSelect(true);
			        WorkOrderFilterAdapter listAdapter = 
							new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mCategoryList);
			        if(alreadySelected.size() > 0)
						listAdapter.setPreselected(alreadySelected);
					newFragment.setAdapter(listAdapter);
					newFragment.setOnSelectLookupListItemDialogFragmentListener(new OnSelectLookupListItemDialogFragmentListener(){
						@Override
						public void selectLookupListItem(String value) {
							mCategoryFilter.setText(value);
						}
					});

					newFragment.show(ft, "filter_lookup");
				}
				
			});
			
			// Same pattern, over the priority names copied from the setup.
			mPriorityFilterLink.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> alreadySelected = new ArrayList<String>();
					if(!mPriorityFilter.getText().toString().equals("")){
						String values[] = mPriorityFilter.getText().toString().trim().split("\\^");
						for(String value : values)
							alreadySelected.add(value);
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					// Create and show the dialog.
					FilterLookupDialogFragment newFragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.priority_sort));
			        newFragment.setIsMultiSelect(true);
			        WorkOrderFilterAdapter listAdapter = 
							new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mPriorityList);
			        if(alreadySelected.size() > 0)
						listAdapter.setPreselected(alreadySelected);
					newFragment.setAdapter(listAdapter);
					newFragment.setOnSelectLookupListItemDialogFragmentListener(new OnSelectLookupListItemDialogFragmentListener(){
						@Override
						public void selectLookupListItem(String value) {
							mPriorityFilter.setText(value);
						}
					});

					newFragment.show(ft, "filter_lookup");
				}
				
			});
			
			// Same pattern, over mStatusList.
			mStatusFilterLink.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					ArrayList<String> alreadySelected = new ArrayList<String>();
					if(!mStatusFilter.getText().toString().equals("")){
						String values[] = mStatusFilter.getText().toString().trim().split("\\^");
						for(String value : values)
							alreadySelected.add(value);
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					// Create and show the dialog.
					FilterLookupDialogFragment newFragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.status_sort));
			        newFragment.setIsMultiSelect(true);
			        WorkOrderFilterAdapter listAdapter = 
							new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mStatusList);
			        if(alreadySelected.size() > 0)
						listAdapter.setPreselected(alreadySelected);
					newFragment.setAdapter(listAdapter);
					newFragment.setOnSelectLookupListItemDialogFragmentListener(new OnSelectLookupListItemDialogFragmentListener(){
						@Override
						public void selectLookupListItem(String value) {
							mStatusFilter.setText(value);
						}
					});

					newFragment.show(ft, "filter_lookup");
				}
			});
			
			// Date picker for the lower call-date bound; the calendar starts at now and is moved
			// to the field's date by parsing its text with mLocalDF.
			mFromCallDateFilterLink.setOnClickListener(new OnClickListener(){
				public void onClick (View v){
					try{
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Calendar cal = Calendar.getInstance(Locale.US);
						if(!mFromCallDateFilter.getText().equals(""))
							cal.setTimeInMillis(SQLiteUtils.toSQLiteCompatibleDateFromString(mFromCallDateFilter.getText().toString(), mLocalDF));
						
						// Calendar months are zero-based, as the picker expects, and onDateSet
						// returns a zero-based month that Calendar.set takes directly. Example: 15
						// March is passed as month 2.
						DatePickerDialogFragment frag = Common.DatePickerDialogFragment.newInstance(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
						frag.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear,
									int dayOfMonth) {
								// Writes into the shared mDate and formats it at once, so the
								// other picker reusing mDate cannot change this field's text.
								mDate.set(year, monthOfYear, dayOfMonth);
								mFromCallDateFilter.setText(mLocalDF.format(mDate.getTime()));
							}
						});

						frag.show(ft, "date_picker");
					}
					catch (Exception ex){
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
						dlg.show();
					}
				}
			});
			
			// Same as the from-date picker, for the upper call-date bound.
			mToCallDateFilterLink.setOnClickListener(new OnClickListener(){
				public void onClick (View v){
					try{
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Calendar cal = Calendar.getInstance(Locale.US);
						if(!mToCallDateFilter.getText().equals(""))
							cal.setTimeInMillis(SQLiteUtils.toSQLiteCompatibleDateFromString(mToCallDateFilter.getText().toString(), mLocalDF));
						
						DatePickerDialogFragment frag = Common.DatePickerDialogFragment.newInstance(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
						frag.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear,
									int dayOfMonth) {
								mDate.set(year, monthOfYear, dayOfMonth);
								mToCallDateFilter.setText(mLocalDF.format(mDate.getTime()));
							}
						});
						
						frag.show(ft, "date_picker");
					}
					catch (Exception ex){
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
						dlg.show();
					}
				}
			});
			
			// Stacks the manage-filters screen over R.id.fragment_list; its tag is how Done in
			// edit mode and Delete find it again.
			mManageFilters.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ManageFiltersFragment frag = ManageFiltersFragment.newInstance();
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.add(R.id.fragment_list, frag, "work_order_manage_filters");
					ft.addToBackStack("work_order_manage_filters");
					ft.commit();
				}

			});

			// Removes the edited filter from storage, refreshes the manage list and the activity,
			// then closes the editor.
			mDeleteFilter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						ArrayList<WorkOrderFilter> filters = WorkOrderFilterUtility.WOFilterList(mContext);
						
						// Walks backwards using index i-1 and removes the first filter with the
						// same id, so the list handed to the adapter no longer holds it. Example:
						// size 3 checks indexes 2, 1, 0.
						for(int i=filters.size();i>0;i--) {
							if(filters.get(i-1).getId() == mCurrentFilter.getId()){
								filters.remove(i-1);
								break;
							}
						}
		
						// Deletes the stored filter; the in-memory list was pruned separately
						// above.
						mCurrentFilter.delete(mContext);
		
						ManageFiltersFragment manageFiltersFragment = 
								(ManageFiltersFragment)getFragmentManager().findFragmentByTag("work_order_manage_filters");
						// The adapter gets the pruned list and is told to redraw.
						ManageFiltersAdapter adapter = (ManageFiltersAdapter)manageFiltersFragment.getListAdapter();
						adapter.setNewFilterList(filters);
						adapter.notifyDataSetChanged();
						
						((WorkOrderMainActivity)getActivity()).updateFilterList();

						FragmentTransaction ft = getFragmentManager().beginTransaction();
						getFragmentManager().popBackStack(TAG_EDIT_MODE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						ft.remove(WorkOrderFilterFragment.this);
						ft.commit();
						
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
						dlg.show();
					}
				}

			});
			
			// Makes the whole row a toggle for the checkbox.
			mDisplayFilter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mDisplayCheckBox.setChecked(!mDisplayCheckBox.isChecked());
				}
				
			});
			
			// Must run last: it needs every view bound above and sets mIsEditMode for the
			// handlers.
			initializeValues();
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Dialog dlg = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
			dlg.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout without a parent; its views are found later in onActivityCreated.
		return inflater.inflate(R.layout.filter_setup, null);
	}
	
	@Override
	public void lockOnIds(ArrayList<Long> workOrderIds) {
	}	
	
	@Override
	public void unlock() {
	}

	/**
	 * Callback type with a single onSave method.
	 */
	public interface OnFilterSavedListener{
		void onSave();
	}
	/**
	 * Pushes mCurrentFilter into the criteria fields, for use after setFilter; the name, display
	 * box and edit-mode controls are left untouched. Dates use the filter's display getters
	 * without mLocalDF, unlike initializeValues. Needs the views bound and mCurrentFilter
	 * non-null.
	 */
	public void updateValues(){
		mSortBy.setText(mCurrentFilter.getSortBy().stringToDisplay(getActivity()));
		mSortOrder.setChecked((mCurrentFilter.getSortOrder() == SortByOrder.Ascend) ? true : false);
		mPropertyFilter.setText(mCurrentFilter.getProperty());
		mEmployeeFilter.setText(mCurrentFilter.getEmployee());
		mPriorityFilter.setText(mCurrentFilter.getPriority());
		mCategoryFilter.setText(mCurrentFilter.getCategory());
		mStatusFilter.setText(mCurrentFilter.getStatus());
		mFromCallDateFilter.setText(mCurrentFilter.getFromCallDateToDisplay());
		mToCallDateFilter.setText(mCurrentFilter.getToCallDateToDisplay());
	}
	
	/**
	 * Reads the arguments and fills the form. In edit mode the named filter is looked up ignoring
	 * case; if found, the form shows its fields, name and display flag, and switches to the editor
	 * layout with Cancel, Delete and the display row, hiding Manage Filters. If no filter has that
	 * name the form keeps its layout while mIsEditMode stays true.
	 */
	private void initializeValues() throws Exception {
		
		Bundle args = getArguments();
		
		String fName = args.getString("FilterName");
		mIsEditMode = args.getBoolean("isEditMode");
		
		// A null name falls through to apply-mode loading even when isEditMode is true.
		if(mIsEditMode && fName != null){
			ArrayList<WorkOrderFilter> filters = WorkOrderFilterUtility.WOFilterList(mContext);
			WorkOrderFilter currentFilter = null;
			for(int i=0; i < filters.size(); i++){
				if(filters.get(i).getName().equalsIgnoreCase(fName)){
					currentFilter = filters.get(i);
					break;
				}
			}
			
			if(currentFilter != null){
				mCurrentFilter = currentFilter;
				mFilterTitle.setText(currentFilter.getName());
				mNewFilterName.setText(currentFilter.getName());
				mSortBy.setText(currentFilter.getSortBy().stringToDisplay(getActivity()));
				mSortOrder.setChecked((currentFilter.getSortOrder() == SortByOrder.Ascend) ? true : false);
				mPropertyFilter.setText(currentFilter.getProperty());
				mEmployeeFilter.setText(currentFilter.getEmployee());
				mPriorityFilter.setText(currentFilter.getPriority());
				mCategoryFilter.setText(currentFilter.getCategory());
				mStatusFilter.setText(currentFilter.getStatus());
				mFromCallDateFilter.setText(currentFilter.getFromCallDateToDisplay(mLocalDF));
				mToCallDateFilter.setText(currentFilter.getToCallDateToDisplay(mLocalDF));
				mDisplayCheckBox.setChecked(currentFilter.getDisplay());
				
				mFilterNameLabel.setText(getResources().getString(R.string.filter_name));
				mClearBtn.setText(getResources().getString(android.R.string.cancel));
				mManageFilters.setVisibility(View.GONE);
				mDisplayFilter.setVisibility(View.VISIBLE);
				mDeleteFilter.setVisibility(View.VISIBLE);
			}
		} else {
			// Apply mode starts from the currently applied filter; when none exists the layout
			// defaults remain.
			mCurrentFilter = WorkOrderFilterUtility.getAppliedFilter(mContext);
			if(mCurrentFilter != null){
				mSortBy.setText(mCurrentFilter.getSortBy().stringToDisplay(getActivity()));
				mSortOrder.setChecked((mCurrentFilter.getSortOrder() == SortByOrder.Ascend) ? true : false);
				mPropertyFilter.setText(mCurrentFilter.getProperty());
				mEmployeeFilter.setText(mCurrentFilter.getEmployee());
				mPriorityFilter.setText(mCurrentFilter.getPriority());
				mCategoryFilter.setText(mCurrentFilter.getCategory());
				mStatusFilter.setText(mCurrentFilter.getStatus());
				mFromCallDateFilter.setText(mCurrentFilter.getFromCallDateToDisplay(mLocalDF));
				mToCallDateFilter.setText(mCurrentFilter.getToCallDateToDisplay(mLocalDF));
			}
		}
	}

	/**
	 * Resets the form to sort by work order number ascending with no criteria and no name, and
	 * drops mCurrentFilter; nothing is saved until Done.
	 */
	private void clearFilterValues(){
		mSortBy.setText(SortByEnum.SortByWONumber.stringToDisplay(getActivity()));
		mSortOrder.setChecked(true);
		mPropertyFilter.setText("");
		mEmployeeFilter.setText("");
		mCategoryFilter.setText("");
		mPriorityFilter.setText("");
		mStatusFilter.setText("");
		mFromCallDateFilter.setText("");
		mToCallDateFilter.setText("");
		mNewFilterName.setText("");
		mCurrentFilter = null;
	}

}
