/*
 * Shows a dialog for creating, editing or deleting one labor time log on the inherited mWorkOrder:
 * an employee, plus scheduled and actual start and finish dates and times. onCreateDialog inflates
 * the layout, fills the employee spinner and, when a detail id was passed, copies the matching
 * TimeLog into the fields and colors rows from its sync result messages. Tapping a field label
 * opens a date or time picker that writes a locale-formatted string back into the field, and each
 * clear link empties one field. Save validates the eight strings, converts them through
 * SQLiteUtils with the same locale formats, writes the log, queues the work order, clears the
 * TimeLog cache and notifies the listener. Delete follows the same write, queue, clear and notify
 * order, and a work order that is not fully editable turns the dialog read-only.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.workorder.SyncResultMessage;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog fragment whose state lives mostly in the listeners built by onCreateDialog; the fields
 * below are shared by those listeners.
 */
public class LaborDetailDialogFragment extends BaseDialogFragment {
	public static final String TAG = "labor_detail";
	/**
	 * Passed to Common.SaveExceptionToLog in every catch block so logged failures can be traced to
	 * this dialog.
	 */
	private final static String LOG_TAG = "com.evremex.maintenance.LaborDetailDialogFragment";

	/**
	 * Locale date format used to render every date field and to parse the same text back on save,
	 * so the display and the parse must always use the same instance.
	 */
	private DateFormat mLocalDF;
	/**
	 * Locale time format, used for time fields the same way mLocalDF is used for dates.
	 */
	private DateFormat mLocalTF;
	/**
	 * Scratch calendar shared by all eight picker callbacks; a date pick keeps the hour and minute
	 * of the last time pick and the reverse, but each field only shows the part its format
	 * renders.
	 */
	private Calendar mDate;
	/**
	 * Parallel to the spinner positions: position i holds mEmployeeCodeList.get(i), and position 0
	 * is the blank "no employee" entry.
	 */
	private ArrayList<String> mEmployeeCodeList;
	/**
	 * Zero means a new log is being created; any other value selects the existing log with that
	 * WODetailId.
	 */
	private long mWODetailId;
	/**
	 * The log being edited, taken from the work order's labor time logs; it stays null in create
	 * mode.
	 */
	private TimeLog mTimeLog;

	/**
	 * Called with the work order id after a successful save or delete.
	 */
	private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;

	/**
	 * Sets no arguments, so onCreateDialog finds a null bundle, keeps mWODetailId at 0, opens in
	 * create mode and hides Delete.
	 */
	public static LaborDetailDialogFragment newInstance() {
		LaborDetailDialogFragment frag = new LaborDetailDialogFragment();
		return frag;
	}

	/**
	 * Stores the id under "woDetailId", the key onCreateDialog reads back to pick edit mode.
	 */
	public static LaborDetailDialogFragment newInstance(long woDetailId) {
		LaborDetailDialogFragment frag = new LaborDetailDialogFragment();

		Bundle args = new Bundle();
		args.putLong("woDetailId", woDetailId);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Must be called before Save or Delete is tapped, because both handlers call this listener
	 * directly once their write succeeds.
	 */
	public void setSaveDialogFragmentListener(
			Common.OnSaveDialogFragmentListener onSaveDialogFragmentListener) {
		this.mOnSaveDialogFragmentListener = onSaveDialogFragmentListener;
	}

	/**
	 * Builds the whole editor; any exception during setup, such as an id with no matching log, is
	 * logged and a plain error alert carrying the exception message is returned in place of the
	 * editor.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Held final so the Save handler can read the setup flag about finish-only actual times
		// when it runs later.
		final Global appGlobals = (Global) getActivity().getApplication();
		// The themed context is used for both the builder and the inflater, so the inflated
		// content picks up the blue dialog theme.
		Context context = new ContextThemeWrapper(getActivity(),
				R.style.Theme_Evremex_Blue_Dialog);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		mLocalDF = Common.LocaleDateFormat(getActivity());
		mLocalTF = Common.LocaleTimeFormat(getActivity());
		// Outside taps do not dismiss the dialog; it closes through Cancel or after a successful
		// Save or Delete.
		dialog.setCanceledOnTouchOutside(false);

		try {
			// Reset on each creation so picker callbacks start from the current moment.
			mDate = Calendar.getInstance();
			mWODetailId = 0;
			// With the no-argument newInstance the bundle is null and mWODetailId stays 0.
			Bundle bundle = getArguments();
			if (bundle != null)
				mWODetailId = bundle.getLong("woDetailId");

			// Final because the Save handler searches this same list to turn the selected code
			// into an Employee.
			final ArrayList<Employee> employees = appGlobals 
					.WorkOrderSetup().getEmployees();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View dialogContent = inflater.inflate(R.layout.edit_labor_detail,
					null, false);

			TextView tvTitle = (TextView) dialogContent
					.findViewById(R.id.tvTitle);
			// A negative work order code gets the new work order header showing its absolute
			// value, so a code of -12 is shown as 12.
			if (mWorkOrder.getWorkOrderCode() < 0) {
				tvTitle.setText(getResources().getString(
						R.string.labor_new_wo_hdr,
						Math.abs(mWorkOrder.getWorkOrderCode())));
			} else {
				tvTitle.setText(getResources().getString(R.string.labor_hdr,
						mWorkOrder.getWorkOrderCode()));
			}

			final Spinner employee = (Spinner) dialogContent
					.findViewById(R.id.spinEmployee);

			final TextView scheduledDateInLabel = (TextView) dialogContent
					.findViewById(R.id.tvScheduledDateIn);
			final TextView scheduledDateIn = (TextView) dialogContent
					.findViewById(R.id.etScheduledDateIn);

			final TextView clearScheduledDateIn = (TextView) dialogContent
					.findViewById(R.id.tvClearSchedDateIn);

			final TextView scheduledTimeInLabel = (TextView) dialogContent
					.findViewById(R.id.tvScheduledTimeIn);
			final TextView scheduledTimeIn = (TextView) dialogContent
					.findViewById(R.id.etScheduledTimeIn);

			final TextView clearScheduledTimeIn = (TextView) dialogContent
					.findViewById(R.id.tvClearSchedTimeIn);

			final TextView scheduledDateOutLabel = (TextView) dialogContent
					.findViewById(R.id.tvScheduledDateOut);
			final TextView scheduledDateOut = (TextView) dialogContent
					.findViewById(R.id.etScheduledDateOut);

			final TextView clearScheduledDateOut = (TextView) dialogContent
					.findViewById(R.id.tvClearSchedDateOut);

			final TextView scheduledTimeOutLabel = (TextView) dialogContent
					.findViewById(R.id.tvScheduledTimeOut);
			final TextView scheduledTimeOut = (TextView) dialogContent
					.findViewById(R.id.etScheduledTimeOut);

			final TextView clearScheduledTimeOut = (TextView) dialogContent
					.findViewById(R.id.tvClearSchedTimeOut);

			final TextView actualDateInLabel = (TextView) dialogContent
					.findViewById(R.id.tvActualDateIn);
			final TextView actualDateIn = (TextView) dialogContent
					.findViewById(R.id.etActualDateIn);

			final TextView clearActualDateIn = (TextView) dialogContent
					.findViewById(R.id.tvClearActualDateIn);

			final TextView actualTimeInLabel = (TextView) dialogContent
					.findViewById(R.id.tvActualTimeIn);
			final TextView actualTimeIn = (TextView) dialogContent
					.findViewById(R.id.etActualTimeIn);

			final TextView clearActualTimeIn = (TextView) dialogContent
					.findViewById(R.id.tvClearActualTimeIn);

			final TextView actualDateOutLabel = (TextView) dialogContent
					.findViewById(R.id.tvActualDateOut);
			final TextView actualDateOut = (TextView) dialogContent
					.findViewById(R.id.etActualDateOut);

			final TextView clearActualDateOut = (TextView) dialogContent
					.findViewById(R.id.tvClearActualDateOut);

			final TextView actualTimeOutLabel = (TextView) dialogContent
					.findViewById(R.id.tvActualTimeOut);
			final TextView actualTimeOut = (TextView) dialogContent
					.findViewById(R.id.etActualTimeOut);
			final TextView clearActualTimeOut = (TextView) dialogContent
					.findViewById(R.id.tvClearActualTimeOut);

			final TextView errorMessage = (TextView) dialogContent
					.findViewById(R.id.tvErrorMessage);

			final LinearLayout employeeRow = (LinearLayout) dialogContent
					.findViewById(R.id.llEmployeeRow);
			final LinearLayout scheduledDateInRow = (LinearLayout) dialogContent
					.findViewById(R.id.llScheduledDateInRow);
			final LinearLayout scheduledTimeInRow = (LinearLayout) dialogContent
					.findViewById(R.id.llScheduledTimeInRow);
			final LinearLayout scheduledDateOutRow = (LinearLayout) dialogContent
					.findViewById(R.id.llScheduledDateOutRow);
			final LinearLayout scheduledTimeOutRow = (LinearLayout) dialogContent
					.findViewById(R.id.llScheduledTimeOutRow);
			final LinearLayout actualDateInRow = (LinearLayout) dialogContent
					.findViewById(R.id.llActualDateInRow);
			final LinearLayout actualTimeInRow = (LinearLayout) dialogContent
					.findViewById(R.id.llActualTimeInRow);
			final LinearLayout actualDateOutRow = (LinearLayout) dialogContent
					.findViewById(R.id.llActualDateOutRow);
			final LinearLayout actualTimeOutRow = (LinearLayout) dialogContent
					.findViewById(R.id.llActualTimeOutRow);

			Button btnOk = (Button) dialogContent.findViewById(R.id.btnSave);
			Button btnDelete = (Button) dialogContent
					.findViewById(R.id.btnDelete);
			Button btnCancel = (Button) dialogContent
					.findViewById(R.id.btnCancel);

			/* Fill employee spinner */
			mEmployeeCodeList = new ArrayList<String>();
			// The blank first entry is what the spinner shows when no employee is chosen, and Save
			// rejects it.
			mEmployeeCodeList.add("");
			for (Employee e : employees) {
				// An employee with an empty property list is offered for every work order;
				// otherwise only when that list contains the work order's property code.
				if (e.getPropertyList().size() == 0 ||
						e.getPropertyList().contains(
								mWorkOrder.getWorkOrderInformation()
								.getPropertyCodeToDisplay())) {
					mEmployeeCodeList.add(e.getEmployeeCode());
				}
			}
			// The adapter wraps mEmployeeCodeList itself, so spinner positions and list indexes
			// stay the same.
			ArrayAdapter<String> employeeAdapter = new ArrayAdapter<String>(
					getActivity().getApplicationContext(),
					R.layout.dropdown_item, mEmployeeCodeList);
			employee.setAdapter(employeeAdapter);

			// Edit mode: find the log, fill the fields, select its employee and show its sync
			// results.
			if (mWODetailId != 0) {

				mTimeLog = null;
				// Linear search by WODetailId; the first match wins.
				ArrayList<TimeLog> woDetail = mWorkOrder.getWorkOrderLabor()
						.getTimeLogs();
				for (TimeLog tl : woDetail) {
					if (tl.getWODetailId() == mWODetailId) {
						mTimeLog = tl;
						break;
					}
				}
				// Thrown here, the exception reaches the outer catch and the error alert replaces
				// the editor.
				if (mTimeLog == null)
					throw new Exception("Could not find Labor detail.");

				// The fields get the log's display strings in mLocalDF and mLocalTF, the same
				// formats Save parses, so an untouched field round-trips unchanged.
				scheduledDateIn.setText(mTimeLog
						.getScheduledStartDateToDisplay(mLocalDF));
				scheduledTimeIn.setText(mTimeLog
						.getScheduledStartTimeToDisplay(mLocalTF));
				scheduledDateOut.setText(mTimeLog
						.getScheduledFinishDateToDisplay(mLocalDF));
				scheduledTimeOut.setText(mTimeLog
						.getScheduledFinishTimeToDisplay(mLocalTF));
				actualDateIn.setText(mTimeLog
						.getActualStartDateToDisplay(mLocalDF));
				actualTimeIn.setText(mTimeLog
						.getActualStartTimeToDisplay(mLocalTF));
				actualDateOut.setText(mTimeLog
						.getActualFinishDateToDisplay(mLocalDF));
				actualTimeOut.setText(mTimeLog
						.getActualFinishTimeToDisplay(mLocalTF));
				// Keep the log's own employee selectable even if not offered for this property.
				if (mTimeLog.getEmployeeCode() != null
						&& !mEmployeeCodeList.contains(mTimeLog.getEmployeeCode())) {
					employeeAdapter.add(mTimeLog.getEmployeeCode());
				}
				// ArrayAdapter.add appends to the list it wraps, so a code added just above is at
				// the last index of mEmployeeCodeList and indexOf finds it.
				employee.setSelection(mEmployeeCodeList.indexOf(mTimeLog
						.getEmployeeCode()));

				// Collects the text of every message not yet edited, to be shown together in the
				// error area.
				StringBuilder nodeValues = new StringBuilder();
				for (SyncResultMessage syncResultMessage : mTimeLog
						.getSyncResultMessages()) {
					// A message defaults to the edited background; only an IsEdited of "no", in
					// any letter case, switches to the error background and adds its text.
					int color = R.drawable.cell_edited;
					if (syncResultMessage.getIsEdited().equalsIgnoreCase("no")) {
						color = R.drawable.cell_error;
						nodeValues.append(syncResultMessage.getNodeValue()
								+ "\n");
					}

					// Each known node name colors one of the eight date or time rows; names not
					// listed here still add text but color no row.
					if (syncResultMessage.getNodeName().equals(
							"ScheduledStartDateErr")) {
						scheduledDateInRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ScheduledStartTimeErr")) {
						scheduledTimeInRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ScheduledFinishDateErr")) {
						scheduledDateOutRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ScheduledFinishTimeErr")) {
						scheduledTimeOutRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ActStartDateErr")) {
						actualDateInRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ActStartTimeErr")) {
						actualTimeInRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ActFinishDateErr")) {
						actualDateOutRow.setBackgroundResource(color);
					} else if (syncResultMessage.getNodeName().equals(
							"ActFinishTimeErr")) {
						actualTimeOutRow.setBackgroundResource(color);
					}
				}
				// Empty when every message has been edited or the log has none.
				errorMessage.setText(nodeValues.toString());

			}

			/* Save changes to labor record */
			final AlertDialog dialogRef = dialog;
			// Save: reads and validates the fields, fills missing times, resolves the employee,
			// then inserts or updates the log; any failure leaves the dialog open and shows the
			// message.
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Each value is trimmed, so a field holding only spaces counts as empty in
						// every check below.
						String shedDateIn = scheduledDateIn.getText()
								.toString().trim();
						String sTimeIn = scheduledTimeIn.getText().toString()
								.trim();
						String shedDateOut = scheduledDateOut.getText()
								.toString().trim();
						String sTimeOut = scheduledTimeOut.getText().toString()
								.trim();
						String aDateIn = actualDateIn.getText().toString()
								.trim();
						String aTimeIn = actualTimeIn.getText().toString()
								.trim();
						String aDateOut = actualDateOut.getText().toString()
								.trim();
						String aTimeOut = actualTimeOut.getText().toString()
								.trim();

						// A time without its date is rejected, one check and message per pair.
						if (!sTimeIn.equals("") && shedDateIn.equals("")) {
							throw new Exception(getResources().getString(
									R.string.labor_validation_1));
						}
						if (!sTimeOut.equals("") && shedDateOut.equals("")) {
							throw new Exception(getResources().getString(
									R.string.labor_validation_2));
						}
						if (!aTimeIn.equals("") && aDateIn.equals("")) {
							throw new Exception(getResources().getString(
									R.string.labor_validation_3));
						}
						if (!aTimeOut.equals("") && aDateOut.equals("")) {
							throw new Exception(getResources().getString(
									R.string.labor_validation_4));
						}

						// Today at midnight; only its time part is used, as the default time for
						// any date given without one.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.clear(Calendar.MINUTE);
						cal.clear(Calendar.SECOND);
						cal.clear(Calendar.MILLISECOND);
						Date default_time = cal.getTime();
						// The filled-in time is also written back to its field, so it stays
						// visible even if a later check fails.
						if (sTimeIn.equals("") && !shedDateIn.equals("")) {
							sTimeIn = mLocalTF.format(default_time);
							scheduledTimeIn.setText(sTimeIn);
						}
						if (sTimeOut.equals("") && !shedDateOut.equals("")) {
							sTimeOut = mLocalTF.format(default_time);
							scheduledTimeOut.setText(sTimeOut);
						}
						if (aTimeIn.equals("") && !aDateIn.equals("")) {
							aTimeIn = mLocalTF.format(default_time);
							actualTimeIn.setText(aTimeIn);
						}
						if (aTimeOut.equals("") && !aDateOut.equals("")) {
							aTimeOut = mLocalTF.format(default_time);
							actualTimeOut.setText(aTimeOut);
						}

						// Date and time millis are parsed separately and added, the same way for
						// both ends; >= rejects equal ends, so a same-date start and finish left
						// without times both default to midnight and fail.
						long timestamp;
						// Runs only when both scheduled dates are present; their times are
						// non-empty by now because of the defaults above.
						if (!shedDateOut.equals("") && !shedDateIn.equals("")) { 
							timestamp = mLocalDF.parse(shedDateOut).getTime()
									+ mLocalTF.parse(sTimeOut).getTime();
							if (mLocalDF.parse(shedDateIn).getTime()
									+ mLocalTF.parse(sTimeIn).getTime() >= timestamp) {
								throw new Exception(getResources().getString(
										R.string.labor_validation_5));
							}
						}
						if (!aDateOut.equals("") && !aDateIn.equals("")) { // validate
																			// start
																			// time/date
																			// >
																			// finish
																			// date/time
																			// if
																			// user
																			// has
																			// entered
																			// both
							timestamp = mLocalDF.parse(aDateOut).getTime()
									+ mLocalTF.parse(aTimeOut).getTime();
							if (mLocalDF.parse(aDateIn).getTime()
									+ mLocalTF.parse(aTimeIn).getTime() >= timestamp) {
								throw new Exception(getResources().getString(
										R.string.labor_validation_6));
							}
						}

						// The spinner position indexes mEmployeeCodeList directly, so position 0
						// gives the blank code.
						String employeeCode = mEmployeeCodeList.get(employee
								.getSelectedItemPosition());
						// Stays null when the code is blank or matches no employee in the setup
						// list; if several match, the last one wins.
						Employee newEmployee = null;
						for (Employee e : employees) {
							if (e.getEmployeeCode().equals(employeeCode))
								newEmployee = e;
						}
						// Checked after the employee search, so the blank entry always ends here
						// with the employee required message.
						if (employeeCode.equals("")) {
							throw new Exception(getResources().getString(
									R.string.employee_req));
						}
						// Unless setup allows a finish-only actual time, an actual finish date
						// needs an actual start date.
						if (!appGlobals.WorkOrderSetup()
								.getAllowActualFinishDateTimeOnly()
								&& !aDateOut.equals("") && aDateIn.equals("")) {
							throw new Exception(getResources().getString(
									R.string.start_required));
						}
						// Rejects a detail with no resolved employee and all eight fields empty.
						if (newEmployee == null
								&& shedDateIn.equals("") && sTimeIn
										.equals("") && shedDateOut.equals("")
										&& sTimeOut.equals("")
										&& aDateIn.equals("")
										&& aTimeIn.equals("")
										&& aDateOut.equals("") && aTimeOut
											.equals("")) {
							throw new Exception(getResources().getString(
									R.string.blank_detail));
						}

						// Create mode builds a fresh TimeLog; edit mode changes mTimeLog in place.
						if (mWODetailId == 0) {

							// Every field is converted even when empty, using the same locale
							// format it was entered in.
							TimeLog tl = new TimeLog();
							tl.setScheduledStartDateNew(SQLiteUtils
									.toSQLiteCompatibleDateFromString(
											shedDateIn, mLocalDF));
							tl.setScheduledStartTimeNew(SQLiteUtils
									.toSQLiteCompatibleTimeFromString(
											sTimeIn, mLocalTF));
							tl.setScheduledFinishDateNew(SQLiteUtils
									.toSQLiteCompatibleDateFromString(
											shedDateOut, mLocalDF));
							tl.setScheduledFinishTimeNew(SQLiteUtils
									.toSQLiteCompatibleTimeFromString(
											sTimeOut, mLocalTF));
							tl.setActualStartDateNew(SQLiteUtils
									.toSQLiteCompatibleDateFromString(
											aDateIn, mLocalDF));
							tl.setActualStartTimeNew(SQLiteUtils
									.toSQLiteCompatibleTimeFromString(
											aTimeIn, mLocalTF));
							tl.setActualFinishDateNew(SQLiteUtils
									.toSQLiteCompatibleDateFromString(
											aDateOut, mLocalDF));
							tl.setActualFinishTimeNew(SQLiteUtils
									.toSQLiteCompatibleTimeFromString(
											aTimeOut, mLocalTF));
							tl.setEmployeeIdNew(newEmployee.getEmployeeId());
							tl.setEmployeeCode(newEmployee.getEmployeeCode());
							// A new log is always marked updated.
							tl.setIsUpdated("Yes");
							// Links the log to this work order's labor record before writing.
							tl.setWOLaborForeignKey(mWorkOrder
									.getWorkOrderLabor().getId());
							// Write, queue the work order, then clear the TimeLog cache; the edit
							// and delete paths use the same order.
							tl.write(getActivity());
							mWorkOrder.setQueued(getActivity());
							TimeLog.clearTimeLogCache();

						} else {
							// Edit mode needs the log found in onCreateDialog.
							if (mTimeLog == null) {
								throw new Exception(
										"Labor Detail could not be found.");
							}

							// Records whether any field changed, which decides IsUpdated below;
							// the log is written either way.
							boolean changes = false;
							// A field is left alone only when it has no New value and the entered
							// text equals its Orig text; once a New value exists, every save
							// rewrites it from the field.
							if (!(mTimeLog.getScheduledStartDateNew() == null && shedDateIn
									.equals(mTimeLog
											.getScheduledStartDateOrig()))) {
								mTimeLog.setScheduledStartDateNew(SQLiteUtils
										.toSQLiteCompatibleDateFromString(
												shedDateIn, mLocalDF));
								changes = true;
							}
							if (!(mTimeLog.getScheduledStartTimeNew() == null && sTimeIn
									.equals(mTimeLog
											.getScheduledStartTimeOrig()))) {
								mTimeLog.setScheduledStartTimeNew(SQLiteUtils
										.toSQLiteCompatibleTimeFromString(
												sTimeIn, mLocalTF));
								changes = true;
							}

							if (!(mTimeLog.getScheduledFinishDateNew() == null && shedDateOut
									.equals(mTimeLog
											.getScheduledFinishDateOrig()))) {
								mTimeLog.setScheduledFinishDateNew(SQLiteUtils
										.toSQLiteCompatibleDateFromString(
												shedDateOut, mLocalDF));
								changes = true;
							}
							if (!(mTimeLog.getScheduledFinishTimeNew() == null && sTimeOut
									.equals(mTimeLog
											.getScheduledFinishTimeOrig()))) {
								mTimeLog.setScheduledFinishTimeNew(SQLiteUtils
										.toSQLiteCompatibleTimeFromString(
												sTimeOut, mLocalTF));
								changes = true;
							}

							if (!(mTimeLog.getActualStartDateNew() == null && aDateIn
									.equals(mTimeLog
											.getActualStartDateOrig()))) {
								mTimeLog.setActualStartDateNew(SQLiteUtils
										.toSQLiteCompatibleDateFromString(
												aDateIn, mLocalDF));
								changes = true;
							}
							if (!(mTimeLog.getActualStartTimeNew() == null && aTimeIn
									.equals(mTimeLog
											.getActualStartTimeOrig()))) {
								mTimeLog.setActualStartTimeNew(SQLiteUtils
										.toSQLiteCompatibleTimeFromString(
												aTimeIn, mLocalTF));
								changes = true;
							}

							if (!(mTimeLog.getActualFinishDateNew() == null && aDateOut
									.equals(mTimeLog
											.getActualFinishDateOrig()))) {
								mTimeLog.setActualFinishDateNew(SQLiteUtils
										.toSQLiteCompatibleDateFromString(
												aDateOut, mLocalDF));
								changes = true;
							}
							if (!(mTimeLog.getActualFinishTimeNew() == null && aTimeOut
									.equals(mTimeLog
											.getActualFinishTimeOrig()))) {
								mTimeLog.setActualFinishTimeNew(SQLiteUtils
										.toSQLiteCompatibleTimeFromString(
												aTimeOut, mLocalTF));
								changes = true;
							}

							// The employee is rewritten when a New employee id is already set or
							// the chosen employee's id differs from the original.
							if (mTimeLog.getEmployeeIdNew() > 0 || newEmployee
									.getEmployeeId() != mTimeLog
									.getEmployeeIdOrig()) {
								mTimeLog.setEmployeeIdNew(newEmployee
										.getEmployeeId());
								mTimeLog.setEmployeeCode(newEmployee
										.getEmployeeCode());
								changes = true;
							}

							// IsUpdated is only raised here, never cleared, so an earlier "Yes"
							// survives a save with no changes.
							if (changes) {
								mTimeLog.setIsUpdated("Yes");
							}

							// Every sync message becomes edited, so when the dialog reopens its
							// rows show the edited background and the error area stays empty.
							for (SyncResultMessage syncResultMessage : mTimeLog
									.getSyncResultMessages()) {
								syncResultMessage.setIsEdited("Yes");
							}

							// The labor link is set again before the write, as in create mode.
							mTimeLog.setWOLaborForeignKey(mWorkOrder
									.getWorkOrderLabor().getId());
							mTimeLog.write(getActivity());
							mWorkOrder.setQueued(getActivity());
							TimeLog.clearTimeLogCache();

						}

						// Reached only after a successful write; the listener gets the work order
						// id and the dialog closes.
						mOnSaveDialogFragmentListener
								.saveDialogFragment(mWorkOrder.getId());
						dialogRef.dismiss();

					} catch (Exception e) {
						// The exception message, either a validation string or a parse or write
						// error, is shown in an alert over the still-open dialog.
						Common.SaveExceptionToLog(getActivity(), e,
								LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			// Nothing exists to delete in create mode.
			if (mWODetailId == 0) {
				btnDelete.setVisibility(View.GONE);
			}

			// Delete: removes the stored log, then queues, clears the cache and notifies in the
			// same order as Save.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Guards create mode, where mTimeLog is null.
						if (mTimeLog == null) { 
							throw new Exception("No Labor Detail to delete.");
						}
						mTimeLog.delete(getActivity());
						mWorkOrder.setQueued(getActivity());
						TimeLog.clearTimeLogCache();
						mOnSaveDialogFragmentListener.saveDialogFragment(mWorkOrder.getId());
						dialogRef.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e,
								LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			// Closes without writing; field edits are discarded.
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogRef.dismiss();
				}
			});

			// The field labels, not the text fields, open the pickers.
			scheduledDateInLabel
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								Calendar initialDate = Calendar
										.getInstance(Locale.US);
								// The picker starts at the field's parsed value when the field has
								// text, otherwise at the current date.
								if (!scheduledDateIn.getText().equals(""))
									initialDate
											.setTimeInMillis(SQLiteUtils
													.toSQLiteCompatibleDateFromString(
															scheduledDateIn
																	.getText()
																	.toString(),
															mLocalDF));
								// Calendar.MONTH is zero-based, and onDateSet returns monthOfYear
								// the same way, so it passes straight into mDate.set; March
								// arrives as 2.
								Common.DatePickerDialogFragment datePicker 
										= Common.DatePickerDialogFragment.newInstance(
								initialDate.get(Calendar.YEAR),
								initialDate.get(Calendar.MONTH),
								initialDate.get(Calendar.DAY_OF_MONTH));
								datePicker
										.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
											@Override
											public void onDateSet(
													DatePicker view,
													int year,
													int monthOfYear,
													int dayOfMonth) {
												// Only year, month and day change on the shared
												// mDate; its hour and minute stay from earlier
												// picks.
												mDate.set(year, monthOfYear,
														dayOfMonth);
												scheduledDateIn
														.setText(mLocalDF
																.format(mDate
																		.getTime()));
											}
										});
								// The date pickers share the "date_picker" tag and the time
								// pickers share "time_picker".
								datePicker.show(ft, "date_picker");
							} catch (Exception e) { 
								Common.SaveExceptionToLog(getActivity(), e,
										LOG_TAG);
								Common.getSimpleAlertDialog(
										getActivity(),
										getResources()
												.getString(R.string.error),
										e.getMessage()).show();
							}
						}
					});

			// Clearing the date alone leaves any time, so Save would then report a time without a
			// date.
			clearScheduledDateIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scheduledDateIn.setText("");
				}
			});

			// Same pattern as the date labels, but with a time picker seeded with hour and minute.
			scheduledTimeInLabel
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								Calendar initialDate = Calendar
										.getInstance(Locale.US);
								// The time field's text is parsed with mLocalTF and its millis
								// seed the picker's hour and minute.
								if (!scheduledTimeIn.getText().equals(""))
									initialDate
											.setTimeInMillis(SQLiteUtils
													.toSQLiteCompatibleTimeFromString(
															scheduledTimeIn
																	.getText()
																	.toString(),
															mLocalTF));
								Common.TimePickerDialogFragment datePicker 
								= Common.TimePickerDialogFragment.newInstance(
							initialDate.get(Calendar.HOUR_OF_DAY),
							initialDate.get(Calendar.MINUTE));
								datePicker
										.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
											@Override
											public void onTimeSet(
													TimePicker view,
													int hourOfDay, int minute) {
												// Only hour and minute change on mDate; the field
												// shows just the time part through mLocalTF.
												mDate.set(
														Calendar.HOUR_OF_DAY,
														hourOfDay);
												mDate.set(Calendar.MINUTE,
														minute);
												scheduledTimeIn
														.setText(mLocalTF
																.format(mDate
																		.getTime()));
											}
										});
								datePicker.show(ft, "time_picker");
							} catch (Exception e) {
								Common.SaveExceptionToLog(getActivity(), e,
										LOG_TAG);
								Common.getSimpleAlertDialog(
										getActivity(),
										getResources()
												.getString(R.string.error),
										e.getMessage()).show();
							}
						}
					});

			clearScheduledTimeIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scheduledTimeIn.setText("");
				}
			});

			// Scheduled finish date, same pattern as the scheduled start date.
			scheduledDateOutLabel
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								Calendar initialDate = Calendar
										.getInstance(Locale.US);
								if (!scheduledDateOut.getText().equals(""))
									initialDate
											.setTimeInMillis(SQLiteUtils
													.toSQLiteCompatibleDateFromString(
															scheduledDateOut
																	.getText()
																	.toString(),
															mLocalDF));
								Common.DatePickerDialogFragment datePicker 
									= Common.DatePickerDialogFragment.newInstance(
								initialDate.get(Calendar.YEAR),
								initialDate.get(Calendar.MONTH),
								initialDate.get(Calendar.DAY_OF_MONTH));
								datePicker
										.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
											@Override
											public void onDateSet(
													DatePicker view,
													int year,
													int monthOfYear,
													int dayOfMonth) {
												mDate.set(year, monthOfYear,
														dayOfMonth);
												scheduledDateOut
														.setText(mLocalDF
																.format(mDate
																		.getTime()));
											}
										});
								datePicker.show(ft, "date_picker");
							} catch (Exception e) {
								Common.SaveExceptionToLog(getActivity(), e,
										LOG_TAG);
								Common.getSimpleAlertDialog(
										getActivity(),
										getResources()
												.getString(R.string.error),
										e.getMessage()).show();
							}
						}
					});

			clearScheduledDateOut
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							scheduledDateOut.setText("");
						}
					});

			// Scheduled finish time, same pattern as the scheduled start time.
			scheduledTimeOutLabel
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								Calendar initialDate = Calendar
										.getInstance(Locale.US);
								if (!scheduledTimeOut.getText().equals(""))
									initialDate
											.setTimeInMillis(SQLiteUtils
													.toSQLiteCompatibleTimeFromString(
															scheduledTimeOut
																	.getText()
																	.toString(),
															mLocalTF));
								Common.TimePickerDialogFragment datePicker 
										= Common.TimePickerDialogFragment.newInstance(
							initialDate.get(Calendar.HOUR_OF_DAY),
							initialDate.get(Calendar.MINUTE));
								datePicker
										.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
											@Override
											public void onTimeSet(
													TimePicker view,
													int hourOfDay, int minute) {
												mDate.set(
														Calendar.HOUR_OF_DAY,
														hourOfDay);
												mDate.set(Calendar.MINUTE,
														minute);
												scheduledTimeOut
														.setText(mLocalTF
																.format(mDate
																		.getTime()));
											}
										});
								datePicker.show(ft, "time_picker");
							} catch (Exception e) {
								Common.SaveExceptionToLog(getActivity(), e,
										LOG_TAG);
								Common.getSimpleAlertDialog(
										getActivity(),
										getResources()
												.getString(R.string.error),
										e.getMessage()).show();
							}
						}
					});

			clearScheduledTimeOut
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							scheduledTimeOut.setText("");
						}
					});

			// Actual start date; the actual fields repeat the scheduled pattern with their own
			// text fields.
			actualDateInLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						Calendar initialDate = Calendar.getInstance(Locale.US);
						if (!actualDateIn.getText().equals(""))
							initialDate.setTimeInMillis(SQLiteUtils
									.toSQLiteCompatibleDateFromString(
											actualDateIn.getText().toString(),
											mLocalDF));
						Common.DatePickerDialogFragment datePicker
							= Common.DatePickerDialogFragment.newInstance(
									initialDate.get(Calendar.YEAR),
									initialDate.get(Calendar.MONTH),
									initialDate.get(Calendar.DAY_OF_MONTH));
						datePicker
								.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										mDate.set(year, monthOfYear, dayOfMonth);
										actualDateIn.setText(mLocalDF
												.format(mDate.getTime()));
									}
								});
						datePicker.show(ft, "date_picker");
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e,
								LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			clearActualDateIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actualDateIn.setText("");
				}
			});

			// Actual start time.
			actualTimeInLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						Calendar initialDate = Calendar.getInstance(Locale.US);
						if (!actualTimeIn.getText().equals(""))
							initialDate.setTimeInMillis(SQLiteUtils
									.toSQLiteCompatibleTimeFromString(
											actualTimeIn.getText().toString(),
											mLocalTF));
						Common.TimePickerDialogFragment datePicker 
									= Common.TimePickerDialogFragment.newInstance(
													initialDate.get(Calendar.HOUR_OF_DAY),
													initialDate.get(Calendar.MINUTE));
						datePicker
								.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										mDate.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										mDate.set(Calendar.MINUTE, minute);
										actualTimeIn.setText(mLocalTF
												.format(mDate.getTime()));
									}
								});
						datePicker.show(ft, "time_picker");
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e,
								LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			clearActualTimeIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actualTimeIn.setText("");
				}
			});

			// Actual finish date.
			actualDateOutLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						Calendar initialDate = Calendar.getInstance(Locale.US);
						if (!actualDateOut.getText().equals(""))
							initialDate
									.setTimeInMillis(SQLiteUtils
											.toSQLiteCompatibleDateFromString(
													actualDateOut.getText()
															.toString(),
													mLocalDF));
						Common.DatePickerDialogFragment datePicker 
								= Common.DatePickerDialogFragment.newInstance(
												initialDate.get(Calendar.YEAR),
												initialDate.get(Calendar.MONTH),
												initialDate.get(Calendar.DAY_OF_MONTH));

						datePicker
								.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										mDate.set(year, monthOfYear, dayOfMonth);
										actualDateOut.setText(mLocalDF
												.format(mDate.getTime()));
									}
								});

						datePicker.show(ft, "date_picker");
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e,
								LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			clearActualDateOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actualDateOut.setText("");
				}
			});

			// Actual finish time, the last of the eight picker labels.
			actualTimeOutLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						Calendar initialDate = Calendar.getInstance(Locale.US);
						if (!actualTimeOut.getText().equals(""))
							initialDate
									.setTimeInMillis(SQLiteUtils
											.toSQLiteCompatibleTimeFromString(
													actualTimeOut.getText()
															.toString(),
													mLocalTF));
						Common.TimePickerDialogFragment datePicker 
									= Common.TimePickerDialogFragment.newInstance(
														initialDate.get(Calendar.HOUR_OF_DAY),
														initialDate.get(Calendar.MINUTE));

						datePicker
								.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										mDate.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										mDate.set(Calendar.MINUTE, minute);
										actualTimeOut.setText(mLocalTF
												.format(mDate.getTime()));
									}
								});
						datePicker.show(ft, "time_picker");
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e,
								LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			// Clears the actual finish time; Save then fills midnight if the actual finish date is
			// still set.
			clearActualTimeOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actualTimeOut.setText("");
				}
			});

			// Any editable type other than Full makes the dialog read-only while keeping the
			// values visible.
			if (mWorkOrder != null
					&& mWorkOrder.getEditableType() != Common.EditableTypeEnum.Full) {
				// INVISIBLE keeps the Save button's space in the layout, while GONE removes Delete
				// entirely.
				btnOk.setVisibility(View.INVISIBLE);
				btnDelete.setVisibility(View.GONE);
				employee.setEnabled(false);
				employee.setFocusable(false);
				// Must run after the listeners are set, because setOnClickListener makes a view
				// clickable again.
				scheduledDateInLabel.setClickable(false);
				scheduledDateInLabel.setFocusable(false);
				scheduledTimeInLabel.setClickable(false);
				scheduledTimeInLabel.setFocusable(false);
				scheduledDateOutLabel.setClickable(false);
				scheduledDateOutLabel.setFocusable(false);
				scheduledTimeOutLabel.setClickable(false);
				scheduledTimeOutLabel.setFocusable(false);
				actualDateInLabel.setClickable(false);
				actualDateInLabel.setFocusable(false);
				actualTimeInLabel.setClickable(false);
				actualTimeInLabel.setFocusable(false);
				actualDateOutLabel.setClickable(false);
				actualDateOutLabel.setFocusable(false);
				actualTimeOutLabel.setClickable(false);
				actualTimeOutLabel.setFocusable(false);
				clearScheduledDateIn.setClickable(false);
				clearScheduledDateIn.setFocusable(false);
				clearScheduledTimeIn.setClickable(false);
				clearScheduledTimeIn.setFocusable(false);
				clearScheduledDateOut.setClickable(false);
				clearScheduledDateOut.setFocusable(false);
				clearScheduledTimeOut.setClickable(false);
				clearScheduledTimeOut.setFocusable(false);
				clearActualDateIn.setClickable(false);
				clearActualDateIn.setFocusable(false);
				clearActualTimeIn.setClickable(false);
				clearActualTimeIn.setFocusable(false);
				clearActualDateOut.setClickable(false);
				clearActualDateOut.setFocusable(false);
				clearActualTimeOut.setClickable(false);
				clearActualTimeOut.setFocusable(false);
			}

			// The inflated content is attached only when setup finished without an exception.
			dialog.setView(dialogContent);

		} catch (Exception e) {
			// Any setup failure, including a missing labor detail, is logged under LOG_TAG before
			// the fallback alert is built.
			Common.SaveExceptionToLog(getActivity(), e,
					LOG_TAG);
			return Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error), e.getMessage());
		}

		// Reached only on success; the fallback alert is returned from the catch block instead.
		return dialog;
	}
}
