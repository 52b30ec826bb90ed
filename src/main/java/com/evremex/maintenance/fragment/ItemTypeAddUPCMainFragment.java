/*
 * Detail pane for one add-UPC record, chosen by mAddUPCId, which comes from saved state after
 * recreation, otherwise from the "id" argument, otherwise stays 0. A positive id loads the record
 * into the item-type and UPC text views and shows the error button only when the record has an
 * error message; id 0 opens ItemTypeAddUPCDialogFragment at once to create a record. The Edit
 * button opens the same dialog for the current id. The dialog reports back through
 * mSaveAddUPCDialogFragmentListener: a positive id reloads this pane, any other id removes the
 * fragment in fragment_main, and either way the list fragment's highlight is set to that id. The
 * list fragment drives it by calling setAddUPCId and then updateAddUPCFragment.
 */
package com.evremex.maintenance.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.utilities.Common;

public class ItemTypeAddUPCMainFragment extends Fragment {
    /**
     * Global Variables
     */
    public static final String TAG = "itemtype_addupc_main";
    public static final String LOG_TAG = "com.evremex.maintenance.ItemTypeAddUPCMainFragment" ;
    /**
     * Bundle key for the id; a value is written under it only when the id is positive.
     */
    private final String SAVED_STATE_ID = "ID";
    /**
     * Zero means no record yet, which sends onActivityCreated down the new-record path.
     */
    private long mAddUPCId;

    private TextView mItemType;
    private TextView mUPC;

    private Button mErrorBtn;
    private Button mEditBtn;

    private Global mGlobal;
    /**
     * Last record loaded; the error button reads its message and does nothing while it is null.
     */
    private ItemTypeAddUPC mAddUPC;

    /**
     * Static Methods
     */
    public static ItemTypeAddUPCMainFragment newInstance() {
        return new ItemTypeAddUPCMainFragment();
    }

    /**
     * The id goes into the arguments under "id", which onActivityCreated reads only on first
     * creation.
     */
    public static ItemTypeAddUPCMainFragment newInstance(long id) {
        ItemTypeAddUPCMainFragment main_frag = new ItemTypeAddUPCMainFragment();
        Bundle  args = new Bundle();
        args.putLong("id", id);
        main_frag.setArguments(args);
        return main_frag;
    }

    /**
     * Lifecycle Methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a Global, or this cast throws ClassCastException.
        mGlobal = (Global)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itemtype_addupc_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            mItemType = (TextView) getView().findViewById(R.id.tvItemType);
            mUPC = (TextView) getView().findViewById(R.id.tvUPC);

            mErrorBtn = (Button) getView().findViewById(R.id.btnError);
            mEditBtn = (Button) getView().findViewById(R.id.btnEdit);

            if (savedInstanceState != null) {
                // Reads 0 when the key is absent, which is the case whenever the id was not
                // positive at save time.
                mAddUPCId = savedInstanceState.getLong(SAVED_STATE_ID, 0);
            }

            // Arguments are read only on first creation; after recreation the saved state is used.
            Bundle args = getArguments();

            if (args != null && savedInstanceState == null) {
                mAddUPCId = args.getLong("id", 0);
            }

            mErrorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAddUPC != null) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), mAddUPC.getErrorMessage()).show();
                    }
                }
            });

            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ItemTypeAddUPCDialogFragment addUPCDialogFragment = ItemTypeAddUPCDialogFragment.newInstance(mAddUPCId);
                        // The listener is held by reference, not in the dialog's arguments, so it
                        // has to be set on each dialog this fragment shows.
                        addUPCDialogFragment.setSaveDialogFragmentListener(mSaveAddUPCDialogFragmentListener);
                        addUPCDialogFragment.show(ft, "addupc_dialog");
                    }
                    catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            // Record exists: fill the views. Otherwise the dialog must collect a new record before
            // there is anything to show.
            if (mAddUPCId > 0) {
                initializeValues();
            } else {
                // A dialog restored after recreation gets the listener back; no second one is shown.
                ItemTypeAddUPCDialogFragment addUPCDialogFragment = (ItemTypeAddUPCDialogFragment) getFragmentManager().findFragmentByTag("addupc_dialog");
                if (addUPCDialogFragment == null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    addUPCDialogFragment = ItemTypeAddUPCDialogFragment.newInstance(mAddUPCId);
                    addUPCDialogFragment.show(ft, "addupc_dialog");
                }
                addUPCDialogFragment.setSaveDialogFragmentListener(mSaveAddUPCDialogFragmentListener);
            }
        }
        catch (Exception e){
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only positive ids are kept, so a pane recreated before a first save reads back 0 and
        // returns to the dialog path.
        if (mAddUPCId >0) {
            outState.putLong(SAVED_STATE_ID, mAddUPCId);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Callbacks
     */
    private Common.OnSaveDialogFragmentListener mSaveAddUPCDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {
        @Override
        public void saveDialogFragment(long id) {
            try  {
                // A positive id means the dialog saved a record; storing it first makes
                // initializeValues load that record.
                if (id > 0) {
                    mAddUPCId = id;
                    mAddUPC = ItemTypeAddUPC.getItemTypeAddUPC(getActivity(), mAddUPCId);
                    initializeValues();
                } else {
                    FragmentManager fm = getFragmentManager();

                    // Removes whatever fragment sits in fragment_main, normally this one, so the
                    // pane closes when nothing was saved.
                    Fragment info_fragment = getFragmentManager().findFragmentById(R.id.fragment_main);
                    if (info_fragment != null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(info_fragment);
                        ft.commit();
                    }
                }

                // Keeps the list highlight on the same record: a save returning 12 highlights row
                // 12.
                ItemTypeAddUPCListFragment add_upc_list_fragment = (ItemTypeAddUPCListFragment) getFragmentManager().findFragmentByTag(ItemTypeAddUPCListFragment.TAG);
                if (add_upc_list_fragment != null) {
                    add_upc_list_fragment.setSelectedItemId(id);
                }
            }

            catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            }
        }
    };

    /**
     * Other Methods
     */
    public void setAddUPCId(long addUPCId) {
        // Stores the id without touching the views; updateAddUPCFragment must follow to show the
        // new record.
        mAddUPCId = addUPCId;
    }

    public void updateAddUPCFragment(){
        initializeValues();
    }

    /**
     * Loads the record for mAddUPCId and fills the views. It relies on the views found in
     * onActivityCreated, so it must run after that; any exception is logged and shown as an alert.
     */
    private void initializeValues() {
        try {
            mAddUPC = ItemTypeAddUPC.getItemTypeAddUPC(getActivity(), mAddUPCId);

            if (mAddUPC != null) {
                mItemType.setText(mAddUPC.getItemTypeCodeToDisplay());
                mUPC.setText(mAddUPC.getUPCToDisplay());

                // Hides the button for both a null and an empty message, so "" counts as no error.
                if (mAddUPC.getErrorMessage() == null || mAddUPC.getErrorMessage().equals("")) {
                    mErrorBtn.setVisibility(View.GONE);
                } else {
                    mErrorBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // Record not found: only the error button is hidden, and the text views keep their
                // previous content.
                mErrorBtn.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }
    }
}
