/*
 * Shows the add-new item type rows in a list fed by a CursorLoader, and drives the detail pane
 * placed in the fragment_main container. onActivityCreated wires the add button, installs an
 * adapter with no cursor and then starts the loader; onLoadFinished and onLoaderReset swap the
 * cursor in and out. A row click toggles the adapter's selected id and then does one of three
 * things: it opens a detail fragment, removes the existing one when the row was deselected, or
 * points the existing one at the clicked id. updateListView requeries, and setSelectedItemId lets
 * the detail fragment move the highlight.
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
import com.evremex.maintenance.adapter.ItemTypeAddNewCursorAdapter;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

public class ItemTypeAddNewListFragment extends ListFragment
implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The detail fragment finds this one with this exact string, so the two must stay equal.
	 */
	public static final String TAG = "itemtype_addnew_list";
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.ItemTypeAddNewListFragment";
	/**
	 * One id serves both initLoader and restartLoader, so both calls act on the same loader.
	 */
	public static final int LOADER_ID = 17;
	
	private ItemTypeAddNewCursorAdapter mAdapter;
	private Button mAddBtn;
	
	public static ItemTypeAddNewListFragment newInstance() {
		return new ItemTypeAddNewListFragment(); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			
			// Add new button
			mAddBtn = (Button)getActivity().findViewById(R.id.addNewItemTypeBtn);
			// The button is looked up in the activity's layout, not this fragment's; if that
			// layout lacks it, the null reference fails here and the catch below logs and shows
			// the error.
			mAddBtn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					// The no-argument instance carries no id, so the detail fragment opens its add
					// dialog for a new record.
					ItemTypeAddNewMainFragment detailFragment = 
							ItemTypeAddNewMainFragment.newInstance();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_main, detailFragment, 
							ItemTypeAddNewMainFragment.TAG);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();				
				}
			});
	    
	        // The adapter starts without a cursor; rows appear only once onLoadFinished swaps the
	        // loaded one in.
	        mAdapter = new ItemTypeAddNewCursorAdapter(getActivity(), null, 0);
	        setListAdapter(mAdapter);
	        
	        // initLoader reuses a loader that already exists under this id, such as after
	        // recreation, instead of starting a new query.
	        getLoaderManager().initLoader(LOADER_ID, null, this);

		} catch (Exception ex) {
			// Log error
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			// Display error
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), ex.getMessage()).show();
		}		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itemtype_addnew_list, container, false);
    }
	
	@Override
	public void onListItemClick(ListView l, final View v, final int position, final long id) { 
		try {
			// Selected?
			if (mAdapter.getSelectedId() == id) {
				// Clicking the selected row again clears it, e.g. selected 5, click 5 gives -1,
				// and the branch below reads a negative value as a request to close the detail
				// pane.
				mAdapter.setSelectedId(-1);
			} else {
				mAdapter.setSelectedId(id);
			}
			mAdapter.notifyDataSetChanged();
											
	        // Is detail fragment existing already?
			ItemTypeAddNewMainFragment detailFragment = 
        		(ItemTypeAddNewMainFragment)getFragmentManager().findFragmentByTag(
        			ItemTypeAddNewMainFragment.TAG);
			if (detailFragment == null) { // Add new
				// The clicked id travels in the arguments bundle, which the detail fragment reads
				// in onActivityCreated.
				ItemTypeAddNewMainFragment addnewFragment = ItemTypeAddNewMainFragment.newInstance(id);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_main, addnewFragment, ItemTypeAddNewMainFragment.TAG);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
	        } else { // Update current fragment
	        	// If the selection is not selected, close fragment.
	        	// If selected, show the newly selected item
		        if (mAdapter.getSelectedId() < 0) {
		        	// Deselection removes the pane instead of showing an item.
		        	FragmentTransaction ft = getFragmentManager().beginTransaction();
		        	ft.remove(detailFragment);
		        	ft.commit();
		        	
		        } else {
		        	// The id must be set first, because updateAddNewFragment reloads from the
		        	// stored id.
		        	detailFragment.setAddNewId(id);
		        	detailFragment.updateAddNewFragment();		        	
		        }
	        }
			
		} catch (Exception ex) {
			// Log error
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			// Display error
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Passing null for selection, arguments and sort order queries every row at this URI, with
        // the data class's projection.
        return new CursorLoader(getActivity(), ManagerUris.CONTENT_ADDNEW_URI, 
        		ItemTypeAddNew.Projection, null, null, null);
	}
	    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // swapCursor hands back the old cursor without closing it, leaving its lifetime to the
        // loader.
        mAdapter.swapCursor(c);
    }	

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }
    
    public void updateListView() {
        // Unlike initLoader, this discards the current loader and runs the query again, so the
        // list shows changed rows.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }
    
    public void setSelectedItemId(long aItemTypeId) {
		// No toggling here, unlike a row click: the given id simply becomes the selection.
		mAdapter.setSelectedId(aItemTypeId);
		mAdapter.notifyDataSetChanged();
	}

}
