/*
 * Presents a modal form that collects server, web share, database, platform, storage,
 * retention-days and authentication settings, checks them and writes them to SecurePreferences.
 * onCreateDialog fills the form either from the arguments set by the parameterised factory or from
 * previously saved preferences. A QR scan can refill it later: the scan runs through
 * startActivityForResult in the Play Services barcode activity or the ZXing app, and
 * onActivityResult tells the two apart by request code. The authentication token has no input
 * field and lives only in mAuthenticationToken between loading and saving. After a successful save
 * the registered listener is notified and the dialog closes.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.BarcodeCaptureActivity;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.util.Locale;

public class ConfigurationDialogFragment extends DialogFragment
{
    private final static String LOG_TAG = "com.evremex.maintenance.ConfigurationDialogFragment";
    public static final String TAG = "configuration";

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to learn whether the
     * Play Services scanner or the ZXing app answered, because the two report success with
     * different result codes.
     */
    private static final int SCAN_QR_CODE = 1;
    private static final int SCAN_QR_CODE_APP = 2;

    private EditText mServer;
    private EditText mWebshare;
    private EditText mDbServer;
    private EditText mDbName;
    private Spinner mPlatform;
    private Spinner mStorage;
    private EditText mDaysOld;
    private Button mBtnSave;
    private TextView mVersion;
    private EditText mAlias;
    private EditText mAuthenticationURL;
    /**
     * Held only in memory and shown in no widget. It is loaded from arguments, preferences or a
     * scan and written encrypted on save. When it is non-empty and no authentication URL is given,
     * the save checks accept an alias in place of the database pair.
     */
    private String mAuthenticationToken;
    /**
     * Kept as fields so spinner positions can be looked up by label when restoring values,
     * applying a scan, or falling back to Phone Memory on save.
     */
    private ArrayAdapter<CharSequence> mStorageAdapter;
    private ArrayAdapter<CharSequence> mPlatformAdapter;
    private boolean mFromURI = false;

    private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;

    /**
     * FromURI is set to true, so onCreateDialog reads these values and ignores stored preferences.
     * Storage is not among them, so its spinner keeps its first entry. DaysOld travels as text and
     * is only parsed and range-checked on Save.
     */
    public static ConfigurationDialogFragment newInstance(String server, String webshare, String dbServer, String dbName,
                                                          String platform, String daysOld, String alias, String authenticationToken, String authenticationUrl)
    {
        ConfigurationDialogFragment cdf = new ConfigurationDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("FromURI", true);
        args.putString("Server", server);
        args.putString("Webshare", webshare);
        args.putString("DBServer", dbServer);
        args.putString("DBName", dbName);
        args.putString("Platform", platform);
        args.putString("DaysOld", daysOld);
        args.putString("ServerAlias", alias);
        args.putString("AuthenticationToken", authenticationToken);
        args.putString("AuthenticationURL", authenticationUrl);
        cdf.setArguments(args);
        return cdf;
    }

    /**
     * The empty bundle leaves FromURI false, so the form is filled from SecurePreferences.
     */
    public static ConfigurationDialogFragment newInstance()
    {
        ConfigurationDialogFragment cdf = new ConfigurationDialogFragment();
        Bundle args = new Bundle();
        cdf.setArguments(args);
        return cdf;
    }

    /**
     * Must be called before Save is pressed, because a successful save calls the listener without
     * checking it.
     */
    public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener listener)
    {
        mOnSaveDialogFragmentListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // The same themed wrapper feeds the builder and the inflater, so the inflated form views
        // also pick up the dialog theme.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
        final AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper).create();
        // A tap outside does not close the dialog, so typed values are not lost by a stray touch.
        alertDialog.setCanceledOnTouchOutside(false);

        try
        {
            LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the view is attached later through setView.
            View convertView = inflater.inflate(R.layout.configure, null);

            mServer = (EditText) convertView.findViewById(R.id.etServer);
            mWebshare = (EditText) convertView.findViewById(R.id.etWebshare);
            mDbServer = (EditText) convertView.findViewById(R.id.etDBServer);
            mDbName = (EditText) convertView.findViewById(R.id.etDBName);
            mPlatform = (Spinner) convertView.findViewById(R.id.spinPlatform);
            mStorage = (Spinner) convertView.findViewById(R.id.spinStorage);
            mDaysOld = (EditText) convertView.findViewById(R.id.etDaysOld);
            mAlias = (EditText) convertView.findViewById(R.id.etAlias);
            mAuthenticationURL = (EditText) convertView.findViewById(R.id.etAuthenticationURL);
            mVersion = (TextView) convertView.findViewById(R.id.tvVersion);

            Button btnSave = (Button) convertView.findViewById(R.id.btnSave);
            Button btnCancel = (Button) convertView.findViewById(R.id.btnCancel);
            Button btnQRCode = (Button) convertView.findViewById(R.id.btnQRCode);

            btnSave.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Three rule sets, picked by which credentials are present. With an
                    // authentication URL, server, web share, storage, days and a credential name
                    // in the alias field are required, while the database fields and platform may
                    // stay blank.
                    if (!Common.isEmpty(mAuthenticationURL.getText().toString().trim()))
                    {
                        if (mServer.getText().toString().equals("") || mWebshare.getText().toString().equals("") ||
                            mStorage.getSelectedItem().toString().equals("") || mDaysOld.getText().toString().equals(""))
                        {
                            Common.getSimpleAlertDialog(getActivity(), getActivity().getResources().getString(R.string.incomplete_hdr),
                                getActivity().getResources().getString(R.string.fill_all)).show();
                            return;
                        }
                        if (Common.isEmpty(mAlias.getText().toString().trim()))
                        {
                            Common.getSimpleAlertDialog(getActivity(), getActivity().getResources().getString(R.string.incomplete_hdr),
                                getActivity().getResources().getString(R.string.authurl_missing_credentialname)).show();
                            return;
                        }
                    }
                    else
                    {
                        // No URL but a token: platform becomes required, and an alias may stand in
                        // for the database pair. For example, a blank database name with alias
                        // main passes, but a blank database name with a blank alias fails.
                        if (mAuthenticationToken != null && mAuthenticationToken.length() > 0)
                        {
                            if (mServer.getText().toString().equals("") || mWebshare.getText().toString().equals("") || mPlatform.getSelectedItem().toString().equals("") ||
                                mStorage.getSelectedItem().toString().equals("") || mDaysOld.getText().toString().equals("") ||
                                ((mDbServer.getText().toString().equals("") || mDbName.getText().toString().equals("")) && mAlias.getText().toString().equals("")))
                            {
                                Common.getSimpleAlertDialog(getActivity(), getActivity().getResources().getString(R.string.incomplete_hdr),
                                    getActivity().getResources().getString(R.string.fill_all)).show();
                                return;
                            }
                        }
                        else
                        {
                            // Neither URL nor token: every field must be filled, including both
                            // database entries.
                            if (mServer.getText().toString().equals("") || mWebshare.getText().toString().equals("") || mDbServer.getText().toString().equals("") ||
                                mDbName.getText().toString().equals("") || mPlatform.getSelectedItem().toString().equals("") ||
                                mStorage.getSelectedItem().toString().equals("") || mDaysOld.getText().toString().equals(""))
                            {
                                Common.getSimpleAlertDialog(getActivity(), getActivity().getResources().getString(R.string.incomplete_hdr),
                                    getActivity().getResources().getString(R.string.fill_all)).show();
                                return;
                            }
                        }
                    }
                    try
                    {
                        // If SD Card is chosen while external storage is not mounted, the spinner
                        // is switched to Phone Memory before throwing. The next Save attempt
                        // therefore uses phone memory unless the user changes it again.
                        if (mStorage.getSelectedItem().toString().equals("SD Card"))
                        {
                            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                            {
                                int pos = mStorageAdapter.getPosition("Phone Memory");
                                mStorage.setSelection(pos);
                                throw new Exception(getResources().getString(R.string.not_mounted));
                            }
                        }

                        // Non-numeric text throws NumberFormatException, which the catch below
                        // handles the same way as the range error. Values 1 through 365 are
                        // accepted, so 0 or 366 is rejected.
                        int daysOld = Integer.parseInt(mDaysOld.getText().toString().trim());
                        if (daysOld < 1 || daysOld > 365)
                        {
                            throw new Exception(getResources().getString(R.string.days_old_limit));
                        }

                        // Every check runs before this editor is created, so a rejected save
                        // writes nothing.
                        SecurePreferences.Editor prefEdit = new SecurePreferences(getActivity()).edit();
                        prefEdit.putString("Server", mServer.getText().toString().trim());
                        prefEdit.putString("Webshare", mWebshare.getText().toString().trim());
                        String fmt;
                        if (mServer.getText().toString().trim().startsWith("http://") || mServer.getText().toString().trim().startsWith("https://"))
                        {
                            fmt = "%s/%s/pages/WOMobileManagerWebService.aspx";
                            prefEdit.putString("WSURL", String.format(Locale.US, fmt, mServer.getText().toString().trim(),
                                mWebshare.getText().toString().trim()));
                        }
                        else
                        {
                            fmt = "https://%s/%s/pages/WOMobileManagerWebService.aspx";
                            prefEdit.putString("WSURL", String.format(Locale.US, fmt, mServer.getText().toString().trim(),
                                mWebshare.getText().toString().trim()));
                        }
                        prefEdit.putString("DBServer", mDbServer.getText().toString().trim());
                        prefEdit.putString("DBName", mDbName.getText().toString().trim());
                        prefEdit.putString("Platform", mPlatform.getSelectedItem().toString().trim());
                        prefEdit.putString("Storage", mStorage.getSelectedItem().toString().trim());
                        prefEdit.putString("ServerAlias", mAlias.getText().toString().trim());
                        // The token is the only value written with putEncryptedString, which pairs
                        // with getDecryptedString when the form is loaded from preferences.
                        prefEdit.putEncryptedString("AuthenticationToken", mAuthenticationToken);
                        prefEdit.putString("AuthenticationURL", mAuthenticationURL.getText().toString().trim());
                        prefEdit.putInt("DaysOld", daysOld);
                        // Committed before the listener is notified, so the stored settings are
                        // already in place when it runs.
                        prefEdit.commit();

                        // Called with 0L after every successful save.
                        mOnSaveDialogFragmentListener.saveDialogFragment(0L);
                        Toast.makeText(getActivity(), getResources().getString(R.string.config_saved), Toast.LENGTH_SHORT).show();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden through the focused view's window token. The null
                        // check covers the case where no view in the dialog holds focus.
                        if (alertDialog.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(alertDialog.getCurrentFocus().getWindowToken(), 0);
                        // Dismissing comes last, because hiding the keyboard needs the focused
                        // view's window token.
                        dismiss();
                    }
                    catch (Exception ex)
                    {
                        // Every save failure ends here, including the mount and range errors
                        // thrown above: it is logged, its message is shown, and the dialog stays
                        // open for correction.
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                            ex.getMessage()).show();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (alertDialog.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(alertDialog.getCurrentFocus().getWindowToken(), 0);
                        // Cancel writes nothing, so any edits made since the dialog opened are
                        // discarded.
                        alertDialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                                ex.getMessage()).show();
                    }
                }
            });

            btnQRCode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Use the built-in scanner when Play Services is available, otherwise the ZXing app
                        boolean playServicesAvailable = Common.isPlayServicesAvailable(getActivity());
                        // The choice of scanner also fixes the request code, and with it which
                        // branch of onActivityResult handles the answer.
                        if (playServicesAvailable)
                        {
                            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                            intent.putExtra("AutoFocus", true);
                            // Limits the capture activity to QR codes.
                            intent.putExtra("BarcodeFormats", Barcode.QR_CODE);
                            startActivityForResult(intent, SCAN_QR_CODE);
                        }
                        else
                        {
                            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                            // Restricting the intent to the ZXing package means a missing app
                            // raises ActivityNotFoundException rather than reaching another
                            // handler.
                            intent.setPackage("com.google.zxing.client.android");
                            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                            startActivityForResult(intent, SCAN_QR_CODE_APP);
                        }
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        // Reached when no activity can take the scan intent. It offers to open the
                        // ZXing app's store listing, and No simply closes the prompt.
                        AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
                        ad.setTitle(getResources().getString(R.string.bs));
                        ad.setMessage(getResources().getString(R.string.bs_prompt));
                        ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Download app
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "market://details?id=com.google.zxing.client.android"));
                                        startActivity(intent);
                                    }
                                });
                        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });
                        ad.show();
                    }
                    catch (Exception ex)
                    {
                        Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
                        Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                                ex.getMessage()).show();
                    }
                }
            });

            // Spinner entries come from resource arrays, so restoring a value depends on the saved
            // label matching an array entry.
            mPlatformAdapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.db_platform, R.layout.dropdown_item);
            mPlatform.setAdapter(mPlatformAdapter);

            mStorageAdapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.storage, R.layout.dropdown_item);
            mStorage.setAdapter(mStorageAdapter);

            // Populate from launch arguments or preferences
            Bundle args = getArguments();
            // FromURI picks the source: arguments from the parameterised factory, otherwise stored
            // preferences.
            if (args != null && args.getBoolean("FromURI", false) == true)
            {
                mServer.setText(args.getString("Server"));
                mWebshare.setText(args.getString("Webshare"));
                mDbServer.setText(args.getString("DBServer"));
                mDbName.setText(args.getString("DBName"));
                String strPlatform = args.getString("Platform");
                if (strPlatform != null)
                {
                    int pos = mPlatformAdapter.getPosition(strPlatform);
                    mPlatform.setSelection(pos);
                }
                mDaysOld.setText(args.getString("DaysOld"));
                mAlias.setText(args.getString("ServerAlias"));
                // The URL and token default to empty when the argument is missing, so the token is
                // never null on this path.
                mAuthenticationURL.setText(args.getString("AuthenticationURL", ""));
                mAuthenticationToken = args.getString("AuthenticationToken", "");
            }
            else
            {
                SecurePreferences prefs = new SecurePreferences(getActivity());
                mServer.setText(prefs.getString("Server", ""));
                mWebshare.setText(prefs.getString("Webshare", ""));
                mDbServer.setText(prefs.getString("DBServer", ""));
                mDbName.setText(prefs.getString("DBName", ""));
                String strPlatform = prefs.getString("Platform", "");
                if (!strPlatform.equals(""))
                {
                    int pos = mPlatformAdapter.getPosition(strPlatform);
                    mPlatform.setSelection(pos);
                }
                // Storage can be restored only from preferences; neither the arguments nor a scan
                // carry it.
                String strStorage = prefs.getString("Storage", "");
                if (!strStorage.equals(""))
                {
                    int pos = mStorageAdapter.getPosition(strStorage);
                    mStorage.setSelection(pos);
                }

                // DaysOld is stored as an int. The default 0 means nothing has been saved, so the
                // field is left blank rather than showing 0.
                int defaultDaysOld = prefs.getInt("DaysOld", 0);
                if (defaultDaysOld > 0)
                    mDaysOld.setText(String.valueOf(defaultDaysOld));

                mAlias.setText(prefs.getString("ServerAlias", ""));
                mAuthenticationURL.setText(prefs.getString("AuthenticationURL", ""));
                // The decrypted counterpart of the putEncryptedString call made on save.
                mAuthenticationToken = prefs.getDecryptedString("AuthenticationToken", "");
            }

            // Shows the installed package's versionName. A lookup failure is caught by the handler
            // below.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mVersion.setText(pInfo.versionName);

            alertDialog.setView(convertView);
        }
        catch (Exception ex)
        {
            // Any failure while building the form is logged and shown. The AlertDialog is still
            // returned, and it has no form if the failure came before setView.
            Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),
                    ex.getMessage()).show();
        }

        return alertDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Both scanner branches parse the scanned text as a URI and copy its query parameters into
        // the form. Nothing is stored until Save is pressed.
        if (requestCode == SCAN_QR_CODE)
        {
            // The Play Services scanner reports success as CommonStatusCodes.SUCCESS and returns
            // the barcode under the extra named Barcode.
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (intent != null)
                {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    Uri uri = Uri.parse(barcode.rawValue);
                    String server = uri.getQueryParameter("Server");
                    String webshare = uri.getQueryParameter("Webshare");
                    String dbserver = uri.getQueryParameter("DBServer");
                    String dbname = uri.getQueryParameter("DBName");
                    String platform = uri.getQueryParameter("Platform");
                    String daysold = uri.getQueryParameter("DaysOld");
                    String alias = uri.getQueryParameter("ServerAlias");
                    String credentialName = uri.getQueryParameter("CredentialName");
                    String authenticationToken = uri.getQueryParameter("AuthenticationToken");
                    String authenticationUrl = uri.getQueryParameter("AuthenticationURL");
                    // A non-empty CredentialName overrides ServerAlias. When both are present, the
                    // alias field shows the credential name.
                    if (credentialName != null && credentialName.length() > 0)
                        alias = credentialName;

                    mServer.setText(server);
                    mWebshare.setText(webshare);
                    mDbServer.setText(dbserver);
                    mDbName.setText(dbname);
                    // A platform with no matching spinner entry gives a negative position, and
                    // then the current selection is kept.
                    if (platform != null)
                    {
                        int pos = mPlatformAdapter.getPosition(platform);
                        if (pos >= 0)
                            mPlatform.setSelection(pos);
                    }
                    mDaysOld.setText(daysold);
                    mAlias.setText(alias);
                    mAuthenticationURL.setText(authenticationUrl);
                    // An absent token becomes empty, which replaces any token loaded earlier and
                    // changes which save rules apply.
                    mAuthenticationToken = authenticationToken == null ? "" : authenticationToken;
                }
            }
            else
            {
                // When an intent came back, its status code is turned into readable text for the
                // failure message; otherwise the message is empty.
                if (intent != null)
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed),
                            CommonStatusCodes.getStatusCodeString(resultCode)).show();
                else
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.bs_failed),
                            "").show();
            }
        }
        else if (requestCode == SCAN_QR_CODE_APP)
        {
            // The ZXing app reports success as RESULT_OK and returns the scanned text under
            // SCAN_RESULT.
            if (resultCode == Activity.RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                Uri uri = Uri.parse(contents);
                String server = uri.getQueryParameter("Server");
                String webshare = uri.getQueryParameter("Webshare");
                String dbserver = uri.getQueryParameter("DBServer");
                String dbname = uri.getQueryParameter("DBName");
                String platform = uri.getQueryParameter("Platform");
                String daysold = uri.getQueryParameter("DaysOld");
                String alias = uri.getQueryParameter("ServerAlias");
                String credentialName = uri.getQueryParameter("CredentialName");
                String authenticationToken = uri.getQueryParameter("AuthenticationToken");
                String authenticationUrl = uri.getQueryParameter("AuthenticationURL");
                // Same precedence as the Play Services branch: a non-empty CredentialName replaces
                // ServerAlias.
                if (credentialName != null && credentialName.length() > 0)
                    alias = credentialName;

                mServer.setText(server);
                mWebshare.setText(webshare);
                mDbServer.setText(dbserver);
                mDbName.setText(dbname);
                if (platform != null)
                {
                    int pos = mPlatformAdapter.getPosition(platform);
                    if (pos >= 0)
                        mPlatform.setSelection(pos);
                }
                mDaysOld.setText(daysold);
                mAlias.setText(alias);
                mAuthenticationURL.setText(authenticationUrl);
                mAuthenticationToken = authenticationToken == null ? "" : authenticationToken;
            }
            else
            {
                // A failure is reported only when the app returned an intent; otherwise nothing is
                // shown.
                if (intent != null)
                {
                    Common.getSimpleAlertDialog(getActivity(), getResources().getString(android.R.string.dialog_alert_title),
                            getResources().getString(R.string.bs_failed)).show();
                }
            }
        }
    }
}
