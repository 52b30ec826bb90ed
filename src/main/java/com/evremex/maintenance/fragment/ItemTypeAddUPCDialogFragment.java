/*
 * Shows a modal dialog for creating, editing or deleting a record that links a UPC to an item type
 * code, and reports the saved record's id (or 0 after a delete) to an optional listener.
 * onCreateDialog reads the id or UPC argument, loads the existing record when the id is positive,
 * merges the setup's item types into one list, and wires the buttons. The two scan buttons launch
 * either an in-app capture activity or an external scanner app. onActivityResult copies a scanned
 * UPC straight into its field, while a scanned item code goes through ItemTypeUPCTask, a
 * web-service lookup that fills item type and description. Save checks the typed code against the
 * merged list before writing.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.WorkOrderItemTypeAdapter;
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.WorkOrderItemTypeUPCWS;

import java.util.ArrayList;

public class ItemTypeAddUPCDialogFragment extends BaseDialogFragment {

	public static final String LOG_TAG = "com.evremex.maintenance.fragment.ItemTypeAddUPCDialogFragment";
	public static final String TAG = "addupc_dialog";

	/**
	 * Request codes that tell the four scan flows apart in onActivityResult: 1 and 2 come from the
	 * in-app capture activity and are judged by CommonStatusCodes, while 3 and 4 come from the
	 * external scanner and are judged by Activity.RESULT_OK.
	 */
	private static final int SCAN_ITEM_CODE = 1;
	private static final int SCAN_UPC_CODE = 2;
	private static final int SCAN_ITEM_CODE_APP = 3;
	private static final int SCAN_UPC_CODE_APP = 4;
	private EditText mItemType, mDescription, mUPC;
	/**
	 * Id of the record being edited, read from the "id" argument; 0 or less means a new entry.
	 */
	private long mAddUPCId;
	/**
	 * Record being edited; stays null for a new entry until Save creates it.
	 */
	private ItemTypeAddUPC mAddUPC;
	private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
	/**
	 * UPC passed by the String factory; it is prefilled into the UPC field, and Cancel uses it to
	 * tell a prefilled entry from a blank new one.
	 */
	private String _upc;
	/**
	 * Codes of every item type, filled in step with mAllItemTypeList; Save accepts only a code
	 * found here.
	 */
	private ArrayList<String> mAllItemTypeCodeList;
	/**
	 * Inventoried, then non-inventoried, then tracked item types joined into one list; it feeds
	 * the lookup adapter and the description fallback.
	 */
	private ArrayList<ItemType> mAllItemTypeList;
	private ArrayList<ItemType> mInventoriedItemTypeList;
	private ArrayList<ItemType> mNonInventoriedItemTypeList;
	private ArrayList<ItemType> mTrackedItemTypeList;

	/**
	 * Sets no arguments, so onCreateDialog keeps mAddUPCId at 0 and leaves _upc unset, giving a
	 * blank new entry.
	 */
	public static ItemTypeAddUPCDialogFragment newInstance() {
		ItemTypeAddUPCDialogFragment f = new ItemTypeAddUPCDialogFragment();
		return f;
	}

	/**
	 * A positive id makes onCreateDialog load that record, fill the fields and keep Delete
	 * visible.
	 */
	public static ItemTypeAddUPCDialogFragment newInstance(long addupcid) {
		ItemTypeAddUPCDialogFragment f = new ItemTypeAddUPCDialogFragment();
		Bundle args = new Bundle();
		args.putLong("id", addupcid);
		f.setArguments(args);
		return f;
	}

	/**
	 * Starts a new entry with the UPC prefilled; mAddUPCId is read as 0 because no "id" key is
	 * stored.
	 */
	public static ItemTypeAddUPCDialogFragment newInstance(String UPC) {
		ItemTypeAddUPCDialogFragment f = new ItemTypeAddUPCDialogFragment();
		Bundle args = new Bundle();
		args.putString("UPC", UPC);
		f.setArguments(args);
		return f;
	}

	/**
	 * The listener receives the record id after Save, or 0 after Delete.
	 */
	public void setSaveDialogFragmentListener(
			Common.OnSaveDialogFragmentListener onSaveDialogFragmentListener) {
		mOnSaveDialogFragmentListener = onSaveDialogFragmentListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Global application = (Global) getActivity().getApplication();
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
		// The dialog has no built-in buttons; the content view is attached at the end, and only
		// the layout's own buttons close it, since taps outside are ignored.
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		try {
			mAddUPCId = 0;
			Bundle args = getArguments();
			if (args != null) {
				mAddUPCId = args.getLong("id", 0);
				_upc = args.getString("UPC", "");
			}
			LayoutInflater inflater = (LayoutInflater) wrapper
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View content = inflater.inflate(R.layout.edit_addupc, null);
			// The record is loaded only for a positive id; otherwise mAddUPC stays null and Delete
			// is hidden below.
			if (mAddUPCId > 0) {
				mAddUPC = ItemTypeAddUPC.getItemTypeAddUPC(getActivity(),
						mAddUPCId);
			}

			TextView tvItemType = (TextView) content
					.findViewById(R.id.tvItemType);
			mItemType = (EditText) content.findViewById(R.id.etItemType);
			mDescription = (EditText) content.findViewById(R.id.etDescription);
			mUPC = (EditText) content.findViewById(R.id.etUPC);
			Button mScanNewUPC = (Button) content
					.findViewById(R.id.btnScanNewUPC);
			Button mAddItemType = (Button) content
					.findViewById(R.id.btnScanItemType);
			Button mSave = (Button) content.findViewById(R.id.btnSave);
			Button mDelete = (Button) content.findViewById(R.id.btnDelete);
			Button mCancel = (Button) content.findViewById(R.id.btnCancel);

			if (mAddUPC != null) {
				mItemType.setText(mAddUPC.getItemTypeCodeToDisplay());
				mDescription.setText(mAddUPC.getItemTypeDescriptionToDisplay());
				mUPC.setText(mAddUPC.getUPCToDisplay());
			} else {
				mDelete.setVisibility(View.GONE);
			}

			// A UPC argument takes precedence over the UPC shown from a loaded record.
			if (!Common.isEmpty(_upc)) {
				mUPC.setText(_upc);
			}

			mAllItemTypeCodeList = new ArrayList<String>();
			mAllItemTypeList = new ArrayList<ItemType>();
			WorkOrderSetup ws = application.WorkOrderSetup();
			mInventoriedItemTypeList = ws.getInventoriedItemTypes();
			mNonInventoriedItemTypeList = ws.getNonInventoriedItemTypes();
			mTrackedItemTypeList = ws.getTrackedItemTypes();

			// The three loops keep both lists in the same order; a code listed under more than one
			// category is added more than once, which does not change the result of contains.
			for (ItemType it : mInventoriedItemTypeList) {
				mAllItemTypeList.add(it);
				mAllItemTypeCodeList.add(it.getCode());
			}
			for (ItemType it : mNonInventoriedItemTypeList) {
				mAllItemTypeList.add(it);
				mAllItemTypeCodeList.add(it.getCode());
			}
			for (ItemType it : mTrackedItemTypeList) {
				mAllItemTypeList.add(it);
				mAllItemTypeCodeList.add(it.getCode());
			}

			mSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						String UPC = mUPC.getText().toString().trim();
						String ItemType = mItemType.getText().toString().trim();
						String Description = mDescription.getText().toString()
								.trim();
						// Both checks show invalid_item_type; the second one rejects any code that
						// is not among the setup item types, for example "ABC" when no type has
						// that code.
						if (ItemType.equals("") && UPC.equals("")) {
							throw new Exception(
									getResources()
											.getString(
													R.string.invalid_item_type));
						}
						if (!mAllItemTypeCodeList.contains(ItemType)) {
							throw new Exception(
									getResources()
											.getString(
													R.string.invalid_item_type));
						}

						// A new entry gets a fresh record, and an edit whose load failed when the
						// dialog opened is loaded again here.
						if (mAddUPC == null && mAddUPCId <= 0)
							mAddUPC = new ItemTypeAddUPC();
						else if (mAddUPC == null) {
							mAddUPC = ItemTypeAddUPC.getItemTypeAddUPC(
									getActivity(), mAddUPCId);
						}
						// A blank description is filled from the matching item type and written
						// back to the field, so the dialog shows what was saved.
						if (Description.equals("")) {
							Description = getItemTypeDescriptionByCode(ItemType);
							mDescription.setText(Description);
						}
						mAddUPC.setUPC(UPC);
						mAddUPC.setItemTypeCode(ItemType);
						mAddUPC.setItemTypeDescription(Description);
						mAddUPC.write(getActivity());
						// The id is read after write, so a new record reports whatever id write
						// leaves on it.
						if (mOnSaveDialogFragmentListener != null)
							mOnSaveDialogFragmentListener
									.saveDialogFragment(mAddUPC.getId());
						// The dialog is dismissed only after a successful write; any exception
						// keeps it open and shows its message in an error alert.
						alertDialog.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(
								getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});

			mDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Delete is hidden for new entries, so a record is normally present; the
						// listener gets 0 to signal the deletion.
						if (mAddUPC != null) {
							mAddUPC.delete(getActivity());
							if (mOnSaveDialogFragmentListener != null)
								mOnSaveDialogFragmentListener
										.saveDialogFragment(0);
						}
						alertDialog.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(
								getActivity(),
								getResources().getString(R.string.error),
								e.getMessage()).show();
					}
				}
			});
			mCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
					// A new entry that was cancelled also closes the hosting main fragment
					if (mAddUPCId <= 0 && Common.isEmpty(_upc)) {
						FragmentManager fm = getActivity().getFragmentManager();
						Fragment f = fm.findFragmentById(R.id.fragment_main);
						android.app.FragmentTransaction ft = fm
								.beginTransaction();
						// The transaction is committed even when no main fragment is found, in
						// which case it changes nothing.
						if (f != null)
							ft.remove(f);
						ft.commit();
					}
				}
			});
			mScanNewUPC.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Scanning requires an internet connection; without one, only the
					// bs_not_connected alert is shown.
					if (((Global) getActivity().getApplication())
							.isConnectedToInternet()) {
						try {
							// With Play services available, the in-app capture activity returns
							// its result under the "Barcode" extra. Otherwise an implicit SCAN
							// intent, limited to the external scanner package, returns it under
							// "SCAN_RESULT".
							if (Common.isPlayServicesAvailable(getActivity())) {
								Intent intent = new Intent(getActivity(),
										BarcodeCaptureActivity.class);
								intent.putExtra("AutoFocus", true);
								startActivityForResult(intent, SCAN_UPC_CODE);
							} else {
								Intent intent = new Intent(
										"com.google.zxing.client.android.SCAN");
								intent.setPackage("com.google.zxing.client.android");
								startActivityForResult(intent,
										SCAN_UPC_CODE_APP);
							}
						} catch (ActivityNotFoundException anfe) {
							AlertDialog dialog = new AlertDialog.Builder(
									getActivity()).create();
							dialog.setTitle(getResources().getString(R.string.bs));
							dialog.setMessage(getResources().getString(
									R.string.bs_prompt));
							dialog.setButton(AlertDialog.BUTTON_POSITIVE,
									getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.google.zxing.client.android"));
											startActivity(intent);
										}
									});
							dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
									getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
										}
									});
							dialog.show();
						} catch (Exception e) {
							Common.SaveExceptionToLog(getActivity(), e,
									LOG_TAG);
							Common.getSimpleAlertDialog(
									getActivity(),
									getResources().getString(R.string.error),
									e.getMessage()).show();
						}
					} else {
						Common.getSimpleAlertDialog(
								getActivity(),
								getResources().getString(
										android.R.string.dialog_alert_title),
								getResources().getString(
										R.string.bs_not_connected)).show();
					}
				}
			});
			// Follows the same flow as the UPC scan button, but uses the item-code request codes,
			// so the scanned value is looked up instead of copied.
			mAddItemType.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (((Global) getActivity().getApplication())
							.isConnectedToInternet()) {
						try {
							if (Common.isPlayServicesAvailable(getActivity())) {
								Intent intent = new Intent(getActivity(),
										BarcodeCaptureActivity.class);
								intent.putExtra("AutoFocus", true);
								startActivityForResult(intent, SCAN_ITEM_CODE);
							} else {
								Intent intent = new Intent(
										"com.google.zxing.client.android.SCAN");
								intent.setPackage("com.google.zxing.client.android");
								startActivityForResult(intent,
										SCAN_ITEM_CODE_APP);
							}
						} catch (ActivityNotFoundException anfe) {
							AlertDialog dialog = new AlertDialog.Builder(
									getActivity()).create();
							dialog.setTitle(getResources().getString(R.string.bs));
							dialog.setMessage(getResources().getString(
									R.string.bs_prompt));
							dialog.setButton(AlertDialog.BUTTON_POSITIVE,
									getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											Intent intent = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id=com.google.zxing.client.android"));
											startActivity(intent);
										}
									});
							dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
									getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
										}
									});
							dialog.show();
						} catch (Exception e) {
							Common.SaveExceptionToLog(getActivity(), e,
									LOG_TAG);
							Common.getSimpleAlertDialog(
									getActivity(),
									getResources().getString(R.string.error),
									e.getMessage()).show();
						}
					} else {
						Common.getSimpleAlertDialog(
								getActivity(),
								getResources().getString(
										android.R.string.dialog_alert_title),
								getResources().getString(
										R.string.bs_not_connected)).show();
					}
				}
			});
			// Tapping the label opens the item type lookup. The current field text is split on "^"
			// to preselect entries, so "A^B" preselects A and B. The callback fills code and
			// description, or clears both when it receives null.
			tvItemType.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<String> preselected = new ArrayList<String>();
					if (!mItemType.getText().toString().equals("")) {
						String[] itemtypes = mItemType.getText().toString()
								.trim().split("\\^");
						for (String s : itemtypes) {
							preselected.add(s);
						}
					}
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ItemTypeLookupDialogFragment f = ItemTypeLookupDialogFragment
							.newInstance();
					WorkOrderItemTypeAdapter adapter = new WorkOrderItemTypeAdapter(
							getActivity().getApplicationContext(),
							mAllItemTypeList);
					if (preselected.size() > 0)
						adapter.setPreselected(preselected);
					f.setOnSelecItemTypeDialogFragmentListener(new ItemTypeLookupDialogFragment.OnSelectItemTypeDialogFragmentListener() {
						public void selectItemType(ItemType item) {
							if (item != null) {
								mItemType.setText(item.getCode());
								mDescription.setText(item.getDesc());
							} else {
								mItemType.setText("");
								mDescription.setText("");
							}
						}
					});
					f.setAdapter(adapter);
					f.show(ft, "item_type_lookup");
				}
			});
			alertDialog.setView(content);
			return alertDialog;
		} catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			return Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error), e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// For the in-app capture activity, any result other than SUCCESS shows the status code
		// text when an intent came back, and an empty message otherwise.
		if (requestCode == SCAN_ITEM_CODE) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (intent != null) {
					Barcode barcode = intent.getParcelableExtra("Barcode");
					// A scanned item barcode is resolved by the web service into an item type code
					// and description.
					new ItemTypeUPCTask(barcode.rawValue).execute();
				}
			} else {
				if (intent != null) {
					Common.getSimpleAlertDialog(
							getActivity(),
							getResources().getString(R.string.bs_failed),
							CommonStatusCodes.getStatusCodeString(resultCode))
							.show();
				} else {
					Common.getSimpleAlertDialog(getActivity(),
							getResources().getString(R.string.bs_failed), "")
							.show();
				}
			}
		} else if (requestCode == SCAN_UPC_CODE) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (intent != null) {
					Barcode barcode = intent.getParcelableExtra("Barcode");
					// A scanned UPC is copied directly into the field, with no lookup.
					mUPC.setText(barcode.rawValue);
				}
			} else {
				if (intent != null) {
					Common.getSimpleAlertDialog(
							getActivity(),
							getResources().getString(R.string.bs_failed),
							CommonStatusCodes.getStatusCodeString(resultCode))
							.show();
				} else {
					Common.getSimpleAlertDialog(getActivity(),
							getResources().getString(R.string.bs_failed), "")
							.show();
				}
			}
		} else if (requestCode == SCAN_ITEM_CODE_APP) {
			// For the external scanner, a result other than RESULT_OK shows an alert only when an
			// intent came back; otherwise it is ignored without any message.
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				new ItemTypeUPCTask(contents).execute();
			} else {
				if (intent != null) {
					Common.getSimpleAlertDialog(
							getActivity(),
							getResources().getString(
									android.R.string.dialog_alert_title),
							getResources().getString(R.string.bs_failed))
							.show();
				}
			}
		} else if (requestCode == SCAN_UPC_CODE_APP) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				mUPC.setText(contents);
			} else {
				if (intent != null) {
					Common.getSimpleAlertDialog(
							getActivity(),
							getResources().getString(
									android.R.string.dialog_alert_title),
							getResources().getString(R.string.bs_failed))
							.show();
				}
			}
		}
	}

	/**
	 * Linear search that returns the first matching description, or "" for a blank code, a list
	 * that was never built, or no match.
	 */
	private String getItemTypeDescriptionByCode(String ItemTypeCode) {
		if (ItemTypeCode.equals(""))
			return "";
		if (mAllItemTypeList == null)
			return "";
		for (ItemType it : mAllItemTypeList) {
			if (it.getCode().equals(ItemTypeCode))
				return it.getDesc();
		}
		return "";
	}

	/**
	 * Resolves a scanned item code through WorkOrderItemTypeUPCWS. It shows a progress dialog that
	 * cannot be cancelled, runs the query in the background, then fills the fields or shows a
	 * toast on the UI thread. The progress dialog is created when the task is constructed, so
	 * getActivity must return the activity at that point.
	 */
	private class ItemTypeUPCTask extends AsyncTask<Void, Void, Void> {
		private WorkOrderItemTypeUPCWS mWS;
		private final ProgressDialog mPD = new ProgressDialog(getActivity());

		public ItemTypeUPCTask(String UPC) {
			mWS = new WorkOrderItemTypeUPCWS(getActivity(), UPC);
		}

		@Override
		protected void onPreExecute() {
			mPD.setMessage(getResources().getString(R.string.bs_item_rec));
			mPD.setCancelable(false);
			mPD.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			mWS.sendWebServiceQuery();
			if (mPD.isShowing())
				mPD.dismiss();
			return (null);
		}

		@Override
		protected void onPostExecute(Void arg0) {
			try {
				// Any error code other than Ok becomes an exception carrying the service's
				// message, so the fields keep their old values and the message is shown in a long
				// toast.
				if (mWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok
						.index()) {
					throw new Exception(mWS.getErrorMessage());
				}
				mItemType.setText(mWS.getItemTypeCode());
				mDescription.setText(mWS.getDescription());
			} catch (Exception e) {
				Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
				Toast.makeText(getActivity(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
