/*
 * Binds cursor rows of pending UPC assignments to list rows that show the UPC, item type code and
 * item type description. The cursor adapter calls newView to inflate and bindView to fill each
 * row. bindView builds an ItemTypeAddUPC from the current cursor row and styles the row by
 * comparing its id with the selected id. Errors during binding are logged, and the row is left as
 * it was.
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
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddUPC;

public class ItemTypeAddUPCCursorAdapter extends CursorAdapter {
	public static final String LOG_TAG = "ItemTypeAddUPCCursorAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Selection is tracked by row id, not position, so the highlight follows the entry across
	 * re-queries. The starting value -1 matches no row.
	 */
	private long mSelectedId;

	@SuppressWarnings("deprecation")
	public ItemTypeAddUPCCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mSelectedId = -1;
	}

	public long getSelectedId() {
		return mSelectedId;
	}

	public void setSelectedId(long selectedId) {
		this.mSelectedId = selectedId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.itemtype_addupc_list_item, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// The holder is rebuilt on every bind and never stored in the tag, so the child
			// lookups run each time.
			final ViewHolder holder = new ViewHolder();
			
			holder.mContainer = (LinearLayout)view.findViewById(R.id.llMainContainer);
			holder.mIcon = (ImageView)view.findViewById(R.id.ivIcon);
			holder.mUPC = (TextView)view.findViewById(R.id.tvUPC);
			holder.mItemType = (TextView)view.findViewById(R.id.tvItemType);
			holder.mDescription = (TextView)view.findViewById(R.id.tvDescription);
			
			final ItemTypeAddUPC upc = new ItemTypeAddUPC(cursor);
			
			// Every color and the background are set in both branches, so a recycled row never
			// keeps stale selection styling.
			if (mSelectedId == upc.getId()) {
				holder.mContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
				holder.mUPC.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.mItemType.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.mDescription.setTextColor(mContext.getResources().getColor(R.color.white));
			} else {
				holder.mContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
				holder.mUPC.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
				holder.mItemType.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
				holder.mDescription.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
			}
			
			// The icon always shows. A null or empty error message gives the to-be-synced icon,
			// and anything else gives the error icon.
			if (upc.getErrorMessage() == null || upc.getErrorMessage().equals(""))
				holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tobe_synced_icon));
			else
				holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_icon));

			holder.mUPC.setText(upc.getUPC());
			holder.mItemType.setText(upc.getItemTypeCodeToDisplay());
			holder.mDescription.setText(upc.getItemTypeDescriptionToDisplay());
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
	}

	private class ViewHolder {
		LinearLayout mContainer;
		ImageView mIcon;
		TextView mUPC;
		TextView mItemType;
		TextView mDescription;
	}
}
