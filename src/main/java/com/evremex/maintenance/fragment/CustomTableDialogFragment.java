/*
 * Builds a dialog that fetches one custom table of a work order from a web service, shows each
 * column as a captioned input row, and posts the edited values back. onCreateDialog reads the
 * table name, caption and write-access flag that newInstance stored in the arguments, inflates the
 * layout and starts GetCustomTableData. When that background fetch succeeds, it calls
 * BuildLayoutAndBindData, which adds one row per column to parentTable and tags each input with
 * its column name. Save starts PostCustomTableData, which finds each input again by that tag,
 * validates it, writes the value back into the shared mCustomTableData objects and sends them. The
 * date picker listener and both tasks share myCalendar, serverDateFormat and mCurrentDatePicker
 * through fields.
 */
package com.evremex.maintenance.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderCustomTableColumnData;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderCustomTableDataFetchWS;
import com.evremex.maintenance.webservice.WorkOrderCustomTableDataPostWS;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the custom data in a form to view/edit.
 */

public class CustomTableDialogFragment extends BaseDialogFragment {

    public static final String LOG_TAG = "CustomTableDialogFragment";

    //region Fields
    private static final String ARGS_TABLENAME = "TableName";
    /**
     * Bundle keys used by both newInstance and onCreateDialog. If only one side is renamed, the
     * read falls back to its default: an empty string for the texts and false for the access flag.
     */
    private static final String ARGS_TABLECAPTION = "TableCaption";
    private static final String ARGS_READWRITEACCES = "ReadWriteAccess";

    /**
     * Names the table for both the fetch and the post service; it is copied from the arguments in
     * onCreateDialog.
     */
    private String mTableName;
    private String mTableCaption;
    /**
     * When false, every input is disabled, Save is hidden, the date clear buttons are removed and
     * no date picker opens. It defaults to false when the argument is absent.
     */
    private boolean mReadWriteAccess;
    /**
     * The work order code as text, passed unchanged to both the fetch and the post service.
     */
    private String mWOCode;

    /**
     * Seeds every date picker with the last date chosen in this dialog, starting at the current
     * time. The listener overwrites year, month and day on each pick, so the next picker opens on
     * that day whichever field it is for.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Container that every column row is added to. It is also the root that findViewWithTag
     * searches when a date is picked and when saving.
     */
    private LinearLayout parentTable;
    /**
     * The server's date-time text pattern. It parses fetched DATE values, builds picked dates and
     * formats dates again before posting.
     */
    private SimpleDateFormat serverDateFormat;
    /**
     * Column name of the DATE row whose caption was tapped last. The single shared date listener
     * writes into the view that carries this tag.
     */
    private String mCurrentDatePicker;

    /**
     * Columns from the fetch, in display order. The post task mutates these same objects with the
     * edited values and sends them.
     */
    private ArrayList<WorkOrderCustomTableColumnData> mCustomTableData;

    /**
     * Kept as a field so BuildLayoutAndBindData can show or hide it once the access flag and data
     * are known.
     */
    private Button btnSave;
    //endregion

    public static CustomTableDialogFragment newInstance(String tableName, String tableCaption, boolean readWriteAccess) {

        // Passes the values through the arguments Bundle so they come back with the fragment.
        // onCreateDialog reads them with the same keys.
        CustomTableDialogFragment fragment = new CustomTableDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_TABLENAME, tableName);
        bundle.putString(ARGS_TABLECAPTION, tableCaption);
        bundle.putBoolean(ARGS_READWRITEACCES, readWriteAccess);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // One themed context both builds the dialog and inflates its layout, so the inflated views
        // pick up the dialog style.
        ContextThemeWrapper evremexTheme = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog ad = new AlertDialog.Builder(evremexTheme).create();
        // Taps outside the dialog don't close it, so a stray touch can't throw away edits.
        ad.setCanceledOnTouchOutside(false);

        try {
            Bundle arguments = getArguments();
            // Without arguments, the three fields keep their Java defaults: null name and caption,
            // and false access.
            if (arguments != null) {
                mTableName = arguments.getString(ARGS_TABLENAME, "");
                mTableCaption = arguments.getString(ARGS_TABLECAPTION, "");
                mReadWriteAccess = arguments.getBoolean(ARGS_READWRITEACCES, false);
            }

            // mWorkOrder is inherited from the base class. Its code is turned into text once,
            // here, before the fetch task reads mWOCode on its background thread.
            mWOCode = String.valueOf(mWorkOrder.getWorkOrderCode());

            final LayoutInflater inflater = (LayoutInflater) evremexTheme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.custom_table_layout, null);

            // The US locale keeps the AM/PM markers and digits the same on every device locale, so
            // server text parses identically everywhere.
            serverDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);

            parentTable = (LinearLayout) layout.findViewById(R.id.table_custom_columns);

            btnSave = (Button) layout.findViewById(R.id.btnSave);
            Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);

            TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);

            //Set Title
            tvTitle.setText(mTableCaption);

            //call get data webservice to fillCustomFiledsData
            GetCustomTableData getCustomTableData = new GetCustomTableData();
            // Starts before the layout is set on the dialog. Rows are added only later, in
            // onPostExecute, so the table stays empty behind a progress dialog until the fetch
            // returns.
            getCustomTableData.execute();

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation and posting both happen inside PostCustomTableData, and the
                    // dialog stays open afterwards whatever the result.
                    ValidateAndSaveData();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog. When the work order's id is 0, it also removes
                    // whatever fragment occupies R.id.fragment_main in the activity; with no such
                    // fragment, an empty transaction is committed.
                    ad.dismiss();
                    if (mWorkOrder.getId() == 0) {
                        //Remove the main fragment
                        FragmentManager fm = getActivity().getFragmentManager();
                        Fragment mainFragment = fm.findFragmentById(R.id.fragment_main);

                        FragmentTransaction transaction = fm.beginTransaction();

                        if (mainFragment != null) {
                            transaction.remove(mainFragment);
                        }
                        transaction.commit();
                    }
                }
            });

            // Set inside the try block. If any step above throws, an error alert is shown and the
            // dialog is returned without this layout.
            ad.setView(layout);
        } catch (Exception ex) {
            Common.getSimpleAlertDialog(getActivity(), this.getResources().getString(R.string.error), ex.toString()).show();
        }

        return ad;
    }

    //region Layout Building
    @TargetApi(Build.VERSION_CODES.M)
    private void BuildLayoutAndBindData() {

        // Runs only after a successful fetch and walks mCustomTableData in order, so the rows in
        // parentTable follow list order. Each non-heading row is an inflated layout whose first
        // child is a LinearLayout holding the caption at index 0 and the control at index 1, plus
        // the clear button at index 2 for DATE. The control is tagged with the column name, which
        // is how saving and the date listener find it again. Two columns with the same name would
        // both resolve to the first tagged view.
        LinearLayout llItemsHolder = null;
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // INVISIBLE hides the button but keeps the space it takes in the layout.
        if (!mReadWriteAccess) {
            btnSave.setVisibility(View.INVISIBLE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
        }

        //bind the data and layout to view
        for (final WorkOrderCustomTableColumnData columnData : mCustomTableData) {
            // Heading rows show only a caption and get no tagged control, which is also why
            // PostCustomTableData skips them.
            if (columnData.getDisplayType().equalsIgnoreCase("heading")) {
                //if heading find the layout of title
                llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_tablerow_heading, null);
                TextView textView = (TextView) llItemsHolder.getChildAt(0);
                textView.setText(columnData.getColumnCaption());
            } else {

                //if not heading find the layout based on the ColumnType and bind the data with the control
                llItemsHolder = new LinearLayout(getActivity());

                InputFilter[] filters = new InputFilter[1];
                // Caps typed length at the column length. It is applied to TEXT, INT, NUM and
                // MONEY fields but not to dates or lists.
                filters[0] = new InputFilter.LengthFilter(columnData.getColumnLength());

                switch (columnData.getColumnType()) {
                    case "TEXT":
                        //Bind Data to Text Units
                        llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_linear_text, null);
                        LinearLayout rowTextLayout = (LinearLayout) llItemsHolder.getChildAt(0);
                        TextView tvTextCaption = (TextView) rowTextLayout.getChildAt(0);
                        tvTextCaption.setText(columnData.getColumnCaption());
                        EditText editTextTextField = (EditText) rowTextLayout.getChildAt(1);
                        editTextTextField.setTag(columnData.getColumnName());

                        // A mandatory column gets the cell_required background on its whole row.
                        if (columnData.getColumnIsMandatory()) {
                            rowTextLayout.setBackground(getResources().getDrawable(R.drawable.cell_required));
                        }

                        // A read-only column and missing write access each disable the field. The
                        // value is still displayed and is still read back and posted on save.
                        if (columnData.getIsReadOnly()) {
                            editTextTextField.setEnabled(false);
                        }
                        //without write access disable the control
                        if (!mReadWriteAccess) {
                            editTextTextField.setEnabled(false);
                        }

                        // Filters are set before setText, so a stored value longer than the limit
                        // is also cut to the limit when shown.
                        editTextTextField.setFilters(filters);
                        editTextTextField.setText(columnData.getColumnValue());

                        break;
                    case "INT":
                        //Bind Data to Numeric Units in which only Integers are there no floating points
                        llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_linear_num, null);
                        LinearLayout rowNumLayout = (LinearLayout) llItemsHolder.getChildAt(0);
                        TextView tvNumCaption = (TextView) rowNumLayout.getChildAt(0);
                        tvNumCaption.setText(columnData.getColumnCaption());
                        EditText editTextNumField = (EditText) rowNumLayout.getChildAt(1);
                        editTextNumField.setTag(columnData.getColumnName());

                        if (columnData.getColumnIsMandatory()) {
                            rowNumLayout.setBackground(getResources().getDrawable(R.drawable.cell_required));
                        }

                        if (columnData.getIsReadOnly()) {
                            editTextNumField.setEnabled(false);
                        }
                        //without write access disable the control
                        if (!mReadWriteAccess) {
                            editTextNumField.setEnabled(false);
                        }

                        editTextNumField.setFilters(filters);
                        editTextNumField.setText(columnData.getColumnValue());

                        break;
                    case "NUM":
                        //NUM uses the money layout
                        llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_linear_money, null);
                        LinearLayout rowMoneyLayout1 = (LinearLayout) llItemsHolder.getChildAt(0);
                        TextView tvMoneyCaption1 = (TextView) rowMoneyLayout1.getChildAt(0);
                        tvMoneyCaption1.setText(columnData.getColumnCaption());
                        EditText editTextMoneyField1 = (EditText) rowMoneyLayout1.getChildAt(1);
                        editTextMoneyField1.setTag(columnData.getColumnName());

                        if (columnData.getColumnIsMandatory()) {
                            rowMoneyLayout1.setBackground(getResources().getDrawable(R.drawable.cell_required));
                        }

                        if (columnData.getIsReadOnly()) {
                            editTextMoneyField1.setEnabled(false);
                        }
                        //without write access disable the control
                        if (!mReadWriteAccess) {
                            editTextMoneyField1.setEnabled(false);
                        }

                        editTextMoneyField1.setFilters(filters);
                        editTextMoneyField1.setText(columnData.getColumnValue());

                        break;
                    case "MONEY":
                        //Bind Data to Money Units
                        llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_linear_money, null);
                        LinearLayout rowMoneyLayout = (LinearLayout) llItemsHolder.getChildAt(0);
                        TextView tvMoneyCaption = (TextView) rowMoneyLayout.getChildAt(0);
                        tvMoneyCaption.setText(columnData.getColumnCaption());
                        EditText editTextMoneyField = (EditText) rowMoneyLayout.getChildAt(1);
                        editTextMoneyField.setTag(columnData.getColumnName());

                        if (columnData.getColumnIsMandatory()) {
                            rowMoneyLayout.setBackground(getResources().getDrawable(R.drawable.cell_required));
                        }

                        if (columnData.getIsReadOnly()) {
                            editTextMoneyField.setEnabled(false);
                        }
                        //without write access disable the control
                        if (!mReadWriteAccess) {
                            editTextMoneyField.setEnabled(false);
                        }

                        editTextMoneyField.setFilters(filters);
                        editTextMoneyField.setText(columnData.getColumnValue());

                        break;
                    case "DATE":
                        //Bind Data to DateTime Units
                        llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_linear_date, null);
                        LinearLayout rowDateLayout = (LinearLayout) llItemsHolder.getChildAt(0);
                        TextView tvDateCaption = (TextView) rowDateLayout.getChildAt(0);
                        tvDateCaption.setText(columnData.getColumnCaption());
                        // Shows the date in the device's short format, not the server pattern.
                        // Saving parses it back with the same short format.
                        final EditText tvDate = (EditText) rowDateLayout.getChildAt(1);
                        tvDate.setTag(columnData.getColumnName());
                        TextView tvClearDate = (TextView) rowDateLayout.getChildAt(2);

                        if (columnData.getColumnIsMandatory()) {
                            rowDateLayout.setBackground(getResources().getDrawable(R.drawable.cell_required));
                        }

                        //read only or without write access: no date picker and no clear button
                        if (!columnData.getIsReadOnly() && mReadWriteAccess) {
                            // Captured per row so the shared listener knows which field to fill.
                            // The picker opens from a tap on the caption, not on the field itself.
                            final String currentTag = columnData.getColumnName();
                            tvDateCaption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mCurrentDatePicker = currentTag;
                                    new DatePickerDialog(getActivity(),
                                            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar, myDateListener, myCalendar
                                            .get(Calendar.YEAR),
                                            myCalendar.get(Calendar.MONTH),
                                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                }
                            });
                        } else {
                            // Without the clear button and caption listener, a read-only date
                            // can't be changed from this dialog.
                            tvClearDate.setVisibility(View.GONE);
                        }

                        // Clearing leaves an empty string. On save, that is sent as an empty value
                        // unless the column is mandatory, which blocks the post.
                        tvClearDate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tvDate.setText("");
                            }
                        });

                        // Null or empty values leave the field blank. A value that doesn't match
                        // serverDateFormat is only logged, which also leaves the field blank.
                        if (columnData.getColumnValue() != null && !columnData.getColumnValue().equals("")) {
                            try {
                                Date date = serverDateFormat.parse(columnData.getColumnValue());
                                // Server text such as "03/05/<year> 12:00:00 AM" parses to that
                                // day and is shown in the device's SHORT date style.
                                tvDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(date));

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    case "LIST":
                        //Bind Data to List and List count will be according to data
                        llItemsHolder = (LinearLayout) inflater.inflate(R.layout.custom_linear_list, null);
                        LinearLayout rowListLayout = (LinearLayout) llItemsHolder.getChildAt(0);
                        TextView tvListCaption = (TextView) rowListLayout.getChildAt(0);
                        tvListCaption.setText(columnData.getColumnCaption());
                        Spinner spinnerListField = (Spinner) rowListLayout.getChildAt(1);
                        spinnerListField.setTag(columnData.getColumnName());
                        // The dropdown background is set for every list, even a disabled one.
                        spinnerListField.setBackgroundResource(R.drawable.dropdown_default);
                        if (columnData.getColumnIsMandatory()) {
                            rowListLayout.setBackground(getResources().getDrawable(R.drawable.cell_required));
                        }

                        if (columnData.getIsReadOnly()) {
                            spinnerListField.setEnabled(false);
                        }
                        //without write access disable the control
                        if (!mReadWriteAccess) {
                            spinnerListField.setEnabled(false);
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_item);
                        adapter.setDropDownViewResource(R.layout.dropdown_item);
                        spinnerListField.setAdapter(adapter);

                        //add the data for spinner coming from server
                        String[] listOptions = columnData.getListOptions().split("\\^");

                        if (listOptions != null) {
                            for (int i = 0; i < listOptions.length; i++) {
                                adapter.add(listOptions[i]);
                            }
                        }

                        //Setting the saved value of spinner
                        int position = adapter.getPosition(columnData.getColumnValue());
                        spinnerListField.setSelection(position);
                        break;
                }
            }
            // Rows are appended in list order. For a heading, the appended row is the inflated
            // heading layout.
            parentTable.addView(llItemsHolder);
        }
    }

    /**
     * The whole check-and-send runs in the background task. Nothing is validated here on the UI
     * thread.
     */
    private void ValidateAndSaveData() {
        //validate and Post
        PostCustomTableData postCustomTableData = new PostCustomTableData();
        postCustomTableData.execute();
    }

    //Date Picker declaration and Implementation
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view,
                              int year, int monthOfYear, int dayOfMonth) {

            // monthOfYear is 0-based, as in Calendar, so it is stored as-is here and incremented
            // for the text below.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            TextView childcontrol;
            try {
                // Finds the field tagged with the column name recorded when its caption was
                // tapped.
                childcontrol = (TextView) parentTable.findViewWithTag(mCurrentDatePicker);

                // Builds server-pattern text at midnight and parses it, so the picked date is
                // displayed through the same SHORT format used when loading. For example,
                // monthOfYear 2 and dayOfMonth 5 give "3/5/<year> 12:00:00 AM", which is March 5.
                String strDate = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year + " 12:00:00 AM";
                Date date = serverDateFormat.parse(strDate);

                childcontrol.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(date));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };
    //endregion

    //region Web Service Calls
    private class GetCustomTableData extends AsyncTask<Void, String, String> {

        private WorkOrderCustomTableDataFetchWS mCustomDataWS;
        /**
         * Built when the task object is created in onCreateDialog, using the activity that is
         * current at that moment.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute.
            progressDialog.setMessage(CustomTableDialogFragment.this.getString(R.string.fetching_data));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            String errorMessage = "";

            try {
                // Blocking network call, which is why it runs off the UI thread. Afterwards the
                // service object holds the error code and the parsed rows.
                mCustomDataWS = new WorkOrderCustomTableDataFetchWS(getActivity(), mWOCode, mTableName);
                mCustomDataWS.sendWebServiceQuery();

                // Ok stores the rows in the shared field. Login and application errors become
                // exceptions whose message is returned. Any other code returns an empty message
                // and leaves mCustomTableData as it was.
                if (mCustomDataWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
                    //get the custom table data
                    mCustomTableData = mCustomDataWS.getCustomTableData();

                } else if (mCustomDataWS.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
                    throw new Exception("Invalid Login");
                } else if (mCustomDataWS.getErrorCode() == Common.ResponseErrorCodeEnum.ApplicationError.index()) {
                    throw new Exception(mCustomDataWS.getErrorMessage());
                }
            } catch (Exception ex) {
                // Every failure, network errors included, is reduced to its message so
                // onPostExecute can show it on the UI thread.
                errorMessage = ex.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {

            // The progress dialog is dismissed first so an error alert or the built rows aren't
            // covered by it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty string means success, and only then are the rows built from
                // mCustomTableData.
                if (!errorMessage.equals("")) {
                    Common.getSimpleAlertDialog(getActivity(), CustomTableDialogFragment.this.getResources().getString(R.string.error), errorMessage).show();
                } else {
                    //update this to UI
                    BuildLayoutAndBindData();
                }
            } catch (Exception ex) {
                // Exceptions thrown while building rows, such as a layout cast failing, are shown
                // as an alert instead of ending the activity.
                Common.getSimpleAlertDialog(getActivity(), CustomTableDialogFragment.this.getResources().getString(R.string.error), ex.toString()).show();
            }
        }
    }

    private class PostCustomTableData extends AsyncTask<Void, String, String> {

        /**
         * Non-heading columns in table order, each already holding its new value. This list is
         * what gets posted.
         */
        private ArrayList<WorkOrderCustomTableColumnData> updatedData;
        private WorkOrderCustomTableDataPostWS mCustomDataPostWS;
        /**
         * Captions of mandatory fields left empty; invalidData below collects captions of fields
         * whose text failed its type check. Both feed one combined message.
         */
        private ArrayList<String> requiredData = new ArrayList<>();
        private ArrayList<String> invalidData = new ArrayList<>();
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            // Shown without text at first; onProgressUpdate sets the message once validation has
            // passed.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            String errorMessage = "";

            try {

                // Rebuilt on each run, and a new task is created for every Save, so a repeated
                // save never posts a column twice.
                updatedData = new ArrayList<>();

                if (!mCustomTableData.isEmpty()) {
                    for (WorkOrderCustomTableColumnData columnData : mCustomTableData) {

                        // Headings have no tagged control to read and are left out of the posted
                        // list.
                        if (columnData.getDisplayType().equalsIgnoreCase("heading")) {
                            continue;
                        }

                        String chileControlValue;
                        switch (columnData.getColumnType()) {
                            case "LIST":
                                //get the value of spinner
                                Spinner spinnerListField = (Spinner) parentTable.findViewWithTag(columnData.getColumnName());

                                //add to request pojo
                                String selectedItem = (String) spinnerListField.getSelectedItem();

                                // Written into the shared column object before the mandatory
                                // check, so the object keeps the selection even when this save is
                                // rejected.
                                columnData.setColumnValue(selectedItem);

                                //checking for column as mandatory
                                if (columnData.getColumnIsMandatory()) {
                                    if (selectedItem.equals("")) {
                                        requiredData.add(columnData.getColumnCaption());
                                    }
                                }

                                break;
                            default:
                                // Every other type (TEXT, INT, NUM, MONEY, DATE) is read back as
                                // an EditText by its tag.
                                EditText editTextField = (EditText) parentTable.findViewWithTag(columnData.getColumnName());
                                chileControlValue = String.valueOf(editTextField.getText());
                                // An empty mandatory field is reported only as required. The type
                                // checks run in the else branch, where each type case lets an
                                // empty optional value pass.
                                if (columnData.getColumnIsMandatory() && chileControlValue.equals("")) {
                                    requiredData.add(columnData.getColumnCaption());
                                } else {
                                    switch (columnData.getColumnType()) {
                                        case "DATE":
                                            try {
                                                if (!chileControlValue.equals("")) {
                                                    // Reverses the display conversion: short
                                                    // device-format text is parsed and reformatted in
                                                    // the server pattern, at midnight for picked dates.
                                                    // Text that won't parse is reported as invalid and
                                                    // is kept raw in the value.
                                                    Date date = DateFormat.getDateInstance(DateFormat.SHORT).parse(chileControlValue);
                                                    String dateString = serverDateFormat.format(date);
                                                    chileControlValue = dateString;

                                                }
                                            } catch (Exception ex) {
                                                invalidData.add(columnData.getColumnCaption());
                                            }
                                            break;
                                        case "INT":
                                            try {
                                                if (!chileControlValue.equals("")) {
                                                    // Only checks that the text fits an int, so "12.5"
                                                    // and "3000000000" are rejected. The text itself,
                                                    // not a parsed number, is what gets stored.
                                                    Integer.parseInt(chileControlValue);
                                                }
                                            } catch (Exception ex) {
                                                invalidData.add(columnData.getColumnCaption());
                                            }
                                            break;
                                        case "NUM":
                                        case "MONEY":
                                            try {
                                                if (!chileControlValue.equals("")) {
                                                    // Parsing only checks the value. The text as typed,
                                                    // not the Double, is what is written into the
                                                    // column.
                                                    Double doubleValue = Double.parseDouble(chileControlValue);
                                                    //Find the digits after decimal and compare with number scale
                                                    int after = BigDecimal.valueOf(doubleValue).stripTrailingZeros().scale();
                                                    // Rejects the value when it has more decimal digits
                                                    // than the column's number scale, or lies outside
                                                    // ±9.22337203685477E14. The digits are counted on
                                                    // the parsed value without trailing zeros: "12.345"
                                                    // has 3 and fails a scale of 2, while "12", "12.0"
                                                    // and "10000000" have none.
                                                    if (after > columnData.getNumberScale() || doubleValue < -9.22337203685477E14 || doubleValue > 9.22337203685477E14) {
                                                        throw new Exception("Invalid Value");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                invalidData.add(columnData.getColumnCaption());
                                            }
                                            break;
                                        case "TEXT":
                                            // Checked only for non-empty TEXT columns whose
                                            // display type is Email. The pattern needs at least
                                            // one character before an @, then a dotted domain,
                                            // optionally inside square brackets.
                                            if (!chileControlValue.equals("")
                                                    && columnData.getDisplayType().equalsIgnoreCase("Email")
                                                    && !chileControlValue.matches("^.+\\@(\\[?)[a-zA-Z0-9\\-\\.]+\\.([A-Za-z][a-zA-Z0-9\\-]{0,61}[A-Za-z]{1})(\\]?)$")) {
                                                invalidData.add(columnData.getColumnCaption());
                                            }
                                            break;
                                    }
                                }
                                // Set whether or not the value passed, so a rejected save still
                                // leaves the edited text in the shared objects. The next save
                                // reads every control again anyway.
                                columnData.setColumnValue(chileControlValue);
                                break;
                        }
                        // Added even when invalid, but any entry in requiredData or invalidData
                        // stops the post below.
                        updatedData.add(columnData);
                    }
                }

                // Any required or invalid entry stops the post, and the text built here becomes
                // the error message shown by onPostExecute.
                if (!requiredData.isEmpty() || !invalidData.isEmpty()) {

                    String message = "";

                    // For example, with "Name" missing and "Cost" invalid, the message is the
                    // mandatory_fields text, "- Name", a blank line, the provide_valid_data text,
                    // then "- Cost", each on its own line.
                    if (!requiredData.isEmpty()) {
                        message += String.format("%s\n", getString(R.string.mandatory_fields));

                        for (String requiredField : requiredData) {
                            message += String.format("- %s\n", requiredField);
                        }
                    }

                    if (!invalidData.isEmpty()) {

                        if (!message.equals("")) {
                            message += "\n";
                        }

                        message += String.format("%s\n", getString(R.string.provide_valid_data));

                        for (String invalidField : invalidData) {
                            message += String.format("- %s\n", invalidField);
                        }
                    }
                    throw new Exception(message);
                }

                // Reached only when every field passed validation. The message is shown from
                // onProgressUpdate, on the UI thread.
                publishProgress(getString(R.string.posting_data));

                // Sends the whole updated list with the work order code and table name. The
                // service reports the result through its error code.
                mCustomDataPostWS = new WorkOrderCustomTableDataPostWS(getActivity(), mWOCode, mTableName, updatedData);
                mCustomDataPostWS.sendWebServiceQuery();

                // Only login and application errors become messages. Any other non-Ok code leaves
                // the message empty and is reported as success.
                if (mCustomDataPostWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
                    if (mCustomDataPostWS.getErrorCode() == Common.ResponseErrorCodeEnum.LoginError.index()) {
                        throw new Exception("Invalid Login");
                    } else if (mCustomDataPostWS.getErrorCode() == Common.ResponseErrorCodeEnum.ApplicationError.index()) {
                        throw new Exception(mCustomDataPostWS.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread with the single text published after validation.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(String errorMessage) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty message means validation passed and the post returned no mapped error.
                // The dialog stays open in both cases.
                if (!errorMessage.equals("")) {
                    Common.getSimpleAlertDialog(getActivity(), CustomTableDialogFragment.this.getResources().getString(R.string.error), errorMessage).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.data_posted), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }

        }
    }
    //endregion
}
