/*
 * Edits a subtask's technician notes. onCreateDialog loads predefined notes from setup and reads
 * the property code and the current notes from arguments. It shows those notes beside an empty
 * personal-notes box. The predefined-notes button collects the note values for the matching
 * property into a FilterLookupDialogFragment. A pick there is added to the personal notes as a
 * label ending in a colon. Save joins the notes with a stamped personal entry and passes the whole
 * text to the listener.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.evremex.maintenance.Global;
import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.dataclasses.setup.Note;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment to display Technician Notes in a dialog. 
 *
 */
public class TechNotesDialogFragment extends DialogFragment {
	private static final String LOG_TAG = "com.evremex.maintenance.fragment.TechNotesDialogFragment";
	public final static String TAG = "technotes_dialog";
	private Common.OnSelectLookupListItemDialogFragmentListener mOnSelectLookupListItemDialogFragmentListener;
	/**
	 * Predefined notes from the setup; the picker handles null by offering no values.
	 */
	private ArrayList<Note> mNotes;
	private String mTechNotesStr;
	private String mPropertyCode;
	
	/**
	 * The keys "Property" and "TechNotes" are the ones onCreateDialog reads.
	 */
	public static TechNotesDialogFragment newInstance(String propertyCode, String techNotes) {
		TechNotesDialogFragment frag = new TechNotesDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("Property", propertyCode);
		args.putString("TechNotes", techNotes);
		frag.setArguments(args);
		
		return frag;
	}
	
	public void setOnSelectLookupListItemDialogFragmentListener(Common.OnSelectLookupListItemDialogFragmentListener selectLookupListItemDialogFragmentListener) {
		mOnSelectLookupListItemDialogFragmentListener = selectLookupListItemDialogFragmentListener;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Global application = (Global) getActivity().getApplication();

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
		
		final AlertDialog ad = new AlertDialog.Builder(ctw).create();
		
		try {
			LayoutInflater li = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.tech_notes_dialog, null);
			
			mNotes = application.WorkOrderSetup().getNotes();
			
			Bundle args = getArguments();
			
			if (args != null) {
				// A missing property code stays null. equalsIgnoreCase(null) is false, so no
				// predefined note matches and the picker is empty.
				mPropertyCode = args.getString("Property", null);
				mTechNotesStr = args.getString("TechNotes", "");
			} else {
				mPropertyCode = null;
				mTechNotesStr = "";
			}
			
			Log.d(LOG_TAG, String.format("%s", mPropertyCode));
						
			final EditText etTechNotes = (EditText) view.findViewById(R.id.etTechNotes);
			final EditText etPersonalNotes = (EditText) view.findViewById(R.id.etPersonalNotes);
			Button btnPredefinedNotes = (Button) view.findViewById(R.id.predefinedNotesBtn2);
			Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			Button btnSave = (Button) view.findViewById(R.id.btnSave);
			
			etTechNotes.setText(mTechNotesStr);
			
			btnPredefinedNotes.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					
					final ArrayList<String> lstValues = new ArrayList<String>();
					
					if (mNotes != null) {
						for (Note note : mNotes) {
							// Case-insensitive match, so "abc1" matches "ABC1". Values from every
							// matching note are joined in setup order.
							if (note.getPropertyCode().equalsIgnoreCase(mPropertyCode)) {
								lstValues.addAll(note.getValues());
							}
						}
					}
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					FilterLookupDialogFragment frag = FilterLookupDialogFragment.newInstance(getResources().getString(R.string.predef_tech_notes)); 
					// The picker is shown without its cancel button.
					frag.setCancelButtonActive(false);
					frag.setAdapter(new WorkOrderFilterAdapter(getActivity().getApplicationContext(), lstValues));
					frag.setOnSelectLookupListItemDialogFragmentListener(new Common.OnSelectLookupListItemDialogFragmentListener() {
						@Override
						public void selectLookupListItem(final String selectedItem) {
							String prevText = etPersonalNotes.getText().toString().trim();
							
							// Builds a label list. An empty box becomes "Leak:", and "Leak: pipe"
							// plus the pick "Roof" becomes "Leak: pipe Roof:".
							if (prevText.equals("")) {
								etPersonalNotes.setText(selectedItem + ":");
							} else {
								etPersonalNotes.setText(String.format("%s %s:", prevText, selectedItem));
							}
						}
					});
					frag.show(ft, "filter_lookup");
				}	
			});
			
			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ad.dismiss();
				}
			});
			
			btnSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {			
					SecurePreferences sp = new SecurePreferences(getActivity());
					String techNotes = etTechNotes.getText().toString();
					String personalNotes = etPersonalNotes.getText().toString();
					
					StringBuilder sb = new StringBuilder();
					Date date = new Date();
					
					// A blank-line separator is added only when both parts pass Common.isEmpty.
					// Tech "Old" and personal "New" give "Old\n\n[user date time]\nNew".
					if (!Common.isEmpty(techNotes)) {
						sb.append(techNotes);
						
						if (!Common.isEmpty(personalNotes)) {
							sb.append("\n\n");
						}
					}
					
					if (!Common.isEmpty(personalNotes)) {
						sb.append("[");
						// The username is decrypted from SecurePreferences under
						// "EncryptedUsername" and is empty when that key is absent.
						sb.append(sp.getDecryptedString("EncryptedUsername", ""));
						sb.append(" ");
						// Date and time use the device's locale and 12/24-hour settings.
						sb.append(DateFormat.getDateFormat(getActivity()).format(date));
						sb.append(" ");
						sb.append(DateFormat.getTimeFormat(getActivity()).format(date));
						sb.append("]");
						sb.append("\n");
						sb.append(personalNotes);
					}
					
					// When both boxes are empty the listener is not called, so the caller keeps
					// its old text. Otherwise the listener receives the whole combined text, which
					// replaces the caller's notes. The listener must be set before this runs.
					if (!Common.isEmpty(sb.toString())) {
						mOnSelectLookupListItemDialogFragmentListener.selectLookupListItem(sb.toString());
					}
					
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
}
