package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Logging in with a password, with a provisioned SSO token, remembered credentials; the login's error branches. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private StubServer server;
	private SecurePreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		server = TestSupport.setUp();
		prefs = ProvisioningTest.freshDevice();
	}

	/** An interval stored here would start the next test's sync timer. */
	@After
	public void tearDown()
	{
		ProvisioningTest.freshDevice();
	}

	/** Types into the login form and presses Log In; returns the alert's message, or null when none showed. */
	static String logIn(LoginActivity login, String user, String password)
	{
		if(user != null)
			((EditText) login.findViewById(R.id.etUsername)).setText(user);
		if(password != null)
			((EditText) login.findViewById(R.id.etPassword)).setText(password);
		ShadowAlertDialog.reset();
		ProvisioningTest.byText(login.getWindow().getDecorView(), "Log In").performClick();
		TestSupport.drain();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		return shown == null || shown instanceof ProgressDialog ? null : shadowOf(shown).getMessage().toString();
	}

	static LoginActivity userNameForm()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnVoyagerSecurity).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.llLoginTypeContainer).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.llVoyagerLoginContainer).getVisibility());
		return login;
	}

	static void assertOpened(LoginActivity login, Class<?> next)
	{
		Intent i = shadowOf(login).getNextStartedActivity();
		assertEquals(next == null ? null : next.getName(), i == null ? null : i.getComponent().getClassName());
	}

	@Test
	public void logInWithUserNameAndPassword() throws Exception
	{
		TestSupport.configure();
		LoginActivity login = userNameForm();
		assertEquals(login.getString(R.string.invalid_login), logIn(login, "Tech", "wrong"));
		assertOpened(login, null);
		assertFalse(prefs.getBoolean("AutoLogin", true));

		assertNull(logIn(login, " Tech ", TestSupport.PASSWORD));
		assertOpened(login, MainMenuActivity.class);
		assertEquals("tech", prefs.getDecryptedString("EncryptedUsername", ""));
		assertEquals(TestSupport.PASSWORD, prefs.getDecryptedString("EncryptedPassword", ""));
		assertEquals(server.query("/Seed/@WebServiceVersion"), prefs.getString("WebserviceVersion", ""));
		assertTrue(prefs.getBoolean("Base64Updates", false));
		// The user's own database is the one the app now works in.
		RuntimeEnvironment.getApplication().getContentResolver().query(ManagerUris.CONTENT_SETUP_URI, null, null, null, null).close();
		assertTrue(Arrays.asList(RuntimeEnvironment.getApplication().databaseList()).contains("MAINT_tech.db"));
	}

	@Test
	public void logInWithProvisionedSsoToken() throws Exception
	{
		String redirect = server.signInRedirect("demo", TestSupport.USER, TestSupport.PASSWORD);
		String token = redirect.replaceAll(".*access_token=([^&]*).*", "$1");
		TestSupport.configure();
		prefs.edit().putEncryptedString("AuthenticationToken", token).commit();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.llVoyagerLoginContainer).getVisibility());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.etPassword).getVisibility());
		assertNull(logIn(login, TestSupport.USER, null));
		assertOpened(login, MainMenuActivity.class);
		assertEquals(token, prefs.getDecryptedString("EncryptedPassword", ""));
	}

	@Test
	public void rememberedCredentialsFillTheForm() throws Exception
	{
		TestSupport.configure();
		LoginActivity login = userNameForm();
		((View) login.findViewById(R.id.auto_login_check_on).getParent()).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.auto_login_check_on).getVisibility());
		assertNull(logIn(login, TestSupport.USER, TestSupport.PASSWORD));
		assertTrue(prefs.getBoolean("AutoLogin", false));

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(TestSupport.USER, ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
		assertEquals(TestSupport.PASSWORD, ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.auto_login_check_off).getVisibility());
		login.findViewById(R.id.btnVoyagerSecurity).performClick();
		assertNull(logIn(login, null, null));
		assertOpened(login, MainMenuActivity.class);

		// Switched off, the next start leaves the form empty.
		((View) login.findViewById(R.id.auto_login_check_on).getParent()).performClick();
		assertNull(logIn(login, null, null));
		assertFalse(prefs.getBoolean("AutoLogin", true));
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.auto_login_check_off).getVisibility());
	}

	@Test
	public void loginErrorBranches() throws Exception
	{
		// Incomplete configuration: named fields, nothing sent.
		LoginActivity login = userNameForm();
		String msg = logIn(login, TestSupport.USER, TestSupport.PASSWORD);
		assertTrue(msg, msg.startsWith(login.getString(R.string.incomplete)) && msg.contains(login.getString(R.string.missing_server)));
		assertOpened(login, null);

		// Server unreachable: its error is shown.
		TestSupport.configure();
		prefs.edit().putString("WSURL", "http://127.0.0.1:1/none").commit();
		assertNotEquals(null, logIn(login, TestSupport.USER, TestSupport.PASSWORD));
		assertOpened(login, null);

		// Offline: the stored session is used and the password is not checked.
		prefs.edit().putString("WebserviceVersion", "5.0.0").commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(logIn(login, TestSupport.USER, "anything"));
		assertOpened(login, MainMenuActivity.class);
		assertEquals("5.0.0", prefs.getString("WebserviceVersion", ""));
	}

	@Test
	public void anOfflineLoginKeepsTheAutoSyncInterval() throws Exception
	{
		TestSupport.configure();
		prefs.edit().putLong("AutoSyncInterval", 15).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity login = userNameForm();
		assertNull(logIn(login, TestSupport.USER, TestSupport.PASSWORD));
		assertOpened(login, MainMenuActivity.class);
		assertEquals(15, prefs.getLong("AutoSyncInterval", 0));
	}

	@Test
	public void olderPlainTextCredentialsAreMovedIntoEncryptedOnes() throws Exception
	{
		prefs.edit().putString("Username", "old").putString("Password", "oldpw").putBoolean("AutoLogin", true).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("old", ((EditText) login.findViewById(R.id.etUsername)).getText().toString());
		assertEquals("oldpw", prefs.getDecryptedString("EncryptedPassword", ""));
		assertFalse(prefs.contains("Username") || prefs.contains("Password"));
	}
}
