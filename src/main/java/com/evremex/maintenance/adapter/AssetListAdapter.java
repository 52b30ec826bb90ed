/*
 * Shows assets in a list with one highlighted row and a status icon per row, and narrows the list
 * by typed text through AssetFilter. Filtering matches against a snapshot in mOrigList, taken from
 * mAssetList on the first pass after construction or after setAssetList; each pass replaces
 * mAssetList with matches from that snapshot, so a wider search brings back rows a narrower one
 * removed. setAssetList and the filter's worker thread share mOrigList under a lock on the
 * adapter, and a result published after setAssetList has cleared the snapshot is dropped.
 */
package com.evremex.maintenance.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;

import java.util.ArrayList;

public class AssetListAdapter extends BaseAdapter implements Filterable {
    public static final String LOG_TAG = "com.evremex.maintenance.adapter.AssetListAdapter";

    private Context mContext;
    /**
     * Rows currently shown; after a filter pass this holds only the matches.
     */
    private ArrayList<Asset> mAssetList;
    /**
     * Unfiltered base for filtering; null until the first pass and reset to null by setAssetList
     * so the next pass starts from the new list.
     */
    private ArrayList<Asset> mOrigList;
    private AssetFilter mFilter;
    /**
     * -1 means no row is highlighted, since positions start at 0.
     */
    private int mSelectedIndex = -1;

    public AssetListAdapter(Context mainContext) {
        mContext = mainContext;
        mAssetList = new ArrayList<Asset>();
        mOrigList = null;
        mFilter = new AssetFilter();
    }

    public AssetListAdapter(Context mainContext, ArrayList<Asset> assetList) {
        mContext = mainContext;
        mAssetList = assetList;
        mOrigList = null;
        mFilter = new AssetFilter();
    }

    public ArrayList<Asset> getAssetList() {
        return mAssetList;
    }

    public void setAssetList(ArrayList<Asset> assetList) {
        // Both fields change together under the lock so a filter pass cannot pair the new list
        // with the old snapshot; no notifyDataSetChanged is called here, so the view changes when
        // the caller refreshes it.
        synchronized (this) {
            mAssetList = assetList;
            mOrigList = null;
        }
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Only stores the position; the highlight moves when rows are next redrawn.
        mSelectedIndex = index;
    }

    @Override
    public int getCount() {
        return mAssetList.size();
    }

    @Override
    public Asset getItem(int index) {
        return mAssetList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids are positions in the current, possibly filtered, list, so the same asset can get a
        // different id after filtering.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.asset_list_item, parent, false);

            holder = new ViewHolder();
            holder.mMainContainer = (LinearLayout) v.findViewById(R.id.llAssetItemContainer);
            holder.mIcon = (ImageView) v.findViewById(R.id.ivIcon);
            holder.mCode = (TextView) v.findViewById(R.id.tvAssetCode);
            holder.mProp = (TextView) v.findViewById(R.id.tvAssetProp);
            holder.mUnit = (TextView) v.findViewById(R.id.tvAssetUnit);
            holder.mName = (TextView) v.findViewById(R.id.tvAssetName);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        v.setTag(holder);

        // Both branches set every color and the background because a recycled row would otherwise
        // keep the look of the row it last showed.
        if (mSelectedIndex == index) {
            holder.mMainContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
            holder.mCode.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.mProp.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.mUnit.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.mMainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
            holder.mCode.setTextColor(mContext.getResources().getColor(R.color.blue));
            holder.mProp.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            holder.mUnit.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
        }

        Asset asset = mAssetList.get(index);
        // A non-empty error message wins: such an asset shows the not-synced icon even if it also
        // has pending edits.
        if (asset.getErrorMessage() != null && !asset.getErrorMessage().equals("")) {
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.not_synced_icon));
        } else if ((asset.getNewMeterCount() > 0 && asset.getNewDateAsOf() != null) ||
                (asset.getNewLatitude() != 0 && asset.getNewLongitude() != 0) ||
                asset.getTagNew() != null) {
            // Pending edits are a new meter count above 0 with an as-of date, a new latitude and
            // longitude that are both nonzero, or a non-null new tag; latitude 0 with longitude
            // 12.5 counts as no location change.
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.edit));
        } else
            holder.mIcon.setVisibility(View.INVISIBLE);

        holder.mCode.setText(asset.getCode());
        holder.mName.setText(asset.getName());
        holder.mProp.setText(asset.getPropertyCode());
        holder.mUnit.setText(asset.getUnitCode());

        return v;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * UI Holder object to improve performance
     */
    private class ViewHolder {
        LinearLayout mMainContainer;
        ImageView mIcon;
        TextView mCode;
        TextView mProp;
        TextView mUnit;
        TextView mName;
    }

    /**
     * Filter object to filter the data using auto-completion
     */
    @SuppressWarnings("unchecked")
    private class AssetFilter extends Filter {

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();
            ArrayList<Asset> mSourceAssetList = new ArrayList<Asset>();

            ArrayList<Asset> origList;
            // performFiltering runs on the filter's worker thread, so the snapshot is read and set
            // under the same lock setAssetList uses.
            synchronized (AssetListAdapter.this) {
                if (mOrigList == null)
                    mOrigList = mAssetList;
                origList = mOrigList;
            }

            // A null filter text or an empty base leaves results.values null, which publishResults
            // turns into an empty list.
            if (filterString != null && origList != null && origList.size() > 0) {
                for (int i = 0; i < origList.size(); i++) {
                    Asset a = origList.get(i);

                    // Matching is a case-insensitive substring test on code, name or unit code:
                    // "PU" becomes "pu", which matches the name "Pump" but not "Valve".
                    if (a.getCode().toLowerCase().contains(filterString.toString().toLowerCase()) ||
                            a.getName().toLowerCase().contains(filterString.toString().toLowerCase()) ||
                            a.getUnitCode().toLowerCase().contains(filterString.toString().toLowerCase())) {
                        mSourceAssetList.add(a);
                    }
                }

                results.values = mSourceAssetList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Asset> filtered = (ArrayList<Asset>) results.values;

            // A list set while this pass ran stays; its caller has already refreshed the view.
            if (mOrigList == null && mAssetList != null)
                return;

            if (filtered == null)
                mAssetList = new ArrayList<Asset>(0);
            else
                mAssetList = filtered;

            notifyDataSetChanged();
        }

    }
}
