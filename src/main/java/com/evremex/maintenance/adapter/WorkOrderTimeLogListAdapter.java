/*
 * Lists TimeLog entries for a work order. Each row shows the employee code and the scheduled and
 * actual start and finish, each as a date plus a time in the device's locale formats. Each row's
 * go-to-day button passes its log to the listener given in setOnButtonClickListener, and the
 * button is hidden when the log has no dates at all. Rows with sync result messages get a red
 * background. Selecting a log refreshes the list.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.TimeLog;
import com.evremex.maintenance.fragment.WorkOrderMainFragment;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

public class WorkOrderTimeLogListAdapter extends BaseAdapter {
	
	private WorkOrderMainFragment.OnTimeLogItemButtonClickListener mListener;
	private Context mContext;
	private ArrayList<TimeLog> mTimeLogList;
	private TimeLog				mSelectedTimeLog;
	/**
	 * Both formats are built once in the constructor and reused for every row.
	 */
	private DateFormat mLocalDF;
	private DateFormat mLocalTF;
	
	public WorkOrderTimeLogListAdapter(Context context, ArrayList<TimeLog> list) {
		mContext = context;
		mTimeLogList = list;
		mLocalDF = Common.LocaleDateFormat(mContext);
		mLocalTF = Common.LocaleTimeFormat(mContext);

	}

	/**
	 * The go-to-day button in each row hands its TimeLog to this listener.
	 */
	public void setOnButtonClickListener(WorkOrderMainFragment.OnTimeLogItemButtonClickListener l) {
		mListener = l;
	}
	@Override
	public int getCount() {
		return mTimeLogList.size();
	}

	@Override
	public TimeLog getItem(int position) {
		return mTimeLogList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<TimeLog> getTimeLogList() {
		return mTimeLogList;
	}
	
	public TimeLog getSelectedTimeLog() {
		return mSelectedTimeLog;
	}
	
	public void setSelectedTimeLog(TimeLog TimeLog) {
		mSelectedTimeLog = TimeLog;
		// Notifies so visible rows redraw after the selection changes.
		notifyDataSetChanged();
	}

	public int getSelectedTimeLogIndex() {
		return mTimeLogList.indexOf(mSelectedTimeLog);
	}
	
	/**
	 * Lets callers refresh the rows after changing the shared list's contents.
	 */
	public void invalidateList() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView employee;		
		TextView schedDateIn;		
		TextView schedDateOut;		
		TextView actualDateIn;		
		TextView actualDateOut;
		Button goToDayView;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;

		if (view == null) {
			// This is a new view. Inflate the layout
			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.labor_detail_list_item, parent, false);

			// Create a new ViewHolder
			holder = new ViewHolder();
			holder.employee = (TextView) view.findViewById(R.id.employee);
			holder.schedDateIn = (TextView) view.findViewById(R.id.schedDateIn);
			holder.schedDateOut = (TextView) view.findViewById(R.id.schedDateOut);
			holder.actualDateIn = (TextView) view.findViewById(R.id.actualDateIn);
			holder.actualDateOut = (TextView) view.findViewById(R.id.actualDateOut);
			holder.goToDayView = (Button) view.findViewById(R.id.gotoDayViewBtn);
		} else {
			// Reuse this view, so retrieve the ViewHolder
			holder = (ViewHolder) view.getTag();
		}
		view.setTag(holder);

		final TimeLog tl = mTimeLogList.get(position);

		holder.employee.setText(tl.getEmployeeCode());
		
		// The date and time are joined with one space, so a log with neither still shows a single
		// space.
		String schedDateIn = tl.getScheduledStartDateToDisplay(mLocalDF)
				+" "+ tl.getScheduledStartTimeToDisplay(mLocalTF);
		holder.schedDateIn.setText(schedDateIn);
		
		String schedDateOut = tl.getScheduledFinishDateToDisplay(mLocalDF)
				+" "+ tl.getScheduledFinishTimeToDisplay(mLocalTF);
		holder.schedDateOut.setText(schedDateOut);
		
		String actualDateIn = tl.getActualStartDateToDisplay(mLocalDF)
				+" "+ tl.getActualStartTimeToDisplay(mLocalTF);
		holder.actualDateIn.setText(actualDateIn);
		
		String actualDateOut = tl.getActualFinishDateToDisplay(mLocalDF)
				+" "+ tl.getActualFinishTimeToDisplay(mLocalTF);
		holder.actualDateOut.setText(actualDateOut);
		
		// A new listener is set on each bind so a recycled row's button sends this row's log.
		holder.goToDayView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onButtonClicked(tl);
				
			}
		});
		
		// Hide Go To Day view when the time log has no dates
		if(tl.getScheduledFinishDateToDisplay().equalsIgnoreCase("")
				&& tl.getScheduledStartDateToDisplay().equalsIgnoreCase("")
				&& tl.getActualFinishDateToDisplay().equalsIgnoreCase("")
				&& tl.getActualStartDateToDisplay().equalsIgnoreCase(""))
			holder.goToDayView.setVisibility(View.GONE);
		else
			holder.goToDayView.setVisibility(View.VISIBLE);
		// A reset to resource 0 clears any red left on a recycled row.
		if (!tl.getSyncResultMessages().isEmpty()) {
			view.setBackgroundColor(mContext.getResources().getColor(R.color.red));
		} else {
			view.setBackgroundResource(0);
		}
		return view;
	}
}
