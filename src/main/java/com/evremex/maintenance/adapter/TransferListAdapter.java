/*
 * Supplies rows for a list widget from an in-memory list of ICTransfer records. Each row shows the
 * from and to locations, the transfer date and the number of detail entries. Callers swap the list
 * and the highlighted index through the setters, and getView reads both fields on each call, so
 * changes appear once rows are redrawn. Row views are recycled with a ViewHolder kept in the view
 * tag, and each bind rewrites the background, text colours, icon visibility and all four texts.
 * One long-date formatter per adapter is handed to each transfer to format its date.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.ICTransfer;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class TransferListAdapter extends BaseAdapter {
    public static final String LOG_TAG = "com.evremex.maintenance.adapter.TransferListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ICTransfer> mTransferList;
    /**
     * Position of the highlighted row, or -1 for none; any value outside 0 to getCount()-1 leaves
     * every row unhighlighted.
     */
    private int mSelectedIndex; // the selected Transfer index

    /**
     * Built from the context's locale long-date pattern with the default time zone, and shared by
     * all rows.
     */
    private final DateFormat mDateFormat;

    //////////////////////////////////////////////////////////////////////////////

    private class ViewHolder {
        LinearLayout MainContainer;
        ImageView Icon;
        TextView FromLocation;
        TextView ToLocation;
        TextView TransferDate;
        TextView Quantity;
    }

    /**
     * The constructor without a list starts from an empty list, so getCount is 0 without needing
     * the null checks.
     */
    public TransferListAdapter(Context pContext) {
        mContext = pContext;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 保存本地时区设置（注意：我们需要这里的設置以便我们把正确的dateformat转换为System default')
        mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
        mDateFormat.setTimeZone(TimeZone.getDefault());

        mTransferList = new ArrayList<ICTransfer>();
        mSelectedIndex = -1;
    }

    /**
     * The given list is held by reference; if it is null, getCount returns 0 and getItem returns
     * null.
     */
    public TransferListAdapter(Context pContext, ArrayList<ICTransfer> pTransferList) {
        mContext = pContext;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 保存本地时区设置（注意：我们需要这里的設置以便我们把正确的dateformat转换为System default')
        mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
        mDateFormat.setTimeZone(TimeZone.getDefault());

        mTransferList = pTransferList;
        mSelectedIndex = -1;
    }

    public ArrayList<ICTransfer> getTransferList() { return mTransferList; }
    public void setTransferList(ArrayList<ICTransfer> pTransferList) { mTransferList = pTransferList; }

    public int getSelectedIndex() { return mSelectedIndex; }
    public void setSelectedIndex(int pSelectedIndex) { mSelectedIndex = pSelectedIndex; }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return mTransferList == null ? 0 : mTransferList.size();
    }

    @Override
    public ICTransfer getItem(int pos) {
        return mTransferList == null ? null : mTransferList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Uses the transfer's own id as the row id, or 0 when there is no list.
        return mTransferList == null ? 0 : mTransferList.get(pos).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final ViewHolder viewHolder;

        // Inflates a row and caches its child lookups only when no recycled view is passed in. A
        // recycled view must have come from this method, so its tag holds a ViewHolder.
        if (v == null) {
            v = mInflater.inflate(R.layout.transfer_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.MainContainer = (LinearLayout) v.findViewById(R.id.llMainContainer);
            viewHolder.Icon = (ImageView) v.findViewById(R.id.ivIcon);
            viewHolder.FromLocation = (TextView) v.findViewById(R.id.tvFromLocation);
            viewHolder.ToLocation = (TextView) v.findViewById(R.id.tvToLocation);
            viewHolder.TransferDate = (TextView) v.findViewById(R.id.tvTransferDate);
            viewHolder.Quantity = (TextView) v.findViewById(R.id.tvQuantity);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        v.setTag(viewHolder);

        // Each branch sets the background and all four text colours because recycled views keep
        // their old styling. For example, with mSelectedIndex 0, a view first drawn for row 0 is
        // white on the active background and must go back to the listItemProperty and listItemInfo
        // colours when reused for row 7.
        if (mSelectedIndex == position) {
            viewHolder.MainContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
            viewHolder.FromLocation.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.ToLocation.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.TransferDate.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.Quantity.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        else {
            viewHolder.MainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
            viewHolder.FromLocation.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            viewHolder.ToLocation.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            viewHolder.TransferDate.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            viewHolder.Quantity.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
        }

        ICTransfer transfer = mTransferList.get(position);
        // A queued status takes precedence: a queued transfer shows the to-be-synced icon even if
        // it also has an error message, while one that is not queued and has a non-empty error
        // message gets no_icon.
        boolean bShowIcon = false;

        // 显示列表项图标（如果必要）
        if(transfer.getStatus() == Common.ICTransactionStatusType.Queued.index()) {

            bShowIcon = true;
            Drawable sentIcon = mContext.getResources().getDrawable(R.drawable.tobe_synced_icon);
            viewHolder.Icon.setImageDrawable(sentIcon);
        }
        else if( transfer.getErrorMessage()!=null && !transfer.getErrorMessage().equals("") ) {

            bShowIcon = true;
            Drawable noIcon = mContext.getResources().getDrawable(R.drawable.no_icon);
            viewHolder.Icon.setImageDrawable(noIcon);
        }

        // Setting visibility on every bind clears an icon left on a recycled row, and INVISIBLE
        // keeps the icon's space.
        if(bShowIcon){
            viewHolder.Icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.Icon.setVisibility(View.INVISIBLE);
        }

        // Location and date text come from the transfer's own display getters; only the date uses
        // the shared formatter.
        viewHolder.FromLocation.setText(transfer.getFromLocationToDisplay());
        viewHolder.ToLocation.setText(transfer.getToLocationToDisplay());
        viewHolder.TransferDate.setText(transfer.getTransferDateToDisplay(mDateFormat));
        // Shows the count of detail entries, not a sum of their quantities.
        viewHolder.Quantity.setText(Integer.toString(transfer.getDetails().size()));
        return v;
    }
}
