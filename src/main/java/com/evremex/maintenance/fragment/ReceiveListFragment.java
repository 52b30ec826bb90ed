/*
 * Lists PO receipts and keeps a detail fragment tagged "receive_main" in fragment_main in step
 * with the highlighted row. Loader 14 fetches the receipts through ReceiveListLoader, and
 * onLoadFinished puts them in the adapter and re-applies the highlight from mSelectedId. A row tap
 * toggles the highlight and then opens, retargets or removes the detail fragment, while the add
 * button opens an empty one. updateListView and setSelectedId let other code trigger a reload and
 * move the highlight by record id.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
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
import com.evremex.maintenance.adapter.ReceiveListAdapter;
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.loader.ReceiveListLoader;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class ReceiveListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<POReceive>> {

    public static final String LOG_TAG = "com.evremex.maintenance.fragment.ReceiveListFragment";
    public static final String TAG = "receive_list";
    /**
     * Passed to both initLoader and restartLoader, so reloads reuse the same loader and these
     * callbacks.
     */
    public static final int LOADER_ID = 14;

    private Button mAddBtn;
    private ReceiveListAdapter mAdapter;
    /**
     * Id of the highlighted record, 0 when none; kept by id so the highlight can be found again
     * when a reload changes row order.
     */
    private long mSelectedId;

    public static ReceiveListFragment newInstance() {
        return new ReceiveListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // Looked up in the activity's view hierarchy rather than this fragment's layout, so
            // the host layout must contain addReceiveBtn.
            mAddBtn = (Button)getActivity().findViewById(R.id.addReceiveBtn);
            mAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReceiveMainFragment frag = ReceiveMainFragment.newInstance();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Uses the same "receive_main" tag that onListItemClick searches for, so a
                    // later row tap updates this fragment instead of adding another.
                    ft.replace(R.id.fragment_main, frag, "receive_main");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            });

            mSelectedId = 0;
            // The adapter must exist before initLoader, since onLoadFinished and onLoaderReset
            // write straight into it.
            mAdapter = new ReceiveListAdapter(getActivity());
            setListAdapter(mAdapter);

            getLoaderManager().initLoader(LOADER_ID, null, this);
        }catch(Exception ex){
            Common.SaveExceptionToLog(getActivity(), ex, ReceiveListFragment.LOG_TAG);
            AlertDialog error = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    ex.getMessage());
            error.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.receive_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {

            // Tapping the highlighted row again clears the highlight and resets mSelectedId to 0.
            // Otherwise mSelectedId takes the tapped id.
            if (mAdapter.getSelectedIndex() == position) {
                mAdapter.setSelectedIndex(-1);
            } else {
                mAdapter.setSelectedIndex(position);
            }
            mSelectedId = mAdapter.getSelectedIndex() < 0 ? 0 : id;
            mAdapter.notifyDataSetChanged();

            // The record is read by position whether the tap selected or deselected the row.
            POReceive receive = mAdapter.getItem(position);

            // Three outcomes: no detail fragment creates one for this record; a detail fragment
            // with the row now deselected is removed; otherwise the existing one is pointed at
            // this record and refreshed in place.
            ReceiveMainFragment frag = (ReceiveMainFragment)getFragmentManager().findFragmentByTag("receive_main");
            if(frag == null) {
                frag = ReceiveMainFragment.newInstance(receive.getId());
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_main, frag, "receive_main");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }else {
                if(mAdapter.getSelectedIndex() < 0 ) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(frag);
                    ft.commit();
                }else {
                    frag.setReceiveId(receive.getId());
                    frag.updateReceiveFragment();
                }
            }

        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, ReceiveListFragment.LOG_TAG);
            AlertDialog error = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    ex.getMessage());
            error.show();
        }
    }

    @Override
    public Loader<ArrayList<POReceive>> onCreateLoader(int id, Bundle args) {
        ReceiveListLoader loader = new ReceiveListLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<POReceive>> loader, ArrayList<POReceive> data) {
        // A null result is treated as an empty list.
        if(data != null) {
            mAdapter.setReceiveList(data);
        }else {
            mAdapter.setReceiveList(new ArrayList<POReceive>());
        }
        // After a reload the highlight is restored by id rather than position, since rows may have
        // moved. If the id is no longer present, no row is highlighted.
        if(mSelectedId != 0) {
            mAdapter.setSelectedIndex(-1);
            ArrayList<POReceive> pwList = mAdapter.getReceiveList();
            for(int i=0; i < pwList.size(); i++) {
                if(pwList.get(i).getId() == mSelectedId){
                    mAdapter.setSelectedIndex(i);
                    break;
                }
            }
        }else {
            mAdapter.setSelectedIndex(-1);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<POReceive>> loader) {
        // The loader's data is gone, so the rows, the remembered id and the highlight are all
        // cleared together.
        mAdapter.setReceiveList(new ArrayList<POReceive>());
        mSelectedId = 0;
        mAdapter.setSelectedIndex(-1);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Discards the previous load and queries again; onLoadFinished then restores the highlight
     * from mSelectedId.
     */
    public void updateListView() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Unlike onLoadFinished, the old highlight is not cleared first, so if no row has this id the
     * adapter keeps its current highlight while mSelectedId still takes the new value.
     */
    public void setSelectedId(long id) {
        mSelectedId = id;
        ArrayList<POReceive> pwList = mAdapter.getReceiveList();
        for(int i=0; i < pwList.size(); i++) {
            if(pwList.get(i).getId() == mSelectedId){
                mAdapter.setSelectedIndex(i);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
