package com.evremex.maintenance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.utilities.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging out, exiting, and the forced re-login when the server answers with a login error. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest
{
	private SecurePreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		prefs = ProvisioningTest.freshDevice();
	}

	private static void confirm(MainMenuActivity menu, int button)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.confirm_exit), shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		TestSupport.drain();
	}

	@Test
	public void logOutAndExit() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		prefs.edit().putEncryptedString("AccessToken", "t1").putBoolean("AutoLogin", true).commit();
		menu.findViewById(R.id.ibLogOut).performClick();
		confirm(menu, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());
		assertEquals(TestSupport.USER, prefs.getDecryptedString("EncryptedUsername", ""));

		// Back with auto-login on keeps the credentials; with it off they are blanked.
		menu.onBackPressed();
		confirm(menu, DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
		assertEquals(TestSupport.PASSWORD, prefs.getDecryptedString("EncryptedPassword", ""));
		prefs.edit().putBoolean("AutoLogin", false).commit();
		menu.onBackPressed();
		confirm(menu, DialogInterface.BUTTON_POSITIVE);
		assertEquals("", prefs.getDecryptedString("EncryptedUsername", "x") + prefs.getDecryptedString("EncryptedPassword", "x"));

		// Log out removes them and the access keys, and turns auto-login off.
		prefs.edit().putBoolean("AutoLogin", true).commit();
		menu.findViewById(R.id.ibLogOut).performClick();
		confirm(menu, DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.containsEncrypted("EncryptedUsername") || prefs.containsEncrypted("EncryptedPassword") || prefs.containsEncrypted("AccessToken"));
		assertFalse(prefs.getBoolean("AutoLogin", true));
	}

	@Test
	public void loginErrorDuringSessionReturnsToLogin() throws Exception
	{
		MainMenuActivity menu = TestSupport.login();
		// The password was changed on the server since this login.
		prefs.edit().putEncryptedString("EncryptedPassword", "changed").commit();
		while(shadowOf(menu).getNextStartedActivity() != null);
		menu.findViewById(R.id.btnGetSetUp).performClick();
		TestSupport.drain();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.invalid_login_msg), shadowOf(d).getMessage().toString());
		d.dismiss();
		TestSupport.drain();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("", prefs.getDecryptedString("EncryptedPassword", "x"));
	}
}
