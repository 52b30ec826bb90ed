/*
 * Shows lookup items as one-, two- or three-value rows, with optional checkboxes for picking
 * several items. In multi mode toggleItem adds or removes an item's code from the checked list,
 * and getView draws each checkbox from that list. The filter searches a snapshot of the full list
 * taken on its first run and replaces the shown list with the matches. Positions used by
 * toggleItem and getItem therefore refer to the current filtered list.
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
import com.evremex.maintenance.dataclasses.setup.BaseLookupItem;

import java.util.ArrayList;

public class LookupAdapter<T extends BaseLookupItem> extends BaseAdapter implements Filterable {
	private boolean mIsMulti = false;
	private Context mContext;
	private LayoutInflater mInflater;
	private ValueType mType;
	private ArrayList<T> mItemList;
	/**
	 * Checked items are stored by code, so two items that share a code are checked and unchecked
	 * together.
	 */
	private ArrayList<String> mCheckedList;
	
	/**
	 * Chooses the row layout: One shows a single value, Two shows code and description, and Three
	 * shows code and name.
	 */
	public enum ValueType {
		One,
		Two,
		Three,
	}
	
	/**
	 * Set on the first filter run to the list shown at that moment, and never reset. Later filters
	 * always search this full list, not the previous result.
	 */
	private ArrayList<T> mOriginalList;
	private LookupFilter mFilter;
	
	public LookupAdapter(Context context, ArrayList<T> lookupList, ValueType type, boolean isMulti) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mType = type;
		mItemList = lookupList;
		mFilter = new LookupFilter();
		mCheckedList = new ArrayList<String>();
		mIsMulti = isMulti;
	}
		
	public ArrayList<String> getCheckedItems() {
		return mCheckedList;
	}
	
	/**
	 * Keeps the caller's list by reference, so later toggles change that same list. The rows
	 * redraw only on the next notifyDataSetChanged.
	 */
	public void setPreselected(ArrayList<String> cList) {
		mCheckedList = cList;
	}
	
	public void clearItems() {
		mCheckedList = new ArrayList<String>();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Removing by the code string drops the first equal entry. Adding never creates a duplicate,
	 * because an existing code is removed instead.
	 */
	public void toggleItem(int position) {
		T list = getItem(position);
		if (mCheckedList.contains(list.getCode()))
			mCheckedList.remove(list.getCode());
		else
			mCheckedList.add(list.getCode());
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public T getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		
		// The holder stores only the views the chosen layout has. For One, desc stays null, which
		// the guarded setText below depends on.
		if (view == null) {
			holder = new ViewHolder();

			switch (mType) {
			case One:
				view = mInflater.inflate(R.layout.filter_lookup_item, parent, false);
				holder.code = (TextView) view.findViewById(R.id.tvValue);
				break;
				
			case Two:
				view = mInflater.inflate(R.layout.two_value_lookup_item, parent, false);
				holder.code = (TextView) view.findViewById(R.id.tvCode);
				holder.desc = (TextView) view.findViewById(R.id.tvDesc);
				break;
			case Three:
				view = mInflater.inflate(R.layout.three_value_lookup_item, parent, false);
				holder.code = (TextView) view.findViewById(R.id.tvCode);
				holder.desc = (TextView) view.findViewById(R.id.tvName);
				break;
			}
			
			// Each layout is expected to contain ivIcon.
			holder.icon = (ImageView) view.findViewById(R.id.ivIcon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Reads the current, possibly filtered list, matching the positions the list view uses.
		BaseLookupItem item = mItemList.get(position);
		holder.code.setText(item.getCode());
		
		// The One layout has no description view.
		if (mType != ValueType.One)
			holder.desc.setText(item.getDescription());
		
		if (mIsMulti) {
			holder.icon.setVisibility(View.VISIBLE);
			// A null or empty checked list shows every box unchecked.
			if (mCheckedList != null && mCheckedList.size() > 0) {
				if (mCheckedList.contains(item.getCode())) {
					holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_checked));
				} else {
					holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
				}
			} else {
				holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
			}
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}
	
	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	public class LookupFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults oReturn = new FilterResults();
			final ArrayList<T> results = new ArrayList<T>();
						
			// Snapshots the full list on the first run so narrowing the text later does not lose
			// items a previous filter removed.
			if (mOriginalList == null) {
				mOriginalList = mItemList;
			}
			
			// With a null constraint, values stays null and publishResults shows an empty list. An
			// empty string matches every item, because each string contains "".
			if (constraint != null) {
				if (mOriginalList != null && mOriginalList.size() > 0) {
					for (int i = 0 ; i < mOriginalList.size(); i++) {
						T actual = mOriginalList.get(i);
						// Case-insensitive substring match on the code, or on the description when
						// it is not null. For example, "ab" matches the code "XAB1".
						if ((actual.getCode().toLowerCase().contains(constraint.toString().toLowerCase()) || (actual.getDescription() != null && actual.getDescription().toLowerCase().contains(constraint.toString().toLowerCase()))))
							results.add(actual);
					}
					oReturn.values = results;
				}
			}
			return oReturn;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Null results, from a null constraint or an empty original list, become an empty
			// list, so getCount never sees null.
			mItemList = (ArrayList<T>)results.values;
			if (mItemList == null)
				mItemList = new ArrayList<T>();
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		TextView code;
		TextView desc;
		ImageView icon;
		TextView note;
	}
}
