/*
 * Binds physical inventory rows from a cursor, highlighting the row whose id matches the stored
 * selected id and marking rows that have an error or are queued for sync. Each row's data is read
 * into a PhysicalInventory built from the cursor's current position. If binding fails, the row is
 * blanked rather than left showing another record.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.utilities.Common;

public class PhysicalInventoryCursorAdapter extends CursorAdapter {

    /**
     * Id of the highlighted row; -1 until a selection is set.
     */
    private long mSelectedId;
    private Context mContext;
    private LayoutInflater mInflater;

    public static final String LOG_TAG = "PhysicalInventoryCursorAdapter";

    public PhysicalInventoryCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context,cursor,flags);
        mContext = context;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSelectedId = -1;
    }

    public long getSelectedId() {
        return mSelectedId;
    }

    /**
     * Only stores the id; the highlight changes when rows are next bound, so callers must refresh
     * the list to see it.
     */
    public void setSelectedId(long mSelectedId) {
        this.mSelectedId = mSelectedId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        return mInflater.inflate(R.layout.physical_inventory_list_item,parent,false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A fresh holder is filled on every bind and nothing is kept in the view's tag, so each
        // bind repeats the view lookups.
        ViewHolder holder = new ViewHolder();
        try{
            holder.mContainer = (LinearLayout)view.findViewById(R.id.llMainContainer);
            holder.mIcon = (ImageView)view.findViewById(R.id.ivIcon);
            holder.mPhysInvCode = (TextView)view.findViewById(R.id.tvPhysicalInventory);
            holder.mInvLocation = (TextView)view.findViewById(R.id.tvInventoryLocation);
            holder.mWorkListCode = (TextView)view.findViewById(R.id.tvWorkList);

            PhysicalInventory item = new PhysicalInventory(cursor);

            // The selected row gets the active background and white text; others get the inactive
            // background with property and info colors.
            if(mSelectedId == item.getId()){
                holder.mContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
                holder.mPhysInvCode.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.mInvLocation.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.mWorkListCode.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                holder.mContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
                holder.mPhysInvCode.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
                holder.mInvLocation.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
                holder.mWorkListCode.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
            }

            //icon selection
            if(item.getErrorMessage() != null && !item.getErrorMessage().equals("")) {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_icon));
            } else if(item.getStatus() == Common.ICTransactionStatusType.Queued.index()){
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tobe_synced_icon));
            } else {
                holder.mIcon.setVisibility(View.INVISIBLE);
            }

            holder.mPhysInvCode.setText(item.getPhysicalInventoryCodeToDisplay());
            holder.mInvLocation.setText(item.getInventoryLocationToDisplay());
            holder.mWorkListCode.setText(item.getWorkListCodeToDisplay());
        } catch(Exception ex){
            // The exception and its stack trace are logged before the row is reset below.
            Log.e(LOG_TAG,"Could not bind physical inventory row",ex);
            // A recycled row must not keep the previous inventory's text and highlight.
            holder.mContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
            holder.mIcon.setVisibility(View.INVISIBLE);
            holder.mPhysInvCode.setText("");
            holder.mInvLocation.setText("");
            holder.mWorkListCode.setText("");
        }
    }


    private class ViewHolder{
        LinearLayout mContainer;
        ImageView mIcon;
        TextView mPhysInvCode;
        TextView mInvLocation;
        TextView mWorkListCode;
    }
}
