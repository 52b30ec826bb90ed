package com.evremex.maintenance.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.evremex.maintenance.R;
import com.evremex.maintenance.utilities.Common;

public class SplashActivity extends Activity {
	private LinearLayout mSplash; //Hold the splash screen image	
	private static final long SPLASHTIME = 1500; //1.5s Splash Screen Duration	
	private Handler splashHandler; //Handler for the splash screen
	private static final int STOPSPLASH = 0; //Identify finish splash message	
	private static final String LOG_TAG = "com.evremex.maintenance.activity.SplashActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.splash_screen);	

		//Handle splash pictures so they fit the current orientation
		mSplash = (LinearLayout) findViewById(R.id.splashScreen);
		applyUIConfigChange(getResources().getConfiguration());

		/** Transition to login activity after SPLASHTIME milliseconds */
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message received from the timer from the splash screen
				switch (msg.what) {
					// End of splash screen, move to the next activity
					case STOPSPLASH:
	                    // Start next activity to close it now and go to the next screen
						callMain();
	                    break;
				}
				super.handleMessage(msg);
			}
		};
		if(savedInstanceState == null) {
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Leaving the splash screen (back) drops the pending move to the login screen.
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    applyUIConfigChange(newConfig);
	}
	
	private void applyUIConfigChange(Configuration newConfig) {
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Common.CompatSetBackground(SplashActivity.this, mSplash, R.drawable.splash_screen_landscape);
			
		} else {
			Common.CompatSetBackground(SplashActivity.this, mSplash, R.drawable.splash_screen_portrait);			
		}
	}	
	
	private void callMain() {
		// Determine where we want to go next
		Intent main = new Intent(this, LoginActivity.class);
		
		// Check the intent, if it contains values for setting up the database and selecting the database
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if(Intent.ACTION_VIEW.equals(action)) {
			String server = intent.getData().getQueryParameter("Server");
			String webshare = intent.getData().getQueryParameter("Webshare");
			String dbserver = intent.getData().getQueryParameter("DBServer");
			String dbname = intent.getData().getQueryParameter("DBName");
			String platform = intent.getData().getQueryParameter("Platform");
			String daysold = intent.getData().getQueryParameter("DaysOld");
			String serverAlias = intent.getData().getQueryParameter("ServerAlias");
			String credentialName = intent.getData().getQueryParameter("CredentialName");
			String authenticationToken = intent.getData().getQueryParameter("AuthenticationToken");
			String authenticationURL = intent.getData().getQueryParameter("AuthenticationURL");
	    	
			main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			main.putExtra("FromURI", true);
			main.putExtra("Server", server);
			main.putExtra("Webshare", webshare);
			main.putExtra("DBServer", dbserver);
			main.putExtra("DBName", dbname);
			main.putExtra("Platform", platform);
			main.putExtra("DaysOld", daysold);
			main.putExtra("ServerAlias", serverAlias);
			main.putExtra("CredentialName", credentialName);
			main.putExtra("AuthenticationToken", authenticationToken);
			main.putExtra("AuthenticationURL", authenticationURL);
		}
		
		startActivity(main);
		finish();	
	}
}
