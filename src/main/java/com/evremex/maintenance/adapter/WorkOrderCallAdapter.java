/*
 * Lists the call-center calls attached to one WorkOrder, showing only each call's login date as
 * formatted text. It reuses the voice_gallery_item row layout and hides that layout's index,
 * status, delete and download views, leaving the name text, which holds the date. The call list is
 * taken from the work order once in the constructor, and the adapter reads that same list object
 * afterwards.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.CallCenterCall;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.db.SQLiteUtils;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

public class WorkOrderCallAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<CallCenterCall> mCallList;
    private WorkOrder mWorkOrder;

    private DateFormat mLocalDF;

    //////////////////////////////////////////////////////////////////////////////

    private class ViewHolder {
        TextView LoginDate;
    }

    public WorkOrderCallAdapter(Context context, WorkOrder pWorkOrder) {

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mWorkOrder = pWorkOrder;
        // Fetched once here; getCount, getItem and getView all read this same list object.
        mCallList = pWorkOrder.getCalls();

        // Date format for the context's locale, used for every row's login date.
        mLocalDF = Common.LocaleDateFormat(context);
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount() {
        return mCallList.size();
    }

    @Override
    public CallCenterCall getItem(int position) {
        return mCallList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id does not follow a call if the list order changes.
        return position;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        final ViewHolder viewHolder;

        if(v == null) {
            v = inflater.inflate(R.layout.voice_gallery_item, parent, false);

            //创建包含视图的缓存集
            viewHolder = new ViewHolder();
            viewHolder.LoginDate = (TextView) v.findViewById(R.id.tvAudioName);

            // These views are hidden once, when the row is created. A recycled row was built by
            // this same branch, so they stay hidden without repeating the calls.
            v.findViewById(R.id.tvIndex).setVisibility(View.GONE);
            v.findViewById(R.id.src_status).setVisibility(View.GONE);
            v.findViewById(R.id.btnDel).setVisibility(View.GONE);
            v.findViewById(R.id.btnDownloadAudio).setVisibility(View.GONE);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        v.setTag(viewHolder);
        CallCenterCall call = mCallList.get(pos);

        // SQLiteUtils.toFormattedDate turns the call's stored login date into text using mLocalDF.
        viewHolder.LoginDate.setText(SQLiteUtils.toFormattedDate(call.getLoginDate(), mLocalDF));

        return v;
    }
}
