/*
 * Shows item types as code and description rows with a checkbox icon and keeps the checked
 * selection as a list of type codes. toggleItem flips a row's code in that list and redraws, and
 * getView draws each row's icon from it. ItemTypeFilter narrows the shown list by a
 * case-insensitive substring match on code or description, searching the full list saved on its
 * first run. Because the selection is held by code rather than by position, checked types stay
 * checked when filtering changes which rows are shown.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.ItemType;

import java.util.ArrayList;

public class WorkOrderItemTypeAdapter extends BaseAdapter implements Filterable
{

    private ArrayList<ItemType>     mItemTypeList;
    private ArrayList<ItemType>     mOriginalItemTypeList;
    /**
     * Holds type codes, so membership checks use String equality and are unaffected by the order
     * or filtering of mItemTypeList.
     */
    private ArrayList<String>       mCheckedItemTypeList;    
    private Context                 mContext;
    private ItemTypeFilter          mFilter;

    public WorkOrderItemTypeAdapter(Context c, ArrayList<ItemType> arrList)
    {
        this.mContext = c;
        this.mItemTypeList = arrList;
        mFilter = new ItemTypeFilter();
        mCheckedItemTypeList = new ArrayList<String>();
    }

    public ArrayList<String> getCheckedItems()
    {
        return mCheckedItemTypeList;
    }
    
    /**
     * Replaces the list by reference without redrawing, so rows already drawn keep their icons
     * until the next notify.
     */
    public void setPreselected(ArrayList<String> preselectedItemType)
    {
        mCheckedItemTypeList = preselectedItemType;
    }

    /**
     * A fresh empty list, then a redraw so every row shows the unchecked icon.
     */
    public void clearItems()
    {
        mCheckedItemTypeList = new ArrayList<String>();
        this.notifyDataSetChanged();
    }

    public void toggleItem(int position)
    {
        // getItem reads the current, possibly filtered list, so the position refers to the row as
        // displayed.
        ItemType itemType = this.getItem(position);
        if (mCheckedItemTypeList.contains(itemType.getCode()))
        {
            mCheckedItemTypeList.remove(itemType.getCode());
        }
        else
        {
            mCheckedItemTypeList.add(itemType.getCode());
        }
        this.notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        TextView  code;
        TextView  desc;
        ImageView icon;
    }

    public int getCount()
    {
        return mItemTypeList.size();
    }

    public ItemType getItem(int position)
    {
        return mItemTypeList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder holder;

        ItemType itemType;

        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.two_value_lookup_item, parent, false);
            holder = new ViewHolder();
            holder.code = (TextView) view.findViewById(R.id.tvCode);
            holder.desc = (TextView) view.findViewById(R.id.tvDesc);
            holder.icon = (ImageView) view.findViewById(R.id.ivIcon);
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        itemType = mItemTypeList.get(position);

        holder.code.setText(itemType.getCode());
        holder.desc.setText(itemType.getDesc());

        // A null or empty selection draws every row unchecked without any lookup.
        if (mCheckedItemTypeList != null && mCheckedItemTypeList.size() > 0)
        {
            if (mCheckedItemTypeList.contains(itemType.getCode()))
            {
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_checked));
            }
            else
            {
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
            }
        }
        else
        {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
        }

        return view;
    }

    public Filter getFilter()
    {
        return mFilter;
    }

    private class ItemTypeFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            
            FilterResults results = new FilterResults();
            ArrayList<ItemType> newList = new ArrayList<ItemType>();
                
            // The unfiltered list is saved on the first filtering and every later search runs
            // against it, so typing "pu" and then backspacing to "p" widens the result again
            // instead of searching only the narrowed list.
            if (mOriginalItemTypeList == null)
            {
                mOriginalItemTypeList = mItemTypeList;
            }

            // A null constraint or an empty saved list leaves results.values null, which
            // publishResults turns into an empty list; an empty string matches every type because
            // contains("") is always true.
            if (constraint != null && mOriginalItemTypeList != null && mOriginalItemTypeList.size() > 0)
            {
                for (int i = 0; i < mOriginalItemTypeList.size(); i++)
                {
                    ItemType itemType = mOriginalItemTypeList.get(i);
                    // Both sides are lower-cased, so the constraint "PU" matches a code "pump" or
                    // a description containing "Pull".
                    if (itemType.getCode().toLowerCase().contains(constraint.toString().toLowerCase()) 
                    		|| itemType.getDesc().toLowerCase().contains(constraint.toString().toLowerCase()))
                    {
                        newList.add(itemType);
                    }
                }
                results.values = newList;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Replaces the displayed list with the filtered one (or an empty list when nothing was
            // produced) and redraws; the saved original is left untouched.
            ArrayList<ItemType> arrList = (ArrayList<ItemType>) results.values;
            if (arrList == null)
                mItemTypeList = new ArrayList<ItemType>();
            else
                mItemTypeList = arrList;
            notifyDataSetChanged();
        }

    }
}
