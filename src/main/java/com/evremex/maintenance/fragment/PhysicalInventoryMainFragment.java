/*
 * Shows one physical inventory record, found by its id, and lets the user finish it. Header
 * fields, an error button and a signature panel are filled from the record, and the work list
 * detail rows come from a CursorLoader filtered on the same id. Submit checks the required
 * signatures, gives the record a new GUID, marks it Queued and writes it. Discard deletes the
 * record and removes the fragment in the main container. A tapped row, or a scanned barcode
 * matching a UPC, opens a detail dialog; its save callback rewrites the record and refreshes the
 * screen. The id comes from the arguments on first creation, from saved state after recreation, or
 * from setPhysicalInventoryId followed by updateFragment.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.activity.PhysicalInventorySignatureActivity;
import com.evremex.maintenance.adapter.WorkListDetailCursorAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetailUPC;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own LoaderCallbacks for the detail list. mPhysicalInventoryId is the shared key read
 * by initializeValues, onCreateLoader and the save listener, so it must be set before any of them
 * runs.
 */
public class PhysicalInventoryMainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Passed to Common.SaveExceptionToLog by every catch block in this class.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.PhysicalInventoryMainFragment";
	private Global mGlobal;
	public static final String TAG = "physicalinventory_main";
	/**
	 * The same id is used by initLoader and restartLoader, so a restart replaces the loader that
	 * initLoader created instead of adding a second one.
	 */
	public static final int LOADER_ID = 19;
	/**
	 * Request codes 1, 2 and 3 are distinct so onActivityResult can tell scanner results from
	 * signature results.
	 */
	private final int SIGNATURE_CODE = 2;


	// UI elements
	private TextView mHeader;
	private TextView mDateInventoried;
	private TextView mNotes;
	private TextView mInvLocation;
	private TextView mWorkList;
	private Button mErrorBtn;
	private Button mSubmitBtn;
	private Button mDiscardBtn;
	private Button mScanBtn;
	private ListView mDetailsList;
	private LinearLayout mLayoutSignature1;
	private LinearLayout mLayoutSignature2;
	private LinearLayout mLayoutSignature3;
	private LinearLayout mLayoutSignatureButtons;
	private TextView tvSigner1Caption;
	private TextView tvSigner2Caption;
	private TextView tvSigner3Caption;
	private TextView tvSigner1Name;
	private TextView tvSigner2Name;
	private TextView tvSigner3Name;
	private TextView tvSignature1Date;
	private TextView tvSignature2Date;
	private TextView tvSignature3Date;

	/**
	 * Key under which onSaveInstanceState stores the id and onActivityCreated reads it back.
	 */
	private static final String SAVED_STATE_ID = "ID";
	/**
	 * 0 means no record; onActivityCreated only calls initializeValues when this is above 0.
	 */
	private long mPhysicalInventoryId;
	/**
	 * Cached record, reloaded by initializeValues, initPhysicalInventorySignatureData and the save
	 * listener. It is null when no record was found, and most handlers check for that before using
	 * it.
	 */
	private PhysicalInventory mPhysicalInventory;
	/**
	 * Built from the stored "WebserviceVersion" preference. A major version below 5 hides the
	 * signature buttons and skips loading signature data.
	 */
	private WebserviceVersion mWSVersion;

	/**
	 * SCAN_CODE is the in-app capture activity's result; SCAN_CODE_APP is the external scanner
	 * app's result.
	 */
	private static final int SCAN_CODE = 1;
	private static final int SCAN_CODE_APP = 3;

	/**
	 * Created with a null cursor; rows appear only once onLoadFinished swaps in the loaded cursor.
	 */
	private WorkListDetailCursorAdapter mListAdapter;

	/**
	 * Long date format in the device's default time zone, used for the inventory date and the date
	 * part of signature timestamps; mLocalTF supplies the time part.
	 */
	private DateFormat mLocalDF;
	private DateFormat mLocalTF;

	public PhysicalInventoryMainFragment() {
		// Required empty public constructor
	}

	/**
	 * No arguments are set, so the id stays 0 until setPhysicalInventoryId is called.
	 */
	public static PhysicalInventoryMainFragment newInstance() {
		PhysicalInventoryMainFragment fragment = new PhysicalInventoryMainFragment();
		return fragment;
	}

	/**
	 * The id is stored under "id", which onActivityCreated reads only when there is no saved
	 * state.
	 */
	public static PhysicalInventoryMainFragment newInstance(long id) {
		PhysicalInventoryMainFragment fragment = new PhysicalInventoryMainFragment();
		Bundle args = new Bundle();
        args.putLong("id", id);
        fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be a Global; it supplies WorkOrderSetup for
		// the signature captions and required flags.
		mGlobal = (Global) getActivity().getApplication();
		// Built here because they need the activity context; onCreate runs before
		// onActivityCreated, so they exist by the time initializeValues formats dates.
		mLocalDF = android.text.format.DateFormat.getLongDateFormat(getActivity());
		mLocalDF.setTimeZone(TimeZone.getDefault());
		mLocalTF = android.text.format.DateFormat.getTimeFormat(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the view is not attached here; the framework adds the
		// returned view to the container.
		View view = inflater.inflate(R.layout.physical_inventory_main, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// All setup shares one try block. An exception at any step is logged and shown, and every
		// later step is skipped, including the listeners and the loader start.
		try {
			mHeader = (TextView) getView().findViewById(R.id.tvHeader);
			mDateInventoried = (TextView) getView().findViewById(R.id.tvDate);
			mNotes = (TextView) getView().findViewById(R.id.tvNotes);
			mInvLocation = (TextView) getView().findViewById(R.id.tvInventoryLocation);
			mWorkList = (TextView) getView().findViewById(R.id.tvWorkList);

			mErrorBtn = (Button) getView().findViewById(R.id.btnError);
			mSubmitBtn = (Button) getView().findViewById(R.id.btnSubmit);
			mDiscardBtn = (Button) getView().findViewById(R.id.btnDiscard);
			mScanBtn = (Button) getView().findViewById(R.id.btnScan);
			mDetailsList = (ListView) getView().findViewById(R.id.lvDetailsList);

			mLayoutSignature1 = (LinearLayout) getView().findViewById(R.id.llSignature1);
			mLayoutSignature2 = (LinearLayout) getView().findViewById(R.id.llSignature2);
			mLayoutSignature3 = (LinearLayout) getView().findViewById(R.id.llSignature3);
			mLayoutSignatureButtons = (LinearLayout) getView().findViewById(R.id.llSignatureButtons);

			tvSigner1Caption = (TextView) getView().findViewById(R.id.tvSigner1Caption);
			tvSigner2Caption = (TextView) getView().findViewById(R.id.tvSigner2Caption);
			tvSigner3Caption = (TextView) getView().findViewById(R.id.tvSigner3Caption);
			tvSigner1Name = (TextView) getView().findViewById(R.id.tvSigner1Name);
			tvSigner2Name = (TextView) getView().findViewById(R.id.tvSigner2Name);
			tvSigner3Name = (TextView) getView().findViewById(R.id.tvSigner3Name);
			tvSignature1Date = (TextView) getView().findViewById(R.id.tvSignature1Date);
			tvSignature2Date = (TextView) getView().findViewById(R.id.tvSignature2Date);
			tvSignature3Date = (TextView) getView().findViewById(R.id.tvSignature3Date);

			String wsVersionString = new SecurePreferences(getActivity()).getString("WebserviceVersion", "");
			mWSVersion = new WebserviceVersion(wsVersionString);

			// A restored id wins over the arguments, so a record chosen through
			// setPhysicalInventoryId survives rotation.
			if (savedInstanceState != null) {
				mPhysicalInventoryId = savedInstanceState.getLong(SAVED_STATE_ID, 0);
			}

			// Arguments are read only on first creation; after recreation the restored id is
			// used. A missing key leaves the id at 0, which means no inventory is loaded.
			Bundle args = getArguments();
			if (args != null && savedInstanceState == null) {
				mPhysicalInventoryId = args.getLong("id", 0);
			}

			// Shows the record's stored error text; initializeValues makes this button visible
			// only when that text is non-empty.
			mErrorBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mPhysicalInventory != null) {
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), mPhysicalInventory.getErrorMessage()).show();
					}
				}
			});

			// validateSignatures throws when a required signature is missing, which skips the
			// GUID, status change and write; the catch shows its message. After the write,
			// initializeValues reloads the record and hides Submit because the status is now
			// Queued. The list refresh below runs even when no record is loaded.
			mSubmitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						if (mPhysicalInventory != null) {
							validateSignatures();

							mPhysicalInventory.setRandomGUID();
							mPhysicalInventory.setStatus(Common.ICTransactionStatusType.Queued.index());
							mPhysicalInventory.write(getActivity());
							initializeValues();
						}
						
						// Returns a fragment only if one with this tag is in the same
						// FragmentManager; otherwise the list refresh is skipped.
						PhysicalInventoryListFragment fragment = (PhysicalInventoryListFragment) getFragmentManager().findFragmentByTag("physical_inventory_list");
						if (fragment != null) {
							fragment.updateListView();
						}
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}
			});

			// Asks for confirmation first. Yes deletes the record, refreshes the list fragment if
			// present, then removes whatever fragment sits in the fragment_main container.
			mDiscardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						AlertDialog discardDialog = new AlertDialog.Builder(getActivity()).create();
						discardDialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
						discardDialog.setMessage(getResources().getString(R.string.discard_physinv_confirm));
						discardDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									if (mPhysicalInventory != null) {
										mPhysicalInventory.delete(getActivity());
									}
									
									PhysicalInventoryListFragment fragment = (PhysicalInventoryListFragment) getFragmentManager().findFragmentByTag("physical_inventory_list");
									if (fragment != null) {
										fragment.updateListView();
									}
									
									FragmentManager fragmentManager = getFragmentManager();
									final Fragment mainFragment = getFragmentManager().findFragmentById(R.id.fragment_main);
									if (mainFragment != null) {
										FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
										fragmentTransaction.remove(mainFragment);
										fragmentTransaction.commit();
									}									
									
								} catch (Exception ex) {
									Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
									Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
								}								
							}
						});
						// No only closes the dialog and leaves the record untouched.
						discardDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						discardDialog.show();						
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}										
				}
			});

			// With Play Services, the in-app capture activity is used with autofocus and reports
			// under SCAN_CODE. Otherwise an intent targets the external scanner package, reporting
			// under SCAN_CODE_APP. If that package is not installed, the ActivityNotFoundException
			// below offers to open its store listing.
			mScanBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
						if (Common.isPlayServicesAvailable(getActivity())) {
							Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
							intent.putExtra("AutoFocus", true);
							startActivityForResult(intent, SCAN_CODE);
						} else {
							Intent intent = new Intent("com.google.zxing.client.android.SCAN");
							intent.setPackage("com.google.zxing.client.android");
							startActivityForResult(intent, SCAN_CODE_APP);
						}
					} catch (ActivityNotFoundException anfe) {
						AlertDialog appDialog = new AlertDialog.Builder(getActivity()).create();
						appDialog.setTitle(getResources().getString(R.string.bs));
						appDialog.setMessage(getResources().getString(R.string.bs_prompt));
						appDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
								startActivity(intent);
							}
						});
						appDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						appDialog.show();
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}
			});
			
			// For a cursor adapter the id is the row's _id, which the dialog uses to find the
			// detail. The second argument is true for a Queued record, so the dialog knows the
			// inventory is already submitted.
			mDetailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						WorkListDetailDialogFragment newFragment = WorkListDetailDialogFragment.newInstance(id, mPhysicalInventory.getStatus() == Common.ICTransactionStatusType.Queued.index());
						newFragment.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
						newFragment.show(fragmentTransaction, "worklist_detail_dialog");
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}
			});

			// Example: major 4 hides the signature row and attaches no listeners; major 5 or above
			// shows it and wires each slot to GoToSignature with its signer name.
			if (mWSVersion.getMajor() < 5) {
				mLayoutSignatureButtons.setVisibility(View.GONE);
			} else {
				mLayoutSignatureButtons.setVisibility(View.VISIBLE);
				mLayoutSignature1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						GoToSignature("Signer1");
					}
				});

				mLayoutSignature2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						GoToSignature("Signer2");
					}
				});

				mLayoutSignature3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						GoToSignature("Signer3");
					}
				});
			}

			// With id 0 the header and signature views keep their layout defaults.
			if (mPhysicalInventoryId > 0) {
				initializeValues();
			}

			// The adapter is set before initLoader so onLoadFinished always has a target for its
			// cursor.
			mListAdapter = new WorkListDetailCursorAdapter(getActivity(), null, 0);
			mDetailsList.setAdapter(mListAdapter);
			// initLoader reuses an existing loader with this id, for example after rotation; only
			// when none exists does it call onCreateLoader.
			getLoaderManager().initLoader(LOADER_ID, null, this);


		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	/**
	 * Reloads the record itself, replacing mPhysicalInventory, so signatures saved by the
	 * signature activity appear on return. It returns early without touching the views when the
	 * version is below 5 or the record or setup is null. Each caption is the configured text, or
	 * the default signer string if that text is empty, plus "*" when required. Example: caption
	 * "Supervisor" and required gives "Supervisor*"; an empty caption, not required, gives the
	 * plain default string.
	 */
	private void initPhysicalInventorySignatureData() throws Exception {
		if (mWSVersion.getMajor() < 5) {
			return;
		}

		mPhysicalInventory = PhysicalInventory.getPhysicalInventory(getActivity(), mPhysicalInventoryId);

		if (mPhysicalInventory == null || mGlobal.WorkOrderSetup() == null) {
			return;
		}

		tvSigner1Caption.setText(String.format(Locale.US, "%s%s",
				(!Common.isEmpty(mGlobal.WorkOrderSetup().getPhyInvSignature1Caption())) ? mGlobal.WorkOrderSetup().getPhyInvSignature1Caption() : getString(R.string.signer_1),
				(mGlobal.WorkOrderSetup().getPhyInvSignature1Required()) ? "*" : ""
		));
		tvSigner2Caption.setText(String.format(Locale.US, "%s%s",
				(!Common.isEmpty(mGlobal.WorkOrderSetup().getPhyInvSignature2Caption())) ? mGlobal.WorkOrderSetup().getPhyInvSignature2Caption() : getString(R.string.signer_2),
				(mGlobal.WorkOrderSetup().getPhyInvSignature2Required()) ? "*" : ""
		));
		tvSigner3Caption.setText(String.format(Locale.US, "%s%s",
				(!Common.isEmpty(mGlobal.WorkOrderSetup().getPhyInvSignature3Caption())) ? mGlobal.WorkOrderSetup().getPhyInvSignature3Caption() : getString(R.string.signer_3),
				(mGlobal.WorkOrderSetup().getPhyInvSignature3Required()) ? "*" : ""
		));

		// A present signature shows its signer name and a "date time" string; a timestamp of 0 or
		// less leaves the date empty. An absent signature clears and hides both views so a removed
		// signature leaves nothing behind.
		if (mPhysicalInventory.getSignature1() != null) {
			tvSigner1Name.setText(mPhysicalInventory.getSigner1_Name());
			tvSigner1Name.setVisibility(View.VISIBLE);
			tvSignature1Date.setText(String.format(Locale.US, "%s",
					(mPhysicalInventory.getSignature1_Date() > 0) ? 
							mLocalDF.format(mPhysicalInventory.getSignature1_Date()) + " " 
							+ mLocalTF.format(mPhysicalInventory.getSignature1_Date()) : ""));
			tvSignature1Date.setVisibility(View.VISIBLE);
		} else {
			tvSigner1Name.setText("");
			tvSigner1Name.setVisibility(View.GONE);
			tvSignature1Date.setText("");
			tvSignature1Date.setVisibility(View.GONE);
		}

		if (mPhysicalInventory.getSignature2() != null) {
			tvSigner2Name.setText(mPhysicalInventory.getSigner2_Name());
			tvSigner2Name.setVisibility(View.VISIBLE);
			tvSignature2Date.setText(String.format(Locale.US, "%s",
					(mPhysicalInventory.getSignature2_Date() > 0) ? 
							mLocalDF.format(mPhysicalInventory.getSignature2_Date()) + " " 
							+ mLocalTF.format(mPhysicalInventory.getSignature2_Date()) : ""));
			tvSignature2Date.setVisibility(View.VISIBLE);
		} else {
			tvSigner2Name.setText("");
			tvSigner2Name.setVisibility(View.GONE);
			tvSignature2Date.setText("");
			tvSignature2Date.setVisibility(View.GONE);
		}

		if (mPhysicalInventory.getSignature3() != null) {
			tvSigner3Name.setText(mPhysicalInventory.getSigner3_Name());
			tvSigner3Name.setVisibility(View.VISIBLE);
			tvSignature3Date.setText(String.format(Locale.US, "%s",
					(mPhysicalInventory.getSignature3_Date() > 0) ? 
							mLocalDF.format(mPhysicalInventory.getSignature3_Date()) + " " 
							+ mLocalTF.format(mPhysicalInventory.getSignature3_Date()) : ""));
			tvSignature3Date.setVisibility(View.VISIBLE);
		} else {
			tvSigner3Name.setText("");
			tvSigner3Name.setVisibility(View.GONE);
			tvSignature3Date.setText("");
			tvSignature3Date.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the signature screen for "Signer1", "Signer2" or "Signer3", matched without regard to
	 * case. A slot that already holds a signature is sent as not new, with its signer name. Once
	 * the record is Queued, empty slots are ignored and only existing signatures can be opened.
	 * Example: Queued with slot 2 empty returns at once; Queued with slot 2 signed opens with
	 * IsNew false and IsSubmitted true.
	 */
	public void GoToSignature(String signerIdentity) {
		try {
			boolean isNewSignature = true;
			String signerName = "";
			boolean isSubmitted = false;

			if (mPhysicalInventory != null) {
				isSubmitted = (mPhysicalInventory.getStatus() == Common.ICTransactionStatusType.Queued.index()) ? true : false;

				if (signerIdentity.equalsIgnoreCase("Signer1") && mPhysicalInventory.getSignature1() != null) {
					isNewSignature = false;
					signerName = mPhysicalInventory.getSigner1_Name();
				}
				if (signerIdentity.equalsIgnoreCase("Signer2") && mPhysicalInventory.getSignature2() != null) {
					isNewSignature = false;
					signerName = mPhysicalInventory.getSigner2_Name();
				}
				if (signerIdentity.equalsIgnoreCase("Signer3") && mPhysicalInventory.getSignature3() != null) {
					isNewSignature = false;
					signerName = mPhysicalInventory.getSigner3_Name();
				}
			}

			if (isSubmitted && isNewSignature) {
				return;
			}

			// The extras keys must match what PhysicalInventorySignatureActivity reads; its result
			// comes back under SIGNATURE_CODE.
			Intent intentSignature = new Intent(getActivity(), PhysicalInventorySignatureActivity.class);
			intentSignature.putExtra("PhysicalInventoryId", mPhysicalInventory.getId());
			intentSignature.putExtra("SignerIdentity", signerIdentity);
			intentSignature.putExtra("IsNew", isNewSignature);
			intentSignature.putExtra("IsSubmitted", isSubmitted);
			intentSignature.putExtra("SignerName", signerName);
			startActivityForResult(intentSignature, SIGNATURE_CODE);
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	/**
	 * Checks all three required flags before throwing, so one message covers any mix of missing
	 * signatures. Example: slots 1 and 3 required and slot 3 unsigned throws the
	 * signatures_required text. It reads both the record and WorkOrderSetup; the Submit handler
	 * checks only that the record is non-null.
	 */
	public void validateSignatures() throws Exception {
		boolean valid = true;

		if (mGlobal.WorkOrderSetup().getPhyInvSignature1Required()) {
			if (mPhysicalInventory.getSignature1() == null) {
				valid = false;
			}
		}

		if (mGlobal.WorkOrderSetup().getPhyInvSignature2Required()) {
			if (mPhysicalInventory.getSignature2() == null) {
				valid = false;
			}
		}

		if (mGlobal.WorkOrderSetup().getPhyInvSignature3Required()) {
			if (mPhysicalInventory.getSignature3() == null) {
				valid = false;
			}
		}

		if (!valid) {
			throw new Exception(getResources().getString(R.string.signatures_required));
		}
	}



	/**
	 * Only positive ids are saved; a missing key is read back as 0 in onActivityCreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (mPhysicalInventoryId > 0) {
			bundle.putLong(SAVED_STATE_ID, mPhysicalInventoryId);
		}

		super.onSaveInstanceState(bundle);
	}
	
	/**
	 * Only stores the id; nothing on screen changes until updateFragment runs.
	 */
	public void setPhysicalInventoryId(long id) {
		mPhysicalInventoryId = id;
	}
	
	/**
	 * restartLoader is needed because onCreateLoader builds its selection from the current id;
	 * initLoader would keep the old query.
	 */
	public void updateFragment() {
		initializeValues();
		getLoaderManager().restartLoader(LOADER_ID, null, this);		
	}
	
	/**
	 * Submit is hidden for a Queued record or a missing one. The error button appears only for a
	 * non-null, non-empty message. Exceptions here, including those from the signature step, are
	 * logged and shown instead of being thrown.
	 */
	private void initializeValues() {
		try {
			mPhysicalInventory = PhysicalInventory.getPhysicalInventory(getActivity(), mPhysicalInventoryId);

            // For a missing record this branch shows Submit, but the else branch below hides it
            // again.
            if (mPhysicalInventory != null && mPhysicalInventory.getStatus() == Common.ICTransactionStatusType.Queued.index()) {
                mSubmitBtn.setVisibility(View.GONE);
            } else {
                mSubmitBtn.setVisibility(View.VISIBLE);
            }

			if (mPhysicalInventory != null) {
				// Example: a code of X1 gives the physical_inventory_no_col label followed by
				// 'X1'.
				mHeader.setText(getResources().getString(R.string.physical_inventory_no_col) + " '" + mPhysicalInventory.getPhysicalInventoryCodeToDisplay() + "'");
				mDateInventoried.setText(mPhysicalInventory.getDateInventoriedToDisplay(mLocalDF));
				mNotes.setText(mPhysicalInventory.getPhysicalInventoryNotesToDisplay());
				mInvLocation.setText(mPhysicalInventory.getInventoryLocationToDisplay());
				mWorkList.setText(mPhysicalInventory.getWorkListCodeToDisplay());

				if (mPhysicalInventory.getErrorMessage() != null && !mPhysicalInventory.getErrorMessage().equals("")) {
					mErrorBtn.setVisibility(View.VISIBLE);
				} else {
					mErrorBtn.setVisibility(View.GONE);
				}
			} else {
				mErrorBtn.setVisibility(View.GONE);
				mSubmitBtn.setVisibility(View.GONE);
			}

			// Runs after the header is filled and reloads the record a second time for the
			// signature panel.
			initPhysicalInventorySignatureData();

		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection is built from the current id; with id 0 it filters on physinvid = 0.
		return new CursorLoader(getActivity(),
				ManagerUris.CONTENT_WORKLISTDETAIL_URI,
				WorkListDetail.Projection,
				"physinvid = " + mPhysicalInventoryId,
				null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor returns the old cursor without closing it; the loader owns and closes the
		// cursors it delivers.
		mListAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mListAdapter.swapCursor(null);
	}
	
	/**
	 * Called by the detail dialog after a save. It reloads the record, gives it a new GUID, clears
	 * the error message, writes it, then calls updateFragment to refresh the header, error button
	 * and detail list.
	 */
	private Common.OnSaveDialogFragmentListener mSaveDetailDialogFragmentListener = new Common.OnSaveDialogFragmentListener() {
		public void saveDialogFragment(long detailId) {
			try {
				mPhysicalInventory = PhysicalInventory.getPhysicalInventory(getActivity(), mPhysicalInventoryId);
				mPhysicalInventory.setRandomGUID();
				mPhysicalInventory.setErrorMessage(null);
				mPhysicalInventory.write(getActivity());

				updateFragment();
			} catch (Exception ex) {
				Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
			}
		}
	};

	/**
	 * Routes by request code: in-app capture, external scanner app, or signature screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SCAN_CODE)
		{
			// The in-app capture activity signals success with CommonStatusCodes.SUCCESS, not
			// RESULT_OK, and returns a Barcode parcel under "Barcode".
			if (resultCode == CommonStatusCodes.SUCCESS)
			{
				if (data != null && mPhysicalInventory != null)
				{
					Barcode barcode = data.getParcelableExtra("Barcode");
					boolean found = false;

					// The first detail with a UPC exactly equal to the scanned raw value opens its
					// dialog; the found flag leaves both loops. With no match, an alert shows the
					// scanned value.
					for (WorkListDetail wlDetail : mPhysicalInventory.getDetails()) {
						for (WorkListDetailUPC upc : wlDetail.getUPCs()) {
							if (upc.getUPC().equals(barcode.rawValue)) {
								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								WorkListDetailDialogFragment newFragment = WorkListDetailDialogFragment.newInstance(wlDetail.getId(), mPhysicalInventory.getStatus() == Common.ICTransactionStatusType.Queued.index());
								newFragment.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
								newFragment.show(fragmentTransaction, "worklist_detail_dialog");
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					if (!found) {
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.item_type_not_found), getResources().getString(R.string.upc_no_item_type, barcode.rawValue)).show();
					}
				}
			}
			else
			{
				// Failure with data shows the status code's name; with no data the message is
				// empty.
				if (data != null)
				{
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), CommonStatusCodes.getStatusCodeString(resultCode)).show();
				}
				else
				{
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "").show();
				}
			}
		}
		else if (requestCode == SCAN_CODE_APP)
		{
			// The external app reports success with RESULT_OK and puts the code in the
			// "SCAN_RESULT" extra; the search below matches it the same way.
			if (resultCode == Activity.RESULT_OK)
			{
				if (mPhysicalInventory == null) {
					return;
				}
				String upcCode = data.getStringExtra("SCAN_RESULT");
				boolean found = false;

				for (WorkListDetail wlDetail : mPhysicalInventory.getDetails()) {
					for (WorkListDetailUPC upc : wlDetail.getUPCs()) {
						if (upc.getUPC().equals(upcCode)) {
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							WorkListDetailDialogFragment newFragment = WorkListDetailDialogFragment.newInstance(wlDetail.getId(), mPhysicalInventory.getStatus() == Common.ICTransactionStatusType.Queued.index());
							newFragment.setSaveDialogFragmentListener(mSaveDetailDialogFragmentListener);
							newFragment.show(fragmentTransaction, "worklist_detail_dialog");
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				if (!found) {
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.item_type_not_found), getResources().getString(R.string.upc_no_item_type, upcCode)).show();
				}
			}
			else
			{
				// A result without data shows nothing; one with data shows a generic failure
				// alert.
				if (data != null)
				{
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.bs_failed)).show();
				}
			}
		}
		else if (requestCode == SIGNATURE_CODE)
		{
			// Only the signature panel is refreshed here, and any exception is only printed, not
			// shown to the user.
			if (resultCode == Activity.RESULT_OK)
			{
				try {
					initPhysicalInventorySignatureData();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
