/*
 * Shows a titled text box prefilled from arguments and reports the result through
 * EditDialogListener. Save passes the box's current text to onSave and then dismisses. Cancel
 * cancels the dialog, so onCancel(DialogInterface) forwards to the listener's onCancel. Both
 * listener calls are skipped when no listener is set.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.utilities.Common;

public class TextAreaDialogFragment extends DialogFragment {
	private static final String LOG_TAG = "com.evremex.maintenance.fragment.TextAreaDialogFragment";
	/**
	 * onSave receives the untrimmed text as typed; onCancel runs for the Cancel button and for any
	 * other cancel of the dialog, such as the back key.
	 */
	public interface EditDialogListener {
		void onSave(String string);
		void onCancel();
	}
	
	public final static String TAG = "textarea_dialog";
	/**
	 * Bundle keys shared by newInstance and onCreateDialog.
	 */
	private static final String TITLE_ARG = "Title";
	private static final String TEXT_AREA_ARG = "TextArea";
	private String mTitle;
	private String mTextAreaStr;
	private EditDialogListener mEditDialogListener;
	private int textLimit = 0;
	
	public static TextAreaDialogFragment newInstance(String title, String textArea) {
		TextAreaDialogFragment frag = new TextAreaDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_ARG, title);
		args.putString(TEXT_AREA_ARG, textArea);
		frag.setArguments(args);
		
		return frag;
	}
	
	public void setEditDialogListener(EditDialogListener editDialogListener) {
		this.mEditDialogListener = editDialogListener;
	}
	
	public void setCharacterLimit(int textLimit) {
		this.textLimit = textLimit;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
		
		final AlertDialog ad = new AlertDialog.Builder(ctw).create();
		
		try {		
			LayoutInflater li = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.single_editbox_dialog, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);			
			final EditText etTextArea = (EditText) view.findViewById(R.id.etTextArea);
			Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			Button btnSave = (Button) view.findViewById(R.id.btnSave);
			
			Bundle args = getArguments();
			
			// Missing arguments or keys give an empty title and an empty box.
			if (args != null) {
				mTitle = args.getString(TITLE_ARG, "");
				mTextAreaStr = args.getString(TEXT_AREA_ARG, "");
			} else {
				mTitle = "";
				mTextAreaStr = "";
			}
			
			tvTitle.setText(mTitle);
			etTextArea.setText(mTextAreaStr);
			
			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// cancel() rather than dismiss(), so the fragment's onCancel runs and the
					// listener hears of it.
					ad.cancel();
				}
			});
			
			btnSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mEditDialogListener != null) {
						mEditDialogListener.onSave(etTextArea.getText().toString());
					}
					
					// dismiss() does not trigger onCancel, so a save is never followed by a cancel
					// callback.
					ad.dismiss();
				}
			});
			
			ad.setView(view);
			return ad;
		} catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
		}
	}
	
	/**
	 * DialogFragment receives this for every cancel of its dialog; super runs first, then the
	 * listener is told.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if (mEditDialogListener != null) {
			mEditDialogListener.onCancel();
		}
	}
}
