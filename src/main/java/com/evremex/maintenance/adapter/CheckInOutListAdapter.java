/*
 * Shows work-order check-in/out records as list rows, marking one selected position and an icon
 * that reflects each record's sync state. Callers supply the list at construction or through
 * setCheckInOutList and move the highlight with setSelectedIndex. getView reads both fields on
 * every bind, so changes appear only when the host list redraws. Every row's date is formatted
 * with one long-date formatter built once from the device's date settings.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.WOCheckInOut;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class CheckInOutListAdapter extends BaseAdapter {
	public static final String LOG_TAG = "com.evremex.maintenance.adapter.CheckInOutListAdapter";

	/**
	 * Held so getView can look up colors, strings and drawables for every row.
	 */
	private Context mContext;
	private LayoutInflater mInflater; 
	/**
	 * May be null after setCheckInOutList(null); getCount, getItem and getItemId treat null as an
	 * empty list.
	 */
	private ArrayList<WOCheckInOut> mCheckInOutList;
	/**
	 * Position of the highlighted row. It starts at -1, which matches no position because
	 * positions start at 0.
	 */
	private int mSelectedIndex;
	/**
	 * Built once per adapter in the device's long-date style and default time zone, then passed to
	 * every record's date display method.
	 */
	private final DateFormat mDateFormat;

	public CheckInOutListAdapter(Context context) {
    	mContext = context;
    	mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
    	mDateFormat.setTimeZone(TimeZone.getDefault());
    	
    	mCheckInOutList = new ArrayList<WOCheckInOut>();
		mSelectedIndex = -1;
	}
	
	/**
	 * The given list is kept by reference, so later changes to it by the caller show up here after
	 * the list is redrawn.
	 */
	public CheckInOutListAdapter(Context context, ArrayList<WOCheckInOut> checkInOutList) {
    	mContext = context;
    	mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
    	mDateFormat.setTimeZone(TimeZone.getDefault());
			
		mCheckInOutList = checkInOutList;
		mSelectedIndex = -1;
	}
	
	public ArrayList<WOCheckInOut> getCheckInOutList() {
		return mCheckInOutList;
	}

	/**
	 * Only swaps the reference. The caller must call notifyDataSetChanged for the rows to redraw.
	 */
	public void setCheckInOutList(ArrayList<WOCheckInOut> checkInOutList) {
		this.mCheckInOutList = checkInOutList;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.mSelectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return (mCheckInOutList == null ? 0 : mCheckInOutList.size());
	}

	@Override
	public WOCheckInOut getItem(int position) {
		return (mCheckInOutList == null ? null : mCheckInOutList.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Uses the record's own id rather than its position, so ids stay with records when the
		// list is reordered.
		return (mCheckInOutList == null ? 0 : mCheckInOutList.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled. A new view gets its child views looked up once, and a recycled view
		// reuses the holder stored in its tag.
		View view = convertView;
		ViewHolder holder = null;
		
		if(convertView == null){
			view = mInflater.inflate(R.layout.checkinout_list_item, parent, false);
			holder = new ViewHolder();
			holder.MainContainer = (LinearLayout) view.findViewById(R.id.llMainContainer);
			holder.Icon = (ImageView) view.findViewById(R.id.ivIcon);
			holder.WOId = (TextView) view.findViewById(R.id.tvWOId);
			holder.InvLocation = (TextView) view.findViewById(R.id.tvInvLocation);
			holder.RequestDate = (TextView) view.findViewById(R.id.tvRequestDate);
			holder.Quantity = (TextView) view.findViewById(R.id.tvQuantity);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// For a new view this stores the holder so later recycles can find it. For a recycled view
		// it sets the same object again.
		view.setTag(holder);
		
		// Both branches set every color and the background, because a recycled view may still
		// carry the other state from its last position.
		if (mSelectedIndex == position) {
			holder.MainContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
			holder.WOId.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.InvLocation.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.RequestDate.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.Quantity.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		else{
			holder.MainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
			holder.WOId.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.InvLocation.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.RequestDate.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.Quantity.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
		}
		
		// Set the values to controls		
		WOCheckInOut checkInOut = mCheckInOutList.get(position);
		
		// Queued status is tested first, so a queued record that also has an error message shows
		// the to-be-synced icon, not the error icon.
		if (checkInOut.getStatus() == Common.ICTransactionStatusType.Queued.index()) {
			holder.Icon.setVisibility(View.VISIBLE);
			holder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tobe_synced_icon));	
		} else if (!(checkInOut.getErrorMessage() == null || checkInOut.getErrorMessage().equals(""))) {
			holder.Icon.setVisibility(View.VISIBLE);
			holder.Icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_icon));
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the text columns line up
			// across rows.
			holder.Icon.setVisibility(View.INVISIBLE);
		}
		
		holder.WOId.setText(mContext.getResources().getString(R.string.wo_number, checkInOut.getWOId()));
		holder.InvLocation.setText(checkInOut.getInventoryLocation());
		holder.RequestDate.setText(checkInOut.getDateRequestedToDisplay(mDateFormat));
		// Shows how many detail lines the record holds, not a summed quantity. Three details show
		// "3".
		holder.Quantity.setText(Integer.toString(checkInOut.getDetails().size()));

		return view;
	}
	 
	/**
	 * Caches the child views of one row so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		LinearLayout MainContainer;
		ImageView Icon;
		TextView WOId;
		TextView InvLocation;
		TextView RequestDate;
		TextView Quantity;
	}
}
