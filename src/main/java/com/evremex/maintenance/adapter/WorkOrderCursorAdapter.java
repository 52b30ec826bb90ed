/*
 * Binds work order rows from a joined cursor to list item views, showing the code, dates,
 * property, category, sync state, a labor icon and an optional live countdown to the due date.
 * Each bind parses the current row into a WOListHeader, then parses the previous row too, so a
 * group header appears only where a row starts a new group under the current sort. The selected
 * work order id and the sort order are adapter state, and changing the selection makes the rows
 * rebind. Each row's holder owns a CountDownTimer, and all of them are cancelled when a different
 * cursor is swapped in or cancelCountdownTimers is called.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.dataclasses.setup.WorkOrderSetup;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.service.SyncController;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class WorkOrderCursorAdapter extends CursorAdapter {

  /**
   * Columns the query must select, in this order. setWOHeader reads them by the index noted beside
   * each, getSelectedWorkOrderIndex reads index 0 and getPropertyCode reads index 7, so inserting
   * or reordering an entry shifts every later read. Indexes 16 and 17 are SQL aggregates over time
   * log rows.
   */
  public static final String[] Projection = new String[] {
      "workorder._id", /* 0 */
      "workorder.code", /* 1 */
      "workorder.syncstatus", /* 2 */
      "workorder.syncresult", /* 3 */
      "workorder.callms", /* 4 */
      "workorder.schedulems", /* 5 */
      "workorderinfo._id", /* 6 */
      WorkOrderFilter.PROPERTY_ALIAS, /* 7 */
      WorkOrderFilter.UNIT_ALIAS, /* 8 */
      WorkOrderFilter.PRIORITY_ALIAS, /* 9 */
      WorkOrderFilter.CATEGORY_ALIAS, /* 10 */
      WorkOrderFilter.STATUS_ALIAS, /* 11 */
      "workorderlabor._id", /* 12 */
      "workordermaterial._id", /* 13 */
      "workorder.syncState", /* 14 */
      WorkOrderFilter.BRIEFDESC_ALIAS, /* 15 */
      "count(timelog._id)", /* 16 */
      "sum(timelog.deleted)", /* 17 */
      WorkOrderFilter.SUBCATEGORY_ALIAS, /* 18 */
      "workorderinfo.dueDateOrig" /* 19 */
  };

  /**
   * Id of the highlighted row, matched against column 0. Values below 1 mean nothing is selected,
   * which is how getSelectedWorkOrderIndex treats them.
   */
  private long mSelectedWorkOrderId;
  private Context mContext;
  private final LayoutInflater mInflater;
  private WorkOrderSetup mSetup;
  /**
   * Picks the column that bindView groups rows by under headers. setSortBy only stores it, so
   * headers follow a new order only when rows are bound again.
   */
  private Common.SortByEnum mSortBy;
  /**
   * The short date format compares days for date headers, the long format gives the header text,
   * and the short date plus time formats render call and schedule times.
   */
  private DateFormat mLocalDF;
  private DateFormat mLocalLongDF;
  private DateFormat mLocalTF;
  // The holders of this adapter's rows, so their countdowns can be cancelled together.
  private final Set<ViewHolder> mViewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());

  public WorkOrderCursorAdapter(Context ctx, Cursor c, WorkOrderSetup aSetup, Common.SortByEnum aSortBy) {
    super(ctx, c, 0);
    mSelectedWorkOrderId = 0;
    this.mContext = ctx;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mSetup = aSetup;
    mSortBy = aSortBy;
    mLocalDF = Common.LocaleDateFormat(ctx);
    mLocalTF = Common.LocaleTimeFormat(ctx);
    mLocalLongDF = Common.LocaleLongDateFormat(ctx);
  }

  public void setSortBy(Common.SortByEnum aNewSort) {
    mSortBy = aNewSort;
  }

  /**
   * Scans the cursor from the first row for the selected id and returns its position. It returns
   * -1 when nothing is selected, there is no cursor, the cursor is empty or the id is absent. The
   * scan leaves the cursor moved.
   */
  public int getSelectedWorkOrderIndex() {
    if (mSelectedWorkOrderId < 1 || getCursor() == null || getCursor().getCount() == 0)
      return -1;
    Cursor c = getCursor();
    c.moveToFirst();
    do {
      if (mSelectedWorkOrderId == c.getLong(0))
        return c.getPosition();
    } while (c.moveToNext());
    return -1;
  }

  /**
   * Moves the adapter's cursor to Pos and returns that row's property column, index 7.
   */
  public String getPropertyCode(int Pos) {
    Cursor woCursor = this.getCursor();
    woCursor.moveToPosition(Pos);
    return woCursor.getString(7);
  }

  public long getSelectedWorkOrderId() {
    return mSelectedWorkOrderId;
  }

  /**
   * notifyDataSetChanged makes the visible rows rebind, so both the old and the new selection
   * repaint their colors.
   */
  public void setSelectedWorkOrderId(long selectedWorkOrderId) {
    mSelectedWorkOrderId = selectedWorkOrderId;
    notifyDataSetChanged();
  }

  /**
   * Cancels every row's countdown. The rows still shown start theirs again when they are bound
   * from the new cursor.
   */
  @Override
  public Cursor swapCursor(Cursor newCursor) {
    // Passing the cursor already held keeps the running timers.
    if (newCursor != getCursor()) cancelCountdownTimers();
    return super.swapCursor(newCursor);
  }

  /** Cancels every row's countdown, for when the rows' views are done with. */
  public void cancelCountdownTimers() {
    for (ViewHolder viewHolder : mViewHolders) {
      if (viewHolder.mCountDownTimer != null) viewHolder.mCountDownTimer.cancel();
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return mInflater.inflate(R.layout.work_order_list_item2, parent, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // A holder is created once per inflated view and kept in its tag. Only new holders are added
    // to the set used for cancelling timers.
    ViewHolder viewHolder;
    if (view.getTag() != null) {
      viewHolder = (ViewHolder) view.getTag();
    } else {
      viewHolder = new ViewHolder();
      viewHolder.MainContainer = (LinearLayout) view.findViewById(R.id.llMainContainer);
      viewHolder.Header = (TextView) view.findViewById(R.id.tvHeader);
      viewHolder.WorkOrder = (TextView) view.findViewById(R.id.tvWorkOrder);
      viewHolder.CallDate = (TextView) view.findViewById(R.id.tvCallDate);
      viewHolder.ScheduledDate = (TextView) view.findViewById(R.id.tvScheduledDate);
      viewHolder.Property = (TextView) view.findViewById(R.id.tvProperty);
      viewHolder.Unit = (TextView) view.findViewById(R.id.tvUnit);
      viewHolder.BriefDesc = (TextView) view.findViewById(R.id.tvBriefDesc);
      viewHolder.Category = (TextView) view.findViewById(R.id.tvCategory);
      viewHolder.SubCategory= (TextView) view.findViewById(R.id.tvSubCategory);
      viewHolder.SyncWheel = (ProgressBar) view.findViewById(R.id.pbWorkOrder);
      viewHolder.Icon = (ImageView) view.findViewById(R.id.ivSyncIcon);
      viewHolder.Laborer = (ImageView) view.findViewById(R.id.ivHasLabor);
      viewHolder.Status = (TextView) view.findViewById(R.id.tvDueStatus);
      viewHolder.DueDateTimer = (TextView) view.findViewById(R.id.tvDueDateTimer);
      mViewHolders.add(viewHolder);
    }
    view.setTag(viewHolder);

    // The label views are not cached in the holder, so they are looked up on every bind.
    TextView lblCategory = (TextView) view.findViewById(R.id.lblCategory);
    TextView lblSubCategory = (TextView) view.findViewById(R.id.lblSubCategory);
    TextView lblCallDate = (TextView) view.findViewById(R.id.lblCallDate);
    TextView lblScheduleDate = (TextView) view.findViewById(R.id.lblScheduledDate);

    WOListHeader woListHeader = new WOListHeader();
    woListHeader.setWOHeader(cursor, mContext);

    Common.PriorityDrawableColorEnum colorEnum = mSetup.getPriorityDrawableColorEnumByPriority(woListHeader.Priority);

    // Every text color is set in both branches because views are recycled. Without that, a color
    // left over from another row, including the red overdue color, would stay.
    if (mSelectedWorkOrderId == woListHeader.ID) {
      viewHolder.MainContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
      viewHolder.Property.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.Unit.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.BriefDesc.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.Category.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.SubCategory.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.ScheduledDate.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.CallDate.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.Status.setTextColor(mContext.getResources().getColor(R.color.white));
      viewHolder.DueDateTimer.setTextColor(mContext.getResources().getColor(R.color.white));
      lblSubCategory.setTextColor(mContext.getResources().getColor(R.color.white));
      lblCategory.setTextColor(mContext.getResources().getColor(R.color.white));
      lblCallDate.setTextColor(mContext.getResources().getColor(R.color.white));
      lblScheduleDate.setTextColor(mContext.getResources().getColor(R.color.white));
    } else {
      viewHolder.MainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
      viewHolder.Property.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
      viewHolder.Unit.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
      viewHolder.BriefDesc.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      viewHolder.Category.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      viewHolder.SubCategory.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      viewHolder.ScheduledDate.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      viewHolder.CallDate.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      viewHolder.Status.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      viewHolder.DueDateTimer.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      lblCategory.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      lblSubCategory.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      lblCallDate.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
      lblScheduleDate.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
    }
      // Default priority uses black text on its drawable, and every other priority color uses
      // white text.
      if (colorEnum != Common.PriorityDrawableColorEnum.Default) {
          viewHolder.WorkOrder.setBackgroundResource(colorEnum.listDrawable());
          viewHolder.WorkOrder.setTextColor(mContext.getResources().getColor(R.color.white));
      }
      else {
          viewHolder.WorkOrder.setBackgroundResource(colorEnum.listDrawable());
          viewHolder.WorkOrder.setTextColor(mContext.getResources().getColor(R.color.black));
      }

      // Icons are chosen in this order: a sync in progress shows the wheel, a queued upload shows
      // the upload icon, and otherwise SyncStatus is checked before SyncResult, all compared
      // case-insensitively with Locale.US. An "unknown" status hides the icon but keeps its space.
      if (woListHeader.SyncState == SyncController.SyncStateEnum.Syncing) {
      viewHolder.Icon.setVisibility(View.GONE);
      viewHolder.SyncWheel.setVisibility(View.VISIBLE);
    } else {
      viewHolder.Icon.setVisibility(View.VISIBLE);
      viewHolder.SyncWheel.setVisibility(View.GONE);

      if (woListHeader.SyncState == SyncController.SyncStateEnum.InQueue) {
        viewHolder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.upload_icon));
      } else {
        if (woListHeader.SyncStatus.toLowerCase(Locale.US).equals("unknown")) {
          viewHolder.Icon.setVisibility(View.INVISIBLE);
        } else if (woListHeader.SyncStatus.toLowerCase(Locale.US).equals("queued")) {
          viewHolder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.edit));
        } else if (woListHeader.SyncResult.toLowerCase(Locale.US).equals("ok")) {
          viewHolder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.yes_icon));
        } else if (woListHeader.SyncResult.toLowerCase(Locale.US).equals("failure")) {
          viewHolder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_icon));
        } else if (woListHeader.SyncResult.toLowerCase(Locale.US).equals("outofsync")) {
          viewHolder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.not_synced_icon));
        }
      }
    }

    viewHolder.WorkOrder.setText(woListHeader.Code);
    // Call and schedule times of zero or less show as empty text.
    viewHolder.CallDate.setText(woListHeader.CallDate <= 0 ? "" : Common.FormatLocaleDateTime(mLocalDF, mLocalTF, woListHeader.CallDate));
    viewHolder.ScheduledDate.setText(woListHeader.ScheduleDate <= 0 ? "" : Common.FormatLocaleDateTime(mLocalDF, mLocalTF, woListHeader.ScheduleDate));
    viewHolder.Property.setText(woListHeader.Property);
    viewHolder.Unit.setText(woListHeader.Unit);
    viewHolder.BriefDesc.setText(woListHeader.BriefDesc);
    viewHolder.Category.setText(woListHeader.Category);
    viewHolder.SubCategory.setText(woListHeader.SubCategory);
    viewHolder.Status.setText(woListHeader.Status);

    // When the countdown is off, the timer text is cleared so text left by a recycled view does
    // not show.
    if (mSetup.getShowTimeUntilDueDate()) {
      viewHolder.StartCountdownTimer(mContext, woListHeader.DueDate, woListHeader.Status);
    } else {
      viewHolder.DueDateTimer.setText("");
    }

    boolean showHeader = false;
    String HeaderText = "";

    // Reads the previous row to decide on the header, then moves back so the cursor is left on the
    // row being bound.
    final int pos = cursor.getPosition();
    WOListHeader prevHeader = null;
    if (pos > 0) {
      cursor.moveToPosition(pos - 1);

      prevHeader = new WOListHeader();
      prevHeader.setWOHeader(cursor, mContext);

      cursor.moveToPosition(pos);
    }

    // Each sort branch shows a header when this row starts a group. The first row without a value
    // gets the matching "no ..." label, and a row with a value gets one when the previous row is
    // missing, has no value or differs. Dates are compared by their short date text, so call times
    // of 09:00 and 17:30 on the same day share one header, while a row on the next day gets a
    // long-date header.
    if (mSortBy.index() == Common.SortByEnum.SortByCallDate.index()) {
      if (woListHeader.CallDate < 0 && (prevHeader == null || prevHeader.CallDate >= 0)) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_call_date);
        showHeader = true;
      } else if (woListHeader.CallDate >= 0 && (prevHeader == null || prevHeader.CallDate <= 0 || !mLocalDF.format(SQLiteUtils.toDate(prevHeader.CallDate)).equals(mLocalDF.format(SQLiteUtils.toDate(woListHeader.CallDate))))) {
        HeaderText = mLocalLongDF.format(SQLiteUtils.toDate(woListHeader.CallDate));
        showHeader = true;
      }
    } else if (mSortBy.index() == Common.SortByEnum.SortByScheduleDate.index()) {
      if (woListHeader.ScheduleDate < 0 && (prevHeader == null || prevHeader.ScheduleDate >= 0)) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_schedule_date);
        showHeader = true;
      } else if (woListHeader.ScheduleDate >= 0 && (prevHeader == null || prevHeader.ScheduleDate <= 0 || !mLocalDF.format(SQLiteUtils.toDate(prevHeader.ScheduleDate)).equals(mLocalDF.format(SQLiteUtils.toDate(woListHeader.ScheduleDate))))) {
        HeaderText = mLocalLongDF.format(SQLiteUtils.toDate(woListHeader.ScheduleDate));
        showHeader = true;
      }
    } else if (mSortBy.index() == Common.SortByEnum.SortByPriority.index()) {
      if (Common.isEmpty(woListHeader.Priority) && (prevHeader == null || !Common.isEmpty(prevHeader.Priority))) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_priority);
        showHeader = true;
      } else if (!Common.isEmpty(woListHeader.Priority) && (prevHeader == null || !woListHeader.Priority.equals(prevHeader.Priority))) {
        HeaderText = woListHeader.Priority;
        showHeader = true;
      }
    } else if (mSortBy.index() == Common.SortByEnum.SortByCategory.index()) {
      if (Common.isEmpty(woListHeader.Category) && (prevHeader == null || !Common.isEmpty(prevHeader.Category))) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_category);
        showHeader = true;
      } else if (!Common.isEmpty(woListHeader.Category) && (prevHeader == null || !woListHeader.Category.equals(prevHeader.Category))) {
        HeaderText = woListHeader.Category;
        showHeader = true;
      }
    } else if (mSortBy.index() == Common.SortByEnum.SortByStatus.index()) {
      if (Common.isEmpty(woListHeader.Status) && (prevHeader == null || !Common.isEmpty(prevHeader.Status))) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_status);
        showHeader = true;
      } else if (!Common.isEmpty(woListHeader.Status) && (prevHeader == null || !woListHeader.Status.equals(prevHeader.Status))) {
        HeaderText = woListHeader.Status;
        showHeader = true;
      }
    } else if (mSortBy.index() == Common.SortByEnum.SortByUnit.index()) {
      if (Common.isEmpty(woListHeader.Property) && (prevHeader == null || !Common.isEmpty(prevHeader.Property))) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_property);
        showHeader = true;
      } else if (!Common.isEmpty(woListHeader.Property) && (prevHeader == null || !woListHeader.Property.equals(prevHeader.Property))) {
        HeaderText = woListHeader.Property;
        showHeader = true;
      }
    } else if (mSortBy.index() == Common.SortByEnum.SortByDueDate.index()) {
      if (woListHeader.DueDate < 0 && (prevHeader == null || prevHeader.DueDate >= 0)) {
        HeaderText = mContext.getResources().getString(R.string.sort_by_no_due_date);
        showHeader = true;
      } else if (woListHeader.DueDate >= 0 && (prevHeader == null || prevHeader.DueDate <= 0 || !mLocalDF.format(SQLiteUtils.toDate(prevHeader.DueDate)).equals(mLocalDF.format(SQLiteUtils.toDate(woListHeader.DueDate))))) {
        HeaderText = mLocalLongDF.format(SQLiteUtils.toDate(woListHeader.DueDate));
        showHeader = true;
      }
    }

    // INVISIBLE keeps the labor icon's space, so the row layout does not shift.
    viewHolder.Laborer.setVisibility(woListHeader.HasLabor ? View.VISIBLE : View.INVISIBLE);
    viewHolder.Header.setText(HeaderText);
    viewHolder.Header.setVisibility(showHeader ? View.VISIBLE : View.GONE);

    // Leaves the parsed row on the container, so code holding the view can read the row's values
    // without the cursor.
    viewHolder.MainContainer.setTag(woListHeader);
  }

  /**
   * Caches a row's child views and its countdown. One holder lives in the tag of each inflated
   * view for that view's whole life.
   */
  private static class ViewHolder {
    LinearLayout MainContainer;
    TextView Header;
    TextView WorkOrder;
    TextView CallDate;
    TextView ScheduledDate;
    TextView Property;
    TextView Unit;
    TextView BriefDesc;
    TextView Category;
    TextView Status;
    TextView SubCategory;
    ProgressBar SyncWheel;
    ImageView Icon;
    ImageView Laborer;
    TextView DueDateTimer;
      private CountDownTimer mCountDownTimer;

    /**
     * Cancels any running timer first, because the holder's view may now show a different work
     * order. No countdown runs when the status is "Work Completed" (in any case) or the due time
     * is zero or less.
     */
    private void StartCountdownTimer(final Context context, long endMillis, String lastStatus) {
        if (mCountDownTimer != null) mCountDownTimer.cancel();

        if ("Work Completed".equalsIgnoreCase(lastStatus) || endMillis <= 0) {
            DueDateTimer.setText("");
            return;
        }

        Calendar cal = Calendar.getInstance();
        long currMillis = cal.getTimeInMillis();

        // A due time that has already passed gives a remaining time of zero or less. The timer
        // then finishes at once and shows the overdue label.
        long timeRemaining = endMillis - currMillis;
        // Ticks once a minute, which matches the minute precision of the text.
        mCountDownTimer = new CountDownTimer(timeRemaining, 60000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    String formattedTime;
                    // More than a day left shows a truncated plural day count, so 90,000,000 ms
                    // shows 1 day. Less than that shows hours and minutes: 5,400,000 ms gives 1
                    // hour and 90 % 60 = 30 minutes, so the text is "1:30".
                    if (millisUntilFinished > 1000 * 60 * 60 * 24) {
                        int daysLeft = (int)TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                        formattedTime = context.getResources().getQuantityString(R.plurals.days_remaining, daysLeft, daysLeft);
                    }
                    else {
                        formattedTime = String.format(Locale.getDefault(), "%d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60);
                    }
                    DueDateTimer.setText(formattedTime);
                }

                @Override
                public void onFinish() {
                    // The red stays until the next bind resets this view's text color.
                    DueDateTimer.setTextColor(Color.RED);
                    DueDateTimer.setText(context.getString(R.string.overdue_label));
                }
            }.start();
    }
  }

  /**
   * Holds one cursor row's values, filled by setWOHeader from the indexes in Projection.
   */
  public static class WOListHeader {
    public long ID;
    public long WOInfoID;
    public long WOLaborID;
    public long WOMaterialID;
    public String Code;
    public String Priority;
    String Property;
    String Unit;
    String Category;
    String SubCategory;
    String Status;
    String SyncStatus;
    String SyncResult;
    String BriefDesc;
    public boolean HasLabor;
    long CallDate;
    long ScheduleDate;
    long DueDate;
    SyncController.SyncStateEnum SyncState;

    /**
     * Reads the row the cursor is on now, so callers must position the cursor first.
     */
    void setWOHeader(Cursor cursor, Context context) {
      ID = cursor.getLong(0);
      long l = cursor.getLong(1);
      // A negative code marks a work order that has no code yet. Its absolute value is formatted
      // into the new-order label, so -7 gives that label with 7.
      if (l < 0)
        Code = context.getResources().getString(R.string.new_wo_hdr_short, Math.abs(l));
      else
        Code = String.valueOf(l);

      SyncStatus = cursor.getString(2);
      SyncResult = cursor.getString(3);
      CallDate = cursor.getLong(4);
      ScheduleDate = cursor.getLong(5);
      WOInfoID = cursor.getLong(6);
      Property = cursor.getString(7);
      Unit = cursor.getString(8);
      Priority = cursor.getString(9);
      Category = cursor.getString(10);
      Status = cursor.getString(11);
      WOLaborID = cursor.getLong(12);
      WOMaterialID = cursor.getLong(13);
      SyncState = SyncController.SyncStateEnum.getState(cursor.getInt(14));
      BriefDesc = cursor.getString(15);

      // Time log rows minus the sum of their deleted column. For example, 3 rows whose deleted
      // values sum to 3 give 0, so no labor icon shows; if they sum to 2, the icon shows.
      HasLabor = cursor.getInt(16) - cursor.getInt(17) > 0;
      SubCategory = cursor.getString(18);
      DueDate = cursor.getLong(19);
    }
  }
}
