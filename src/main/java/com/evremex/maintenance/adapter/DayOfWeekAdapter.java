/*
 * Supplies the seven localized weekday names, starting with Sunday, as header cells for a month
 * view. The names are computed once in the constructor, and getView only looks them up by
 * position. Position 0 is Sunday and position 6 is Saturday.
 */
package com.evremex.maintenance.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayOfWeekAdapter extends BaseAdapter {
	private String[] daysOfWeeks;
	private Context mContext;
	
	public DayOfWeekAdapter(Context context) {
		mContext = context;
		daysOfWeeks = getDayOfWeeks();
	}

	@Override
	public int getCount() {
		// Always 7, because getDayOfWeeks fills a fixed array of seven.
		return daysOfWeeks.length;
	}

	@Override
	public String getItem(int position) {
		return daysOfWeeks[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.month_view_header, parent, false);
		}
		
		View cellLayout = view.findViewById(R.id.cell_layout);

		// Position 6 sets the background on the whole cell view, while every other position sets
		// it on the inner cell layout.
		if (position == 0)
			cellLayout.setBackgroundResource(R.drawable.days_bg);
		else if (position == 6)
			view.setBackgroundResource(R.drawable.days_bg);
		else
			cellLayout.setBackgroundResource(R.drawable.days_bg);
		
		TextView dayTextView = (TextView)view.findViewById(R.id.lblDays);
		dayTextView.setText(daysOfWeeks[position]);

		return view;
	}	
	
	@SuppressLint("SimpleDateFormat")
	private String[] getDayOfWeeks()
	{
		// The loop below stops after exactly seven days, so this array never overflows.
		String[] result = new String[7];
		
	    // "EEEE" yields the full weekday name in the default locale, for example "Sunday" in an
	    // English locale.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
	    Calendar cal = Calendar.getInstance();
	    // Moves the calendar to the Sunday of the current week, so the loop starts on Sunday.
	    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	    // one date per day of the week
	    int i = 0;
	    // Formats the current day, then steps one day forward until the weekday wraps back to
	    // Sunday. That gives Sunday through Saturday in indexes 0 to 6.
	    do {
	    	result[i++] = dateFormat.format(cal.getTime());
	    	cal.add(Calendar.DAY_OF_YEAR, 1);
	    } while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
	    
	    return result;
	}
}
