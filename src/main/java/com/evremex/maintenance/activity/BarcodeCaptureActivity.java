package com.evremex.maintenance.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evremex.maintenance.utilities.Common;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Full screen camera preview that reads barcodes with the Play services barcode detector. The
 * first barcode seen is returned in the "Barcode" extra with CommonStatusCodes.SUCCESS. Extras in:
 * "AutoFocus" (boolean) and "BarcodeFormats" (Barcode format flags, all formats by default).
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback {

	public static final String LOG_TAG = "com.evremex.maintenance.activity.BarcodeCaptureActivity";
	private static final int RC_CAMERA_PERMISSION = 1;

	private CameraSource mCameraSource;
	private SurfaceView mSurfaceView;
	private boolean mDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BarcodeDetector detector = new BarcodeDetector.Builder(this)
				.setBarcodeFormats(getIntent().getIntExtra("BarcodeFormats", Barcode.ALL_FORMATS)).build();
		detector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {
			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> barcodes = detections.getDetectedItems();
				if (barcodes.size() > 0 && !mDone) {
					mDone = true;
					Intent data = new Intent();
					data.putExtra("Barcode", barcodes.valueAt(0));
					setResult(CommonStatusCodes.SUCCESS, data);
					finish();
				}
			}
		});
		mCameraSource = new CameraSource.Builder(this, detector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedPreviewSize(1600, 1024)
				.setRequestedFps(15.0f)
				.setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
				.build();
		mSurfaceView = new SurfaceView(this);
		mSurfaceView.getHolder().addCallback(this);
		setContentView(mSurfaceView);
	}

	private void startCamera() {
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, RC_CAMERA_PERMISSION);
			return;
		}
		try {
			mCameraSource.start(mSurfaceView.getHolder());
		} catch (Exception e) {
			Common.SaveExceptionToLog(this, e, LOG_TAG);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startCamera();
		} else {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCameraSource.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCameraSource.release();
	}
}
