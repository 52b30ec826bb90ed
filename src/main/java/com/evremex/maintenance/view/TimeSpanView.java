package com.evremex.maintenance.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.calendar.TimeSpan;
import com.evremex.maintenance.utilities.Common;

/**
 * This class is used to draw a TimeSpan selectable
 * for people views.
 *
 */
public class TimeSpanView extends LinearLayout
{
    private LayoutInflater mInflater;
    private View mLeftSpacer;
    private View mRightSpacer;
    private RelativeLayout mContainer;
    private View mSpanView;
    private TimeSpan mTimeSpan;
    private int mStartSegment;
    private int mEndSegment;
    private int mVisibleSegments;
    private Common.SpanType mSpanType;
    private int mHeight;

    /**
     * Returns the height of a single selectable block for
     * this view.
     *
     * @param ctx A Context.
     * @return The height a TimeSpanView.
     */
    public static int getNormalHeight(Context ctx) {
        return ctx.getResources().getDimensionPixelSize(R.dimen.ts_normal_height);
    }

    /**
     * Returns the height of a single selectable block for
     * this view in selected states.
     *
     * @param ctx A Context.
     * @return The height of a TimeSpanView.
     */
    public static int getSelectedHeight(Context ctx) {
        return ctx.getResources().getDimensionPixelSize(R.dimen.ts_selected_height);
    }

    /**
     * This method can be used to adjust the view height if selected.
     *
     * @param newHeight The new desired height of this view. Width will match parent.
     */
    public void setTimeSpanHeight(int newHeight) {
        // Only stored. It takes effect the next time invalidateTimeSpanView resizes the children.
        mHeight = newHeight;
    }

    /**
     * Only this constructor sets orientation, padding and background.
     */
    public TimeSpanView(Context c) {
        super(c);
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(0, 0, 0, 0);
        Common.CompatSetBackground(this.getContext(), this, R.drawable.cell);
        inflateTimeSpanViews();
    }

    public TimeSpanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateTimeSpanViews();
    }

    public TimeSpanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateTimeSpanViews();
    }

    private void inflateTimeSpanViews() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeight = TimeSpanView.getNormalHeight(getContext());
        mLeftSpacer = new View(getContext());
        mRightSpacer = new View(getContext());
        // Inflated without a parent, so resizeViews supplies the layout params.
        mContainer = (RelativeLayout) mInflater.inflate(R.layout.timespan_view, null);
        mSpanView = mContainer.findViewById(R.id.timespan);
        this.addView(mLeftSpacer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(mContainer);
        this.addView(mRightSpacer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * This method can be used to set parameters which normally are
     * initialized on view creation.
     *
     * @param timespan A TimeSpan to be represented.
     * @param dayStart The first displayed hour of the day.
     * @param dayEnd The end of the visible hours of the day.
     */
    public void setTimeSpanParams(TimeSpan timespan, int dayStart, int dayEnd) {
        // Four segments per hour, 96 per day. For example, hours 7 to 19 give segments 28 to 76,
        // which is 48 visible.
        mStartSegment = 4 * dayStart;
        mEndSegment = 4 * dayEnd;
        // Every width weight is divided by this value, so dayEnd must be greater than dayStart.
        mVisibleSegments = mEndSegment - mStartSegment;
        mTimeSpan = timespan;
        invalidateTimeSpanView();
    }

    /**
     * The method can be used to redraw the TimeSpanView.
     * This is useful when the view has been hidden and it is now
     * in view.
     *
     */
    public void invalidateTimeSpanView() {
        // Setup any edges to be drawn on this span
        if(mTimeSpan.isStartOnly()) {
            // mTimeSpan must already be set. A start-only span is drawn as a one-segment block
            // with both edges.
            mSpanType = Common.SpanType.HasStartAndEnd;
        } else if(mTimeSpan.getStartSegment() < mStartSegment && mTimeSpan.getEndSegment() > mEndSegment) {
            // Segments 0 to 96 cover the whole day.
            if(mTimeSpan.getStartSegment() == 0 && mTimeSpan.getEndSegment() == 96) {
                // If this timeSpan extends the entire day, we will not draw edges.
                mSpanType = Common.SpanType.AllDay;
            } else {
                mSpanType = Common.SpanType.StartAndEndHidden;
            }
        } else if (mTimeSpan.getStartSegment() < mStartSegment){
            mSpanType = Common.SpanType.StartHidden;
        } else if (mTimeSpan.getEndSegment() >= mEndSegment){
            // An end exactly at the visible end also drops the right edge. A start exactly at the
            // visible start keeps the left edge.
            mSpanType = Common.SpanType.EndHidden;
        } else {
            mSpanType = Common.SpanType.HasStartAndEnd;
        }
        resizeViews();
    }

    /**
     * Private helper method for measuring this view.
     */
    private void resizeViews() {
        int lowSpacerSegments = 0;
        int spanSegments = 0;
        int highSpacerSegments = 0;
        // Determine the weights of the 3 parts of this TimeSpanView
        if(mTimeSpan.isStartOnly()) {
            // For example, visible segments 28 to 76 and a start of 40 give 12 on the left, 1 for
            // the span and 48 - 13 = 35 on the right.
            lowSpacerSegments = mTimeSpan.getStartSegment() - mStartSegment;
            spanSegments = 1;
            highSpacerSegments = (mEndSegment - mStartSegment) - (lowSpacerSegments + 1);
        } else {
            if (mTimeSpan.getStartSegment() > mStartSegment) {
                lowSpacerSegments = mTimeSpan.getStartSegment() - mStartSegment;
            }
            // The span is clipped to the visible range as min(end, visible end) - max(start,
            // visible start). For example, a span of 20 to 44 shows 44 - 28 = 16 segments, with 0
            // on the left and 32 on the right.
            spanSegments = (mTimeSpan.getEndSegment() < mEndSegment) ? mTimeSpan.getEndSegment() : mEndSegment;
            spanSegments -= (mTimeSpan.getStartSegment() > mStartSegment) ? mTimeSpan.getStartSegment() : mStartSegment;
            if (mTimeSpan.getEndSegment() < mEndSegment) {
                highSpacerSegments = mEndSegment - mTimeSpan.getEndSegment();
            }
        }
        // Set the edges to draw and alphas to be used.
        switch (mSpanType) {
        case HasStartAndEnd:
            setEdges(true, true);
            break;
        case EndHidden:
            setEdges(true, false);
            break;
        case StartHidden:
            setEdges(false, true);
            break;
        // AllDay and StartAndEndHidden draw no edges.
        default:
            setEdges(false, false);
            break;
        }
        // Now set the widths of the three views
        setSpacerWidth(mLeftSpacer, lowSpacerSegments);
        // The three weights add up to mVisibleSegments, so together they fill the width.
        setSpanWidth(spanSegments);
        setSpacerWidth(mRightSpacer, highSpacerSegments);
        this.invalidate();
    }

    public TimeSpan getTimeSpan() {
        return mTimeSpan;
    }

    public void setTimeSpan(TimeSpan timeSpan) {
        // Does not redraw. Call invalidateTimeSpanView afterwards.
        mTimeSpan = timeSpan;
    }

    /**
     * Private helper method to set the height and weight of spacers.
     *
     * @param view The spacer view.
     * @param weight The weight of the spacer as a ratio of this view's width.
     */
    private void setSpacerWidth(View view, int weight) {
        // Resize the spacer by weight.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, mHeight, (float)weight / (float)mVisibleSegments));
    }

    /**
     * Private helper method to set the width of the span view
     * in visible segments.
     *
     * @param segments
     */
    private void setSpanWidth(int segments) {
        // A zero width with a weight lets LinearLayout split the width by visible-segment
        // fraction. The height follows mHeight.
        mContainer.setLayoutParams(new LinearLayout.LayoutParams(0, mHeight, (float)segments / (float)mVisibleSegments));
    }

    private void setEdges(boolean hasLeftEdge, boolean hasRightEdge) {
        if(hasLeftEdge && hasRightEdge) {
            mSpanView.setBackgroundResource(mTimeSpan.getEvent().getEventColorEnum().eventDrawable());
        } else if(hasLeftEdge) {
            mSpanView.setBackgroundResource(mTimeSpan.getEvent().getEventColorEnum().eventLeftDrawable());
        } else if(hasRightEdge) {
            mSpanView.setBackgroundResource(mTimeSpan.getEvent().getEventColorEnum().eventRightDrawable());
        } else {
            mSpanView.setBackgroundResource(mTimeSpan.getEvent().getEventColorEnum().listDrawable());
        }
        // The event's alpha is applied whichever edges are drawn.
        mSpanView.setAlpha(mTimeSpan.getEvent().getAlpha());
    }
}
