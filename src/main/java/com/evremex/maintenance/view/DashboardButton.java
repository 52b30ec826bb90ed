package com.evremex.maintenance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Button;

import com.evremex.maintenance.R;

/**
 * This class is used to draw rectangular work flow selection buttons.
 * A button is drawn with a large count on the left with a workflow
 * name to the right.
 *
 */
public class DashboardButton extends Button
{
    private String mCountLabel;
    private String mNameLabel;
    private int mTextSize;
    private int mCountLabelTextSize;
    private int mNameLabelTextSize;
    private float countX, countY, textX, textY;
    private Paint mTextPaint;

    public DashboardButton(Context context, int count, String name) {
        super(context);
        mCountLabel = String.format("%d", count);
        mNameLabel = name;
        int height = this.getResources().getDimensionPixelSize(R.dimen.dashboard_btn_height);
        int width = this.getResources().getDimensionPixelSize(R.dimen.dashboard_btn_width);
        int padding = this.getResources().getDimensionPixelSize(R.dimen.dashboard_btn_padding);
        // All three sizes start equal. The loops below shrink only the per-label sizes, so a size
        // that now differs from mTextSize marks a label that was shrunk to fit.
        mTextSize = 38; mCountLabelTextSize = 38; mNameLabelTextSize = 38;
        countX = getResources().getDimension(R.dimen.dashboard_btn_count_x);
        textX = getResources().getDimension(R.dimen.dashboard_btn_name_x);
        // Default baseline for both labels, at three quarters of the height. For example, a height
        // of 80 gives 60.
        countY = textY = (height / 4.0f) * 3;
        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTextSize(mTextSize);
        // Adjust the text size to fit the text in the measured width
        while (mTextPaint.breakText(mCountLabel, true, (width / 3) - padding, null) != mCountLabel.length()){
            // The count gets a third of the width less the padding. The size drops by one until
            // breakText reports that every character fits.
            mTextPaint.setTextSize(--mCountLabelTextSize);
        }
        // Adjust the count y position to vertically center text in button
        if (mTextSize != mCountLabelTextSize) {
            Rect mTextBounds = new Rect();
            mTextPaint.getTextBounds(mCountLabel, 0, mCountLabel.length(), mTextBounds);
            int textHeight = mTextBounds.bottom - mTextBounds.top;
            // Integer division centres the glyph box. Adding textHeight below turns its top into a
            // baseline. For example, height 80 and textHeight 31 give (80 - 31 + 1) / 2 = 25, so
            // the baseline is 56.
            countY = (height - textHeight + 1) / 2;
            countY = countY + textHeight;
        }
        // The count loop left the paint at the count size, so reset it before measuring the name.
        mTextPaint.setTextSize(mTextSize);
        // Adjust the text size to fit the text in the measured width
        while (mTextPaint.breakText(name, true, ((width / 3) * 2) - padding, null) != name.length()){
            // The name gets two thirds of the width less the padding.
            mTextPaint.setTextSize(--mNameLabelTextSize);
        }
        // Adjust the name y position to vertically center text in button
        if (mTextSize != mNameLabelTextSize) {
            Rect mTextBounds = new Rect();
            mTextPaint.getTextBounds(mNameLabel, 0, mNameLabel.length(), mTextBounds);
            int textHeight = mTextBounds.bottom - mTextBounds.top;
            textY = (height - textHeight + 1) / 2;
            textY = textY + textHeight;
        }
    }

    public String getNameLabel() {
        return this.mNameLabel;
    }

    /**
     * Sizes and positions are computed only in the constructor, so new labels are drawn with the
     * old fitted sizes.
     */
    public void setNameLabel(String label) {
        this.mNameLabel = label;
    }

    public void setCountLabel(String countLabel) {
        this.mCountLabel = countLabel;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        mTextPaint.setColor(color);
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        // Layout params must already exist, so call this only after the button has been added to a
        // parent.
        this.getLayoutParams().height = height;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Both labels share one paint, so each sets its own size before it is drawn.
        super.onDraw(canvas);
        // Draw the count label
        mTextPaint.setTextSize(mCountLabelTextSize);
        canvas.drawText(mCountLabel, countX, countY, mTextPaint);
        // Draw the name label
        mTextPaint.setTextSize(mNameLabelTextSize);
        canvas.drawText(mNameLabel, textX, textY, mTextPaint);
    }
}
