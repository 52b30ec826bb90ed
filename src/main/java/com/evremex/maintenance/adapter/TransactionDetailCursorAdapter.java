/*
 * Binds rows of a database cursor to list items, turning each cursor row into a TransactionDetail
 * and showing its formatted quantity, item type code and item type description. The CursorAdapter
 * base class calls newView to inflate an empty row and bindView to fill it while the cursor is
 * positioned on that row. Any exception raised while reading or binding a row is logged, and
 * binding of that row stops.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.inventory.TransactionDetail;
import com.evremex.maintenance.utilities.Common;

import java.text.DecimalFormat;

public class TransactionDetailCursorAdapter extends CursorAdapter {
    public static final String LOG_TAG = "TransactionDetailCursorAdapter";

    private Context mContext;
    private LayoutInflater mInflater;

    // 数字格式化程序
    private final DecimalFormat mDecFormat;

    private class ViewHolder {
        LinearLayout mContainer;
        TextView mQuantity;
        TextView mItemType;
        TextView mDescription;
    }

    /////////////////////////////////////////////////////////////////////////

    public TransactionDetailCursorAdapter(Context pContext, Cursor pCursor, int pFlags) {
        super(pContext, pCursor, pFlags);

        mContext = pContext;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Created once per adapter and used to format the quantity on every row.
        mDecFormat = Common.LocalDecimalFormat();
    }

    /////////////////////////////////////////////////////////////////////////

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Only inflates the row; all content is set in bindView, which the base class calls for
        // both new and recycled views.
        return mInflater.inflate(R.layout.transactiondetail_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        try {

            // A new holder is built on every bind and never stored in the view tag, so the child
            // views are looked up each time a row is bound.
            final ViewHolder holder = new ViewHolder();

            holder.mContainer = (LinearLayout) view.findViewById(R.id.llMainContainer);
            holder.mQuantity = (TextView) view.findViewById(R.id.tvQuantity);
            holder.mItemType = (TextView) view.findViewById(R.id.tvItemType);
            holder.mDescription = (TextView) view.findViewById(R.id.tvDescription);

            // Reads the cursor's current row, so it depends on the cursor already being moved to
            // this item's position.
            TransactionDetail transactiondetail = new TransactionDetail(cursor);

            holder.mQuantity.setText(mDecFormat.format(transactiondetail.getQuantity()));
            holder.mItemType.setText(transactiondetail.getItemTypeCode());
            holder.mDescription.setText(transactiondetail.getItemTypeDesc());
        }
        catch(Exception ex){
            // Catching here keeps one bad row from stopping the list, and the row keeps whatever
            // text was set before the failure.
            Log.e(LOG_TAG, ex.getMessage());
        }
    }
}
