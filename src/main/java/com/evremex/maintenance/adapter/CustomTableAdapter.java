/*
 * Lists the captions of the work-order setup's custom tables, one text row each. The list is
 * fetched once at construction. Any exception from that lookup propagates out of the constructor,
 * so no adapter is created.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.CustomTable;

import java.util.ArrayList;

public class CustomTableAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Shares the list returned by the work-order setup rather than copying it. A null list shows
	 * as zero rows.
	 */
	private ArrayList<CustomTable> mCustomTableList;

	public CustomTableAdapter(Context context, Global global) throws Exception {
		mContext = context;
		mCustomTableList = global.WorkOrderSetup().getCustomTableList();
	}

	@Override
	public int getCount() {
		return (mCustomTableList == null ? 0 : mCustomTableList.size());
	}

	@Override
	public Object getItem(int position) {
		return (mCustomTableList == null ? null : mCustomTableList.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id of their own, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		
		// A new view is inflated and its caption view cached. A recycled view reuses the holder in
		// its tag.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.custom_table_item, parent, false);
			holder = new ViewHolder();
			holder.mTableCaption = (TextView) view.findViewById(R.id.tvTableCaption);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		view.setTag(holder);
		
		CustomTable customTable = mCustomTableList.get(position);
		
		holder.mTableCaption.setText(customTable.getTableCaption());

		return view;
	}

	public class ViewHolder {
		TextView mTableCaption;
	}
}
