/*
 * Shows one add-new item type record read from the database and opens an edit dialog for it. The
 * record id comes from the newInstance argument or, after recreation, from saved state, which
 * takes precedence. A positive id loads the record through initializeValues; otherwise the add
 * dialog opens at once. The dialog reports back through mSaveAddNewDialogFragmentListener: a
 * positive id is stored and the form reloaded, any other id removes the fragment in fragment_main,
 * and in both cases the list fragment tagged itemtype_addnew_list gets the id to highlight. The
 * list fragment can also redirect this one by calling setAddNewId and then updateAddNewFragment.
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
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;
import com.evremex.maintenance.utilities.Common;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ItemTypeAddNewMainFragment extends Fragment {

	public static final String TAG = "itemtype_addnew_main";
    public static final String LOG_TAG = "com.evremex.maintenance.ItemTypeAddNewMainFragment";
    
    /**
     * This key is written only when the id is positive, so its presence in a restored bundle means
     * a real record was shown.
     */
    private final String SAVED_STATE_ID = "ID";
	
    private TextView mCode;
    private TextView mDescription;
    private TextView mUPC;
    private TextView mLocation;
	private TextView mQuantity;
	private TextView mBillPrice;
	private TextView mCostPrice;
	private TextView mMake;
	private TextView mModel;
	private Button mErrorBtn;
	private Button mEditBtn;
	
	/**
	 * An id of 0 or less means no record yet; onActivityCreated and onSaveInstanceState both
	 * branch on that.
	 */
	private long mAddNewId;
	
	private Global mGlobal;
	private ItemTypeAddNew mAddNew;
	
	private DecimalFormat mDF;
	private DecimalFormat mCF;

	/**
	 * The framework recreates fragments through this public no-argument constructor, so the id has
	 * to travel in the arguments and not in constructor parameters.
	 */
	public ItemTypeAddNewMainFragment() { }

	public static ItemTypeAddNewMainFragment newInstance() {
		return new ItemTypeAddNewMainFragment();
	}
	
	public static ItemTypeAddNewMainFragment newInstance(long aItemId) {
		ItemTypeAddNewMainFragment detailFragment = new ItemTypeAddNewMainFragment();
        Bundle args = new Bundle();
        // The key "id" must match the one read back in onActivityCreated.
        args.putLong("id", aItemId);
        detailFragment.setArguments(args);
        return detailFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The cast requires the application object to be a Global.
        mGlobal = (Global) getActivity().getApplication();
        
        // Allow max 4 fraction digits for quantity
        mDF = (DecimalFormat) NumberFormat.getNumberInstance();
        // Quantity shows up to 4 fraction digits and forces none, e.g. 1.23456 becomes 1.2346 and
        // 2.0 becomes 2; the separators follow the default locale.
        mDF.setMaximumFractionDigits(4);
        
        // 2 decimal places wanted for prices
        mCF = (DecimalFormat) NumberFormat.getNumberInstance();
        mCF.setMaximumFractionDigits(2);
        // Prices always show exactly two digits, e.g. 3 becomes 3.00 and 3.456 becomes 3.46.
        mCF.setMinimumFractionDigits(2);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the root layout parameters in the XML are not applied to a
		// container.
		View view = inflater.inflate(R.layout.itemtype_addnew_main, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
            // getView is non-null here because onCreateView has already returned the inflated
            // layout.
            mCode = (TextView)getView().findViewById(R.id.tvHeader);
            mDescription = (TextView)getView().findViewById(R.id.tvDescription);
            mUPC = (TextView)getView().findViewById(R.id.tvUPC);
            mLocation = (TextView)getView().findViewById(R.id.tvInvLocation);
    		mQuantity = (TextView)getView().findViewById(R.id.tvQuantity);
    		mBillPrice = (TextView)getView().findViewById(R.id.tvBillPrice);
    		mCostPrice = (TextView)getView().findViewById(R.id.tvCostPrice);
    		mMake = (TextView)getView().findViewById(R.id.tvMake);
    		mModel = (TextView)getView().findViewById(R.id.tvModel);
    		mErrorBtn = (Button)getView().findViewById(R.id.btnError);
    		mEditBtn = (Button)getView().findViewById(R.id.btnEdit);
    		
            // Restore saved id
            if (savedInstanceState != null) {
            	// Arguments are read after this, but a saved id takes precedence over them.
            	mAddNewId = savedInstanceState.getLong(SAVED_STATE_ID, 0);
            }
            
            Bundle args = getArguments();
            // E.g. a restored bundle with ID 12 and an argument id of 0 keeps 12; a restored
            // bundle without the key falls back to the argument.
            if (args != null && (savedInstanceState == null || !savedInstanceState.containsKey(SAVED_STATE_ID))) {
            	mAddNewId = args.getLong("id", 0);
            }
            
            // Error button click
    		mErrorBtn.setOnClickListener(new View.OnClickListener() {				
    			public void onClick(View v) {
    				// mAddNew stays null until initializeValues finds a record, so before that the
    				// click does nothing.
    				if (mAddNew != null) {
						Common.getSimpleAlertDialog(getActivity(),
							getResources().getString(R.string.error), mAddNew.getErrorMessage()).show();
    				}				
    			}
    		});
    		
            // Edit button click
    		mEditBtn.setOnClickListener(new View.OnClickListener() {				
    			public void onClick(View v) {
			        try {   		
			        	FragmentTransaction ft = getFragmentManager().beginTransaction();
			        	// A new dialog instance gets the current id, and the listener must be
			        	// attached before it can report a save.
			        	ItemTypeAddNewDialogFragment addEquipmentDialog = ItemTypeAddNewDialogFragment.newInstance(mAddNewId);
			        	addEquipmentDialog.setSaveDialogFragmentListener(mSaveAddNewDialogFragmentListener);
			        	addEquipmentDialog.show(ft, "itemtype_addnew_dialog");
			        		
				    } catch (Exception ex) {
				    	Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

				    	Common.getSimpleAlertDialog(getActivity(),
				    			getResources().getString(R.string.error), ex.getMessage()).show();
				    }
    			}
    		});
    		
            // Populate fragment fields
            if (mAddNewId > 0) {
            	// Read item from DB and update the form
            	initializeValues();
            	
            } else {
            	// Show dialog to add new item, unless one was restored after recreation
            	ItemTypeAddNewDialogFragment addEquipmentDialog = (ItemTypeAddNewDialogFragment)getFragmentManager().findFragmentByTag("itemtype_addnew_dialog");
            	// A dialog already restored by the fragment manager is reused rather than shown
            	// twice, and this instance's listener is attached to it in either case.
            	if (addEquipmentDialog == null) {
            		FragmentTransaction ft = getFragmentManager().beginTransaction();
            		addEquipmentDialog = ItemTypeAddNewDialogFragment.newInstance(mAddNewId);
            		addEquipmentDialog.show(ft, "itemtype_addnew_dialog");
            	}
            	addEquipmentDialog.setSaveDialogFragmentListener(mSaveAddNewDialogFragmentListener);
            }

        } catch (Exception ex){ 
			// Log error
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			// Display error
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only positive ids are saved; otherwise restoring falls back to the argument id.
		if (mAddNewId > 0) {
			// E.g. with id 0 nothing is saved, so on restore the argument id, if any, is used.
			savedInstanceState.putLong(SAVED_STATE_ID, mAddNewId);
		}
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * This only stores the id; the views change when updateAddNewFragment runs.
	 */
	public void setAddNewId(long aId) {
		mAddNewId = aId;
	}
	
	public void updateAddNewFragment() {
		initializeValues();
	}

	private void initializeValues() {
		try {
			// When no record is found, the text views keep their old content and only the error
			// button is hidden.
			mAddNew = ItemTypeAddNew.getItemTypeAddNew(getActivity(), mAddNewId);
			
			if (mAddNew != null) {
                String name = "";
                // An empty code is inserted into the header string bare, and any other code is
                // wrapped in single quotes, e.g. ABC becomes 'ABC'.
                if (mAddNew.getCodeToDisplay().equals("")) {
                	name = getResources().getString(R.string.add_itemtype_code, 
                			mAddNew.getCodeToDisplay());
                } else {
                	name = getResources().getString(R.string.add_itemtype_code, 
                			"'" + mAddNew.getCodeToDisplay() + "'");
                }
                
                
				mCode.setText(name);
				mDescription.setText(mAddNew.getDescriptionToDisplay());
				mUPC.setText(mAddNew.getUPCToDisplay());
				mLocation.setText(mAddNew.getInvLocationToDisplay());
				mQuantity.setText(mAddNew.getQuantityLocalized(mDF));
				mBillPrice.setText(mAddNew.getBillPriceLocalized(mCF));
				mCostPrice.setText(mAddNew.getCostPriceLocalized(mCF));				
				mMake.setText(mAddNew.getMakeToDisplay());
				mModel.setText(mAddNew.getModelToDisplay());
				
				// The error button shows only for a non-null, non-empty message, which its click
				// handler then displays.
				if (mAddNew.getErrorMessage() != null && ! mAddNew.getErrorMessage().equals("")) {
					mErrorBtn.setVisibility(View.VISIBLE);
				} else {
					mErrorBtn.setVisibility(View.GONE);
				}

			} else {
				mErrorBtn.setVisibility(View.GONE);
            }
			
		} catch (Exception ex){ 
			// Log error
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			// Display error
			Common.getSimpleAlertDialog(getActivity(), 
					getResources().getString(R.string.error), ex.getMessage()).show();
		}	
	}
	
    // Add new item dialog listener
    private Common.OnSaveDialogFragmentListener mSaveAddNewDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {			
		public void saveDialogFragment(long mAddnewId) {
			
			try {
				// Save item id
				if (mAddnewId > 0) {
					// The id is stored before initializeValues runs, since that method reads
					// mAddNewId.
					mAddNewId = mAddnewId;
					// Fetch item details from the DB to refresh the screen
					mAddNew = ItemTypeAddNew.getItemTypeAddNew(getActivity(), mAddNewId);
					// Read item from DB and update the form
					initializeValues();
					
				} else {
					// Item not added - close the fragment
		            FragmentManager fm = getFragmentManager();
		            // This removes whatever fragment occupies fragment_main, which is this one
		            // when the list fragment placed it there.
		            Fragment itemtypeAddNewFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
		            if (itemtypeAddNewFragment != null) {
			            FragmentTransaction ft = fm.beginTransaction();
			            ft.remove(itemtypeAddNewFragment);
			            ft.commit();
		            }
				}

				// Update/select the item in itemtype_addnew_list
				ItemTypeAddNewListFragment listFragment = (ItemTypeAddNewListFragment)getFragmentManager().findFragmentByTag("itemtype_addnew_list");
                if (listFragment != null) {
					// The id is passed even when it is 0 or less, so the list highlight follows
					// the dialog's result.
					listFragment.setSelectedItemId(mAddnewId);
                }
				
			} catch (Exception ex){ 
				// Log error
				Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
				// Display error
				Common.getSimpleAlertDialog(getActivity(), 
						getResources().getString(R.string.error), ex.getMessage()).show();
			}
		}
	};

}
