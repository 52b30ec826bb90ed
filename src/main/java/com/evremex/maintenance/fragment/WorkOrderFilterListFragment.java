/*
 * Loads work order filters through a loader and shows each displayed filter as a DashboardButton,
 * highlighting the applied one. loadFilterList restarts the loader, onCreateLoader supplies a
 * FilterListLoader, and onLoadFinished rebuilds the buttons along with the name-to-button map.
 * Clicking a button first notifies the registered listener and then calls selectFilter, which
 * restyles the old and new buttons. mFilterHash and mSelectedFilter are shared between
 * onLoadFinished and selectFilter, so a load must finish before selectFilter is called. The
 * listener must be set before any button is clicked, because the click handler calls it without a
 * null check.
 */
package com.evremex.maintenance.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.WorkOrderFilter;
import com.evremex.maintenance.loader.FilterListLoader;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.WorkOrderFilterUtility;
import com.evremex.maintenance.view.DashboardButton;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Loads the work order list filters, shows them as buttons and highlights the selected one.
 *
 */
public class WorkOrderFilterListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ArrayList<WorkOrderFilter>> {

	public static final String LOG_TAG = "com.evremex.maintenance.WorkOrderFilterListFragment"; 
	private LinearLayout mFilters;
	private WorkOrderFilter mSelectedFilter;
	private Context mContext;
	/**
	 * Keyed by each filter's raw name, never its localized label, so lookups in selectFilter
	 * through getName match the keys stored in onLoadFinished.
	 */
	private Hashtable<String, DashboardButton> mFilterHash;
	private OnFilterListItemClickListener mItemClickListener;
	public static final int LOADER_ID = 5;
	public static final String TAG = "work_order_filter_list";

	public static WorkOrderFilterListFragment newInstance() {
		WorkOrderFilterListFragment workOrderFilterFragment = new WorkOrderFilterListFragment();
		return workOrderFilterFragment;
	}

	/**
	 * Sets the event listener when filter is selected.
	 * @param listener Reference to the listener.
	 */
	public void setOnFilterListItemClickListener(OnFilterListItemClickListener listener) {
		mItemClickListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives the activity; it is used to build buttons and to read
		// the applied filter.
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// The view exists by this point because onCreateView has already returned it; any
			// failure is logged and shown in an alert.
			mFilters = (LinearLayout) getView().findViewById(R.id.filtersList);
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.work_order_filter_list, null);
	}

	/**
	 * Loads the filter list.
	 */
	public void loadFilterList() {
		try {
			// Restarting drops any earlier loader with this id, so each call reloads the data; the
			// result arrives in onLoadFinished.
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		} catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	/**
	 * Selects a filter and changes the control background to be a larger display indcator.
	 * @param filter The selected <code>WorkOrderFilter</code> filter.
	 */
	public void selectFilter(WorkOrderFilter filter) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The previously selected button goes back to the default background, height and white
		// text before the new selection is applied.
		if (mSelectedFilter != null) {
			DashboardButton oldFilter = mFilterHash.get(mSelectedFilter.getName());

			if (oldFilter != null) {
				Common.CompatSetBackground(getActivity(), oldFilter, R.drawable.dashboard_button);
				oldFilter.setHeight(getResources().getDimensionPixelSize(R.dimen.dashboard_btn_height));
				oldFilter.setTextColor(getResources().getColor(R.color.white));
			}
		}

		mSelectedFilter = filter;

		// Passing null clears the selection. Filters whose display flag is false get no highlight,
		// and they have no button in the map anyway.
		if (mSelectedFilter != null && mSelectedFilter.getDisplay()) {
			DashboardButton newFilter = mFilterHash.get(mSelectedFilter.getName());

			if (newFilter != null) {
				Common.CompatSetBackground(getActivity(), newFilter, R.drawable.active_dashboard_button);
				newFilter.setHeight(getResources().getDimensionPixelSize(R.dimen.dashboard_btn_height_selected));
				newFilter.setTextColor(getResources().getColor(R.color.activeFilterButtonText));
			}
		}	
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<WorkOrderFilter>> loader, ArrayList<WorkOrderFilter> filters) {
		try { 
			// Clearing first makes a reload replace the existing buttons rather than append to
			// them.
			mFilters.removeAllViews();
			// The selection is taken from the applied filter, so whatever selection existed before
			// the reload is discarded.
			mSelectedFilter = WorkOrderFilterUtility.getAppliedFilter(mContext);
			mFilterHash = new Hashtable<String, DashboardButton>();

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			float density = metrics.density;
			int defaultHeight = getResources().getDimensionPixelSize(R.dimen.dashboard_btn_height);
			int defaultWidth = getResources().getDimensionPixelSize(R.dimen.dashboard_btn_width);
			// This is 10 dp in pixels; for example, a density of 2.0 gives 20 px.
			int spacing = (int) (10 * density);
			// Only the first button gets a left margin. Every button gets a right margin, so with
			// 20 px spacing the row reads 20, button, 20, button, 20.
			boolean needsMargin = true;

			for (final WorkOrderFilter thisFilter : filters) {
				if (!thisFilter.getDisplay())
					continue;

				String name = thisFilter.getName();

				// Only the shown label is localized; the map key at the next put still uses the
				// original name.
				if (name.equals("All"))
					name = getResources().getString(R.string.filter_all);

				DashboardButton filter = new DashboardButton(mContext, thisFilter.getDisplayedCount(), name);
				mFilterHash.put(thisFilter.getName(), filter);
				int buttonHeight = defaultHeight;

				// Matching is by id rather than name; the matched button gets the active
				// background, the taller selected height and the active text color.
				if (thisFilter.getId() == mSelectedFilter.getId()) {
					Common.CompatSetBackground(getActivity(), filter, R.drawable.active_dashboard_button);
					buttonHeight = getResources().getDimensionPixelSize(R.dimen.dashboard_btn_height_selected);
					filter.setTextColor(getResources().getColor(R.color.activeFilterButtonText));
				}
				else
					Common.CompatSetBackground(getActivity(), filter, R.drawable.dashboard_button);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultWidth, buttonHeight);
				params.gravity = Gravity.NO_GRAVITY;
				
				if (needsMargin) {
					params.setMargins(spacing, 0, spacing, 0);
					needsMargin = false;
				}
				else
					params.setMargins(0, 0, spacing, 0);
				
				// thisFilter is final, so each listener captures its own filter. The callback
				// fires before the buttons are restyled.
				filter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mItemClickListener.itemClick(thisFilter);
						selectFilter(thisFilter);
					}
				});
				mFilters.addView(filter, params);
			}
		}
		catch (Exception ex) {
			Common.SaveExceptionToLog(getActivity(), ex, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.getMessage()).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<WorkOrderFilter>> loader) {
	}

	/**
	 * Callback event when an item is selected. 
	 *
	 */
	public interface OnFilterListItemClickListener {
		void itemClick(WorkOrderFilter item);
	}

	@Override
	public void lockOnIds(ArrayList<Long> ids) {
	}

	@Override
	public void unlock() {
	}

	@Override
	public Loader<ArrayList<WorkOrderFilter>> onCreateLoader(int id, Bundle arg1) {
		// A new loader is built on each create; the id and the bundle are ignored.
		return new FilterListLoader(getActivity());
	}
}
