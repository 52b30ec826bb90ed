/*
 * Lets a user draw, view or replace one of three signatures kept on a physical-inventory record.
 * The signer identity passed in the intent chooses which slot is used. onCreate reads the intent
 * extras, wires the buttons to the drawing view and fixes the screen orientation. For a new
 * signature it then asks for a signer name; otherwise it loads the stored image. OK stays disabled
 * until the drawing view reports a drawn path. Saving re-reads the record by id, fills the chosen
 * slot, writes the record back and returns RESULT_OK.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.view.SignatureView;

import java.util.Calendar;

@SuppressWarnings("unused")
public class PhysicalInventorySignatureActivity extends Activity {

    /**
     * The value is the same tag string SignatureActivity uses, so log entries from both screens
     * share one tag.
     */
    public static final String LOG_TAG = "com.evremex.maintenance.activity.SignatureActivity";

    /**
     * Intent extra keys that onCreate reads; callers must use these names. The inventory id is a
     * long, IsNew and IsSubmitted are booleans, and the signer name and identity are strings.
     */
    public static final String PHYSICAL_INVENTORY_ARG = "PhysicalInventoryId";
    public static final String IS_NEW_ARG = "IsNew";
    public static final String IS_SUBMITTED = "IsSubmitted";
    public static final String SIGNER_NAME_ARG = "SignerName";
    public static final String SIGNER_IDENTITY_ARG = "SignerIdentity";

    private TextView mTitle;
    private SignatureView mSignatureView;
    private Button mOkBtn;
    private Button mEditBtn;
    private Button mClearBtn;
    private long mPhysicalInventoryId;
    private String mSignerName;
    /**
     * Picks the slot to read or write: "signer1", "signer2" or "signer3", compared without case.
     * Any other value makes saving skip all three setters and makes loading pass a null bitmap.
     */
    private String mSignerIdentity;
    private boolean mIsNew;
    private boolean mIsSubmitted;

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
                // Each default applies only to its own missing key, so a missing IsNew extra means
                // a new signature is captured.
                mIsNew = args.getBoolean(IS_NEW_ARG, true);
                mIsSubmitted = args.getBoolean(IS_SUBMITTED, false);
                mSignerName = args.getString(SIGNER_NAME_ARG, "");
                mPhysicalInventoryId = args.getLong(PHYSICAL_INVENTORY_ARG, 0L);
                mSignerIdentity = args.getString(SIGNER_IDENTITY_ARG,"");
            }

            mTitle = (TextView) findViewById(R.id.tvTitle);
            mOkBtn = (Button) findViewById(R.id.btnOk);
            // OK starts disabled so an empty canvas cannot be saved. The pathDrawn callback
            // enables it, and doClear disables it again.
            mOkBtn.setEnabled(false);
            mOkBtn.setClickable(false);
            mEditBtn = (Button) findViewById(R.id.btnEdit);
            mClearBtn = (Button) findViewById(R.id.btnClear);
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
                    try {
                        // doSaveOption catches errors from reading and writing the record. This
                        // catch handles what escapes it, such as a failure in getSignatureBytes,
                        // which runs outside that try.
                        doSaveOption();
                    }
                    catch (Exception ex) {
                        Common.SaveExceptionToLog(PhysicalInventorySignatureActivity.this, ex, LOG_TAG);
                        Common.getSimpleAlertDialog(PhysicalInventorySignatureActivity.this, getResources().getString(R.string.error), ex.getMessage()).show();
                    }

                }
            });

            mClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     doClear();
                }
            });

            // Edit restarts capture for a stored signature. When a non-blank name is confirmed,
            // the dialog shows OK and Clear, hides Edit and wipes the loaded image.
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mTitle.setText(getResources().getString(R.string.signature_title));
                    startSignerNameDialog();
                }
            });

            Display dis = getWindowManager().getDefaultDisplay();
            double screenWidth, screenHeight;
            // getWidth/getHeight serve platforms below API 13; getSize is used from API 13 on.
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

            // A screen taller than 1.2 times its width is turned to landscape: for 720x1280, 1280
            // > 864 gives landscape. For 1280x800 the test fails (800 < 1536), but the device is
            // already landscape, so it stays landscape. Anything else gets portrait.
            if(screenHeight > screenWidth * 1.2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // A new signature starts with the name prompt. An existing one loads its image, shows
            // the stored signer name as the title, hides OK and Clear, and shows Edit.
            if (mIsNew) {
                mTitle.setText(getResources().getString(R.string.signature_title));
                mOkBtn.setVisibility(View.VISIBLE);
                mClearBtn.setVisibility(View.VISIBLE);
                startSignerNameDialog();
            }
            else {
                doSignatureLoad();
                mTitle.setText(mSignerName);
                mOkBtn.setVisibility(View.GONE);
                mClearBtn.setVisibility(View.GONE);
                mEditBtn.setVisibility(View.VISIBLE);
            }
            // Checked after the branch above, so a submitted record always has Edit hidden and its
            // signature can only be viewed.
            if (mIsSubmitted) {
                mEditBtn.setVisibility(View.GONE);
            }

        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(this, ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }
    }



    /**
     * Stores the name, image bytes and current time in the slot named by mSignerIdentity, then
     * writes the whole record. On success this method sets RESULT_OK and finishes; on failure it
     * shows the error and stays open.
     */
    private void doSaveOption() {

        // The bytes are taken before the try, so an exception here reaches the OK click handler's
        // catch instead of the one below.
        byte[] signatureBytes = mSignatureView.getSignatureBytes();

            try {

                PhysicalInventory physicalinventory = new PhysicalInventory();
                // The record is read fresh by id, so the other two slots keep their stored values
                // when the whole record is written back.
                physicalinventory = physicalinventory.getPhysicalInventory(this,mPhysicalInventoryId);

                // getTimeInMillis gives epoch milliseconds, which do not depend on the calendar's
                // time zone.
                Calendar cal = Calendar.getInstance();
                //signature1 = "signer1"; signature 2 = "signer2"; signature3 = "signer3"

                if(mSignerIdentity.equalsIgnoreCase("signer1")) {
                    physicalinventory.setSigner1_Name(mSignerName);
                    physicalinventory.setSignature1(signatureBytes);
                    physicalinventory.setSignature1_Date(cal.getTimeInMillis());
                }
                else if(mSignerIdentity.equalsIgnoreCase("signer2")) {
                     physicalinventory.setSigner2_Name(mSignerName);
                     physicalinventory.setSignature2(signatureBytes);
                     physicalinventory.setSignature2_Date(cal.getTimeInMillis());
                }
                else if(mSignerIdentity.equalsIgnoreCase("signer3")) {
                    physicalinventory.setSigner3_Name(mSignerName);
                    physicalinventory.setSignature3(signatureBytes);
                    physicalinventory.setSignature3_Date(cal.getTimeInMillis());

                }
                // write runs even when the identity matched no slot; the record is then saved
                // unchanged.
                physicalinventory.write(PhysicalInventorySignatureActivity.this);

            }
            catch (Exception ex) {
                // This path logs only through Log.e, not SaveExceptionToLog. The return skips
                // setResult and finish, so the screen stays open for another try.
                Log.e("evremex.Android.WorkOrder", "Error", ex);
                Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
                return;
            }
            setResult(Activity.RESULT_OK);
            finish();
    }

    /**
     * Shows a modal name prompt that a touch outside cannot dismiss. Cancel finishes with
     * RESULT_CANCELED, and a blank name finishes with result code 3. A non-blank name is stored in
     * mSignerName, OK and Clear are shown, Edit is hidden and the canvas is cleared.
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

                // The text is trimmed first, so a name of only spaces counts as blank.
                if (signer.equals("")) {
                    setResult(3);
                    finish();
                }
                else
                {
                    mSignerName = signer;
                    mOkBtn.setVisibility(View.VISIBLE);
                    mClearBtn.setVisibility(View.VISIBLE);
                    mEditBtn.setVisibility(View.GONE);
                    // Wipes any image loaded for editing and disables OK until the new signer
                    // draws.
                    doClear();
                }
            }
        });

        AlertDialog dialog = enterSignerNameAlert.create();
        dialog.setCanceledOnTouchOutside(false);
        // The field is looked up through the shown dialog, after show() has built its content. It
        // is then limited to 50 characters and given focus.
        dialog.show();

        ((EditText) dialog.findViewById(R.id.signerName)).setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50)
        });
        ((EditText) dialog.findViewById(R.id.signerName)).requestFocus();
    }

    /**
     * Decodes the chosen slot's stored bytes into a bitmap for the view. Errors are logged and
     * shown, and the screen stays open.
     */
    private void doSignatureLoad() {
        try {

            PhysicalInventory physicalinventory = PhysicalInventory.getPhysicalInventory(this,mPhysicalInventoryId);

            Bitmap bm = null;

            if(mSignerIdentity.equalsIgnoreCase("signer1")) {
                bm = BitmapFactory.decodeByteArray(physicalinventory.getSignature1(), 0, physicalinventory.getSignature1().length);
            }
            else if(mSignerIdentity.equalsIgnoreCase("signer2")) {
                bm = BitmapFactory.decodeByteArray(physicalinventory.getSignature2(), 0, physicalinventory.getSignature2().length);
            }
            else if(mSignerIdentity.equalsIgnoreCase("signer3")) {
                 bm = BitmapFactory.decodeByteArray(physicalinventory.getSignature3(), 0, physicalinventory.getSignature3().length);
            }
            // bm is still null here when the identity matched none of the three slots.
            mSignatureView.loadSignature(bm);
        }
        catch (Exception ex) {
            Common.SaveExceptionToLog(this, ex, LOG_TAG);
            Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage()).show();
        }

    }


    /**
     * Shared by the Clear button and by name confirmation: it empties the canvas and disables OK
     * until a new path is drawn.
     */
    private void doClear() {
        mSignatureView.clearSignature();
        mOkBtn.setEnabled(false);
        mOkBtn.setClickable(false);
    }

}
