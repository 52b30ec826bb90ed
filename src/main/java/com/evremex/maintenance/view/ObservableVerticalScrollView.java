/*
 * A vertical scroll view that reports each scroll offset change to one optional listener. The
 * listener receives this view plus the new and previous x and y offsets, after the superclass has
 * processed the scroll.
 */
package com.evremex.maintenance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.evremex.maintenance.utilities.Common;

public class ObservableVerticalScrollView extends ScrollView
{
    private Common.VerticalScrollViewListener mScrollViewListener = null;

    public ObservableVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableVerticalScrollView(Context context) {
        super(context);
    }

    /**
     * A later call overwrites the earlier listener; null turns reporting off.
     */
    public void setScrollViewListener(Common.VerticalScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // The null check keeps scrolling working when no listener was registered.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
