/*
 * Shows a themed list dialog over a caller-supplied WorkOrderFilterAdapter, with a search box that
 * filters the list and a title that tracks how many rows are still visible. The caller builds it
 * with newInstance, then calls setAdapter and setOnSelectLookupListItemDialogFragmentListener, and
 * optionally the multi-select and clear-button setters, before the dialog is created, because
 * onCreateDialog reads those fields when it builds the view. Row taps and the clear button report
 * their result to the listener as a single string. In single mode the dialog closes after one
 * pick, while in multi mode it stays open and sends the whole checked set on every tap. Any
 * failure while building the dialog yields a simple error dialog instead.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.adapter.WorkOrderFilterAdapter;
import com.evremex.maintenance.utilities.Common;

import java.util.ArrayList;

public class FilterLookupDialogFragment extends DialogFragment {
	public final static String TAG = "filter_lookup";
	private static final String LOG_TAG = "com.evremex.maintenance.FilterLookupDialogFragment";
	private Common.OnSelectLookupListItemDialogFragmentListener mOnSelectLookupListItemDialogFragmentListener;
	private WorkOrderFilterAdapter mAdapter;
	/**
	 * Read when the dialog is built and again on every row tap and clear click, so they decide
	 * both the list's choice mode and how results are reported.
	 */
	private boolean mIsMulti=false;
	private boolean mIsCancelButton=true;
	/**
	 * The title travels in the arguments bundle; a fragment made without newInstance falls back to
	 * the base_lookup string.
	 */
	public static FilterLookupDialogFragment newInstance(String title) {
		FilterLookupDialogFragment frag = new FilterLookupDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);

        return frag;
    }

	public void setAdapter (WorkOrderFilterAdapter adapter) {
		this.mAdapter=adapter;
	}

	public void setIsMultiSelect (boolean isMulti) {
		this.mIsMulti=isMulti;
	}
	
	public void setCancelButtonActive (boolean active) {
		this.mIsCancelButton=active;
	}
	
	public void setOnSelectLookupListItemDialogFragmentListener(Common.OnSelectLookupListItemDialogFragmentListener listener) {
		this.mOnSelectLookupListItemDialogFragmentListener=listener;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper scanDlg = new ContextThemeWrapper( getActivity(), R.style.Theme_Evremex_Blue_Dialog);

	    // Final so the click listeners below can dismiss it.
	    final AlertDialog ad = new AlertDialog.Builder(scanDlg).create();

		try {
			String title;
			
			Bundle args=this.getArguments();
			if (args!=null) {
				title=args.getString("title");
			}
			else {
				title=getResources().getString(R.string.base_lookup);
			}

	        LayoutInflater inflater = (LayoutInflater) scanDlg.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View view =  inflater.inflate(R.layout.filter_lookup_list, null);
			ListView lvObject = (ListView) view.findViewById(R.id.lvLookup);
			// A missing adapter is thrown here so the outer catch logs it and returns an error
			// dialog in place of the lookup.
			if (this.mAdapter==null) {
				throw new Exception ("No Lookup List to load.");
			}
			
			lvObject.setAdapter(this.mAdapter);
			if (this.mIsMulti) {
				lvObject.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
			lvObject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position,
						long id) {
					try {
						if(mIsMulti){
							// Each tap flips one row and then sends the full checked list, so the
							// listener always gets the current set rather than only the tapped
							// row.
							mAdapter.toggleItem(position);
							ArrayList<String> result = mAdapter.getCheckedItems();
							// Checked items are passed on joined with '^'
							String splittedResult = "";
							for(int i = 0; i < result.size(); i++){
								if(i == 0 ){
									splittedResult = result.get(i);
								}else{
									splittedResult += "^" + result.get(i);
								}
							}
							mOnSelectLookupListItemDialogFragmentListener.selectLookupListItem(splittedResult);
						}else{
							// Clearing first keeps at most one row checked in single mode before
							// the tapped row is toggled on.
							mAdapter.clearItems();
							mAdapter.toggleItem(position);
							mOnSelectLookupListItemDialogFragmentListener.selectLookupListItem(mAdapter.getItem(position).toString());
							ad.dismiss();
						}
						
					}
					catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(),e,LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
				
			 });
			final TextView tvTitle = (TextView) view.findViewById(R.id.tvLookupTitle);
			EditText etSearch = (EditText) view.findViewById(R.id.etSearch);
			etSearch.setText("");
			// Total row count taken before any filtering; it stays fixed as the second number in
			// the title while the first follows the filtered count.
			final int itemCount=this.mAdapter.getCount();
			tvTitle.setText(title+" "+ 
					getResources().getString(R.string.filter_count,
							itemCount,
							itemCount));
			final String titleStr=title;
			etSearch.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
		
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
				}
		
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// The title is updated only in the completion callback, once the adapter's
						// count reflects the new text, so it might read 7 visible against a total
						// of 40.
						mAdapter.getFilter().filter( s, new Filter.FilterListener() {
		
							@Override
							public void onFilterComplete(int filteredCount) {
								try {
									tvTitle.setText(titleStr+" "+ 
										getResources().getString(R.string.filter_count,
												mAdapter.getCount(),
												itemCount));
								}
								catch (Exception e) {
									Common.SaveExceptionToLog(getActivity(),e,LOG_TAG);
									Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
								}
							}
		
						});
					}
					catch (Exception e) {
						Common.SaveExceptionToLog(getActivity(),e,LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}
				}
		
			 });
	        Button clearButton = (Button) view.findViewById(R.id.clearBtn);
	        clearButton.setOnClickListener(new View.OnClickListener() {
	        	
	        	@Override
				public void onClick(View v) {
	        		// An empty string signals no selection; in multi mode the dialog stays open so
	        		// the user can pick again.
	        		mAdapter.clearItems();
	        		mOnSelectLookupListItemDialogFragmentListener.selectLookupListItem("");
	        		if(!mIsMulti){
	        			ad.dismiss();
	        		}
	        	}
	        	
	        });
	        clearButton.setVisibility(this.mIsCancelButton ? View.VISIBLE : View.GONE);
	        // Touching outside closes the dialog without calling the listener.
	        ad.setCanceledOnTouchOutside(true);
	        ad.setView(view);
			
		}
        catch (Exception e) {
        	Common.SaveExceptionToLog(getActivity(),e,LOG_TAG);
        	return Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage());
		}

        return ad;
    }
	
	
}
