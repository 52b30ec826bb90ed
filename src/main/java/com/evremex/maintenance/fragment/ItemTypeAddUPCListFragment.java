/*
 * Shows every add-UPC record, loaded through a CursorLoader from a content URI, and keeps a detail
 * fragment in the fragment_main container in step with the list. A row click toggles the selected
 * id held by the adapter, then creates the detail fragment for that id, removes it when the row
 * was deselected, or points the existing one at the new id and refreshes it. The Add button
 * replaces the container with a detail fragment that has no id. The loader callbacks swap cursors
 * into the adapter, so the adapter must exist before initLoader runs. updateListView and
 * setSelectedItemId let other fragments requery the list and move the highlight.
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
import com.evremex.maintenance.adapter.ItemTypeAddUPCCursorAdapter;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

public class ItemTypeAddUPCListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Global Variables
     */
    public static final String TAG = "itemtype_addupc_list";
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.ItemTypeAddUPCListFragment" ;

    /**
     * initLoader and restartLoader use the same id, so a restart replaces the query this fragment
     * started rather than adding a second loader.
     */
    public static final int LOADER_ID = 16;
    private Button mAddBtn;
    private ItemTypeAddUPCCursorAdapter mAdapter;

    /**
     * Static Methods
     */
    public static ItemTypeAddUPCListFragment newInstance() {
        return new ItemTypeAddUPCListFragment();
    }

    /**
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itemtype_addupc_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // Searched in the activity's whole view hierarchy, not only this fragment's view.
            mAddBtn = (Button) getActivity().findViewById(R.id.addNewUPCBtn);
            mAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No id argument is given, so the detail fragment starts with id 0, which
                    // makes it open the edit dialog for a new record.
                    ItemTypeAddUPCMainFragment main_frag = ItemTypeAddUPCMainFragment.newInstance();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_main, main_frag, ItemTypeAddUPCMainFragment.TAG);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            });

            // Starts with no cursor; rows appear once onLoadFinished swaps one in. It is created
            // before initLoader because initLoader can deliver an already loaded cursor at once.
            mAdapter = new ItemTypeAddUPCCursorAdapter(getActivity(), null, 0);
            setListAdapter(mAdapter);

            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Clicking the highlighted row again deselects it: with row 5 selected, clicking 5
            // sets -1 and clicking 7 sets 7.
            if (mAdapter.getSelectedId() == id) {
                mAdapter.setSelectedId(-1);
            } else {
                mAdapter.setSelectedId(id);
            }

            // Redraws the rows so the highlight moves to the new selection.
            mAdapter.notifyDataSetChanged();

            ItemTypeAddUPCMainFragment add_upc_frag = (ItemTypeAddUPCMainFragment)getFragmentManager().findFragmentByTag(ItemTypeAddUPCMainFragment.TAG);

            if (add_upc_frag == null) {
                ItemTypeAddUPCMainFragment main_frag = ItemTypeAddUPCMainFragment.newInstance(id);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_main, main_frag, ItemTypeAddUPCMainFragment.TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
            else {
                // A negative selection means the click deselected the row, so the detail pane is
                // closed instead of reloaded.
                if (mAdapter.getSelectedId() < 0) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(add_upc_frag);
                    ft.commit();
                } else {
                    // The id must be set before the refresh, because updateAddUPCFragment loads
                    // whatever id the detail fragment holds.
                    add_upc_frag.setAddUPCId(id);
                    add_upc_frag.updateAddUPCFragment();
                }
            }
        }
        catch(Exception e){
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Loader Methods
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, arguments or sort order, so all rows come back in the provider's default
        // order with the columns in ItemTypeAddUPC.Projection.
        CursorLoader loader = new CursorLoader(getActivity(),
                ManagerUris.CONTENT_ADDUPC_URI,
                ItemTypeAddUPC.Projection,
                null,
                null,
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Other
     */
    public void updateListView(){
        // Discards the current result and queries again, so edits saved elsewhere show up in the
        // list.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * The detail fragment calls this after a save, so the highlight follows the saved record
     * without a list click.
     */
    public void setSelectedItemId(long id) {
        mAdapter.setSelectedId(id);
        mAdapter.notifyDataSetChanged();
    }
}
