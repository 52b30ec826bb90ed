/*
 * Shows a route as list rows built from PropertyMarker stops: position 0 is the start, the last
 * position is the finish, and every row between is an intermediate stop. getView picks each row's
 * background, text colour and icon visibility from three adapter fields: the selected index, the
 * selected marker and the editable flag. It also wires two clicks per row. The details icon
 * reports the stop and the icon's screen position to the route-list callback. The map icon opens
 * driving directions from the previous stop to this one through the parent fragment's activity.
 * The setters only store values and do not refresh the list, so a caller must call
 * notifyDataSetChanged for visible rows to change.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.fragment.WorkOrderRouteListFragment;
import com.evremex.maintenance.maps.PropertyMarker;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;
import java.util.Locale;

public class WorkOrderRouteAdapter extends BaseAdapter {

	public static final String LOG_TAG = WorkOrderRouteAdapter.class.getName();
	
	private Context mContext;
	private ArrayList<PropertyMarker> mRouteList;
	/**
	 * -1 highlights no row by index, because list positions start at 0.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Highlights any row whose marker equals this one, except the start row.
	 */
	private PropertyMarker mSelectedLocation;
	/**
	 * Chooses, for intermediate rows only, between the sort handle (true) and the details icon
	 * (false).
	 */
	private boolean mEditable = false;
	/**
	 * Stays null with the first two constructors, so map icon clicks then do nothing.
	 */
	private WorkOrderRouteListFragment mParentFragment;

	/**
	 * Stays null with the first two constructors, so details clicks then report nothing.
	 */
	private WorkOrderRouteListFragment.OnRouteListItemButtonClick	mOnRouteListItemButtonClick;
	
	public WorkOrderRouteAdapter(Context context) {
		mContext = context;
		mRouteList = new ArrayList<PropertyMarker>();
	}
	
	public WorkOrderRouteAdapter(Context context, ArrayList<PropertyMarker> routeList) {
		mContext = context;
		// The caller's list is kept by reference, so later changes to it appear once the adapter
		// is notified.
		mRouteList = routeList;
	}
	
	public WorkOrderRouteAdapter(Context context, ArrayList<PropertyMarker> routeList, WorkOrderRouteListFragment parentFragment, WorkOrderRouteListFragment.OnRouteListItemButtonClick l) {
		mContext = context;
		mRouteList = routeList;
		mParentFragment = parentFragment;
		mOnRouteListItemButtonClick = l;
	}
	
	public ArrayList<PropertyMarker> getList() {
		return mRouteList;
	}
	
	public void setList(ArrayList<PropertyMarker> routeList) {
		mRouteList = routeList;
	}
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}
	
	public PropertyMarker getSelectedLocation() {
		return mSelectedLocation;
	}
	
	public void setSelectedLocation(PropertyMarker location) {
		mSelectedLocation = location;
	}
	
	public boolean getEditable() {
		return mEditable;
	}
	
	public void setEditable(boolean editable) {
		mEditable = editable;
	}
	
	@Override
	public int getCount() {
		return mRouteList.size();
	}

	@Override
	public PropertyMarker getItem(int position) {
		return mRouteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when stops are reordered.
		return position;
	}
	
	private static class ViewHolder {
		LinearLayout mainContainer;
		TextView RouteIndex;
		TextView Property;
		TextView WorkCount;
		TextView Address;
		TextView Distance;
		ImageView MapIcon;
		ImageView SortHandle;
		ImageView ViewDetails;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;
		
		if (view == null) {
			
			// This is a new view. Inflate the layout
			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attach=false gives the row the parent's layout params
			// without adding it yet.
			view = inflater.inflate(R.layout.route_list_item, parent, false);

			// Create a new ViewHolder
			holder = new ViewHolder();
			holder.mainContainer = (LinearLayout) view.findViewById(R.id.routeMainContainer);
			holder.RouteIndex = (TextView) view.findViewById(R.id.tvRouteIndex);
			holder.Property = (TextView) view.findViewById(R.id.tvPropCode);
			holder.WorkCount = (TextView) view.findViewById(R.id.tvNumberWOs);
			holder.Address = (TextView) view.findViewById(R.id.tvAddress);
			holder.Distance = (TextView) view.findViewById(R.id.tvDistance);
			holder.MapIcon = (ImageView) view.findViewById(R.id.ivMapIcon);
			holder.SortHandle = (ImageView) view.findViewById(R.id.sortHandle);
			holder.ViewDetails = (ImageView) view.findViewById(R.id.viewDetails);
		}
		else {
			// Reuse this view, so retrieve the ViewHolder
			holder = (ViewHolder) view.getTag();
		}

		// The tag is stored on every bind; for a reused view it stores the same holder again.
		view.setTag(holder);
		final PropertyMarker pm = mRouteList.get(position);

		// Example: with mSelectedIndex = -1 and mSelectedLocation equal to the marker at position
		// 3, only row 3 turns white on the active background. If the start marker equals
		// mSelectedLocation, the start row still stays inactive.
		if (this.mSelectedIndex == position ||
				(pm.equals(mSelectedLocation) && position != 0)) {
			
			holder.mainContainer.setBackgroundResource(R.drawable.left_active_cell_bg);
			holder.RouteIndex.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.Address.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.Distance.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.Property.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.WorkCount.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		else {
			// The red check runs before the green one, so a new location with no work orders shows
			// red. The start and finish rows are never red, because they carry no work orders.
			if (pm.getWorkOrderCodes().size() == 0 && position != 0 && position != mRouteList.size()-1) {
				holder.mainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg_red);
			} else if (pm.getIsNewLocation()) {
				holder.mainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg_green);
			} else {
				holder.mainContainer.setBackgroundResource(R.drawable.left_inactive_cell_bg);
			}
			holder.RouteIndex.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.Address.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.Distance.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.Property.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
			holder.WorkCount.setTextColor(mContext.getResources().getColor(R.color.listItemProperty));
		}
		
		// Position 0 is tested first, so a one-item list shows that item as the start even though
		// it is also the last position.
		if (position == 0) {
			// Start location
			holder.RouteIndex.setText(mContext.getResources().getString(R.string.start_label));
			holder.Property.setText("");
			holder.Address.setText(pm.getAddress());
			// INVISIBLE keeps the icon's space so the columns stay aligned, while GONE below
			// removes the details icon entirely.
			holder.MapIcon.setVisibility(View.INVISIBLE);
			holder.SortHandle.setVisibility(View.INVISIBLE);
			holder.ViewDetails.setVisibility(View.GONE);
			
			// No distance or workorders
			holder.Distance.setText("");
			holder.WorkCount.setText("");
		} else if (position == mRouteList.size()-1) {
			// End location

			holder.RouteIndex.setText(mContext.getResources().getString(R.string.finish_label));
			holder.Property.setText("");
			holder.Address.setText(pm.getAddress());
			holder.WorkCount.setText("");
			holder.MapIcon.setVisibility(View.VISIBLE);
			holder.SortHandle.setVisibility(View.INVISIBLE);
			holder.ViewDetails.setVisibility(View.GONE);
			
			// Distance is in km; shown in miles for US locale
			if (mContext.getResources().getConfiguration().locale.equals(Locale.US)) {
				holder.Distance.setText(mContext.getResources().getString(R.string.route_seg_details_miles, 
						String.format("%.2f", 0.62137 * pm.getDistance())));
			} else {
				holder.Distance.setText(mContext.getResources().getString(R.string.route_seg_details_km, 
						String.format("%.2f", pm.getDistance())));
			}
			
		} else {
			// Intermediate location

			holder.RouteIndex.setText(pm.getIndexLabel());
			holder.Property.setText(pm.getPropCode());
			holder.Address.setText(pm.getAddress());
			// Editable rows always show the sort handle. Read-only rows show the details icon only
			// when the stop has work orders, and otherwise keep its space invisible.
			if (pm.getWorkOrderCodes().size() > 0) {
				holder.WorkCount.setText(String.format("(%d)", pm.getWorkOrderCodes().size()));
				if (mEditable) {
					holder.SortHandle.setVisibility(View.VISIBLE);
					holder.ViewDetails.setVisibility(View.GONE);
				} else {
					holder.SortHandle.setVisibility(View.GONE);
					holder.ViewDetails.setVisibility(View.VISIBLE);
				}
			} else {
				holder.WorkCount.setText("");
				if (mEditable) {
					holder.SortHandle.setVisibility(View.VISIBLE);
					holder.ViewDetails.setVisibility(View.GONE);
				} else {
					holder.SortHandle.setVisibility(View.GONE);
					holder.ViewDetails.setVisibility(View.INVISIBLE);
				}
			}
			holder.MapIcon.setVisibility(View.VISIBLE);

			if (mContext.getResources().getConfiguration().locale.equals(Locale.US) ){
				holder.Distance.setText(mContext.getResources().getString(R.string.route_seg_details_miles, 
						String.format("%.2f", 0.62137 * pm.getDistance())));
			} else {
				holder.Distance.setText(mContext.getResources().getString(R.string.route_seg_details_km, 
						String.format("%.2f", pm.getDistance())));
			}
		}
		
		// The listener is replaced on every bind so a recycled view reports this row's marker and
		// not an earlier one.
		holder.ViewDetails.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Element 1 of the screen location is the icon's top y coordinate, which is passed
				// on with its height.
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int viewTopY = location[1];
				int viewHeight = v.getHeight();
				if (mOnRouteListItemButtonClick != null) {
					mOnRouteListItemButtonClick.onDetailsClicked(pm, viewTopY, viewHeight);
				}
			}
		});
		
		// The start row has no previous stop, so it gets no directions listener. Its map icon is
		// invisible and cannot be clicked.
		if (position > 0) {
			// Set up the map intent
			final double latSrc = mRouteList.get(position-1).getLatLng().latitude;
			final double lngSrc = mRouteList.get(position-1).getLatLng().longitude;

			final double latDest = pm.getLatLng().latitude;
			final double lngDest = pm.getLatLng().longitude;

			holder.MapIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (mParentFragment != null) {
							// saddr and daddr carry "lat,lng" pairs, and mode=driving asks for
							// driving directions.
							String uri = "http://maps.google.com/maps?" 
									+ "saddr=" + latSrc + "," + lngSrc
									+ "&daddr=" + latDest + "," + lngDest + "&mode=driving";
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
							// The intent targets one specific maps activity. If that activity
							// cannot be started, startActivity throws, and the catch below shows
							// the exception message in an alert.
							intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
							mParentFragment.getActivity().startActivity(intent);
						}
					} catch (Exception ex) {
						Common.getSimpleAlertDialog(mContext, mContext.getResources().getString(R.string.error), ex.getMessage()).show();
					}
				}
			});
		}

		return view;
	}
}
