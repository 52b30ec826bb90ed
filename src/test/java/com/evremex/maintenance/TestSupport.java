package com.evremex.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.evremex.maintenance.activity.LoginActivity;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.service.ManagerService;
import com.evremex.maintenance.service.UpdateService;
import com.evremex.maintenance.utilities.SecurePreferences;
import com.evremex.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Joins the app to the stub server the way its users reach it: configuration, login, sync. */
public final class TestSupport
{
	public static final String USER = "tech";
	public static final String PASSWORD = "tech1";

	public static StubServer server;
	private static PausedExecutorService sBackground;
	private static Application sServedApp;

	private TestSupport() {}

	/**
	 * Starts the stub server from its seed (once per test, as each test has a new app), gives the device its id (SecurePreferences keys on it),
	 * runs AsyncTasks on demand and binds UpdateService as the system would.
	 */
	public static StubServer setUp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		if(sServedApp != app)
		{
			if(server != null)
				server.stop();
			server = StubServer.start();
			sServedApp = app;
		}
		sBackground = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(sBackground);
		if(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		UpdateService update = Robolectric.setupService(UpdateService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateService.class),
			new ComponentName(app, UpdateService.class), update.onBind(new Intent()));
		return server;
	}

	/** Runs queued background tasks and main-looper messages until both are empty. */
	public static void drain()
	{
		for(int i = 0; i < 50; i++)
		{
			int ran = sBackground.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			if(ran == 0 && sBackground.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	/** What the configuration screen saves for the stub server. */
	public static void configure()
	{
		SecurePreferences.Editor e = new SecurePreferences(RuntimeEnvironment.getApplication()).edit();
		e.putString("Server", server.baseUrl());
		e.putString("Webshare", StubServer.WEBSHARE);
		e.putString("WSURL", server.wsUrl());
		e.putString("DBServer", "db");
		e.putString("DBName", "MAINT");
		e.putString("Platform", "SQL Server");
		e.putString("Storage", "Phone Memory");
		e.putString("ServerAlias", "");
		e.putInt("DaysOld", 30);
		e.commit();
	}

	/** Logs in through LoginActivity and returns the main menu it opens. */
	public static MainMenuActivity login() throws Exception
	{
		configure();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.etUsername)).setText(USER);
		((TextView) login.findViewById(R.id.etPassword)).setText(PASSWORD);
		login.login(null);
		drain();
		Intent next = shadowOf(login).getNextStartedActivity();
		if(next == null)
			throw new AssertionError("login did not open the main menu");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		drain();
		return menu;
	}

	/** Runs the sync that MainMenuActivity starts, as the system runs an IntentService. */
	public static void sync() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ManagerService service = Robolectric.setupService(ManagerService.class);
		Method handle = ManagerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, new Intent(app, ManagerService.class));
		drain();
	}

	/** The visible texts of an activity's window, in layout order. */
	public static List<String> visibleTexts(View root)
	{
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	public static List<String> visibleTexts(Activity activity)
	{
		return visibleTexts(activity.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> texts)
	{
		if(v.getVisibility() != View.VISIBLE)
			return;
		if(v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if(v instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), texts);
	}
}
