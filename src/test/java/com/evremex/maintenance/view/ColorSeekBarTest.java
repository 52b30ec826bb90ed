package com.evremex.maintenance.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.ImageAnnotationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The annotation screen's colour picker: the colour under the slider is what OK hands back to the brush. */
@RunWith(RobolectricTestRunner.class)
public class ColorSeekBarTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	private static void touch(ColorSeekBar bar, int action, float x)
	{
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
	}

	@Test
	public void pickedColourReachesTheBrush() throws Exception
	{
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try(FileOutputStream out = new FileOutputStream(image))
		{
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageAnnotationActivity screen = Robolectric.buildActivity(ImageAnnotationActivity.class,
				new Intent().putExtra("imagePath", image.getPath())).setup().get();
		int[] expected = { Color.WHITE, Color.BLACK, Color.RED };
		float[] at = { 1f, 0f, 1f / 7 };
		for(int i = 0; i < expected.length; i++)
		{
			screen.findViewById(R.id.btnColor).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ColorPickerDialogFragment")).getDialog();
			ColorSeekBar bar = (ColorSeekBar) dialog.findViewById(R.id.csbColorSlider);
			int width = bar.getWidth(), r = bar.getHeight() / 2 - 2;
			touch(bar, MotionEvent.ACTION_DOWN, width / 2f);
			touch(bar, MotionEvent.ACTION_MOVE, r + (width - 2 * r) * at[i]);
			touch(bar, MotionEvent.ACTION_UP, r + (width - 2 * r) * at[i]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			int shown = ((ColorDrawable) screen.findViewById(R.id.vColorDisplay).getBackground()).getColor();
			assertTrue(Integer.toHexString(shown), Math.abs(Color.red(shown) - Color.red(expected[i])) + Math.abs(Color.green(shown) - Color.green(expected[i]))
					+ Math.abs(Color.blue(shown) - Color.blue(expected[i])) < 12);
		}
	}
}
