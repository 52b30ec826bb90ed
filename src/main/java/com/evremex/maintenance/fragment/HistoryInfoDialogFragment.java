/*
 * Shows a read-only dialog describing one maintenance history entry of an asset: its type and
 * code, the asset code, start date, description, a row per extra info item and a table of failed
 * inspection steps. Callers create it with newInstance and then call setAsset and
 * setMaintenanceHistory. The setters store both objects in the arguments bundle, and
 * onCreateDialog reloads them from there so the content survives the fragment being recreated.
 * Info values are reformatted for the device locale according to their type. If building the view
 * throws, including a parse failure on a single info value, the whole dialog is replaced by an
 * error dialog.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Service;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.Asset;
import com.evremex.maintenance.dataclasses.asset.Info;
import com.evremex.maintenance.dataclasses.asset.InspectionFailedStep;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.utilities.Common;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HistoryInfoDialogFragment extends DialogFragment {
	public final static String TAG = "history_info";
	public static final String LOG_TAG = "com.evremex.maintenance.fragment.HistoryInfoDialogFragment";
	private Asset mAsset;
	private MaintenanceHistory mMaintHistory;
	
	/**
	 * The asset and history come from the setters, called before the dialog is shown. The setters
	 * also keep them in the arguments, so a recreated dialog shows them again.
	 */
	public static HistoryInfoDialogFragment newInstance() {
		HistoryInfoDialogFragment frag = new HistoryInfoDialogFragment();
		// An empty bundle must exist before the setters run, since they write into getArguments()
		// directly; a fragment built with the plain constructor would have no bundle to write to.
		frag.setArguments(new Bundle());
		return frag;
    }

	public Asset getAsset(){
		return this.mAsset;
	}

	public void setAsset(Asset _asset){
		this.mAsset=_asset;
		getArguments().putSerializable("asset", _asset);
	}
	
	public MaintenanceHistory getMaintenanceHistory(){
		return this.mMaintHistory;
	}

	public void setMaintenanceHistory(MaintenanceHistory _mainHistory){
		this.mMaintHistory=_mainHistory;
		getArguments().putSerializable("history", _mainHistory);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.Theme_Evremex_Blue_Dialog);
	    final AlertDialog ad = new AlertDialog.Builder(ctw).create();
	    // Outside touches are ignored, so only the close button or the back key closes it.
	    ad.setCanceledOnTouchOutside(false);
	    try {
	        // Fields are refreshed from the arguments, so the values set before a recreation are
	        // used rather than whatever the fields held.
	        mAsset = (Asset) getArguments().getSerializable("asset");
	        mMaintHistory = (MaintenanceHistory) getArguments().getSerializable("history");
	        LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.asset_history_info, null);
			
			final DateFormat df=Common.LocaleDateFormat(getActivity());
			final DateFormat tf=Common.LocaleTimeFormat(getActivity());
			final SimpleDateFormat dtf=Common.DateTimeWithSecondsFormat;
			final DecimalFormat decF=Common.LocalDecimalFormat();
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			Button btnClose = (Button) view.findViewById(R.id.btnClose);
			LinearLayout llContainer = (LinearLayout) view.findViewById(R.id.llHistoryInfoContainer);
			TextView tvAssetCode = (TextView) view.findViewById(R.id.tvAssetCode);
			TextView tvHistoryDate = (TextView) view.findViewById(R.id.tvHistoryDate);
			TextView tvHistoryDesc = (TextView) view.findViewById(R.id.tvHistoryDesc);
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ad.dismiss();
				}
				
			});
			// With no history, the header fields stay as laid out and no info rows are added.
			if (mMaintHistory!=null) {
				tvTitle.setText(mMaintHistory.getLocalizedTypeName(getActivity())+" "+mMaintHistory.getCode());
				tvAssetCode.setText(mAsset.getCode());
				tvHistoryDate.setText(Common.FormatLocaleDateTime(df, tf, mMaintHistory.getDateStart()));
				tvHistoryDesc.setText(mMaintHistory.getDesc());
				
				ArrayList<Info> infoList=mMaintHistory.getInfo();
				if (infoList!=null) {
					for (Info info : infoList) {
						// Inflated against the container but not attached, so the row's layout
						// params apply; it is attached explicitly below.
						View infoRow = inflater.inflate(R.layout.asset_history_info_row, llContainer, false);
						TextView tvInfoName = (TextView) infoRow.findViewById(R.id.tvLabel);
						TextView tvInfoValue = (TextView) infoRow.findViewById(R.id.tvValue);
						
						tvInfoName.setText(info.getLocalizedName(getActivity()));
						// An empty value leaves the value text as inflated, so the row shows only
						// its label.
						if (!Common.isEmpty(info.getValue())) {
							// 0: text, 1: date/time, 2: decimal, 3: lookup
							switch (info.getType()) {
							case 0:
								tvInfoValue.setText(info.getValue());
								break;
								
							case 1:
								// Date values arrive in the fixed DateTimeWithSecondsFormat
								// pattern and are re-rendered with the locale date and time
								// formats; a value that does not match throws and ends in the
								// error dialog.
								tvInfoValue.setText(
										Common.FormatLocaleDateTime(df, tf, dtf.parse(info.getValue())));
								break;
								
							case 2:
								tvInfoValue.setText(
										decF.format(Common.ServerDecimalFormat().parse(info.getValue()).doubleValue()));
								break;
								
							// Lookup and unrecognised types are shown as stored text, the same as
							// plain text.
							case 3:
								tvInfoValue.setText(info.getValue());
								break;
								
							default:
								tvInfoValue.setText(info.getValue());
								break;
							}
						}
						llContainer.addView(infoRow);
					}
				}
			}
			
			LinearLayout inspectionFailedStepsTable = (LinearLayout) view.findViewById(R.id.failed_steps_table);
			
			// The table is shown only when at least one failed step exists; otherwise it is hidden
			// entirely.
			if(mMaintHistory != null && mMaintHistory.getInspectionFailedSteps() != null && mMaintHistory.getInspectionFailedSteps().size() > 0){
				for (InspectionFailedStep step : mMaintHistory.getInspectionFailedSteps()) {
					// Inflated without a parent, so addView gives the row the table's default
					// layout params.
					LinearLayout failedStepRow = (LinearLayout) inflater.inflate(R.layout.insp_failed_step_row, null);
					TextView tvStep = (TextView) failedStepRow.findViewById(R.id.tvStep);
					tvStep.setText(step.getStep());
					TextView tvRating = (TextView) failedStepRow.findViewById(R.id.tvResult);
					tvRating.setText(step.getRating());
					TextView tvObservation = (TextView) 	failedStepRow.findViewById(R.id.tvObservation);
					tvObservation.setText(step.getObservation());
					inspectionFailedStepsTable.addView(failedStepRow);
				}
				inspectionFailedStepsTable.setVisibility(View.VISIBLE);
			}else{
				inspectionFailedStepsTable.setVisibility(View.GONE);
			}
	        ad.setView(view);
		}
	    catch (Exception e) {
			Common.SaveExceptionToLog(getActivity(),e,LOG_TAG);
			return Common.getSimpleAlertDialog(getActivity(),
					getResources().getString(R.string.error),
					e.getMessage());
		}
		return ad;
	}

}
