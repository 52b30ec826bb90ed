/*
 * Lists the saved work-order filters and lets the user delete, edit, pick or drag them. The
 * adapter is loaded from WorkOrderFilterUtility.WOFilterList and gets a button listener. Delete
 * removes the filter from the adapter's list and from storage, then has WorkOrderMainActivity
 * refresh its own filter list. Edit stacks a WorkOrderFilterFragment in edit mode over the list.
 * Tapping a row pushes that filter into an existing filter fragment and pops this screen. A long
 * press starts a drag that carries the row position. onActivityCreated and updateFilterList each
 * build the adapter with their own delete handler, and both depend on mContext being set in
 * onCreate.
 */
package com.evremex.maintenance.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.ManageFiltersAdapter;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import java.util.ArrayList;

public class ManageFiltersFragment extends ListFragment {

    public static final String LOG_TAG = "com.evremex.maintenance.ManageFiltersFragment";
    public static final String TAG = "work_order_manage_filters";
    /**
     * Application context, taken once in onCreate and passed to the adapter, the storage calls and
     * the drag shadow.
     */
    private Context mContext;
    private ManageFiltersAdapter mAdapter;

    //-- UI --------------------------------------------------------------------------------
    private Button mBackBtn;
    private Button mEditBtn;
    //-------------------------------------------------------------------------------------------

    public static ManageFiltersFragment newInstance() {
        ManageFiltersFragment f = new ManageFiltersFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used instead of the activity, so the adapter and storage
        // calls do not hold onto the activity itself.
        mContext = getActivity().getApplicationContext();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() already returns the inflated layout that holds
        // both buttons.
        try {

            //-- init ui elements
            mBackBtn = (Button) getView().findViewById(R.id.backBtn);
            mEditBtn = (Button) getView().findViewById(R.id.editBtn);

            //-- set up filter list
            mAdapter = new ManageFiltersAdapter(mContext, WorkOrderFilterUtility.WOFilterList(mContext),
                    new OnFilterItemButtonClickListener() {

                        @Override
                        public void onDeleteClicked(WorkOrderFilter filterToDelete) {

                            try {

                                // The delete handler edits the adapter's current list in place and
                                // then hands the same list back through setNewFilterList.
                                ArrayList<WorkOrderFilter> arlFilterList = mAdapter.getFilterList();

                                // Scans from the end and removes only the last entry whose id
                                // equals the deleted filter's id. For example, with ids [4,7,9]
                                // and filter 7 it removes index 1 and stops.
                                for (int i = arlFilterList.size(); i > 0; i--) {
                                    if (arlFilterList.get(i - 1).getId() == filterToDelete.getId()) {
                                        arlFilterList.remove(i - 1);
                                        break;
                                    }
                                }
                                // The row leaves the in-memory list before the stored filter is
                                // deleted. If delete throws, the catch logs and shows the error,
                                // and the adapter is not updated.
                                filterToDelete.delete(mContext);
                                mAdapter.setNewFilterList(arlFilterList);
                                mAdapter.notifyDataSetChanged();

                                ((WorkOrderMainActivity) getActivity()).updateFilterList();

                            } catch (Exception e) {
                                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                            }
                        }

                        @Override
                        public void onEditClicked(WorkOrderFilter filterToEdit) {

                            // Create a new Fragment to be placed in the activity layout
                            WorkOrderFilterFragment fragEdit = WorkOrderFilterFragment.newInstance(filterToEdit.getName(), true);
                            // Add the fragment to the 'fragment_list' container
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            // Added rather than replaced, so this list stays under the editor and
                            // returns when that back-stack entry is popped.
                            transaction.add(R.id.fragment_list, fragEdit, "work_order_filter");
                            transaction.addToBackStack("work_order_filter_editmode");

                            transaction.commit();

                        }
                    });
            // The adapter also needs the activity, not just the context; the shown code sets it
            // right after every construction.
            mAdapter.setActivity((WorkOrderMainActivity) getActivity());
            setListAdapter(mAdapter);

            //-- initialize listeners
            mBackBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Pop this fragment off the back stack and remove it
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // popBackStack is queued, not immediate. It pops every entry down to and
                    // including the one named "work_order_manage_filters", and the separate
                    // transaction below also removes this fragment.
                    getFragmentManager().popBackStack("work_order_manage_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    transaction.remove(ManageFiltersFragment.this);
                    transaction.commit();

                }

            });

            mEditBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Toggles the adapter's edit mode, redraws every row and swaps the button
                    // label between edit and done to match.
                    if (mAdapter.getIsEditing()) {
                        mAdapter.setIsEditing(false);
                        mAdapter.notifyDataSetChanged();
                        mEditBtn.setText(getResources().getString(R.string.edit));
                    } else {
                        mAdapter.setIsEditing(true);
                        mAdapter.notifyDataSetChanged();
                        mEditBtn.setText(getResources().getString(R.string.done));
                    }

                }

            });

            // Must run after setListAdapter because it attaches to the ListFragment's list view.
            InitListItemListeners();

        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout's root layout parameters are not applied
        // against the container.
        return inflater.inflate(R.layout.manage_filter_list, null);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        //-- get filter
        WorkOrderFilterFragment fragEdit = (WorkOrderFilterFragment) getFragmentManager().findFragmentByTag("work_order_filter");
        fragEdit.setFilter(mAdapter.getItem(position));
        fragEdit.updateValues();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        getFragmentManager().popBackStack("work_order_manage_filters", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.remove(this);
        transaction.commit();

    }

    //-- Listens for long button presses to initiate drag and drop functionality.
    public void InitListItemListeners() {
        // The long press turns the row into drag data. Only the position travels, as text, and the
        // label marks it as a work-order filter.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    //-- create a new ClipData.Item holding the list position
                    ClipData.Item item = new ClipData.Item(Integer.toString(position));

                    //-- create a new ClipData using the draggable content type as a label,
                    //-- the plain text MIME type, and the already-created item
                    ClipData cdData = new ClipData(
                            Common.DraggableContentEnum.WorkOrderFilter.toString(),
                            new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                            item);

                    //-- Starts the drag
                    view.startDrag(
                            cdData,		//-- data to be dragged
                            new Common.CalendarEventDragShadowBuilder(mContext, view, mAdapter.getItem(position).getName(), Common.PriorityDrawableColorEnum.Default),
                            null,	//-- local state information, can be null
                            0			//-- flags
                    );

                } catch (Exception e) {
                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }

                // Returning true consumes the long click.
                return true;

            }
        });

    }

    /**
     * Rebuilds the adapter from storage, with the activity that drag reordering saves through. In
     * this handler, delete removes the item from the adapter's own list, whose rows hand it that
     * same object. Edit is added with a back-stack entry.
     */
    public void updateFilterList() {
        try {
            // Builds a fresh adapter from storage, replacing the old one and any edit mode it was
            // in.
            mAdapter = new ManageFiltersAdapter(mContext, WorkOrderFilterUtility.WOFilterList(mContext),
                    new OnFilterItemButtonClickListener() {

                        @Override
                        public void onDeleteClicked(WorkOrderFilter filterToDelete) {

                            try {

                                //-- remove filter
                                ArrayList<WorkOrderFilter> arlFilterList = mAdapter.getFilterList();
                                // Removes by object equality rather than by id.
                                arlFilterList.remove(filterToDelete);
                                filterToDelete.delete(mContext);
                                mAdapter.setNewFilterList(arlFilterList);
                                mAdapter.notifyDataSetChanged();

                                ((WorkOrderMainActivity) getActivity()).updateFilterList();

                            } catch (Exception e) {
                                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                            }
                        }

                        @Override
                        public void onEditClicked(WorkOrderFilter filterToEdit) {

                            //-- Create a new Fragment to be placed in the activity layout
                            WorkOrderFilterFragment fragEdit = WorkOrderFilterFragment.newInstance(filterToEdit.getName(), true);

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.add(R.id.fragment_list, fragEdit, "work_order_filter");
                            transaction.addToBackStack("work_order_filter_editmode");

                            transaction.commit();
                        }
                    });
            // If construction throws, the catch shows the error and setListAdapter below still
            // runs with whatever adapter mAdapter holds.
            mAdapter.setActivity((WorkOrderMainActivity) getActivity());
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
        setListAdapter(mAdapter);
    }

    /**
     * Implemented by the handlers passed to ManageFiltersAdapter; the adapter's rows call it with
     * their own filter.
     */
    public interface OnFilterItemButtonClickListener {

        void onDeleteClicked(WorkOrderFilter filterToDelete);

        void onEditClicked(WorkOrderFilter filterToEdit);
    }

}
