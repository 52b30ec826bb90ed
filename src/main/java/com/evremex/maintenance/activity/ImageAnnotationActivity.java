/*
 * Lets the user draw freehand strokes and place draggable text on a photo loaded from the path in
 * the launching intent, then either writes the annotated result back over that file or cancels.
 * The photo is decoded downsampled, rotated by its EXIF tag and scaled to fit the window, and an
 * untouched copy is kept so strokes can be replayed after an undo. Finished strokes and text
 * overlay views share one operations stack: strokes are drawn onto the bitmap through a canvas,
 * while text stays as child views of the frame. Saving captures the frame's drawing cache, and
 * both saving and back navigation end by returning a content URI for the file with an OK or
 * canceled result.
 */
package com.evremex.maintenance.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.fragment.ColorPickerDialogFragment;
import com.evremex.maintenance.fragment.ColorPickerDialogFragment.OnColorSelected;
import com.evremex.maintenance.utilities.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Activity for annotating an image using one of the following
 * <ul>
 *     <li>Text</li>
 *     <li>Brush</li>
 * </ul>
 */
public class ImageAnnotationActivity extends FragmentActivity implements OnTouchListener {

    private static final String LOG_TAG = "ImageAnnotationActivity";

    /**
     * Path taken from the intent extra; it is decoded here and overwritten in place when saving.
     */
    private String imagePath;

    private ImageButton mBrushBtn;

    private View mColorPreview;
    private FrameLayout imageLayoutView;
    private ImageView imageView;

    /**
     * When false, touches on the image are still consumed but draw nothing.
     */
    private boolean mBrush;
    /**
     * Pointer tracked while dragging a text overlay, so each move is measured with the finger that
     * started the drag.
     */
    private int mActivePointerId;
    // touch start coordinates
    private float startX, startY;

    private File imageFile;
    /**
     * Chooses the result code in setResultAndExitActivity: true gives RESULT_CANCELED, false gives
     * RESULT_OK.
     */
    private boolean deletePhoto;

    /**
     * imageBitmap is the copy that receives strokes and is rebuilt from origBitmap on undo;
     * origBitmap is never drawn on.
     */
    private Bitmap imageBitmap;
    private Bitmap origBitmap;

    private Paint mDrawPaint;
    /**
     * Bound to imageBitmap, so it must be recreated whenever imageBitmap is replaced, as the undo
     * handler does.
     */
    private Canvas canvas;
    private Path mPath;
    private int mColorCode;

    /**
     * Color each finished stroke had when the finger lifted, so drawPaths can replay it after the
     * paint color has changed.
     */
    private Map<Path, Integer> colorsMap = new HashMap<>();

    // stack of operations (paths and text overlays). Used for implementing undo operation
    private Stack<Object> operations = new Stack<>();

    /**
     * Most recently added text overlay; every overlay is also pushed on operations.
     */
    private View textRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_annotation);
        // All setup depends on the intent extras; without extras the layout is shown but no views
        // are wired and the fields stay null. Any failure during setup is logged and shown in an
        // alert instead of ending the activity.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mBrushBtn = findViewById(R.id.btnBrush);
                ImageButton mTextBtn = findViewById(R.id.btnText);
                ImageButton mColorBtn = findViewById(R.id.btnColor);
                ImageButton mUndoBtn = findViewById(R.id.btnUndo);
                imageView = findViewById(R.id.ivSelectedImage);
                imageLayoutView = findViewById(R.id.imagelayout);
                mColorPreview = findViewById(R.id.vColorDisplay);

                imagePath = getIntent ().getExtras().getString("imagePath");
                imageFile = new File(imagePath);

                // getResizedBitmap reads and resizes imageView, so it must run after the view
                // lookups above.
                origBitmap = getResizedBitmap (imagePath);
                // Strokes go onto this copy so origBitmap stays available for rebuilding on undo.
                imageBitmap = origBitmap.copy(origBitmap.getConfig(), true);

                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(imageBitmap);
                imageView.setOnTouchListener(this);

                mColorCode = getResources().getColor(R.color.black);
                mColorPreview.setBackgroundColor(mColorCode);
                deletePhoto = false;

                // Starts in non-drawing mode; touches do nothing until the brush button is
                // toggled.
                enableBrush (false);

                mDrawPaint = new Paint();
                mDrawPaint.setStrokeWidth(3f);
                mDrawPaint.setStyle(Paint.Style.STROKE);
                mDrawPaint.setColor(mColorCode);

                canvas = new Canvas(imageBitmap);
                mPath = new Path();

                mBrushBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enableBrush (!mBrush);
                    }
                });

                mColorBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                        ColorPickerDialogFragment colorPickerDialogFragment =
                                ColorPickerDialogFragment.newInstance (mColorCode);
                        // Updating the paint at once means the next stroke uses the new color,
                        // while finished strokes keep theirs through colorsMap.
                        colorPickerDialogFragment.setOnColorSelectedListener(new OnColorSelected() {
                            @Override
                            public void colorSelected(int selectedColor) {
                                mColorCode = selectedColor;
                                mColorPreview.setBackgroundColor(mColorCode);
                                mDrawPaint.setColor(mColorCode);
                            }
                        });

                        colorPickerDialogFragment.show(ft, "ColorPickerDialogFragment");
                    }
                });

                mTextBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTextEditorDialog();
                    }
                });

                mUndoBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A stroke cannot be erased from the bitmap, so the bitmap is rebuilt from
                        // origBitmap and the strokes still on the stack are redrawn; a text
                        // overlay is simply removed from the frame. An empty stack makes the click
                        // do nothing.
                        if (!operations.empty()) {
                            Object object = operations.pop ();
                            if (object instanceof Path) {
                                imageBitmap.recycle();
                                imageBitmap = origBitmap.copy(origBitmap.getConfig(), true);
                                imageView.setImageBitmap(imageBitmap);
                                // The old canvas targets the recycled bitmap, so a new one is
                                // bound before redrawing.
                                canvas = new Canvas (imageBitmap);
                                drawPaths ();
                            }
                            else
                                imageLayoutView.removeView ((View)object);
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            Common.getSimpleAlertDialog(this,
                    getResources().getString(R.string.error), e.getMessage()).show();
        }
    }

    /**
     * Decodes the photo near screen resolution, applies EXIF rotation, requests a screen
     * orientation matching the image's shape, and scales the result to fit below the status and
     * action bars, also sizing imageView to match.
     */
    Bitmap getResizedBitmap (String imagePath) {

        Bitmap bitmap = null;
        float scale = 1.0f;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int displayMax = Math.max(getWindowManager().getDefaultDisplay().getWidth(),
                getWindowManager().getDefaultDisplay().getHeight());
        int sampleSize = 1;
        // Doubles the sample size while halving again would still leave the longer side at least
        // screen-sized. Example: a 4000-pixel side on a 1920-pixel display gives 4000/2 = 2000 ≥
        // 1920, so 2; then 4000/4 = 1000 < 1920 stops, decoding at about 2000 pixels.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= displayMax)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inMutable = true;

        bitmap = BitmapFactory.decodeFile(imagePath, options);
        int orientation = 0;

        try {
            //create exif interface for current photo
            ExifInterface exif = new ExifInterface(imagePath);
            // Only the three plain rotations are handled; mirrored and other values leave
            // orientation at 0. A failure reading EXIF is logged and the image is used unrotated.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break;
                default:
                    break;
            }

        }
        catch(IOException e) {
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
        }

        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            // Rotating produces a new bitmap, so the unrotated one is recycled below.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // A square image leaves the requested orientation unchanged.
        if ( bitmapHeight > bitmapWidth )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if ( bitmapHeight < bitmapWidth )
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Status bar height comes from the platform dimension if it exists, otherwise it counts as
        // zero.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        float statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int[] attribute = new int[] { android.R.attr.actionBarSize };
        TypedArray typedArray = getTheme().obtainStyledAttributes(attribute);
        int actionBarSize = (int) typedArray.getDimension(0, 0);
        typedArray.recycle ();

        // Usable height excludes the status bar and action bar; the width is the full display
        // width.
        float windowHeight = getWindowManager().getDefaultDisplay().getHeight() -
                (actionBarSize + statusBarHeight);
        float windowWidth = getWindowManager().getDefaultDisplay().getWidth();

        float widthRatio = windowWidth / bitmapWidth;
        float heightRatio = windowHeight / bitmapHeight;

        //if bitmap height is greater than the window height scale should be the height ratio otherwise
        // the bitmap may not fit in the window
        if (bitmapHeight > windowHeight || bitmapWidth > windowWidth) {
            // The smaller ratio is used so both sides fit. Example: a 2000x1500 bitmap in a
            // 1080x1700 window gives widthRatio 0.54 and heightRatio about 1.13, so scale 0.54 and
            // 1080x810. Images already inside the window keep scale 1 and are never enlarged.
            if ( widthRatio > heightRatio )
                scale = heightRatio;
            else
                scale = widthRatio;
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap (bitmap, (int)(bitmapWidth*scale),
                (int)(bitmapHeight*scale), false);
        // When the size does not change, the scaled result can be the same object, which must not
        // be recycled.
        if (resizedBitmap != bitmap)
            bitmap.recycle();

        // Brush strokes use touch coordinates directly as bitmap coordinates, which relies on the
        // view having the bitmap's size.
        imageView.getLayoutParams().width = (int)(bitmapWidth*scale);
        imageView.getLayoutParams().height = (int)(bitmapHeight*scale);

        imageView.requestLayout();
        return resizedBitmap;
    }

    /**
     * Sets the drawing flag and swaps the button icon to show the current mode.
     */
    private void enableBrush (Boolean enable) {
        if (enable) {
            mBrush = true;
            mBrushBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_brush_selected));
        }
        else {
            mBrush = false;
            mBrushBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_brush));
        }
    }

    /**
     * Replays every stroke still on the stack, oldest first, each in its recorded color, onto the
     * current canvas, skipping text views. The paint is then reset to the current color so later
     * strokes are unaffected.
     */
    private void drawPaths () {
        for (Object object : operations) {
            if (object instanceof Path) {
                Path path = (Path) object;
                mDrawPaint.setColor(colorsMap.get(path));
                canvas.drawPath(path, mDrawPaint);
            }
        }

        imageView.setImageBitmap(imageBitmap);
        mDrawPaint.setColor(mColorCode);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        ImageView touchedImage = (ImageView) v;

        // Down starts a fresh path, each move extends it and redraws the whole path onto the
        // bitmap, and up records the path with its color on the undo stack. Returning true
        // consumes every touch on the image, whether or not the brush is on.
        if (mBrush) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = ev.getX();
                    startY = ev.getY();
                    mPath = new Path();
                    mPath.moveTo(startX, startY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float mx = ev.getX();
                    float my = ev.getY();
                    mPath.lineTo(mx,my);
                    canvas.drawPath(mPath, mDrawPaint);
                    touchedImage.setImageBitmap(imageBitmap);
                    break;
                case MotionEvent.ACTION_UP:
                    colorsMap.put(mPath, mColorCode);
                    operations.push(mPath);
                    break;
            }
        }

        return true;
    }

    /**
     * Removes any text dialog already registered under the same tag before showing a new one.
     */
    private void showTextEditorDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("textEditorDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
        DialogFragment textEditorDialog = TextEditorDialog.newInstance();
        textEditorDialog.show(getSupportFragmentManager(), "textEditorDialog");
    }

    /**
     * Dialog with a text field whose OK button passes non-empty text to the host activity, while
     * Cancel only dismisses. Because of the cast, the host must be an ImageAnnotationActivity.
     */
    public static class TextEditorDialog extends DialogFragment {
        private EditText mImageText = null;

        public static TextEditorDialog newInstance() {
            TextEditorDialog frag = new TextEditorDialog();
            Bundle args = new Bundle();
            args.putString("EXTRA_INPUT_TEXT", "");
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.add_text);
            mImageText = new EditText(getActivity());
            mImageText.setMaxLines(3);
            mImageText.setGravity(Gravity.TOP);

            ScrollView sv = new ScrollView (getActivity());
            sv.addView(mImageText);
            builder.setView(sv);
            builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!TextUtils.isEmpty(getImageText())) {
                        ((ImageAnnotationActivity) getActivity()).textEditorDialogPositiveClick(getImageText());
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){

                }
            });
            return builder.create();
        }

        private String getImageText() {
            return mImageText.getText().toString();
        }
    }

    /**
     * Adds the text as a separate draggable view over the image instead of drawing it into the
     * bitmap, so it becomes part of the picture only when the frame is captured on save. Brush
     * mode is switched off first.
     */
    private void textEditorDialogPositiveClick(String mImageText) {
        if (!mImageText.equals("")) {
            enableBrush (false);
            LayoutInflater inflater = (LayoutInflater) getSystemService( Service.LAYOUT_INFLATER_SERVICE );
            textRootView = inflater.inflate(R.layout.text_editor_fragment, null);
            TextView textView = textRootView.findViewById(R.id.inputText);
            textView.setText(mImageText);
            // Uses the color current at creation; later picker changes do not recolor this
            // overlay.
            textView.setTextColor(mColorCode);
            // Caps the text to the image view's size so it cannot grow beyond the picture.
            textView.setMaxWidth (imageView.getWidth());
            textView.setMaxHeight (imageView.getHeight());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textRootView.setLayoutParams (lp);
            // Inserted at child index 1, placing it after the first child of the frame in drawing
            // order.
            imageLayoutView.addView (textRootView, 1, lp);

            // drag the text overlay around
            textRootView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // Coordinates are relative to the overlay itself, which moves with each
                    // translation, so the offset from the touch-down point is the distance still
                    // to move. startX and startY are shared with brush drawing.
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            startX = ev.getX();
                            startY = ev.getY();
                            mActivePointerId = ev.getPointerId(0);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                            // A pointer index of -1 means the tracked finger is not in this event,
                            // and the move is ignored.
                            if (pointerIndex != -1) {
                                final float x = ev.getX(pointerIndex);
                                final float y = ev.getY(pointerIndex);
                                final float[] values = new float[]{x - startX, y - startY};
                                // Applies the view's own transform to the offset so the added
                                // translation follows the finger on screen.
                                v.getMatrix().mapVectors(values);
                                v.setTranslationX(v.getTranslationX() + values[0]);
                                v.setTranslationY(v.getTranslationY() + values[1]);
                            }
                            break;
                        }
                    }
                    return true;
                }
            });

            // Pushed on the same stack as strokes so undo removes overlays and strokes in reverse
            // order of creation.
            operations.add(textRootView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu, menu);
        return true;
    }

    /**
     * Back counts as cancel: the file is left as it was and the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed () {
        deletePhoto = true;
        setResultAndExitActivity ();
    }

    /**
     * Every item is reported as handled; only save has an action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.save:
                saveImage ();
                break;
        }

        return true;
    }

    /**
     * Buttons are hidden first, then the whole frame is captured from its drawing cache, so text
     * overlays are flattened into the JPEG. The file at imagePath is overwritten at quality 100.
     * Write errors are logged, and the result is then RESULT_CANCELED.
     */
    private void saveImage () {
        findViewById(R.id.annotationButtons).setVisibility(View.GONE);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imagePath);
            imageLayoutView.setDrawingCacheEnabled(true);
            // A false return from compress is treated as a failure just like an exception.
            if (!imageLayoutView.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, out))
                deletePhoto = true;
        }
        catch (Exception e) {
            deletePhoto = true;
            Log.e(LOG_TAG, getResources().getString(R.string.error), e);
        }
        finally {
            // A failed close also marks the save as failed.
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                deletePhoto = true;
                Log.e(LOG_TAG, getResources().getString(R.string.error), e);
            }
        }
        // Runs whether or not the write succeeded; deletePhoto decides the result code.
        setResultAndExitActivity();
    }

    /**
     * Frees both bitmaps, returns a content URI for the image file and finishes with a slide
     * transition.
     */
    private void setResultAndExitActivity () {

        if (imageBitmap != null) {
            // The view is cleared before recycling so it does not draw a recycled bitmap.
            imageView.setImageBitmap(null);
            imageBitmap.recycle();
            imageBitmap = null;
        }
        if (origBitmap != null) {
            origBitmap.recycle();
            origBitmap = null;
        }

        Intent i = new Intent();

        // The authority is the package name plus .fileprovider, so the app must declare a matching
        // provider; the URI is sent on both success and cancel.
        Uri imagePath = FileProvider.getUriForFile(this,
                getApplicationContext ().getPackageName () + ".fileprovider", imageFile);

        i.putExtra("imagePath", imagePath);

        if (deletePhoto)
            setResult(Activity.RESULT_CANCELED, i);
        else
            setResult(Activity.RESULT_OK, i);

        finish ();
        // Called right after finish so the exit uses these slide animations instead of the default
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
