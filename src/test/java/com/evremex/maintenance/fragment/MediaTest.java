package com.evremex.maintenance.fragment;

import static com.evremex.maintenance.fragment.WorkOrderDetailSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.ImageAnnotationActivity;
import com.evremex.maintenance.activity.MediaDialog;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Stamped photo, gallery import, annotation, the photo gallery, voice notes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest
{
	private static final String SAVED = "select count(*) from attachment a join workorder w on a.wo_id=w._id where w.code=? and a.type=?";

	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear(); // the provider keeps the roots of the previous test's storage directory
	}

	private static void white(OutputStream out) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Runs the annotation screen the fragment started, when asked draws a black stroke and then writes a red text, and saves it. */
	private static ImageAnnotationActivity annotate(boolean draw)
	{
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageAnnotationActivity.class.getName(), next.getComponent().getClassName());
		ImageAnnotationActivity a = Robolectric.buildActivity(ImageAnnotationActivity.class, next).setup().visible().get();
		TestSupport.drain();
		if(draw)
		{
			a.findViewById(R.id.btnBrush).performClick();
			View image = a.findViewById(R.id.ivSelectedImage);
			touch(image, MotionEvent.ACTION_DOWN, 5, 115);
			touch(image, MotionEvent.ACTION_MOVE, 150, 100);
			touch(image, MotionEvent.ACTION_UP, 190, 110);
			a.findViewById(R.id.btnColor).performClick();
			TestSupport.drain();
			AlertDialog picker = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ColorPickerDialogFragment.TAG)).getDialog();
			View bar = picker.findViewById(R.id.csbColorSlider);
			float r = bar.getHeight() / 2f - 2;
			touch(bar, MotionEvent.ACTION_DOWN, r + (bar.getWidth() - 2 * r) / 7, r); // red, the spectrum's second stop
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			a.findViewById(R.id.btnText).performClick();
			TestSupport.drain();
			AlertDialog editor = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("textEditorDialog")).getDialog();
			((EditText) ((ViewGroup) shadowOf(editor).getView()).getChildAt(0)).setText("MW");
			editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.drain();
		}
		a.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(activity).receiveResult(next, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		TestSupport.drain();
		return a;
	}

	/** Whether the stored image (once all white) has pixels of a colour: the stamp, the drawing or the text. */
	private static boolean marked(String fileName, int colour)
	{
		Cursor c = new com.evremex.maintenance.db.MobileManagerHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
			.rawQuery("select data from attachment where type='Image' and fileName like ?", new String[] {fileName});
		c.moveToFirst();
		byte[] jpeg = c.getBlob(0);
		c.close();
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		for(int x = 0; x < saved.getWidth(); x += 2)
			for(int y = 0; y < saved.getHeight(); y += 2)
			{
				int p = saved.getPixel(x, y);
				if(Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour)) + Math.abs(Color.blue(p) - Color.blue(colour)) < 240)
					return true;
			}
		return false;
	}

	@Test
	public void takesAStampedPhotoThatIsSentWithTheWorkOrder() throws Exception
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7128);
		here.setLongitude(-74.006);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		WorkOrderMainFragment f = open(1002);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		tab(f, R.id.photoBtn);
		f.getView().findViewById(R.id.addNew).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		white(new FileOutputStream(new File(android.os.Environment.getExternalStorageDirectory(), output.getPath().substring("/external".length()))));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		View window = annotate(false).getWindow().getDecorView();
		// the exit animation draws the closing screen again
		window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
		assertEquals(1, query(SAVED, "1002", "Image"));
		assertTrue("the stamp is drawn on the photo", marked("WO_1002_%", Color.BLUE));
		assertEquals("Queued", text("select syncstatus from workorder where code=1002"));
		TestSupport.sync();
		String name = text("select fileName from attachment where type='Image' and fileName like 'WO_1002_%'");
		assertEquals("1", TestSupport.server.query("count(//WorkOrder[WOId='1002']/WorkOrderAttachments/Attachment[starts-with(., '" + name.substring(0, name.indexOf('.')) + "')])"));
	}

	@Test
	public void importsAnnotatesAndDiscardsAPhotoFromTheGallery() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.photoBtn);
		f.getView().findViewById(R.id.addNew).performClick();
		TestSupport.drain();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		white(new FileOutputStream(picked));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		annotate(true);
		assertEquals(1, query("select count(*) from attachment where type='Image' and fileName like 'WO_1001%'"));
		assertTrue("the drawing is saved into the image", marked("WO_1001_%", Color.BLACK));
		assertTrue("the text is saved into the image in the picked colour", marked("WO_1001_%", Color.RED));
		GridView gallery = (GridView) f.getView().findViewById(R.id.photoGallery);
		int mine = 0;
		while(!((WorkOrderAttachment) gallery.getAdapter().getItem(mine)).getFileName().startsWith("WO_1001"))
			mine++;
		gallery.performItemClick(null, mine, mine);
		click(dialogView("image"), R.id.discard);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		assertEquals(0, query("select count(*) from attachment where type='Image' and fileName like 'WO_1001%'"));
	}

	@Test
	public void browsesAndDownloadsTheWorkOrderPhotos() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.photoBtn);
		GridView gallery = (GridView) f.getView().findViewById(R.id.photoGallery);
		assertEquals(1, gallery.getAdapter().getCount());
		gallery.getAdapter().getView(0, null, gallery);
		TestSupport.drain();
		assertTrue(query("select length(data) from attachment where fileName like 'leak%'") > 0);
		gallery.performItemClick(null, 0, 0);
		View d = dialogView("image");
		click(d, R.id.highres);
		assertTrue(query("select length(data) from attachment where fileName like 'leak%'") > 500);
	}

	@Test
	public void recordsAndPlaysAVoiceNoteThatIsSentWithTheWorkOrder() throws Exception
	{
		WorkOrderMainFragment f = open(1002);
		View d = startRecording(f);
		d.findViewById(R.id.stopButton).performClick();
		TestSupport.drain();
		assertEquals(1, query(SAVED, "1002", "Voice"));
		ListView list = (ListView) f.getView().findViewById(R.id.detailsList);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.btnPlay).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaDialog.class.getName(), play.getComponent().getClassName());
		Robolectric.buildActivity(MediaDialog.class, play).setup();
		TestSupport.sync();
		assertEquals("1", TestSupport.server.query("count(//WorkOrder[WOId='1002']/WorkOrderAttachments/Attachment[contains(., '.aac')])"));
	}

	@Test
	public void downloadsAndDeletesAVoiceNoteTheServerHolds() throws Exception
	{
		WorkOrderMainFragment f = open(1001);
		tab(f, R.id.voiceBtn);
		ListView list = (ListView) f.getView().findViewById(R.id.detailsList);
		int at = 0;
		while(!((WorkOrderAttachment) list.getAdapter().getItem(at)).getFileName().equals("visit.aac"))
			at++;
		row(f, at);
		View item = list.getAdapter().getView(at, null, list);
		assertEquals(View.GONE, item.findViewById(R.id.btnPlay).getVisibility());
		click(item, R.id.btnDownloadAudio);
		assertEquals(48, query("select length(data) from attachment where fileName='visit.aac'"));
		row(f, at);
		item = list.getAdapter().getView(at, null, list);
		assertEquals(View.VISIBLE, item.findViewById(R.id.btnPlay).getVisibility());
		int notes = list.getAdapter().getCount();
		click(item, R.id.btnDel);
		assertEquals(notes - 1, list.getAdapter().getCount());
		assertEquals(0, query("select count(*) from attachment where fileName='visit.aac' and (syncedToVoyager=1 or length(data)>0)"));
	}

	/** Starts a recording of a voice note for 1002 and writes what the microphone would have, in the file the recorder named by the second it started in. */
	private static View startRecording(WorkOrderMainFragment f) throws Exception
	{
		tab(f, R.id.voiceBtn);
		f.getView().findViewById(R.id.addNew).performClick();
		View d = dialogView("recorder");
		long started = System.currentTimeMillis() / 1000;
		d.findViewById(R.id.recordButton).performClick();
		for(long second = started; second <= System.currentTimeMillis() / 1000; second++)
			try(FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "WO_1002_" + second + ".aac")))
			{
				out.write(new byte[3000]);
			}
		return d;
	}

	/** A recording running while the app is in the background is saved by Stop once the app is back. */
	@Test
	public void savesARecordingThatRanWhileTheAppWasAway() throws Exception
	{
		View d = startRecording(open(1002));
		ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(activity), "controller");
		screen.pause().stop();
		screen.restart().resume();
		d.findViewById(R.id.stopButton).performClick();
		assertEquals(1, query(SAVED, "1002", "Voice"));
	}

	/** Closing the recorder while it records stops the recording, letting go of the microphone, and discards it. */
	@Test
	public void closingTheRecorderStopsItsRecording() throws Exception
	{
		startRecording(open(1002));
		// found without draining: the clock task runs until the recording stops
		android.app.DialogFragment recorder = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("recorder");
		MediaRecorder microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "_recorder"), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(microphone).getState());
		recorder.dismiss();
		activity.getFragmentManager().executePendingTransactions();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
		assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.startsWith("WO_1002_")).length);
		assertEquals(0, query(SAVED, "1002", "Voice"));
	}
}
