/*
 * Shows one purchase-order receive record with its transaction detail lines, and lets the user
 * edit the header, add or open detail lines, read the stored error message and queue the receive
 * for submission. onActivityCreated takes the record id from the arguments or the saved state,
 * loads the header through initializeValues and starts a CursorLoader whose query selects detail
 * rows for that id. The two save listeners handed to the dialogs call back into this fragment: the
 * header listener adopts the saved id or removes the fragment, and the detail listener reloads
 * both the header and the list. After submit and after either save, the sibling fragment tagged
 * "receive_list" is refreshed when it exists.
 */
package com.evremex.maintenance.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.TransactionDetailCursorAdapter;
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.TimeZone;

public class ReceiveMainFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    //region Private
    private Global mGlobal;
    /**
     * Long date format in the device's default time zone, used only to render the receive date.
     */
    private DateFormat mLocalDF;
    /**
     * Header record loaded by initializeValues; null until then or when no record matches the id,
     * so the click handlers check it before use.
     */
    private POReceive mReceive;
    /**
     * Zero means no saved header yet and leads to the new-record dialog; a positive id drives
     * header loading, adding details and the loader's selection.
     */
    private long mReceiveId;
    //endregion

    //region Views
    private TextView mPOId;
    private TextView mInvLocationLabel;
    private TextView mDateReceivedLabel;
    private TextView mInvLocation;
    private TextView mDateReceived;
    private Button mErrorBtn;
    private Button mSubmitBtn;
    private Button mEditBtn;
    private Button mAddDetailBtn;

    private ListView mDetailsList;

    /**
     * Created with a null cursor; rows appear only once onLoadFinished swaps in the loader's
     * cursor.
     */
    private TransactionDetailCursorAdapter mListAdapter;
    //endregion

    //region Constants
    public static final int LOADER_ID = 15;
    public static final String TAG = "receive_main";
    /**
     * Bundle key written by onSaveInstanceState and read back in onActivityCreated after
     * recreation.
     */
    private final String SAVED_STATE_ID = "ID";
    public static final String LOG_TAG = "com.evremex.maintenance.ReceiveMainFragment";
    //endregion

    public ReceiveMainFragment() {
    }

    /**
     * No arguments are set, so the id stays 0 unless setReceiveId is called before
     * onActivityCreated, and the fragment then opens the dialog for a new receive.
     */
    public static ReceiveMainFragment newInstance() {
        ReceiveMainFragment f = new ReceiveMainFragment();

        return f;
    }

    /**
     * The id is stored under "id" and is read only when there is no saved state.
     */
    public static ReceiveMainFragment newInstance(long id) {
        ReceiveMainFragment f = new ReceiveMainFragment();

        Bundle args = new Bundle();
        args.putLong("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGlobal = (Global)getActivity().getApplication();
        mLocalDF = android.text.format.DateFormat.getLongDateFormat(getActivity());
        mLocalDF.setTimeZone(TimeZone.getDefault());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inventory_batch_main, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Any failure while wiring views or listeners is logged and shown in an alert instead of
        // propagating out of the lifecycle call.
        try {
            mPOId = (TextView) getView().findViewById(R.id.tvHeader);
            mInvLocationLabel = (TextView) getView().findViewById(R.id.tvValue1Label);
            mDateReceivedLabel = (TextView) getView().findViewById(R.id.tvValue2Label);
            mInvLocation = (TextView) getView().findViewById(R.id.tvValue1);
            mDateReceived = (TextView) getView().findViewById(R.id.tvValue2);
            mErrorBtn = (Button)getView().findViewById(R.id.btnError);
            mSubmitBtn = (Button)getView().findViewById(R.id.btnSubmit);
            mEditBtn = (Button)getView().findViewById(R.id.btnEdit);
            mAddDetailBtn = (Button)getView().findViewById(R.id.btnAddItem);

            mDetailsList = (ListView)getView().findViewById(R.id.lvDetailsList);

            // Because only positive ids are saved, a fragment recreated while still holding 0
            // reads the default 0 here and takes the new-record path again.
            if (savedInstanceState != null)
                mReceiveId = savedInstanceState.getLong(SAVED_STATE_ID, 0);

            // Arguments are read only on first creation; after recreation the saved id is used.
            // A missing key yields 0 in either case.
            Bundle args = getArguments();
            if (args != null && savedInstanceState == null)
                mReceiveId = args.getLong("id", 0);

            // The error button is visible only when initializeValues found a non-empty error
            // message.
            mErrorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mReceive != null) {
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), mReceive.getErrorMessage()).show();
                    }
                }
            });
            // Submitting assigns a fresh GUID, sets the Queued status and writes the record; the
            // list fragment is refreshed even when there was no record to write.
            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (mReceive != null) {
                            mReceive.setRandomGUID();
                            mReceive.setStatus(Common.ICTransactionStatusType.Queued.index());
                            mReceive.write(getActivity());
                        }
                        //update list
                        ReceiveListFragment fragment =
                                (ReceiveListFragment) getFragmentManager().findFragmentByTag("receive_list");
                        if (fragment != null)
                            fragment.updateListView();


                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });
            // Editing reuses the header listener, so saving from here reloads this fragment with
            // the returned id.
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ReceiveDialogFragment fragment = ReceiveDialogFragment.newInstance(mReceiveId);
                        fragment.setSaveDialogFragmentListener(mSaveReceiveDialogFragmentListener);
                        fragment.show(ft, "receive_dialog");

                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });
            // Adding a detail is ignored until the header has a positive id, because the new
            // detail is tied to that id.
            mAddDetailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        if (mReceiveId > 0) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            TransactionDetailDialogFragment fragment = TransactionDetailDialogFragment.newInstance();
                            fragment.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
                            fragment.setReceiveId(mReceiveId);
                            fragment.show(ft, "transaction_detail_dialog");
                        }

                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // The id argument is the row id the cursor adapter reports for the clicked row, so the
            // dialog opens that existing detail line.
            mDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        TransactionDetailDialogFragment fragment = TransactionDetailDialogFragment.newInstance(id);
                        fragment.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
                        fragment.show(ft, "transaction_detail_dialog");


                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });

            // A positive id shows an existing receive. Otherwise the tagged dialog is looked up
            // first, and the listener is set in both branches because a listener field is not
            // restored with a dialog the framework recreates.
            if (mReceiveId > 0 )
                initializeValues();
            else {
                //open edit dialog, or reattach to one restored after a configuration change
                ReceiveDialogFragment fragment =
                        (ReceiveDialogFragment) getFragmentManager().findFragmentByTag("receive_dialog");
                if (fragment == null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    fragment = ReceiveDialogFragment.newInstance(mReceiveId);
                    fragment.show(ft, "receive_dialog");
                }
                fragment.setSaveDialogFragmentListener(mSaveReceiveDialogFragmentListener);
            }

            // initLoader reuses an existing loader with this id across recreation; the query is
            // rebuilt only through restartLoader. A loader created while the id is 0 selects rows
            // with receiveid 0.
            mListAdapter = new TransactionDetailCursorAdapter(getActivity(), null, 0);
            mDetailsList.setAdapter(mListAdapter);
            getLoaderManager().initLoader(LOADER_ID, null, this);

        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Zero is left out, so a restore treats the fragment as a new receive.
        if (mReceiveId > 0)
            outState.putLong(SAVED_STATE_ID, mReceiveId);

        super.onSaveInstanceState(outState);
    }


    /**
     * Only takes effect if called before onActivityCreated and when there are no arguments,
     * because arguments overwrite the field on first creation; calling it later does not reload
     * anything.
     */
    public void setReceiveId(long id) {
        mReceiveId = id;
    }

    /**
     * restartLoader is needed instead of initLoader so that onCreateLoader builds a new selection
     * from the current mReceiveId.
     */
    public void updateReceiveFragment() {

        initializeValues();
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * A positive id is adopted and the header reloaded; any other id removes whatever fragment
     * occupies R.id.fragment_main. The list fragment is then refreshed and given the same id as
     * its selection, even when that id is 0.
     */
    private Common.OnSaveDialogFragmentListener mSaveReceiveDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {
        @Override
        public void saveDialogFragment(long id) {
            try {

                //if add new delete the fragment altogether
                if (id > 0) {
                    mReceiveId = id;
                    //update
                    initializeValues();
                }
                else {
                    FragmentManager fragmentManager = getFragmentManager();
                    Fragment f = getFragmentManager().findFragmentById(R.id.fragment_main);
                    if (f != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(f);
                        transaction.commit();
                    }

                }

                //update list
                ReceiveListFragment fragment =
                        (ReceiveListFragment)getFragmentManager().findFragmentByTag("receive_list");
                if (fragment != null) {
                    fragment.updateListView();
                    fragment.setSelectedId(id);
                }

            } catch (Exception ex) {
                Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(),
                        getResources().getString(R.string.error), ex.getMessage()).show();
            }
        }
    };

    /**
     * The detail id is not used; any detail save reloads the header, which can change submit
     * visibility, restarts the detail query and refreshes the list fragment.
     */
    private Common.OnSaveDialogFragmentListener mSaveDetailDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {
        @Override
        public void saveDialogFragment(long id) {

            try {
                updateReceiveFragment();

                //update list
                ReceiveListFragment fragment =
                        (ReceiveListFragment) getFragmentManager().findFragmentByTag("receive_list");
                if (fragment != null)
                    fragment.updateListView();
            } catch (Exception ex) {
                Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(),
                        getResources().getString(R.string.error), ex.getMessage()).show();
            }
        }
    };

    /**
     * Reads the header for the current id and updates the labels, values and button visibility.
     * For example, a record with an empty or null error message and no details hides both the
     * error and submit buttons.
     */
    private void initializeValues() {

        try {

            // When this returns null, only the two buttons are hidden and the header text views
            // keep whatever they showed before.
            mReceive = POReceive.getPOReceive(getActivity(), mReceiveId);

            mInvLocationLabel.setText(getResources().getString(R.string.inventory_location_no_col));
            mDateReceivedLabel.setText(getResources().getString(R.string.date));
            if (mReceive != null) {

                // The PO id is formatted into the receive_po string resource as its format
                // argument.
                mPOId.setText(getResources().getString(R.string.receive_po, mReceive.getPOId()));
                mInvLocation.setText(mReceive.getInventoryLocation());
                mDateReceived.setText(mReceive.getReceiveDateToDisplay(mLocalDF));

                //errors
                if (mReceive.getErrorMessage() != null && !mReceive.getErrorMessage().equals(""))
                    mErrorBtn.setVisibility(View.VISIBLE);
                else
                    mErrorBtn.setVisibility(View.GONE);


                //submit
                if (mReceive.getDetails() != null && mReceive.getDetails().size() > 0)
                    mSubmitBtn.setVisibility(View.VISIBLE);
                else
                    mSubmitBtn.setVisibility(View.GONE);

            }
            else {
                mErrorBtn.setVisibility(View.GONE);
                mSubmitBtn.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The selection is built by concatenating the long id, so an id of 42 gives "receiveid =
        // 42"; no selection arguments or sort order are passed.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, TransactionDetail.Projection,
                "receiveid = " +  mReceiveId, null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers
        // and closes them itself.
        mListAdapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mListAdapter.swapCursor(null);
    }
}
