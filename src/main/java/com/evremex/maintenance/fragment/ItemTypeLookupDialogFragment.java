/*
 * Dialog for picking one item type from an adapter the caller supplies with setAdapter before it
 * is shown. Typing in the search field filters the adapter and rewrites the title with the shown
 * count and the total. Tapping a row clears earlier marks, marks that row, reports its item to the
 * listener and dismisses; the Clear button clears marks and reports null. When no adapter was set,
 * the error is logged and a plain alert dialog is returned instead. The adapter and listener are
 * plain fields, not arguments, so the caller sets both before showing.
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
import com.evremex.maintenance.adapter.WorkOrderItemTypeAdapter;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.utilities.Common;

public class ItemTypeLookupDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "com.evremex.maintenance.ItemTypeLookupDialogFragment" ;
    public static final String TAG = "item_type_lookup";
    /**
     * Nothing in this class sets it to true, so the Clear button always dismisses the dialog.
     */
    private boolean mIsMulti = false;

    /**
     * Global Variables
     */
    private WorkOrderItemTypeAdapter mAdapter;
    private OnSelectItemTypeDialogFragmentListener mOnSelectItemTypeDialogFragmentListener;

    /**
     * Static Methods
     */
    public static ItemTypeLookupDialogFragment newInstance() {
        return new ItemTypeLookupDialogFragment();
    }

    public void setAdapter(WorkOrderItemTypeAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnSelecItemTypeDialogFragmentListener(OnSelectItemTypeDialogFragmentListener listener) {
        mOnSelectItemTypeDialogFragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The themed context gives both the dialog and the inflated layout the dialog style.
        final ContextThemeWrapper context_theme = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog ad = new AlertDialog.Builder(context_theme).create();

        try {
            LayoutInflater inflater = (LayoutInflater)context_theme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.filter_lookup_list, null);

            final ListView lv = (ListView) layout.findViewById(R.id.lvLookup);

            if (mAdapter == null) {
                // Thrown so the catch block returns an error dialog in place of an empty list.
                throw new Exception("No Lookup List to load.");
            }

            lv.setAdapter(mAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clearing before toggling leaves only the tapped row marked.
                    mAdapter.clearItems();
                    mAdapter.toggleItem(position);
                    mOnSelectItemTypeDialogFragmentListener.selectItemType(mAdapter.getItem(position));
                    ad.dismiss();
                }
            });

            final TextView title = (TextView)layout.findViewById(R.id.tvLookupTitle);

            final EditText etSearch = (EditText) layout.findViewById(R.id.etSearch);
            etSearch.setText("");

            // Taken once before any filtering, so the title's second number stays the unfiltered
            // total.
            final int itemTypeCount = mAdapter.getCount();

            // The shown and total counts start equal; with 40 item types both are 40.
            title.setText(getResources().getString(R.string.item_type) + " " + getResources().getString(R.string.filter_count, itemTypeCount,itemTypeCount));

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filtering runs asynchronously, so the title is updated in the completion
                    // callback, once getCount reflects the filtered list, for example 3 of 40.
                    mAdapter.getFilter().filter(s, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            title.setText(getResources().getString(R.string.item_type) + " " + getResources().getString(R.string.filter_count, mAdapter.getCount(), itemTypeCount));
                        }
                    });
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            final Button clearBtn = (Button)layout.findViewById(R.id.clearBtn);

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.clearItems();
                    // Null tells the listener that the selection was cleared.
                    mOnSelectItemTypeDialogFragmentListener.selectItemType(null);

                    if (!mIsMulti) {
                        ad.dismiss();
                    }
                }
            });

            // Touching outside cancels the dialog without calling the listener.
            ad.setCanceledOnTouchOutside(true);
            ad.setView(layout);
        }
        catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            // Returns a dialog even on failure, because onCreateDialog must return one.
            return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
        }

        return ad;
    }

    /**
     * Receives the chosen item type, or null when the Clear button is used.
     */
    public interface OnSelectItemTypeDialogFragmentListener {
        void selectItemType(ItemType itemType);
    }
}
