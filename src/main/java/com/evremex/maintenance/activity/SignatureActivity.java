/*
 * Captures, views or deletes the one signature of the work order named by the WOID extra. In
 * editable mode it asks for a signer name and lets the user draw. OK first deletes any signature
 * row stored for the work order, then writes a new signature record and after it the PNG bytes. In
 * view mode it loads the stored image and offers Delete while the work order is unsynced;
 * validateDeleteSignature decides whether the delete may go ahead. The caller gets RESULT_OK after
 * a save or delete, RESULT_CANCELED on cancel, and WorkOrderMainFragment.ACTIVITY_RESULT_ERROR for
 * a blank name.
 */
package com.evremex.maintenance.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.Category;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderSignature;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.fragment.WorkOrderMainFragment;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.view.SignatureView;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class SignatureActivity extends Activity {

    public static final String LOG_TAG = "com.evremex.maintenance.activity.SignatureActivity";

    private TextView mTitle;
    private SignatureView mSignatureView;
    private Button mOkBtn;
    private Button mClearBtn;
    private Button mDeleteBtn;
    /**
     * Foreign key used to find and store this work order's signature row.
     */
    private long mWOID; // work order ID
    private String mSignerName;
    /**
     * mIsEditable chooses capture mode over view mode. mIsSynced hides Delete in view mode.
     */
    private boolean mIsEditable;
    private boolean mIsSynced;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            ActionBar aBar = getActionBar();
            aBar.hide();

            setContentView(R.layout.signature);

            Bundle args = getIntent().getExtras();
            if (args != null)
            {
                // Extra keys are written as literals here. The defaults mean a missing IsEditable
                // opens capture mode and a missing IsSynced counts as unsynced.
                mWOID = args.getLong("WOID", 0L);
                mIsEditable = args.getBoolean("IsEditable", true);
                mIsSynced = args.getBoolean("IsSynced", false);
                mSignerName = args.getString("SignerName", "");
            }

            mTitle = (TextView) findViewById(R.id.tvTitle);
            mOkBtn = (Button) findViewById(R.id.btnOk);
            mOkBtn.setEnabled(false);
            mOkBtn.setClickable(false);
            mClearBtn = (Button) findViewById(R.id.btnClear);
            mDeleteBtn = (Button) findViewById(R.id.btnDelete);
            mSignatureView = (SignatureView) findViewById(R.id.viewSignature);
            mSignatureView.setOnPathDrawnListener(new SignatureView.OnPathDrawn() {
                @Override
                public void pathDrawn() {
                    mOkBtn.setEnabled(true);
                    mOkBtn.setClickable(true);
                }
            });

            mOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ByteArrayOutputStream stream = null;
                    try {
                        // The old row is removed first so the work order keeps a single signature.
                        // doDelete catches and shows its own errors, so the save continues even if
                        // the delete failed.
                        doDelete();
                        WorkOrderSignature signature = new WorkOrderSignature();
                        signature.setSignerName(mSignerName);
                        signature.setWorkOrderForeignKey(mWOID);
                        signature.setIsSyncedToVoyager(false);
                        signature.setIsLocallyStored(true);
                        signature.setSignatureCode(SQLiteUtils.getMinimumNewID(SignatureActivity.this, ManagerUris.CONTENT_SIGNATURE_URI, "code"));

                        Calendar calSigned = Calendar.getInstance();
                        // Setting UTC does not change getTimeInMillis, which is epoch milliseconds
                        // in any zone.
                        calSigned.setTimeZone(TimeZone.getTimeZone("UTC"));


                        signature.setDateSigned(calSigned.getTimeInMillis());


                        // The record is written before its image bytes. If compress or writeBytes
                        // then fails, the record stays saved, the error is shown and the screen
                        // stays open.
                        signature.write(SignatureActivity.this);

                        Bitmap bm = mSignatureView.getSignatureImage();
                        stream = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
                        byte[] byteArray = stream.toByteArray();
                        signature.writeBytes(SignatureActivity.this, byteArray);
                    }
                    catch (Exception ex) {
                        Common.SaveExceptionToLog(SignatureActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                        return;
                    }
                    finally {
                        // Runs on success and also after the early return in the catch, so the
                        // stream is closed on both paths.
                        if (stream != null) {
                            try {
                                stream.close();
                            }
                            catch (Exception closeEx) {
                                closeEx.printStackTrace();
                            }
                        }
                    }
                    // RESULT_OK is returned only when the save succeeded. Any error has
                    // already been logged and shown, and the screen stays open.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

            mClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     doClear();
                }
            });

            mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // validateDeleteSignature returns false when a signature is required or the
                    // check itself failed. The delete is then refused with the sign_required
                    // message.
                    if (!validateDeleteSignature()) {
                        Common.getSimpleAlertDialog(SignatureActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.sign_required)).show();
                    }
                    else
                    {
                        doDelete();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            });

            // Same orientation rule as the inventory screen: taller than 1.2 times the width gives
            // landscape; otherwise the current configuration picks landscape or portrait.
            Display dis = getWindowManager().getDefaultDisplay();
            double screenWidth, screenHeight;
            if(Build.VERSION.SDK_INT < 13)
            {
                screenWidth = dis.getWidth();
                screenHeight = dis.getHeight();
            }
            else
            {
                Point size = new Point();
                dis.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }

            if(screenHeight > screenWidth * 1.2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // Capture mode hides Delete and opens the name prompt. View mode loads the stored
            // image and shows the signer name from the extras as the title.
            if (mIsEditable) {
                mTitle.setText(getResources().getString(R.string.signature_title));
                mDeleteBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mClearBtn.setVisibility(View.VISIBLE);
                startSignerNameDialog();
            }
            else {
                doSignatureLoad();
                mTitle.setText(mSignerName);

                // A synced signature cannot be deleted from this screen.
                if (mIsSynced)
                    mDeleteBtn.setVisibility(View.GONE);
                else
                    mDeleteBtn.setVisibility(View.VISIBLE);

                mOkBtn.setVisibility(View.GONE);
                mClearBtn.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(this, ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }

    /**
     * Same modal prompt as the inventory screen, but with no length filter. Its OK only stores the
     * name, because OK and Clear were already made visible in onCreate. A blank or all-space name
     * finishes with ACTIVITY_RESULT_ERROR.
     */
    private void startSignerNameDialog() {

        AlertDialog.Builder enterSignerNameAlert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Evremex_Blue_Dialog));
        enterSignerNameAlert.setTitle(getResources().getString(R.string.enter_signer_name));

        // Set an EditText view to get user
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.signer_name_dialog, null);
        enterSignerNameAlert.setView(view);

        enterSignerNameAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int noOption) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        enterSignerNameAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int yesOption) {
                Dialog dialogView = (Dialog) dialog;

                EditText et = (EditText)dialogView.findViewById(R.id.signerName);
                String signer = et.getText().toString().trim();

                if (signer.equals("")) {
                    setResult(WorkOrderMainFragment.ACTIVITY_RESULT_ERROR);
                    finish();
                }
                else
                {
                    mSignerName = signer;
                }
            }
        });

        AlertDialog dialog = enterSignerNameAlert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.signerName)).requestFocus();
    }

    private void doDelete() {
        // For mWOID 42 the clause is "wo_id = 42". Locale.US keeps the digits ASCII whatever the
        // device locale.
        String selectClause = String.format(Locale.US, "%s = %d", "wo_id", mWOID);
        Cursor cursor = null;

        try
        {
            cursor = getContentResolver().query(ManagerUris.CONTENT_SIGNATURE_URI, WorkOrderSignature.Projection, selectClause, null, null);
            // moveToFirst is false for an empty result, so nothing is deleted. Only the first
            // matching row is deleted.
            if (cursor != null && cursor.moveToFirst()) {
                WorkOrderSignature sig = new WorkOrderSignature(cursor);
                sig.delete(this);
            }
        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(this, ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
        finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns true when deletion is allowed. That is the case when the status is not "Work
     * Completed", when there is no category, when the category code is not found, or when the
     * category does not require a signature. A completed work order whose category requires a
     * signature returns false, and so does any exception, after the error is logged and shown.
     */
    private boolean validateDeleteSignature() {

        try {
            WorkOrder wo = WorkOrder.getWorkOrder(this, mWOID);
            if (!wo.getWorkOrderInformation().getStatusToDisplay().equals("Work Completed"))
                return true;
            if (Common.isEmpty(wo.getWorkOrderInformation().getCategoryToDisplay()))
                return true;

            // The category is looked up with the application context, found by the work order's
            // category code.
            Category category = Category.getCategoryByCode(getBaseContext().getApplicationContext(), wo.getWorkOrderInformation().getCategoryToDisplay());

            if (category != null) {
                return !category.getSignatureRequired();
            }
            else {
                return true;
            }
        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(getBaseContext(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }

        return false;
    }

    /**
     * Shows the image of the first signature row for the work order. With no row the view is left
     * untouched.
     */
    private void doSignatureLoad() {
        String selectClause = String.format(Locale.US, "%s = %d", "wo_id", mWOID);
        Cursor cursor = null;

        try
        {
            cursor = getContentResolver().query(ManagerUris.CONTENT_SIGNATURE_URI, WorkOrderSignature.Projection, selectClause, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                WorkOrderSignature sig = new WorkOrderSignature(cursor);
                mSignatureView.loadSignature(sig.getSignature(this));
            }
        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(this, ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Empties the canvas and disables OK until a new path is drawn.
     */
    private void doClear() {
        mSignatureView.clearSignature();
        mOkBtn.setEnabled(false);
        mOkBtn.setClickable(false);
    }

}
