/*
 * Shows asset Info entries as label/value rows in a list view, turning each stored value into
 * display text by its type and showing an action icon only on the "Asset Tag" row. Both
 * constructors read the webservice version once from SecurePreferences, so the icon rule uses the
 * version stored when the adapter was built. A click on the icon passes that row's Info to
 * whatever listener setInfoActionListener last set; with none set the click does nothing.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.fragment.AssetMainFragment;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AssetInfoAdapter extends BaseAdapter {
	
	public static final String LOG_TAG = "AssetInfoAdapter";
	
	private Context mContext;
	private ArrayList<Info> mInfoList;
	private AssetMainFragment.OnInfoActionButtonClickListener mInfoActionListener;
	/**
	 * Version read from the "WebserviceVersion" preference at construction; getView compares its
	 * major and minor parts to decide whether the tag icon shows.
	 */
	private WebserviceVersion mWSVersion;
	
	public class ViewHolder {
		TextView mLabel;
		TextView mValue;
		ImageView mIcon;
	}
	
	/**
	 * Taken once per adapter so getView does not rebuild them for each row: server values are
	 * parsed with the server patterns and printed with the locale ones.
	 */
	private SimpleDateFormat mServerDTF;
	private DateFormat mLocalDF;
	private DecimalFormat mDecFormat;
	
	public AssetInfoAdapter(Context context) {
		mContext = context;

		mServerDTF = Common.DateTimeWithSecondsFormat;
		mLocalDF = Common.LocaleDateFormat(mContext);
		mDecFormat = Common.LocalDecimalFormat();
		
		mInfoList = new ArrayList<Info>();
		
		SecurePreferences sp = new SecurePreferences(context);
		String version = sp.getString("WebserviceVersion", "");
		mWSVersion = new WebserviceVersion(version);
	}
	
	/**
	 * The given list is kept as is, not copied, so later changes to it show after
	 * notifyDataSetChanged; a null list gives a count of zero.
	 */
	public AssetInfoAdapter(Context context, ArrayList<Info> infoList) {
		mContext = context;

		mServerDTF = Common.DateTimeWithSecondsFormat;
		mLocalDF = Common.LocaleDateFormat(mContext);
		mDecFormat = Common.LocalDecimalFormat();
		
		mInfoList = infoList;
		
		SecurePreferences sp = new SecurePreferences(context);
		String version = sp.getString("WebserviceVersion", "");
		mWSVersion = new WebserviceVersion(version);
	}
	
	public void setInfoActionListener(AssetMainFragment.OnInfoActionButtonClickListener infoActionListener) {
		mInfoActionListener = infoActionListener;
	}

	@Override
	public int getCount() {
		return (mInfoList == null ? 0 : mInfoList.size());
	}

	@Override
	public Object getItem(int position) {
		return (mInfoList == null ? null : mInfoList.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so an id stays tied to an entry only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.asset_info_item, parent, false);
			holder = new ViewHolder();
			holder.mLabel = (TextView) convertView.findViewById(R.id.tvInfoLabel);
			holder.mValue = (TextView) convertView.findViewById(R.id.tvInfoValue);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.ivInfoAction);
		} else 
			holder = (ViewHolder) convertView.getTag();
		
		convertView.setTag(holder);
		final Info assetInfo = mInfoList.get(position);
		
		holder.mLabel.setText(assetInfo.getLocalizedName(mContext));
		
		try {
			// Type 1 is a server date, type 2 a server decimal; other types are shown as is
			switch (assetInfo.getType()) {
				case 1:
					Date serverDate = mServerDTF.parse(assetInfo.getValue());
					holder.mValue.setText(mLocalDF.format(serverDate));
					break;
					
				case 2:
					Double value = Common.ServerDecimalFormat().parse(assetInfo.getValue()).doubleValue();
					holder.mValue.setText(mDecFormat.format(value));
					break;
					
				case 3:
					holder.mValue.setText(assetInfo.getValue());
					break;
					
				case 0:
					holder.mValue.setText(assetInfo.getValue());
					break;
					
				default:
					holder.mValue.setText(assetInfo.getValue());
					
			}
		} catch (Exception e) {
			// Any failure, such as a date text that does not match the server pattern, is logged
			// and blanks the value so a recycled view does not keep a previous row's text.
			Log.e(LOG_TAG, mContext.getResources().getString(R.string.error), e);
			holder.mValue.setText("");
		} 
		
		if (assetInfo.getName().equals("Asset Tag")) {
			// The icon shows for version 3.2 and later: 3.1 fails both tests and hides it, 3.2
			// passes the second test, 4.0 passes the first.
			if (mWSVersion.getMajor() > 3 || (mWSVersion.getMajor() == 3 && mWSVersion.getMinor() >= 2))
				holder.mIcon.setVisibility(View.VISIBLE);
			else
				holder.mIcon.setVisibility(View.INVISIBLE);
		} else
			holder.mIcon.setVisibility(View.INVISIBLE);
		
		// The listener is set again on every bind because a recycled view would otherwise keep a
		// handler holding an earlier row's Info.
		holder.mIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mInfoActionListener != null)
					mInfoActionListener.onButtonClicked(assetInfo);
			}
		});
		
		return convertView;
	}

}
