/*
 * Builds the editor dialog for one subtask of the work order in mWorkOrder. onCreateDialog finds
 * the subtask by its code and fills read-only fields and a status spinner, whose entries come from
 * the application's status setup. It then colours fields and builds an error text from the
 * subtask's sync result messages. Save copies a changed status or tech notes into the task's "New"
 * fields, marks every message edited, writes the task, queues the work order and calls the save
 * listener. The tech-notes label opens TechNotesDialogFragment, whose result replaces the notes
 * text that Save later reads.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.setup.Status;
import com.evremex.maintenance.dataclasses.workorder.SubTask;
import com.evremex.maintenance.dataclasses.workorder.SyncResultMessage;
import com.evremex.maintenance.utilities.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment to display Task in a dialog. This is to read and save task only.
 *
 */
public class TaskDetailDialogFragment extends BaseDialogFragment {
	/**
	 * If several subtasks share the requested code, the loop keeps the last one. If none matches,
	 * or no code was given, the dialog opens as an error alert reading "Failed to read task."
	 * instead of the editor.
	 */
	private static final String LOG_TAG = "com.evremex.maintenance.TaskDetailDialogFragment";
	public final static String TAG = "task_detail";
	/**
	 * Subtask code taken from the "subWOId" argument; it is 0 when the bundle lacks that key.
	 */
	private long mSubWOId;
	/**
	 * Subtask taken from the work order's own list, so Save changes that shared instance before it
	 * writes it.
	 */
	private SubTask mTask;
	private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
	/**
	 * Status display strings in setup order; spinner position i shows entry i, which is how the
	 * current status is preselected by index.
	 */
	private ArrayList<String> mStatusList;
	
	/**
	 * Sets no arguments, so getArguments() returns null and onCreateDialog looks up no subtask.
	 */
	public static TaskDetailDialogFragment newInstance() {
		TaskDetailDialogFragment frag = new TaskDetailDialogFragment();
				
		return frag;
	}
	
	/**
	 * Stores the code under "subWOId", the key onCreateDialog reads.
	 */
	public static TaskDetailDialogFragment newInstance(long subWOId) {
		TaskDetailDialogFragment frag = new TaskDetailDialogFragment();
		
		Bundle args = new Bundle();
		args.putLong("subWOId", subWOId);
		frag.setArguments(args);
		
		return frag;
	}
	
	/**
	 * Save calls this listener with no null check, only after the task is written and the work
	 * order queued; if it is unset, the error appears after those steps.
	 */
	public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener saveDialogFragmentListener) {
		mOnSaveDialogFragmentListener = saveDialogFragmentListener;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		final Global application = (Global) getActivity().getApplication();

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
		
		final AlertDialog ad = new AlertDialog.Builder(ctw).create();
		// Outside taps do not close the editor; Save, Cancel or the back key do.
		ad.setCanceledOnTouchOutside(false);
		
		try {		
			Bundle args = getArguments();
			
			if (args != null) {
				this.mSubWOId = args.getLong("subWOId", 0);
				
				for(SubTask task : mWorkOrder.getWorkOrderSubTask().getSubTasks()) {
					if (task.getWorkOrderCode() == mSubWOId) {
						mTask = task;
					}
				}
			}
			
			// Thrown so that the outer catch logs it and returns its message in an alert instead
			// of the editor.
			if (mTask == null) { throw new Exception("Failed to read task."); } 
			
			LayoutInflater li = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.edit_task_detail, null);
			
			this.mStatusList = new ArrayList<String>();
			
			for (Status status : application.WorkOrderSetup().getStatuses()) {
				this.mStatusList.add(status.getStatus());
			}
			
			final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			Button btnSave = (Button) view.findViewById(R.id.btnSave);
			Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			TextView tvErrorMessage = (TextView) view.findViewById(R.id.tvErrorMessage);
			final TextView tvPriority = (TextView) view.findViewById(R.id.tvPriority);
			final TextView tvBriefDesc = (TextView) view.findViewById(R.id.tvBriefDesc);
			final TextView tvCategory = (TextView) view.findViewById(R.id.tvCategory);
			final TextView tvSubCategory = (TextView) view.findViewById(R.id.tvSubCategory);
			final TextView tvProblemDesc = (TextView) view.findViewById(R.id.tvProblemDesc);
			final TextView tvProblemDescLabel = (TextView) view.findViewById(R.id.tvProblemDescLabel);
			final TextView tvAccessNotes = (TextView) view.findViewById(R.id.tvAccessNotes);
			final TextView tvAccessNotesLabel = (TextView) view.findViewById(R.id.tvAccessNotesLabel);
			TextView tvTechNotesLabel = (TextView) view.findViewById(R.id.tvTechNotesLabel);
			final TextView tvTechNotes = (TextView) view.findViewById(R.id.tvTechNotes);
			final Spinner status = (Spinner) view.findViewById(R.id.spinStatus);
			
			status.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.dropdown_item, this.mStatusList));
			
			// Title comes from the task_hdr format string, filled with the subtask code.
			tvTitle.setText(getActivity().getResources().getString(R.string.task_hdr, mTask.getWorkOrderCode()));
			tvPriority.setText(mTask.getPriorityToDisplay());
			tvBriefDesc.setText(mTask.getBriefDesc());
			tvCategory.setText(mTask.getCategoryToDisplay());
			tvSubCategory.setText(mTask.getSubCategoryToDisplay());
			tvProblemDesc.setText(mTask.getProblemDesc());
			tvAccessNotes.setText(mTask.getAccessNotes());
			
			// A label is underlined only when its text has a non-whitespace character; AND with
			// the inverted flag clears just the underline bit and leaves the other paint flags as
			// they are.
			if (mTask.getProblemDesc().trim().equals("")) {
				tvProblemDescLabel.setPaintFlags(tvProblemDescLabel.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
				tvProblemDescLabel.setClickable(false);
			} else {
				tvProblemDescLabel.setPaintFlags(tvProblemDescLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				tvProblemDescLabel.setClickable(true);
			}
			
			// Same rule as the problem description, applied to access notes.
			if (mTask.getAccessNotes().trim().equals("")) {
				tvAccessNotesLabel.setPaintFlags(tvAccessNotesLabel.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
				tvAccessNotesLabel.setClickable(false);
			} else {
				tvAccessNotesLabel.setPaintFlags(tvAccessNotesLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				tvAccessNotesLabel.setClickable(true);
			}
			
			tvTechNotes.setText(mTask.getTechNotesToDisplay());
			// Preselects the spinner row whose text equals the task's displayed status.
			status.setSelection(mStatusList.indexOf(mTask.getStatusToDisplay()));
			
			/***************DISPLAY ERRORS FROM WEB SERVICE SYNCING******************/
			StringBuilder sb = new StringBuilder();
			
			// Chosen per message: the error drawable for messages not yet edited, the saved
			// drawable for those already edited.
			int backgroundId;
			
			// Only unedited messages add text. A WorkOrderSubTaskErr message goes to the top, and
			// the others are appended in order. For example, priority A, then WorkOrderSubTaskErr
			// B, then C gives "B\nA\nC\n".
			for (SyncResultMessage message : mTask.getSyncResultMessages()) {
				// Compared ignoring case, so "No" and "NO" count as unedited; any other value
				// counts as edited.
				if (message.getIsEdited().equalsIgnoreCase("no")) {
					if (message.getNodeName().equals("WorkOrderSubTaskErr")) {
						sb.insert(0, message.getNodeValue() + "\n");
					} else {
						sb.append(message.getNodeValue() + "\n");
					}
					
					backgroundId = R.drawable.edit_text_error;
				} else {
					backgroundId = R.drawable.edit_text_saved;
				}
				
				// Only these four node names map to a field; other names only add text. When
				// several messages name the same field, the last one sets its background.
				if (message.getNodeName().equals("SubTaskBriefDescErr")) {
					tvBriefDesc.setBackgroundResource(backgroundId);
				} else if (message.getNodeName().equals("SubTaskPriorityErr")) {
					tvPriority.setBackgroundResource(backgroundId);
				} else if (message.getNodeName().equals("SubTaskCategoryErr")) {
					tvCategory.setBackgroundResource(backgroundId);
				} else if (message.getNodeName().equals("SubTaskStatusErr")) {
					status.setBackgroundResource(backgroundId);
				}
			}
			
			// Empty when every message is already edited or there are none.
			tvErrorMessage.setText(sb.toString());

			btnSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						boolean isUpdated = false;						
						String selectedStatus = status.getSelectedItem().toString();
						String techNotesText = tvTechNotes.getText().toString().trim();
						
						// The current time is formatted in UTC, then parsed in the device's zone,
						// so the Date holds the UTC clock reading as local time, cut to the
						// minute. At 14:37:52 UTC on a UTC+2 device, the text "…2:37 PM" becomes
						// 2:37 PM local.
						if(!mTask.getStatusToDisplay().equals(selectedStatus)) {
							SimpleDateFormat sdfGMTFormat = new SimpleDateFormat("MM/dd/yyyy h:mm aa", Locale.US);
						    sdfGMTFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						    String gmtString = sdfGMTFormat.format(new Date());
						    
						    SimpleDateFormat sdfGMTFormat2 = new SimpleDateFormat("MM/dd/yyyy h:mm aa", Locale.US);
							mTask.setGMTStatus(sdfGMTFormat2.parse(gmtString));
						}
						
						// Once StatusNew is set, every later save rewrites it and marks the task
						// updated, even when the status is unchanged.
						if (mTask.getStatusNew() != null || !mTask.getStatusToDisplay().equals(selectedStatus)) {
							mTask.setStatusNew(selectedStatus);
							isUpdated = true;
						}
						
						// Compares the trimmed notes with the displayed notes; once TechNotesNew
						// exists, it is rewritten on every save.
						if (mTask.getTechNotesNew() != null || !mTask.getTechNotesToDisplay().equals(techNotesText)) {
							mTask.setTechNotesNew(techNotesText);
							isUpdated = true;
						}
						
						// Marking all messages edited makes the next opening paint their fields as
						// saved and leave their text out.
						for (SyncResultMessage message : mTask.getSyncResultMessages()) {
							message.setIsEdited("Yes");
						}
						
						// IsUpdated is only ever set to "Yes" here, never cleared.
						if (isUpdated) {
							mTask.setIsUpdated("Yes");
						}
						// Links the task to its parent subtask record before it is written.
						mTask.setWOSubTaskForeignKey(mWorkOrder.getWorkOrderSubTask().getId());
						
						// The steps run in order: write the task, queue the work order, notify,
						// dismiss. If one throws, the catch shows the error, the dialog stays open
						// and the earlier steps stay done.
						mTask.write(getActivity());
						mWorkOrder.setQueued(getActivity());
						mOnSaveDialogFragmentListener.saveDialogFragment(mWorkOrder.getId());
						ad.dismiss();
					} catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();						
					}
				}
			});
			
			btnCancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						ad.dismiss();
					}
				});
			
			// Passes the trimmed property code and the current notes; the returned text replaces
			// tvTechNotes, which Save reads.
			tvTechNotesLabel.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					
					TechNotesDialogFragment frag = TechNotesDialogFragment.newInstance(mWorkOrder.getWorkOrderInformation().getPropertyCodeToDisplay().trim(), tvTechNotes.getText().toString().trim());
					frag.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
						@Override
						public void selectLookupListItem(String selectedItem) {
							tvTechNotes.setText(selectedItem);
						}
					});
					frag.show(ft, TechNotesDialogFragment.TAG);
				}	
			});
			
			// Shows the full problem description in a plain alert.
			tvProblemDescLabel.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.problem_desc),
								mTask.getProblemDesc()).show();
					}	
			});
			
			// Shows the full access notes in a plain alert.
			tvAccessNotesLabel.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Common.getSimpleAlertDialog(getActivity(),
								getResources().getString(R.string.access_notes),
								mTask.getAccessNotes()).show();
					}	
			});
			
			ad.setView(view);
			return ad;
		} catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			// The error alert takes the editor's place, showing the exception message.
			return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
		}
	}
}
