/*
 * Lists the check-in/out records that CheckInOutListLoader loads through the LoaderManager, and
 * keeps one row selected in step with the detail fragment held in R.id.fragment_main under the tag
 * "checkinout_main". A row click toggles the selection. It then opens a CheckInOutMainFragment for
 * the row, removes the open one when the row is deselected, or points the open one at the new
 * record. mSelectedId keeps the selected record's id across reloads so that onLoadFinished can
 * find its new row; updateListView restarts the loader, and setSelectedId marks a row by id.
 */
package com.evremex.maintenance.fragment;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.CheckInOutListAdapter;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.loader.CheckInOutListLoader;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class CheckInOutListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<ArrayList<WOCheckInOut>> {

    public static final String LOG_TAG = "com.evremex.maintenance.fragment.CheckInOutListFragment";
    public static final String TAG = "checkinout_list";
    /**
     * One id is shared by initLoader and restartLoader, so a restart replaces the same loader.
     */
    public static final int LOADER_ID = 10;
    private Button mAddBtn;
    private CheckInOutListAdapter mAdapter;
    /**
     * Id of the selected record, 0 for none; unlike the adapter's row index, it stays valid across
     * reloads.
     */
    private long mSelectedId;

    public static CheckInOutListFragment newInstance() {
        CheckInOutListFragment newFragment = new CheckInOutListFragment();
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // The button is looked up in the activity's view hierarchy, so the activity layout
            // must contain it by the time this runs.
            mAddBtn = getActivity().findViewById(R.id.addCheckInOutBtn);
            mAddBtn.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no id, the detail fragment opens for a new entry and replaces any
                    // fragment in the container.
                    CheckInOutMainFragment newFragment = CheckInOutMainFragment.newInstance();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_main, newFragment, "checkinout_main");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            });
            mSelectedId = 0;
            mAdapter = new CheckInOutListAdapter(getActivity());
            setListAdapter(mAdapter);
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.checkinout_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Clicking the selected row clears the selection (-1), and clicking any other row
            // selects it.
            if (mAdapter.getSelectedIndex() == position) {
                mAdapter.setSelectedIndex(-1);
            } else {
                mAdapter.setSelectedIndex(position);
            }
            // The id is kept only while a row stays selected; otherwise it becomes 0.
            mSelectedId = mAdapter.getSelectedIndex() < 0 ? 0 : id;
            mAdapter.notifyDataSetChanged();
            WOCheckInOut mWOCheckInOut = mAdapter.getItem(position);
            CheckInOutMainFragment fragment = (CheckInOutMainFragment) getFragmentManager().findFragmentByTag("checkinout_main");
            // When no detail fragment is open, one is opened for the clicked record.
            if (fragment == null) { // There is no fragment
                CheckInOutMainFragment newFragment = CheckInOutMainFragment.newInstance(mWOCheckInOut.getId());
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_main, newFragment, "checkinout_main");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            } else if (mAdapter.getSelectedIndex() < 0) { //Item is deselected
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            } else {
                // The open fragment is reused and reloaded rather than replaced.
                fragment.setCheckInOutId(mWOCheckInOut.getId()); //Update ID and reload Check Out data
                fragment.updateCheckInOutFragment();
            }
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public Loader<ArrayList<WOCheckInOut>> onCreateLoader(int id, Bundle args) {
        return new CheckInOutListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<WOCheckInOut>> loader, ArrayList<WOCheckInOut> data) {
        // A null result is treated as an empty list.
        if (data != null) {
            mAdapter.setCheckInOutList(data);
        } else {
            mAdapter.setCheckInOutList(new ArrayList<WOCheckInOut>());
        }
        // The selection is found again by id, because row positions can shift; for example,
        // selected id 42 moving from row 3 to row 0 is marked at row 0, and if the id is gone the
        // index stays -1.
        if (mSelectedId != 0) {
            mAdapter.setSelectedIndex(-1);
            ArrayList<WOCheckInOut> curList = mAdapter.getCheckInOutList();
            for (int i = 0; i < curList.size(); i++) {
                if (curList.get(i).getId() == mSelectedId) {
                    mAdapter.setSelectedIndex(i); // Mark new ID selected
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.setSelectedIndex(-1); // Remove Check Out selection
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<WOCheckInOut>> loader) {
        // Drops the adapter's hold on the old data, as the loader's data is no longer valid.
        mAdapter.setCheckInOutList(new ArrayList<WOCheckInOut>());
        mSelectedId = 0;
        mAdapter.setSelectedIndex(-1); // Remove Check Out selection
        mAdapter.notifyDataSetChanged();
    }

    public void updateListView() {
        // After the reload, onLoadFinished marks the row again from mSelectedId.
        getLoaderManager().restartLoader(LOADER_ID, null, this); // Reload the list
    }

    /**
     * Only the current adapter list is searched; if the id is not in it yet, the row index is left
     * as it was, and the stored id is marked on the next onLoadFinished.
     */
    public void setSelectedId(long id) {
        mSelectedId = id;  //Set newly entered Check Out as selected
        ArrayList<WOCheckInOut> curList = mAdapter.getCheckInOutList();
        for (int i = 0; i < curList.size(); i++) {
            if (curList.get(i).getId() == id) {
                mAdapter.setSelectedIndex(i); // Mark new ID selected
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
