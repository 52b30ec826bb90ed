/*
 * Edits or creates a purchase-order receipt record in a dialog, holding a PO number and an
 * inventory location code that must match the application's setup list. onCreateDialog reads an
 * optional "id" argument, loads the existing POReceive when the id is above 0, and wires the Save,
 * Delete, Cancel, Scan and location-lookup handlers, which share mReceiveId, mReceive and the
 * location lists. Save and Delete report back through the listener given to
 * setSaveDialogFragmentListener. Scan launches either an in-app capture activity or an external
 * scanner app, and onActivityResult strips a "PO"/"po" prefix from the scanned text and writes the
 * rest into the PO field.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Calendar;

public class ReceiveDialogFragment extends BaseDialogFragment {
    /**
     * Request codes that let onActivityResult tell results from the in-app capture activity (1)
     * apart from the external scanner app (2).
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;

    public static final String LOG_TAG = "com.evremex.maintenance.fragment.ReceiveDialogFragment";

    public static final String TAG = "receive_dialog";
    /**
     * Kept as a field rather than a local so onActivityResult can write scanned values into it
     * after the dialog is built.
     */
    private EditText mPOId;
    /**
     * Id of the record being edited; 0 means a new receipt, as does any value of 0 or less.
     */
    private long mReceiveId;
    /**
     * Record loaded for editing, or created on the first save; null until then, in which case
     * Delete touches no stored data.
     */
    private POReceive mReceive;
    private ArrayList<InventoryLocation> mInventoryLocationList;
    /**
     * Codes of mInventoryLocationList in the same order; used both to validate the typed location
     * on Save and to fill the lookup adapter.
     */
    private ArrayList<String> mInventoryLocationCodeList;
    /**
     * Save and Delete call this without a null check, so it must be set before either button is
     * used.
     */
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;

    public static ReceiveDialogFragment newInstance() {
        return new ReceiveDialogFragment();
    }

    /**
     * Stores the id under "id", which onCreateDialog reads back; an id of 0 or less behaves like
     * the no-argument newInstance().
     */
    public static ReceiveDialogFragment newInstance(long id) {
        ReceiveDialogFragment frag = new ReceiveDialogFragment();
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
        Global globalApplication = (Global)getActivity().getApplication();
        // The same themed context feeds both the builder and the inflater, so the inflated layout
        // also takes the dialog theme.
        Context cont = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog dialog = new AlertDialog.Builder(cont).create();
        // Only the buttons close the dialog; a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);

        try{
            Bundle bundle = getArguments();
            // Stays 0 when there are no arguments, as with the no-argument newInstance().
            mReceiveId = 0;
            if(bundle != null) {
                mReceiveId = bundle.getLong("id", 0);
            }
            LayoutInflater inflater = (LayoutInflater)cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.edit_receive, null);

            mPOId =   (EditText)dialogLayout.findViewById(R.id.etPOId);
            TextView tvInventoryLocation = (TextView)dialogLayout.findViewById(R.id.tvInventoryLocation);
            final EditText etInventoryLocation = (EditText)dialogLayout.findViewById(R.id.etInventoryLocation);

            Button btnScan = (Button)dialogLayout.findViewById(R.id.btnScan);
            Button btnSave = (Button)dialogLayout.findViewById(R.id.btnSave);
            Button btnDelete = (Button)dialogLayout.findViewById(R.id.btnDelete);
            Button btnCancel = (Button)dialogLayout.findViewById(R.id.btnCancel);


            // Existing record: prefill both fields; if the lookup returns null they stay empty and
            // Save retries the lookup. New record: Delete is hidden.
            if(mReceiveId > 0) {
                mReceive = POReceive.getPOReceive(getActivity(),mReceiveId);
                if(mReceive != null) {
                    mPOId.setText(Long.toString(mReceive.getPOId()));
                    etInventoryLocation.setText(mReceive.getInventoryLocation());
                }
            }
            else {
                btnDelete.setVisibility(View.GONE);
            }

            // load the inventory location list
            mInventoryLocationCodeList = new ArrayList<String>();
            // Built from the application-wide setup each time the dialog is created; setup changes
            // made while it is open are not seen.
            mInventoryLocationList = globalApplication.WorkOrderSetup().getInventoryLocations();
            for(InventoryLocation li: mInventoryLocationList){
                mInventoryLocationCodeList.add(li.getCode());
            }

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Both values are trimmed, so whitespace-only input counts as empty.
                        String POId = mPOId.getText().toString().trim();
                        String invLoc = etInventoryLocation.getText().toString().trim();

                        // Exceptions thrown in this block go to the catch below, which logs them
                        // and shows their message in an error alert while the edit dialog stays
                        // open.
                        if(invLoc.equals("") || POId.equals("")) {
                            throw new Exception(getResources().getString(R.string.please_fill_all_info));
                        }

                        // Exact, case-sensitive match against the known codes: "a1" is rejected
                        // when the code is "A1".
                        if(!mInventoryLocationCodeList.contains(invLoc)) {
                            throw new Exception(getResources().getString(R.string.invalid_location));
                        }

                        // Three cases: nothing loaded and id of 0 or less gives a new record; id
                        // above 0 but the earlier load returned null re-fetches; otherwise the
                        // loaded record is reused. A second null from the re-fetch makes the next
                        // call throw, reported like any other error.
                        if(mReceive == null && mReceiveId <= 0) {
                            mReceive = new POReceive();
                        }else if(mReceive == null) {
                            mReceive = POReceive.getPOReceive(getActivity(),mReceiveId);
                        }
                        // A new random GUID and the current time as receive date are set on every
                        // save, edits included, and any stored error message is cleared.
                        mReceive.setRandomGUID();
                        // Non-numeric text such as "12A" makes parseLong throw
                        // NumberFormatException, which ends in the error alert.
                        mReceive.setPOId(Long.parseLong(POId));
                        mReceive.setInventoryLocation(invLoc);
                        Calendar curDate = Calendar.getInstance();
                        mReceive.setReceiveDate(curDate.getTime().getTime());
                        mReceive.setErrorMessage(null);
                        mReceive.write(getActivity());

                        // The id is read after write, so a new record reports whatever id write
                        // assigned.
                        mOnSaveDialogFragmentListener.saveDialogFragment(mReceive.getId());
                        dialog.dismiss();

                    }catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, ReceiveDialogFragment.LOG_TAG);
                        AlertDialog error = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                                ex.getMessage());
                        error.show();
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With no loaded record only the dialog closes and the listener is not
                        // called.
                        if(mReceive != null) {
                            mReceive.delete(getActivity());
                            mOnSaveDialogFragmentListener.saveDialogFragment(0);
                        }
                        dialog.dismiss();
                    }catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, ReceiveDialogFragment.LOG_TAG);
                        AlertDialog error = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                                ex.getMessage());
                        error.show();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // For a new record, cancelling also removes whatever fragment occupies
                    // fragment_main, so the surrounding detail screen closes too.
                    if(mReceiveId <= 0){
                        FragmentManager mgr = getActivity().getFragmentManager();
                        Fragment currentFrag = mgr.findFragmentById(R.id.fragment_main);
                        FragmentTransaction transaction = mgr.beginTransaction();
                        if(currentFrag != null) {
                            transaction.remove(currentFrag);
                        }
                        transaction.commit();
                    }
                }
            });

            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global globalApplication = (Global)getActivity().getApplication();

                    // Scanning is offered only when Global reports an internet connection;
                    // otherwise a not-connected alert is shown.
                    if(globalApplication.isConnectedToInternet()) {
                        try {
                            // With Play Services available the in-app capture activity runs with
                            // autofocus; otherwise the external app is asked through its SCAN
                            // action, restricted to that app's package.
                            if(Common.isPlayServicesAvailable(getActivity())){
                                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                                intent.putExtra("AutoFocus", true);
                                startActivityForResult(intent, SCAN_CODE);
                            }else {

                                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                                intent.setPackage("com.google.zxing.client.android");
                                startActivityForResult(intent, SCAN_CODE_APP);
                            }
                        } catch (ActivityNotFoundException anfe) {
                            // Reached when no activity handles the scan intent; Yes opens the
                            // app's store listing through a market: URI, No just closes the
                            // prompt.
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getResources().getString(R.string.bs));
                            alertDialog.setMessage(getResources().getString(R.string.bs_prompt));

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));

                                            startActivity(marketIntent);
                                        }
                                    });

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                            alertDialog.show();
                        } catch (Exception ex) {
                            Common.SaveExceptionToLog(getActivity(), ex, ReceiveDialogFragment.LOG_TAG);
                            AlertDialog error = Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                                    ex.getMessage());
                            error.show();
                        }
                    }else {
                        AlertDialog error = Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.bs_not_connected));
                        error.show();
                    }
                }
            });


            tvInventoryLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is split on "^" into preselected items, so "A^B" preselects both A
                    // and B; an empty field preselects nothing.
                    ArrayList<String> selectedItems = new ArrayList<String>();
                    if(!etInventoryLocation.getText().toString().equals("")) {
                        String []parts = etInventoryLocation.getText().toString().trim().split("\\^");
                        for(String p: parts) {
                            selectedItems.add(p);
                        }
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    FilterLookupDialogFragment frag = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.location));
                    WorkOrderFilterAdapter adapter = new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mInventoryLocationCodeList);
                    if (selectedItems.size() > 0) {
                        adapter.setPreselected(selectedItems);
                    }
                    frag.setAdapter(adapter);
                    frag.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                        @Override
                        public void selectLookupListItem(String message) {
                            // The lookup hands back one string, which replaces the field text as
                            // it is.
                            etInventoryLocation.setText(message);
                        }
                    });
                    frag.show(ft, "filter_lookup");
                }
            });


            dialog.setView(dialogLayout);
        }
        catch(Exception ex){
            // If building fails, a plain error alert is returned in place of the edit dialog, so
            // none of the handlers above are reachable.
            Common.SaveExceptionToLog(getActivity(), ex, ReceiveDialogFragment.LOG_TAG);
            return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    ex.getMessage());
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // In-app results use Play Services status codes; on SUCCESS the Barcode parcelable sits
        // under "Barcode".
        if(requestCode == SCAN_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // Only values starting with "PO" or "po" are accepted, and the two-character
                    // prefix is dropped, so "PO1234" gives "1234"; mixed case such as "Po" is
                    // rejected.
                    if(barcode.rawValue.startsWith("PO") ||
                            barcode.rawValue.startsWith("po")) {
                        mPOId.setText(barcode.rawValue.substring(2));
                    }else{
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed),
                                getResources().getString(R.string.invalid_po_barcode)).show();
                    }
                }
            } else {
                // On failure the alert shows the status code's name when data came back, and an
                // empty message otherwise.
                if (data != null) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed),
                            CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "").show();
                }
            }
        }else if(requestCode == SCAN_CODE_APP) {
            // The external app returns text under "SCAN_RESULT", checked with the same prefix
            // rule; a non-OK result raises an alert only when data is not null, so a cancel
            // without data stays silent.
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                if (contents.startsWith("PO") || contents.startsWith("po") ) {
                    mPOId.setText(contents.substring(2));
                } else {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed),
                            getResources().getString(R.string.invalid_po_barcode)).show();
                }
            } else if (data != null) {
                Common.getSimpleAlertDialog(getActivity(),
                        getResources().getString(android.R.string.dialog_alert_title),
                        getResources().getString(R.string.bs_failed)).show();
            }
        }
    }
}
