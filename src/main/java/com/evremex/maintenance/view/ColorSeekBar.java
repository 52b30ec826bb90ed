package com.evremex.maintenance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider over a colour spectrum (black, the hues, white). Dragging the thumb reports
 * the colour under it; setColor moves the thumb to the closest colour without reporting it.
 */
public class ColorSeekBar extends View
{
    private static final int MAX = 255;
    private static final int[] COLORS = { Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE };

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();
    private int mPosition;
    private int mColor = COLORS[0];
    private OnColorChangeListener mOnColorChangeListener;

    public interface OnColorChangeListener {
        void onColorChangeListener(int min, int max, int value);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mOnColorChangeListener = listener;
    }

    public void setColor(int color) {
        int best = Integer.MAX_VALUE;
        for (int i = 0; i <= MAX; i++) {
            int c = colorAt(i);
            int dr = Color.red(c) - Color.red(color), dg = Color.green(c) - Color.green(color), db = Color.blue(c) - Color.blue(color);
            int d = dr * dr + dg * dg + db * db;
            if (d < best) {
                best = d;
                mPosition = i;
            }
        }
        mColor = colorAt(mPosition);
        invalidate();
    }

    private static int colorAt(int position) {
        float f = position * (COLORS.length - 1) / (float) MAX;
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private float thumbRadius() {
        return getHeight() / 2f - 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float r = thumbRadius();
        mBar.set(r, h / 2f - h / 8f, w - r, h / 2f + h / 8f);
        mBarPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(mBar, mBar.height() / 2, mBar.height() / 2, mBarPaint);
        float x = mBar.left + mBar.width() * mPosition / MAX;
        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(mColor);
        canvas.drawCircle(x, getHeight() / 2f, thumbRadius(), mThumbPaint);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setStrokeWidth(3);
        mThumbPaint.setColor(Color.GRAY);
        canvas.drawCircle(x, getHeight() / 2f, thumbRadius(), mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mBar.width() <= 0)
                    return true;
                float f = (event.getX() - mBar.left) / mBar.width();
                mPosition = Math.round(Math.max(0f, Math.min(1f, f)) * MAX);
                mColor = colorAt(mPosition);
                invalidate();
                if (mOnColorChangeListener != null)
                    mOnColorChangeListener.onColorChangeListener(0, MAX, mColor);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
