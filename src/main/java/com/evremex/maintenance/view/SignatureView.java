package com.evremex.maintenance.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * This class provides a view to capture a signature from mouse or touch input as well as
 * load and render a bitmap image.
 *
 */
public class SignatureView extends View
{

    private float mX, mY;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private Bitmap mBitmap = null;
    private Canvas mCanvas;
    private OnPathDrawn mOnPathDrawnListener;
    private boolean isSignatureLoaded = false;
    private boolean isEditable = true;

    /**
     * A callback interface for when a single path has been drawn.
     * This interface contains the single pathDrawn method.
     */
    public interface OnPathDrawn {
        /**
         * pathDrawn is fired when a new line segment is completed.
         *
         */
        void pathDrawn();
    }

    /**
     * This method can be used to establish a callback method for a parent activity.
     * @param listener
     */
    public void setOnPathDrawnListener(OnPathDrawn listener) {
        mOnPathDrawnListener = listener;
    }

    public SignatureView(Context c, AttributeSet attr) {
        super(c, attr);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Stroke colour. paintWhiteBackground sets this same value back after filling.
        mPaint.setColor(0xFF000090);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4);
    }

    /**
     * Private helper method that fills the canvas with white.
     */
    private void paintWhiteBackground() {
        // The stroke paint is borrowed for the fill, so its colour must be restored or later
        // strokes would be white. mCanvas must exist, so call this only after onSizeChanged.
        mPaint.setColor(Color.WHITE);
        mCanvas.drawPaint(mPaint);
        mPaint.setColor(0xFF000090);
    }

    /**
     * This method can be used to clear the contents of the SignatureView.
     * The background will be filled with white.
     *
     */
    public void clearSignature() {
        isEditable = true;
        isSignatureLoaded = false;
        paintWhiteBackground();
        invalidate();
    }

    /**
     * Gets the signature drawn in the SignatureView as a bitmap.
     *
     * @return The signature loaded or drawn in the SignatureView.
     */
    public Bitmap getSignatureImage() {
        return mBitmap;
    }

    public byte[] getSignatureBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored. mBitmap must be non-null.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
        return byteStream.toByteArray();
    }

    /**
     * This method can be used to set the bitmap to the image sent as a parameter.
     *
     * @param sourceBitmap
     */
    public void loadSignature(Bitmap sourceBitmap) {
        // Stores the bitmap. Scaling and read-only mode happen in onSizeChanged, now if the view
        // is already sized, and again on every later resize.
        mBitmap = sourceBitmap;
        isSignatureLoaded = sourceBitmap != null;
        if (isSignatureLoaded && getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Takes the size the parent offers, whatever the measure mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if((oldw == 0 && oldh == 0 && mBitmap != null) || isSignatureLoaded) {
            // A signature has been loaded into mBitmap; scale it for display
            // with no editing.
            int newImageWidth = 0;
            int newImageHeight = 0;
            double scale = 0;
            // Scales by the shorter side of the view. For example, a 300x600 view and a 600x200
            // bitmap give a scale of 0.5 and a 300x100 image.
            if (w < h) {
                scale = (double)w / (double)mBitmap.getWidth();
            } else {
                scale = (double)h / (double)mBitmap.getHeight();
            }
            newImageWidth = (int) (mBitmap.getWidth() * scale);
            newImageHeight = (int) (mBitmap.getHeight() * scale);
            Bitmap bmScaledAndCentered = Bitmap.createScaledBitmap(mBitmap, newImageWidth, newImageHeight, true);
            // The copy is mutable so mCanvas can draw on it.
            mBitmap = bmScaledAndCentered.copy(Bitmap.Config.RGB_565, true);
            mCanvas = new Canvas(mBitmap);
            isEditable = false;
        } else {
            // Create bitmap to be drawn on by the user.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            mCanvas = new Canvas(mBitmap);
            isEditable = true;
            paintWhiteBackground();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // White first, since a scaled signature may not cover the whole view.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        // The stroke in progress is drawn live and is only committed to the bitmap on ACTION_UP.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEditable) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps parent scroll views from taking over the stroke. It is released on
                // ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                mX = x;
                mY = y;
                mPath.reset();
                mPath.moveTo(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added so fast strokes stay smooth.
                for (int i = 0; i < event.getHistorySize(); i++)
                {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // Truncated to ints, so a movement of less than one pixel counts as a tap and is
                // drawn as a dot.
                int dx = (int) (mX - x);
                int dy = (int) (mY - y);
                if (dx == 0 && dy == 0) {
                    mPath.addCircle(mX, mY, 0.5f, android.graphics.Path.Direction.CW);
                }
                mCanvas.drawPath(mPath, mPaint);
                if(mOnPathDrawnListener != null) {
                    mOnPathDrawnListener.pathDrawn();
                }
                mPath.reset();
                invalidate();
                break;
            default:
                break;
            }
        }
        // Touches are consumed even when the view is not editable.
        return true;
    }
}
