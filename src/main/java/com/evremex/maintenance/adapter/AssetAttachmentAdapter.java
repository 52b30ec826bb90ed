package com.evremex.maintenance.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.AssetAttachment;
import com.evremex.maintenance.utilities.Common;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists one asset's attachments, showing each file's name and, when the file is on the device, its
 * size.
 */
public class AssetAttachmentAdapter extends BaseAdapter {

	private Context mContext;
	private Asset mAsset;
	private ArrayList<AssetAttachment> mAttachmentList;
	
	/**
	 * <p>Constructor of AssetAttachmentAdapter class</p>
	 * 
	 * @param mainContext (Context)  	=> The context of parent
	 * @param asset (Asset) 			=> The asset object 
	 * */
	public AssetAttachmentAdapter(Context mainContext, Asset asset){
		mContext = mainContext;
		mAsset = asset;
		// The list may be null; the count then reports zero rows.
		mAttachmentList = mAsset.getAttachments();
	}
	
	/**
	 * <p>Method that returns the number of objects in the asset attachment list</p>
	 * 
	 * @return count (Integer) => The number of objects in asset attachment list
	 * */
	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows.
		return (mAttachmentList == null ? 0 : mAttachmentList.size());
	}

	/**
	 * <p>Method that returns a certain object from the asset attachment list based on the indicator</p>
	 * 
	 * @param index (Integer) => The index of object
	 * @return assetAttachment (AssetAttachment) => The asset attachment object with the relative index
	 * */
	@Override
	public Object getItem(int index) {
		return (mAttachmentList == null ? null : mAttachmentList.get(index));
	}

	/**
	 * <p>Method that returns the id of certain object in the asset attachment list based on the indicator</p>
	 * 
	 * @param index (Integer) => The index of object
	 * @return id (long) => The id of the object
	 * */
	@Override
	public long getItemId(int index) {
		// The row id is the attachment's own id, not its position; with no list it is 0.
		return (mAttachmentList == null ? 0 : mAttachmentList.get(index).getId());
	}

	/**
	 * <p>Method that returns the view of certain object in the asset attachment list based on the indicator</p>
	 * 
	 * @param index (Integer) => The index of object
	 * @param convertView (View) => A recycled View to be reused
	 * @param parent (ViewGroup) => The parent 
	 * @return view (View) => The view of the object according to the index and parent context
	 * */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		File attachment = null; 
		
		// Inflate and look up the text views only for a new row; a recycled row brings its holder
		// in the tag.
		if(convertView == null){
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.asset_attachment_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.fileName = (TextView)convertView.findViewById(R.id.tvFileName);
			viewHolder.fileSize = (TextView)convertView.findViewById(R.id.tvFileSize);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		AssetAttachment assetAttachment = mAttachmentList.get(index);
		viewHolder.fileName.setText(assetAttachment.getFileName());
		
		// Any failure building the path leaves attachment null, so the size is blanked below
		// instead of the row failing.
		try{
			String path = Common.getAssetAttachmentPath(mContext, mAsset.getServerId());
			attachment = new File(path, assetAttachment.getFileName());
		} catch (Exception ex){
			// do nothing
		}
		
		// A size is shown only for a file that exists in the asset's local folder, formatted in
		// the user's locale units.
		if(attachment != null && attachment.exists()){
			String size = Formatter.formatFileSize(mContext, attachment.length());
			viewHolder.fileSize.setText(size);
		} else {
			// Clear the text so a recycled row does not keep the previous file's size.
			viewHolder.fileSize.setText("");
		}
		
		return convertView;
	}

	public class ViewHolder {

		TextView fileName;
        TextView fileSize;
    }
}
