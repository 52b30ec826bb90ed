/*
 * Edits an inventory transfer's from and to location codes. It loads the existing transfer when a
 * positive id argument is given and hides Delete for a new transfer. The valid location codes come
 * from the app's work-order setup and serve both the validation on Save and the lookup dialogs
 * opened by tapping the location labels. Save validates the codes, refuses a from-location change
 * when any detail line already has tracking info, writes the transfer and reports its id to the
 * listener, while Delete reports 0. Cancelling a new transfer also removes the fragment held in
 * the main container.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Calendar;

public class TransferDialogFragment extends BaseDialogFragment {
	public final static String LOG_TAG = "com.evremex.maintenance.fragment.TransferDialogFragment";
	public final static String TAG = "transfer_dialog";
	/**
	 * Null for a new transfer until Save creates it.
	 */
	private ICTransfer mTransfer;
	/**
	 * A value of 0 or less means a new transfer is being created.
	 */
	private long mTransferId;
	private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
	/**
	 * Built from mInventoryLocationList in the same order; it is the only list used for validation
	 * and for the lookup choices.
	 */
	private ArrayList<String> mInventoryLocationCodeList;
	private ArrayList<InventoryLocation> mInventoryLocationList;

	/**
	 * With no arguments, mTransferId stays 0 and the dialog works on a new transfer.
	 */
	public static TransferDialogFragment newInstance() {
		TransferDialogFragment frag = new TransferDialogFragment();
		return frag;
	}
	public static TransferDialogFragment newInstance(long id) {
		TransferDialogFragment frag = new TransferDialogFragment();
		Bundle args = new Bundle();
		args.putLong("id", id);
		frag.setArguments(args);
		return frag;
	}
	public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener listener) {
		mOnSaveDialogFragmentListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Global global = ((Global) getActivity().getApplication());
		ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);

		final AlertDialog ad = new AlertDialog.Builder(themedContext).create();
		ad.setCanceledOnTouchOutside(false);

		try {
			Bundle bundle = getArguments();
			// Reset first so a missing bundle is treated as a new transfer.
			mTransferId = 0;
			if (bundle != null) {
				mTransferId = bundle.getLong("id", 0);
			}
			
			LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View edit_trl = inflater.inflate(R.layout.edit_transfer, null);

			final TextView tvFromLocation = (TextView) edit_trl.findViewById(R.id.tvFromLocation);
			final EditText etFromLocation = (EditText) edit_trl.findViewById(R.id.etFromLocation);
			final TextView tvToLocation = (TextView) edit_trl.findViewById(R.id.tvToLocation);
			final EditText etToLocation = (EditText) edit_trl.findViewById(R.id.etToLocation);
			Button btnSave = (Button) edit_trl.findViewById(R.id.btnSave);
			Button btnDelete = (Button) edit_trl.findViewById(R.id.btnDelete);
			Button btnCancel = (Button) edit_trl.findViewById(R.id.btnCancel);

			if (mTransferId > 0) {
				this.mTransfer = ICTransfer.getICTransfer(getActivity(), mTransferId);

				// If the load returns null, the fields stay blank but Delete stays visible, and
				// Save tries the load again.
				if (mTransfer != null) {
					etFromLocation.setText(mTransfer.getFromLocationToDisplay());
					etToLocation.setText(mTransfer.getToLocationToDisplay());
				}
			} else
				btnDelete.setVisibility(View.GONE);
			
			mInventoryLocationCodeList = new ArrayList<String>();
			mInventoryLocationList = global.WorkOrderSetup().getInventoryLocations();
			for(InventoryLocation invLoc : mInventoryLocationList)
			{
				mInventoryLocationCodeList.add(invLoc.getCode());
			}
			
			btnSave.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String fromLocation = etFromLocation.getText().toString().trim();
						String toLocation = etToLocation.getText().toString().trim();
						
						// List.contains compares with equals, so the trimmed text must exactly
						// match one location code, including case.
						if (fromLocation.equals("") || !mInventoryLocationCodeList.contains(fromLocation))
							throw new Exception(getResources().getString(R.string.invalid_location));
						if (toLocation.equals("") || !mInventoryLocationCodeList.contains(toLocation))
							throw new Exception(getResources().getString(R.string.invalid_location));
						// Both codes can be valid and still rejected, for example a move from "A"
						// to "A".
						if(fromLocation.equals(toLocation))
							throw new Exception(getResources().getString(R.string.duplicate_inv_loc));

						// Creates a new transfer when there is no id, otherwise retries loading
						// the stored one.
						if (mTransfer == null && mTransferId <= 0)
							mTransfer = new ICTransfer();
						else if (mTransfer == null)
							mTransfer = ICTransfer.getICTransfer(getActivity(), mTransferId);

						// check whether any item has tracking info if changing
						// fromlocation
						if (mTransfer != null && mTransfer.getFromLocation() != null
								&& !mTransfer.getFromLocation().equals(fromLocation)) {
							for (TransactionDetail detail : mTransfer.getDetails()) {
								if (detail.getTrackingInfo().size() > 0) {
									throw new Exception(getResources()
											.getString(R.string.invalid_location_change_tracked));
								}
							}
						}

						// A new GUID is assigned on every save, including saves of an existing
						// transfer.
						mTransfer.setRandomGUID();
						mTransfer.setFromLocation(fromLocation);
						mTransfer.setToLocation(toLocation);
						Calendar c = Calendar.getInstance();
						// The transfer date becomes the current time in milliseconds each time the
						// transfer is saved.
						mTransfer.setTransferDate(c.getTime().getTime());
						mTransfer.setErrorMessage(null);
						mTransfer.write(getActivity());

						// No null check is made here, so setSaveDialogFragmentListener must be
						// called before Save or Delete is used.
						mOnSaveDialogFragmentListener.saveDialogFragment(mTransfer.getId());

						ad.dismiss();

					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error), e.getMessage());
						dialog.show();
					}

				}
			});

			btnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (mTransfer != null) {
							mTransfer.delete(getActivity());
							// Passes 0 as the id because the transfer no longer exists.
							mOnSaveDialogFragmentListener.saveDialogFragment(0);
						}
						ad.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.error), e.getMessage());
						dialog.show();
					}

				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ad.dismiss();
					// Only for a new transfer, Cancel also removes whatever fragment occupies
					// R.id.fragment_main.
					if (mTransferId <= 0) {
						FragmentManager fm = getActivity().getFragmentManager();
						android.app.Fragment main = fm.findFragmentById(R.id.fragment_main);
						FragmentTransaction ft = fm.beginTransaction();

						if (main != null)
							ft.remove(main);

						ft.commit();
					}
				}
			});
			
			tvFromLocation.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ArrayList<String> fromLocations = new ArrayList<String>();
					if(!etFromLocation.getText().toString().equals(""))
					{
						// The current text is split on carets to build the preselection, so "A^B"
						// preselects A and B in the lookup.
						String[] parsedFromLocs = etFromLocation.getText().toString().trim().split("\\^");
						for(String parsedFromLoc : parsedFromLocs)
						{
							fromLocations.add(parsedFromLoc);
						}
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					FilterLookupDialogFragment fdf = FilterLookupDialogFragment.newInstance(getResources()
							.getString(R.string.location));
					WorkOrderFilterAdapter fa = new WorkOrderFilterAdapter(getActivity()
							.getApplicationContext(), mInventoryLocationCodeList);
					if(fromLocations.size() > 0)
						fa.setPreselected(fromLocations);
					fdf.setAdapter(fa);
					fdf.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {

						@Override
						public void selectLookupListItem(String result) {
							// The chosen value replaces the field text, and Save validates it
							// later.
							etFromLocation.setText(result);
						}
					});
					fdf.show(ft, "filter_lookup");
				}
			});
			
			// Works the same way as the from-location lookup, but reads and writes the to-location
			// field.
			tvToLocation.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ArrayList<String> toLocations = new ArrayList<String>();
					if(!etToLocation.getText().toString().equals(""))
					{
						String[] parsedToLocs = etToLocation.getText().toString().trim().split("\\^");
						for(String parsedToLoc : parsedToLocs)
						{
							toLocations.add(parsedToLoc);
						}
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					FilterLookupDialogFragment fdf = FilterLookupDialogFragment.newInstance(getResources()
							.getString(R.string.location));
					WorkOrderFilterAdapter fa = new WorkOrderFilterAdapter(getActivity()
							.getApplicationContext(), mInventoryLocationCodeList);
					if(toLocations.size() > 0)
						fa.setPreselected(toLocations);
					fdf.setAdapter(fa);
					fdf.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {

						@Override
						public void selectLookupListItem(String result) {
							etToLocation.setText(result);
						}
					});
					fdf.show(ft, "filter_lookup");
				}
			});

			ad.setView(edit_trl);

			return ad;

		} catch (Exception e) {
			// If setup fails, a plain error dialog is returned in place of the edit dialog.
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			AlertDialog dialog = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
					e.getMessage());
			return dialog;
		}
	}
}
