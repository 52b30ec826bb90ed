/*
 * Lists filter values, each with a checkbox, and keeps the checked values apart from the displayed
 * list so they survive narrowing. The Filter narrows the displayed list by case-insensitive
 * substring match against the list held when filtering first ran, then publishes the result and
 * refreshes the list. toggleItem and getView work on displayed positions, while checked state is
 * held by value.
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

import java.util.ArrayList;

public class WorkOrderFilterAdapter extends BaseAdapter implements Filterable {
  private Context mContext;
  private ArrayList<String> mFilterList;
  private ArrayList<String> mOriginalFilterList;
  private WorkOrderListFilterFilter mFilter;
  private ArrayList<String> mCheckedList;

  public WorkOrderFilterAdapter(Context context, ArrayList<String> filterList) {
    mContext = context;
    mFilterList = filterList;
    mCheckedList = new ArrayList<String>();
    mFilter = new WorkOrderListFilterFilter();
  }

  /**
   * The preselected list is stored itself, not copied, so toggleItem changes the caller's list in
   * place until clearItems replaces it.
   */
  public WorkOrderFilterAdapter(Context context, ArrayList<String> filterList, ArrayList<String> preselected) {
    mContext = context;
    mFilterList = filterList;
    mCheckedList = preselected;
    mFilter = new WorkOrderListFilterFilter();
  }

  public void setPreselected(ArrayList<String> preselected) {
    mCheckedList = preselected;
  }

  public ArrayList<String> getCheckedItems() {
    return mCheckedList;
  }

  public void clearItems() {
    mCheckedList = new ArrayList<String>();
    this.notifyDataSetChanged();
  }

  /**
   * Adds or removes the value at a displayed position. Equal values in the list share one checked
   * state.
   */
  public void toggleItem(int postion) {
    String item = this.getItem(postion);
    if (mCheckedList.contains(item)) {
      mCheckedList.remove(item);
    } else {
      mCheckedList.add(item);
    }
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mFilterList.size();
  }

  @Override
  public String getItem(int postion) {
    return mFilterList.get(postion);
  }

  @Override
  public long getItemId(int postion) {
    return postion;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    ViewHolder holder;
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.filter_lookup_item, parent, false);
      holder = new ViewHolder();

      holder.item = (TextView) view.findViewById(R.id.tvValue);
      holder.icon = (ImageView) view.findViewById(R.id.ivIcon);

      view.setTag(holder);

    } else {
      holder = (ViewHolder) view.getTag();
    }
    String item = mFilterList.get(position);
    holder.item.setText(item);

    // With no checked values every box is drawn empty. The icon is set on every call, so recycled
    // views never keep another row's state.
    if (mCheckedList != null && mCheckedList.size() > 0) {
      if (mCheckedList.contains(item)) {
        holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_checked));
      } else {
        holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
      }
    } else {
      holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
    }
    return view;
  }

  @Override
  public Filter getFilter() {
    return mFilter;
  }

  private static class ViewHolder {
    TextView item;
    ImageView icon;
  }

  private class WorkOrderListFilterFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence filter) {
      FilterResults filterResults = new FilterResults();
      ArrayList<String> newList = new ArrayList<String>();

      // Cache the original list on first use, then filter against it
      if (mOriginalFilterList == null) {
        mOriginalFilterList = mFilterList;
      }

      // An empty filter matches every value, which restores the full cached list. A null filter
      // leaves the result values unset.
      if (filter != null && mOriginalFilterList != null && mOriginalFilterList.size() > 0) {
        for (int i = 0; i < mOriginalFilterList.size(); i++) {
          String filterName = mOriginalFilterList.get(i);
          if (filterName.toLowerCase().contains(filter.toString().toLowerCase())) {
            newList.add(filterName);
          } else if (filterName.toLowerCase().contains(filter.toString().toLowerCase())) {
            newList.add(filterName);
          }
        }
        filterResults.values = newList;
      }
      return filterResults;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
      @SuppressWarnings("unchecked")
      ArrayList<String> filteredList = (ArrayList<String>) filterResults.values;

      // Unset values, from a null filter or an empty cached list, become an empty displayed list.
      if (filteredList == null) {
        mFilterList = new ArrayList<String>();
      } else {
        mFilterList = filteredList;
      }

      notifyDataSetChanged();
    }
  }
}
