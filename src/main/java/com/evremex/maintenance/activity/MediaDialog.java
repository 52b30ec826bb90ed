/*
 * Plays one audio recording in a dialog-styled activity: either a call-center call recording or a
 * work-order attachment, depending on the intent extras. onCreate loads the record, copies its
 * bytes into a file in the app's private files directory and sets the player layout. onResume
 * rebuilds that file if it is gone, prepares a MediaPlayer from it, and fills in the name, size
 * and duration. The activity acts as the MediaPlayerControl that the MediaController drives, and
 * onStop deletes the file, so each later resume writes it again.
 */
package com.evremex.maintenance.activity;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.CallCenterCall;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.provider.ManagerUris;
import com.evremex.maintenance.utilities.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaDialog extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	private static final String LOG_TAG = "com.evremex.maintenance.MediaDialog";
	/**
	 * Created together with each new player in onResume, and bound to this activity in onPrepared.
	 */
	private MediaController mVoiceController;
	private MediaPlayer mVoicePlayer; 
	private WorkOrderAttachment mWOAttachment;
	private CallCenterCall mCall; 
	private Handler mHandler = new Handler();
	/**
	 * Row _id of the attachment; it is used only when no call log id was passed.
	 */
	private long mAudioColumnId;
	/**
	 * Chooses the source: a value above 0 means a call recording, and 0 (the default when the
	 * extra is absent) means an attachment.
	 */
	private long mCallLogId;
	private boolean mHasInfo;
	private String mMsgInfo;
	/**
	 * Set by onError; when true, the next onResume discards the player and builds a fresh one
	 * instead of resetting it.
	 */
	private boolean mHasError;
	private String mMsgError;
	/**
	 * Local copy of the audio; null after onStop deletes it, which tells onResume to write it
	 * again.
	 */
	private File mTempFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Cursor c = null;
		FileOutputStream tempFileOutputStream  = null;
		
		try {
			// Must come before setContentView, because window features cannot be requested once
			// content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	
			Bundle extras = this.getIntent().getExtras();
			
			this.mAudioColumnId = extras.getLong("attachmentID");
			mCallLogId = extras.getLong("callLogId",0);
			
			if (mCallLogId > 0) {
				mCall = CallCenterCall.getCallCenterCall(this, mCallLogId); 
				// The name joins call id and login date, so call 42 gives "42_" plus the login
				// date plus ".m4a".
				mTempFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() 
	        			+ java.io.File.separator + mCall.getCallLogId() + "_" + mCall.getLoginDate() + ".m4a");
	
			} else {
				// Columns are read by index in Projection order: 0 id, 1 file name, 2
				// stored-locally flag, 3 type, 4 synced flag.
				c = getContentResolver().query(ManagerUris.CONTENT_ATTACHMENT_URI, WorkOrderAttachment.Projection, "_id = " + this.mAudioColumnId, null, null);

				// With no matching row the activity shows an alert and finishes before any layout
				// is set.
				if (null == c || c.getCount() == 0){
					Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error),  "Cannot find attachment").show();			
					finish();
					return;
				} else{
					c.moveToFirst();
					mWOAttachment = new WorkOrderAttachment();
					mWOAttachment.setId(c.getLong(0));
					mWOAttachment.setFileName(c.getString(1));
					mWOAttachment.setIsLocallyStored((c.getLong(2) > 0));
					mWOAttachment.setType(c.getString(3));
					mWOAttachment.setIsSyncedToVoyager((c.getInt(4) > 0));
					mTempFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() 
		        			+ java.io.File.separator + mWOAttachment.getFileName());
				}

			}

			// If the file already exists this returns false, but the stream below truncates it
			// anyway.
			mTempFile.createNewFile();
			tempFileOutputStream = new FileOutputStream(mTempFile);
			byte[] audioData = new byte[2048];
			ByteArrayInputStream  audioDataTemp;
			if (mCallLogId > 0) {
				audioDataTemp = new ByteArrayInputStream ( mCall.getCallData(this) );
			} else {
				audioDataTemp = new ByteArrayInputStream(mWOAttachment.getBytes(this));
			}
			int numRead = 0;
			// Copies in 2048-byte chunks, so 5000 bytes are written as 2048, 2048 and 904; read
			// returns -1 at the end, which stops the loop.
			while ((numRead = audioDataTemp.read(audioData, 0, audioData.length)) > 0) {
				tempFileOutputStream.write(audioData, 0, numRead);
			}

			// Closed here so the file is complete before onResume opens it; the close in finally
			// then has no further effect.
			tempFileOutputStream.close();

			setContentView(R.layout.player);
			// Keeps a touch outside the dialog from finishing it, since touches are meant to show
			// the controller.
			setFinishOnTouchOutside(false);	 
		} catch (Exception e) {
			// Any failure is logged and shown as an alert, but the activity stays open and
			// onResume still runs.
			Common.SaveExceptionToLog(this, e, LOG_TAG);
			Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();			
		}  finally {
			if (null != c) c.close();
			if (null != tempFileOutputStream) {
		   		try {
		   			tempFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   	}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		FileInputStream tempFileInputStream  = null;
		FileOutputStream tempFileOutputStream  = null;
		
        try {
        		// Null only after onStop deleted the copy; the same path and bytes as in onCreate
        		// are rebuilt.
        		if (null == mTempFile) {
        			if (mCallLogId > 0) {
        				mTempFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() 
        	        			+ java.io.File.separator + mCall.getCallLogId() + "_" + mCall.getLoginDate() + ".m4a");
        			} else {
	        			mTempFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() 
	        	            			+ java.io.File.separator + mWOAttachment.getFileName());
        			}

        			mTempFile.createNewFile();
        			tempFileOutputStream = new FileOutputStream(mTempFile);
        			byte[] audioData = new byte[2048];
        			ByteArrayInputStream audioDataTemp = null;
        			if (mCallLogId > 0) {
        				audioDataTemp = new ByteArrayInputStream(mCall.getCallData(this));
        			} else {
        				audioDataTemp = new ByteArrayInputStream(mWOAttachment.getBytes(this));
        			}
        			int numRead = 0;
        			while ((numRead = audioDataTemp.read(audioData, 0, audioData.length)) > 0) {
        				tempFileOutputStream.write(audioData, 0, numRead);
        			}

        			tempFileOutputStream.close();
        		}

        	// A player left from an earlier resume without an error is reset to idle, which
        	// setDataSource requires, and reloaded.
        	if (null != mVoicePlayer && !mHasError)	{
        		mVoicePlayer.reset();

        		if (!mTempFile.exists()) {
        			throw new Exception ("Audio File does not exist");
        		} else {
        			tempFileInputStream  = new FileInputStream(mTempFile);
        			mVoicePlayer.setDataSource(tempFileInputStream.getFD());
        			// prepare() is synchronous, so getDuration() below already has a value.
        			mVoicePlayer.prepare();
        		}
        	} else {
        		// Taken on first resume or after an error: the old player is released and replaced
        		// with a new one that has listeners and a new controller.
        		if (null != mVoicePlayer) mVoicePlayer.release();
        		mVoicePlayer =  new MediaPlayer();
                mVoicePlayer.setOnPreparedListener(this);
                mVoicePlayer.setOnErrorListener(this);
                mVoicePlayer.setOnInfoListener(this);

                mVoiceController = new MediaController(this);

	            if (!mTempFile.exists()) {
	    			throw new Exception ("Audio File does not exist");
	    		} else {
	    			tempFileInputStream  = new FileInputStream(mTempFile);
	    			mVoicePlayer.setDataSource(tempFileInputStream.getFD());
	    			mVoicePlayer.prepare();
	    		}

	            if (mCallLogId <= 0) {
		            ((TextView) findViewById(R.id.filename)).setText(mWOAttachment.getFileName());
		            
		            // Size uses 1000 bytes per kB, so 25600 bytes show as "25.60 kB"; the
		            // attachment bytes are fetched again for this.
		            double fileSize = mWOAttachment.getBytes(this).length / 1000.0;
		            ((TextView) findViewById(R.id.size)).setText("Size: "+ String.format("%.2f kB", fileSize));
	            }

	            ((TextView) findViewById(R.id.duration)).setText("Duration: " + String.format("%d:%02d", 
	                    mVoicePlayer.getDuration() / 60000,  
	                    mVoicePlayer.getDuration() % 60000 / 1000));
	            
	            // Flags are cleared only when a fresh player was built; the reuse branch leaves
	            // them as they are.
	            mHasError = false;
	            mHasInfo = false;
        	}
         } catch (Exception e) {
        	Common.SaveExceptionToLog(this, e, LOG_TAG);
			Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();			
		} finally {
			//Close opened source streams
			if (null != tempFileInputStream) {
		   		try {
		   			tempFileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   	}

			if (null != tempFileOutputStream) {
		   		try {
		   			tempFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   	}
		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Shows the controller with its default timeout; returning false leaves the event
		// unconsumed.
		mVoiceController.show();
		return false;
	}

	@Override
	public void onStop()  {
		try {
			// Only a playing player is stopped and released; a paused one is kept for reset in
			// onResume and released in onDestroy.
			if (null != mVoicePlayer && mVoicePlayer.isPlaying()) {
				mVoicePlayer.stop();
				mVoicePlayer.release();  
				mVoicePlayer = null;
			}

			// Deleting the copy and nulling the field makes the next onResume write the file from
			// the record again.
			if (null != mTempFile && mTempFile.exists()) {
				mTempFile.delete();
				mTempFile = null;
			}
			
	        mVoiceController.hide();

		} catch (IllegalStateException e) {
			mVoicePlayer =  null;
		} catch (Exception e) {
			Common.SaveExceptionToLog(this, e, LOG_TAG);
			Common.getSimpleAlertDialog(this, this.getResources().getString(R.string.error), e.getMessage()).show();			
    	} 
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (null != mVoicePlayer) {
			mVoicePlayer.release();
			mVoicePlayer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public int getBufferPercentage()
	{
		// Reports the played share as a percent, multiplying first for integer math: 30000 of
		// 120000 ms gives 25.
		return (this.mVoicePlayer.getCurrentPosition() * 100/ this.mVoicePlayer.getDuration()); 	
	}

	@Override
	public int getCurrentPosition()
	{
		return this.mVoicePlayer.getCurrentPosition(); 
	}

	@Override
	public int getDuration()
	{
		return this.mVoicePlayer.getDuration();
	}

	@Override
	public boolean isPlaying()
	{
		return this.mVoicePlayer.isPlaying();
	}

	@Override
	public void pause()
	{
		this.mVoicePlayer.pause();
	}

	@Override
	public void seekTo(int pos)
	{
		this.mVoicePlayer.seekTo(pos);
	}

	@Override
	public void start()
	{
		this.mVoicePlayer.start();
	}

	/**
	 * Together with the two seek methods below, this makes the controller show pause and both seek
	 * buttons.
	 */
	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
	    return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Binds the controller to this activity's MediaPlayerControl methods and anchors it to the
		// player view.
		mVoiceController.setMediaPlayer(this);
		mVoiceController.setAnchorView(findViewById(R.id.main_audio_view));
		
		// Posted to the main loop so it runs after the current callback; show(0) keeps the
		// controller visible until hidden.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mVoiceController.setEnabled(true);
				mVoiceController.setActivated(true);
				mVoiceController.show(0);
			}
		});
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		this.mHasInfo = true;
		// Returning false marks the info as not handled; the flag is only cleared in onResume.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Only the flag is kept; the next onResume uses it to discard this player.
		this.mHasError = true;
		return false;
	}

	@Override
	public int getAudioSessionId()
	{
		// Always reports session 0 instead of the player's own session id.
		return 0;
	}
}
