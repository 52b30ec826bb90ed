/*
 * Shows the maintenance history of one unit: onCreate reads the "property" and "unit" extras and
 * adds a UnitHistoryListFragment to the container, and when the list reports a choice through
 * onItemSelect, a UnitHistoryDetail for that item replaces it.
 */
package com.evremex.maintenance.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.asset.MaintenanceHistory;
import com.evremex.maintenance.fragment.UnitHistoryDetail;
import com.evremex.maintenance.fragment.UnitHistoryListFragment;
import com.evremex.maintenance.utilities.Common;

public class UnitHistoryActivity extends Activity implements UnitHistoryListFragment.OnHistoryItemSelect {
	private static final String LOG_TAG = "evremex.Android.WorkOrder.activity.UnitHistoryActivity";
	private String mProperty = null;
	private String mUnit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			setContentView(R.layout.unit_history);
			
			Intent intent = getIntent();
			// getExtras returns null when the intent has no extras; the resulting exception is
			// caught and shown.
			Bundle extras = intent.getExtras();
			
			mProperty = extras.getString("property");
			mUnit = extras.getString("unit");
			
			UnitHistoryListFragment fragment = UnitHistoryListFragment.newInstance(mProperty, mUnit);
			
			// On recreation the fragment manager restores the fragment already added, so adding it
			// again would put a second list in the container.
			if(savedInstanceState == null) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.container, fragment);
	 			ft.commit();
			}
			
		} catch(Exception ex) {
			Common.SaveExceptionToLog(this, ex, LOG_TAG);
			
			final AlertDialog msgBox = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			msgBox.show();
		}
	}

	@Override
	public void onItemSelect(MaintenanceHistory item) {	
		try {				
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.container, UnitHistoryDetail.newInstance(item, mProperty, mUnit), "unit_history_detail");

			// Putting the replacement on the back stack makes Back return to the list instead of
			// leaving the activity.
			ft.addToBackStack("unit_history_detail");
 			ft.commit();
			
		} catch (Exception ex) {
			Common.SaveExceptionToLog(this, ex, LOG_TAG);
			
			final AlertDialog msgBox = Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), ex.getMessage());
			msgBox.show();
		}			
	}

}
