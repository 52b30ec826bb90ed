/*
 * Builds a modal dialog that creates, edits or deletes one work-order check-in/out record, and
 * loads the existing record when a positive id is passed in the arguments. onCreateDialog inflates
 * the form and fills the location code list from the application's work order setup. It then wires
 * the Save, Delete, Cancel and Scan buttons and the location label. Save checks the input, writes
 * the record and reports its id to the listener given through setSaveDialogFragmentListener. Scan
 * starts either the in-app barcode capture activity or an external scanner app, and
 * onActivityResult puts the scanned work order number into the WO id field, which the click
 * handlers share as a field.
 */
package com.evremex.maintenance.fragment;

import android.annotation.SuppressLint;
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
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Calendar;

public class CheckInOutDialogFragment extends BaseDialogFragment {
    public static final String LOG_TAG = "com.evremex.maintenance.fragment.CheckInOutDialogFragment";
    public static final String TAG = "checkout_dialog";
    /**
     * Request codes that onActivityResult uses to tell which scanner returned a result.
     */
    private static final int SCAN_CODE = 1; //Constant for BarcodeCaptureActivity
    private static final int SCAN_CODE_APP = 2; //Constant for ZXing
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
    /**
     * Record being edited; it stays null in create mode until Save builds a new one.
     */
    private WOCheckInOut mCheckInOut;
    private ArrayList<InventoryLocation> mInventoryLocationList;
    /**
     * Codes of the inventory locations; Save accepts only a location string that exactly matches
     * one of them, and the lookup dialog lists them.
     */
    private ArrayList<String> mInventoryLocationCodeList;
    /**
     * Kept as a field so that onActivityResult can write a scanned work order number into it.
     */
    private EditText mWOId;
    /**
     * Id read from the arguments; 0 means a new record, and it decides whether Delete is shown and
     * whether Cancel removes the main fragment.
     */
    private long mCheckInOutId;

    /**
     * No arguments are set, so mCheckInOutId stays 0 and the dialog opens in create mode.
     */
    public static CheckInOutDialogFragment newInstance() {
        return new CheckInOutDialogFragment();
    }

    /**
     * The id is stored under "id"; a value of 0 or less behaves the same as newInstance().
     */
    public static CheckInOutDialogFragment newInstance(long id) {
        CheckInOutDialogFragment frag = new CheckInOutDialogFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The listener must be set before Save or Delete is clicked, because both handlers call it
     * directly.
     */
    public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener listener) {
        this.mOnSaveDialogFragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Global global = (Global) getActivity().getApplication();
        // The activity is wrapped in the dialog theme so that both the builder and the inflater
        // use it.
        Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Tapping outside does not close the dialog; it closes only through its buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        // Any failure while setting up is logged, and an error dialog is returned instead of the
        // form.
        try {
            Bundle bundle = getArguments();
            mCheckInOutId = 0;
            if (bundle != null) {
                mCheckInOutId = bundle.getLong("id", 0);
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View dialogLayout = inflater.inflate(R.layout.edit_checkout, null);
            mWOId = (EditText) dialogLayout.findViewById(R.id.etWOId);
            final EditText inventoryLocation = (EditText) dialogLayout.findViewById(R.id.etInventoryLocation);
            final TextView locationLabel = (TextView) dialogLayout.findViewById(R.id.tvInventoryLocation);
            Button btnScan = (Button) dialogLayout.findViewById(R.id.btnScan);
            Button btnSave = (Button) dialogLayout.findViewById(R.id.btnSave);
            Button btnDelete = (Button) dialogLayout.findViewById(R.id.btnDelete);
            Button btnCancel = (Button) dialogLayout.findViewById(R.id.btnCancel);
            // Edit mode: if the lookup returns null, the fields stay blank and Save tries the
            // lookup again.
            if (mCheckInOutId > 0) {
                mCheckInOut = WOCheckInOut.getWOCheckInOut(getActivity(), mCheckInOutId);
                if (mCheckInOut != null) {
                    mWOId.setText(Long.toString(mCheckInOut.getWOId()));
                    inventoryLocation.setText(mCheckInOut.getInventoryLocation());
                }
            } else {
                // A record that is not saved yet has nothing to delete.
                btnDelete.setVisibility(View.GONE);
            }
            mInventoryLocationCodeList = new ArrayList<>();
            // Codes are gathered in the same order as the setup's location list.
            mInventoryLocationList = global.WorkOrderSetup().getInventoryLocations();
            for (InventoryLocation location : mInventoryLocationList) {
                mInventoryLocationCodeList.add(location.getCode());
            }
            btnSave.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String WOId = CheckInOutDialogFragment.this.mWOId.getText().toString().trim();
                        String location = inventoryLocation.getText().toString().trim();
                        // Both inputs are trimmed; an empty one throws, and the catch below shows
                        // the exception's message as an alert.
                        if (location.equals("") || WOId.equals("")) {
                            throw new Exception(getResources().getString(R.string.please_fill_all_info));
                        } else if (!mInventoryLocationCodeList.contains(location)) {
                            throw new Exception(getResources().getString(R.string.invalid_location));
                        } else {
                            // A new record is created when there is no id, the record is fetched
                            // again when an id was given but the earlier load returned null, and
                            // otherwise the loaded object is updated in place.
                            if (mCheckInOut == null && mCheckInOutId <= 0) {
                                mCheckInOut = new WOCheckInOut();
                            } else if (mCheckInOut == null) {
                                mCheckInOut = WOCheckInOut.getWOCheckInOut(getActivity(), mCheckInOutId);
                            }
                            // A fresh GUID is given on every save, including edits of an existing
                            // record.
                            mCheckInOut.setRandomGUID();
                            // parseLong throws a NumberFormatException on input such as "12a",
                            // which the catch below reports.
                            mCheckInOut.setWOId(Long.parseLong(WOId));
                            mCheckInOut.setInventoryLocation(location);
                            Calendar mCalendar = Calendar.getInstance();
                            // The requested date is the current time in milliseconds since the
                            // epoch.
                            mCheckInOut.setDateRequested(mCalendar.getTime().getTime());
                            mCheckInOut.setErrorMessage(null);
                            mCheckInOut.write(getActivity());
                            // The listener gets the id after the write, and the dialog is
                            // dismissed only after a successful write, so a failure leaves the
                            // form open.
                            mOnSaveDialogFragmentListener.saveDialogFragment(mCheckInOut.getId());
                            alertDialog.dismiss();
                        }

                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });
            btnDelete.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With no loaded record the dialog just closes; after a delete the
                        // listener gets 0 in place of an id.
                        if (mCheckInOut != null) {
                            mCheckInOut.delete(getActivity());
                            mOnSaveDialogFragmentListener.saveDialogFragment(0);
                        }
                        alertDialog.dismiss();
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
                    }
                }
            });
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // In create mode, Cancel also removes whatever fragment fills
                    // R.id.fragment_main; in edit mode that fragment stays.
                    if (mCheckInOutId <= 0) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        Fragment frag = fm.findFragmentById(R.id.fragment_main);
                        FragmentTransaction ft = fm.beginTransaction();
                        if (frag != null) {
                            ft.remove(frag);
                        }
                        ft.commit();
                    }
                }
            });
            btnScan.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global global = (Global) getActivity().getApplication();
                    // Scanning is offered only while online; otherwise an alert shows instead.
                    if (global.isConnectedToInternet()) {
                        try {
                            // The in-app capture activity is used when Play services are
                            // available; otherwise an implicit intent aimed at the external
                            // scanner's package is sent.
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
                            final android.app.AlertDialog scanDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                            scanDialog.setTitle(getResources().getString(R.string.bs));
                            scanDialog.setMessage(getResources().getString(R.string.bs_prompt));
                            scanDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                                    startActivity(intent);
                                }
                            });
                            scanDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            scanDialog.show();
                        } catch (Exception ex) {
                            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
                        }
                    } else {
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.bs_not_connected)).show();
                    }
                }
            });
            locationLabel.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field may hold several values joined by '^'; for example "A^B"
                    // preselects both A and B in the lookup list.
                    ArrayList<String> preselected = new ArrayList<>();
                    if (!inventoryLocation.getText().toString().equals("")) {
                        String[] values = inventoryLocation.getText().toString().trim().split("\\^");
                        for (String value : values) {
                            preselected.add(value);
                        }
                    }
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    FilterLookupDialogFragment fragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.location));
                    WorkOrderFilterAdapter mAdapter = new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mInventoryLocationCodeList);
                    if (preselected.size() > 0) {
                        mAdapter.setPreselected(preselected);
                    }
                    fragment.setAdapter(mAdapter);
                    // The chosen value replaces the field text, and Save later checks it against
                    // the code list.
                    fragment.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                        @Override
                        public void selectLookupListItem(String value) {
                            inventoryLocation.setText(value);
                        }
                    });
                    fragment.show(ft, "filter_lookup");
                }
            });
            alertDialog.setView(dialogLayout);
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            // An error dialog is returned in place of the form, so the caller still gets a Dialog.
            return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
        }
        return alertDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches accept a value starting with "WO" or "wo" and drop those two characters,
        // so "WO1234" becomes "1234"; any other value, including "Wo1234", shows an
        // invalid-barcode alert.
        switch (requestCode) {
            case SCAN_CODE:
                // When the capture activity succeeds but returns no data, the field is left
                // unchanged.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data != null) {
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        String value = barcode.rawValue;
                        if (value.startsWith("WO") || value.startsWith("wo")) {
                            mWOId.setText(value.substring(2));
                        } else {
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), getResources().getString(R.string.invalid_wo_barcode)).show();
                        }
                    }
                } else if (data != null) {
                    // A failure that carries data shows the status code's text; one without data
                    // shows an empty message.
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "").show();
                }
                break;
            case SCAN_CODE_APP:
                // The external scanner returns its text under "SCAN_RESULT".
                if (resultCode == Activity.RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    if (contents.startsWith("WO") || contents.startsWith("wo")) {
                        mWOId.setText(contents.substring(2));
                    } else {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), getResources().getString(R.string.invalid_wo_barcode)).show();
                    }
                } else if (data != null) {
                    Common.getSimpleAlertDialog(getActivity(),
                            getResources().getString(android.R.string.dialog_alert_title),
                            getResources().getString(R.string.bs_failed)).show();
                }
                break;
        }
    }
}
