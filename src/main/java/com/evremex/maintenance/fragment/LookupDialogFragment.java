/*
 * Shows a searchable pick list in an AlertDialog and reports what the user chose to a listener the
 * caller supplies. A caller creates it with a title, then sets the adapter, the multi-select and
 * clear options and the listeners before the dialog is built, because onCreateDialog reads those
 * fields. In single mode a tap checks one row, passes its item to OnSelectItemListener and closes
 * the dialog. In multi mode each tap toggles a row and passes every checked name, joined by "^",
 * to OnMultiSelectItemsListener, and the dialog stays open. Typing in the search box runs the
 * adapter's filter and then rebuilds the title.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class LookupDialogFragment extends DialogFragment {

    public static final String LOG_TAG = "com.evremex.maintenance.fragment.LookupDialogFragment";
    public static final String TAG = "lookup";

    /**
     * These options, the listeners and the adapter live only in fields set through the setters,
     * not in the arguments Bundle, so a fragment the framework recreates starts from these
     * defaults with no adapter.
     */
    private boolean mIsMulti = false;
    private boolean mAllowClear = false;
    private OnSelectItemListener mOnSelectItemListener;
    private OnMultiSelectItemsListener mOnMultiSelectItemsListener;
    /**
     * The wildcard accepts an adapter of any lookup item subtype, while the listeners only ever
     * see items as BaseLookupItem.
     */
    private LookupAdapter<? extends BaseLookupItem> mAdapter;

    /**
     * Stores only a string resource id under "title". The dialog then shows that text followed by
     * the formatted filter count.
     */
    public static LookupDialogFragment newInstance(int titleId) {

        LookupDialogFragment dialog = new LookupDialogFragment();

        Bundle args = new Bundle();
        args.putInt("title", titleId);
        dialog.setArguments(args);

        return dialog;

    }

    /**
     * Stores a literal title under "titleString". Because no "title" key is set, the id reads back
     * as -1 and this text is shown unchanged, with no counts.
     */
    public static LookupDialogFragment newInstance(String titleString) {

        LookupDialogFragment dialog = new LookupDialogFragment();

        Bundle args = new Bundle();
        args.putString("titleString", titleString);
        dialog.setArguments(args);

        return dialog;

    }

    public void setAdapter(LookupAdapter<? extends BaseLookupItem> Adapter) {
        mAdapter = Adapter;
    }

    public void setIsMultiSelect(boolean isMulti) {
        mIsMulti = isMulti;
    }

    public void setAllowClear(boolean allowClear) {
        mAllowClear = allowClear;
    }

    public void setOnSelectItemListener(OnSelectItemListener OnSelectItemListener) {
        mOnSelectItemListener = OnSelectItemListener;
    }

    public void setOnMultiSelectItemsListener(OnMultiSelectItemsListener OnMultiSelectItemsListener) {
        mOnMultiSelectItemsListener = OnMultiSelectItemsListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The theme wrapper styles both the builder and, through the inflater taken from it, the
        // inflated layout.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog alertDialog = new AlertDialog.Builder(ctw).create();

        try {

            //-- create inflater and inflate the layout
            LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the view is handed to the dialog later through
            // setView.
            View dialog = inflater.inflate(R.layout.filter_lookup_list, null);

            //-- get all dialog objects
            ListView lvListItems = (ListView) dialog.findViewById(R.id.lvLookup);
            // Without an adapter, control jumps to the catch, which shows an error alert. The
            // AlertDialog is still returned, but without the inflated view.
            if (mAdapter == null) {
                throw new Exception("No Lookup List to load.");
            }
            lvListItems.setAdapter(mAdapter);
            Button btnClearBtn = (Button) dialog.findViewById(R.id.clearBtn);

            //-- set up button visibility
            if (mIsMulti) {
                lvListItems.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                btnClearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAdapter.clearItems();
                        if (mOnMultiSelectItemsListener != null) {
                            mOnMultiSelectItemsListener.selectItems("");
                        }
                    }
                });
                btnClearBtn.setVisibility(View.VISIBLE);

            } else if (mAllowClear) {
                btnClearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null item tells the listener that the selection was cleared rather
                        // than that a row was picked.
                        if (mOnSelectItemListener != null)
                            mOnSelectItemListener.selectItem(null);

                        alertDialog.dismiss();

                    }
                });
                btnClearBtn.setVisibility(View.VISIBLE);

            } else {
                btnClearBtn.setVisibility(View.GONE);
            }

            //-- set up listener for selecting items in the list
            lvListItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @SuppressWarnings({"rawtypes", "unchecked"})
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The listener is called after every toggle with the full current set of
                    // checked names, not just the row that changed.
                    if (mIsMulti) {

                        //-- toggle checked state of the clicked item
                        mAdapter.toggleItem(position);

                        //-- update checkedNames string
                        ArrayList<String> checkedNames = mAdapter.getCheckedItems();

                        // Joins the names with "^" and no trailing separator. For example,
                        // ["Pump","Valve"] gives "Pump^Valve", and no checked rows give "".
                        String selectedNames = "";
                        for (int i = 0; i < checkedNames.size(); i++) {
                            if (i == 0) {
                                selectedNames = checkedNames.get(i);
                            } else {
                                selectedNames += "^" + checkedNames.get(i);
                            }
                        }

                        if (mOnMultiSelectItemsListener != null) {
                            //-- return selected names
                            mOnMultiSelectItemsListener.selectItems(selectedNames);
                        }

                    } else {

                        //-- clear other checked items, and make selected position checked
                        mAdapter.clearItems();
                        // Clearing every check before the toggle keeps single mode to one checked
                        // row.
                        mAdapter.toggleItem(position);

                        //-- get selected item, and return it to the listener
                        if (mOnSelectItemListener != null) {
                            mOnSelectItemListener.selectItem(mAdapter.getItem(position));
                        }

                        alertDialog.dismiss();
                    }

                }

            });

            Bundle args = getArguments();
            // -1 is the default meaning no resource title was passed, which selects the
            // plain-string title below.
            final int titleId = args.getInt("title", -1);
            final String titleString = args.getString("titleString");

            final TextView title = (TextView) dialog.findViewById(R.id.tvLookupTitle);
            final EditText etFilter = (EditText) dialog.findViewById(R.id.etSearch);
            etFilter.setText("");

            // Captured once, before any filter runs, so it keeps the starting total. The first
            // count in the title is read from the adapter again after each filter pass.
            final int itemCount = mAdapter.getCount();

            if (titleId != -1) {
                title.setText(getResources().getString(titleId) + " " + getResources().getString(R.string.filter_count, mAdapter.getCount(), itemCount));
            } else {
                title.setText(titleString);
            }

            etFilter.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Filter.filter works asynchronously, so the title is rebuilt in the
                    // completion callback, not here. The callback's count argument is not used;
                    // the adapter's count is read again instead.
                    mAdapter.getFilter().filter(s, new Filter.FilterListener() {

                        @Override
                        public void onFilterComplete(int count) {
                            if (titleId != -1) {
                                title.setText(getResources().getString(titleId) + " " + getResources().getString(R.string.filter_count, mAdapter.getCount(), itemCount));
                            } else {
                                title.setText(titleString);
                            }

                        }

                    });

                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });

            // Cancelling by an outside tap closes the dialog without calling either listener.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setView(dialog);

        } catch (Exception e) {
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

        return alertDialog;

    }

    /**
     * Single-mode callback. It receives the tapped item, or null from the clear button.
     */
    public interface OnSelectItemListener {
        void selectItem(BaseLookupItem selectedItem);
    }

    /**
     * Multi-mode callback. It receives the "^"-joined names of the checked rows, or "" after a
     * clear.
     */
    public interface OnMultiSelectItemsListener {
        void selectItems(String strSelectedItems);
    }

}
