package com.evremex.maintenance.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WebserviceVersion;
import com.evremex.maintenance.fragment.AssetListFragment;
import com.evremex.maintenance.fragment.AssetMainFragment;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.SecurePreferences;

/**
 * The asset screen: the asset list in a left pane and the asset details or asset map in the main
 * pane. A positive "AssetId" extra (local asset id) opens that asset's details at once. Like the
 * other module screens it finishes with RESULT_OK and a "StartWOMainActivity" (optionally with
 * asset, property and unit) or "StartInventoryActivity" extra to have the caller open a sibling.
 */
public class AssetActivity extends Activity {

	public static final String LOG_TAG = "com.evremex.maintenance.activity.AssetActivity";

	private View leftPaneSpacer;
	private View leftPaneContainer;
	private ImageView mListController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			setContentView(R.layout.asset_activity);

			leftPaneSpacer = findViewById(R.id.left_pane_spacer);
			leftPaneContainer = findViewById(R.id.left_pane_container);
			mListController = (ImageView) findViewById(R.id.listController);
			mListController.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleList();
				}
			});
			findViewById(R.id.dashboard).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			findViewById(R.id.btnViewAllWO).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(MainMenuActivity.START_WOMAIN_ACTIVITY, true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			findViewById(R.id.btnInventory).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebserviceVersion wsv = new WebserviceVersion(new SecurePreferences(AssetActivity.this).getString("WebserviceVersion", ""));
					//WebService Version greater or equal 3.2.00
					if (wsv.getMajor() > 3 || (wsv.getMajor() == 3 && wsv.getMinor() >= 2)) {
						Intent intent = new Intent();
						intent.putExtra(MainMenuActivity.START_INVENTORY_ACTIVITY, true);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Common.getSimpleAlertDialog(AssetActivity.this, getResources().getString(android.R.string.dialog_alert_title),
								getResources().getString(R.string.update_ws_version_inventory)).show();
					}
				}
			});

			applyUIConfigChange(getResources().getConfiguration());

			// After a recreation the fragment manager restores the panes itself.
			if (savedInstanceState == null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_list, AssetListFragment.newInstance(), "asset_list");
				long assetId = getIntent().getLongExtra("AssetId", 0);
				if (assetId > 0) {
					ft.replace(R.id.fragment_main, AssetMainFragment.newInstance(assetId), "asset_main");
				}
				ft.commit();
			}
		} catch (Exception e) {
			Common.SaveExceptionToLog(this, e, LOG_TAG);
			Common.getSimpleAlertDialog(this, getResources().getString(R.string.error), e.getMessage()).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyUIConfigChange(newConfig);
	}

	/**
	 * Portrait hides the list behind the list controller; landscape shows it beside the main pane,
	 * each a third of the screen wide.
	 */
	private void applyUIConfigChange(Configuration config) {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mListController.setVisibility(View.VISIBLE);
			mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_show_list));
			leftPaneSpacer.setVisibility(View.GONE);
			leftPaneContainer.setVisibility(View.GONE);
			leftPaneSpacer.getLayoutParams().width = 0;
			leftPaneContainer.getLayoutParams().width = (int) (size.y * 0.33);
		} else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mListController.setVisibility(View.GONE);
			leftPaneSpacer.setVisibility(View.VISIBLE);
			leftPaneContainer.setVisibility(View.VISIBLE);
			leftPaneSpacer.getLayoutParams().width = (int) (size.x * 0.33);
			leftPaneContainer.getLayoutParams().width = (int) (size.x * 0.33);
		}
	}

	private void toggleList() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			boolean isShowing = (leftPaneContainer.getVisibility() == View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, isShowing ? R.anim.slide_out_left : R.anim.slide_in_left);
			leftPaneContainer.startAnimation(anim);
			if (isShowing) {
				mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_show_list));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						leftPaneContainer.setVisibility(View.GONE);
					}
				}, 500);
			} else {
				mListController.setImageDrawable(getResources().getDrawable(R.drawable.action_hide_list));
				leftPaneContainer.setVisibility(View.VISIBLE);
			}
		}
	}
}
