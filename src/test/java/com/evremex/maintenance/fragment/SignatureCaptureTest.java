package com.evremex.maintenance.fragment;

import static com.evremex.maintenance.fragment.WorkOrderDetailSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evremex.maintenance.R;
import com.evremex.maintenance.TestSupport;
import com.evremex.maintenance.activity.SignatureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A customer signature captured on SignatureActivity and sent with the work order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCaptureTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.setUp();
	}

	private static SignatureActivity sign(WorkOrderMainFragment f, String name)
	{
		tab(f, R.id.signatureBtn);
		f.getView().findViewById(R.id.addNewSig).performClick();
		Intent i = shadowOf(activity).getNextStartedActivity();
		SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, i).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.signerName)).setText(name);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.drain();
		return s;
	}

	@Test
	public void capturesASignatureThatIsSentWithTheWorkOrder() throws Exception
	{
		WorkOrderMainFragment f = open(1002);
		SignatureActivity s = sign(f, "Sam Signer");
		View pad = s.findViewById(R.id.viewSignature);
		assertTrue(!s.findViewById(R.id.btnOk).isEnabled());
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
		assertTrue(s.findViewById(R.id.btnOk).isEnabled());
		s.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("Sam Signer", text("select signerName from signature s join workorder w on s.wo_id=w._id where w.code=1002"));
		assertTrue(query("select length(data) from signature where signerName='Sam Signer'") > 0);
		shadowOf(activity).receiveResult(s.getIntent(), Activity.RESULT_OK, null);
		TestSupport.drain();
		assertEquals("Queued", text("select syncstatus from workorder where code=1002"));
		TestSupport.sync();
		assertEquals("Sam Signer", TestSupport.server.query("//WorkOrder[WOId='1002']/WorkOrderSignature/Signature/SignerName"));
	}

	@Test
	public void aBlankSignerNameIsAnError() throws Exception
	{
		WorkOrderMainFragment f = open(1003);
		SignatureActivity s = sign(f, "  ");
		assertEquals(WorkOrderMainFragment.ACTIVITY_RESULT_ERROR, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		shadowOf(activity).receiveResult(s.getIntent(), WorkOrderMainFragment.ACTIVITY_RESULT_ERROR, null);
		assertEquals("Signer's name cannot be blank!", message(ShadowDialog.getLatestDialog()));
	}
}
