package com.evremex.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evremex.maintenance.activity.InventoryActivity;
import com.evremex.maintenance.activity.LoginActivity;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** Every layout inflates with its custom views and resources; the start, login and inventory screens open. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	@Test
	public void everyLayoutInflates() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		for(Field f : R.layout.class.getFields())
			assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(activity), false));
	}

	@Test
	public void startLoginAndInventoryScreensOpen() throws Exception
	{
		TestSupport.configure();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.etUsername));

		MainMenuActivity menu = TestSupport.login();
		TestSupport.sync();
		menu.findViewById(R.id.btnInventory).performClick();
		InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		TestSupport.drain();
		assertNotNull(inventory.getFragmentManager().findFragmentById(R.id.fragment_list).getView());
	}
}
