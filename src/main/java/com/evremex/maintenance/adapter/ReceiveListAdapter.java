/*
 * Supplies rows for a list widget from an in-memory list of POReceive records, one row per record
 * showing its PO number, inventory location, receive date and detail count. Callers swap the list
 * and the highlighted index through the setters, and getView reads both fields on every call, so a
 * change shows up only when rows are redrawn. Recycled row views carry their ViewHolder in the
 * view tag. Every bind resets the background, colours, icon and texts so nothing from the previous
 * record remains. One date formatter is built per adapter and reused for every row.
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
import com.evremex.maintenance.dataclasses.inventory.POReceive;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ReceiveListAdapter extends BaseAdapter {
    public static final String LOG_TAG = "com.evremex.maintenance.adapter.ReceiveListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<POReceive> mReceiveList;
    /**
     * Index into mReceiveList of the highlighted row; -1 means no row is highlighted, because
     * getView compares it directly with positions that start at 0.
     */
    private int mSelectedIndex; // the selected Receive index

    /**
     * Long-date format for the context's locale, shared by every row through
     * getReceiveDateToDisplay.
     */
    private final DateFormat mDateFormat;

    //////////////////////////////////////////////////////////////////////////////////

    private class ViewHolder {
        LinearLayout MainContainer;
        ImageView Icon;
        TextView POId;
        TextView InvLocation;
        TextView ReceiveDate;
        TextView Quantity;
    }

    /**
     * Starts with an empty list rather than null, so getCount returns 0 until setReceiveList
     * supplies records.
     */
    public ReceiveListAdapter(Context pContext) {
        mContext = pContext;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 保存本地时区设置（注意：我们需要这里的設置以便我们把正确的dateformat转换为System default')
        mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
        mDateFormat.setTimeZone(TimeZone.getDefault());

        mReceiveList = new ArrayList<POReceive>();
        mSelectedIndex = -1;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes the caller makes
     * to that list are seen by the adapter.
     */
    public ReceiveListAdapter(Context pContext, ArrayList<POReceive> pReceiveList) {
        mContext = pContext;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 保存本地时区设置（注意：我们需要这里的設置以便我们把正确的dateformat转换为System default')
        mDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext);
        mDateFormat.setTimeZone(TimeZone.getDefault());

        mReceiveList = pReceiveList;
        mSelectedIndex = -1;
    }

    public ArrayList<POReceive> getReceiveList() { return mReceiveList; }
    public void setReceiveList(ArrayList<POReceive> pReceiveList) { mReceiveList = pReceiveList; }

    public int getSelectedIndex() { return mSelectedIndex; }
    public void setSelectedIndex(int pSelectedIndex) { mSelectedIndex = pSelectedIndex; }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount() {
        // A null list counts as empty, for example after setReceiveList(null).
        return mReceiveList == null ? 0 : mReceiveList.size();
    }

    @Override
    public POReceive getItem(int pos) {
        return mReceiveList == null ? null : mReceiveList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The row id is the record's own id rather than its position, so an id stays with its
        // record if the list is reordered.
        return mReceiveList == null ? 0 : mReceiveList.get(pos).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        final ViewHolder viewHolder;

        // A null v means no recycled row is available, so a new row is inflated and its child
        // views are looked up once; otherwise the holder stored in the tag by an earlier call is
        // reused.
        if (v == null) {
            v = mInflater.inflate(R.layout.receive_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.MainContainer = (LinearLayout) v.findViewById(R.id.llMainContainer);
            viewHolder.Icon = (ImageView) v.findViewById(R.id.ivIcon);
            viewHolder.POId = (TextView) v.findViewById(R.id.tvPOId);
            viewHolder.InvLocation = (TextView) v.findViewById(R.id.tvInvLocation);
            viewHolder.ReceiveDate = (TextView) v.findViewById(R.id.tvReceiveDate);
            viewHolder.Quantity = (TextView) v.findViewById(R.id.tvQuantity);

        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Runs on both branches; on the reuse branch it writes the same holder back.
        v.setTag(viewHolder);

        // Both branches set the background and every text colour, because a recycled view may have
        // last shown the selected row. For example, with mSelectedIndex 2 the view used for row 2
        // gets white text, and if it is reused for row 5 it must return to the listItemProperty
        // and listItemInfo colours.
        if (mSelectedIndex == position) {
            viewHolder.MainContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
            viewHolder.POId.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.InvLocation.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.ReceiveDate.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.Quantity.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        else {
            viewHolder.MainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
            viewHolder.POId.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            viewHolder.InvLocation.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            viewHolder.ReceiveDate.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            viewHolder.Quantity.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
        }

        POReceive receive = mReceiveList.get(position);
        // A queued status takes precedence over an error message: a queued record gets the
        // to-be-synced icon, a record that is not queued but has a non-null, non-empty error
        // message gets no_icon, and any other record shows no icon.
        boolean bShowIcon = false;

        // 显示列表项图标（如果必要）
        if(receive.getStatus() == Common.ICTransactionStatusType.Queued.index()) {

            bShowIcon = true;
            Drawable sentIcon = mContext.getResources().getDrawable(R.drawable.tobe_synced_icon);
            viewHolder.Icon.setImageDrawable(sentIcon);
        }
        else if( receive.getErrorMessage()!=null && !receive.getErrorMessage().equals("") ) {

            bShowIcon = true;
            Drawable noIcon = mContext.getResources().getDrawable(R.drawable.no_icon);
            viewHolder.Icon.setImageDrawable(noIcon);
        }

        // INVISIBLE rather than GONE keeps the icon's space in the row layout. Setting it on every
        // bind also hides a drawable left over on a recycled row.
        if(bShowIcon){
            viewHolder.Icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.Icon.setVisibility(View.INVISIBLE);
        }

        // The PO id is passed as a format argument to the po_number string resource.
        viewHolder.POId.setText(mContext.getResources().getString(R.string.po_number, receive.getPOId()) );
        viewHolder.InvLocation.setText(receive.getInventoryLocation());
        viewHolder.ReceiveDate.setText(receive.getReceiveDateToDisplay(mDateFormat));
        // Shows how many detail entries the receive has, not a sum of their quantities.
        viewHolder.Quantity.setText(Integer.toString(receive.getDetails().size()));

        return v;
    }
}
