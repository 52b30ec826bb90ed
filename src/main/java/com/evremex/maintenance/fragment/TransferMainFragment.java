/*
 * Detail pane for one inventory transfer. Its header fields come from ICTransfer.getICTransfer,
 * keyed by mTransferId, and its detail lines come from a CursorLoader over the transaction-detail
 * URI filtered by that same id. mTransferId is set from the "id" argument, from saved state,
 * through setTransferId, or by the transfer dialog's save callback; 0 means there is no transfer
 * yet and opens TransferDialogFragment. The buttons open the transfer edit dialog, open a detail
 * dialog for a new or tapped line, show the stored error, or queue the transfer for submission.
 * After each save, the two listeners refresh this pane and ask the TransferListFragment found by
 * its tag to reload.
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
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.TimeZone;

public class TransferMainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String LOG_TAG = "com.evremex.maintenance.TransferMainFragment";

    public static final String TAG = "transfer_main";

    /**
     * Id of the detail-line cursor loader; updateTransferFragment restarts it whenever the
     * transfer id changes.
     */
    public static final int LOADER_ID = 13;

    private Global mGlobal;
    private TextView mHeader;
    private TextView mFromLocationLabel;
    private TextView mToLocationLabel;
    private TextView mFromLocation;
    private TextView mToLocation;
    private TextView mTransferDate;
    private Button mErrorBtn;
    private Button mSubmitBtn;
    private Button mEditBtn;
    private Button mAddDetailBtn;
    private ListView mDetailsList;
    private TransactionDetailCursorAdapter mListAdapter;
    /**
     * Long date format for the device locale and default time zone, used for the transfer date.
     */
    private DateFormat mLocalDF;
    
    /**
     * Null until initializeValues finds a transfer; the error and submit handlers check for null
     * before use.
     */
    private ICTransfer mTransfer;
    /**
     * Transfer shown here; 0 means no saved transfer, and any value above 0 enables loading and
     * adding details.
     */
    private long mTransferId;

    /**
     * Key for saved state; it differs from the "id" argument key, and the two are read under
     * different conditions.
     */
    private final String SAVED_STATE_ID = "ID";

    public static TransferMainFragment newInstance() {
        TransferMainFragment fragment = new TransferMainFragment();
        return fragment;
    }

    public static TransferMainFragment newInstance(long transferId) {
        TransferMainFragment fragment = new TransferMainFragment();

        Bundle args = new Bundle();
        // Read in onActivityCreated only on first creation; after recreation the saved-state value
        // is used.
        args.putLong("id", transferId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGlobal = (Global) getActivity().getApplication();
        mLocalDF = android.text.format.DateFormat.getLongDateFormat(getActivity());
        // Date display follows the device's current time zone.
        mLocalDF.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the layout_ attributes on the layout's root element are
        // not applied against a container. The generic value fields of this layout are relabeled
        // as from and to locations in initializeValues.
        return inflater.inflate(R.layout.inventory_batch_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mHeader = (TextView) getView().findViewById(R.id.tvHeader);
            mTransferDate = (TextView) getView().findViewById(R.id.tvDate);
            mFromLocationLabel = (TextView) getView().findViewById(R.id.tvValue1Label);
            mToLocationLabel = (TextView) getView().findViewById(R.id.tvValue2Label);
            mFromLocation = (TextView) getView().findViewById(R.id.tvValue1);
            mToLocation = (TextView) getView().findViewById(R.id.tvValue2);
            mErrorBtn = (Button) getView().findViewById(R.id.btnError);
            mSubmitBtn = (Button) getView().findViewById(R.id.btnSubmit);
            mEditBtn = (Button) getView().findViewById(R.id.btnEdit);
            mAddDetailBtn = (Button) getView().findViewById(R.id.btnAddItem);
            mDetailsList = (ListView) getView().findViewById(R.id.lvDetailsList);

            // Arguments are read only on first creation; after recreation the restored id is used.
            if (savedInstanceState != null) {
                mTransferId = savedInstanceState.getLong(SAVED_STATE_ID, 0);
            }
            Bundle args = getArguments();
            if (args != null && savedInstanceState == null) {
                mTransferId = args.getLong("id", 0);
            }

            // The error button is shown only when the transfer has a non-empty error message, so
            // this handler normally runs with text to show.
            mErrorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTransfer != null)
                        Common.getSimpleAlertDialog(TransferMainFragment.this.getActivity(),
                                TransferMainFragment.this.getResources().getString(R.string.error), mTransfer.getErrorMessage()).show();
                }
            });
            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mTransfer != null) {
                            // GUID and Queued status are set before write so the stored record
                            // carries both; the list is then reloaded to show the new status.
                            mTransfer.setRandomGUID();
                            mTransfer.setStatus(Common.ICTransactionStatusType.Queued.index());
                            mTransfer.write(TransferMainFragment.this.getActivity());
                        }
                        // The list is refreshed even when no transfer is loaded.
                        TransferListFragment tlf =
                                (TransferListFragment)TransferMainFragment.this.getFragmentManager().findFragmentByTag(TransferListFragment.TAG);
                        if (tlf != null) {
                            tlf.updateListView();
                        }
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(TransferMainFragment.this.getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(TransferMainFragment.this.getActivity(), TransferMainFragment.this.getResources().getString(
                                R.string.error), ex.getMessage()).show();
                    }
                }
            });
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final FragmentManager fm = getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        // The dialog gets the current id and reports the saved id through
                        // mSaveTransferDialogFragmentListener.
                        TransferDialogFragment tdf = TransferDialogFragment.newInstance(mTransferId);
                        tdf.setSaveDialogFragmentListener(mSaveTransferDialogFragmentListener);
                        tdf.show(ft, "transfer_dialog");
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(TransferMainFragment.this.getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(TransferMainFragment.this.getActivity(), TransferMainFragment.this.getResources().getString(
                                R.string.error), ex.getMessage()).show();
                    }
                }
            });
            mAddDetailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Detail lines need a saved transfer to attach to, so with id 0 this
                        // button does nothing.
                        if (mTransferId > 0) {
                            final FragmentManager fm = getFragmentManager();
                            final FragmentTransaction ft = fm.beginTransaction();
                            TransactionDetailDialogFragment tddf = TransactionDetailDialogFragment.newInstance();
                            tddf.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
                            // Ties the new detail line to this transfer.
                            tddf.setTransferId(mTransferId);
                            tddf.show(ft, "transaction_detail_dialog");
                        }
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(TransferMainFragment.this.getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(TransferMainFragment.this.getActivity(), TransferMainFragment.this.getResources().getString(
                                R.string.error), ex.getMessage()).show();
                    }
                }
            });

			mDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
		    	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		    		try {
                        final FragmentManager fm = getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
				    	// The tapped line is opened by its list item id; saving it runs the same
				    	// refresh as adding a line.
				    	TransactionDetailDialogFragment tddf = TransactionDetailDialogFragment.newInstance(id);
                        tddf.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
				    	tddf.show(ft, "transaction_detail_dialog");
		    		} catch (Exception ex) {
                        Common.SaveExceptionToLog(TransferMainFragment.this.getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(TransferMainFragment.this.getActivity(), TransferMainFragment.this.getResources().getString(
                                R.string.error), ex.getMessage()).show();
		    		}
		    	}
			});

            // An id of 0 means a new transfer. The edit dialog opens immediately, or one restored
            // after recreation is reattached; its listener either adopts the saved id or removes
            // this pane.
            if (mTransferId > 0) {
                initializeValues();
            } else {
                final FragmentManager fm = getFragmentManager();
                TransferDialogFragment tdf = (TransferDialogFragment) fm.findFragmentByTag("transfer_dialog");
                if (tdf == null) {
                    final FragmentTransaction ft = fm.beginTransaction();
                    tdf = TransferDialogFragment.newInstance(mTransferId);
                    tdf.show(ft, "transfer_dialog");
                }
                // Set in both branches because a dialog restored after recreation is a new object
                // and must get the listener again.
                tdf.setSaveDialogFragmentListener(mSaveTransferDialogFragmentListener);
            }

            // Starts with no cursor; onLoadFinished supplies one.
            mListAdapter = new TransactionDetailCursorAdapter(getActivity(), null, 0);
            mDetailsList.setAdapter(mListAdapter);
            LoaderManager lm = getLoaderManager();
            // Must run after mTransferId is settled, because onCreateLoader builds its filter from
            // it; with id 0 the query matches transferid = 0.
            lm.initLoader(LOADER_ID, null, this);
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), this.getResources().getString(
                    R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a real id is saved. Otherwise recreation reads the default 0 and takes the
        // new-transfer path, which reattaches the open dialog.
        if (mTransferId > 0)
            outState.putLong(SAVED_STATE_ID, mTransferId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only stores the id; the caller must then call updateTransferFragment to show it, as the list
     * fragment does.
     */
    public void setTransferId(long transferId) {
    	mTransferId = transferId;
    }
    
    /**
     * A restart is required because the loader's selection holds the id it was created with;
     * initLoader would keep the old query.
     */
    public void updateTransferFragment() {
    	initializeValues();
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(LOADER_ID, null, this);
    }
    
    private void initializeValues() {
        try {
            // The labels are set even when the lookup returns null, so the pane shows empty values
            // under the right captions.
            mTransfer = ICTransfer.getICTransfer(this.getActivity(), mTransferId);
            mFromLocationLabel.setText(this.getResources().getString(R.string.from_location));
            mToLocationLabel.setText(this.getResources().getString(R.string.to_location));
            if (mTransfer != null) {
                mHeader.setText(this.getResources().getString(R.string.inventory_transfer));
                mFromLocation.setText(mTransfer.getFromLocationToDisplay());
                mToLocation.setText(mTransfer.getToLocationToDisplay());
                mTransferDate.setText(mTransfer.getTransferDateToDisplay(mLocalDF));
                // Null and empty messages both hide the error button.
                if (mTransfer.getErrorMessage() != null && !mTransfer.getErrorMessage().equals(""))
                    mErrorBtn.setVisibility(View.VISIBLE);
                else
                    mErrorBtn.setVisibility(View.GONE);
                // Submit is offered only when the transfer has at least one detail line.
                if (mTransfer.getDetails() != null && mTransfer.getDetails().size() > 0)
                    mSubmitBtn.setVisibility(View.VISIBLE);
                else
                    mSubmitBtn.setVisibility(View.GONE);
            } else {
                mErrorBtn.setVisibility(View.GONE);
                mSubmitBtn.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), this.getResources().getString(
                    R.string.error), ex.getMessage()).show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;
        // The filter is built by concatenating the numeric id, with no selection arguments and no
        // sort order; for id 42 it is "transferid = 42".
        cursorLoader = new CursorLoader(getActivity(), ManagerUris.CONTENT_TRANSACTIONDETAIL_URI,
                TransactionDetail.Projection, "transferid = " + mTransferId,
                null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor; the loader closes it.
        mListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor before the loader closes it.
        mListAdapter.swapCursor(null);
    }

    /**
     * Receives the id saved by the transfer dialog. A positive id becomes this pane's transfer; 0
     * or less removes whatever fragment occupies R.id.fragment_main. Either way, the list reloads
     * and selects that id. Example: a new transfer saved as 57 fills this header and selects row
     * 57 once the reload finishes, while 0 clears the list selection.
     */
    private Common.OnSaveDialogFragmentListener mSaveTransferDialogFragmentListener
            = new Common.OnSaveDialogFragmentListener() {
        @Override
        public void saveDialogFragment(long id) {
            try {
                if (id > 0) {
                    mTransferId = id;
                    initializeValues();
                } else {
                    final FragmentManager fm = getFragmentManager();
                    // Looked up by container id rather than tag, so the removal targets whatever
                    // fragment currently sits in the main pane.
                    Fragment f = getFragmentManager().findFragmentById(R.id.fragment_main);
                    if (f != null) {
                        final FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(f);
                        ft.commit();
                    }
                }
                TransferListFragment tlf =
                        (TransferListFragment)TransferMainFragment.this.getFragmentManager().findFragmentByTag(TransferListFragment.TAG);
                if (tlf != null) {
                    tlf.updateListView();
                    tlf.setSelectedId(id);
                }
            } catch (Exception ex) {
                Common.SaveExceptionToLog(TransferMainFragment.this.getActivity(), ex, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(), TransferMainFragment.this.getResources().getString(
                        R.string.error), ex.getMessage()).show();
            }

        }
    };

    /**
     * The saved line's id is not used here. The header is reread, because submit visibility
     * depends on the detail count, the detail cursor is reloaded, and the list is refreshed.
     */
    private Common.OnSaveDialogFragmentListener mSaveDetailDialogFragmentListener
            = new Common.OnSaveDialogFragmentListener() {
        @Override
        public void saveDialogFragment(long id) {
            try {
            	updateTransferFragment();
                TransferListFragment tlf =
                        (TransferListFragment)TransferMainFragment.this.getFragmentManager().findFragmentByTag(TransferListFragment.TAG);
                if (tlf != null)
                    tlf.updateListView();
            } catch (Exception ex) {
                Common.SaveExceptionToLog(TransferMainFragment.this.getActivity(), ex, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(), TransferMainFragment.this.getResources().getString(
                        R.string.error), ex.getMessage()).show();
            }

        }
    };
}
