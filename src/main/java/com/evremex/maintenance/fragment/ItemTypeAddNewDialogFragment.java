/*
 * Shows a dialog form for creating, editing or deleting one ItemTypeAddNew inventory record,
 * loading the stored record first when a positive id argument is supplied. Save validates the
 * trimmed fields, writes the record and passes its id to the listener from
 * setSaveDialogFragmentListener. Delete passes 0 to the same listener. That listener is called
 * with no null check, so it must be set before either button is pressed. The scan button starts
 * either an in-app barcode capture activity or an external scanner app, and onActivityResult
 * copies the result into the UPC field. The location picker offers only the inventory location
 * codes from the application's work order setup, and save accepts only those codes.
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
import android.text.InputFilter;
import android.text.Spanned;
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
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.utilities.Common;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ItemTypeAddNewDialogFragment extends BaseDialogFragment {

    public final static String LOG_TAG = "com.evremex.maintenance.fragment.ItemTypeAddNewDialogFragment";
    public final static String TAG = "itemtype_addnew_dialog";
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which scanner
     * returned. SCAN_CODE is the in-app capture activity and SCAN_CODE_APP is the external scanner
     * app.
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;

    /**
     * Called after a successful save with the record id, and after a delete with 0; it must be set
     * before either button is used.
     */
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
    /**
     * Record being edited: loaded when an id is given, created by save for a new item, and null if
     * the lookup found nothing.
     */
    private ItemTypeAddNew mAddNew;
    /**
     * 0 or less means a new item: the delete button is hidden and cancel also removes the main
     * content fragment.
     */
    private long mAddNewId;
    /**
     * Kept as a field because onActivityResult writes scanned barcodes into it after the dialog is
     * built.
     */
    private EditText mUPC;
    private ArrayList<InventoryLocation> mInventoryLocationList;
    /**
     * Codes taken from mInventoryLocationList; used both to check the location on save and to fill
     * the location picker.
     */
    private ArrayList<String> mInventoryLocationCodeList;
    /**
     * Both formats use the default locale. mDF handles quantities with up to 4 fraction digits,
     * and mCF handles prices with up to 2. Each is used to parse and to format its values, so
     * entered and displayed text use the same separators.
     */
    private DecimalFormat mDF;
    private DecimalFormat mCF;

    public static ItemTypeAddNewDialogFragment newInstance() {
        ItemTypeAddNewDialogFragment dialogFragment = new ItemTypeAddNewDialogFragment();
        return dialogFragment;
    }

    /**
     * Stores the id under "id", which onCreateDialog reads; a value of 0 or less behaves like the
     * no-argument version.
     */
    public static ItemTypeAddNewDialogFragment newInstance(long id) {
        ItemTypeAddNewDialogFragment dialogFragment = new ItemTypeAddNewDialogFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener l) {
        mOnSaveDialogFragmentListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Global application = (Global) getActivity().getApplication();

        // The digit limit affects only formatting: in an English locale 1.23456 is shown as
        // "1.2346", while parsing still accepts longer input.
        mDF = (DecimalFormat) NumberFormat.getNumberInstance();
        mDF.setMaximumFractionDigits(4);

        mCF = (DecimalFormat) NumberFormat.getNumberInstance();
        mCF.setMaximumFractionDigits(2);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).create();
        // Taps outside the dialog must not close it, because the cancel handler has cleanup that
        // an outside tap would skip.
        ad.setCanceledOnTouchOutside(false);

        try {

            final TextView tvInventoryLocation;
            final EditText inventoryLocation;
            final EditText code;
            final EditText description;
            final TextView tvDecrementQuantity;
            final EditText quantity;
            final TextView tvIncrementQuantity;
            final EditText billPrice;
            final EditText costPrice;
            final EditText make;
            final EditText model;
            final Button btnScan;
            final Button btnSave;
            final Button btnDelete;
            final Button btnCancel;

            Bundle args = getArguments();
            // Defaults to new-item mode when the fragment was created without arguments.
            mAddNewId = 0;
            if (args != null) {
                mAddNewId = getArguments().getLong("id", 0);
            }

            LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.edit_addnew_item, null);

            mUPC = (EditText) v.findViewById(R.id.etUPC);
            tvInventoryLocation = (TextView) v.findViewById(R.id.tvInventoryLocation);
            inventoryLocation = (EditText) v.findViewById(R.id.etInventoryLocation);
            code = (EditText) v.findViewById(R.id.etCode);
            description = (EditText) v.findViewById(R.id.etDescription);
            tvDecrementQuantity = (TextView) v.findViewById(R.id.tvDecrementQuantity);
            quantity = (EditText) v.findViewById(R.id.etQuantity);
            tvIncrementQuantity = (TextView) v.findViewById(R.id.tvIncrementQuantity);
            billPrice = (EditText) v.findViewById(R.id.etBillPrice);
            costPrice = (EditText) v.findViewById(R.id.etCostPrice);
            make = (EditText) v.findViewById(R.id.etMake);
            model = (EditText) v.findViewById(R.id.etModel);
            btnScan = (Button) v.findViewById(R.id.btnScan);
            btnSave = (Button) v.findViewById(R.id.btnSave);
            btnDelete = (Button) v.findViewById(R.id.btnDelete);
            btnCancel = (Button) v.findViewById(R.id.btnCancel);

            // Item code accepts only letters, digits, '_' and '-'
            InputFilter filter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_") && !Character.toString(source.charAt(i)).equals("-")) {
                            return "";
                        }
                    }
                    return null;
                }
            };

            // setFilters replaces any filters defined on this field in the layout, so this filter
            // is the only one on the code field.
            code.setFilters(new InputFilter[]{filter});

            if (mAddNewId > 0) {
                mAddNew = ItemTypeAddNew.getItemTypeAddNew(getActivity(), mAddNewId);
                // If no stored record matches the id, the fields stay empty but the delete button
                // stays visible.
                if (mAddNew != null) {
                    mUPC.setText(mAddNew.getUPCToDisplay());
                    inventoryLocation.setText(mAddNew.getInvLocationToDisplay());
                    code.setText(mAddNew.getCodeToDisplay());
                    description.setText(mAddNew.getDescriptionToDisplay());
                    quantity.setText(mAddNew.getQuantityLocalized(mDF));
                    billPrice.setText(mAddNew.getBillPriceLocalized(mCF));
                    costPrice.setText(mAddNew.getCostPriceLocalized(mCF));
                    make.setText(mAddNew.getMakeToDisplay());
                    model.setText(mAddNew.getModelToDisplay());
                }
            } else {
                // A record not yet saved has nothing to delete, so the button is hidden.
                btnDelete.setVisibility(View.GONE);
            }

            mInventoryLocationCodeList = new ArrayList<>();
            mInventoryLocationList = application.WorkOrderSetup().getInventoryLocations();
            for (InventoryLocation item : mInventoryLocationList) {
                mInventoryLocationCodeList.add(item.getCode());
            }

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String UPC = mUPC.getText().toString().trim();
                        String invLocation = inventoryLocation.getText().toString().trim();
                        String Code = code.getText().toString().trim();
                        String Description = description.getText().toString().trim();
                        String Quantity = quantity.getText().toString().trim();
                        String BillPrice = billPrice.getText().toString().trim();
                        String CostPrice = costPrice.getText().toString().trim();
                        String Make = make.getText().toString().trim();
                        String Model = model.getText().toString().trim();

                        float f_Quantity;
                        float f_BillPrice;
                        float f_CostPrice;

                        // Checks run in order and stop at the first failure. Each failure throws
                        // an Exception carrying a localized message, which the catch below logs
                        // and shows in an alert while the dialog stays open.
                        if (UPC.equals("")) {
                            throw new Exception(getResources().getString(R.string.upc_req));
                        }

                        // The location must exactly match one known code after trimming; blank
                        // text or free text that names no code is rejected.
                        if (invLocation.equals("") || !mInventoryLocationCodeList.contains(invLocation)) {
                            throw new Exception(getResources().getString(R.string.invalid_location));
                        }

                        if (Description.equals("")) {
                            throw new Exception(getResources().getString(R.string.desc_req));
                        }

                        if (Quantity.equals("")) {
                            throw new Exception(getResources().getString(R.string.quantity_req));
                        }

                        f_Quantity = 0f;
                        if (!Quantity.equals("")) {
                            // DecimalFormat.parse reads the leading number and ignores trailing
                            // text, so "3abc" becomes 3. Text with no leading number throws
                            // ParseException, which ends up in the error alert.
                            f_Quantity = mDF.parse(Quantity).floatValue();
                        }

                        // Zero is allowed; only negative quantities are refused.
                        if (f_Quantity < 0f) {
                            throw new Exception(getResources().getString(R.string.no_neg));
                        }

                        // Blank prices are saved as 0 rather than treated as errors.
                        f_BillPrice = 0f;
                        if (!BillPrice.equals("")) {
                            f_BillPrice = mCF.parse(BillPrice).floatValue();
                        }

                        if (f_BillPrice < 0f) {
                            throw new Exception(getResources().getString(R.string.bill_no_neg));
                        }

                        f_CostPrice = 0f;
                        if (!CostPrice.equals("")) {
                            f_CostPrice = mCF.parse(CostPrice).floatValue();
                        }

                        if (f_CostPrice < 0f) {
                            throw new Exception(getResources().getString(R.string.cost_no_neg));
                        }

                        // Creates a new record in new-item mode. In edit mode it retries the
                        // lookup if the first load found nothing; a second miss makes the setters
                        // below throw, and that error is shown in the alert.
                        if (mAddNew == null && mAddNewId <= 0) {
                            mAddNew = new ItemTypeAddNew();
                        } else if (mAddNew == null) {
                            mAddNew = ItemTypeAddNew.getItemTypeAddNew(getActivity(), mAddNewId);
                        }

                        // A new random GUID is set on every save, edits included.
                        mAddNew.setRandomGUID();
                        mAddNew.setInvLocation(invLocation);
                        mAddNew.setUPC(UPC);
                        mAddNew.setCode(Code);
                        mAddNew.setDescription(Description);
                        mAddNew.setQuantity(f_Quantity);
                        mAddNew.setBillPrice(f_BillPrice);
                        mAddNew.setCostPrice(f_CostPrice);
                        mAddNew.setMake(Make);
                        mAddNew.setModel(Model);
                        // Clears any stored error message before the record is written.
                        mAddNew.setErrorMessage(null);
                        mAddNew.write(getActivity());
                        // The id is read after write and passed on; the dialog closes only after
                        // both the write and the listener call succeed.
                        mOnSaveDialogFragmentListener.saveDialogFragment(mAddNew.getId());
                        ad.dismiss();
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, ItemTypeAddNewDialogFragment.LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),getResources().getString(R.string.error),ex.getMessage()).show();
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mAddNew != null) {
                            mAddNew.delete(getActivity());
                            // Nothing is deleted and the listener is not called when no record was
                            // loaded; the dialog still closes.
                            mOnSaveDialogFragmentListener.saveDialogFragment(0);
                        }
                        ad.dismiss();
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, ItemTypeAddNewDialogFragment.LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),getResources().getString(R.string.error),ex.getMessage()).show();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    // Only for an unsaved item, the fragment in R.id.fragment_main is also
                    // removed. The transaction is committed even when that container is empty,
                    // which leaves the screen unchanged.
                    if (mAddNewId <= 0) {
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        Fragment f = fragmentManager.findFragmentById(R.id.fragment_main);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        if (f != null) {
                            ft.remove(f);
                        }
                        ft.commit();
                    }
                }
            });

            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    Global g=(Global)getActivity().getApplication();
                    // Scanning requires an internet connection; otherwise an alert explains this
                    // and no scanner starts.
                    if (g.isConnectedToInternet()) {
                        try {
                            // With Play Services present, the in-app capture activity runs with
                            // autofocus. Otherwise the scanner app is targeted by package, and a
                            // missing app throws ActivityNotFoundException, caught below.
                            if (Common.isPlayServicesAvailable(getActivity())) {
                                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                                intent.putExtra("AutoFocus", true);
                                // The Fragment's startActivityForResult sends the result back to
                                // this fragment's onActivityResult rather than the activity's.
                                startActivityForResult(intent, SCAN_CODE);
                            } else {
                                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                                intent.setPackage("com.google.zxing.client.android");
                                startActivityForResult(intent, SCAN_CODE_APP);
                            }
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            // Asks whether to open the store listing for the scanner app; "No"
                            // just closes the prompt.
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setTitle(getResources().getString(R.string.bs));
                            dialog.setMessage(getResources().getString(R.string.bs_prompt));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                                            startActivity(marketIntent);
                                        }
                                    });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            dialog.show();
                        } catch (Exception ex) {
                            Common.SaveExceptionToLog(getActivity(), ex, ItemTypeAddNewDialogFragment.LOG_TAG);
                            Common.getSimpleAlertDialog(getActivity(),getResources().getString(R.string.error),ex.getMessage()).show();
                        }
                    }
                    else {
                        Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.bs_not_connected)).show();
                    }
                }
            });

            tvInventoryLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The current field text is split on '^' to mark entries as preselected in the
                    // picker. A single code such as "WH1" gives one preselected entry, and a blank
                    // field gives none.
                    ArrayList<String> preSelected = new ArrayList<>();
                    if (!inventoryLocation.getText().toString().equals("")) {
                        String[] locationList = inventoryLocation.getText().toString().trim().split("\\^");
                        for (String l : locationList) {
                            preSelected.add(l);
                        }
                    }

                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    FilterLookupDialogFragment fragment = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.location));
                    // The adapter uses the application context and the same code list that save
                    // checks against.
                    WorkOrderFilterAdapter adapter = new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mInventoryLocationCodeList);
                    if (preSelected.size() > 0) {
                        adapter.setPreselected(preSelected);
                    }
                    fragment.setAdapter(adapter);
                    fragment.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                        @Override
                        public void selectLookupListItem(String Value) {
                            // The chosen value replaces the field text exactly as the picker
                            // returns it; save still checks it against the code list.
                            inventoryLocation.setText(Value);
                        }
                    });
                    fragment.show(ft, "filter_lookup");
                }
            });

            tvDecrementQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Blank text counts as 0. The value is parsed with mDF so the locale's
                        // decimal separator is accepted.
                        float dbl_quantity = 0f;
                        String s_quantity = quantity.getText().toString().trim();
                        if (!s_quantity.equals("")) {
                            dbl_quantity = mDF.parse(s_quantity).floatValue();
                        }
                        dbl_quantity -= 1f;
                        // The result never goes below 0: "0.5" becomes "0" and a blank field
                        // becomes "0", while "2.25" becomes "1.25".
                        if (dbl_quantity < 0f) {
                            quantity.setText("0");
                        } else {
                            quantity.setText(mDF.format(dbl_quantity));
                        }
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, ItemTypeAddNewDialogFragment.LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),getResources().getString(R.string.error),ex.getMessage()).show();
                    }
                }
            });

            tvIncrementQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Blank text counts as 0, so the first press shows "1"; "1.5" becomes
                        // "2.5".
                        float dbl_quantity = 0f;
                        String s_quantity = quantity.getText().toString().trim();
                        if (!s_quantity.equals("")) {
                            dbl_quantity = mDF.parse(s_quantity).floatValue();
                        }
                        dbl_quantity += 1f;
                        // Formatting with up to 4 fraction digits hides float rounding error, so
                        // 0.1 plus 1 shows as "1.1".
                        quantity.setText(mDF.format(dbl_quantity));
                    } catch (Exception ex) {
                        Common.SaveExceptionToLog(getActivity(), ex, ItemTypeAddNewDialogFragment.LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(),getResources().getString(R.string.error),ex.getMessage()).show();
                    }
                }
            });

            // The buttons are views inside this layout, not the dialog's own buttons, so the
            // dialog closes only when a handler calls dismiss.
            ad.setView(v);
            return ad;
        } catch (Exception ex) {
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            // If building the form fails, the error is logged and a simple error dialog is
            // returned, so the fragment still shows something.
            return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The in-app capture result is compared with CommonStatusCodes.SUCCESS, not
        // Activity.RESULT_OK. On success the barcode's rawValue goes into the UPC field. On
        // failure an alert shows the status code text, or an empty message when no data came back.
        if (requestCode == SCAN_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    mUPC.setText(barcode.rawValue);
                }
            } else {
                if (data != null) {
                    Common.getSimpleAlertDialog(getActivity(),
                            getResources().getString(R.string.bs_failed),
                            CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(getActivity(),
                            getResources().getString(R.string.bs_failed),
                            "").show();
                }
            }
        } else if (requestCode == SCAN_CODE_APP) {
            // The external app returns its text in "SCAN_RESULT" with RESULT_OK. A cancel with no
            // data shows nothing, so backing out of the scanner is silent.
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                mUPC.setText(contents);
            } else if (data != null) {
                Common.getSimpleAlertDialog(getActivity(),
                        getResources().getString(android.R.string.dialog_alert_title),
                        getResources().getString(R.string.bs_failed)).show();
            }
        }
    }
}
