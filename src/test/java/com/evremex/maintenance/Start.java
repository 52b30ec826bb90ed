package com.evremex.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evremex.maintenance.activity.LoginActivity;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app as its users reach it, against the stub server on loopback.
 * SplashActivity opens with a provisioning link, LoginActivity shows the configuration screen
 * filled from it, the configuration is saved, user "tech" logs in to the main menu and retrieves
 * the setup, then syncs the work orders onto the dashboard.
 * Each screen is saved as a PNG under target/screens/ and its visible texts are printed.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	private int mScreen;

	@Test
	public void start() throws Exception
	{
		TestSupport.setUp();
		Uri link = Uri.parse("evremexmaintenance://setup").buildUpon()
			.appendQueryParameter("Server", TestSupport.server.baseUrl())
			.appendQueryParameter("Webshare", "maintenance")
			.appendQueryParameter("DBServer", "db")
			.appendQueryParameter("DBName", "MAINT")
			.appendQueryParameter("Platform", "SQL Server")
			.appendQueryParameter("DaysOld", "30").build();
		System.out.println("Link: " + link);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		show("splash", splash.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		TestSupport.drain();
		show("login", login.getWindow().getDecorView());
		Dialog configuration = ShadowDialog.getLatestDialog();
		show("configuration", configuration.getWindow().getDecorView());
		android.widget.Spinner storage = configuration.findViewById(R.id.spinStorage);
		storage.setSelection(1);
		configuration.findViewById(R.id.btnSave).performClick();
		TestSupport.drain();

		login.findViewById(R.id.btnVoyagerSecurity).performClick();
		((TextView) login.findViewById(R.id.etUsername)).setText(TestSupport.USER);
		((TextView) login.findViewById(R.id.etPassword)).setText(TestSupport.PASSWORD);
		show("login-filled", login.getWindow().getDecorView());
		login.login(null);
		TestSupport.drain();
		Intent next = shadowOf(login).getNextStartedActivity();
		if(next == null)
		{
			show("login-refused", ShadowDialog.getLatestDialog().getWindow().getDecorView());
			return;
		}
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		TestSupport.drain();
		show("main-menu", menu.getWindow().getDecorView());
		menu.findViewById(R.id.listController).performClick();
		TestSupport.drain();
		menu.findViewById(R.id.btnGetSetUp).performClick();
		TestSupport.drain();
		show("main-menu-setup", menu.getWindow().getDecorView());
		TestSupport.sync();
		menu.findViewById(R.id.listController).performClick();
		TestSupport.drain();
		show("dashboard-synced", menu.getWindow().getDecorView());
	}

	private void show(String name, View view) throws Exception
	{
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s.png", ++mScreen, name));
		try(FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + file + ": " + TestSupport.visibleTexts(view));
	}
}
