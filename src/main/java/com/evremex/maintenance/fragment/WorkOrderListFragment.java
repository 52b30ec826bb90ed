/*
 * Shows work orders from a content provider in a list. A CursorLoader fills the list, typed search
 * text re-queries it through the adapter's FilterQueryProvider, and taps and long presses pass the
 * chosen work order to whichever fragment occupies fragment_main. onCreateLoader refreshes mFilter
 * from the applied filter, and both the search query and onLoadFinished then read it. The first
 * load also stores the loaded IDs in the application's work order list cache. Later loads are
 * limited to those IDs until onLoaderReset clears the cache. The adapter is built in
 * onActivityCreated before the loader starts, so the methods that reach it through a null check do
 * nothing before then.
 */
package com.evremex.maintenance.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.WorkOrderMainActivity;
import com.evremex.maintenance.adapter.WorkOrderCursorAdapter;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.Utils;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkOrderListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		PopupMenu.OnMenuItemClickListener {

    public static final String TAG = "work_order_list";
	public static final String LOG_TAG = "com.evremex.maintenance.fragment.WorkOrderListFragment";

    /**
     * Request code passed to requestPermissions in onMenuItemClick and matched again in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;

    private WorkOrderCursorAdapter mCursorAdapter;
    private EditText mSearchFilter;
    private Context mContext;
    private Global mApplication;
    private View mView;
    private Button mMapBtn;
    private Button mFilterBtn;

    /**
     * Null means no filter is applied. It is reassigned each time onCreateLoader runs, so the
     * search query and sort order follow the filter that was applied at the last (re)load.
     */
    WorkOrderFilter mFilter = null;

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces the existing load
     * instead of adding a second one.
     */
    public static final int LOADER_ID = 0;

    public static WorkOrderListFragment newInstance() {
        WorkOrderListFragment fragment = new WorkOrderListFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * restartLoader runs onCreateLoader again, which re-reads the applied filter. Before
     * onActivityCreated has built the adapter there is no loader yet, so the call is skipped.
     */
    public void updateWorkOrderList() {
        if(mCursorAdapter != null) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    public Uri getListUri() {
        return ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI;
    }

    /**
     * Zero stands for "nothing selected", the same value onListItemClick uses to clear a
     * selection.
     */
    public long getSelectedWorkOrderId() {
        return mCursorAdapter != null ? mCursorAdapter.getSelectedWorkOrderId() : 0;
    }

    public void setSelectedWorkOrderId(long woId) {
        if(mCursorAdapter != null) {
            mCursorAdapter.setSelectedWorkOrderId(woId);
            // Redraws the visible rows so the highlight moves to the new selection.
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept because it does not hold the activity. It serves the
        // search queries and the drag shadow.
        mContext = getActivity().getApplicationContext();
        mApplication = (Global) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mMapBtn = (Button) getView().findViewById(R.id.mapBtn);
            mFilterBtn = (Button) getView().findViewById(R.id.filterBtn);
            mSearchFilter = (EditText) getView().findViewById(R.id.tvSearchFilter);

            initOnClickListeners();

            // The adapter starts without a cursor; onLoadFinished hands it the loader's cursor
            // later.
            mCursorAdapter = new WorkOrderCursorAdapter(getActivity(),
                    null, mApplication.WorkOrderSetup(), Common.SortByEnum.SortByWONumber);
            // CursorAdapter's filter calls runQuery off the UI thread each time the search text
            // changes, and the cursor returned here replaces the adapter's current cursor.
            mCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    String search = constraint.toString().trim();
                    Cursor c = null;
                    // An empty or whitespace-only search drops back to the unsearched list. With
                    // no filter this queries CONTENT_WORKORDERS_URI, not the joined URI the loader
                    // uses.
                    if(search.equals("")) {
                        if(mFilter == null) {
                            c = mContext.getContentResolver().query(
                                    ManagerUris.CONTENT_WORKORDERS_URI,
                                    WorkOrderCursorAdapter.Projection, null, null, null);
                        } else {
                            WorkOrderFilter.Selection selection = mFilter.getSelection();
                            c = mContext.getContentResolver().query(
                                    ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI,
                                    WorkOrderCursorAdapter.Projection, selection.toWhereClause(), selection.toSelectionArgs(),
                                    selection.toSortOrder());
                        }
                    } else {
                        // Matches the search text anywhere in any of six columns; a row is kept if
                        // any one of them matches.
                        StringBuffer wh = new StringBuffer();
                        wh.append("(");
                        wh.append("workorder.code" + " LIKE ? ");
                        wh.append(" OR propertyCode LIKE ? ");
                        wh.append(" OR unit LIKE ? ");
                        wh.append(" OR category LIKE ? ");
                        wh.append(" OR subcategory LIKE ? ");
                        wh.append(" OR briefDesc LIKE ? ");
                        wh.append(")");

                        List<String> cls = new ArrayList<String>();

                        // One argument per LIKE placeholder above
                        cls.add("%" + search + "%");
                        // For a search of "pump", every placeholder gets "%pump%", so six
                        // identical arguments fill the six LIKE markers in order.
                        cls.add("%" + search + "%");
                        cls.add("%" + search + "%");
                        cls.add("%" + search + "%");
                        cls.add("%" + search + "%");
                        cls.add("%" + search + "%");

                        if(mFilter == null) {
                            c = mContext.getContentResolver().query(
                                    ManagerUris.CONTENT_WORKORDERS_URI,
                                    WorkOrderCursorAdapter.Projection, wh.toString(),
                                    cls.toArray(new String[] {}), null);
                        } else {
                            WorkOrderFilter.Selection selection = mFilter.getSelection();

                            // The filter's WHERE clause comes before the search clause in the
                            // combined selection, so its arguments must come first. For example,
                            // two filter arguments followed by the six LIKE arguments give eight
                            // arguments in matching order.
                            cls.addAll(0, Arrays.asList(selection.toSelectionArgs()));
                            c = mContext.getContentResolver().query(
                                    ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI,
                                    WorkOrderCursorAdapter.Projection,
                                    selection.toWhereClause() + " AND " + wh.toString(),
                                    cls.toArray(new String[] {}), selection.toSortOrder());
                        }
                    }

                    return c;
                }
            });

            // The adapter is attached before initLoader, because onLoadFinished writes into
            // mCursorAdapter.
            setListAdapter(mCursorAdapter);
            getLoaderManager().initLoader(LOADER_ID, null, this);
        } catch(Exception e) {
            // Any setup failure is logged and shown as an error dialog, so the fragment may be
            // left without an adapter or loader.
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    e.getMessage()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.work_order_list2, null);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // The rows' countdowns would otherwise keep these views, and the activity, alive until due.
        if(mCursorAdapter != null) {
            mCursorAdapter.cancelCountdownTimers();
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Clicking the already selected work order clears the selection
            long selectedId = id;
            // Tapping the row that is already selected toggles it off. With 42 selected, tapping
            // 42 gives selectedId 0.
            if(mCursorAdapter.getSelectedWorkOrderId() == id) {
                selectedId = 0;
            }

            mCursorAdapter.setSelectedWorkOrderId(selectedId);
            mCursorAdapter.notifyDataSetChanged();

                // What happens with the selection depends on the fragment in fragment_main: the
                // month and day views refresh for it, and the map centres on its property.
                Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                if(fragment instanceof MonthViewFragment) {
                    MonthViewFragment monthFragment = ((MonthViewFragment) fragment);

                    monthFragment.setWorkOrderId(selectedId);
                    monthFragment.updateCalendarView();
                } else if(fragment instanceof DayViewFragment) {
                    DayViewFragment dayFragment = (DayViewFragment) fragment;

                    dayFragment.setWorkOrderId(selectedId);
                    dayFragment.updateTimeSpanListView();
                } else if (fragment instanceof WorkOrderMapFragment) {
                    ((WorkOrderMapFragment) fragment).centerOnProperty(selectedId);
                } else {
                    // With no calendar or map showing, the work order detail fragment found under
                    // tag "work_order_main" is created, retargeted or removed.
                    WorkOrderMainFragment mainFragment = (WorkOrderMainFragment) this.getFragmentManager()
                            .findFragmentByTag("work_order_main");

                    // Replace the fragment.
                    if(mainFragment == null) {
                        mainFragment = WorkOrderMainFragment.newInstance();
                        mainFragment.setWorkOrderId(id);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_main, mainFragment, "work_order_main");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.commit();
                    } else if(mainFragment.getWorkOrderId() != selectedId) {
                        // The adapter selection was just set to selectedId, so zero here means the
                        // tap cleared the selection, and the detail fragment is removed.
                        if(mCursorAdapter.getSelectedWorkOrderId() == 0) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.remove(mainFragment);
                            transaction.commit();
                        } else {
                            mainFragment.setWorkOrderId(id);
                            mainFragment.updateWorkOrderFragment();
                        }
                    }
                }
        } catch(Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    e.getMessage()).show();
        }
    }

    private void initOnClickListeners() {
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View v,
                                           final int position, final long id) {
                try {
                    // Work orders that are queued for sync or syncing ignore the long press.
                    // Returning true consumes it, so no ordinary click follows.
                    SyncController.SyncStateEnum state = SyncController.getSyncStateByID(getActivity(), id);

                    if(state == SyncController.SyncStateEnum.InQueue || state == SyncController.SyncStateEnum.Syncing) {
                        return true;
                    }

                    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                    if(fragment instanceof MonthViewFragment) {
                        MonthViewFragment monthFragment = ((MonthViewFragment) fragment);

                        if(monthFragment.isLoading()) {
                            // Returning false while the month view is loading leaves the long
                            // press unconsumed and starts no drag.
                            return false;
                        }

                        monthFragment.setWorkOrderId(id);
                        monthFragment.updateCalendarView();

                        ((WorkOrderMainActivity) getActivity()).toggleList();
                    } else if(fragment instanceof DayViewFragment) {
                        DayViewFragment dayFragment = (DayViewFragment) fragment;

                        dayFragment.setWorkOrderId(id);
                        dayFragment.updateTimeSpanListView();
                        // The property code is read from the adapter at this row position, so it
                        // must match the cursor the list is showing.
                        dayFragment.setPropertyCode(mCursorAdapter.getPropertyCode(position));

                        ((WorkOrderMainActivity) getActivity()).toggleList();

                        // Reset the draggedEvent
                        DayViewFragment.mDraggedEvent = null;
                    } else {
                        // When neither calendar view is showing, a long press acts like a tap and
                        // no drag starts.
                        onListItemClick(getListView(), v, position, id);
                        return true;
                    }

                    // Read the list header from the row's container tag.
                    final LinearLayout llContainer = (LinearLayout) v.findViewById(R.id.llMainContainer);
                    // The row container's tag holds the header whose Priority and Code are used
                    // for the drag shadow.
                    final WorkOrderCursorAdapter.WOListHeader header = (WorkOrderCursorAdapter.WOListHeader) llContainer.getTag();

                    // The selection is recorded before the editable check, so a work order that
                    // cannot be dragged still becomes the selected one.
                    mCursorAdapter.setSelectedWorkOrderId(id);

                    WorkOrder wo = WorkOrder.getWorkOrder(getActivity(), id);
                    // Only fully editable work orders may be dragged; any other kind shows a toast
                    // naming its code and stops here.
                    if(wo != null && wo.getEditableType() != Common.EditableTypeEnum.Full) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wo_not_editable,
                                wo.getWorkOrderCode()), Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // The clip carries only the content-type label and no work order id. The id is
                    // recorded only through the adapter selection and the setWorkOrderId calls
                    // above.
                    ClipData.Item item = new ClipData.Item(Common.DraggableContentEnum.WorkOrder.toString());

                    // Create a new ClipData labelled with the draggable content type and the plain text MIME type.
                    ClipData dragData = new ClipData(Common.DraggableContentEnum.WorkOrder.toString(),
                            new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);

                    // The work order setup maps the header's priority to a colour, and the shadow
                    // is labelled "WO#" followed by the code.
                    Common.PriorityDrawableColorEnum priority = mApplication.WorkOrderSetup().getPriorityDrawableColorEnumByPriority(header.Priority);

                    // Instantiate the drag shadow builder.
                    Common.CalendarEventDragShadowBuilder shadowBuilder = new Common.CalendarEventDragShadowBuilder(mContext, v, String.format("WO#%s", header.Code), priority);

                    // Start the drag
                    v.startDrag(dragData,  // the data to be dragged
                            shadowBuilder,  // the drag shadow builder
                            null,      // no need to use local data
                            0          // flags
                    );

                    return true;
                } catch( Exception e ) {
                    Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                            e.getMessage()).show();
                }

                // Reached only after an exception, so a failed long press is left unconsumed.
                return false;
            }
        });

        mMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map menu opens only when the Play Services check passes.
                if(Common.checkPlayServices(getActivity())) {
                    showPopup(v);
                }
            }
        });

        mFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen is added on top of the list container and put on the back
                // stack, so Back removes it and the list shows again.
                WorkOrderFilterFragment filterFragment = WorkOrderFilterFragment.newInstance(null, false);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_list, filterFragment, "work_order_filter");
                transaction.addToBackStack("work_order_filter");
                transaction.commit();
            }
        });

        TextWatcher searchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit restarts filtering with the full current text, which ends in runQuery
                // above.
                mCursorAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mSearchFilter.addTextChangedListener(searchWatcher);
    }

    public void selectWorkOrderAndScrollTo(long id) {
        mCursorAdapter.setSelectedWorkOrderId(id);
        // The adapter works out the index of the selected work order, and setSelection scrolls the
        // list to that row.
        this.setSelection(mCursorAdapter.getSelectedWorkOrderIndex());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mFilter = WorkOrderFilterUtility.getAppliedFilter(getActivity());

        // Once the ID cache exists, the load is limited to those IDs and keeps only the filter's
        // sort order. The filter's WHERE clause and arguments are not applied on this path.
        if(mApplication.WOListCache() != null) {
            String order = mFilter != null ? mFilter.getSelection().toSortOrder() : null;
            String idClause = SQLiteUtils.getIDListClause("workorder" + "._id",
                    true, mApplication.WOListCache(), false);

            return new CursorLoader(getActivity(),
                    ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI,
                    WorkOrderCursorAdapter.Projection, idClause,
                    null, order);
        } else if(mFilter == null) {
            // With no filter and no cache, every row of the joined URI is loaded in the provider's
            // default order.
            return new CursorLoader(getActivity(),
                    ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI,
                    WorkOrderCursorAdapter.Projection, null,
                    null, null);
        } else {
            WorkOrderFilter.Selection selection = mFilter.getSelection();

            return new CursorLoader(getActivity(),
                    ManagerUris.CONTENT_WORKORDER_AND_TIMELOG_URI,
                    WorkOrderCursorAdapter.Projection, selection.toWhereClause(),
                    selection.toSelectionArgs(), selection.toSortOrder());
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only a load made without a cache fills it, from column 0 of each row. An empty cursor
        // stores an empty list rather than null, so later loads still take the ID-limited path.
        if(mApplication.WOListCache() == null) {
            ArrayList<Long> woIDs = new ArrayList<Long>();
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    woIDs.add(cursor.getLong(0));
                } while(cursor.moveToNext());
            }

            if(cursor != null) {
                // The loop leaves the cursor past its last row, so it is moved back to the first
                // row before the adapter gets it.
                cursor.moveToFirst();
            }

            mApplication.setWOListCache(woIDs);
        }

        if(mFilter != null) {
            // The sort setting is updated before the cursor is swapped, so the new rows are shown
            // under the filter's ordering.
            mCursorAdapter.setSortBy(mFilter.getSortBy());
        }

        // changeCursor also closes the cursor being replaced.
        mCursorAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cache here makes the next onLoadFinished rebuild it from a full load.
        mApplication.clearWOListCache();
        mCursorAdapter.changeCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if(requestCode == LOCATION_PERMISSIONS_REQUEST) {
            // The route view opens only if the first result is a grant; a denial or an empty
            // result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoRouteFragment();
            }
        }
    }

    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.map_popup_actions, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.route_map:
                // With permission already held the route view opens at once. On API 23 and above
                // it is requested, and the flow goes on in onRequestPermissionsResult. Below 23
                // without permission, nothing happens.
                if(Utils.hasLocationPermissions(getActivity())) {
                    gotoRouteFragment();
                } else if(Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSIONS_REQUEST);
                }

                return true;
            case R.id.wo_map:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The map replaces the main fragment without a back stack entry.
                transaction.replace(R.id.fragment_main, WorkOrderMapFragment.newInstance(), "work_order_maps");
                transaction.commit();

                // The selection is cleared on the list fragment registered under
                // "work_order_list", when one is found.
                WorkOrderListFragment listFragment = (WorkOrderListFragment) getFragmentManager().findFragmentByTag("work_order_list");
                if(listFragment != null) {
                    listFragment.setSelectedWorkOrderId(0);
                }

                return true;
            default:
                return false;
        }
    }

    private void gotoRouteFragment() {
        // The route list and route view are changed in one transaction on one back stack entry, so
        // a single Back undoes both.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        WorkOrderRouteFragment detailsFragment = WorkOrderRouteFragment.newInstance();
        Fragment routeListFilterFragment = WorkOrderRouteListFragment.newInstance();
        transaction.add(R.id.fragment_list, routeListFilterFragment, "work_order_route_list_filters");

        transaction.replace(R.id.fragment_main, detailsFragment, "work_order_routes");

        transaction.addToBackStack("work_order_route_list_filters");
        transaction.commit();
    }
}
