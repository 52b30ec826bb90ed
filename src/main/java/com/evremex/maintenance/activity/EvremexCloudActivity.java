package com.evremex.maintenance.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.yAuth;
import com.evremex.maintenance.provider.ManagerContentProvider;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.maintenance.webservice.WorkOrderLoginWS;

public class EvremexCloudActivity extends Activity {
	private static final String LOG_TAG = "EvremexCloudActivity";
	private WebView mWebView;
	/**
	 * Assigned near the end of onCreate, after the client is installed; the client only reads it
	 * when a URL is intercepted, which follows the loadUrl call that comes after the assignment.
	 */
	private yAuth mAuth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.evremex_cloud);

		try {			
			mWebView = (WebView) this.findViewById(R.id.wvEvremexCloud);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new WebViewClient() {				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the WebView from loading the URL itself; false lets it
					// load normally.
					boolean ret = false;
					
					if(url != null && url.startsWith("yardimaintmgr://yardicloud")) {
						// Valid url, grab the token and continue
						Uri valueUri = Uri.parse(url);
						// Uri.getFragment returns the decoded text after '#', or null when the URL
						// has none.
						String hash = valueUri.getFragment();
						mAuth.parseUrlFragment(EvremexCloudActivity.this, hash);
						
						// Update the preferences to know we have selected a database in evremex cloud
						SecurePreferences preferences = new SecurePreferences(EvremexCloudActivity.this);
						SecurePreferences.Editor editor = preferences.edit();
						editor.putBoolean("UseEvremexCloud", true);
						// Copies the stored ServerAlias and AuthenticationURL values into the
						// encrypted AccessAlias and AccessDomain keys.
						editor.putEncryptedString("AccessAlias", preferences.getString("ServerAlias", ""));
						editor.putEncryptedString("AccessDomain", preferences.getString("AuthenticationURL", ""));
						// The values are committed before LoginTask is started below.
						editor.commit();
						
						// Now that we have the access tokens, kick off the login service
						new LoginTask().execute();
						
						// Return that we handled the url
						ret = true;
					}
					
					return(ret);
				}
				
				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			        // Use saved HTTP auth credentials, or prompt the user for them
					String[] up = view.getHttpAuthUsernamePassword(host, realm);					
					String username = "";
					String password = "";

					// Both fields need at least two entries, so a null or one-element result
					// leaves username and password empty.
					if(up != null && up.length > 1) { username = up[0]; }
					if(up != null && up.length > 1) { password = up[1]; }
					
					// useHttpAuthUsernamePassword is only asked when both saved values are
					// non-empty; it reports false when the stored credentials were already
					// rejected for this request, which sends the user to the dialog instead of
					// retrying them.
					if(Common.isEmpty(username) || Common.isEmpty(password) || !handler.useHttpAuthUsernamePassword()) {
						// We did not get any saved credentials, or the server rejected them, so sign in the user manually
						showHttpAuthenticationDialog(handler, host, realm);
						
					} else  {
						// Will proceed without prompting the user for credentials, so set them
						handler.proceed(username, password);
					}
				}
	        });
	        
			// Clear any previous session data.
	        CookieSyncManager.createInstance(EvremexCloudActivity.this);
	        CookieManager cookieManager = CookieManager.getInstance();
	        // removeAllCookies with a callback exists from API 21; older releases only have
	        // removeAllCookie.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	            cookieManager.removeAllCookies(null);
	        } else {
	            cookieManager.removeAllCookie();
	        }
	        // Empties the store that getHttpAuthUsernamePassword reads, so a saved pair is only
	        // found after the user enters one in the sign-in dialog on this screen.
	        WebViewDatabase.getInstance(EvremexCloudActivity.this).clearHttpAuthUsernamePassword();
	        WebViewDatabase.getInstance(EvremexCloudActivity.this).clearUsernamePassword();
	        WebViewDatabase.getInstance(EvremexCloudActivity.this).clearFormData();
	        
	        SecurePreferences preferences = new SecurePreferences(EvremexCloudActivity.this);
			String authURL = preferences.getString("AuthenticationURL", "");
	        // The AuthURL extra is null when the starting intent does not carry it.
	        mAuth = new yAuth(authURL, getIntent().getStringExtra("AuthURL"));
	        mWebView.loadUrl(mAuth.getYAuthUrl());
	        
		} catch(Exception ex) {
			// Any setup failure is reported by its message; the activity stays open.
			final AlertDialog msgBox = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			msgBox.show();
		}
	}
	
	/**
	 * Every way out of the dialog answers the handler: Sign in calls proceed, while the cancel
	 * button and cancelling the dialog both call cancel.
	 */
	private void showHttpAuthenticationDialog(final HttpAuthHandler handler, final String host, final String realm) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialogView = factory.inflate(R.layout.dialog_signin, null);
		    	
		AlertDialog.Builder dAlert = new AlertDialog.Builder(this);
		dAlert.setTitle(host);
		dAlert.setIcon(android.R.drawable.ic_dialog_alert);
		dAlert.setView(dialogView);
		dAlert.setPositiveButton(R.string.sign_in, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String username = ((EditText) dialogView.findViewById(R.id.etUsername)).getText().toString();
				String password = ((EditText) dialogView.findViewById(R.id.etPassword)).getText().toString();
				
				// Saving the pair lets a later challenge for the same host and realm proceed
				// without the dialog, unless the handler reports the pair as rejected.
				mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
				handler.proceed(username, password);
			}
		});
		dAlert.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				handler.cancel();
			}
		});
		dAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handler.cancel();
			}			
		});
		
		AlertDialog alert = dAlert.create();
		// Opens the soft keyboard together with the dialog.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.show();
	}
	
	/**
	 * doInBackground returns an error message; onPostExecute treats an empty text or one starting
	 * with "Offline" as success, and anything else, null included, as failure.
	 */
	private class LoginTask extends AsyncTask<String, String, String> {
		private final ProgressDialog _pd = new ProgressDialog(EvremexCloudActivity.this);
		/**
		 * Kept as a string and converted with Long.parseLong when saved; a value that does not
		 * parse throws, and the catch in onPostExecute shows it.
		 */
		private String _autoSyncInterval = "0";
		private boolean _base64Updates = false;
		private String _wsVersion;
		private String mUserName = "";
		private String mDatabaseName = "";
		
		protected void onPreExecute() {
			_pd.setMessage(getResources().getString(R.string.logging_in));
			_pd.setCancelable(false);
			_pd.show();
		}
		
		protected String doInBackground(String... params) {
			String ret = null;
			
			// yAuth has set the preference - AccessAlias - so use the login service to add the new access credentials to the
			// 	database and start the maintenance app, just like regular sign in
			
			try {
				// Check internet connection
				boolean isConnected = ((Global)EvremexCloudActivity.this.getApplication()).isConnectedToInternet();
				
				// When offline, the values saved by the last successful login are reused, and the
				// "Offline" result still leads to the main menu.
				if(isConnected) {
					// Call the login web service
					WorkOrderLoginWS ws = new WorkOrderLoginWS(EvremexCloudActivity.this);
					ws.sendWebServiceQuery();

					// An empty message from the service means the login succeeded.
					ret = ws.getErrorMessage();
					
					_autoSyncInterval = ws.getAutoSyncInterval();
					_base64Updates = ws.checkIfServerUpdatesInBase64();
					_wsVersion = ws.getWebServiceVersion();					
					mUserName = ws.getUserName();
					mDatabaseName = ws.getDatabaseName();
					
				} else {
					ret = "Offline";
					
					// Grab the previously saved login values for future use
					SecurePreferences preferences = new SecurePreferences(EvremexCloudActivity.this);
					_wsVersion = preferences.getString("WebserviceVersion", "");
					_base64Updates = preferences.getBoolean("Base64Updates", false);
					// Stored as a long, turned into a string here and parsed back when saved
					// again.
					_autoSyncInterval = String.valueOf(preferences.getLong("AutoSyncInterval", 0));
					mUserName = preferences.getDecryptedString("EncryptedUsername", "");
					mDatabaseName = preferences.getDecryptedString("AccessDBName", "");
				}
				
			} catch(Exception ex) {	
				Common.SaveExceptionToLog(EvremexCloudActivity.this, ex, LOG_TAG);
				ret = ex.getMessage();
			}
			
			if(_pd.isShowing()) {
				_pd.dismiss();
			}
			
			return(ret);
		}
		
		protected void onPostExecute(String result) {
			try {				
				// A null result becomes the "unknown" text, which is neither empty nor "Offline",
				// so it ends in the error branch.
				if(result == null) {
					result = getResources().getString(R.string.unknown);
				}
				
				if(!result.trim().equals("") && !result.trim().startsWith("Offline")) {
					// Only a message equal to the localized invalid-login text gets the special
					// dialog; any other error is thrown to the catch below.
					if(result.equals(getString(R.string.invalid_login)))	{
						final AlertDialog msgBox = Common.getSimpleAlertDialog(EvremexCloudActivity.this, getResources().getString(R.string.invalid_login), getResources().getString(R.string.invalid_login_msg));
						msgBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {				
								SecurePreferences preferences = new SecurePreferences(EvremexCloudActivity.this);
								boolean autoLogin = preferences.getBoolean("AutoLogin", false);
								
								// Stored credentials are wiped unless AutoLogin is set.
								if(!autoLogin) {
									SecurePreferences.Editor editor = preferences.edit();
									editor.putEncryptedString("EncryptedUsername", "");
									editor.putEncryptedString("EncryptedPassword", "");
									editor.commit();
								}
								
								// Starts this activity again with CLEAR_TOP, which leads back to
								// the web sign-in.
								Intent v = new Intent(EvremexCloudActivity.this, EvremexCloudActivity.class);
								v.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								EvremexCloudActivity.this.startActivity(v);
							}
						});
						msgBox.show();
						
					} else {
						// Thrown so the catch below logs it and shows its message.
						throw new Exception(result);
					}
					
				} else {
					// Login was successful - go to the main menu
					Intent intent = new Intent(EvremexCloudActivity.this, MainMenuActivity.class);
					
					// Save login values to preferences
					SecurePreferences preferences = new SecurePreferences(EvremexCloudActivity.this);
					SecurePreferences.Editor editor = preferences.edit();
					
					editor.putEncryptedString("EncryptedUsername", mUserName);
					// Only the username is kept; the saved password is blanked.
					editor.putEncryptedString("EncryptedPassword", "");
					editor.putLong("AutoSyncInterval", Long.parseLong(_autoSyncInterval));
					editor.putBoolean("Base64Updates", _base64Updates);
					editor.putString("WebserviceVersion", _wsVersion);
					editor.putEncryptedString("AccessDBName", mDatabaseName);
					editor.commit();
					
					Global.startedApp = true;
					
					// Open the user database
					ManagerContentProvider.openUserDatabase(EvremexCloudActivity.this);
					
					// Load the intent for starting the next activity
					EvremexCloudActivity.this.startActivity(intent);
					EvremexCloudActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					// Finishing keeps Back on the main menu from returning to the sign-in page.
					EvremexCloudActivity.this.finish();					
				}
				
			} catch (Exception ex) {
				Common.SaveExceptionToLog(EvremexCloudActivity.this, ex, LOG_TAG);
				
				final AlertDialog msgBox = Common.getSimpleAlertDialog(EvremexCloudActivity.this, getResources().getString(R.string.error), ex.getMessage());
				msgBox.show();
			}				
		}
	}	
}
