/*
 * Lists a work order's voice attachments. Each row shows the file name, the size in kB when it is
 * positive, and a sync status icon. Only the row whose attachment id matches the selected
 * attachment shows actions: play and delete when the file is stored locally, and download
 * otherwise. Play, delete and download clicks go to the button listener. setSelectedAttachment
 * does not refresh the rows, so callers follow it with invalidateList.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.WorkOrder;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.fragment.WorkOrderMainFragment;

import java.util.ArrayList;

public class WorkOrderVoiceAdapter extends BaseAdapter {

	private static final String LOG_TAG = WorkOrderVoiceAdapter.class.getName();

	private Context mContext;
	private WorkOrder mWorkOrder;
	private ArrayList<WorkOrderAttachment> mVoiceList;
	private WorkOrderMainFragment.OnVoiceItemButtonListener mButtonListener;
	private WorkOrderAttachment mSelectedAttachment;
	
	public WorkOrderVoiceAdapter(Context context, WorkOrder workOrder) {
		mContext = context;
		mWorkOrder = workOrder;
		// The attachment list is read once here, and getCount and getItem use it. getView reads
		// the work order's attachments again.
		mVoiceList = mWorkOrder.getVoiceAttachments();
		mSelectedAttachment = null;
	}

	public void setButtonListener(WorkOrderMainFragment.OnVoiceItemButtonListener l) {
		mButtonListener = l;
	}
	
	public void setSelectedAttachment(WorkOrderAttachment a) {
		// Only stores the selection; rows change after invalidateList.
		mSelectedAttachment = a;
	}
	
	public void invalidateList() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mVoiceList.size();
	}

	@Override
	public WorkOrderAttachment getItem(int position) {
		return mVoiceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView index;
		TextView name;
		ImageView status;
		ImageView btnPlay;
		ImageView btnDelete;
		ImageView btnDownload;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder = null;

		if (view == null) {
			// This is a new view. Inflate the layout
			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.voice_gallery_item, parent, false);

			// Create a new ViewHolder
			holder = new ViewHolder();
			holder.index = (TextView) view.findViewById(R.id.tvIndex);
			holder.name = (TextView) view.findViewById(R.id.tvAudioName);
			holder.status = (ImageView) view.findViewById(R.id.src_status);
			holder.btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
			holder.btnDelete = (ImageView) view.findViewById(R.id.btnDel);
			holder.btnDownload = (ImageView) view.findViewById(R.id.btnDownloadAudio);
		}
		else {
			// Reuse this view, so retrieve the ViewHolder
			holder = (ViewHolder) view.getTag();
		}

		view.setTag(holder);

		final WorkOrderAttachment attachment = mWorkOrder.getVoiceAttachments().get(position);
		String content = attachment.getFileName();
		if (attachment.getFileSize() > 0) {
			// Example: a size of 2048 appends " - ( 2.05 kB)", dividing by 1000 rather than 1024.
			content += String.format(" - ( %.2f kB)", attachment.getFileSize() / 1000.0);
		}
		// The index is computed with indexOf and then hidden, so it never shows.
		holder.index.setText(String.valueOf(mWorkOrder.getVoiceAttachments().indexOf(attachment)));
		holder.index.setVisibility(View.GONE);
		holder.name.setText(content);
		
		// A local and synced file shows the synced icon. A local file that is not synced shows the
		// not-synced icon. Any attachment not stored locally shows the to-be-synced icon, whatever
		// its sync flag.
		if (attachment.getIsSyncedToVoyager() && attachment.getIsLocallyStored()) {
			holder.status.setImageResource(R.drawable.synced_icon);
		} else if (!attachment.getIsSyncedToVoyager() && attachment.getIsLocallyStored()) {
			holder.status.setImageResource(R.drawable.not_synced_icon);
		} else {
			holder.status.setImageResource(R.drawable.tobe_synced_icon);
		}
		
		// All three listeners are replaced on every bind so a recycled row acts on this row's
		// attachment.
		holder.btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonListener.onPlayClicked(attachment);
			}
		});

		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonListener.onDeleteClicked(attachment);
			}
		});
		
		holder.btnDownload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mButtonListener.onDownloadClicked(attachment);
			}
		});

		// Matching by id means another instance with the same id still counts as selected.
		if (mSelectedAttachment != null && attachment.getId() == mSelectedAttachment.getId()) {
			if (attachment.getIsLocallyStored()) {
				// we have a local file, so show the play and delete buttons ONLY
				holder.btnPlay.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.VISIBLE);
				holder.btnDownload.setVisibility(View.GONE);
			} else {
				// We DO NOT have a local file, so show the download button for the selected attachment
				holder.btnPlay.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.GONE);
				holder.btnDownload.setVisibility(View.VISIBLE);
			}
		} else {
			holder.btnPlay.setVisibility(View.GONE);
			// Delete stays INVISIBLE rather than GONE, so unselected rows keep its space while
			// play and download collapse.
			holder.btnDelete.setVisibility(View.INVISIBLE);
			holder.btnDownload.setVisibility(View.GONE);
		}

		return view;
	}		
}
