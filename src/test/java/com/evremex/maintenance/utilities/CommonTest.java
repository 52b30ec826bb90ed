package com.evremex.maintenance.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.text.InputFilter;
import android.widget.EditText;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.MainMenuActivity;
import com.evremex.maintenance.dataclasses.ExceptionLog;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.calendar.CalendarEvent;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common.DashboardGroupByEnum;
import com.evremex.maintenance.utilities.Common.SortByEnum;
import com.evremex.maintenance.utilities.Common.SortByOrder;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The rules of Common that the jobs rest on: formats, sort and group-by, alerts and the exception log, calendar saves. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
	private final Locale mLocale = Locale.getDefault();
	private Context mContext;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		Locale.setDefault(mLocale);
	}

	private static Date at(int year, int month, int day, int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTime();
	}

	@Test
	public void formatsRoundTripAsTheDatabaseAndServerWriteThem() throws Exception
	{
		Locale.setDefault(Locale.GERMANY);
		Date d = at(2024, Calendar.MARCH, 5, 13, 5);
		assertEquals("03/05/2024 01:05 PM", Common.DateTimeFormat.format(d));
		assertEquals(d, Common.DateTimeFormat.parse(Common.DateFormat.format(d) + " " + Common.TimeFormat.format(d)));
		assertEquals("03/05/2024 01:05:00 PM", Common.StatusDateTimeFormat.format(d));
		assertEquals(d, Common.DateTimeWithSecondsFormat.parse("03/05/2024 01:05:00 PM"));
		for(String time : new String[] { "01:05 PM", "12:07 AM", "12:30 PM" })
			assertEquals(time, SQLiteUtils.toFormattedTime(SQLiteUtils.toSQLiteCompatibleTimeFromString(time)));
		assertEquals("03/05/2024", SQLiteUtils.toFormattedDate(SQLiteUtils.toSQLiteCompatibleDateFromString("03/05/2024")));

		assertEquals("1234,5", Common.LocalDecimalFormat().format(1234.5));
		assertEquals(1234.5, Common.LocalDecimalFormat().parse("1234,5").doubleValue(), 0);
		assertEquals("1234.5", Common.ServerDecimalFormat().format(1234.5));
		assertEquals("0.125", Common.ServerDecimalFormat().format(0.125));

		Locale.setDefault(Locale.US);
		assertEquals("", Common.FormatLocaleDateTime(Common.DateFormat, Common.TimeFormat, null));
		assertEquals("03/05/2024 01:05 PM", Common.FormatLocaleDateTime(Common.DateFormat, Common.TimeFormat, d.getTime()));
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertEquals("13:00", Common.FormatHourByLocal(mContext, at(2024, 2, 5, 13, 0)));
		assertEquals("13:05", Common.LocaleTimeFormat(mContext).format(d));
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals("1 PM", Common.FormatHourByLocal(mContext, at(2024, 2, 5, 13, 0)));
		assertEquals(Common.LocaleDateFormat(mContext).format(d), Common.FormatLocaleDateTime(Common.LocaleDateFormat(mContext),
				Common.LocaleTimeFormat(mContext), d).split(" ")[0]);
	}

	@Test
	public void sortStoredInAFilterReadsBackAndGroupByMatchesTheDashboardArray() throws Exception
	{
		TestSupport.configure();
		for(SortByEnum sortBy : SortByEnum.values())
			for(SortByOrder order : SortByOrder.values())
			{
				String name = "sort-" + sortBy + order;
				new WorkOrderFilter(name, "", "", "", "", sortBy, order, "", 0).write(mContext);
				Cursor c = mContext.getContentResolver().query(ManagerUris.CONTENT_FILTER_URI, WorkOrderFilter.Projection, "name = ?", new String[] { name }, null);
				assertTrue(c.moveToFirst());
				WorkOrderFilter back = new WorkOrderFilter(c);
				c.close();
				assertEquals(name, sortBy, back.getSortBy());
				assertEquals(name, order, back.getSortOrder());
				String orderBy = back.getSelection().toSortOrder();
				assertTrue(orderBy, orderBy.split(",")[0].endsWith(" " + order.clause()));
			}

		String[] shown = mContext.getResources().getStringArray(R.array.dashboard_group_by);
		assertEquals(DashboardGroupByEnum.values().length, shown.length);
		for(String text : shown)
			assertEquals(text, DashboardGroupByEnum.getEnumFromString(mContext, text).stringToDisplay(mContext));
		assertEquals(DashboardGroupByEnum.ByProperty, DashboardGroupByEnum.getEnumFromString(mContext, "Property"));
		assertNull(DashboardGroupByEnum.getEnumFromString(mContext, "Nothing"));
	}

	@Test
	public void alertsAndExceptionsReachTheUserAndTheServer() throws Exception
	{
		MainMenuActivity menu = login("c0mm0n-alert");
		AlertDialog alert = Common.getSimpleAlertDialog(menu, "Error", null);
		alert.show();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.drain();
		assertFalse(alert.isShowing());

		String marker = "boom-" + System.nanoTime();
		Common.SaveExceptionToLog(menu, new IllegalStateException(marker), "CommonTest");
		ArrayList<ExceptionLog> logged = ExceptionLogUtility.getExceptions(menu);
		ExceptionLog last = logged.get(logged.size() - 1);
		assertEquals("java.lang.IllegalStateException: " + marker, last.getMessage());
		assertTrue(last.getStackTrace().contains("CommonTest"));
		assertFalse(last.getDateOfOccurance().isEmpty());

		TestSupport.sync();
		assertEquals("1", TestSupport.server.query("count(//ClientException[@Message='java.lang.IllegalStateException: " + marker + "'])"));
		assertTrue(ExceptionLogUtility.getExceptions(menu).isEmpty());
	}

	@Test
	public void calendarEventSavesAndDeletesItsTimeLog() throws Exception
	{
		MainMenuActivity menu = login("c0mm0n-cal");
		TestSupport.sync();
		Cursor c = menu.getContentResolver().query(ManagerUris.CONTENT_TIMELOG_URI, new String[] { "woDetailId", "wolabor_id" }, "woDetailId > 0", null, null);
		assertTrue(c.moveToFirst());
		CalendarEvent event = new CalendarEvent();
		event.setId(c.getLong(0));
		event.setSecondaryColumnId(TimeLog.getWOCodeForTimeLog(menu, c.getLong(1)).id);
		c.close();
		event.setStartDate(at(2031, Calendar.JANUARY, 2, 0, 7));
		event.setFinishDate(at(2031, Calendar.JANUARY, 2, 14, 30));
		final boolean[] saved = { false };
		Common.saveCalendarEvent(menu, (Global) menu.getApplication(), event, new Common.OnSaveCalendarEventListener()
		{
			public void onSaveCalendarEventListener()
			{
				saved[0] = true;
			}
		});
		assertTrue(saved[0]);
		TimeLog log = new TimeLog(menu, event.getId());
		assertEquals("01/02/2031 12:07 AM", log.getScheduledStartDateToDisplay() + " " + log.getScheduledStartTimeToDisplay());
		assertEquals("01/02/2031 02:30 PM", log.getScheduledFinishDateToDisplay() + " " + log.getScheduledFinishTimeToDisplay());
		assertEquals("Yes", log.getIsUpdated());
		assertEquals("Queued", syncStatus(event.getSecondaryColumnId()));

		Common.deleteCalendarEvent((Global) menu.getApplication(), event);
		assertEquals("Yes", new TimeLog(menu, event.getId()).getIsDeleted());
		assertEquals("MGR1", ((Global) menu.getApplication()).WorkOrderSetup().getManager().getEmployeeCode());
	}

	/** Logs in from a device of its own: the server syncs each device once. */
	private MainMenuActivity login(String device) throws Exception
	{
		Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, device + System.nanoTime());
		return TestSupport.login();
	}

	private String syncStatus(long workOrderId)
	{
		Cursor c = mContext.getContentResolver().query(ManagerUris.CONTENT_WOHEADER_URI, new String[] { "syncstatus" }, "_id = " + workOrderId, null, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	/** InputFilterMinMax as the asset location dialog sets it on the latitude field, typed key by key. */
	@Test
	public void coordinateFilterRejectsOutOfRangeTyping()
	{
		EditText latitude = new EditText(mContext);
		latitude.setFilters(new InputFilter[] { new InputFilterMinMax(-90.0, 90.0) });
		String[][] typed = { { "45.5", "45.5" }, { "91", "9" }, { "-90.1", "-90." }, { "4a5", "45" }, { "-", "-" } };
		for(String[] t : typed)
		{
			latitude.setText("");
			for(char ch : t[0].toCharArray())
				latitude.getText().insert(latitude.getText().length(), String.valueOf(ch));
			assertEquals(t[0], t[1], latitude.getText().toString());
		}
		latitude.setText("-45.25");
		latitude.getText().insert(0, "1");
		assertEquals("-45.25", latitude.getText().toString());
		Locale.setDefault(Locale.GERMANY);
		latitude.setText("45,5");
		assertEquals("45,5", latitude.getText().toString());
	}

	@Test
	public void numberTextAndPositionChecks()
	{
		for(String s : new String[] { "40.7128", "-73.9", "0", "1e3" })
			assertTrue(s, Common.isNumeric(s));
		for(String s : new String[] { null, "", "abc", "12a", "1,5" })
			assertFalse(s, Common.isNumeric(s));
		assertTrue(Common.isEmpty(null) && Common.isEmpty(""));
		assertFalse(Common.isEmpty(" "));

		LatLng target = new LatLng(40.7128, -74.006);
		assertTrue(Common.compareLatLng(target, new LatLng(40.7128 + 1e-8, -74.006 - 1e-8)));
		assertFalse(Common.compareLatLng(target, new LatLng(40.7129, -74.006)));
		assertFalse(Common.compareLatLng(target, new LatLng(40.7128, -74.007)));
		assertFalse(Common.compareLatLng(target, null));
	}
}
