package com.evremex.maintenance.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.activity.LoginActivity;
import com.evremex.maintenance.adapter.LookupAdapter;
import com.evremex.maintenance.dataclasses.ExceptionLog;
import com.evremex.maintenance.dataclasses.calendar.CalendarEvent;
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;
import com.evremex.maintenance.dataclasses.setup.Employee;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.fragment.LookupDialogFragment;
import com.evremex.maintenance.view.ObservableHorizontalScrollView;
import com.evremex.maintenance.view.ObservableVerticalScrollView;
import com.evremex.maintenance.webservice.BaseWebService;
import com.evremex.maintenance.webservice.WorkOrderBuildingAddressWS;
import com.evremex.maintenance.webservice.WorkOrderUnitAddressWS;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Common
{
	public final static String LOG_TAG = Common.class.getName();
	
	public final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	
	/** Dates as the server and the database text use them, e.g. 03/25/2024. */
	public final static SimpleDateFormat DateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	/** Times, e.g. 01:05 PM (the form SQLiteUtils.EvremexTimeConversion writes). */
	public final static SimpleDateFormat TimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
	/** DateFormat + " " + TimeFormat. */
	public final static SimpleDateFormat DateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
	public final static SimpleDateFormat DateTimeWithSecondsFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
	/** Status and record times sent to the server. */
	public final static SimpleDateFormat StatusDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
	
	private final static String ASSET_ATTACHMENT_FOLDER = "AssetAttachments";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * An alert with the given title and message and an OK button that closes it.
	 */
	public static AlertDialog getSimpleAlertDialog(Context context, String title, String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_Evremex_Blue_Dialog)).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		return alertDialog;
	}
	
	/**
	 * Tells the user the server refused the login. When it is dismissed the cached data is cleared,
	 * the stored password is dropped unless auto login is on, and the login screen is shown again.
	 */
	public static AlertDialog getInvalidLoginAlertDialog(final Context context, final Global global)
	{
		AlertDialog alertDialog = getSimpleAlertDialog(context, context.getString(R.string.invalid_login), context.getString(R.string.invalid_login_msg));
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				global.clearGlobal();
				
				SecurePreferences preferences = new SecurePreferences(context);
				if(!preferences.getBoolean("AutoLogin", false))
				{
					SecurePreferences.Editor editor = preferences.edit();
					editor.putEncryptedString("EncryptedPassword", "");
					editor.commit();
				}
				
				Intent login = new Intent(context, LoginActivity.class);
				login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(login);
			}
		});
		return alertDialog;
	}
	
	/**
	 * Writes the exception to the system log and to the exception log that is uploaded to the
	 * server. Never throws.
	 */
	public static void SaveExceptionToLog(Context context, Throwable e, String tag)
	{
		Log.e(tag, String.valueOf(e.getMessage()), e);
		try
		{
			new ExceptionLog(e).write(context);
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Exception log could not be saved", ex);
		}
	}
	
	/** True for null or "". */
	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}
	
	public static boolean isNumeric(String value)
	{
		try
		{
			Double.parseDouble(value);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public static void CompatSetBackground(Context context, View view, int drawableRes)
	{
		ViewCompat.setBackground(view, ContextCompat.getDrawable(context, drawableRes));
	}
	
	/**
	 * True when Google Play services can be used. Otherwise shows Play's own dialog when the user can
	 * fix it, or an alert when not, and returns false.
	 */
	public static boolean checkPlayServices(Activity activity)
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
		
		if(resultCode == ConnectionResult.SUCCESS)
			return true;
		
		if(apiAvailability.isUserResolvableError(resultCode))
			apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		else
			getSimpleAlertDialog(activity, activity.getString(R.string.error), apiAvailability.getErrorString(resultCode)).show();
		
		return false;
	}
	
	/**
	 * Silent check: true when Google Play services can be used.
	 */
	public static boolean isPlayServicesAvailable(Context context)
	{
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * True when both positions are the same, to about 10 cm.
	 */
	public static boolean compareLatLng(LatLng first, LatLng second)
	{
		if(first == null || second == null)
			return first == second;
		
		return Math.abs(first.latitude - second.latitude) < 0.000001 && Math.abs(first.longitude - second.longitude) < 0.000001;
	}
	
	/**
	 * The preference key for the signed in user on the configured database, so each user keeps
	 * their own value.
	 */
	public static String uniquePrefKey(String key, SecurePreferences preferences)
	{
		return key + "_" + preferences.getDecryptedString("EncryptedUsername", "") + "_" + preferences.getString("DBServer", "") + "_" + preferences.getString("DBName", "");
	}
	
	/**
	 * Root folder of the downloaded asset attachments, on the storage chosen in the configuration.
	 */
	public static String getAssetAttachmentPath(Context context)
	{
		File root = null;
		
		if("SD Card".equals(new SecurePreferences(context).getString("Storage", "")))
			root = context.getExternalFilesDir(null);
		
		if(root == null)
			root = context.getFilesDir();
		
		return new File(root, ASSET_ATTACHMENT_FOLDER).getAbsolutePath();
	}
	
	/**
	 * Folder of one asset's attachments, named by the asset's server id.
	 */
	public static String getAssetAttachmentPath(Context context, long assetServerId)
	{
		return new File(getAssetAttachmentPath(context), String.valueOf(assetServerId)).getAbsolutePath();
	}
	
	/**
	 * Fetches the buildings of the property from the server and lets the user pick one.
	 */
	public static void popBuildingLookupList(Activity activity, String propertyCode, String currentValue, LookupDialogFragment.OnSelectItemListener listener)
	{
		WorkOrderBuildingAddressWS ws = new WorkOrderBuildingAddressWS(activity, propertyCode);
		popLookupList(activity, R.string.building_lookup, ws, ws.getBuildings(), currentValue, listener);
	}
	
	/**
	 * Fetches the units of the property from the server and lets the user pick one.
	 */
	public static void popUnitLookupList(Activity activity, String propertyCode, String currentValue, LookupDialogFragment.OnSelectItemListener listener)
	{
		WorkOrderUnitAddressWS ws = new WorkOrderUnitAddressWS(activity, propertyCode);
		popLookupList(activity, R.string.unit_sort, ws, ws.getUnits(), currentValue, listener);
	}
	
	/**
	 * Runs the web service in the background, then shows its list (filled by the query) in a
	 * LookupDialogFragment with the current value preselected.
	 */
	private static <T extends BaseLookupItem> void popLookupList(final Activity activity, final int titleId, final BaseWebService ws, final ArrayList<T> list, final String currentValue, final LookupDialogFragment.OnSelectItemListener listener)
	{
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.fetching_data));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				ws.sendWebServiceQuery();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				
				if(activity.isFinishing())
					return;
				
				if(ws.getErrorCode() == ResponseErrorCodeEnum.LoginError.index())
				{
					getInvalidLoginAlertDialog(activity, (Global) activity.getApplication()).show();
				}
				else if(ws.getErrorCode() != ResponseErrorCodeEnum.Ok.index())
				{
					getSimpleAlertDialog(activity, activity.getString(R.string.error), ws.getErrorMessage()).show();
				}
				else
				{
					LookupDialogFragment dialogFragment = LookupDialogFragment.newInstance(titleId);
					dialogFragment.setIsMultiSelect(false);
					
					LookupAdapter<T> adapter = new LookupAdapter<T>(activity, list, LookupAdapter.ValueType.Two, false);
					if(!isEmpty(currentValue))
					{
						ArrayList<String> selected = new ArrayList<String>();
						selected.add(currentValue.trim());
						adapter.setPreselected(selected);
					}
					
					dialogFragment.setAdapter(adapter);
					dialogFragment.setOnSelectItemListener(listener);
					dialogFragment.show(activity.getFragmentManager().beginTransaction(), LookupDialogFragment.TAG);
				}
			}
		}.execute();
	}
	
	/**
	 * Stores the event's start, finish (none when null) and employee as the new scheduled values of
	 * its labor time log, queues the work order and then calls the listener.
	 */
	public static void saveCalendarEvent(Context context, Global global, CalendarEvent event, OnSaveCalendarEventListener listener) throws Exception
	{
		TimeLog timeLog = new TimeLog(context, event.getId());
		
		Date start = event.getStartDate();
		timeLog.setScheduledStartDateNew(SQLiteUtils.toSQLiteCompatibleDateFromString(DateFormat.format(start)));
		timeLog.setScheduledStartTimeNew(SQLiteUtils.toSQLiteCompatibleTimeFromString(TimeFormat.format(start)));
		
		Date finish = event.getFinishDate();
		timeLog.setScheduledFinishDateNew(SQLiteUtils.toSQLiteCompatibleDateFromString(finish == null ? "" : DateFormat.format(finish)));
		timeLog.setScheduledFinishTimeNew(SQLiteUtils.toSQLiteCompatibleTimeFromString(finish == null ? "" : TimeFormat.format(finish)));
		
		Employee employee = event.getEmployee();
		if(employee != null)
		{
			timeLog.setEmployeeIdNew(employee.getEmployeeId());
			timeLog.setEmployeeCode(employee.getEmployeeCode());
		}
		
		timeLog.setIsUpdated("Yes");
		timeLog.write(context);
		timeLog.setWorkOrderToQueued(context, event.getSecondaryColumnId());
		TimeLog.clearTimeLogCache();
		
		if(listener != null)
			listener.onSaveCalendarEventListener();
	}
	
	/**
	 * Deletes the labor time log behind the event and queues its work order.
	 */
	public static void deleteCalendarEvent(Global global, CalendarEvent event) throws Exception
	{
		TimeLog timeLog = new TimeLog(global, event.getId());
		
		if(!timeLog.delete(global))
			throw new Exception("The time log could not be deleted.");
		
		timeLog.setWorkOrderToQueued(global, event.getSecondaryColumnId());
		TimeLog.clearTimeLogCache();
	}
	
	/**
	 * Puts the events of the selected work order first and keeps the order of the others.
	 */
	public static Comparator<CalendarEvent> getEventComparatorForWorkOrderCode(final long selectedWorkOrderId)
	{
		return new Comparator<CalendarEvent>()
		{
			public int compare(CalendarEvent first, CalendarEvent second)
			{
				boolean firstSelected = first.getSecondaryColumnId() == selectedWorkOrderId;
				boolean secondSelected = second.getSecondaryColumnId() == selectedWorkOrderId;
				
				if(firstSelected == secondSelected)
					return 0;
				
				return firstSelected ? -1 : 1;
			}
		};
	}
	
	/** The user's short date format. */
	public static java.text.DateFormat LocaleDateFormat(Context context)
	{
		return android.text.format.DateFormat.getDateFormat(context);
	}
	
	/** The user's time format (12 or 24 hour). */
	public static java.text.DateFormat LocaleTimeFormat(Context context)
	{
		return android.text.format.DateFormat.getTimeFormat(context);
	}
	
	public static java.text.DateFormat LocaleLongDateFormat(Context context)
	{
		return android.text.format.DateFormat.getLongDateFormat(context);
	}
	
	/** Date and time with the given formats, joined by a space; "" without a date. */
	public static String FormatLocaleDateTime(java.text.DateFormat dateFormat, java.text.DateFormat timeFormat, Date date)
	{
		if(date == null)
			return "";
		
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}
	
	public static String FormatLocaleDateTime(java.text.DateFormat dateFormat, java.text.DateFormat timeFormat, long milliseconds)
	{
		return FormatLocaleDateTime(dateFormat, timeFormat, new Date(milliseconds));
	}
	
	/** The hour of the date as the user reads hours, e.g. "8 AM" or "08:00". */
	public static String FormatHourByLocal(Context context, Date date)
	{
		String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h a";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
	
	/** Numbers as the user reads and types them. */
	public static DecimalFormat LocalDecimalFormat()
	{
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumFractionDigits(6);
		return decimalFormat;
	}
	
	/** Numbers as the server writes them: '.' for decimals, no grouping. */
	public static DecimalFormat ServerDecimalFormat()
	{
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
	}
	
	/**
	 * Error codes of the server's &lt;ErrorCode&gt; element. The numbers are the server's contract;
	 * a response without &lt;ErrorCode&gt; leaves 0, which reads as Ok.
	 */
	public enum ResponseErrorCodeEnum
	{
		Ok(0),
		ApplicationError(1),
		LoginError(2),
		UpdateError(3),
		InvalidWorkOrderInformation(4),
		NoOperation(5);
		
		private int mIndex;
		
		private ResponseErrorCodeEnum(int index)
		{
			mIndex = index;
		}
		
		public int index()
		{
			return mIndex;
		}
	}
	
	/**
	 * The requestType form field of each web service; the constant name is what the server receives.
	 */
	public enum RequestTypeEnum
	{
		CallCenterGetCall,
		Exceptions,
		GPSLocation,
		InventoryControlTransfer,
		ItemTypeAddNew,
		ItemTypeAddUPC,
		ItemTypeGetTrackingIds,
		Login,
		PhysicalInventoryGetCodes,
		PhysicalInventoryGetDetails,
		PhysicalInventoryUpdateWorkList,
		PurchaseOrderReceive,
		WorkOrderAssetList,
		WorkOrderAssetLocations,
		WorkOrderAttachmentDL,
		WorkOrderBuildingAddress,
		WorkOrderCheckInOut,
		WorkOrderCustomTableDataFetch,
		WorkOrderCustomTableDataPost,
		WorkOrderImageThumbnail,
		WorkOrderItemTypeUPC,
		WorkOrderMaintenanceHistory,
		WorkOrderManagerSyncAll,
		WorkOrderManagerSyncAllCount,
		WorkOrderMobileLocation,
		WorkOrderPost,
		WorkOrderPostWork,
		WorkOrderRetrieveWork,
		WorkOrderSetup,
		WorkOrderSignatureDL,
		WorkOrderTemplate,
		WorkOrderTenant,
		WorkOrderUnitAddress,
		WorkOrderUpdate,
		WorkOrderUpdateAsset,
		WorkOrderUpdateMeterCount,
		WorkOrderUploadAttachment,
		WorkOrderUploadSignature,
		WorkOrderUserDefined
	}
	
	/**
	 * Groupings of the dashboard grid. The display texts are the entries of R.array.dashboard_group_by.
	 */
	public enum DashboardGroupByEnum
	{
		ByCategory(R.string.group_by_category),
		ByPriority(R.string.group_by_priority),
		ByStatus(R.string.group_by_status),
		ByProperty(R.string.group_by_property),
		ByCallDate(R.string.group_by_call_date);
		
		private int mDisplayRes;
		
		private DashboardGroupByEnum(int displayRes)
		{
			mDisplayRes = displayRes;
		}
		
		public String stringToDisplay(Context context)
		{
			return context.getString(mDisplayRes);
		}
		
		/**
		 * Returns the grouping whose display text equals the given text, or null when none does.
		 */
		public static DashboardGroupByEnum getEnumFromString(Context context, String display)
		{
			for(DashboardGroupByEnum groupBy : values())
			{
				if(groupBy.stringToDisplay(context).equals(display))
					return groupBy;
			}
			return null;
		}
	}
	
	/**
	 * Work order sort columns. index() is stored in the filter's sortBy column and sent as &lt;SortBy&gt;.
	 */
	public enum SortByEnum
	{
		SortByWONumber(0, R.string.wo_number_sort),
		SortByUnit(1, R.string.unit_sort),
		SortByCallDate(2, R.string.call_date_sort),
		SortByScheduleDate(3, R.string.schedule_date_sort),
		SortByPriority(4, R.string.priority_sort),
		SortByCategory(5, R.string.category_sort),
		SortByStatus(6, R.string.status_sort),
		SortByDueDate(7, R.string.due_date_sort);
		
		private int mIndex;
		private int mDisplayRes;
		
		private SortByEnum(int index, int displayRes)
		{
			mIndex = index;
			mDisplayRes = displayRes;
		}
		
		public int index()
		{
			return mIndex;
		}
		
		public String stringToDisplay(Context context)
		{
			return context.getString(mDisplayRes);
		}
	}
	
	/**
	 * Sort direction. compare() is stored as sortByOrder and read back as Ascend when it is &gt;= 0.
	 */
	public enum SortByOrder
	{
		Ascend(1, "asc"),
		Descend(-1, "desc");
		
		private int mCompare;
		private String mClause;
		
		private SortByOrder(int compare, String clause)
		{
			mCompare = compare;
			mClause = clause;
		}
		
		public int compare()
		{
			return mCompare;
		}
		
		public String clause()
		{
			return mClause;
		}
	}
	
	/**
	 * Compared by name with the server's IsEditable attribute and the editable column.
	 */
	public enum EditableTypeEnum
	{
		Full,
		None,
		Partial
	}
	
	/**
	 * Kinds of calendar work. index() is the server's &lt;WorkType&gt; and the posted workType.
	 */
	public enum WorkTypeEnum
	{
		WODetail(0),
		PpmTask(1),
		Inspection(2);
		
		private int mIndex;
		
		private WorkTypeEnum(int index)
		{
			mIndex = index;
		}
		
		public int index()
		{
			return mIndex;
		}
	}
	
	/**
	 * Colors of a priority, named as the server's Priority Color attribute; Default is used when
	 * the server gives none.
	 */
	public enum PriorityDrawableColorEnum
	{
		Default(R.color.priority_default, R.drawable.priority_default_event, R.drawable.priority_default_event_left, R.drawable.priority_default_event_right, R.color.black),
		Red(R.color.priority_red, R.drawable.priority_red_event, R.drawable.priority_red_event_left, R.drawable.priority_red_event_right, R.color.white),
		Green(R.color.priority_green, R.drawable.priority_green_event, R.drawable.priority_green_event_left, R.drawable.priority_green_event_right, R.color.white),
		Blue(R.color.priority_blue, R.drawable.priority_blue_event, R.drawable.priority_blue_event_left, R.drawable.priority_blue_event_right, R.color.white);
		
		private int mListDrawable;
		private int mEventDrawable;
		private int mEventLeftDrawable;
		private int mEventRightDrawable;
		private int mEventTextColor;
		
		private PriorityDrawableColorEnum(int listDrawable, int eventDrawable, int eventLeftDrawable, int eventRightDrawable, int eventTextColor)
		{
			mListDrawable = listDrawable;
			mEventDrawable = eventDrawable;
			mEventLeftDrawable = eventLeftDrawable;
			mEventRightDrawable = eventRightDrawable;
			mEventTextColor = eventTextColor;
		}
		
		/** Plain background, without edges. */
		public int listDrawable()
		{
			return mListDrawable;
		}
		
		/** Background with both edges. */
		public int eventDrawable()
		{
			return mEventDrawable;
		}
		
		/** Background with the left (start) edge only. */
		public int eventLeftDrawable()
		{
			return mEventLeftDrawable;
		}
		
		/** Background with the right (end) edge only. */
		public int eventRightDrawable()
		{
			return mEventRightDrawable;
		}
		
		/** Color resource of text drawn on these backgrounds. */
		public int eventTextColor()
		{
			return mEventTextColor;
		}
	}
	
	/**
	 * Status of an inventory transaction. Drafts keep status 0 (Pending); Queued ones are posted.
	 */
	public enum ICTransactionStatusType
	{
		Pending(0),
		Queued(1);
		
		private int mIndex;
		
		private ICTransactionStatusType(int index)
		{
			mIndex = index;
		}
		
		public int index()
		{
			return mIndex;
		}
	}
	
	public enum SpanType
	{
		HasStartAndEnd,
		StartHidden,
		StartAndEndHidden,
		EndHidden,
		AllDay
	}
	
	/**
	 * Operation names of the server's sync reply.
	 */
	public enum OperationTypeEnum
	{
		Update,
		Remove
	}
	
	/**
	 * What the setup's CategorySubcategoryRequired requires; 0 requires nothing.
	 */
	public enum RequiredCategorySubCategoryEnum
	{
		CategoryOnly(1),
		Both(2);
		
		private int mIndex;
		
		private RequiredCategorySubCategoryEnum(int index)
		{
			mIndex = index;
		}
		
		public int index()
		{
			return mIndex;
		}
	}
	
	/**
	 * Labels of drag and drop content.
	 */
	public enum DraggableContentEnum
	{
		CalendarEvent,
		WorkOrder,
		WorkOrderFilter
	}
	
	public enum AttachmentType
	{
		PDF,
		Image
	}
	
	/**
	 * Record an attachment belongs to. index() is the server's RecordType.
	 */
	public enum AttachmentRecordType
	{
		WorkOrder(0),
		Asset(1);
		
		private int mIndex;
		
		private AttachmentRecordType(int index)
		{
			mIndex = index;
		}
		
		public int index()
		{
			return mIndex;
		}
	}
	
	public enum SyncStatusTypeEnum
	{
		OutOfSync
	}
	
	public interface OnSaveDialogFragmentListener
	{
		void saveDialogFragment(long id);
	}
	
	public interface OnSelectLookupListItemDialogFragmentListener
	{
		void selectLookupListItem(String result);
	}
	
	public interface OnSaveCalendarEventListener
	{
		void onSaveCalendarEventListener();
	}
	
	public interface HorizontalScrollViewListener
	{
		void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}
	
	public interface VerticalScrollViewListener
	{
		void onScrollChanged(ObservableVerticalScrollView scrollView, int x, int y, int oldx, int oldy);
	}
	
	/**
	 * Date picker dialog that hands the picked date to the listener set on it. The month is 0-based,
	 * as in Calendar.
	 */
	public static class DatePickerDialogFragment extends DialogFragment
	{
		private DatePickerDialog.OnDateSetListener mOnDateSetListener;
		
		public static DatePickerDialogFragment newInstance(int year, int month, int day)
		{
			DatePickerDialogFragment fragment = new DatePickerDialogFragment();
			Bundle args = new Bundle();
			args.putInt("year", year);
			args.putInt("month", month);
			args.putInt("day", day);
			fragment.setArguments(args);
			return fragment;
		}
		
		public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener)
		{
			mOnDateSetListener = listener;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Bundle args = getArguments();
			return new DatePickerDialog(getActivity(), mOnDateSetListener, args.getInt("year"), args.getInt("month"), args.getInt("day"));
		}
	}
	
	/**
	 * Time picker dialog, in the user's 12 or 24 hour form, that hands the picked time to the
	 * listener set on it.
	 */
	public static class TimePickerDialogFragment extends DialogFragment
	{
		private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
		
		public static TimePickerDialogFragment newInstance(int hourOfDay, int minute)
		{
			TimePickerDialogFragment fragment = new TimePickerDialogFragment();
			Bundle args = new Bundle();
			args.putInt("hourOfDay", hourOfDay);
			args.putInt("minute", minute);
			fragment.setArguments(args);
			return fragment;
		}
		
		public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener)
		{
			mOnTimeSetListener = listener;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Bundle args = getArguments();
			return new TimePickerDialog(getActivity(), mOnTimeSetListener, args.getInt("hourOfDay"), args.getInt("minute"),
					android.text.format.DateFormat.is24HourFormat(getActivity()));
		}
	}
	
	/**
	 * Drag shadow drawn as a calendar event: the title on the event's background.
	 */
	public static class CalendarEventDragShadowBuilder extends View.DragShadowBuilder
	{
		private String mTitle;
		private Drawable mBackground;
		private Paint mTextPaint;
		private int mPadding;
		
		public CalendarEventDragShadowBuilder(Context context, View view, String title, PriorityDrawableColorEnum color)
		{
			this(context, view, title, color.listDrawable(), color.eventTextColor());
		}
		
		public CalendarEventDragShadowBuilder(Context context, View view, String title, int bgDrawableRes, int textColorRes)
		{
			super(view);
			float density = context.getResources().getDisplayMetrics().density;
			mTitle = title == null ? "" : title;
			mBackground = ContextCompat.getDrawable(context, bgDrawableRes);
			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setColor(ContextCompat.getColor(context, textColorRes));
			mTextPaint.setTextSize(14 * density);
			mPadding = (int) (6 * density);
		}
		
		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
		{
			Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
			int width = (int) mTextPaint.measureText(mTitle) + 2 * mPadding;
			int height = (int) (metrics.descent - metrics.ascent) + 2 * mPadding;
			shadowSize.set(width, height);
			shadowTouchPoint.set(width / 2, height / 2);
			mBackground.setBounds(0, 0, width, height);
		}
		
		@Override
		public void onDrawShadow(Canvas canvas)
		{
			mBackground.draw(canvas);
			canvas.drawText(mTitle, mPadding, mPadding - mTextPaint.getFontMetrics().ascent, mTextPaint);
		}
	}
	
	/**
	 * Thrown when the server refuses the login during a sync.
	 */
	public static class VoyagerLoginException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
}
