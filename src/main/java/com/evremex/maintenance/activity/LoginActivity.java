/*
 * Runs the login screen, which offers two routes. One is a credential login against server
 * settings stored in SecurePreferences. The other is a cloud login, which either reuses a stored
 * access token or fetches an authorization URL and opens EvremexCloudActivity. Both routes first
 * check that the stored settings are complete, then run LoginTask in the background; on success it
 * writes credentials and sync settings back to preferences, opens the user database and starts
 * MainMenuActivity. onResume restores saved credentials and the auto-login indicator, and
 * checkForSSO may replace the password with a stored authentication token. A launch carrying the
 * "FromURI" extra opens the configuration dialog shortly after creation.
 */
package com.evremex.maintenance.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.fragment.ConfigurationDialogFragment;
import com.evremex.maintenance.provider.ManagerContentProvider;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderLoginWS;
import com.evremex.maintenance.webservice.yAuthUrlWS;

import java.util.Locale;

public class LoginActivity extends Activity {
    private static final String LOG_TAG = "LoginActivity";
    /**
     * Message code for the delayed handler in onCreate; the handler acts only on messages carrying
     * this value.
     */
    private static final int REDIRECT_TO_CONFIG = 0;
    private EditText mUsername;
    private EditText mPassword;
    private AlertDialog mAlertDialog;
    /**
     * mAutoLoginOn and mAutoLoginOff together hold the auto-login state: the code keeps one
     * visible and the other gone, and loginToDashboard reads this pair instead of a boolean field.
     */
    private ImageView mAutoLoginOn;
    private ImageView mAutoLoginOff;
    private RelativeLayout mMainContainer;

    // preference fields
    private String mServer;
    /**
     * These settings are reloaded from SecurePreferences on each login attempt. LoginTask reads
     * mDbserver, mDatabase, mPlatform and mAlias when it builds a credential request, so they must
     * be loaded before the task starts.
     */
    private String mWebshare;
    private String mDbserver;
    private String mDatabase;
    private String mPlatform;
    private String mStorage;
    /**
     * Uses -1 as the missing marker, because the preference read falls back to -1 when no value
     * has been saved.
     */
    private int mDaysOld;
    private String mAlias;
    /**
     * Compared with the stored AccessDomain to decide whether a cloud access token can be reused.
     */
    private String mAuthenticationURL;
    private LinearLayout mVoyagerLoginContainer;
    private Button mVoyagerLogin;
    /**
     * Holds the two login-type buttons; it is shown in turn with mVoyagerLoginContainer, never
     * together in the handlers here.
     */
    private LinearLayout mLoginChoice;
    private Button mEvremexCloud;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();
        setContentView(R.layout.login2);

        mLoginChoice = (LinearLayout) findViewById(R.id.llLoginTypeContainer);
        mVoyagerLogin = (Button) findViewById(R.id.btnVoyagerSecurity);
        mEvremexCloud = (Button) findViewById(R.id.btnEvremexCloud);
        mVoyagerLoginContainer = (LinearLayout) findViewById(R.id.llVoyagerLoginContainer);
        mUsername = (EditText) findViewById(R.id.etUsername);
        mPassword = (EditText) findViewById(R.id.etPassword);
        mAutoLoginOn = (ImageView) findViewById(R.id.auto_login_check_on);
        mAutoLoginOff = (ImageView) findViewById(R.id.auto_login_check_off);
        mMainContainer = (RelativeLayout) findViewById(R.id.loginMainContainer);

        // Sets the background for the starting orientation, because onConfigurationChanged only
        // reports later changes.
        applyUIConfigChange(getResources().getConfiguration());

        final Intent intent = getIntent();
        // A launch with the FromURI flag carries server settings as extras, which redirectToConfig
        // feeds into the configuration dialog.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("FromURI")) {
            Message msg = new Message();
            msg.what = REDIRECT_TO_CONFIG;
            Handler redirectHandler = new Handler() {
                // Handle redirect to configuration dialog.
                @Override
                public void handleMessage(Message message) {
                    if (message.what == REDIRECT_TO_CONFIG) {
                        redirectToConfig(intent);
                    }

                    super.handleMessage(message);
                }
            };

            // Only posts on first creation, so a recreated activity does not stack a second
            // configuration dialog on top of one the fragment manager restores.
            if (savedInstanceState == null) {
                // Posting with a 300 ms delay lets onCreate finish and the layout settle before
                // the dialog fragment is shown.
                redirectHandler.sendMessageDelayed(msg, 300L);
            }
        }

        mVoyagerLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the login-type chooser for the username/password panel; onBackPressed
                // reverses this swap.
                mLoginChoice.setVisibility(View.GONE);
                mVoyagerLoginContainer.setVisibility(View.VISIBLE);
            }
        });

        mEvremexCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each click; the empty OK listener just lets the button
                // dismiss it. LoginTask.onPostExecute shows errors through this same field, so it
                // must exist before either task runs.
                mAlertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                mAlertDialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                try {
                    String message = "";
                    boolean err = false;

                    // The cloud route reads only the settings it needs: DBServer, DBName and
                    // Platform are not checked here, unlike in loginToDashboard.
                    SecurePreferences prefs = new SecurePreferences(LoginActivity.this);

                    mServer = prefs.getString("Server", "");
                    mWebshare = prefs.getString("Webshare", "");

                    mStorage = prefs.getString("Storage", "");
                    mDaysOld = prefs.getInt("DaysOld", -1);

                    mAlias = prefs.getString("ServerAlias", "");

                    mAuthenticationURL = prefs.getString("AuthenticationURL", "");

                    // Every check runs before anything is thrown, so the message lists each
                    // missing item. For example, a missing server and storage give the incomplete
                    // text followed by one line for the server and one for storage.
                    if (mServer.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_server);
                    }

                    if (mWebshare.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_webshare);
                    }

                    if (mAlias.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_credentialname);
                    }

                    if (mAuthenticationURL.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_authentication_url);
                    }

                    if (mStorage.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_storage);
                    }

                    if (mDaysOld == -1) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_daysOld);
                    }

                    if (err)
                        throw new Exception(getResources().getString(R.string.incomplete) + message);

                    // The SD Card choice also requires mounted external storage; this is checked
                    // only once the settings are complete.
                    if (mStorage.equals("SD Card") && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                        throw new Exception(getResources().getString(R.string.not_mounted));

                    // A stored token is reused only when it was saved for the current
                    // authentication URL and alias; any mismatch or empty value starts a fresh
                    // authorization URL fetch instead.
                    String accessToken = prefs.getDecryptedString("AccessToken", "");

                    if (!Common.isEmpty(accessToken)) {
                        String accessDomain = prefs.getDecryptedString("AccessDomain", "");
                        String accessAlias = prefs.getDecryptedString("AccessAlias", "");

                        if (!Common.isEmpty(accessDomain) && !Common.isEmpty(accessAlias) && accessDomain
                                .equals(mAuthenticationURL) && accessAlias
                                .equals(mAlias)) {
                            new LoginTask().execute();
                        } else {
                            new getYAuthUrlTask().execute();
                        }
                    } else {
                        new getYAuthUrlTask().execute();
                    }
                } catch (Exception e) {
                    // Any validation or preference failure is logged and shown, and ResetLogin
                    // switches stored auto-login off.
                    Common.SaveExceptionToLog(LoginActivity.this, e, LOG_TAG);
                    mAlertDialog.setMessage(e.getMessage());
                    mAlertDialog.show();

                    ResetLogin();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyUIConfigChange(newConfig);
    }

    /**
     * Picks the landscape or portrait background for the main container based on the given
     * configuration.
     */
    private void applyUIConfigChange(final Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Common.CompatSetBackground(this, mMainContainer, R.drawable.bg_image_land);
        } else {
            Common.CompatSetBackground(this, mMainContainer, R.drawable.bg_image_port);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            SecurePreferences prefs = new SecurePreferences(this);

            // Decrypted values default to empty when nothing has been saved.
            String username = prefs.getDecryptedString("EncryptedUsername", "");
            String password = prefs.getDecryptedString("EncryptedPassword", "");

            // Migrates plaintext Username/Password into encrypted keys and removes the plaintext
            // entries, so the migration happens at most once and only when both values are
            // non-blank.
            if (username.trim().equals("")) {
                // if no encrypted username, check for a non-encrypted one and save it in encrypted form.
                String unencrypted_username = prefs.getString("Username", "");
                String unencrypted_password = prefs.getString("Password", "");

                if (!unencrypted_username.trim().equals("") && !unencrypted_password.trim().equals("")) {
                    SecurePreferences.Editor editor = prefs.edit();

                    editor.remove("Username");
                    editor.remove("Password");

                    editor.putEncryptedString("EncryptedUsername", unencrypted_username);
                    editor.putEncryptedString("EncryptedPassword", unencrypted_password);
                    editor.commit();

                    username = unencrypted_username;
                    password = unencrypted_password;
                }
            }

            // Saved credentials fill the fields only when auto-login is on; otherwise the fields
            // are cleared even if credentials are stored.
            boolean autoLogin = prefs.getBoolean("AutoLogin", false);

            if (autoLogin) {
                mUsername.setText(username);
                mPassword.setText(password);

                mAutoLoginOn.setVisibility(View.VISIBLE);
                mAutoLoginOff.setVisibility(View.GONE);
            } else {
                mUsername.setText("");
                mPassword.setText("");

                mAutoLoginOn.setVisibility(View.GONE);
                mAutoLoginOff.setVisibility(View.VISIBLE);
            }

            // Runs after the fields are filled, so a stored authentication token overrides the
            // password text just set.
            checkForSSO();
        } catch (Exception e) {
            Common.SaveExceptionToLog(this, e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage());
            alertDialog.show();
        }
    }

    /**
     * When an authentication token is stored, it becomes the saved password and the password field
     * is hidden. loginToDashboard treats a hidden password field as the token case and relaxes its
     * database checks.
     */
    private void checkForSSO() {
        SecurePreferences prefs = new SecurePreferences(this);
        String authToken = prefs.getDecryptedString("AuthenticationToken", "");
        String authUrl = prefs.getString("AuthenticationURL", "");

        if (authToken != null && authToken.length() > 0) {
            SecurePreferences.Editor editor = prefs.edit();
            editor.putEncryptedString("EncryptedPassword", authToken);
            editor.commit();

            mPassword.setText(authToken);
            // INVISIBLE keeps the field's layout space, unlike GONE.
            mPassword.setVisibility(View.INVISIBLE);
            mVoyagerLoginContainer.setVisibility(View.VISIBLE);
            mLoginChoice.setVisibility(View.GONE);
        } else {
            // Without a token, only the password field's visibility is restored; the chooser and
            // panel keep their current state.
            mPassword.setVisibility(View.VISIBLE);

            Common.isEmpty(authUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the credential panel to the login-type chooser, and leaves the
        // activity only when the chooser is showing.
        if (mVoyagerLoginContainer.getVisibility() == View.VISIBLE) {
            mVoyagerLoginContainer.setVisibility(View.GONE);
            mLoginChoice.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Removes the saved username and turns auto-login off. The saved password is kept when an
     * authentication token exists, because in that case the password slot holds the token.
     */
    private void clearCredentials() {
        SecurePreferences prefs = new SecurePreferences(this);
        SecurePreferences.Editor editor = prefs.edit();

        editor.removeEncrypted("EncryptedUsername");

        mUsername.setText("");

        String authToken = prefs.getDecryptedString("AuthenticationToken", "");

        if (authToken == null || authToken.length() == 0) {
            editor.removeEncrypted("EncryptedPassword");
            mPassword.setText("");
        }

        editor.putBoolean("AutoLogin", false);

        mAutoLoginOn.setVisibility(View.GONE);
        mAutoLoginOff.setVisibility(View.VISIBLE);

        // All removals and the AutoLogin flag are written in this single commit at the end.
        editor.commit();
    }

    /**
     * Runs one login attempt off the UI thread; the constructor used selects cloud mode or
     * credential mode.
     */
    private class LoginTask extends AsyncTask<String, String, String> {
        private final ProgressDialog _pd = new ProgressDialog(LoginActivity.this);
        private String _username;
        private String _password;
        private boolean mIsEvremexOneLogin = false;
        /**
         * Starts as "0", so the Long.parseLong in onPostExecute still gets a number if the web
         * service is never reached.
         */
        private String _autoSyncInterval = "" + (0);
        private boolean _base64Updates = false;
        private String _wsVersion;
        private String mUserName = "";
        private String mDatabaseName = "";

        /**
         * Cloud mode: WorkOrderLoginWS is built from the activity alone, with no username,
         * password or database settings passed in.
         */
        public LoginTask() {
            mIsEvremexOneLogin = true;
        }

        /**
         * Credential mode: the username and password come from loginToDashboard, and the server
         * settings come from the activity fields it has just loaded.
         */
        public LoginTask(String username, String password) {
            _username = username;
            _password = password;
            mIsEvremexOneLogin = false;
        }

        @Override
        protected void onPreExecute() {
            _pd.setMessage(getResources().getString(R.string.logging_in));
            // Not cancelable, so the user cannot dismiss the dialog while the request is running.
            _pd.setCancelable(false);
            _pd.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String errMsg = null;

            try {
                // Connectivity decides between a live web service call and an offline login that
                // uses the values cached by the last successful login.
                boolean isConnected = ((Global) getApplication()).isConnectedToInternet();
                if (isConnected) {
                    WorkOrderLoginWS loginWS;

                    if (!mIsEvremexOneLogin) {
                        loginWS = new WorkOrderLoginWS(LoginActivity.this, _username, _password, mDbserver,
                                mDatabase, mPlatform, mAlias);
                    } else {
                        loginWS = new WorkOrderLoginWS(LoginActivity.this);
                    }

                    // The getters below read results that the query fills in, so they are only
                    // valid after sendWebServiceQuery returns.
                    loginWS.sendWebServiceQuery();
                    errMsg = loginWS.getErrorMessage();

                    _autoSyncInterval = loginWS.getAutoSyncInterval();
                    _base64Updates = loginWS.checkIfServerUpdatesInBase64();
                    _wsVersion = loginWS.getWebServiceVersion();
                    mUserName = loginWS.getUserName();
                    mDatabaseName = loginWS.getDatabaseName();
                } else {
                    // "Offline" is a marker that onPostExecute treats as success, so an offline
                    // device still reaches the main menu with the cached settings.
                    errMsg = "Offline";
                    SecurePreferences preferences = new SecurePreferences(LoginActivity.this);
                    _wsVersion = preferences.getString("WebserviceVersion", "");
                    _base64Updates = preferences.getBoolean("Base64Updates", false);
                    _autoSyncInterval = String.valueOf(preferences.getLong("AutoSyncInterval", 0));
                    mUserName = preferences.getDecryptedString("EncryptedUsername", "");
                    mDatabaseName = preferences.getDecryptedString("AccessDBName", "");
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(LoginActivity.this, e, LOG_TAG);
                errMsg = e.getMessage();
            }

            if (_pd.isShowing())
                _pd.dismiss();

            return errMsg;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A null result becomes the unknown text, so success requires an empty or blank
                // message, or one that starts with Offline.
                if (response == null) {
                    response = getResources().getString(R.string.unknown);
                }

                if (!response.trim().equals("") && !response.trim().startsWith("Offline")) {
                    // In cloud mode a rejected login also starts a fresh authorization URL fetch,
                    // while the error alert is shown.
                    if (response.equals(LoginActivity.this.getString(R.string.invalid_login)) && mIsEvremexOneLogin) {
                        new getYAuthUrlTask().execute();
                    }

                    mAlertDialog.setMessage(response);
                    mAlertDialog.show();

                    ResetLogin();
                } else {
                    Intent mainMenuIntent = new Intent(LoginActivity.this, MainMenuActivity.class);

                    SecurePreferences prefs = new SecurePreferences(LoginActivity.this);
                    SecurePreferences.Editor editor = prefs.edit();

                    // Credential mode saves what the user typed. Cloud mode saves the user and
                    // database names returned by the service and blanks the password.
                    if (!mIsEvremexOneLogin) {
                        editor.putEncryptedString("EncryptedUsername", _username);
                        editor.putEncryptedString("EncryptedPassword", _password);
                        editor.putBoolean("UseEvremexCloud", false);
                    } else {
                        editor.putEncryptedString("EncryptedUsername", mUserName);
                        editor.putEncryptedString("EncryptedPassword", "");
                        editor.putEncryptedString("AccessDBName", mDatabaseName);
                        editor.putBoolean("UseEvremexCloud", true);
                    }

                    // Long.parseLong throws on a non-numeric interval; the catch below then shows
                    // an error and the main menu is not opened.
                    editor.putLong("AutoSyncInterval", Long.parseLong(_autoSyncInterval));
                    editor.putBoolean("Base64Updates", _base64Updates);
                    editor.putString("WebserviceVersion", _wsVersion);

                    editor.commit();

                    // The flag is set and the user database opened before the main menu starts, so
                    // the next screen finds both ready.
                    Global.startedApp = true;
                    ManagerContentProvider.openUserDatabase(LoginActivity.this);

                    startActivity(mainMenuIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } catch (Exception e) {
                Common.SaveExceptionToLog(LoginActivity.this, e, LOG_TAG);

                AlertDialog alertDialog = Common.getSimpleAlertDialog(LoginActivity.this,
                        getResources().getString(R.string.error), e.getMessage());
                alertDialog.show();
            }
        }
    }

    /**
     * Builds the configuration dialog from the launch extras; CredentialName, when non-empty, is
     * used as the alias instead of ServerAlias.
     */
    private void redirectToConfig(Intent intent) {
        final String server = intent.getExtras().getString("Server");
        final String webshare = intent.getExtras().getString("Webshare");
        final String dbserver = intent.getExtras().getString("DBServer");
        final String dbname = intent.getExtras().getString("DBName");
        final String serverAlias = intent.getExtras().getString("ServerAlias");
        final String platform = intent.getExtras().getString("Platform");
        final String daysOld = intent.getExtras().getString("DaysOld");
        final String credentialName = intent.getExtras().getString("CredentialName");
        // For example, CredentialName "" with ServerAlias "plant1" gives the alias "plant1".
        final String alias = credentialName != null && credentialName.length() > 0 ? credentialName : serverAlias;

        // Absent token or URL extras default to empty strings rather than null.
        String authToken = intent.getExtras().getString("AuthenticationToken", "");
        String authUrl = intent.getExtras().getString("AuthenticationURL", "");

        Global.startedApp = true;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ConfigurationDialogFragment dialogFragment = ConfigurationDialogFragment
                .newInstance(server, webshare, dbserver, dbname, platform, daysOld, alias, authToken, authUrl);
        // After the dialog saves, checkForSSO runs again so a newly stored token updates the
        // password field and panels at once.
        dialogFragment.setSaveDialogFragmentListener(new Common.OnSaveDialogFragmentListener() {
            @Override
            public void saveDialogFragment(long id) {
                checkForSSO();
            }
        });
        dialogFragment.show(ft, "configuration");
    }

    /**
     * Takes a View so it can act as a click handler; the empty newInstance opens the dialog
     * without prefilled values.
     */
    public void openConfigSettings(View v) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ConfigurationDialogFragment dialogFragment = ConfigurationDialogFragment.newInstance();
        dialogFragment.setSaveDialogFragmentListener(new Common.OnSaveDialogFragmentListener() {
            @Override
            public void saveDialogFragment(long id) {
                checkForSSO();
            }
        });
        dialogFragment.show(ft, "configuration");
    }

    /**
     * Only toggles the indicator; the choice is written to preferences when loginToDashboard runs.
     */
    public void saveLogin(View v) {
        try { // toggles the auto login indicator
            // Only the exact on-state pair turns the indicator off; any other pair, including an
            // inconsistent one, turns it on.
            if (mAutoLoginOn.getVisibility() == View.VISIBLE && mAutoLoginOff.getVisibility() == View.GONE) {
                mAutoLoginOn.setVisibility(View.GONE);
                mAutoLoginOff.setVisibility(View.VISIBLE);
            } else {
                mAutoLoginOn.setVisibility(View.VISIBLE);
                mAutoLoginOff.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Common.SaveExceptionToLog(this, e, LOG_TAG);
            AlertDialog alertDialog = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e
                    .getMessage());
            alertDialog.show();
        }
    }

    public void login(View v) {
        // Both values are trimmed, so leading or trailing spaces in the password are dropped as
        // well.
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        loginToDashboard(username, password);
    }

    private void loginToDashboard(String username, String password) {
        // Only the username is lowercased; Locale.US keeps the result independent of the device
        // language, so "JSmith" becomes "jsmith". The password keeps its case.
        final String user = username.toLowerCase(Locale.US);

        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle(getResources().getString(android.R.string.dialog_alert_title));
        mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        try {
            String message = "";
            boolean err = false;

            SecurePreferences prefs = new SecurePreferences(this);
            SecurePreferences.Editor editor;

            // if auto login is set to on, save it, otherwise update it to off
            if (mAutoLoginOn.getVisibility() == View.VISIBLE && mAutoLoginOff.getVisibility() == View.GONE) {
                editor = prefs.edit();
                editor.putBoolean("AutoLogin", true);
                editor.commit();
            } else if (mAutoLoginOn.getVisibility() == View.GONE && mAutoLoginOff.getVisibility() == View.VISIBLE) {
                editor = prefs.edit();
                editor.putBoolean("AutoLogin", false);
                editor.commit();
            }

            mServer = prefs.getString("Server", "");
            mWebshare = prefs.getString("Webshare", "");
            mDbserver = prefs.getString("DBServer", "");
            mDatabase = prefs.getString("DBName", "");
            mPlatform = prefs.getString("Platform", "");
            mStorage = prefs.getString("Storage", "");
            mDaysOld = prefs.getInt("DaysOld", -1);

            mAlias = prefs.getString("ServerAlias", "");

            if (mServer.equals("")) {
                err = true;
                message = message + "\n" + getResources().getString(R.string.missing_server);
            }

            if (mWebshare.equals("")) {
                err = true;
                message = message + "\n" + getResources().getString(R.string.missing_webshare);
            }

            // With a visible password field, a database server and name are required. With a
            // hidden one (token login), they are required only when no server alias is set.
            if (mPassword.getVisibility() == View.VISIBLE) {
                if (mDbserver.equals("")) {
                    err = true;
                    message = message + "\n" + getResources().getString(R.string.missing_dbserver);
                }

                if (mDatabase.equals("")) {
                    err = true;
                    message = message + "\n" + getResources().getString(R.string.missing_dbname);
                }
            } else {
                if (mAlias.equals("")) {
                    if(mDbserver.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_dbserver);
                    }

                    if(mDatabase.equals("")) {
                        err = true;
                        message = message + "\n" + getResources().getString(R.string.missing_dbname);
                    }
                }
            }

            if (mPlatform.equals("")) {
                err = true;
                message = message + "\n" + getResources().getString(R.string.missing_platform);
            }

            if (mStorage.equals("")) {
                err = true;
                message = message + "\n" + getResources().getString(R.string.missing_storage);
            }

            if (mDaysOld == -1) {
                err = true;
                message = message + "\n" + getResources().getString(R.string.missing_daysOld);
            }

            // All missing items are collected first, as in the cloud handler, so one alert lists
            // them together.
            if (err)
                throw new Exception(getResources().getString(R.string.incomplete) + message);

            if (mStorage.equals("SD Card") && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new Exception(getResources().getString(R.string.not_mounted));

            // Clearing the cloud access keys and flag means a later cloud login finds no
            // AccessToken and fetches a new authorization URL.
            editor = prefs.edit();

            editor.putBoolean("UseEvremexCloud", false);

            editor.removeEncrypted("AccessAlias");
            editor.removeEncrypted("AccessDomain");
            editor.removeEncrypted("AccessToken");
            editor.removeEncrypted("AccessDBName");

            editor.commit();

            // The request uses the lowercased username, and that same value is what LoginTask
            // saves on success.
            new LoginTask(user, password).execute();
        } catch (Exception e) {
            Common.SaveExceptionToLog(this, e, LOG_TAG);
            mAlertDialog.setMessage(e.getMessage());
            mAlertDialog.show();

            ResetLogin();
        }
    }

    /**
     * Only the stored AutoLogin flag is cleared; the indicator images keep their current state.
     */
    private void ResetLogin() {
        SecurePreferences prefs = new SecurePreferences(this);
        SecurePreferences.Editor editor = prefs.edit();
        editor.putBoolean("AutoLogin", false);
        editor.commit();
    }

    /**
     * Fetches the cloud authorization URL for the stored AuthenticationURL and, on success, opens
     * EvremexCloudActivity with it.
     */
    private class getYAuthUrlTask extends AsyncTask<String, String, String> {
        private String _url;

        @Override
        protected String doInBackground(String... strings) {
            String errMsg = null;

            try {
                SecurePreferences prefs = new SecurePreferences(LoginActivity.this);
                String authUrl = prefs.getString("AuthenticationURL", "");

                yAuthUrlWS loginWS = new yAuthUrlWS(LoginActivity.this, authUrl);

                loginWS.sendWebServiceQuery();

                // _url is set only on an Ok code; otherwise the service's error message becomes
                // the result.
                if (loginWS.getErrorCode() != Common.ResponseErrorCodeEnum.Ok) {
                    errMsg = loginWS.getErrorMessage();
                } else {
                    _url = loginWS.getUrl();
                }
            } catch (Exception e) {
                // Failures here are not written to the exception log; the message only reaches the
                // toast.
                errMsg = e.getMessage();
            }

            return errMsg;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            // An empty error result means _url is set, so it is passed on as the AuthURL extra;
            // any error is shown as a long toast instead of an alert.
            if (Common.isEmpty(errMsg)) {
                Intent intent = new Intent(LoginActivity.this, EvremexCloudActivity.class);
                intent.putExtra("AuthURL", _url);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
