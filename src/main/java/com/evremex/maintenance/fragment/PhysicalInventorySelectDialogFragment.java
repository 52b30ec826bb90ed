/*
 * Lets the user pick an inventory location, then a physical inventory, then a work list, and opens
 * the chosen physical inventory in the main content area. Picking a location starts
 * GetPhysicalInventoryCodesTask, which fills mPhysicalInventoryList and mPhysInvCodeWorkListHash;
 * the physical inventory and work list rows read that shared state. Each new choice higher up
 * clears the fields below it and disables Select, and only picking a work list enables Select
 * again. On Select, a physical inventory already stored on the device is opened at once; otherwise
 * GetPhysicalInventoryDetailsTask fetches it, writes it, opens it and removes this dialog by TAG.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.adapter.PhysicalInventoryLookupAdapter;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.webservice.PhysicalInventoryGetCodesWS;
import com.evremex.maintenance.webservice.PhysicalInventoryGetDetailsWS;

import java.util.ArrayList;
import java.util.Hashtable;

public class PhysicalInventorySelectDialogFragment extends BaseDialogFragment {

	public static final String LOG_TAG = PhysicalInventorySelectDialogFragment.class.getName();
	/**
	 * GetPhysicalInventoryDetailsTask looks this dialog up by this tag to remove it after a remote
	 * load; if the dialog was shown under any other tag, it is not removed and stays open.
	 */
	public static final String TAG = "physical_inventory_select_dialog";

	private TextView mInventoryLocation;
	private TextView mPhysicalInventoryCode;
	private TextView mWorkListCode;
	private LinearLayout mPhysicalInventoryRow;
	private LinearLayout mWorkListRow;

	/**
	 * Null until a location is chosen and the codes fetch succeeds; it is then replaced on each
	 * later successful fetch.
	 */
	private ArrayList<PhysicalInventory> mPhysicalInventoryList;
	private ArrayList<InventoryLocation> mInventoryLocationList;
	/**
	 * Holds the codes of mInventoryLocationList in the same order; these plain strings are what
	 * the location lookup lists.
	 */
	private ArrayList<String> mInventoryLocationCodeList;
	/**
	 * Maps each physical inventory code to its work list details and is rebuilt on every
	 * successful codes fetch. While it is null, clicks on the work list row do nothing.
	 */
	private Hashtable<String, ArrayList<WorkListDetail>> mPhysInvCodeWorkListHash;

	/**
	 * Takes no arguments; all state is built in onCreateDialog and by the background tasks.
	 */
	public static PhysicalInventorySelectDialogFragment newInstance() {
		PhysicalInventorySelectDialogFragment f = new PhysicalInventorySelectDialogFragment();
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The application object supplies the work order setup that holds the inventory locations.
		final Global g = (Global) getActivity().getApplication();

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
		final AlertDialog ad = new AlertDialog.Builder(ctw).create();
		// Keeps a stray tap outside the dialog from discarding the selections in progress.
		ad.setCanceledOnTouchOutside(false);

		try {
			LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.physical_inventory_select_dialog, null);

			LinearLayout mInventoryLocationRow = (LinearLayout) v.findViewById(R.id.llInventoryLocationRow);
			mPhysicalInventoryRow = (LinearLayout) v.findViewById(R.id.llPhysicalInventoryRow);
			mWorkListRow = (LinearLayout) v.findViewById(R.id.llWorkListRow);

			mInventoryLocation = (TextView) v.findViewById(R.id.etInventoryLocation);
			mPhysicalInventoryCode = (TextView) v.findViewById(R.id.etPhysicalInventory);
			mWorkListCode = (TextView) v.findViewById(R.id.etWorkList);

			Button cancelBtn = (Button) v.findViewById(R.id.btnCancel);
			final Button selectBtn = (Button) v.findViewById(R.id.btnSelect);

			// Select stays disabled until a work list is picked, so the three values it reads have
			// all been chosen at least once.
			selectBtn.setEnabled(false);

			mInventoryLocationCodeList = new ArrayList<String>();
			mInventoryLocationList = g.WorkOrderSetup().getInventoryLocations();
			for (InventoryLocation l : mInventoryLocationList) {
				mInventoryLocationCodeList.add(l.getCode());
			}

			mInventoryLocationRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<String> preselected = new ArrayList<String>();

					// A non-empty field is split on "^" to build the preselection, so "A^B"
					// preselects A and B and a single code gives a one-item list. An empty field
					// gives no preselection.
					if (!mInventoryLocation.getText().toString().equals("")) {
						String[] items = mInventoryLocation.getText().toString().trim().split("\\^");

						for (String i : items) {
							preselected.add(i);
						}
					}

					FragmentTransaction ft = getFragmentManager().beginTransaction();

					FilterLookupDialogFragment dialog = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.location));

					WorkOrderFilterAdapter adapter = new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mInventoryLocationCodeList);
					if (preselected.size() > 0) {
						adapter.setPreselected(preselected);
					}

					dialog.setAdapter(adapter);
					dialog.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {

						@Override
						public void selectLookupListItem(String item) {
							//To perform action only when something new is picked.
							if (!mInventoryLocation.getText().toString().trim().equals(item)) {
								mInventoryLocation.setText(item);
								
								// The physical inventory and work list belonged to the previous
								// location, so both are cleared and Select is disabled until a
								// work list is chosen again.
								mPhysicalInventoryCode.setText("");
								mWorkListCode.setText("");
								selectBtn.setEnabled(false);

								//Retrieve Physical Inventory Codes and Work List Codes.
								new GetPhysicalInventoryCodesTask(item).execute();
							}

						}

					});

					dialog.show(ft, "filter_lookup");
				}

			});

			mPhysicalInventoryRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						PhysicalInventoryLookupDialogFragment.OnSelectItemListener onSelectItemListener = new PhysicalInventoryLookupDialogFragment.OnSelectItemListener() {
							@Override
							public void selectItem(PhysicalInventory item) {
								//To perform action only if something new is picked.

								if (!mPhysicalInventoryCode.getText().toString().trim().equals(item.getPhysicalInventoryCodeToDisplay())) {
									// A different physical inventory makes the current work list
									// invalid. Picking the same one again keeps the work list and
									// the state of Select.
									mWorkListCode.setText("");
									selectBtn.setEnabled(false);
								}

								// Runs for both new and repeated picks, so the field always shows
								// the display form of the last item chosen.
								mPhysicalInventoryCode.setText(item.getPhysicalInventoryCodeToDisplay());
							}

						};

						ArrayList<String> preselected = new ArrayList<String>();

						if (!mPhysicalInventoryCode.getText().toString().equals("")) {
							String[] items = mPhysicalInventoryCode.getText().toString().trim().split("\\^");

							for (String i : items) {
								preselected.add(i);
							}
						}

						FragmentTransaction ft = getFragmentManager().beginTransaction();

						// The same preselection goes to both the dialog and its adapter.
						PhysicalInventoryLookupDialogFragment dialog = PhysicalInventoryLookupDialogFragment.newInstance(mPhysicalInventoryList, preselected);

						PhysicalInventoryLookupAdapter adapter = new PhysicalInventoryLookupAdapter(getActivity().getApplicationContext(), mPhysicalInventoryList);

						if (preselected.size() > 0) {
							adapter.setPreselected(preselected);
						}

						dialog.setOnSelectItemListener(onSelectItemListener);
						dialog.setAdapter(adapter);

						dialog.show(ft, "physical_inventory_lookup");
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}

			});

			mWorkListRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Before any successful codes fetch the click is silently ignored.
						if (mPhysInvCodeWorkListHash != null) {
							String physicalInventoryCode = mPhysicalInventoryCode.getText().toString().trim();

							// The work lists depend on the physical inventory, so one must be
							// picked first.
							if (Common.isEmpty(physicalInventoryCode)) {
								Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.select_phys_inv))
								.show();
							} else if (mPhysInvCodeWorkListHash.containsKey(physicalInventoryCode)) {
								ArrayList<String> preselected = new ArrayList<String>();

								if (!mWorkListCode.getText().toString().equals("")) {
									String[] items = mWorkListCode.getText().toString().trim().split("\\^");

									for (String i : items) {
										preselected.add(i);
									}
								}

								FragmentTransaction ft = getFragmentManager().beginTransaction();

								LookupDialogFragment dialog = LookupDialogFragment.newInstance(R.string.work_list_no_col);
								// Only one work list may be chosen, because Select opens exactly
								// one physical inventory.
								dialog.setIsMultiSelect(false);

								LookupAdapter adapter = new LookupAdapter(getActivity(), mPhysInvCodeWorkListHash.get(physicalInventoryCode), LookupAdapter.ValueType.One, false);
								if (preselected.size() > 0) {
									adapter.setPreselected(preselected);
								}

								dialog.setAdapter(adapter);
								dialog.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
									@Override
									public void selectItem(BaseLookupItem item) {
										mWorkListCode.setText(item.getCode());
										// This is the only place Select is enabled, so it needs a
										// completed work list pick after the most recent location
										// or physical inventory change.
										selectBtn.setEnabled(true);
									}
								});

								dialog.show(ft, "lookup");
							}
						}
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}

			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ad.dismiss();
				}

			});

			selectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The values are read untrimmed, exactly as the fields hold them, and are
						// passed unchanged to the local lookup and to the remote fetch.
						String sInvLocation = mInventoryLocation.getText().toString();
						String sPhysInvCode = mPhysicalInventoryCode.getText().toString();
						String sWorkListNo = mWorkListCode.getText().toString();

						// A non-null result means the physical inventory is already stored
						// locally, so no server call is needed.
						PhysicalInventory pi = PhysicalInventory.getPhysicalInventory(getActivity(), sInvLocation, sPhysInvCode, sWorkListNo);

						if (pi != null) {
							//Update ListView selection
							FragmentManager fm = getFragmentManager();

							// Keeps the highlighted row of the list fragment, if it is present, in
							// step with what the main area opens.
							PhysicalInventoryListFragment physicalInventoryListFragment = (PhysicalInventoryListFragment) fm.findFragmentByTag("physical_inventory_list");

							if (physicalInventoryListFragment != null) {
								physicalInventoryListFragment.setSelectedItemId(pi.getId());
							}

							FragmentTransaction ft = fm.beginTransaction();

							PhysicalInventoryMainFragment f = PhysicalInventoryMainFragment.newInstance(pi.getId());
							// Replaces whatever occupies the main content area with the chosen
							// physical inventory under a fixed tag.
							ft.replace(R.id.fragment_main, f, "physicalinventory_main");

							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commit();		
							// The dialog is closed here only on the local path; on the remote path
							// GetPhysicalInventoryDetailsTask removes it after loading.
							ad.dismiss();
						} else {
							// Not stored locally yet: fetch the details from the server
							new GetPhysicalInventoryDetailsTask(sInvLocation, sPhysInvCode, sWorkListNo).execute();
						}
					} catch (Exception ex) {
						Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}

			});

			ad.setView(v);
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

			// If building the view fails, an error alert is returned in place of the picker, so
			// the user sees the message rather than a partly built dialog.
			return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
		}

		return ad;
	}

	/**
	 * Fetches the physical inventories for one location and the work lists of each, then shows or
	 * hides the two dependent rows according to the result.
	 */
	private class GetPhysicalInventoryCodesTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog _pd;
		PhysicalInventoryGetCodesWS _ws;
		String _invLocation;

		public GetPhysicalInventoryCodesTask(String invLocation) {
			_pd = new ProgressDialog(getActivity());
			_invLocation = invLocation;
		}

		@Override
		protected void onPreExecute() {
			this._pd.setMessage(getResources().getString(R.string.retrieve_physinv_codes));
			this._pd.setCancelable(false);
			this._pd.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// The web service call runs on the background thread; its results are read only in
			// onPostExecute on the UI thread.
			_ws = new PhysicalInventoryGetCodesWS(getActivity(), _invLocation);
			_ws.sendWebServiceQuery();

			if (this._pd.isShowing())
				this._pd.dismiss();

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				// Any code other than Ok is turned into an exception carrying the service message,
				// so every failure takes the same path in the catch below.
				if (_ws.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
					// A null or empty result counts as a failure and raises the no physical
					// inventories message instead of showing empty lookups.
					if (_ws.getPhysicalInventories() == null || !(_ws.getPhysicalInventories().size() > 0)) {
						throw new Exception(getResources().getString(R.string.no_physical_inventories));
					} else {
						mPhysicalInventoryList = _ws.getPhysicalInventories();
						// A fresh table is built so work lists from a previously chosen location
						// do not remain.
						mPhysInvCodeWorkListHash = new Hashtable<String, ArrayList<WorkListDetail>>();

						if (mPhysicalInventoryList != null) {
							mPhysicalInventoryRow.setVisibility(View.VISIBLE);
							mWorkListRow.setVisibility(View.VISIBLE);

							for (PhysicalInventory p : mPhysicalInventoryList) {
								// If two physical inventories share a code, the later one's work
								// lists replace the earlier one's.
								mPhysInvCodeWorkListHash.put(p.getPhysicalInventoryCode(), p.getDetails());
							}
						} else {
							mPhysicalInventoryRow.setVisibility(View.GONE);
							mWorkListRow.setVisibility(View.GONE);

							mPhysicalInventoryList = new ArrayList<PhysicalInventory>();
						}
					}
				} else {
					throw new Exception(_ws.getErrorMessage());
				}
			} catch (Exception ex) {
				// Hiding the rows blocks lookups for a failed location. The list and table from an
				// earlier successful fetch are left as they were.
				mPhysicalInventoryRow.setVisibility(View.GONE);
				mWorkListRow.setVisibility(View.GONE);

				Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Fetches one physical inventory, defined by location, code and work list, when it is not yet
	 * stored locally, then stores and opens it.
	 */
	private class GetPhysicalInventoryDetailsTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog _pd;
		PhysicalInventoryGetDetailsWS _ws;

		String _invLocation;
		String _physicalInv;
		String _workList;

		public GetPhysicalInventoryDetailsTask(String invLocation, String physicalInv, String workList) {
			_pd = new ProgressDialog(getActivity());

			_invLocation = invLocation;
			_physicalInv = physicalInv;
			_workList = workList;
		}

		@Override
		protected void onPreExecute() {
			this._pd.setMessage(getResources().getString(R.string.retrieve_physinv_details));
			this._pd.setCancelable(false);
			this._pd.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// The three values are passed exactly as Select read them from the fields.
			_ws = new PhysicalInventoryGetDetailsWS(getActivity(), _invLocation, _physicalInv, _workList);
			_ws.sendWebServiceQuery();

			if (this._pd.isShowing())
				this._pd.dismiss();

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				if (_ws.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
					PhysicalInventory pi = _ws.getPhysicalInventory();

					// An Ok response with no physical inventory does nothing: no message is shown
					// and the dialog stays open.
					if (pi != null) {
						//Persist pi in Database
						pi.write(getActivity());

						//Update ListView selection
						FragmentManager fm = getFragmentManager();

						// This mirrors the local path in Select, so either route leaves the list
						// selection and main content in the same state.
						PhysicalInventoryListFragment physicalInventoryListFragment = (PhysicalInventoryListFragment) fm.findFragmentByTag("physical_inventory_list");

						if (physicalInventoryListFragment != null) {
							physicalInventoryListFragment.setSelectedItemId(pi.getId());
						}

						//Load Main Content Details
						FragmentTransaction ft = fm.beginTransaction();

						PhysicalInventoryMainFragment f = PhysicalInventoryMainFragment.newInstance(pi.getId());
						ft.replace(R.id.fragment_main, f, "physicalinventory_main");

						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();		

						//Close Dialog
						FragmentTransaction ft2 = fm.beginTransaction();

						// The dialog is removed in its own transaction, after the main content
						// commit. If no fragment has TAG, an empty transaction is committed.
						PhysicalInventorySelectDialogFragment f2 = (PhysicalInventorySelectDialogFragment) fm.findFragmentByTag(PhysicalInventorySelectDialogFragment.TAG);
						if (f2 != null) {
							ft2.remove(f2);
						}

						ft2.commit();
					}
				} else {
					// The service message becomes the exception text, which the catch below logs
					// and shows in a toast.
					throw new Exception(_ws.getErrorMessage());
				}
			} catch (Exception ex) {
				Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);

				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}
}
