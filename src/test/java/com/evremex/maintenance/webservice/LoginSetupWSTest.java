package com.evremex.maintenance.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's login and setup web services against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginSetupWSTest
{
	@Test
	public void loginThenSetupWrittenOnceUntilChanged() throws Exception
	{
		StubServer server = TestSupport.setUp();
		Application app = RuntimeEnvironment.getApplication();
		app.getContentResolver().acquireContentProviderClient(ManagerUris.AUTHORITY).close();
		TestSupport.configure();

		WorkOrderLoginWS bad = new WorkOrderLoginWS(app, TestSupport.USER, "wrong", "db", "MAINT", "SQL Server", "");
		bad.sendWebServiceQuery();
		assertEquals(Common.ResponseErrorCodeEnum.LoginError.index(), bad.getErrorCode());

		WorkOrderLoginWS login = new WorkOrderLoginWS(app, TestSupport.USER, TestSupport.PASSWORD, "db", "MAINT", "SQL Server", "");
		login.sendWebServiceQuery();
		assertEquals(Common.ResponseErrorCodeEnum.Ok.index(), login.getErrorCode());
		assertEquals(TestSupport.USER, login.getUserName());
		assertEquals(server.query("/Seed/@DBName"), login.getDatabaseName());
		assertEquals(server.query("/Seed/@WebServiceVersion"), login.getWebServiceVersion());
		assertEquals(server.query("/Seed/@AutoSyncInterval"), login.getAutoSyncInterval());
		assertTrue(login.checkIfServerUpdatesInBase64());

		SecurePreferences.Editor e = new SecurePreferences(app).edit();
		e.putEncryptedString("EncryptedUsername", TestSupport.USER);
		e.putEncryptedString("EncryptedPassword", TestSupport.PASSWORD).commit();
		WorkOrderSetupWS setup = new WorkOrderSetupWS(app);
		setup.sendWebServiceQuery();
		assertEquals(setup.getErrorMessage(), Common.ResponseErrorCodeEnum.Ok.index(), setup.getErrorCode());
		assertTrue(setup.getIsSetupUpdated());
		try(Cursor c = app.getContentResolver().query(ManagerUris.CONTENT_EMPLOYEE_URI, new String[] {"code"}, null, null, "code"))
		{
			assertEquals(Integer.parseInt(server.query("count(/Seed/Employee)")), c.getCount());
			c.moveToFirst();
			assertEquals(server.query("/Seed/Employee[@Code='MGR1']/@Code"), c.getString(0));
		}
		try(Cursor c = app.getContentResolver().query(ManagerUris.CONTENT_CATEGORY_URI, null, null, null, null))
		{
			assertEquals(Integer.parseInt(server.query("count(/Seed/Category)")), c.getCount());
		}

		// The stored md5sum goes back with the next request: unchanged setup is not written again.
		setup = new WorkOrderSetupWS(app);
		setup.sendWebServiceQuery();
		assertEquals(Common.ResponseErrorCodeEnum.Ok.index(), setup.getErrorCode());
		assertFalse(setup.getIsSetupUpdated());
	}
}
