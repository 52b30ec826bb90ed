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
import com.evremex.maintenance.dataclasses.setup.AssetLookup;

import java.util.ArrayList;

/**
 * Asset lookup list with optional check boxes, selection kept by asset code, filterable by code or
 * name.
 */
public class AssetLookupAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private ArrayList<? extends AssetLookup> mAssetList;
    /**
     * The unfiltered list, saved on the first filter pass and never reset here, so every later
     * filter searches the list given to the constructor.
     */
    private ArrayList<? extends AssetLookup> mOriginalAssetList;
    /**
     * Selection is kept by code, not position, so it survives filtering; assets sharing a code are
     * checked together.
     */
    private ArrayList<String> mCheckedAssetList;
    private AssetFilter mFilter;
    private boolean mShowCheckbox;

    /**
     * Constructor of the AssetLookupAdapter class
     *
     * @param context   (Context)	 => The parent context
     * @param assetList (ArrayList) => The asset lookup list
     */
    public AssetLookupAdapter(Context context, ArrayList<? extends AssetLookup> assetList) {
        mContext = context;
        mAssetList = assetList;
        mFilter = new AssetFilter();
        mCheckedAssetList = new ArrayList<String>();
        // Check boxes are shown unless turned off.
        mShowCheckbox = true;
    }

    /**
     * @return (ArrayList) The list of checked assets
     */
    public ArrayList<String> getCheckedItems() {
        return mCheckedAssetList;
    }

    public void setShowCheckbox(boolean show) {
        mShowCheckbox = show;
    }

    public void setPreselected(ArrayList<String> items) {
        // The given list becomes the checked list itself, so later toggles change the caller's
        // list too.
        mCheckedAssetList = items;
    }

    /**
     * Method that clears all selected items
     */
    public void clearItems() {
        // A new list rather than clear(), so a list passed in or handed out earlier keeps its
        // contents.
        mCheckedAssetList = new ArrayList<String>();
        notifyDataSetChanged();
    }

    /**
     * Method that toggles the checked state of the item at the given index
     */
    public void toggleItem(int index) {
        // The index is a position in the current, possibly filtered, list; the code of that row is
        // added if absent, else removed once.
        AssetLookup a = getItem(index);
        if (mCheckedAssetList.contains(a.getCode()))
            mCheckedAssetList.remove(a.getCode());
        else
            mCheckedAssetList.add(a.getCode());

        notifyDataSetChanged();
    }

    /**
     * Method that returns the number of objects in the asset lookup list
     *
     * @return count (Integer) => The number of objects in the list
     */
    @Override
    public int getCount() {
        return mAssetList.size();
    }

    /**
     * Method that returns a certain object from the asset lookup list based on the indicator
     *
     * @param index (Integer) => The indicator for the object
     * @return assetLookup (AssetLookup) => The asset lookup object to be returned
     */
    @Override
    public AssetLookup getItem(int index) {
        return mAssetList.get(index);
    }

    /**
     * Method that returns the id of object based on the indicator
     *
     * @return index (Integer) => The object id
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Method that returns the view of certain object in the asset lookup list based on the indicator
     *
     * @param index       (Integer) => Indicates the index of the object in the asset data set
     * @param convertView (View) 	  => A recycled view that can be reused
     * @param parent	  (ViewGroup) => The parent view
     * @return	v (View) => The view that will be displayed
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.two_value_lookup_item, parent, false);

            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.tvCode);
            holder.name = (TextView) convertView.findViewById(R.id.tvDesc);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AssetLookup assetLookup = mAssetList.get(index);
        holder.code.setText(assetLookup.getCode());
        holder.name.setText(assetLookup.getName());

        // With check boxes off the icon is not touched, keeping whatever the layout sets.
        if (mShowCheckbox) {
            // A null or empty checked list shows every box unchecked.
            if (mCheckedAssetList != null && mCheckedAssetList.size() > 0) {
                if (mCheckedAssetList.contains(assetLookup.getCode()))
                    holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box_checked));
                else
                    holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
            } else
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check_box));
        }

        return convertView;
    }

    /**
     * @return mFilter (AssetFilter) The asset filter object
     */
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Filter class to filter assets using an auto-completion filter
     */
    private class AssetFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();
            ArrayList<AssetLookup> mSourceAssetList = new ArrayList<AssetLookup>();

            // Saved once, so narrowing or widening a query always searches the full list.
            if (mOriginalAssetList == null)
                mOriginalAssetList = mAssetList;

            // A null query leaves results.values null, which publishResults turns into an empty
            // list.
            if (filterString != null && mOriginalAssetList != null && mOriginalAssetList.size() > 0) {
                for (int i = 0; i < mOriginalAssetList.size(); i++) {
                    AssetLookup a = (AssetLookup) mOriginalAssetList.get(i);

                    // Case-insensitive substring match on code or name only; unlike the asset
                    // list, unit codes are not searched.
                    if (a.getCode().toLowerCase().contains(filterString.toString().toLowerCase()) ||
                            a.getName().toLowerCase().contains(filterString.toString().toLowerCase())) {
                        mSourceAssetList.add(a);
                    }
                }

                results.values = mSourceAssetList;
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<AssetLookup> filtered = (ArrayList<AssetLookup>) results.values;

            // No results means an empty list, never null, so getCount and toggleItem keep working.
            if (filtered == null)
                mAssetList = new ArrayList<AssetLookup>();
            else
                mAssetList = filtered;

            notifyDataSetChanged();
        }

    }

    /**
     * Class that is used to hold the UI elements within the view
     */
    private static class ViewHolder {
        TextView code;
        TextView name;
        ImageView icon;
    }
}
