/*
 * A color-picker dialog built on a ColorSeekBar: it starts from the color passed to newInstance
 * and reports the choice to a registered OnColorSelected listener when OK is pressed. The slider
 * callback keeps mSelectedColor current, so OK delivers the last slider value, or the initial
 * color if the slider was not moved.
 */
package com.evremex.maintenance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.evremex.maintenance.R;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.view.ColorSeekBar;

public class ColorPickerDialogFragment extends DialogFragment {
    public static final String TAG = "ColorPickerDialogFragment";
    /**
     * Argument key under which newInstance stores the starting color.
     */
    private static final String KEY_COLOR = "Color";
    private static final String LOG_TAG = "ColorPickerDialog";

    private int mSelectedColor;
    private ColorSeekBar mColorSeekBar;
    private OnColorSelected mOnColorSelectedListener;

    public interface OnColorSelected {
        public void colorSelected(int color);
    }

    public void setOnColorSelectedListener(OnColorSelected listener) {
        mOnColorSelectedListener = listener;
    }

    public static ColorPickerDialogFragment newInstance(int color) {
        ColorPickerDialogFragment dialog = new ColorPickerDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_COLOR, color);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
        // Only the buttons close the dialog, so a stray touch cannot drop the choice.
        ad.setCanceledOnTouchOutside(false); // Don't allow to click outside alert to close

        try {
            Bundle bundle = getArguments();
            if (bundle != null)
                mSelectedColor = bundle.getInt(KEY_COLOR, 0);

            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.color_picker, null);

            mColorSeekBar = (ColorSeekBar) view.findViewById(R.id.csbColorSlider);
            mColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {

                @Override
                public void onColorChangeListener(int min, int max, int value) {
                    // Only the value is kept; the callback's min and max are ignored.
                    mSelectedColor = value;
                }
            });
            mColorSeekBar.setColor(mSelectedColor);

            ad.setTitle(R.string.pick_a_color);
            ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener registered, nothing is reported and dismiss is not called
                    // explicitly.
                    if (mOnColorSelectedListener != null) {
                        mOnColorSelectedListener.colorSelected(mSelectedColor);
                        ad.dismiss();
                    }
                }
            });
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel reports nothing and keeps the listener's color unchanged.
                    if (mOnColorSelectedListener != null) {
                        ad.dismiss();
                    }
                }
            });

            ad.setView(view);
        }
        catch (Exception e) {
            // On failure the error is logged and shown in a separate alert, and the partly built
            // dialog is still returned.
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);

            Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
        }

        return ad;
    }
}
