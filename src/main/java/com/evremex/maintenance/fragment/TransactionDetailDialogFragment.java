/*
 * Edits one transaction detail line (item type, description, UPC, quantity and tracking ids) that
 * belongs to a transfer, a receive or a check in/out. onCreateDialog reads the id argument and the
 * parent ids given through the setters, loads an existing record if there is one, builds the item
 * types allowed in that context, and wires every control. Save checks the input, writes the record
 * and passes its id to the save listener. A scan goes through onActivityResult, which either
 * counts a repeat of the current UPC or resolves a new code through ItemTypeUPCTask. Tracking ids
 * come from GetTrackingIdsTask and gotoTrackingIdsLookup for transfers, or from
 * TrackingInfoDialogFragment for receives; both replace mSelectedTrackingInfos, which Save then
 * stores.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.adapter.WorkOrderItemTypeAdapter;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.dataclasses.inventory.TrackingInfo;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.ItemTypeGetTrackingIdsWS;
import com.evremex.maintenance.webservice.WorkOrderItemTypeUPCWS;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The parent context is held in three ids, where zero means unset. The first positive one in the
 * order transfer, receive, check in/out decides the title, the allowed item types and which
 * tracking-id path the button takes.
 */
public class TransactionDetailDialogFragment extends BaseDialogFragment {
	/**
	 * LOG_TAG is passed to every exception log call; TAG is also used as the fragment tag of the
	 * tracking info dialog opened from here.
	 */
	public static final String LOG_TAG = "com.evremex.maintenance.fragment.TransactionDetailDialogFragment";
	public final static String TAG = "transaction_detail_dialog";
	/**
	 * Request code for the in-app BarcodeCaptureActivity; its result carries a Barcode parcelable.
	 */
	private static final int SCAN_CODE = 1;
    /**
     * Request code for the external scanner app; its result carries the text under "SCAN_RESULT".
     */
    private static final int SCAN_CODE_APP = 2;

	/**
	 * Read from the stored "WebserviceVersion" preference; it is used only to decide whether
	 * receives may use tracked item types.
	 */
	private WebserviceVersion mWSVersion;

	private Global mApplication;
	private TransactionDetail mTransactionDetail;
	/**
	 * Zero for a new line; a positive value comes from the "id" argument.
	 */
	private long mTransactionDetailId;
	/**
	 * Set through the setters, or taken from a loaded record when that record's value is positive.
	 */
	private long mCheckInOutId;
	private long mTransferId;
	private long mReceiveId;

	/**
	 * Item types offered by the lookup; Save accepts only codes in the parallel
	 * mAllItemTypeCodeList.
	 */
	private ArrayList<ItemType> mAllItemTypeList;
	private ArrayList<String> mAllItemTypeCodeList;

	private ArrayList<ItemType> mInventoriedItemTypeList;
	private ArrayList<String> mInventoriedItemTypeCodeList;

	private ArrayList<ItemType> mNonInventoriedItemTypeList;
	private ArrayList<String> mNonInventoriedItemTypeCodeList;

	/**
	 * mTrackedItemTypeCodeList gets codes only for transfers, and for receives on service 4.1 or
	 * later; membership in it controls whether the tracking-id button is shown.
	 */
	private ArrayList<ItemType> mTrackedItemTypeList;
	private ArrayList<String> mTrackedItemTypeCodeList;

	/**
	 * mSelectedTrackingInfos holds the ids chosen for this line and is written on Save.
	 * mCurrentTrackingInfos holds the candidates fetched for a transfer and stays null until the
	 * first fetch.
	 */
	private ArrayList<TrackingInfo> mSelectedTrackingInfos;
	private ArrayList<TrackingInfo> mCurrentTrackingInfos;

	private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;

	private TextView mItemType;
	private EditText mDescription;
	private EditText mQuantity;
	private EditText mUPC;
	private Button mSelectTrackingIds;

	private DecimalFormat mDecimalFormat;

	/**
	 * Called back by TrackingInfoDialogFragment; the returned list replaces the selection as a
	 * whole rather than being merged into it.
	 */
	private OnTrackingInfoDialogSaveListener mOnTrackingInfoDialogSaveListener = new OnTrackingInfoDialogSaveListener() {
		@Override
		public void saveTrackingInfoDialogFragment(ArrayList<TrackingInfo> selectedTrackingInfos) {
			mSelectedTrackingInfos = selectedTrackingInfos;
		}
	};

	/**
	 * Without an "id" argument, onCreateDialog treats this as a new line and hides Delete.
	 */
	public static TransactionDetailDialogFragment newInstance() {
		return new TransactionDetailDialogFragment();
	}

	/**
	 * The id is stored under "id", which onCreateDialog reads back with 0 as the default.
	 */
	public static TransactionDetailDialogFragment newInstance(long transactionDetailId){
		TransactionDetailDialogFragment dlg = new TransactionDetailDialogFragment();
		Bundle b = new Bundle();
		b.putLong("id", transactionDetailId);
		dlg.setArguments(b);
		return dlg;
	}

	/**
	 * Save and Delete both report through this listener, so it has to be set before either button
	 * is used.
	 */
	public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener listener){
		mOnSaveDialogFragmentListener = listener;
	}

	/**
	 * onCreateDialog reads the parent ids, so set them before the dialog is shown. When the loaded
	 * record has a positive id of its own, that value overrides what was set here.
	 */
	public void setCheckInOutId(long checkinoutId){
		mCheckInOutId = checkinoutId;
	}

	public void setTransferId(long transferId){
		mTransferId = transferId;
	}

	public void setReceiveId(long receiveId){
		mReceiveId = receiveId;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mApplication = (Global)getActivity().getApplication();
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        AlertDialog alertDialog = new AlertDialog.Builder(ctw).create();
        // Outside touches do not close the dialog; Save, Delete and Cancel each call dismiss
        // themselves.
        alertDialog.setCanceledOnTouchOutside(false);

		try {
			SecurePreferences sp = new SecurePreferences(getActivity());
			String webserviceVersionPref = sp.getString("WebserviceVersion", "");
			mWSVersion = new WebserviceVersion(webserviceVersionPref);

			Bundle args = getArguments();
			mTransactionDetailId = 0;
			if (args != null){
				mTransactionDetailId = args.getLong("id", 0);
			}

			LayoutInflater inflater = (LayoutInflater)ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.edit_transaction_detail, null);

			mDecimalFormat = Common.LocalDecimalFormat();
			// Starts empty so Save and the size check have a list for a new line; when editing, it
			// is replaced by the record's own list.
			mSelectedTrackingInfos = new ArrayList<>();

			// Only positive record ids override the setters. For example, with setTransferId(0)
			// and a record whose transfer id is 12, mTransferId becomes 12.
			if(mTransactionDetailId > 0) {
				mTransactionDetail = TransactionDetail.getTransactionDetail(getActivity(), mTransactionDetailId);
				if (mTransactionDetail.getTransferId() > 0) {
					mTransferId = mTransactionDetail.getTransferId();
				}
				if (mTransactionDetail.getReceiveId() > 0) {
					mReceiveId = mTransactionDetail.getReceiveId();
				}
				if (mTransactionDetail.getCheckInOutId() > 0) {
					mCheckInOutId = mTransactionDetail.getCheckInOutId();
				}

				mSelectedTrackingInfos = mTransactionDetail.getTrackingInfo();
			}

			final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			// If none of the three ids is positive, the title is left as the layout defines it.
			if (mTransferId > 0) {
				tvTitle.setText(getResources().getString(R.string.transfer_item));
			} else if (mReceiveId > 0) {
				tvTitle.setText(getResources().getString(R.string.receive_item));
			} else if (mCheckInOutId > 0) {
				tvTitle.setText(getResources().getString(R.string.checkinout_item));
			}

			LinearLayout llItemTypeRow = (LinearLayout)v.findViewById(R.id.llItemTypeRow);
			mItemType = (TextView) v.findViewById(R.id.etItemType);
			mDescription = (EditText) v.findViewById(R.id.etDescription);
			mUPC = (EditText) v.findViewById(R.id.etUPC);
			TextView tvDecrementQuantity = (TextView) v.findViewById(R.id.tvDecrementQuantity);
			mQuantity = (EditText) v.findViewById(R.id.etQuantity);
			TextView tvIncrementQuantity = (TextView) v.findViewById(R.id.tvIncrementQuantity);

			Button btnScan = (Button) v.findViewById(R.id.btnScan);
			mSelectTrackingIds = (Button) v.findViewById(R.id.btnSelectTrackingIds);

			Button btnSave = (Button) v.findViewById(R.id.btnSave);
			Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
			Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

			// These lists are rebuilt every time the dialog is created, so they always match the
			// current parent context and setup.
			mAllItemTypeCodeList = new ArrayList<>();
			mAllItemTypeList = new ArrayList<>();
			mTrackedItemTypeCodeList = new ArrayList<>();

			WorkOrderSetup ws = mApplication.WorkOrderSetup();
			mInventoriedItemTypeList = ws.getInventoriedItemTypes();
			mNonInventoriedItemTypeList = ws.getNonInventoriedItemTypes();
			mTrackedItemTypeList = ws.getTrackedItemTypes();

			// A transfer offers inventoried and tracked types. Each tracked code is also recorded
			// so the tracking-id button can be shown for it.
			if (mTransferId > 0) {
				for (ItemType item : mInventoriedItemTypeList) {
					mAllItemTypeList.add(item);
					mAllItemTypeCodeList.add(item.getCode());
				}
				for (ItemType item : mTrackedItemTypeList) {
					mAllItemTypeList.add(item);
					mAllItemTypeCodeList.add(item.getCode());
					mTrackedItemTypeCodeList.add(item.getCode());
				}
			} else if (mReceiveId > 0) {
				for (ItemType item : mInventoriedItemTypeList) {
					mAllItemTypeList.add(item);
					mAllItemTypeCodeList.add(item.getCode());
				}
				for (ItemType item : mNonInventoriedItemTypeList) {
					mAllItemTypeList.add(item);
					mAllItemTypeCodeList.add(item.getCode());
				}

				// Tracked types are added only for service version 4.1 or later. For example, 4.0
				// fails both tests, 4.1 passes the second and 5.0 passes the first.
				if (mWSVersion.getMajor() > 4
						|| (mWSVersion.getMajor() == 4 && mWSVersion.getMinor() >= 1)) {
					for (ItemType item : mTrackedItemTypeList) {
						mAllItemTypeList.add(item);
						mAllItemTypeCodeList.add(item.getCode());
						mTrackedItemTypeCodeList.add(item.getCode());
					}
				}
			} else if (mCheckInOutId > 0) {
				// A check in/out offers only types that are not breakdowns and no tracked types,
				// so its tracking-id button stays hidden. If none of the three ids is set, the
				// list stays empty and every Save fails with the invalid item type message.
				for (ItemType item : mInventoriedItemTypeList) {
					if (!item.getIsBreakdown()) {
						mAllItemTypeList.add(item);
						mAllItemTypeCodeList.add(item.getCode());
					}
				}
				for (ItemType item : mNonInventoriedItemTypeList) {
					if (!item.getIsBreakdown()) {
						mAllItemTypeList.add(item);
						mAllItemTypeCodeList.add(item.getCode());
					}
				}
			}

			// When editing, the fields are filled from the record and the tracking-id button is
			// shown only if the stored code is a tracked type here.
			if (mTransactionDetail != null) {
				mItemType.setText(mTransactionDetail.getItemTypeCode());
				mDescription.setText(mTransactionDetail.getItemTypeDesc());
				mUPC.setText(mTransactionDetail.getUPC());
				mQuantity.setText(mTransactionDetail.getQuantityLocalized(mDecimalFormat));
				if (mTrackedItemTypeCodeList != null
						&& mTrackedItemTypeCodeList.contains(mTransactionDetail.getItemTypeCode())) {
					mSelectTrackingIds.setVisibility(View.VISIBLE);
				} else {
					mSelectTrackingIds.setVisibility(View.GONE);
				}

			} else {
				// A new line has nothing to delete and no item type yet, so both buttons are
				// hidden.
				btnDelete.setVisibility(View.GONE);
				mSelectTrackingIds.setVisibility(View.GONE);
			}

			// When focus moves and the typed code is not a tracked type, the button is hidden and
			// both tracking lists are cleared, so ids from an earlier type are not saved with this
			// one.
			mItemType.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (mTrackedItemTypeCodeList != null
							&& mTrackedItemTypeCodeList.contains(mItemType.getText().toString().trim())) {
						mSelectTrackingIds.setVisibility(View.VISIBLE);
					} else {
						mSelectTrackingIds.setVisibility(View.GONE);

						if (mSelectedTrackingInfos != null) {
							mSelectedTrackingInfos.clear();
						}
						if (mCurrentTrackingInfos != null) {
							mCurrentTrackingInfos.clear();
						}
					}

				}
			});

			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String upc = mUPC.getText().toString().trim();
						String quantityStr = mQuantity.getText().toString().trim();
						String itemTypeCode = mItemType.getText().toString().trim();
						String description = mDescription.getText().toString().trim();

						// The checks run in this order. A quantity is required first. Then any
						// code outside mAllItemTypeCodeList is rejected, whatever the UPC holds.
						if (quantityStr.equals("")) {
							throw new Exception(getResources().getString(R.string.quantity_req));
						} else if ((itemTypeCode.equals("") && upc.equals(""))
								|| !mAllItemTypeCodeList.contains(itemTypeCode)) {
							throw new Exception(getResources().getString(R.string.invalid_item_type));
						}

						// Parsing uses the locale format, so "1,5" reads as 1.5 where the comma is
						// the decimal mark. Text that cannot be parsed throws and ends up in the
						// error alert.
						double quantity = mDecimalFormat.parse(quantityStr).doubleValue();
						// Zero is never allowed. Negative quantities are allowed only when a check
						// in/out id is set.
						if (quantity == 0.0) {
							throw new Exception(getResources().getString(R.string.no_zero));
						} else if (mCheckInOutId == 0 && quantity < 0.0) {
							throw new Exception(getResources().getString(R.string.no_neg));
						}

						// For a tracked type on a transfer, the quantity must equal the number of
						// chosen ids. For example, quantity 3 with 2 ids fails, and the message
						// shows (int) 3.
						if (mTrackedItemTypeCodeList != null
								&& mTrackedItemTypeCodeList.contains(itemTypeCode)
								&& quantity != mSelectedTrackingInfos.size()
								&& mTransferId > 0) {
							throw new Exception(getResources().getString(R.string.must_choose_id, (int) quantity));
						}

						// The loaded record is reused; otherwise a new record is created for id 0,
						// or the record is reloaded by its id.
						if (mTransactionDetail == null && mTransactionDetailId <= 0) {
							mTransactionDetail = new TransactionDetail();
						} else if (mTransactionDetail == null) {
							mTransactionDetail = TransactionDetail.getTransactionDetail(getActivity(),
									mTransactionDetailId);
						}

						// A blank description is filled from the allowed list and also shown in
						// the field. After the check above, the code is known to be in the list.
						if (description.equals("")) {
							description = getItemTypeDescriptionByCode(itemTypeCode);
							mDescription.setText(description);
						}

						// All three parent ids are written, so the record keeps whatever context
						// the dialog had, including zeros.
						mTransactionDetail.setCheckInOutId(mCheckInOutId);
						mTransactionDetail.setTransferId(mTransferId);
						mTransactionDetail.setReceiveId(mReceiveId);
						mTransactionDetail.setUPC(upc);
						mTransactionDetail.setQuantity(quantity);
						mTransactionDetail.setItemTypeCode(itemTypeCode);
						mTransactionDetail.setItemTypeDesc(description);
						mTransactionDetail.setTrackingInfo(mSelectedTrackingInfos);
						mTransactionDetail.write(getActivity());

						// The listener receives the record id read after write.
						mOnSaveDialogFragmentListener.saveDialogFragment(mTransactionDetail.getId());
						alertDialog.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// For a new line there is no record, so Delete just closes. After a
						// delete, the listener is told 0.
						if (mTransactionDetail != null) {
							mTransactionDetail.delete(getActivity());
							mOnSaveDialogFragmentListener.saveDialogFragment(0);
						}
						alertDialog.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});

			btnScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Global g = (Global)getActivity().getApplication();
					// Scanning is refused while offline. A code that differs from the current UPC
					// is resolved through a web service call in ItemTypeUPCTask.
					if (g.isConnectedToInternet()) {
						try {
							// With Play services available, the in-app capture activity is used.
							// Otherwise the intent is bound to the external scanner package, which
							// throws ActivityNotFoundException if that package is absent.
							if (Common.isPlayServicesAvailable(getActivity())) {
								Intent i = new Intent(getActivity(), BarcodeCaptureActivity.class);
								i.putExtra("AutoFocus", true);
								startActivityForResult(i, SCAN_CODE);
							} else {
								Intent i = new Intent("com.google.zxing.client.android.SCAN");
								i.setPackage("com.google.zxing.client.android");
								startActivityForResult(i, SCAN_CODE_APP);
							}
						} catch (ActivityNotFoundException anfe) {
							// The positive button opens the store page for the scanner app; the
							// negative button only closes this alert.
							AlertDialog aDialog = new AlertDialog.Builder(getActivity()).create();
							aDialog.setTitle(getResources().getString(R.string.bs));
							aDialog.setMessage(getResources().getString(R.string.bs_prompt));
							aDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent venderIntent = new Intent(Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.google.zxing.client.android"));
											startActivity(venderIntent);
										}
									});
							aDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											return;
										}
									});
							aDialog.show();
						} catch (Exception e) {
							Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
							Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
						}
					} else {
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
								getResources().getString(R.string.bs_not_connected)).show();
					}
				}
			});

			llItemTypeRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<String> selectedItemTypes = new ArrayList<>();

					// The current text is split on '^' to preselect entries in the lookup. For
					// example, "A^B" preselects A and B, and a single code gives one entry.
					if (!mItemType.getText().toString().equals("")) {
						String[] itemTypes = mItemType.getText().toString().trim().split("\\^");
						for (String itemType : itemTypes) {
							selectedItemTypes.add(itemType);
						}
					}

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ItemTypeLookupDialogFragment lookup = ItemTypeLookupDialogFragment.newInstance();

					WorkOrderItemTypeAdapter adapter = new WorkOrderItemTypeAdapter(getActivity().getApplicationContext(),
							mAllItemTypeList);

					if (selectedItemTypes.size() > 0) {
						adapter.setPreselected(selectedItemTypes);
					}

					lookup.setOnSelecItemTypeDialogFragmentListener(new ItemTypeLookupDialogFragment.OnSelectItemTypeDialogFragmentListener() {
						@Override
						public void selectItemType(ItemType item) {
							// Picking a different type clears the tracking lists and the UPC,
							// which belonged to the old type. Picking the same type keeps them. A
							// null pick clears the type, description, selection and UPC.
							if (item != null) {
								if (!mItemType.getText().toString().trim().equals(item.getCode())) {
									if (mSelectedTrackingInfos != null) {
										mSelectedTrackingInfos.clear();
									}
									if (mCurrentTrackingInfos != null) {
										mCurrentTrackingInfos.clear();
									}

									mUPC.setText("");
								}

								mItemType.setText(item.getCode());
								mDescription.setText(item.getDesc());

	                            if (mTrackedItemTypeCodeList != null && mTrackedItemTypeCodeList.contains(item.getCode())) {
		                                mSelectTrackingIds.setVisibility(View.VISIBLE);
	                            } else {
		                            mSelectTrackingIds.setVisibility(View.GONE);
	                            }
							} else {
								mItemType.setText("");
								mDescription.setText("");
								mSelectTrackingIds.setVisibility(View.GONE);

								if (mSelectedTrackingInfos != null) {
									mSelectedTrackingInfos.clear();
								}
								mUPC.setText("");
							}
						}
					});
					lookup.setAdapter(adapter);
					lookup.show(ft, "item_type_lookup");
				}
			});

			tvDecrementQuantity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String quantityStr = mQuantity.getText().toString().trim();
						double quantity = 0;
						// A blank quantity counts as 0 for both stepper buttons.
						if (!quantityStr.equals("")) {
							quantity = mDecimalFormat.parse(quantityStr).doubleValue();
						}

						// Check in/out may step below zero, for example 0 to -1. Other contexts
						// stop at zero: 3 becomes 2, and 0.5 becomes the literal "0".
						if (mCheckInOutId > 0) {
							mQuantity.setText(mDecimalFormat.format(quantity - 1));
						} else {
							if ((quantity - 1) < 0.0) {
								mQuantity.setText("0");
							} else {
								mQuantity.setText(mDecimalFormat.format(quantity - 1));
							}
						}
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}

				}
			});

			tvIncrementQuantity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String quantityStr = mQuantity.getText().toString().trim();
						double quantity = 0;
						if (!quantityStr.equals("")) {
							quantity = mDecimalFormat.parse(quantityStr).doubleValue();
						}
						// Steps up by one, so a blank field becomes 1 in the locale format.
						mQuantity.setText(mDecimalFormat.format(quantity + 1));
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});

			mSelectTrackingIds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// For a transfer, the ids are fetched asynchronously for the typed code at
						// the transfer's from location. If the transfer cannot be loaded, nothing
						// happens.
						if (mTransferId > 0) {
							ICTransfer t = ICTransfer.getICTransfer(getActivity(), mTransferId);
							if (t != null) {
								GetTrackingIdsTask getTrackingIdsTask = new GetTrackingIdsTask(
										mItemType.getText().toString().trim(), t.getFromLocationToDisplay());
								getTrackingIdsTask.execute();
							}
						} else if (mReceiveId > 0) {
							// For a receive, the quantity is cut to an int (2.7 gives 2) and
							// passed with the current selection. The chosen ids come back through
							// mOnTrackingInfoDialogSaveListener. With neither id set, the click
							// does nothing.
							String quantityStr = mQuantity.getText().toString().trim();
							int qty = 0;
							if (!Common.isEmpty(quantityStr)) {
								qty = mDecimalFormat.parse(quantityStr).intValue();
							}

							FragmentTransaction ft = getFragmentManager().beginTransaction();
							TrackingInfoDialogFragment di = TrackingInfoDialogFragment.newInstance(
									mTransactionDetailId,
									qty,
									mSelectedTrackingInfos);
							di.setSaveDialogFragmentListener(mOnTrackingInfoDialogSaveListener);
							di.show(ft, TAG);
						}
					} catch (Exception e){
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
			});

			alertDialog.setView(v);
			return alertDialog;
		} catch (Exception e){
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful scan that repeats the current UPC adds one to the quantity, so scanning the
        // same item again counts it. Any other code starts a lookup that may replace the item
        // type.
        if (requestCode == SCAN_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    try {
                        Barcode barcode = (Barcode) data.getParcelableExtra("Barcode");
                        String upc = mUPC.getText().toString().trim();
                        if (barcode.rawValue.equals(upc)) {
                            String quantityStr = mQuantity.getText().toString().trim();
                            double quantity = 0;
                            if (!quantityStr.equals("")) {
                                quantity = mDecimalFormat.parse(quantityStr).doubleValue();
                            }
                            mQuantity.setText(mDecimalFormat.format(quantity + 1));
                        } else {
                            ItemTypeUPCTask upcTask = new TransactionDetailDialogFragment.ItemTypeUPCTask(barcode.rawValue);
                            upcTask.execute();
                        }
                    } catch (Exception e) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            } else {
                // On failure, the status code text is shown when data came back; otherwise the
                // title is shown with an empty message.
                try {
                    if (data != null) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                    } else {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "").show();
                    }
                } catch (Exception e) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                }
            }
        } else if (requestCode == SCAN_CODE_APP) {
            try {
                // A result other than RESULT_OK with no data shows nothing. That case is left
                // silent, while other failures show an alert.
                if (resultCode == Activity.RESULT_OK) {
                    String r = data.getStringExtra("SCAN_RESULT");
                    String upc = mUPC.getText().toString().trim();

                    if (r.equals(upc)) {
                        String quantityStr = mQuantity.getText().toString().trim();
                        double quantity = 0;
                        if (!quantityStr.equals("")) {
                            quantity = mDecimalFormat.parse(quantityStr).doubleValue();
                        }
                        mQuantity.setText(mDecimalFormat.format(quantity + 1));
                    } else {
                        ItemTypeUPCTask upcTask = new ItemTypeUPCTask(r);
                        upcTask.execute();
                    }
                } else {
                    if (data != null) {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.bs_failed)).show();
                    }
                }
            } catch (Exception e) {
                Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
            }
        }
    }

	/**
	 * Resolves a scanned UPC to an item type through WorkOrderItemTypeUPCWS and applies the result
	 * to the form. The progress dialog is created with getActivity() when the task is constructed,
	 * so the fragment must be attached at that point.
	 */
	private class ItemTypeUPCTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog mPD = new ProgressDialog(getActivity());
		private WorkOrderItemTypeUPCWS mWS;

		private String _upc;

		public ItemTypeUPCTask(String upc) {
			_upc = upc;

			mWS = new WorkOrderItemTypeUPCWS(getActivity(), upc);
		}

		@Override
		protected void onPreExecute() {
			this.mPD.setMessage(getResources().getString(R.string.bs_item_rec));
			this.mPD.setCancelable(false);
			this.mPD.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The service call runs off the main thread. Its error code and fields are read
			// afterwards, in onPostExecute.
			this.mWS.sendWebServiceQuery();
			if(this.mPD.isShowing()) {
				mPD.dismiss();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// If the returned type matches the current one, the quantity goes up by one.
				// Otherwise the quantity resets to 1, tracking visibility follows the new type and
				// both tracking lists are cleared. In both cases, the UPC, type and description
				// are then taken from the response.
				if (mWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
					if (mItemType.getText().toString().trim().equals(mWS.getItemTypeCode())) {
						String quantityStr = mQuantity.getText().toString().trim();
						double quantity = 0;
						if (!quantityStr.equals("")) {
							quantity = mDecimalFormat.parse(quantityStr).doubleValue();
						}
						mQuantity.setText(mDecimalFormat.format(quantity + 1));
					} else {
						mQuantity.setText("1");
						// The returned code is not checked against mAllItemTypeCodeList here; Save
						// does that check later.
						if (mTrackedItemTypeCodeList != null
								&& mTrackedItemTypeCodeList.contains(mWS.getItemTypeCode())) {
							mSelectTrackingIds.setVisibility(View.VISIBLE);
						} else {
							mSelectTrackingIds.setVisibility(View.GONE);
						}
						if (mSelectedTrackingInfos != null) {
							mSelectedTrackingInfos.clear();
						}
						if (mCurrentTrackingInfos != null) {
							mCurrentTrackingInfos.clear();
						}
					}
					mUPC.setText(_upc);
					mItemType.setText(mWS.getItemTypeCode());
					mDescription.setText(mWS.getDescription());
				} else if (mWS.getErrorCode() == Common.ResponseErrorCodeEnum.UpdateError.index()) {
					// When item type saving is enabled, offer to add the unknown UPC
					if (mApplication != null
							&& mApplication.WorkOrderSetup().getItemTypeSave()) {
						AlertDialog aDialog = new AlertDialog.Builder(getActivity()).create();
						aDialog.setTitle(getResources().getString(R.string.item_type_not_found));
						aDialog.setMessage(getResources().getString(R.string.add_upc_item, _upc));
						aDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										FragmentTransaction ft = getFragmentManager().beginTransaction();
										ItemTypeAddUPCDialogFragment dlg =
												ItemTypeAddUPCDialogFragment.newInstance(_upc);
										dlg.show(ft, "addupc_dialog");
									}
								});
						aDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										return;
									}
								});
						aDialog.show();
					} else {
						// With item type saving off, only the service's error message is shown.
						Toast.makeText(getActivity(), mWS.getErrorMessage(), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), mWS.getErrorMessage(), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
			}
		}
	}

	/**
	 * Returns the description of the first item in mAllItemTypeList whose code matches. It returns
	 * "" for a blank code, a null list or no match.
	 */
	private String getItemTypeDescriptionByCode(String itemTypeCode) {
		if (itemTypeCode.equals("")) {
			return "";
		}

		if (mAllItemTypeList == null) {
			return "";
		}

		for (ItemType item : mAllItemTypeList) {
			if (item.getCode().equals(itemTypeCode)) {
				return item.getDesc();
			}
		}

		return "";
	}

	/**
	 * Shows a multi-select lookup over mCurrentTrackingInfos, preselecting the ids already chosen.
	 * It is called only after GetTrackingIdsTask has filled that list.
	 */
	private void gotoTrackingIdsLookup() {
		try {
			ArrayList<String> selected = new ArrayList<>();
			if (mSelectedTrackingInfos != null&& mSelectedTrackingInfos.size() > 0) {
				for (TrackingInfo i : mSelectedTrackingInfos) {
					selected.add(i.getTrackingId());
				}
			}

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			LookupDialogFragment lookup = LookupDialogFragment.newInstance(R.string.tracking_ids);
			lookup.setIsMultiSelect(true);
			LookupAdapter adapter = new LookupAdapter(getActivity(), mCurrentTrackingInfos, LookupAdapter.ValueType.One, true);
			if (selected.size() > 0) {
				adapter.setPreselected(selected);
			}
			lookup.setAdapter(adapter);
			lookup.setOnMultiSelectItemsListener(new LookupDialogFragment.OnMultiSelectItemsListener() {
				@Override
				public void selectItems(String items) {
					// The chosen ids replace the previous selection. An empty result leaves the
					// selection empty.
					if (mSelectedTrackingInfos != null) {
						mSelectedTrackingInfos.clear();
					}

					// The result is '^'-separated. For example, "A1^B2" adds two TrackingInfo
					// objects with only their tracking ids set.
					String[] ids = items.trim().isEmpty() ? new String[0] : items.trim().split("\\^");
					for (String id : ids) {
						TrackingInfo i = new TrackingInfo();
						i.setTrackingId(id);
						mSelectedTrackingInfos.add(i);
					}
				}
			});
			lookup.show(ft, "lookup");
		} catch (Exception e) {
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
	}

	/**
	 * Fetches the tracking ids available for one item type at one inventory location, then opens
	 * the id lookup. Like ItemTypeUPCTask, it builds its progress dialog at construction.
	 */
	private class GetTrackingIdsTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog _pd = new ProgressDialog(getActivity());
		ItemTypeGetTrackingIdsWS _ws;
		String _itemType;
		String _invLocation;

		public GetTrackingIdsTask(String itemType, String invLocation) {
			_itemType = itemType;
			_invLocation = invLocation;
		}

		@Override
		protected void onPreExecute() {
			_pd.setMessage(getResources().getString(R.string.retrieve_tracking_ids));
			_pd.setCancelable(false);
			_pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The web service object is created and queried on the background thread;
			// onPostExecute reads only its results.
			_ws = new ItemTypeGetTrackingIdsWS(getActivity(), _itemType, _invLocation);
			_ws.sendWebServiceQuery();
			if (_pd.isShowing()) {
				_pd.dismiss();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// The candidate list is replaced before the error check, so a failed fetch leaves
				// it empty and drops the previous candidates.
				mCurrentTrackingInfos = new ArrayList<>();
				// A service error becomes an exception whose message is logged and shown as a
				// toast; in that case the lookup is not opened.
				if (_ws.getErrorCode() != Common.ResponseErrorCodeEnum.Ok.index()) {
					throw new Exception(_ws.getErrorMessage());
				} else {
					for (String s : _ws.getTrackingIds()) {
						TrackingInfo i = new TrackingInfo();
						i.setTrackingId(s);
						mCurrentTrackingInfos.add(i);
					}

					gotoTrackingIdsLookup();
				}
			} catch (Exception e) {
				Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The callback through which TrackingInfoDialogFragment returns the chosen tracking ids for a
	 * receive.
	 */
	public interface OnTrackingInfoDialogSaveListener {
		void saveTrackingInfoDialogFragment(ArrayList<TrackingInfo> selectedTrackingInfos);
	}
}
