/*
 * Shows a dialog with one editable row per expected tracking entry, each row holding a tracking ID
 * field and a serial number field, pre-filled from the tracking info list passed in the arguments.
 * Each row's two scan buttons carry their target field as a view tag. Pressing one records that
 * button and launches a barcode scanner, and onActivityResult writes the scanned value into the
 * tagged field. Save rebuilds the tracking info list from the rows where both fields are filled,
 * hands it to the registered listener and dismisses the dialog. The arguments must be read in
 * onCreateDialog before bindTrackingInfo runs, because the row count and prefill values come from
 * them.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.dataclasses.inventory.TrackingInfo;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class TrackingInfoDialogFragment extends BaseDialogFragment {
	public final static String LOG_TAG = "com.evremex.maintenance.fragment.TrackingInfoDialogFragment";
	public final static String TAG = "tracking_info_dialog";
	/**
	 * Request codes for the two scanner launch routes in gotoScan; onActivityResult uses them to
	 * tell which result format to expect.
	 */
	private final static int SCAN_CODE = 1;
	private final static int SCAN_CODE_APP = 2;

	/**
	 * Set by the shared scan button listener and read when a scan result returns; its tag is the
	 * EditText that receives the scanned value, and it stays null until a scan button is pressed.
	 */
	private Button mLastButtonPressed;
	/**
	 * Parallel to mSerialNumbers: index i of each list belongs to row i, and bindTrackingInfo
	 * fills both with mTrackingInfoCount entries.
	 */
	private ArrayList<EditText> mTrackingIds;
	private ArrayList<EditText> mSerialNumbers;
	private TransactionDetailDialogFragment.OnTrackingInfoDialogSaveListener mOnSaveDialogFragmentListener;
	private long mTransactionDetailId;
	private int mTrackingInfoCount;
	private ArrayList<TrackingInfo> mTrackingInfos;
	private LinearLayout mMainContainer;
	LayoutInflater mInflater;

	/**
	 * Stores the arguments under the keys "id", "quantity" and "trackingInfo", which
	 * onCreateDialog reads back, so the key strings must stay in step.
	 */
	public static TrackingInfoDialogFragment newInstance(long id, int trackingInfoCount, ArrayList<TrackingInfo> trackingInfos) {
		TrackingInfoDialogFragment frag = new TrackingInfoDialogFragment();
		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putInt("quantity", trackingInfoCount);
		args.putParcelableArrayList("trackingInfo", trackingInfos);
		frag.setArguments(args);
		return frag;
	}

	public void setSaveDialogFragmentListener(TransactionDetailDialogFragment.OnTrackingInfoDialogSaveListener listener) {
		mOnSaveDialogFragmentListener = listener;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);

		// Declared final so the Save and Cancel listeners can dismiss it.
		final AlertDialog ad = new AlertDialog.Builder(themedContext).create();
		ad.setCanceledOnTouchOutside(false);

		try {

			Bundle bundle = getArguments();

			if (bundle != null) {
				// Missing keys default to 0; a count of 0 builds a dialog with no rows, and Save
				// then passes an empty list.
				mTransactionDetailId = bundle.getLong("id", 0);
				mTrackingInfoCount = bundle.getInt("quantity", 0);
				mTrackingInfos = bundle.getParcelableArrayList("trackingInfo");
			}
			// Guarantees a non-null list for the size() checks in bindTrackingInfo.
			if (mTrackingInfos == null)
				mTrackingInfos = new ArrayList<TrackingInfo>();

			LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Kept in a field because bindTrackingInfo inflates each row with this themed
			// inflater.
			mInflater = inflater;
			View edit_trl = inflater.inflate(R.layout.edit_tracking_info, null);

			mMainContainer = (LinearLayout) edit_trl.findViewById(R.id.llMainContainer);

			Button btnSave = (Button) edit_trl.findViewById(R.id.btnSave);
			Button btnCancel = (Button) edit_trl.findViewById(R.id.btnCancel);

			btnSave.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// If saveTrackingInfo throws, dismiss is skipped, so the dialog stays open
						// behind the error alert.
						saveTrackingInfo();

						ad.dismiss();

					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
						dialog.show();
					}

				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ad.dismiss();
				}
			});

			// Must run after mMainContainer and mInflater are assigned, since it adds the inflated
			// rows to that container.
			bindTrackingInfo();

			ad.setView(edit_trl);

			return ad;

		} catch (Exception e) {
			// If setup fails, a plain error dialog is returned in place of the edit dialog.
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
			return dialog;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// this implementation uses a different intent having the Google Mobile
		// API

		try {
			if (requestCode == SCAN_CODE) {
				// The Play Services scanner reports through CommonStatusCodes and puts the result
				// under the "Barcode" extra; on failure, the status code text is shown only when
				// result data came back.
				if (resultCode == CommonStatusCodes.SUCCESS) {
					if (data == null)
						return;
					Barcode barcode = data.getParcelableExtra("Barcode");

					if (mLastButtonPressed != null)
						((EditText) mLastButtonPressed.getTag()).setText(barcode.rawValue);
				} else {
					if (data != null) {
						AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed),
								CommonStatusCodes.getStatusCodeString(resultCode));
						dialog.show();
					} else {
						AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "");
						dialog.show();
					}

				}
			}
			// this implementation uses the ZXing app installed
			// on the mobile device

			else if (requestCode == SCAN_CODE_APP) {
				// The ZXing route uses the standard RESULT_OK code and the "SCAN_RESULT" extra; a
				// failed result without data shows no alert.
				if (resultCode == Activity.RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT");

					// Handle contents
					if (mLastButtonPressed != null)
						((EditText) mLastButtonPressed.getTag()).setText(contents);

				} else {
					if (data != null) {
						AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
								getResources().getString(R.string.bs_failed));
						dialog.show();
					}

				}
			}
		} catch (Exception e) {
			// Exceptions here are shown to the user but not written to the log, unlike the other
			// handlers in this class.
			AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
			dialog.show();
		}
	}

	/**
	 * A single listener shared by every scan button in every row.
	 */
	private OnClickListener mButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// remember which scan button was pressed, its tag holds the target field
			mLastButtonPressed = (Button) v;
			gotoScan();
		}
	};

	/**
	 * Collect the entered tracking info and pass it to the save listener
	 * 
	 */
	private void saveTrackingInfo() {
		// Starts from a new list, so entries cleared in the dialog are dropped. For example, with
		// 3 rows where row 1 has only a tracking ID, the list holds 2 entries.
		mTrackingInfos = new ArrayList<TrackingInfo>();

		// Relies on both field lists having mTrackingInfoCount entries, as built by
		// bindTrackingInfo.
		for (int trackIndex = 0; trackIndex < mTrackingInfoCount; trackIndex++) {
			String trackingId = mTrackingIds.get(trackIndex).getText().toString().trim();
			String serialNumber = mSerialNumbers.get(trackIndex).getText().toString().trim();

			// A row counts only when both trimmed values are non-empty; partly filled rows are
			// skipped without any message.
			if (!Common.isEmpty(trackingId) && !Common.isEmpty(serialNumber)) {
				TrackingInfo trackingInfo = new TrackingInfo();
				trackingInfo.setTransactionId(mTransactionDetailId);
				trackingInfo.setTrackingId(trackingId);
				trackingInfo.setSerialNumber(serialNumber);
				mTrackingInfos.add(trackingInfo);
			}
		}

		// pass scanned tracking info back to TransactionDetailDialogFragment
		if (mOnSaveDialogFragmentListener != null)
			mOnSaveDialogFragmentListener.saveTrackingInfoDialogFragment(mTrackingInfos);
	}

	/**
	 * Populate Tracking ID, Serial Number
	 */
	private void bindTrackingInfo() {
		// The lists are recreated on each call and the rows are appended to mMainContainer.
		mTrackingIds = new ArrayList<EditText>();
		mSerialNumbers = new ArrayList<EditText>();

		for (int trackIndex = 0; trackIndex < mTrackingInfoCount; trackIndex++) {
			LinearLayout trl = (LinearLayout) mInflater.inflate(R.layout.tracking_info_row, null);

			EditText etTrackingId = (EditText) trl.findViewById(R.id.etTrackingId);
			EditText etSerialNumber = (EditText) trl.findViewById(R.id.etSerialNumber);
			Button btnScanTrackingId = (Button) trl.findViewById(R.id.btnScanTrackingId);
			Button btnSerialNumber = (Button) trl.findViewById(R.id.btnScanSerialNumber);

			btnScanTrackingId.setOnClickListener(mButtonClickListener);
			// The tag links the button to its field, and onActivityResult reads it back through
			// mLastButtonPressed.
			btnScanTrackingId.setTag(etTrackingId);

			btnSerialNumber.setOnClickListener(mButtonClickListener);
			btnSerialNumber.setTag(etSerialNumber);

			mTrackingIds.add(etTrackingId);
			mSerialNumbers.add(etSerialNumber);

			mMainContainer.addView(trl);
		}

		// Only the first min(count, saved size) rows are pre-filled. With a count of 3 and 1 saved
		// entry, row 0 is filled and rows 1 and 2 stay empty. Saved entries beyond the count are
		// not shown and are absent from the list built on save.
		for (int trackIndex = 0; trackIndex < mTrackingInfoCount; trackIndex++) {
			if (trackIndex < mTrackingInfos.size()) {
				mTrackingIds.get(trackIndex).setText(mTrackingInfos.get(trackIndex).getTrackingId());
				mSerialNumbers.get(trackIndex).setText(mTrackingInfos.get(trackIndex).getSerialNumber());
			}
		}
	}

	/**
	 * An internet connection is checked first. With Play Services available,
	 * BarcodeCaptureActivity starts with AutoFocus on; otherwise the ZXing app is targeted by its
	 * package, and if it is not installed, a prompt offers to open its store page.
	 */
	private void gotoScan() {

		// first check if network is available
		if (((Global) getActivity().getApplication()).isConnectedToInternet()) {
			// use the Play Services scanner (BarcodeCaptureActivity) when available, otherwise start the ZXing app
			try {
				if (Common.isPlayServicesAvailable(getActivity())) {
					Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
					intent.putExtra("AutoFocus", true);
					// Started from the fragment so the result is delivered to this fragment's
					// onActivityResult.
					startActivityForResult(intent, SCAN_CODE);
				} else {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.setPackage("com.google.zxing.client.android");
					startActivityForResult(intent, SCAN_CODE_APP);
				}
			} catch (ActivityNotFoundException anfe) {

				AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

				dialog.setTitle(getResources().getString(R.string.bs));
				dialog.setMessage(getResources().getString(R.string.bs_prompt));

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
						startActivity(intent);
					}
				});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				dialog.show();
			} catch (Exception e) {
				Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
				AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
				dialog.show();

			}

		} else {
			AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
					getResources().getString(R.string.bs_not_connected));
			dialog.show();

		}
	}

}
