package com.evremex.maintenance.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling list of the items of a ListAdapter.
 */
public class HorizontalListView extends AbsHorizontalListView {
	private int mSelectedPosition = INVALID_POSITION;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		clearScrap();
		removeAllViewsInLayout();
		setSelectionFromLeft(0, 0);
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mSelectedPosition - getFirstVisiblePosition());
	}

	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		setSelectionFromLeft(position, 0);
	}
}
