/*
 * Shows all physical inventory records in a list, loaded from the content provider through a
 * CursorLoader, and opens the tapped record in a detail fragment. onActivityCreated wires the add
 * button to a selection dialog, attaches an empty cursor adapter and starts the loader. The loader
 * callbacks then swap rows into that adapter. Tapping a row toggles the adapter's selected id, and
 * that selection decides whether the detail fragment tagged "physicalinventory_main" is created,
 * removed or pointed at another record. updateListView re-queries the list, and setSelectedItemId
 * changes the highlight only.
 */
package com.evremex.maintenance.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.PhysicalInventoryCursorAdapter;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

public class PhysicalInventoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    //-- Fields ------------------------------------------------------------------------------
    public static final String TAG = "physical_inventory_list";
    /**
     * Identifies this list's loader to the LoaderManager; initLoader and restartLoader must use
     * the same id.
     */
    public static final int LOADER_ID = 0X12;
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.PhysicalInventoryListFragment";
    //-- UI Components -----------------------------------------------------------------------
    private Button mAddBtn;
    //-- Models ------------------------------------------------------------------------------
    private PhysicalInventoryCursorAdapter mAdapter;

    public static PhysicalInventoryListFragment newInstance() {
        PhysicalInventoryListFragment f = new PhysicalInventoryListFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // super.onActivityCreated sits inside the try, so a failure there is also logged and shown
        // as an alert.
        try {

            super.onActivityCreated(savedInstanceState);

            //-- button click listeners
            mAddBtn = (Button) getActivity().findViewById(R.id.addPhysicalInventoryBtn);
            mAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View navButton) {

                    //-- add new physical inventory
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    //-- make and show select item dialog
                    PhysicalInventorySelectDialogFragment dialog = PhysicalInventorySelectDialogFragment.newInstance();
                    // Shows the select dialog as a dialog fragment tagged
                    // "physical_inventory_select_dialog".
                    dialog.show(transaction, "physical_inventory_select_dialog");

                }
            });

            //-- Set up List
            mAdapter = new PhysicalInventoryCursorAdapter(getActivity(), null, 0);
            setListAdapter(mAdapter);
            // initLoader reuses an existing loader with this id if one exists; updateListView uses
            // restartLoader to force a new query.
            getLoaderManager().initLoader(LOADER_ID, null, this);

        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.physical_inventory_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        try {

            //-- set selected item
            if (mAdapter.getSelectedId() == id) {
                mAdapter.setSelectedId(-1);
            } else {
                mAdapter.setSelectedId(id);
            }
            mAdapter.notifyDataSetChanged();

            //-- if fragment is not made yet, add it
            //-- otherwise remove it or update its contents
            PhysicalInventoryMainFragment physicalInventoryMainFragment = (PhysicalInventoryMainFragment) getFragmentManager().findFragmentByTag("physicalinventory_main");
            // When no detail fragment is found, one is created for the tapped id, whatever the new
            // selection value is.
            if (physicalInventoryMainFragment == null) {

                PhysicalInventoryMainFragment fragPhysicalInventoryMain = PhysicalInventoryMainFragment.newInstance(id);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_main, fragPhysicalInventoryMain, "physicalinventory_main");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                transaction.commit();
            } else {
                //-- if same item is pushed again, unselect and collapse the item
                if (mAdapter.getSelectedId() < 0) {

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.remove(physicalInventoryMainFragment);
                    transaction.commit();

                } else {

                    // Otherwise the existing detail fragment is pointed at the new id and
                    // refreshed, without a transaction.
                    physicalInventoryMainFragment.setPhysicalInventoryId(id);
                    physicalInventoryMainFragment.updateFragment();
                }

            }

        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every physical inventory row with the class's projection, with no selection,
        // arguments or sort order.
        return new CursorLoader(getActivity(), ManagerUris.CONTENT_PHYSICALINVENTORY_URI, PhysicalInventory.Projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor. swapCursor hands over the new one without closing the old.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor before the loader releases it.
        mAdapter.swapCursor(null);
    }

    public void updateListView() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Changes only the highlighted row. The detail fragment is left untouched.
     */
    public void setSelectedItemId(long physicalInventoryId) {

        mAdapter.setSelectedId(physicalInventoryId);
        mAdapter.notifyDataSetChanged();

    }

}
