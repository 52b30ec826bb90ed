/*
 * Shows a list of SubTask rows, each giving the task's work order code, brief description and
 * display status. A row turns red when its task has any sync result messages. The selected task is
 * stored as an object, and its index is looked up in the list on demand.
 */
package com.evremex.maintenance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.SubTask;

import java.util.ArrayList;

public class WorkOrderTaskListAdapter extends BaseAdapter {

	private Context				mContext;
	private ArrayList<SubTask>	mTaskList;
	private SubTask				mSelectedTask;

	public WorkOrderTaskListAdapter(Context context, ArrayList<SubTask> taskList) {
		mContext = context;
		mTaskList = taskList;
	}

	@Override
	public int getCount() {
		return mTaskList.size();
	}

	@Override
	public SubTask getItem(int position) {
		return mTaskList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<SubTask> getTaskList() {
		return mTaskList;
	}
	
	public SubTask getSelectedTask() {
		return mSelectedTask;
	}
	
	public void setSelectedTask(SubTask selectedTask) {
		mSelectedTask = selectedTask;
	}
	
	public int getSelectedTaskIndex() {
		// indexOf matches with equals and returns -1 when the selected task is not in the list.
		return mTaskList.indexOf(mSelectedTask);
	}
	
	private static class ViewHolder {
		TextView	SubWOCode;
		TextView	Status;
		TextView	BriefDesc;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder = null;

		if (view == null) {
			// This is a new view. Inflate the layout
			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.task_list_item, parent, false);
			
			// Create a new ViewHolder
			holder = new ViewHolder();
			holder.SubWOCode = (TextView) view.findViewById(R.id.tvSubWO);
			holder.Status = (TextView) view.findViewById(R.id.tvStatus);
			holder.BriefDesc = (TextView) view.findViewById(R.id.tvBriefDesc);
		}
		else {
			// Reuse this view, so retrieve the ViewHolder
			holder = (ViewHolder) view.getTag();
		}

		view.setTag(holder);
		
		SubTask task = mTaskList.get(position);
		// "%d" needs an integral value; the code is printed in the default locale's digits.
		holder.SubWOCode.setText(String.format("%d", task.getWorkOrderCode()));
		holder.BriefDesc.setText(task.getBriefDesc());
		holder.Status.setText(task.getStatusToDisplay());
		// Clearing with resource 0 matters because views are recycled: without it, a row reused
		// from a red task would stay red.
		if (!task.getSyncResultMessages().isEmpty()) {
			view.setBackgroundColor(mContext.getResources().getColor(R.color.red));
		} else {
			view.setBackgroundResource(0);
		}
		
		return view;
	}
}
