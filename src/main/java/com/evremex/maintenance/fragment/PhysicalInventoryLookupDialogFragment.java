/*
 * Shows a searchable list of physical inventory records in a themed AlertDialog and hands the
 * tapped record to a listener before dismissing. onCreateDialog inflates the lookup layout, binds
 * the adapter and hides the clear button. Tapping a row resets the adapter's selection to that
 * row. Typing in the search box runs the adapter's filter and then refreshes the title counts. If
 * setup throws, a separate alert shows the message and the dialog is still returned, without its
 * view.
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
import com.evremex.maintenance.adapter.PhysicalInventoryLookupAdapter;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

/**
 * Single-choice lookup dialog over a caller-supplied adapter. setAdapter must be called before the
 * dialog is created; the list and preselected codes also go in the arguments, so a recreated
 * dialog builds its adapter again from them. The listener lives only in a field.
 */
public class PhysicalInventoryLookupDialogFragment extends DialogFragment {
    public static final String LOG_TAG = PhysicalInventoryLookupDialogFragment.class.getName();
    public static final String TAG = "physical_inventory_lookup";

    /**
     * Either injected through setAdapter or rebuilt from the arguments; the click and filter
     * callbacks read this field.
     */
    private PhysicalInventoryLookupAdapter mAdapter;
    private OnSelectItemListener mOnSelectItemListener;

    /**
     * Stores the records under "list" and the preselected strings under "preselected";
     * onCreateDialog reads them only when no adapter was injected.
     */
    public static PhysicalInventoryLookupDialogFragment newInstance(ArrayList<PhysicalInventory> list, ArrayList<String> preselected) {
        PhysicalInventoryLookupDialogFragment frag = new PhysicalInventoryLookupDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("list", list);
        args.putStringArrayList("preselected", preselected);
        frag.setArguments(args);
        return frag;
    }

    public void setAdapter(PhysicalInventoryLookupAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnSelectItemListener(OnSelectItemListener listener) {
        mOnSelectItemListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The same themed context feeds both the builder and the inflater, so the inflated views
        // pick up the dialog theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog dialog = new AlertDialog.Builder(ctw).create();

        try {
            LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.filter_lookup_list, null);
            ListView lvLookup = (ListView) view.findViewById(R.id.lvLookup);
            // An injected adapter takes precedence, and the arguments are ignored whenever one is
            // present.
            if(mAdapter == null && getArguments() != null) {
                mAdapter = new PhysicalInventoryLookupAdapter(getActivity().getApplicationContext(), getArguments().<PhysicalInventory>getParcelableArrayList("list"));
                mAdapter.setPreselected(getArguments().getStringArrayList("preselected"));
            }
            // The message text becomes the body of the alert shown in the catch block.
            if(mAdapter == null) {
                throw new Exception("No Lookup List to load.");
            }
            lvLookup.setAdapter(mAdapter);

            Button clearBtn = (Button) view.findViewById(R.id.clearBtn);
            clearBtn.setVisibility(View.GONE);

            lvLookup.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clearing first keeps the selection single-choice, so only the tapped row
                    // stays toggled on.
                    mAdapter.clearItems();
                    mAdapter.toggleItem(position);
                    if(mOnSelectItemListener != null) {
                        mOnSelectItemListener.selectItem(mAdapter.getItem(position));
                    }
                    dialog.dismiss();
                }
            });

            final TextView title = (TextView) view.findViewById(R.id.tvLookupTitle);
            EditText editText = (EditText) view.findViewById(R.id.etSearch);
            editText.setText("");

            // Captured before any filtering, so it stays the starting total while getCount later
            // reflects the filtered contents; at creation both title arguments are equal.
            final int itemCount = mAdapter.getCount();

            title.setText(getResources().getString(R.string.physical_inventory_title, mAdapter.getCount(), itemCount));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filtering completes asynchronously, so the title is refreshed in
                    // onFilterComplete, once the adapter's count has changed, rather than straight
                    // after this call.
                    mAdapter.getFilter().filter(s, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            title.setText(getResources().getString(R.string.physical_inventory_title, mAdapter.getCount(), itemCount));
                        }
                    });
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Cancelling by an outside tap dismisses the dialog without calling the listener.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setView(view);
        }
        catch(Exception e) {
            // Shown as its own dialog on the activity; the lookup dialog is returned anyway,
            // without the inflated view.
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
        return dialog;
    }

    /**
     * Receives the adapter's item at the tapped position, called just before the dialog dismisses
     * itself.
     */
    public interface OnSelectItemListener {
        void selectItem(PhysicalInventory item);
    }
}
