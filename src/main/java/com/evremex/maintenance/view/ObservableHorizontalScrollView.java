/*
 * A horizontal scroll view that forwards every scroll offset change to at most one registered
 * listener. The listener receives this view along with the new and previous x and y offsets, after
 * the superclass has handled the change.
 */
package com.evremex.maintenance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.evremex.maintenance.utilities.Common;

public class ObservableHorizontalScrollView extends HorizontalScrollView
{
    private Common.HorizontalScrollViewListener mScrollViewListener = null;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier listener; passing null stops reporting.
     */
    public void setScrollViewListener(Common.HorizontalScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, scrolling still works through the superclass and nothing is
        // reported.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
