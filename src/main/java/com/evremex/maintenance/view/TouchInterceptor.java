package com.evremex.maintenance.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evremex.maintenance.R;

/**
 * A ListView whose rows can be reordered in edit mode by dragging their sort handle. The rows
 * given to setInvalids stay in place and take no drops; a completed drag is reported to the
 * DropListener.
 */
public class TouchInterceptor extends ListView
{
    private DropListener mDropListener;
    private boolean mEditable;
    private int mInvalidFirst = -1;
    private int mInvalidLast = -1;
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    private int mSrcPos, mDragPos, mDragY, mDragOffsetY;

    public interface DropListener {
        void drop(int from, int to);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public void setInvalids(int first, int last) {
        mInvalidFirst = first;
        mInvalidLast = last;
    }

    private boolean isInvalid(int position) {
        return position == mInvalidFirst || position == mInvalidLast;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mEditable && mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX(), y = (int) ev.getY();
            int pos = pointToPosition(x, y);
            if (pos != INVALID_POSITION && !isInvalid(pos)) {
                View row = getChildAt(pos - getFirstVisiblePosition());
                View handle = row.findViewById(R.id.sortHandle);
                if (handle != null && handle.getVisibility() == VISIBLE) {
                    Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
                    offsetDescendantRectToMyCoords(handle, r);
                    if (r.contains(x, y)) {
                        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
                        row.draw(new Canvas(mDragBitmap));
                        mSrcPos = mDragPos = pos;
                        mDragOffsetY = y - row.getTop();
                        mDragY = y;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        invalidate();
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null)
            return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mDragY = (int) ev.getY();
                int pos = pointToPosition(getWidth() / 2, mDragY);
                if (pos != INVALID_POSITION) {
                    int hi = mInvalidLast >= 0 ? mInvalidLast - 1 : getCount() - 1;
                    mDragPos = Math.max(mInvalidFirst + 1, Math.min(hi, pos));
                }
                if (mDragY < getHeight() / 6)
                    scrollListBy(-getHeight() / 30);
                else if (mDragY > getHeight() * 5 / 6)
                    scrollListBy(getHeight() / 30);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragBitmap = null;
                invalidate();
                if (ev.getAction() == MotionEvent.ACTION_UP && mDragPos != mSrcPos)
                    mDropListener.drop(mSrcPos, mDragPos);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null)
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
    }
}
