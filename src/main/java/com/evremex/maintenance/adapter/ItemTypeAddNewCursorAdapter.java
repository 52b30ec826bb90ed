/*
 * Binds cursor rows of new inventory item entries to list rows that show UPC, location,
 * description and quantity. The cursor adapter calls newView to inflate a row and bindView to fill
 * it. Each row is turned into an ItemTypeAddNew object and styled by comparing its id with the
 * selected id. Any failure while binding is logged, and the row is left as it was.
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
import com.evremex.maintenance.dataclasses.inventory.ItemTypeAddNew;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ItemTypeAddNewCursorAdapter extends CursorAdapter {
	public static final String LOG_TAG = "ItemTypeAddNewCursorAdapter";

	private Context mContext; 
	/**
	 * Formats quantities in the default locale with at most four decimal places. For example
	 * 1.23456 becomes "1.2346" and 2.5 stays "2.5".
	 */
	private DecimalFormat mDF;
	private LayoutInflater mInflater;
	/**
	 * Selection is tracked by row id rather than position, so the highlight follows the entry when
	 * the cursor is re-queried or reordered. The starting value -1 matches no row.
	 */
	private long mSelectedId;

	@SuppressWarnings("deprecation")
	public ItemTypeAddNewCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mDF = (DecimalFormat)NumberFormat.getNumberInstance();
		mDF.setMaximumFractionDigits(4);
		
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
		// Only inflates the layout. All content and styling is applied in bindView, which also
		// runs for recycled views.
		final View view = mInflater.inflate(R.layout.itemtype_addnew_list_item, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// A new holder is built on every bind and never stored in the view's tag, so the child
			// lookups run each time a row is bound.
			final ViewHolder holder = new ViewHolder();
						
			holder.mContainer = (LinearLayout)view.findViewById(R.id.llMainContainer);
			holder.mIcon = (ImageView)view.findViewById(R.id.ivIcon);
			holder.mUPC = (TextView)view.findViewById(R.id.tvUPC);
			holder.mLocation = (TextView)view.findViewById(R.id.tvInvLocation);
			holder.mDescription = (TextView)view.findViewById(R.id.tvDescription);
			holder.mQuantity = (TextView)view.findViewById(R.id.tvQuantity);
			
			// Reads the current cursor row. The cursor is already positioned on that row when
			// bindView is called.
			final ItemTypeAddNew itan = new ItemTypeAddNew(cursor);
			
			// Both branches set the background and every text color, so a recycled row never keeps
			// the style of a previously selected entry.
			if (mSelectedId == itan.getId()) {
				holder.mContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
				holder.mUPC.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.mLocation.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.mQuantity.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.mDescription.setTextColor(mContext.getResources().getColor(R.color.white));
			} else {
				holder.mContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
				holder.mUPC.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
				holder.mLocation.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
				holder.mQuantity.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
				holder.mDescription.setTextColor(mContext.getResources().getColor(R.color.listItemInfo));
			}
			
			// The icon is always shown. No error, meaning a null or empty message, shows the
			// to-be-synced icon, and any error message shows the error icon.
			if (itan.getErrorMessage() == null || itan.getErrorMessage().equals(""))
				holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tobe_synced_icon));
			else
				holder.mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_icon));

			holder.mUPC.setText(itan.getUPCToDisplay());
			holder.mLocation.setText(itan.getInvLocationToDisplay());
			holder.mDescription.setText(itan.getDescriptionToDisplay());
			// The shared formatter is passed in so every row formats its quantity the same way.
			holder.mQuantity.setText(itan.getQuantityLocalized(mDF));
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
	}

	private class ViewHolder {
		LinearLayout mContainer;
		ImageView mIcon;
		TextView mUPC;
		TextView mLocation;
		TextView mDescription;
		TextView mQuantity;
	}
}
