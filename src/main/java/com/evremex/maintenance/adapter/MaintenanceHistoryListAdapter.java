/*
 * Shows maintenance history records as list rows, each giving a localized type name, code, start
 * date-time and description. The date and time formats are read once from the context at
 * construction and reused for every row. getView recycles row views through a ViewHolder kept in
 * the view's tag, and setMaintHistoryList swaps the contents and redraws the list.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

public class MaintenanceHistoryListAdapter extends BaseAdapter {

    public static final String LOG_TAG = "com.evremex.maintenance.adapter.AssetMaintenanceHistoryListAdapter";

    private Context mContext;
    private ArrayList<MaintenanceHistory> mMaintHistoryList;
    private DateFormat mLocalDF;
    private DateFormat mLocalTF;

    public MaintenanceHistoryListAdapter(Context context){
        mContext = context;
        mMaintHistoryList = new ArrayList<MaintenanceHistory>();
        mLocalDF = Common.LocaleDateFormat(mContext);
        mLocalTF = Common.LocaleTimeFormat(mContext);
    }

    /**
     * The given list is held rather than copied, so later calls to setMaintHistoryList clear and
     * refill the caller's own list.
     */
    public MaintenanceHistoryListAdapter(Context context, ArrayList<MaintenanceHistory> list){
        mContext = context;
        mMaintHistoryList = list;
        mLocalDF = Common.LocaleDateFormat(mContext);
        mLocalTF = Common.LocaleTimeFormat(mContext);
    }

    public ArrayList<MaintenanceHistory> getMaintHistoryList() {
        return mMaintHistoryList;
    }

    /**
     * Works in place on the held list instead of replacing the reference, so anything holding the
     * list returned by getMaintHistoryList sees the new contents.
     */
    public void setMaintHistoryList(ArrayList<MaintenanceHistory> list) {
        mMaintHistoryList.clear();
        mMaintHistoryList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view draws no rows instead of failing.
        return mMaintHistoryList == null ? 0 : mMaintHistoryList.size();
    }

    @Override
    public MaintenanceHistory getItem(int position) {
        return mMaintHistoryList == null ? null : mMaintHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.asset_history_item,parent,false);
            holder = new ViewHolder();
            holder.mType = (TextView)convertView.findViewById(R.id.tvHistoryType);
            holder.mCode = (TextView)convertView.findViewById(R.id.tvHistoryCode);
            holder.mDate = (TextView)convertView.findViewById(R.id.tvHistoryDate);
            holder.mDesc = (TextView)convertView.findViewById(R.id.tvHistoryDesc);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // The tag is set on both branches; for a recycled view this just stores the same holder
        // again.
        convertView.setTag(holder);

        MaintenanceHistory curItem = mMaintHistoryList.get(position);
        holder.mType.setText(curItem.getLocalizedTypeName(mContext));
        holder.mCode.setText(curItem.getCode());
        // Formats the record's start date with the locale date and time formats cached in the
        // constructor.
        holder.mDate.setText(Common.FormatLocaleDateTime(mLocalDF,mLocalTF,curItem.getDateStart()));
        holder.mDesc.setText(curItem.getDesc());

        return convertView;
    }

    public class ViewHolder{
        TextView mType;
        TextView mCode;
        TextView mDate;
        TextView mDesc;
    }
}
