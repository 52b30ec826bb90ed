package com.evremex.maintenance.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Base of a list that lays its items out left to right and scrolls them horizontally by drag, fling
 * or smoothScrollBy. Item views are recycled by view type.
 */
public abstract class AbsHorizontalListView extends AdapterView<ListAdapter> {
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	private static final int SCROLL_STATE_FLING = 2;

	protected ListAdapter mAdapter;
	private int mFirstPosition;
	private int mFirstLeft;
	private final ArrayList<View> mScrap = new ArrayList<View>();
	private final ArrayList<Integer> mScrapTypes = new ArrayList<Integer>();
	private final Scroller mScroller;
	private final int mTouchSlop, mMinFling, mMaxFling;
	private VelocityTracker mVelocityTracker;
	private int mDownX, mLastX, mLastFlingX;
	private int mScrollState = SCROLL_STATE_IDLE;
	private OnScrollListener mOnScrollListener;

	public interface OnScrollListener {
		void onScrollStateChanged(AbsHorizontalListView view, int scrollState);
		void onScroll(AbsHorizontalListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public AbsHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	/** Puts the item at position with its left edge x pixels from the list's left padding. */
	public void setSelectionFromLeft(int position, int x) {
		mScroller.forceFinished(true);
		reportScrollState(SCROLL_STATE_IDLE);
		for (int i = getChildCount() - 1; i >= 0; i--)
			recycleChild(i);
		mFirstPosition = Math.max(0, position);
		mFirstLeft = x;
		requestLayout();
	}

	public void smoothScrollBy(int distance, int duration) {
		mLastFlingX = 0;
		mScroller.startScroll(0, 0, distance, 0, duration);
		reportScrollState(SCROLL_STATE_FLING);
		postInvalidateOnAnimation();
	}

	private void reportScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null)
				mOnScrollListener.onScrollStateChanged(this, state);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = getChildCount() - 1; i >= 0; i--)
			recycleChild(i);
		fill();
	}

	/** Moves the items left by dx pixels; returns false when an end stopped them. */
	private boolean trackScroll(int dx) {
		int position = mFirstPosition, left = mFirstLeft;
		mFirstLeft -= dx;
		fill();
		invalidate();
		return position != mFirstPosition || left != mFirstLeft;
	}

	private void fill() {
		int count = getCount();
		int avail = getWidth() - getPaddingLeft() - getPaddingRight();
		if (count == 0) {
			removeAllViewsInLayout();
			mFirstPosition = mFirstLeft = 0;
		} else {
			if (mFirstPosition >= count) {
				mFirstPosition = count - 1;
				mFirstLeft = 0;
			}
			int right = mFirstLeft;
			for (int i = 0; i < getChildCount(); i++)
				right += getChildAt(i).getMeasuredWidth();
			while ((right < avail || getChildCount() == 0) && mFirstPosition + getChildCount() < count)
				right += addChild(mFirstPosition + getChildCount(), -1);
			if (right < avail) {
				mFirstLeft += avail - right;
				right = avail;
			}
			while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
				mFirstLeft += getChildAt(0).getMeasuredWidth();
				recycleChild(0);
				mFirstPosition++;
			}
			while (mFirstLeft > 0 && mFirstPosition > 0) {
				mFirstPosition--;
				mFirstLeft -= addChild(mFirstPosition, 0);
			}
			if (mFirstLeft > 0) {
				right -= mFirstLeft;
				mFirstLeft = 0;
			}
			while (getChildCount() > 1 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= avail) {
				right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
				recycleChild(getChildCount() - 1);
			}
			int x = getPaddingLeft() + mFirstLeft;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
		}
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), count);
	}

	private int addChild(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		int i = mScrapTypes.indexOf(type);
		if (i >= 0) {
			mScrapTypes.remove(i);
			convertView = mScrap.remove(i);
		}
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addViewInLayout(child, index, lp, true);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
						: lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(height, lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
		return child.getMeasuredWidth();
	}

	private void recycleChild(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		if (mAdapter != null && mFirstPosition + index < mAdapter.getCount()) {
			mScrap.add(child);
			mScrapTypes.add(mAdapter.getItemViewType(mFirstPosition + index));
		}
	}

	/** Drops the recycled views, for a new adapter. */
	protected void clearScrap() {
		mScrap.clear();
		mScrapTypes.clear();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			if (!trackScroll(x - mLastFlingX) && x != mLastFlingX)
				mScroller.forceFinished(true);
			mLastFlingX = x;
			postInvalidateOnAnimation();
		} else if (mScrollState == SCROLL_STATE_FLING) {
			reportScrollState(SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		int x = (int) ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = x;
				if (!mScroller.isFinished()) {
					mScroller.forceFinished(true);
					reportScrollState(SCROLL_STATE_TOUCH_SCROLL);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mScrollState != SCROLL_STATE_TOUCH_SCROLL && Math.abs(x - mDownX) > mTouchSlop) {
					mLastX = x;
					reportScrollState(SCROLL_STATE_TOUCH_SCROLL);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
					trackScroll(mLastX - x);
					mLastX = x;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
				int velocity = (int) mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				if (mScrollState == SCROLL_STATE_TOUCH_SCROLL && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFling) {
					mLastFlingX = 0;
					mScroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
					reportScrollState(SCROLL_STATE_FLING);
					postInvalidateOnAnimation();
				} else if (mScrollState == SCROLL_STATE_TOUCH_SCROLL) {
					reportScrollState(SCROLL_STATE_IDLE);
				}
				break;
		}
		return true;
	}
}
