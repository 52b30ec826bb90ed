/*
 * Builds the dialog that adds a material line to the inherited work order, or edits or deletes an
 * existing one, depending on the detail id passed to newInstance. onCreateDialog inflates the form
 * and fills it, either from the matching Item or from the remembered inventory location. It then
 * loads location and item type codes from the application's work order setup and wires every
 * control. Save checks the entries against those code lists, writes the Item, queues the work
 * order and notifies the save listener. Barcode scans come back through onActivityResult, and
 * ItemTypeUPCTask resolves each one to an item type by writing into the shared mItemType and
 * mDescription fields.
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
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.adapter.WorkOrderItemTypeAdapter;
import com.evremex.maintenance.dataclasses.setup.InventoryLocation;
import com.evremex.maintenance.dataclasses.setup.ItemType;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.dataclasses.workorder.Item;
import com.evremex.maintenance.dataclasses.workorder.SyncResultMessage;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderItemTypeUPCWS;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MaterialDetailDialogFragment extends BaseDialogFragment {
    /**
     * Passed to Common.SaveExceptionToLog by every catch block in this class.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String LOG_TAG = "com.evremex.maintenance.MaterialDetailDialogFragment";

    public static final String TAG = "material_detail";

    /**
     * Set at the start of onCreateDialog and read again by ItemTypeUPCTask to check whether the
     * setup allows adding unknown UPCs.
     */
    private Global mApplication;

    /**
     * Zero means the dialog creates a new Item. Any other value must match the WODetailId of an
     * item in the work order's material, or the form is replaced by an error dialog.
     */
    private long mWODetailId;

    /**
     * Request codes that tell onActivityResult which scanner returned. SCAN_CODE is the in-app
     * BarcodeCaptureActivity; SCAN_CODE_APP is the external scan intent.
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;

    /**
     * Notified with 0 after a successful save or delete. It is only assigned through
     * setSaveDialogFragmentListener, so the caller must set it before the user can press Save or
     * Delete.
     */
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;

    private DecimalFormat mDecimalFormat;
    /**
     * The item being edited. It stays null in new-item mode, and both the save path and the delete
     * path check for that.
     */
    private Item mItem;
    private SecurePreferences mSettings;
    /**
     * Each code list holds the codes of the matching object list, in the same order. The Save
     * handler validates typed text against the code lists with contains. The lookup dialogs and
     * the description helpers use the object lists.
     */
    private ArrayList<InventoryLocation> mInventoryLocationList;
    private ArrayList<ItemType> mInventoriedItemTypeList;
    private ArrayList<ItemType> mNonInventoriedItemTypeList;
    private ArrayList<String> mInventoryLocationCodeList;
    private ArrayList<String> mInventoriedItemTypeCodeList;
    private ArrayList<String> mNonInventoriedItemTypeCodeList;

    /**
     * Kept as fields rather than locals because ItemTypeUPCTask and the item type lookup callback
     * write into them after onCreateDialog has returned.
     */
    private EditText mItemType;
    private EditText mDescription;

    /**
     * Stores the detail id in the fragment arguments so it survives re-creation. Pass 0 to add a
     * new material line.
     */
    public static MaterialDetailDialogFragment newInstance (long woDetailId) {
        MaterialDetailDialogFragment frag = new MaterialDetailDialogFragment();
        Bundle args = new Bundle();
        args.putLong("woDetailId", woDetailId);
        frag.setArguments(args);
        return frag;
    }

    public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener listener) { mOnSaveDialogFragmentListener = listener; }

    /**
     * Builds the whole form once. If any step throws, for example when no item matches the given
     * detail id, the catch logs the exception and returns a simple error dialog in place of the
     * form.
     */
    @Override public Dialog onCreateDialog (Bundle savedInstanceState) {

        mApplication = (Global) getActivity().getApplication();

        // The themed context is used for both the AlertDialog builder and the layout inflater, so
        // the inflated views pick up the blue dialog style.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);

        final AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).create();
        // Stops a stray tap outside the dialog from discarding entries the user has not saved.
        ad.setCanceledOnTouchOutside(false);

        try {
            mSettings = new SecurePreferences(getActivity());

            Bundle args = getArguments();
            // Missing arguments leave the id at 0, which puts the dialog into new-item mode.
            mWODetailId = 0;
            if (args != null) {
                mWODetailId = args.getLong("woDetailId");
            }

            mDecimalFormat = Common.LocalDecimalFormat();

            LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.edit_material_detail, null);

            TextView title = (TextView) v.findViewById(R.id.tvTitle);
            // A negative work order code selects the new-work-order header and shows its absolute
            // value. For example, -12 is displayed as 12.
            if (mWorkOrder.getWorkOrderCode()<0) {
                title.setText(getResources().getString(R.string.material_new_wo_hdr, Math.abs(mWorkOrder.getWorkOrderCode())));
            } else {
                title.setText(getResources().getString(R.string.material_hdr, mWorkOrder.getWorkOrderCode()));
            }

            TextView inventoryLocationLabel = (TextView) v.findViewById(R.id.tvInventoryLocation);
            final EditText inventoryLocationEdit = (EditText) v.findViewById(R.id.etInventoryLocation);
            final TextView itemTypeLabel = (TextView) v.findViewById(R.id.tvItemType);
            mItemType = (EditText) v.findViewById(R.id.etItemType);
            mDescription = (EditText) v.findViewById(R.id.etDescription);
            final TextView decrementQuantity = (TextView) v.findViewById(R.id.tvDecrementQuantity);
            final EditText quantity = (EditText) v.findViewById(R.id.etQuantity);
            final TextView incrementQuantity = (TextView) v.findViewById(R.id.tvIncrementQuantity);
            Button scanButton = (Button) v.findViewById(R.id.scanButton);

            LinearLayout inventoryLocationRow = (LinearLayout) v.findViewById(R.id.llInventoryLocationRow);
            LinearLayout itemTypeRow = (LinearLayout) v.findViewById(R.id.llItemTypeRow);
            LinearLayout quantityRow = (LinearLayout) v.findViewById(R.id.llQuantityRow);
            LinearLayout descriptionRow = (LinearLayout) v.findViewById(R.id.llDescriptionRow);
            TextView er = (TextView) v.findViewById(R.id.tvErrorMessage);

            Button btnSave = (Button) v.findViewById(R.id.btnSave);
            Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
            Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

            // Edit mode finds the item by a linear search over the material items. Throwing when
            // nothing matches sends control to the outer catch, so no editable form is shown for a
            // missing line.
            if (mWODetailId!= 0) {
                mItem = null;
                for (Item item : mWorkOrder.getWorkOrderMaterial().getItems()) {
                    if (item.getWODetailId() == mWODetailId) {
                        mItem = item;
                        break;
                    }
                }

                if (mItem == null) {
                    throw new Exception("Could not find Material detail.");
                }

                inventoryLocationEdit.setText(mItem.getInvLocationCodeToDisplay());
                mItemType.setText(mItem.getItemTypeCodeToDisplay());
                mDescription.setText(mItem.getItemTypeDescToDisplay());
                quantity.setText(mItem.getQuantityToDisplay(mDecimalFormat));

                // Builds the error text and row highlights from the item's sync messages. Only
                // unedited messages add text. ItemErr text is inserted at the front and all others
                // are appended. For example, messages QuantityErr "q" then ItemErr "i" produce
                // "i\nq\n". Messages already marked edited only switch their row to the edited
                // background. A later message for the same row overrides an earlier one's
                // background.
                StringBuilder error = new StringBuilder();
                int background;
                for (SyncResultMessage srm : mItem.getSyncResultMessages()) {
                    if (srm.getIsEdited().equalsIgnoreCase("no")) {
                        if (srm.getNodeName().equals("ItemErr")) {
                            error.insert(0, srm.getNodeValue() + "\n");
                        } else {
                            error.append(srm.getNodeValue() + "\n");
                        }
                        background = R.drawable.cell_error;
                    } else {
                        background = R.drawable.cell_edited;
                    }
                    if (srm.getNodeName().equals("ItemTypeCodeErr")) {
                        itemTypeRow.setBackgroundResource(background);
                    } else if (srm.getNodeName().equals("InvLocationCodeErr")) {
                        inventoryLocationRow.setBackgroundResource(background);
                    } else if (srm.getNodeName().equals("QuantityErr")) {
                        quantityRow.setBackgroundResource(background);
                    } else if (srm.getNodeName().equals("ItemTypeDescErr")) {
                        descriptionRow.setBackgroundResource(background);
                    }
                }
                er.setText(error.toString());
            } else {
                // New items start with the inventory location saved by the last successful Save,
                // which is stored under the same unique preference key.
                String invLoc = mSettings.getString(Common.uniquePrefKey("InvLoc", mSettings), "");
                if (!Common.isEmpty(invLoc)) {
                    inventoryLocationEdit.setText(invLoc);
                }
            }

            mInventoryLocationCodeList = new ArrayList<>();
            mInventoriedItemTypeCodeList = new ArrayList<>();
            mNonInventoriedItemTypeCodeList = new ArrayList<>();

            // Builds the code lists from the application's setup each time the dialog is created.
            // Breakdown item types are left out of both the inventoried and the non-inventoried
            // lists, so they can be neither picked nor typed in.
            WorkOrderSetup ws = mApplication.WorkOrderSetup();
            mInventoryLocationList = ws.getInventoryLocations();
            for (InventoryLocation il : mInventoryLocationList) {
                mInventoryLocationCodeList.add(il.getCode());
            }

            ArrayList<ItemType> iitl = ws.getInventoriedItemTypes();
            mInventoriedItemTypeList = new ArrayList<>();
            // don't add breakdowns
            for (ItemType it : iitl) {
                if (!it.getIsBreakdown()) {
                    mInventoriedItemTypeList.add(it);
                    mInventoriedItemTypeCodeList.add(it.getCode());
                }
            }

            ArrayList<ItemType> itl = ws.getNonInventoriedItemTypes();
            mNonInventoriedItemTypeList = new ArrayList<>();
            for (ItemType it : itl) {
                if (!it.getIsBreakdown()) {
                    mNonInventoriedItemTypeList.add(it);
                    mNonInventoriedItemTypeCodeList.add(it.getCode());
                }
            }

            // Validates in order: quantity present, quantity parsable and not zero, then the
            // location and item type rules. The first failure throws, and its message is shown in
            // an alert while the dialog stays open.
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String invLoc = inventoryLocationEdit.getText().toString().trim();
                        String itemType = mItemType.getText().toString().trim();
                        String description = mDescription.getText().toString().trim();
                        String qty = quantity.getText().toString().trim();

                        if (qty.equals("")) {
                            throw new Exception(getResources().getString(R.string.quantity_req));
                        }

                        // DecimalFormat.parse reads a leading number in the local format. If there
                        // is none it throws ParseException, and the catch below reports that.
                        double qtyDouble = mDecimalFormat.parse(qty).doubleValue();

                        if (qtyDouble == 0) {
                            throw new Exception(getResources().getString(R.string.no_zero));
                        }

                        // With a location, the location must be a known code and an inventoried
                        // item type is required. Without a location, the item type is optional,
                        // but any value given must be a non-inventoried code. For example,
                        // location blank with type "X" passes only if "X" is in the
                        // non-inventoried list.
                        if (!invLoc.equals("")) {
                            if (!mInventoryLocationCodeList.contains(invLoc)) {
                                throw new Exception(getResources().getString(R.string.invalid_location));
                            }
                            if (itemType.equals("")) {
                                throw new Exception(getResources().getString(R.string.item_of_location_req));
                            }
                            if (!mInventoriedItemTypeCodeList.contains(itemType)) {
                                throw new Exception(getResources().getString(R.string.invalid_item_type));
                            }
                        } else {
                            if (!itemType.equals("")) {
                                if (!mNonInventoriedItemTypeCodeList.contains(itemType)) {
                                    throw new Exception(getResources().getString(R.string.invalid_item_type));
                                }
                            }
                        }

                        // An empty description is filled from the item type list that matches the
                        // location rule above, and it is shown in the field too. It stays empty if
                        // the item type is blank or has no match.
                        if (description.equals("")) {
                            if (invLoc.equals("")) {
                                description = getNonInventoriedItemTypeDescriptionByCode(itemType);
                            } else {
                                description = getInventoriedItemTypeDescriptionByCode(itemType);
                            }
                            mDescription.setText(description);
                        }

                        // A new item records the entered values only in its New fields, linked to
                        // the work order's material id. It is marked updated, written, and the
                        // work order is queued.
                        if (mWODetailId == 0) {
                            Item newItem = new Item();
                            newItem.setWOMaterialForeignKey(mWorkOrder.getWorkOrderMaterial().getId());
                            newItem.setInvLocationCodeNew(invLoc);
                            newItem.setItemTypeCodeNew(itemType);
                            newItem.setItemTypeDescNew(description);
                            newItem.setQuantityNew(qtyDouble);
                            newItem.setIsUpdated("Yes");
                            newItem.write(getActivity());
                            mWorkOrder.setQueued(getActivity());
                        } else {
                            if (mItem == null) {
                                throw new Exception("Material Detail could not be found.");
                            }
                            boolean itemChanged = false;
                            // A field that already has a pending New value is always overwritten,
                            // so the latest entry wins. Otherwise the New value is set only when
                            // the entry differs from the original. For example, original "A" with
                            // nothing pending and entry "A" leaves the item unchanged; entry "B"
                            // sets New to "B" and marks it changed.
                            if (mItem.getInvLocationCodeNew() != null || !invLoc.equals(mItem.getInvLocationCodeOrig())) {
                                mItem.setInvLocationCodeNew(invLoc);
                                itemChanged = true;
                            }
                            if (mItem.getItemTypeCodeNew() != null || !itemType.equals(mItem.getItemTypeCodeOrig())) {
                                mItem.setItemTypeCodeNew(itemType);
                                itemChanged = true;
                            }
                            if (mItem.getItemTypeDescNew() != null || !description.equals(mItem.getItemTypeDescOrig())) {
                                mItem.setItemTypeDescNew(description);
                                itemChanged = true;
                            }
                            // The same rule for quantity, with a positive New quantity counting as
                            // pending. For example, original 3, no positive pending value and
                            // entry 3 leaves the quantity alone; entry 4 stores 4.
                            if (mItem.getQuantityNew() > 0 || qtyDouble != mItem.getQuantityOrig()) {
                                mItem.setQuantityNew(qtyDouble);
                                itemChanged = true;
                            }
                            if (itemChanged) {
                                mItem.setIsUpdated("Yes");
                            }
                            // Saving counts as answering every sync message, so on the next open
                            // these rows show the edited background and add no error text.
                            for (SyncResultMessage srm : mItem.getSyncResultMessages()) {
                                srm.setIsEdited("Yes");
                            }
                            mItem.write(getActivity());
                            mWorkOrder.setQueued(getActivity());
                        }
                        mOnSaveDialogFragmentListener.saveDialogFragment(0);

                        // The location is remembered only after the write succeeded. An empty
                        // location is stored too, which clears the prefill for the next new item.
                        SecurePreferences.Editor editor = mSettings.edit();
                        editor.putString(Common.uniquePrefKey("InvLoc", mSettings), invLoc);
                        editor.commit();
                        ad.dismiss();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            // A new item has nothing to delete yet.
            if (mWODetailId == 0) {
                btnDelete.setVisibility(View.GONE);
            }

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Deleting removes the item, queues the work order so the change is sent,
                        // and notifies the listener just as Save does.
                        if (mItem == null) {
                            throw new Exception("No Material Detail to delete.");
                        }
                        mItem.delete(getActivity());
                        mWorkOrder.setQueued(getActivity());
                        mOnSaveDialogFragmentListener.saveDialogFragment(0);
                        ad.dismiss();
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                }
            });

            // Tapping the location label opens a lookup. The current text is split on '^' to
            // preselect codes, and the chosen result string replaces the field text.
            inventoryLocationLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> preselected = new ArrayList<>();
                    if (!inventoryLocationEdit.getText().toString().equals("")) {
                        String[] pre = inventoryLocationEdit.getText().toString().trim().split("\\^");
                        for (String code : pre) {
                            preselected.add(code);
                        }
                    }
                    android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    FilterLookupDialogFragment dialog = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.location));
                    WorkOrderFilterAdapter adapter = new WorkOrderFilterAdapter(getActivity().getApplicationContext(), mInventoryLocationCodeList);
                    if (preselected.size() > 0) {
                        adapter.setPreselected(preselected);
                    }
                    dialog.setAdapter(adapter);
                    dialog.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
                        @Override
                        public void selectLookupListItem(String csv) {
                            inventoryLocationEdit.setText(csv);
                        }
                    });
                    dialog.show(ft, "filter_lookup");
                }
            });

            // The item type lookup lists non-inventoried types when the location is blank and
            // inventoried types otherwise, matching the Save rules. Picking a type fills both code
            // and description, and a null pick clears both.
            itemTypeLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> preselected = new ArrayList<>();
                    if (!mItemType.getText().toString().equals("")) {
                        String[] pre = mItemType.getText().toString().trim().split("\\^");
                        for (String code : pre) {
                            preselected.add(code);
                        }
                    }
                    android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ItemTypeLookupDialogFragment dialog = ItemTypeLookupDialogFragment.newInstance();
                    WorkOrderItemTypeAdapter adapter;
                    if (inventoryLocationEdit.getText().toString().trim().equals("")) {
                        adapter = new WorkOrderItemTypeAdapter(getActivity().getApplicationContext(), mNonInventoriedItemTypeList);
                    } else {
                        adapter = new WorkOrderItemTypeAdapter(getActivity().getApplicationContext(), mInventoriedItemTypeList);
                    }
                    if (preselected.size() > 0) {
                        adapter.setPreselected(preselected);
                    }
                    dialog.setOnSelecItemTypeDialogFragmentListener(new ItemTypeLookupDialogFragment.OnSelectItemTypeDialogFragmentListener() {
                        @Override
                        public void selectItemType(ItemType itemType) {
                            if (itemType != null) {
                                mItemType.setText(itemType.getCode());
                                mDescription.setText(itemType.getDesc());
                            } else {
                                mItemType.setText("");
                                mDescription.setText("");
                            }
                        }
                    });
                    dialog.setAdapter(adapter);
                    dialog.show(ft, "item_type_lookup");
                }
            });

            // Scanning is offered only while the application reports an internet connection,
            // because the scanned code is resolved by a web service query. The in-app capture
            // activity is used when Common.isPlayServicesAvailable is true; otherwise the external
            // scan intent is used.
            scanButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean connected = ((Global) getActivity().getApplication()).isConnectedToInternet();
                    if (connected) {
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
                        } catch (ActivityNotFoundException e) {
                            AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                            ad.setTitle(getResources().getString(R.string.bs));
                            ad.setMessage(getResources().getString(R.string.bs_prompt));
                            ad.setButton(AlertDialog.BUTTON_POSITIVE,
                                    getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override

                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                                    + "com.google.zxing.client.android"));
                                            startActivity(marketIntent);
                                        }
                                    });
                            ad.setButton(AlertDialog.BUTTON_NEGATIVE,
                                    getResources().getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override

                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            ad.show();
                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                        }
                    } else {
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title), getResources().getString(R.string.bs_not_connected)).show();
                    }
                }
            });

            // An empty quantity counts as 0. The result is clamped at 0, so "3" becomes "2" and
            // "0.5" becomes "0".
            decrementQuantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String q = quantity.getText().toString().trim();
                        double newQ = (q.equals("") ? 0 : mDecimalFormat.parse(q.toString()).doubleValue()) - 1;
                        if (newQ < 0) {
                            quantity.setText("0");
                        } else {
                            quantity.setText(mDecimalFormat.format(newQ));
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            // An empty quantity counts as 0, so the first tap shows "1". There is no upper limit.
            incrementQuantity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String q = quantity.getText().toString().trim();
                        double newQ = (q.equals("") ? 0 : mDecimalFormat.parse(q.toString()).doubleValue()) + 1;
                        quantity.setText(mDecimalFormat.format(newQ));
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
                    }
                }
            });

            // Any editable type other than Full makes the form read-only. Save is hidden but keeps
            // its layout space, Delete and Scan are removed, and all inputs and lookup labels are
            // disabled. Only Cancel stays usable.
            if (mWorkOrder != null) {
                if (mWorkOrder.getEditableType() != Common.EditableTypeEnum.Full) {
                    btnSave.setVisibility(View.INVISIBLE);
                    btnDelete.setVisibility(View.GONE);
                    scanButton.setVisibility(View.GONE);
                    decrementQuantity.setClickable(false);
                    decrementQuantity.setFocusable(false);
                    quantity.setEnabled(false);
                    quantity.setFocusable(false);
                    incrementQuantity.setClickable(false);
                    incrementQuantity.setFocusable(false);
                    inventoryLocationLabel.setClickable(false);
                    inventoryLocationLabel.setFocusable(false);
                    inventoryLocationEdit.setEnabled(false);
                    inventoryLocationEdit.setFocusable(false);
                    itemTypeLabel.setClickable(false);
                    itemTypeLabel.setFocusable(false);
                    mItemType.setEnabled(false);
                    mItemType.setFocusable(false);
                    mDescription.setEnabled(false);
                    mDescription.setFocusable(false);
                }
            }

            ad.setView(v);

            return ad;
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
            return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
        }
    }

    /**
     * Each successful scan starts ItemTypeUPCTask with the scanned text. An in-app failure shows
     * the status code string when data is present, or an empty message otherwise. A failed
     * external scan shows a generic message only when data came back; without data nothing is
     * shown.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    new ItemTypeUPCTask(barcode.rawValue).execute();
                }
            } else {
                if (data != null) {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), CommonStatusCodes.getStatusCodeString(resultCode)).show();
                } else {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed), "").show();
                }
            }
        } else if (requestCode == SCAN_CODE_APP) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                new ItemTypeUPCTask(contents).execute();
            } else if (data != null) {
                Common.getSimpleAlertDialog(getActivity(),
                        getResources().getString(android.R.string.dialog_alert_title),
                        getResources().getString(R.string.bs_failed)).show();
            }
        }
    }

    /**
     * Looks up a scanned UPC through WorkOrderItemTypeUPCWS. The constructor and onPreExecute run
     * on the UI thread and show a non-cancelable progress dialog. doInBackground sends the query,
     * and onPostExecute applies the result to the item type and description fields.
     */
    private class ItemTypeUPCTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog mPD;
        private WorkOrderItemTypeUPCWS mWS;
        private String mUPC;

        public ItemTypeUPCTask(String upc) {
            mPD = new ProgressDialog(getActivity());
            mUPC = upc;
            mWS = new WorkOrderItemTypeUPCWS(getActivity(), mUPC);
        }

        @Override
        protected void onPreExecute() {
            mPD.setMessage(getResources().getString(R.string.bs_item_rec));
            mPD.setCancelable(false);
            mPD.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mWS.sendWebServiceQuery();
            if (mPD.isShowing()) {
                mPD.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Ok fills code and description from the service. UpdateError clears both fields,
                // then either offers to add the UPC, when the setup allows saving item types, or
                // shows the service's error message. Any other code clears both fields and shows
                // the error message.
                if (mWS.getErrorCode() == Common.ResponseErrorCodeEnum.Ok.index()) {
                    mItemType.setText(mWS.getItemTypeCode());
                    mDescription.setText(mWS.getDescription());
                } else if (mWS.getErrorCode() == Common.ResponseErrorCodeEnum.UpdateError.index()) {
                    mItemType.setText("");
                    mDescription.setText("");

                    if (mApplication != null && mApplication.WorkOrderSetup().getItemTypeSave()) {
                        AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                        ad.setTitle(getResources().getString(R.string.item_type_not_found));
                        ad.setMessage(getResources().getString(R.string.add_upc_item, mUPC));
                        ad.setButton(AlertDialog.BUTTON_POSITIVE,
                                getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the add-UPC dialog for the scanned code. Answering
                                        // no leaves the fields cleared.
                                        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ItemTypeAddUPCDialogFragment frag = ItemTypeAddUPCDialogFragment.newInstance(mUPC);
                                        frag.show(ft, "addupc_dialog");
                                    }
                                });
                        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        ad.show();
                    } else {
                        Toast.makeText(getActivity(), mWS.getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mItemType.setText("");
                    mDescription.setText("");
                    Toast.makeText(getActivity(), mWS.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the description of the first inventoried type whose code matches exactly. It returns
     * an empty string for an empty code, a list not yet built, or no match.
     */
    private String getInventoriedItemTypeDescriptionByCode(String code) {
        if (code.equals("")) {
            return "";
        } else if (mInventoriedItemTypeList == null) {
            return "";
        } else {
            for (ItemType it : mInventoriedItemTypeList) {
                if (it.getCode().equals(code)) {
                    return it.getDesc();
                }
            }
            return "";
        }
    }

    /**
     * Same lookup as above, but over the non-inventoried list. Save uses it when no location was
     * entered.
     */
    private String getNonInventoriedItemTypeDescriptionByCode(String code) {
        if (code.equals("")) {
            return "";
        } else if (mNonInventoriedItemTypeList == null) {
            return "";
        } else {
            for (ItemType it : mNonInventoriedItemTypeList) {
                if (it.getCode().equals(code)) {
                    return it.getDesc();
                }
            }
            return "";
        }
    }
}
