/*
 * Lookup list of physical inventories with a checkbox per row and a text filter over code and
 * notes. Checked rows are remembered by inventory code, not position, so their state survives
 * filtering. The filter keeps the first list it sees as the full source and replaces the displayed
 * list with the matches each time it publishes. toggleItem and getItem use positions in the
 * currently displayed, filtered list.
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
import com.evremex.maintenance.dataclasses.inventory.PhysicalInventory;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

public class PhysicalInventoryLookupAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private ArrayList<PhysicalInventory> mFilterList;
    /**
     * Full list searched by the filter; set from the displayed list on the first filtering and
     * never replaced afterwards.
     */
    private ArrayList<PhysicalInventory> mOriginalFilterList;
    private ArrayList<String> mCheckedList;
    private PhysicalInventoryFilter mFilter;
    private DateFormat mDF;


    public PhysicalInventoryLookupAdapter(Context context, ArrayList<PhysicalInventory> list){
        mContext = context;
        mFilterList = list;
        mCheckedList = new ArrayList<String>();
        mFilter = new PhysicalInventoryFilter();
        mDF = Common.LocaleDateFormat(mContext);
    }

    public PhysicalInventoryLookupAdapter(Context context, ArrayList<PhysicalInventory> list, ArrayList<String> checkedList){
        mContext = context;
        mFilterList = list;
        mCheckedList = checkedList;
        mFilter = new PhysicalInventoryFilter();
        mDF = Common.LocaleDateFormat(mContext);
    }

    /**
     * Stores the caller's list itself without redrawing, so toggling afterwards edits that list.
     */
    public void setPreselected(ArrayList<String> selected){
        mCheckedList = selected;
    }

    public ArrayList<String> getCheckedItems(){
        return mCheckedList;
    }

    /**
     * Replaces the list with a new empty one instead of clearing it, so a list given by the caller
     * keeps its entries.
     */
    public void clearItems(){
        mCheckedList = new ArrayList<String>();
        notifyDataSetChanged();
    }

    /**
     * Position is in the filtered list. Example: with rows filtered to two items, position 1
     * toggles the second match's code, adding it if absent and removing it if present.
     */
    public void toggleItem(int position){
        PhysicalInventory item = getItem(position);
        if(mCheckedList.contains(item.getPhysicalInventoryCode())){
            mCheckedList.remove(item.getPhysicalInventoryCode());
        } else{
            mCheckedList.add(item.getPhysicalInventoryCode());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFilterList.size();
    }

    @Override
    public PhysicalInventory getItem(int position) {
        return mFilterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.three_value_lookup_item,parent,false);
            holder = new ViewHolder();

            holder.code = (TextView)convertView.findViewById(R.id.tvCode);
            holder.name = (TextView)convertView.findViewById(R.id.tvName);
            holder.note = (TextView)convertView.findViewById(R.id.tvNote);
            holder.icon = (ImageView)convertView.findViewById(R.id.ivIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        PhysicalInventory item = mFilterList.get(position);
        holder.code.setText(item.getPhysicalInventoryCodeToDisplay());
        holder.name.setText(item.getDateInventoriedToDisplay(mDF));
        holder.note.setText(item.getPhysicalInventoryNotesToDisplay());

        // A null or empty checked list shows every box unchecked.
        if(mCheckedList != null && mCheckedList.size() > 0){
            if(mCheckedList.contains(item.getPhysicalInventoryCode())){
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_checked));
            } else{
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
            }
        } else{
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
        }

        return convertView;
    }

    private static class ViewHolder{
        TextView code;
        TextView name;
        TextView note;
        ImageView icon;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class PhysicalInventoryFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<PhysicalInventory> tempList = new ArrayList<PhysicalInventory>();

            // Done here rather than in the constructor, so the full list is whatever was displayed
            // before the first search.
            if(mOriginalFilterList == null)
                mOriginalFilterList = mFilterList;

            // Matching is a case-insensitive substring test on code or notes. Example: "ab"
            // matches code "XAB-1". An empty constraint matches every item, while a null
            // constraint or an empty source leaves values null.
            if(constraint != null && mOriginalFilterList != null && mOriginalFilterList.size() > 0){
                for(int i = 0; i < mOriginalFilterList.size(); i++){
                    PhysicalInventory thisItem = mOriginalFilterList.get(i);
                    if(thisItem.getPhysicalInventoryCode().toLowerCase().contains(constraint.toString().toLowerCase())
                            || thisItem.getPhysicalInventoryNotes().toLowerCase().contains(constraint.toString().toLowerCase())){
                        tempList.add(thisItem);
                    }
                }
                filterResults.values = tempList;
            }

            return  filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<PhysicalInventory> tempList = (ArrayList<PhysicalInventory>)results.values;
            // Null values, from a null constraint or an empty source, empty the displayed list
            // rather than restoring the full one.
            if(tempList == null)
                mFilterList = new ArrayList<PhysicalInventory>();
            else
                mFilterList = tempList;

            notifyDataSetChanged();
        }
    }
}
