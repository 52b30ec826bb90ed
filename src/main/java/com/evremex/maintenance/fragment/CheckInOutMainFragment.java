/*
 * Shows one check-in/out record's header (work order, inventory location, requested date) and its
 * transaction detail lines, and lets the user edit the header, add or open detail lines, read the
 * record's error text and queue it for submission. The record id comes from the "id" argument on
 * first creation or from saved state after recreation. initializeValues reloads the record from
 * storage and fills the views, while a cursor loader filtered on the same id feeds the detail
 * list. The two save listeners are handed to the dialogs this fragment opens, and each one also
 * asks the fragment tagged "checkinout_list" to refresh.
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
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.TimeZone;

public class CheckInOutMainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String LOG_TAG = "com.evremex.maintenance.CheckInOutMainFragment";
    public static final String TAG = "checkinout_main";
    public static final int LOADER_ID = 11;
    /**
     * Key for the id in saved state; the arguments use the separate key "id".
     */
    private final String SAVED_STATE_ID = "ID";

    private Global mGlobal;

    /**
     * Id of the record on screen; 0 or less means no saved record, which blocks adding details and
     * opens the header dialog on creation.
     */
    private long mCheckInOutId;
    /**
     * Record loaded from storage for the current id; while it is null, the error click does
     * nothing and submit writes nothing.
     */
    private WOCheckInOut mCheckInOut;

    private TransactionDetailCursorAdapter mListAdapter;

    /**
     * Long date format in the device's default zone, used to render the requested date.
     */
    private DateFormat mLocalDF;

    private TextView mWOId, mInvLocation, mDateRequested;
    private TextView mInvLocationLabel, mDateRequestedLabel;
    private Button mErrorBtn, mSubmitBtn, mEditBtn;
    private Button mAddDetailBtn;
    private ListView mDetailsList;

    /**
     * Header dialog callback. A positive id is adopted, reloaded and painted. Any other id removes
     * whatever fragment sits in R.id.fragment_main, closing the detail pane. In both cases the
     * list fragment refreshes and selects the id, so saving record 42 highlights row 42.
     */
    private Common.OnSaveDialogFragmentListener mSaveCheckInOutDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {
        public void saveDialogFragment(long id) {
            try {
                if (id > 0) {
                    mCheckInOutId = id;
                    mCheckInOut = WOCheckInOut.getWOCheckInOut(getActivity(), mCheckInOutId);
                    initializeValues();
                }
                else {
                    FragmentManager fm = getFragmentManager();
                    Fragment fragment = (getFragmentManager().findFragmentById(R.id.fragment_main));
                    if (fragment != null) {
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                    }
                }

                CheckInOutListFragment listFragment = (CheckInOutListFragment) getFragmentManager().findFragmentByTag("checkinout_list");

                if (listFragment != null) {
                    listFragment.updateListView();
                    listFragment.setSelectedId(id);
                }
            }
            catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            }
        }
    };

    /**
     * Detail dialog callback: repaints the header, since submit visibility depends on the detail
     * count, and restarts the loader so the list shows the saved line.
     */
    private Common.OnSaveDialogFragmentListener mSaveDetailDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {
        public void saveDialogFragment(long id) {
            try {
                updateCheckInOutFragment();

                CheckInOutListFragment listFragment = (CheckInOutListFragment) getFragmentManager().findFragmentByTag("checkinout_list");

                if (listFragment != null) {
                    listFragment.updateListView();
                }
            }
            catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            }
        }
    };

    /**
     * With no arguments, the id stays 0 unless setCheckInOutId is called first, so the header
     * dialog opens for a new record.
     */
    public static CheckInOutMainFragment newInstance()
    {
        return new CheckInOutMainFragment();
    }

    /**
     * The "id" argument is read in onActivityCreated only when there is no saved state.
     */
    public static CheckInOutMainFragment newInstance(long checkInOutId)
    {
        CheckInOutMainFragment cmf = new CheckInOutMainFragment();

        Bundle b = new Bundle();
        b.putLong("id", checkInOutId);
        cmf.setArguments(b);

        return cmf;
    }

    public CheckInOutMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the application object to be a Global, otherwise the cast throws.
        mGlobal = ((Global) getActivity().getApplication());

        mLocalDF = android.text.format.DateFormat.getLongDateFormat(getActivity());
        mLocalDF.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout has generic header and value slots, whose label texts are set in
        // initializeValues.
        return inflater.inflate(R.layout.inventory_batch_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            mWOId = (TextView) getView().findViewById(R.id.tvHeader);
            mInvLocationLabel = (TextView) getView().findViewById(R.id.tvValue1Label);
            mDateRequestedLabel = (TextView) getView().findViewById(R.id.tvValue2Label);
            mInvLocation = (TextView)getView().findViewById(R.id.tvValue1);
            mDateRequested = (TextView)getView().findViewById(R.id.tvValue2);
            mErrorBtn = (Button)getView().findViewById(R.id.btnError);
            mSubmitBtn = (Button)getView().findViewById(R.id.btnSubmit);
            mEditBtn = (Button)getView().findViewById(R.id.btnEdit);
            mAddDetailBtn = (Button)getView().findViewById(R.id.btnAddItem);
            mDetailsList = (ListView)getView().findViewById(R.id.lvDetailsList);

            // The "id" argument is read only on first creation; after recreation the restored id
            // is used.
            if (savedInstanceState != null)
                mCheckInOutId = savedInstanceState.getLong(SAVED_STATE_ID, 0L);

            Bundle b = getArguments();
            if (b != null && savedInstanceState == null)
                mCheckInOutId = b.getLong("id", 0L);

            mErrorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is only visible when the error message is non-empty (see
                    // initializeValues).
                    if (mCheckInOut != null) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), mCheckInOut.getErrorMessage()).show();
                    }
                }
            });

            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mCheckInOut != null) {
                            // Gives the record a fresh GUID and Queued status, then writes it
                            // back; the header here is not repainted, only the list fragment is
                            // refreshed.
                            mCheckInOut.setRandomGUID();
                            mCheckInOut.setStatus(Common.ICTransactionStatusType.Queued.index());
                            mCheckInOut.write(getActivity());
                        }

                        CheckInOutListFragment listFragment = (CheckInOutListFragment) getFragmentManager().findFragmentByTag("checkinout_list");
                        if (listFragment != null)
                            listFragment.updateListView();
                    }
                    catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // Uses the tag "checkout_dialog", the same tag onActivityCreated looks up
                        // to reuse a recreated dialog.
                        CheckInOutDialogFragment dialog = CheckInOutDialogFragment.newInstance(mCheckInOutId);
                        dialog.setSaveDialogFragmentListener(mSaveCheckInOutDialogFragmentListener);
                        dialog.show(fragmentTransaction, "checkout_dialog");
                    }
                    catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mAddDetailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Details need a saved header, so with id 0 or less the click does
                        // nothing.
                        if (mCheckInOutId > 0) {
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            TransactionDetailDialogFragment dialog = TransactionDetailDialogFragment.newInstance();
                            dialog.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
                            // The new detail is tied to the current header id before the dialog
                            // shows.
                            dialog.setCheckInOutId(mCheckInOutId);
                            dialog.show(fragmentTransaction, "transaction_detail_dialog");
                        }
                    }
                    catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            mDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    try {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // The adapter's item id for the clicked row selects the detail to edit.
                        TransactionDetailDialogFragment dialog = TransactionDetailDialogFragment.newInstance(id);
                        dialog.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
                        dialog.show(fragmentTransaction, "transaction_detail_dialog");
                    }
                    catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            // With no saved record, the header dialog opens instead of filling the form, or one
            // restored after recreation gets its listener back.
            if (mCheckInOutId > 0)
                initializeValues();
            else {
                // Looking the dialog up by tag first prevents a second copy after recreation. The
                // listener is attached in both branches because it is not restored with the
                // dialog.
                FragmentManager fm = getFragmentManager();
                CheckInOutDialogFragment dialog = (CheckInOutDialogFragment) fm.findFragmentByTag("checkout_dialog");
                if (dialog == null) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    dialog = CheckInOutDialogFragment.newInstance(mCheckInOutId);
                    dialog.show(fragmentTransaction, "checkout_dialog");
                }
                dialog.setSaveDialogFragmentListener(mSaveCheckInOutDialogFragmentListener);
            }

            // The adapter starts without a cursor; onLoadFinished supplies the query result.
            mListAdapter = new TransactionDetailCursorAdapter(getActivity(), null, 0);
            mDetailsList.setAdapter(mListAdapter);
            // Loaded from transaction details query
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a positive id is saved; otherwise the restored value defaults to 0 and the header
        // dialog reopens.
        if (mCheckInOutId > 0)
            outState.putLong(SAVED_STATE_ID, mCheckInOutId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the id without reloading. onActivityCreated overwrites it when saved state exists, or
     * when an "id" argument exists on first creation. A call made after that needs
     * updateCheckInOutFragment to take effect.
     */
    public void setCheckInOutId(long id) {
        mCheckInOutId = id;
    }

    /**
     * restartLoader is needed because onCreateLoader reads mCheckInOutId into the selection only
     * when a loader is built; initLoader would keep the old query.
     */
    public void updateCheckInOutFragment() {
        initializeValues();
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    private void initializeValues() {
        try {
            // The record is reloaded on every call so that changes written by the dialogs appear.
            mCheckInOut = WOCheckInOut.getWOCheckInOut(getActivity(), mCheckInOutId);

            // The labels are set here because the shared layout's label slots carry no fixed text.
            mInvLocationLabel.setText(getResources().getString(R.string.inventory_location_no_col));
            mDateRequestedLabel.setText(getResources().getString(R.string.date));

            if (mCheckInOut != null) {
                mWOId.setText(getResources().getString(R.string.checkinout_wo, mCheckInOut.getWOId()));
                mInvLocation.setText(mCheckInOut.getInventoryLocation());
                mDateRequested.setText(mCheckInOut.getDateRequestedToDisplay(mLocalDF));

                // A null or empty message hides the button.
                if (mCheckInOut.getErrorMessage() != null && !mCheckInOut.getErrorMessage().equals(""))
                    mErrorBtn.setVisibility(View.VISIBLE);
                else
                    mErrorBtn.setVisibility(View.GONE);

                // Submit only appears once the record has at least one detail. A new header with
                // zero details keeps it hidden until the detail listener repaints after the first
                // save.
                if (mCheckInOut.getDetails() != null && mCheckInOut.getDetails().size() > 0)
                    mSubmitBtn.setVisibility(View.VISIBLE);
                else
                    mSubmitBtn.setVisibility(View.GONE);
            }
            else {
                mErrorBtn.setVisibility(View.GONE);
                mSubmitBtn.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create new cursor loader
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                ManagerUris.CONTENT_TRANSACTIONDETAIL_URI, TransactionDetail.Projection, "checkinoutid = " + mCheckInOutId, null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns its cursors, so the previous one is swapped out without being closed
        // here.
        mListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped before the loader closes the cursor it supplied.
        mListAdapter.swapCursor(null);
    }
}
