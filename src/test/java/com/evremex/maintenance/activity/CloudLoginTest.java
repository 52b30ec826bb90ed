package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging in through the cloud sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest
{
	private StubServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestSupport.setUp();
		ProvisioningTest.freshDevice();
	}

	/** The interval stored here would start the next test's sync timer. */
	@After
	public void tearDown()
	{
		ProvisioningTest.freshDevice();
	}

	@Test
	public void logInThroughCloudSignIn() throws Exception
	{
		assertTrue("https://" + StubServer.AUTH_HOST + " is not served (port 443 taken?)", StubServer.authAvailable());
		TestSupport.configure();
		SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("ServerAlias", "cloud1").putString("AuthenticationURL", "demo").commit();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnEvremexCloud).performClick();
		TestSupport.drain();
		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(EvremexCloudActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.baseUrl(), web.getStringExtra("AuthURL"));

		EvremexCloudActivity cloud = Robolectric.buildActivity(EvremexCloudActivity.class, web).setup().get();
		WebView view = (WebView) cloud.findViewById(R.id.wvEvremexCloud);
		String page = shadowOf(view).getLastLoadedUrl();
		assertTrue(page, page.startsWith(server.baseUrl() + "/yAuth2/identity/connect/authorize?") && page.contains("client_id=demo_yardimaintmgr"));

		String redirect = server.signInRedirect("demo", TestSupport.USER, TestSupport.PASSWORD) + "&state=" + Uri.parse(page).getQueryParameter("state");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
		TestSupport.drain();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cloud.isFinishing());
		assertTrue(prefs.getBoolean("UseEvremexCloud", false));
		assertEquals(TestSupport.USER, prefs.getDecryptedString("EncryptedUsername", ""));
		assertEquals("MAINT", prefs.getDecryptedString("AccessDBName", ""));
		assertEquals("cloud1", prefs.getDecryptedString("AccessAlias", ""));

		// With the access token kept, the next cloud login goes straight to the server.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnEvremexCloud).performClick();
		TestSupport.drain();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** The cloud sign-in screen, as the login screen opens it. */
	private static EvremexCloudActivity openSignIn()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnEvremexCloud).performClick();
		TestSupport.drain();
		return Robolectric.buildActivity(EvremexCloudActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void tokensForAnotherSignInAreNotKept() throws Exception
	{
		TestSupport.configure();
		SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("ServerAlias", "cloud1").putString("AuthenticationURL", "demo").commit();
		EvremexCloudActivity cloud = openSignIn();
		WebView view = (WebView) cloud.findViewById(R.id.wvEvremexCloud);

		// The redirect answers a sign-in that this screen did not start.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.signInRedirect("demo", TestSupport.USER, TestSupport.PASSWORD) + "&state=other"));
		TestSupport.drain();
		assertEquals("", prefs.getDecryptedString("AccessToken", ""));
		assertEquals(null, shadowOf(cloud).getNextStartedActivity());
	}

	@Test
	public void anOfflineCloudSignInKeepsTheAutoSyncInterval() throws Exception
	{
		TestSupport.configure();
		SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("ServerAlias", "cloud1").putString("AuthenticationURL", "demo").putLong("AutoSyncInterval", 15).commit();
		EvremexCloudActivity cloud = openSignIn();
		WebView view = (WebView) cloud.findViewById(R.id.wvEvremexCloud);

		// The connection drops while the user signs in.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String state = Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter("state");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.signInRedirect("demo", TestSupport.USER, TestSupport.PASSWORD) + "&state=" + state));
		TestSupport.drain();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(cloud).getNextStartedActivity().getComponent().getClassName());
		assertEquals(15, prefs.getLong("AutoSyncInterval", 0));
	}
}
