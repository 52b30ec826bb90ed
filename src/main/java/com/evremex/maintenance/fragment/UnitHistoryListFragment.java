/*
 * Shows the maintenance history records for one property and unit, loaded in the background
 * through a LoaderManager loader. newInstance stores the property and unit as arguments, and
 * onCreate reads them back. onActivityCreated starts the loader. onCreateLoader hides the list
 * behind a progress bar and builds a UnitHistoryLoader for that pair. onLoadFinished shows the
 * list again with a fresh adapter holding the results. Tapping a row passes its record to the host
 * activity, which onAttach requires to implement OnHistoryItemSelect.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.MaintenanceHistoryListAdapter;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.loader.UnitHistoryLoader;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class UnitHistoryListFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<MaintenanceHistory>>
{
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.UnitHistoryListFragment";
    /**
     * Identifies this fragment's loader in its LoaderManager; initLoader reuses an existing loader
     * with this id instead of making a new one.
     */
    public static final int LOADER_ID = 9;
    private OnHistoryItemSelect mListener;
    private AbsListView mListView;
    private MaintenanceHistoryListAdapter mAdapter;
    private String mProperty;
    private String mUnit;
    private ProgressBar mProgress;

    public UnitHistoryListFragment() {

    }

    /**
     * Storing the values as arguments lets them come back through onCreate when the system
     * recreates the fragment.
     */
    public static UnitHistoryListFragment newInstance(String property, String unit)
    {
        UnitHistoryListFragment fragment = new UnitHistoryListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("property", property);
        arguments.putString("unit", unit);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the bare constructor, mProperty and mUnit stay null and are
        // passed to the loader as null.
        if (getArguments() != null) {
            mProperty = getArguments().getString("property");
            mUnit = getArguments().getString("unit");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.unit_history_list, container, false );
        // The list is found by the platform id android.R.id.list and handled as any AbsListView.
        mListView = (AbsListView)view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mProgress = (ProgressBar)view.findViewById(R.id.pbList);

        mListView.setOnItemClickListener( this );

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mAdapter = new MaintenanceHistoryListAdapter(getActivity());
            // onCreateLoader runs only when no loader with LOADER_ID exists yet; otherwise the
            // existing loader is reconnected and its last result goes to onLoadFinished.
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), e.getMessage());
            alertDialog.show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            // A host that does not implement OnHistoryItemSelect fails here, and the exception is
            // rethrown with the activity's name.
            mListener = (OnHistoryItemSelect)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onItemClick forwards nothing once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null)
        {
            mListener.onItemSelect(mAdapter.getItem(position));
        }
    }

    /**
     * Does nothing unless the list has an empty view and that view is a TextView; it needs
     * onCreateView to have set mListView.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    @Override
    public Loader<ArrayList<MaintenanceHistory>> onCreateLoader(int id, Bundle args) {
        try
        {
            // The list stays hidden and the progress bar shown until onLoadFinished or
            // onLoaderReset switches them back.
            mListView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            return new UnitHistoryLoader( getActivity(), mProperty, mUnit );
        }
        catch (Exception e)
        {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), e.getMessage());
            alertDialog.show();
        }
        // Reached only when building the loader threw, after the error has been logged and shown.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<MaintenanceHistory>> loader, ArrayList<MaintenanceHistory> data) {
        mListView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);

        // Each result gets a new adapter, so the rows always match the latest data.
        mAdapter = new MaintenanceHistoryListAdapter( getActivity(), data );
        mListView.setAdapter( mAdapter );
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<MaintenanceHistory>> loader) {
        // Only the visibility is restored here; the adapter and its rows are left as they were.
        mListView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    public interface OnHistoryItemSelect
    {
        public void onItemSelect(MaintenanceHistory itemDetail);
    }

}
