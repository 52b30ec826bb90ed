/*
 * Edits one physical-inventory work-list detail, mainly its counted quantity and its notes, in a
 * dialog. onCreateDialog reads the detail id and a submitted flag from the arguments. It loads the
 * detail, fills the form and caches the aisle/bin values of rows that share the detail's code and
 * inventory. It then wires the row, button and stepper handlers. Save checks the quantity rules,
 * writes the detail and passes its id to the listener given through setSaveDialogFragmentListener.
 * Scan starts a barcode scanner, and onActivityResult adds one to the quantity when the scanned
 * code matches one of the detail's UPCs.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.dataclasses.inventory.AisleBinLookup;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetail;
import com.evremex.maintenance.dataclasses.inventory.WorkListDetailUPC;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class WorkListDetailDialogFragment extends BaseDialogFragment
{
    // region constants

    public static final String TAG = "worklist_detail_dialog";
    public static final String LOG_TAG = "WorkListDetailDialogFragment";

    /**
     * The request codes tell onActivityResult which scanner returned: the in-app capture activity
     * or the external scanner app.
     */
    private static final int SCAN_CODE = 1;
    private static final int SCAN_CODE_APP = 2;

    // endregion

    // region class variables

    private WorkListDetail mWorkListDetail;
    /**
     * Read from the arguments; 0 means no id was given, and then no detail is loaded.
     */
    private long mWorkListDetailId;
    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
    private DecimalFormat mDecimalFormat;
    private EditText mItemType;
    private EditText mAisleBin;
    private EditText mQuantity;
    private EditText mDetailNotes;
    /**
     * Aisle/bin values of every work-list detail row with this detail's code and inventory id; the
     * aisle/bin row offers a choice only when there is more than one.
     */
    private ArrayList< AisleBinLookup > mAisleBinList;

    /**
     * When true, the form is read-only: save and scan are hidden, and the quantity, steppers and
     * notes are disabled.
     */
    private boolean isSubmitted;
    
    // endregion

    // region instance

    public static WorkListDetailDialogFragment newInstance() {
        WorkListDetailDialogFragment wldf = new WorkListDetailDialogFragment();

        return wldf;
    }

    public static WorkListDetailDialogFragment newInstance(long workListDetailId, boolean isPhyInvSubmitted ) {

        WorkListDetailDialogFragment wldf = new WorkListDetailDialogFragment();

        Bundle args = new Bundle();
        args.putLong("id", workListDetailId);
        args.putBoolean( "isPhyInvSubmitted", isPhyInvSubmitted );
        wldf.setArguments(args);

        return wldf;
    }

    // endregion

    // region setters

    public void setSaveDialogFragmentListener( Common.OnSaveDialogFragmentListener listener ) {
        // The save handler calls this listener after writing, so it has to be set before the user
        // can press save.
        mOnSaveDialogFragmentListener = listener;
    }

    // endregion

    // region interfaces

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Global global = (Global)getActivity().getApplication();
        // The dialog and its inflated layout use the blue dialog theme through this wrapper
        // context.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // A tap outside the dialog does not close it; only save or cancel dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);

        try {
            final Bundle args = getArguments();
            // Reset on each build so that an id from an earlier dialog is not reused when there
            // are no arguments.
            mWorkListDetailId = 0;
            if (args != null) {
                mWorkListDetailId = args.getLong("id", 0);
                isSubmitted = args.getBoolean( "isPhyInvSubmitted" );
            }

            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.edit_worklist_detail, null);

            // The same locale-aware format parses and formats every quantity, so the typed text
            // and the shown text follow one format.
            mDecimalFormat = Common.LocalDecimalFormat();

            if( mWorkListDetailId > 0 ) {
                mWorkListDetail = WorkListDetail.getWorkListDetail( getActivity(), mWorkListDetailId );
            }

            mItemType = (EditText)view.findViewById(R.id.etItemType);
            final EditText description = (EditText)view.findViewById(R.id.etDescription);
            final EditText category = (EditText)view.findViewById(R.id.etCategory);
            final EditText make = (EditText)view.findViewById(R.id.etMake);
            final EditText model = (EditText)view.findViewById(R.id.etModel);
            LinearLayout llAisleBinRow = (LinearLayout)view.findViewById(R.id.llAisleBinRow);
            mAisleBin = (EditText)view.findViewById(R.id.etAisleBin);
            final TextView removeQuantity = (TextView)view.findViewById(R.id.tvDecrementQuantity);
            mQuantity = (EditText)view.findViewById(R.id.etQuantity);
            final TextView addQuantity = (TextView)view.findViewById(R.id.tvIncrementQuantity);
            final Button scan = (Button)view.findViewById(R.id.btnScan);
            final Button save = (Button)view.findViewById(R.id.btnSave);
            Button cancel = (Button)view.findViewById(R.id.btnCancel);
            mDetailNotes = (EditText)view.findViewById(R.id.etDetailNotes);

            // region cache aisle bin list

            mAisleBinList = new ArrayList<>();
            // With no loaded detail the cursor is null and the list stays empty; otherwise this
            // selects the aislebin column of all rows with the same code and physical inventory
            // id.
            Cursor AisleBinCursor = mWorkListDetail == null ? null : getActivity().getContentResolver().query(
                    ManagerUris.CONTENT_WORKLISTDETAIL_URI,
                    new String[]{ "aislebin" },
                    String.format(" %s = ? AND %s = ? ",
                            "code", "physinvid" ),
                    new String[]{ mWorkListDetail.getCodeToDisplay(), Long.toString( mWorkListDetail.getPhysicalInventoryId() ) },
                    null );

            // Rows with an empty aisle/bin are skipped, so the list holds only real locations.
            if( AisleBinCursor != null && AisleBinCursor.getCount() > 0 && AisleBinCursor.moveToFirst() ) {

                do {
                    String aisleBin = AisleBinCursor.getString( 0 );
                    if( !Common.isEmpty( aisleBin ) ) {
                        mAisleBinList.add( new AisleBinLookup( aisleBin ) );
                    }
                } while ( AisleBinCursor.moveToNext() );
            }

            // The cursor is closed whenever it was opened, even if it had no rows.
            if( AisleBinCursor != null ) {
                AisleBinCursor.close();
            }

            // endregion

            if( mWorkListDetail != null ) {
                mItemType.setText( mWorkListDetail.getCodeToDisplay() );
                description.setText( mWorkListDetail.getDescriptionToDisplay() );
                category.setText( mWorkListDetail.getCategoryToDisplay() );
                make.setText( mWorkListDetail.getMakeToDisplay() );
                model.setText( mWorkListDetail.getModelToDisplay() );
                mAisleBin.setText( mWorkListDetail.getAisleBinToDisplay() );
                mQuantity.setText( mWorkListDetail.getQuantityToDisplay( mDecimalFormat ) );
                mDetailNotes.setText( mWorkListDetail.getDetailNotes() );
            }

            if( isSubmitted ) {
                save.setVisibility( View.GONE );
                scan.setVisibility( View.GONE );
                removeQuantity.setEnabled( false );
                // INVISIBLE rather than GONE keeps the steppers' space, so the quantity field
                // stays where it was.
                removeQuantity.setVisibility( View.INVISIBLE );
                addQuantity.setEnabled( false );
                addQuantity.setVisibility( View.INVISIBLE );
                mQuantity.setEnabled( false );
                mDetailNotes.setEnabled( false );
            }

            // region aisle bin row click handler

            llAisleBinRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // With zero or one cached aisle/bin the tap does nothing, because there is
                        // nothing to choose between.
                        if( mAisleBinList != null && mAisleBinList.size() > 1 ) {

                            final ArrayList< String > selected = new ArrayList<>();

                            // Every cached value is passed as preselected to the single-choice
                            // lookup.
                            for( AisleBinLookup lookup : mAisleBinList ) {
                                selected.add( lookup.getAisleBin() );
                            }

                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            LookupDialogFragment ldf = LookupDialogFragment.newInstance(R.string.aisle_bin_no_col);
                            ldf.setIsMultiSelect(false);
                            LookupAdapter la = new LookupAdapter(getActivity(), mAisleBinList, LookupAdapter.ValueType.One, false);

                            if (selected.size() > 0) {
                                la.setPreselected(selected);
                            }

                            ldf.setAdapter(la);

                            ldf.setOnSelectItemListener(new LookupDialogFragment.OnSelectItemListener() {
                                @Override
                                public void selectItem(BaseLookupItem item) {
                                    // Only the text field changes here; save later sees that the
                                    // aisle/bin differs and switches to that row's detail.
                                    mAisleBin.setText( item.getCode() );
                                }
                            });

                            ldf.show(ft,  "lookup");
                        }
                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);

                        AlertDialog alertDialog2 = Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), e.getMessage());
                        alertDialog2.show();
                    }
                }
            });

            // endregion

            // region save button

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // All inputs are trimmed, so stray spaces neither change the aisle/bin
                        // comparison nor count as notes.
                        String aisleBin = mAisleBin.getText().toString().trim();
                        String itemType = mItemType.getText().toString().trim();
                        String quantity = mQuantity.getText().toString().trim();
                        String detailNotes = mDetailNotes.getText().toString().trim();

                        // load the worklist detail for the chosen aisle bin

                        if( !aisleBin.equals( mWorkListDetail.getAisleBinToDisplay() ) ) {
                            mWorkListDetail = WorkListDetail.getWorkListDetail( getActivity(),
                                    itemType, aisleBin );
                        }

                        // An empty field becomes -1, meaning not counted yet; otherwise the text
                        // is parsed with the locale format, for example "3" gives 3.0.
                        float fQuantity = quantity.equals( "" ) ? -1 : mDecimalFormat.parse( quantity ).floatValue();

                        // for tracking type 2, quantity can be 0 or 1 only, -1 means not entered yet
                        if( mWorkListDetail.getTrackingType() == 2 && fQuantity != 1 && fQuantity != 0 && fQuantity != -1 ) {
                            // For example, an entry of 2 or 0.5 on a tracking-type-2 item ends
                            // here, so nothing is written and the dialog stays open.
                            throw new Exception( getResources().getString( R.string.invalid_inventory_quantity ) );
                        }

                        Global global = (Global)getActivity().getApplication();

                        // Notes are needed only when the setup flag is on, a quantity was entered
                        // and it differs from the system quantity; for example, system 5 and
                        // counted 4 with empty notes fail, while counted 5 or an empty field pass.
                        if( global.WorkOrderSetup().getWorkListDetailNotesRequiredForLostFound() &&
                                fQuantity > -1 && fQuantity != mWorkListDetail.getSystemQuantity() &&
                                Common.isEmpty( detailNotes ) ) {
                            throw new Exception(getString(R.string.notes_mandatory));
                        }

                        // The -1 from an empty field is stored as it is.
                        mWorkListDetail.setQuantity( fQuantity );
                        mWorkListDetail.setDetailNotes( detailNotes );
                        mWorkListDetail.write( getActivity() );

                        // The listener gets the id of the row actually written, which may be the
                        // one loaded for a new aisle/bin; any exception up to here shows an error
                        // and keeps the dialog open.
                        mOnSaveDialogFragmentListener.saveDialogFragment( mWorkListDetail.getId() );

                        alertDialog.dismiss();

                    } catch (Exception e) {
                        Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);

                        AlertDialog alertDialog2 = Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.error), e.getMessage());
                        alertDialog2.show();
                    }
                }
            });

            // endregion

            // region cancel button

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            // endregion

            // region scan button

            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both scanners need a connection; without one only a notice is shown.
                    if (global.isConnectedToInternet()) {
                        try {

                            // With Play Services the in-app BarcodeCaptureActivity is used with
                            // autofocus; otherwise the external ZXing app is called through its
                            // SCAN action, pinned to its package.
                            if( Common.isPlayServicesAvailable( getActivity() ) ) {

                                // launch barcode activity.
                                Intent intent = new Intent( getActivity(), BarcodeCaptureActivity.class);
                                intent.putExtra("AutoFocus", true);

                                startActivityForResult(intent, SCAN_CODE);

                            } else {
                                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                                intent.setPackage("com.google.zxing.client.android");
                                startActivityForResult( intent, SCAN_CODE_APP);
                            }

                        } catch (ActivityNotFoundException anfe) {

                            // This runs when the external scanner app is not installed; the prompt
                            // offers to open its store listing, and this local dialog is separate
                            // from the edit dialog.
                            final AlertDialog alertDialog = new AlertDialog.Builder( getActivity() ).create();
                            alertDialog.setTitle( getResources().getString( R.string.bs ) );
                            alertDialog.setMessage( getResources().getString( R.string.bs_prompt ) );
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The market: URI opens the scanner app's page in the store
                                    // app.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                                    startActivity(intent);
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // nothing to do here, as the user decided not to install the barcode scanner app
                                }
                            });

                            alertDialog.show();

                        } catch (Exception e) {
                            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);

                            AlertDialog alertDialog2 = Common.getSimpleAlertDialog(getActivity(),
                                    getResources().getString(R.string.error), e.getMessage());
                            alertDialog2.show();
                        }
                    } else {
                        AlertDialog alertDialog2 = Common.getSimpleAlertDialog( getActivity(),
                                getResources().getString(android.R.string.dialog_alert_title),
                                getResources().getString(R.string.bs_not_connected));
                        alertDialog2.show();
                    }
                }
            });

            // endregion

            // region remove quantity

            removeQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        String cv = mQuantity.getText().toString().trim();
                        // An empty field counts as 0, and the result never goes below 0; for
                        // example, 3 gives "2", while 0.5 would give -0.5 and so is set to "0".
                        float fCurrentValue = cv.equals("") ? 0 : mDecimalFormat.parse( cv ).floatValue();

                        fCurrentValue = fCurrentValue - 1;

                        if( fCurrentValue < 0 ) {
                            mQuantity.setText( "0" );
                        } else {
                            mQuantity.setText( mDecimalFormat.format( fCurrentValue ) );
                        }

                    } catch ( Exception e ) {
                        Common.SaveExceptionToLog( getActivity(), e, LOG_TAG );
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(
                                getActivity(), getResources().getString( R.string.error ),
                                e.getMessage() );
                        alertDialog.show();
                    }
                }
            });

            // endregion

            // region add quantity

            addQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        final String cv = mQuantity.getText().toString().trim();
                        // An empty field counts as 0, so the first tap shows "1"; for example, 2.5
                        // gives 3.5 in the locale format.
                        final float fCurrentValue = cv.equals( "" ) ? 0 : mDecimalFormat.parse( cv ).floatValue();

                        mQuantity.setText( mDecimalFormat.format( fCurrentValue + 1 ) );

                    } catch ( Exception e ) {
                        Common.SaveExceptionToLog( getActivity(), e, LOG_TAG );

                        AlertDialog alertDialog = Common.getSimpleAlertDialog(
                                getActivity(), getResources().getString( R.string.error ),
                                e.getMessage() );
                        alertDialog.show();
                    }
                }
            });

            // endregion

            alertDialog.setView(view);

            return alertDialog;
        } catch (Exception e) {
            Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);

            AlertDialog alertDialog2 = Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), e.getMessage());
            // If building the form fails, a plain error dialog is returned in place of the edit
            // dialog.
            return alertDialog2;
        }
    }

    /**
     * Receives the results of both startActivityForResult calls made by this fragment and tells
     * them apart by request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // region barcode app

        try {

            if( requestCode == SCAN_CODE ) {
                // The in-app scanner reports success with CommonStatusCodes.SUCCESS rather than
                // Activity.RESULT_OK.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    if (data == null) {
                        return;
                    }

                    // The barcode's raw value is compared with each of the detail's UPCs; the
                    // first match adds one to the quantity and returns, and no match leaves the
                    // quantity unchanged without notice.
                    Barcode result = data.getParcelableExtra("Barcode");
                    ArrayList<WorkListDetailUPC> upcs = mWorkListDetail.getUPCs();
                    for (WorkListDetailUPC upc : upcs) {
                        if( upc.getUPC().equals( result.rawValue ) ) {

                            String sCurrentValue = mQuantity.getText().toString().trim();
                            float fCurrentValue = sCurrentValue.equals( "" ) ? 0 : mDecimalFormat.parse( sCurrentValue ).floatValue();
                            mQuantity.setText( mDecimalFormat.format( fCurrentValue + 1 ) );
                            return;
                        }
                    }

                } else {
                    // On failure the message is the status code's name when data came back, and
                    // empty otherwise.
                    if (data != null) {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.bs_failed), CommonStatusCodes.getStatusCodeString( resultCode ) );
                        alertDialog.show();
                    } else {
                        AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(),
                                getResources().getString(R.string.bs_failed), "");
                        alertDialog.show();
                    }
                }
            } else if( requestCode == SCAN_CODE_APP ) {
                if ( resultCode == Activity.RESULT_OK ) {

                    // The external scanner returns the scanned text under the SCAN_RESULT extra,
                    // and it is matched against the UPCs the same way.
                    String contents = data.getStringExtra("SCAN_RESULT");

                    ArrayList<WorkListDetailUPC> upcs = mWorkListDetail.getUPCs();
                    for (WorkListDetailUPC upc : upcs) {
                        if( upc.getUPC().equals( contents ) ) {

                            String sCurrentValue = mQuantity.getText().toString().trim();
                            float fCurrentValue = sCurrentValue.equals( "" ) ? 0 : mDecimalFormat.parse( sCurrentValue ).floatValue();
                            mQuantity.setText( mDecimalFormat.format( fCurrentValue + 1 ) );
                            return;
                        }
                    }
                } else if ( data != null ) {
                    AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(),
                            getResources().getString(android.R.string.dialog_alert_title),
                            getResources().getString(R.string.bs_failed));
                    alertDialog.show();
                }
            }
        } catch ( Exception e ) {
            // Errors from parsing or matching are shown in an error dialog.
            AlertDialog alertDialog = Common.getSimpleAlertDialog(getActivity(),
                    getResources().getString(R.string.error), e.getMessage());
            alertDialog.show();
        }

        // endregion
    }

    // endregion

}
