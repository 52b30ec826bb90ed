package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Provisioning from a link, configuring by hand and by QR code; the configuration screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest
{
	private StubServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestSupport.setUp();
		freshDevice();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * A device creates the app's provider at process start (Robolectric only on first use);
	 * SecurePreferences keeps its file across tests in one JVM: start each test without settings.
	 */
	static SecurePreferences freshDevice()
	{
		RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(ManagerUris.AUTHORITY).close();
		SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
		prefs.edit().clear().commit();
		return prefs;
	}

	/** The link a provisioning page hands the device. */
	String link(String extra)
	{
		return "evremexmaintenance://setup?Server=" + Uri.encode(server.baseUrl()) + "&Webshare=" + StubServer.WEBSHARE
			+ "&DBServer=db&DBName=MAINT&Platform=Oracle&DaysOld=45" + extra;
	}

	static View byText(View v, String text)
	{
		if(v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if(found != null)
					return found;
			}
		return null;
	}

	static Dialog configDialog(Activity a)
	{
		TestSupport.drain();
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("configuration");
		assertNotNull("configuration screen not shown", f);
		return f.getDialog();
	}

	static Dialog openSettings(LoginActivity login)
	{
		byText(login.getWindow().getDecorView(), "Settings").performClick();
		return configDialog(login);
	}

	static String text(Dialog d, int id)
	{
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void set(Dialog d, int id, String value)
	{
		((EditText) d.findViewById(id)).setText(value);
	}

	static void select(Dialog d, int id, String item)
	{
		Spinner s = (Spinner) d.findViewById(id);
		for(int i = 0; i < s.getCount(); i++)
			if(item.equals(s.getItemAtPosition(i).toString()))
				s.setSelection(i);
	}

	static String save(Dialog d)
	{
		ShadowAlertDialog.reset();
		d.findViewById(R.id.btnSave).performClick();
		TestSupport.drain();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void linkProvisionsTheAppAndLogsIn() throws Exception
	{
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link("&ServerAlias=alias1&CredentialName=cred1")));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		Dialog d = configDialog(login);
		assertEquals(server.baseUrl(), text(d, R.id.etServer));
		assertEquals("MAINT", text(d, R.id.etDBName));
		assertEquals("Oracle", ((Spinner) d.findViewById(R.id.spinPlatform)).getSelectedItem().toString());
		assertEquals("cred1", text(d, R.id.etAlias));
		assertEquals(null, save(d));

		SecurePreferences prefs = new SecurePreferences(login);
		assertEquals(server.wsUrl(), prefs.getString("WSURL", ""));
		assertEquals("cred1", prefs.getString("ServerAlias", ""));
		assertEquals(45, prefs.getInt("DaysOld", 0));
		assertEquals("Oracle", prefs.getString("Platform", ""));

		login.findViewById(R.id.btnVoyagerSecurity).performClick();
		((EditText) login.findViewById(R.id.etUsername)).setText(TestSupport.USER);
		((EditText) login.findViewById(R.id.etPassword)).setText(TestSupport.PASSWORD);
		byText(login.getWindow().getDecorView(), "Log In").performClick();
		TestSupport.drain();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void configurationSavedByHand() throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog d = openSettings(login);
		assertEquals("", text(d, R.id.etServer));
		assertFalse(text(d, R.id.tvVersion).isEmpty());
		assertEquals(login.getString(R.string.fill_all), save(d));

		set(d, R.id.etServer, server.baseUrl());
		set(d, R.id.etWebshare, StubServer.WEBSHARE);
		set(d, R.id.etDBServer, "db");
		set(d, R.id.etDBName, "MAINT");
		select(d, R.id.spinStorage, "Phone Memory");
		set(d, R.id.etDaysOld, "30");
		assertEquals(null, save(d));
		assertEquals(login.getString(R.string.config_saved), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());

		SecurePreferences prefs = new SecurePreferences(login);
		assertEquals(server.wsUrl(), prefs.getString("WSURL", ""));
		assertEquals("db", prefs.getString("DBServer", ""));
		assertEquals("SQL Server", prefs.getString("Platform", ""));
		assertEquals("Phone Memory", prefs.getString("Storage", ""));
		assertEquals(30, prefs.getInt("DaysOld", 0));

		// Opened again, the screen shows what was saved.
		d = openSettings(login);
		assertEquals(StubServer.WEBSHARE, text(d, R.id.etWebshare));
		assertEquals("30", text(d, R.id.etDaysOld));
	}

	@Test
	public void configurationFilledFromScannedQrCode() throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog d = openSettings(login);
		d.findViewById(R.id.btnQRCode).performClick();
		Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("com.google.zxing.client.android", scan.getPackage());

		shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link("&ServerAlias=qr1")));
		assertEquals(server.baseUrl(), text(d, R.id.etServer));
		assertEquals("qr1", text(d, R.id.etAlias));
		assertEquals("45", text(d, R.id.etDaysOld));
		assertEquals(null, save(d));

		SecurePreferences prefs = new SecurePreferences(login);
		assertEquals(server.wsUrl(), prefs.getString("WSURL", ""));
		assertEquals("qr1", prefs.getString("ServerAlias", ""));
		assertEquals("Oracle", prefs.getString("Platform", ""));

		// A platform that names no entry leaves the one chosen.
		d = openSettings(login);
		d.findViewById(R.id.btnQRCode).performClick();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().putExtra("SCAN_RESULT", link("&ServerAlias=qr2").replace("Oracle", "oracle")));
		assertEquals(null, save(d));
		assertEquals("qr2", prefs.getString("ServerAlias", ""));
		assertEquals("Oracle", prefs.getString("Platform", ""));
	}

	@Test
	public void configurationChecks() throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog d = openSettings(login);
		set(d, R.id.etServer, "maint.example.com");
		set(d, R.id.etWebshare, "ws");
		set(d, R.id.etDaysOld, "30");
		select(d, R.id.spinStorage, "Phone Memory");
		SecurePreferences prefs = new SecurePreferences(login);

		// An authentication URL needs the alias, but not the DB fields.
		set(d, R.id.etAuthenticationURL, "demo");
		assertEquals(login.getString(R.string.authurl_missing_credentialname), save(d));
		set(d, R.id.etAlias, "cloud1");
		assertEquals(null, save(d));
		assertEquals("https://maint.example.com/ws/pages/WOMobileManagerWebService.aspx", prefs.getString("WSURL", ""));
		assertEquals("demo", prefs.getString("AuthenticationURL", ""));
		// A server given with the secure scheme gets no second one.
		d = openSettings(login);
		set(d, R.id.etServer, "https://maint.example.com");
		assertEquals(null, save(d));
		assertEquals("https://maint.example.com/ws/pages/WOMobileManagerWebService.aspx", prefs.getString("WSURL", ""));

		// Without one, every field is required.
		d = openSettings(login);
		set(d, R.id.etAuthenticationURL, "");
		assertEquals(login.getString(R.string.fill_all), save(d));

		// Days old must be 1..365.
		set(d, R.id.etDBServer, "db");
		set(d, R.id.etDBName, "MAINT");
		set(d, R.id.etDaysOld, "366");
		assertEquals(login.getString(R.string.days_old_limit), save(d));
		set(d, R.id.etDaysOld, "0");
		assertEquals(login.getString(R.string.days_old_limit), save(d));

		// SD card refused when not mounted; the screen moves to phone memory and the next save works.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		set(d, R.id.etDaysOld, "365");
		select(d, R.id.spinStorage, "SD Card");
		assertEquals(login.getString(R.string.not_mounted), save(d));
		assertEquals("Phone Memory", ((Spinner) d.findViewById(R.id.spinStorage)).getSelectedItem().toString());
		assertEquals(30, prefs.getInt("DaysOld", 0));
		assertEquals(null, save(d));
		assertEquals(365, prefs.getInt("DaysOld", 0));

		// A provisioned token lets the alias stand in for the DB fields.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(link("&AuthenticationToken=tok1&ServerAlias=alias1").replace("DBServer=db", "DBServer=")));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		d = configDialog(login);
		set(d, R.id.etAlias, "");
		assertEquals(login.getString(R.string.fill_all), save(d));
		set(d, R.id.etAlias, "alias1");
		assertEquals(null, save(d));
		assertEquals("tok1", prefs.getDecryptedString("AuthenticationToken", ""));
		assertEquals("", prefs.getString("DBServer", "x"));
	}

	@Test
	public void leavingTheSplashScreenOpensNothing() throws Exception
	{
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
