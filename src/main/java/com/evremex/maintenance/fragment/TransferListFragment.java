/*
 * Shows the list of inventory transfers delivered by a TransferListLoader, keeps one row selected
 * and drives the detail pane held in R.id.fragment_main. Tapping a row toggles its selection. A
 * selected row either creates a TransferMainFragment for that transfer or points the existing one
 * at it, and deselecting removes that pane. The add button replaces the pane with a
 * TransferMainFragment that has no id. The selected transfer's id is kept apart from the adapter's
 * row index, so onLoadFinished can find the row again after updateListView reloads the list;
 * setSelectedId lets the detail pane choose the row.
 */
package com.evremex.maintenance.fragment;

import android.app.FragmentManager;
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
import com.evremex.maintenance.adapter.TransferListAdapter;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.loader.TransferListLoader;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class TransferListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<ICTransfer>> {
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.TransferListFragment";
    /**
     * Identifies this fragment's loader to its LoaderManager; updateListView restarts the loader
     * under the same id.
     */
    public static final int LOADER_ID = 12;

    public static final String TAG = "transfer_list";

    private TransferListAdapter mAdapter;
    /**
     * Id of the selected transfer, 0 when nothing is selected; written on row taps and by
     * setSelectedId, and read after each load to restore the highlight.
     */
    private long mSelectedId;

    private Button mAddBtn;

    public static TransferListFragment newInstance() {
    	TransferListFragment fragment = new TransferListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // Looked up through the activity, so the search covers the whole window; if the view
            // is missing, setOnClickListener throws and the catch below logs the failure and shows
            // it in an alert.
            mAddBtn = (Button)getActivity().findViewById(R.id.addTransferBtn);
			mAddBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Built without an id, so the detail pane starts at transfer id 0 and opens
					// the transfer dialog for a new transfer.
					TransferMainFragment mf = TransferMainFragment.newInstance();
					
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.fragment_main, mf, TransferMainFragment.TAG);
			        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			        ft.commit();					
				}
			} );
			
            mSelectedId = 0;
            // Create a new Adapter and bind it to the List View
            mAdapter = new TransferListAdapter(getActivity());
            
            setListAdapter(mAdapter);

            // Initialize the loader
            LoaderManager lm = getLoaderManager();
            // initLoader reuses an existing loader with this id, for example after recreation, and
            // otherwise calls onCreateLoader; results arrive in onLoadFinished.
            lm.initLoader(LOADER_ID, null, this);

        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), this.getResources().getString(
                    R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transfer_list, container, false);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	try {
            // Tapping the selected row again clears the selection. With row 2 selected, tapping
            // row 2 gives index -1 and mSelectedId 0; tapping row 3 gives index 3 and that row's
            // id.
            if (mAdapter.getSelectedIndex() == position)
                mAdapter.setSelectedIndex(-1);
            else
                mAdapter.setSelectedIndex(position);
            mSelectedId = mAdapter.getSelectedIndex() < 0 ? 0 : id;
            mAdapter.notifyDataSetChanged();
            ICTransfer transfer = mAdapter.getItem(position);
            
            TransferMainFragment mf = (TransferMainFragment)getFragmentManager().findFragmentByTag(TransferMainFragment.TAG);
            // With no detail pane present, one is created for the tapped transfer and shown with a
            // fade.
            if (mf == null) {
            	mf = TransferMainFragment.newInstance(transfer.getId());
				
    			FragmentManager fm = getFragmentManager();
    			FragmentTransaction ft = fm.beginTransaction();
    			ft.replace(R.id.fragment_main, mf, TransferMainFragment.TAG);
    	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	        ft.commit();
            } else {
            	// A tap that cleared the selection closes the detail pane.
            	if (mAdapter.getSelectedIndex() < 0) {
	    			FragmentManager fm = getFragmentManager();
	    			FragmentTransaction ft = fm.beginTransaction();
	    			ft.remove(mf);
	    	        ft.commit();
            	} else {
	    			// Reuses the open pane: the new id is stored first, because
	    			// updateTransferFragment reloads both the header and the detail cursor from
	    			// it.
	    			mf.setTransferId(transfer.getId());
	    			mf.updateTransferFragment();
                }
            }
    	} catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), this.getResources().getString(
                    R.string.error), ex.getMessage()).show();
    	}
    }
    
 	@Override
	public Loader<ArrayList<ICTransfer>> onCreateLoader(int id, Bundle args) {
		TransferListLoader transferLoader;
		transferLoader = new TransferListLoader(getActivity());
		return transferLoader;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<ICTransfer>> loader, ArrayList<ICTransfer> data) {
        // A null result is treated as an empty list, so the adapter never holds null.
        if (data != null) {
    		mAdapter.setTransferList(data);
        } else {
    		mAdapter.setTransferList(new ArrayList<ICTransfer>());
        }
        // The selection is matched by id rather than position because a reload can reorder rows.
        // If no row matches, no row is selected.
        if (mSelectedId > 0) {
        	mAdapter.setSelectedIndex(-1);
        	// Set the currently selected transfer back and refresh the display
        	ArrayList<ICTransfer> cl = mAdapter.getTransferList();
        	// Linear scan, and the first row with a matching id wins.
        	for (int i = 0; i < cl.size(); i++)
        		if (cl.get(i).getId() == mSelectedId) {
        			mAdapter.setSelectedIndex(i);
        			break;
        		}
        } else {
        	mAdapter.setSelectedIndex(-1);
        }
		// Needed so the list redraws with the new rows and the restored highlight.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<ICTransfer>> loader) {
		// The adapter drops the loader's data and its selection when the loader is reset.
		mAdapter.setTransferList(new ArrayList<ICTransfer>());
		mAdapter.setSelectedIndex(-1);
		mAdapter.notifyDataSetChanged();
	}

    public void updateListView() {
    	// restartLoader discards the current loader and creates a new one through onCreateLoader,
    	// so the list is queried again; when it finishes, onLoadFinished restores the selection by
    	// id.
    	getLoaderManager().restartLoader(LOADER_ID, null, this);
    }
    
    /**
     * Matches against the rows currently shown. If the id is not there yet, for example a transfer
     * just saved, the adapter index is left unchanged, and the reload started by updateListView
     * selects the row once it arrives. An id of 0 clears the selection after that reload.
     */
    public void setSelectedId(long id) {
    	mSelectedId = id;
    	ArrayList<ICTransfer> al = mAdapter.getTransferList();
    	for (int i = 0; i < al.size(); i++) {
    		if (al.get(i).getId() == id) {
    			mAdapter.setSelectedIndex(i);
    			break;
    		}
    	}
		mAdapter.notifyDataSetChanged();
    }
}
