/*
 * Lists work order material items, showing each one's quantity, item type code and description,
 * and inventory location, and tracks one selected Item for callers. Quantities are formatted with
 * the DecimalFormat obtained once from Common.LocalDecimalFormat in the constructor. Rows whose
 * item has sync result messages get a red background; others have their background cleared.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.Item;
import com.evremex.maintenance.utilities.Common;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WorkOrderMaterialListAdapter extends BaseAdapter
{

    private Context mContext;
    private ArrayList<Item> mItemList;
    private Item mSelectedItem;

    private DecimalFormat mDecimalFormat;

    private static class ViewHolder
    {
        TextView quantity;
        TextView itemType;
        TextView description;
        TextView location;
    }

    public WorkOrderMaterialListAdapter(Context context, ArrayList<Item> itemList)
    {
        mContext = context;
        mItemList = itemList;

        mDecimalFormat = Common.LocalDecimalFormat();

    }

    @Override
    public int getCount()
    {
        return mItemList.size();
    }

    @Override
    public Item getItem(int position)
    {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public ArrayList<Item> getItemList()
    {
        return mItemList;
    }

    /**
     * Stores the selection and redraws so rows can reflect it.
     */
    public void setSelectedItemg(Item item)
    {
        mSelectedItem = item;
        notifyDataSetChanged();
    }

    public Item getSelectedItem()
    {
        return mSelectedItem;
    }

    public int getSelectedItemIndex()
    {
        // indexOf compares with equals and gives -1 when nothing is selected or the selected item
        // is no longer in the list.
        return mItemList.indexOf(mSelectedItem);
    }

    public void invalidateList()
    {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        Item item;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.material_detail_list_item, parent, false);

            holder = new ViewHolder();
            holder.quantity = (TextView) view.findViewById(R.id.quantity);
            holder.itemType = (TextView) view.findViewById(R.id.itemType);
            holder.location = (TextView) view.findViewById(R.id.location);
            holder.description = (TextView) view.findViewById(R.id.description);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // The tag is set on every call; for a recycled view this stores the same holder again.
        view.setTag(holder);
        item = mItemList.get(position);
        holder.quantity.setText(item.getQuantityToDisplay(mDecimalFormat));
        holder.itemType.setText(item.getItemTypeCodeToDisplay());
        holder.description.setText(item.getItemTypeDescToDisplay());
        holder.location.setText(item.getInvLocationCodeToDisplay());

        // A non-empty list of sync result messages marks the item red.
        if (!item.getSyncResultMessages().isEmpty())
        {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.red));
        }
        else
        {
            // Resource 0 removes the background, which a recycled view needs so a row that was red
            // does not stay red for an item without messages.
            view.setBackgroundResource(0);
        }

        return view;
    }
}
