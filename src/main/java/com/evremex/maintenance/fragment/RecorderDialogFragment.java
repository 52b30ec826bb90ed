/*
 * Records a voice note for the current work order in a dialog with record, play and stop buttons,
 * and saves it as a voice attachment of that work order. Record creates a timestamped .aac file in
 * the app's files directory and starts a VoiceRecorder on it. Play opens that file in a
 * MediaPlayer. Stop ends whichever of the two mediaState names; after a recording it copies the
 * file's bytes into a new WorkOrderAttachment, queues the work order and calls the save listener.
 * A TimeCounterTask shows the elapsed time until it is cancelled, and onStop and onDestroy clean
 * up the file, player and recorder depending on whether the recording was saved.
 */
package com.evremex.maintenance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.maintenance.R;
import com.evremex.maintenance.dataclasses.workorder.WorkOrderAttachment;
import com.evremex.maintenance.utilities.Common;
import com.evremex.maintenance.utilities.VoiceRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

public class RecorderDialogFragment extends BaseDialogFragment {

	public static final String TAG = "recorder";
	/**
	 * These three values of mediaState tell the Stop handler whether to end playback, end a
	 * recording, or do nothing.
	 */
	private static final int STOPPED = 0;
	private static final int PLAYING = 1;
	private static final int RECORDING = 2;
	private static final String LOG_TAG = "com.evremex.maintenance.RecorderDialogFragment";
	
	private VoiceRecorder _recorder;
	private File currentFile;
	private MediaPlayer voicePlayer;

	private Common.OnSaveDialogFragmentListener mOnSaveDialogFragmentListener;
	private int mediaState = STOPPED;

	private TextView recLabel;

	public static RecorderDialogFragment newInstance() {
		RecorderDialogFragment f = new RecorderDialogFragment();
		return f;
	}

	public void setSaveDialogFragmentListener(Common.OnSaveDialogFragmentListener onSaveDialogFragmentListener) {
		this.mOnSaveDialogFragmentListener = onSaveDialogFragmentListener;

	}

	/**
	 * getVoiceFilename appends this extension to every recording file it names.
	 */
	private final String VOICE_EXTENSION = ".aac";

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Evremex_Blue_Dialog);
		AlertDialog ad = new AlertDialog.Builder(contextThemeWrapper).create();
		// A touch outside the dialog does not dismiss it, so a running recording or playback is
		// not dropped by a stray tap.
		ad.setCanceledOnTouchOutside(false);
		try {

			LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.voice_rec, null);
			timeLabel = (TextView) view.findViewById(R.id.tvTime);
			mStateLED = (ImageView) view.findViewById(R.id.stateLED);
			mStateLED.setVisibility(View.INVISIBLE);
			recLabel = (TextView) view.findViewById(R.id.recordingState);
			mRecordButton = (ImageButton) view.findViewById(R.id.recordButton);
			mRecordButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// While recording, Record and Play are disabled and Stop is enabled, so Stop
					// is the only way to end and save the recording.
					mPlayButton.setFocusable(false);
					mPlayButton.setEnabled(false);
					mRecordButton.setFocusable(false);
					mRecordButton.setEnabled(false);
					mStopButton.setFocusable(true);
					mStopButton.setEnabled(true);
					recLabel.setText(getActivity().getString(R.string.recording));
					mStateLED.setVisibility(View.VISIBLE);
					mStateLED.setImageResource(R.drawable.recording_led);

					try {
						mediaState = RECORDING;

						// A counter is started only when mStartTime is zero, so a second one is
						// not stacked on top of a running one; Stop and playback completion set it
						// back to zero.
						if (mStartTime == 0) {
							mStartTime = System.currentTimeMillis();
							tct = new TimeCounterTask();
							tct.execute();
						}

						// Each recording gets a fresh file, and currentFile now points to it, so
						// Play and Stop act on the newest recording.
						currentFile = getVoiceFilename();

						_recorder = new VoiceRecorder(currentFile.getParent(), currentFile.getName());
						_recorder.start();

					} catch (Exception e) {

						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}

				}
			});

			mPlayButton = (ImageButton) view.findViewById(R.id.playButton);
			mPlayButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					voicePlayer = new MediaPlayer();
					try {

						mediaState = PLAYING;
						ParcelFileDescriptor parFileDis;

						// The descriptor is closed in the finally whether or not setDataSource
						// succeeds.
						parFileDis = ParcelFileDescriptor.open(currentFile, ParcelFileDescriptor.MODE_READ_ONLY);
						FileDescriptor fileDesc = parFileDis.getFileDescriptor();

						try {
							voicePlayer.setDataSource(fileDesc);
						} finally {
							parFileDis.close();
						}
						voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								// When playback ends on its own, the player is stopped and
								// released, and the controls, label and timer are reset the same
								// way Stop resets them.
								mp.stop();
								mp.release();

								mPlayButton.setFocusable(true);
								mPlayButton.setEnabled(true);

								mRecordButton.setFocusable(true);
								mRecordButton.setEnabled(true);

								mStopButton.setFocusable(false);
								mStopButton.setEnabled(false);
								mStateLED.setImageResource(R.drawable.idle_led);
								mStateLED.setVisibility(View.VISIBLE);

								recLabel.setText(getActivity().getString(R.string.press));

								tct.cancel(true);
								mStartTime = 0;
								timeLabel.setText(String.format(Locale.US, "%d:%02d", 0, 0));

							}
						});
						voicePlayer.setVolume(1.0f, 1.0f);
						voicePlayer.prepare();

						// The counter is started before playback begins, so the label tracks how
						// long the clip has played.
						if (mStartTime == 0) {
							mStartTime = System.currentTimeMillis();
							tct = new TimeCounterTask();
							tct.execute();
						}

						voicePlayer.start();

						mPlayButton.setFocusable(false);
						mPlayButton.setEnabled(false);

						mRecordButton.setFocusable(false);
						mRecordButton.setEnabled(false);

						mStopButton.setFocusable(true);
						mStopButton.setEnabled(true);

						mStateLED.setImageResource(R.drawable.idle_led);
						mStateLED.setVisibility(View.VISIBLE);
						recLabel.setText(getActivity().getString(R.string.playing));

					} catch (Exception e) {

						// On failure the player that was set up in this handler is released and
						// the field cleared before the error is logged and shown.
						if (voicePlayer != null) {
							voicePlayer.release();
							voicePlayer = null;
						}

						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}

				}
			});

			mStopButton = (ImageButton) view.findViewById(R.id.stopButton);
			mStopButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						// mediaState, set by the Record and Play handlers, decides which action
						// Stop ends.
						switch (mediaState) {

							case PLAYING:
								mStateLED.setImageResource(R.drawable.idle_led);
								mStateLED.setVisibility(View.VISIBLE);
								recLabel.setText(getActivity().getString(R.string.press));
								mediaState = STOPPED;
								voicePlayer.stop();
								voicePlayer.release();
								voicePlayer = null;
								break;

							case RECORDING:
								String fileName = null;
								_recorder.stop();
								Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.voice_saved), Toast.LENGTH_SHORT).show();

								mStateLED.setImageResource(R.drawable.idle_led);
								mStateLED.setVisibility(View.VISIBLE);
								recLabel.setText(getActivity().getString(R.string.press));

								_recorder.checkForIssues();

								// Store the recording as a voice attachment of the work order
								WorkOrderAttachment woAttachment = new WorkOrderAttachment();
								fileName = currentFile.getName();
								woAttachment.setFileName(fileName);
								woAttachment.setIsSyncedToVoyager(false);
								woAttachment.setIsLocallyStored(true);
								woAttachment.setType("Voice");
								// The size is read from the file on disk after the recorder has
								// been stopped.
								woAttachment.setFileSize(currentFile.length());

								woAttachment.setWorkOrderForeignKey(mWorkOrder.getId());
								InputStream inputStream = new FileInputStream(currentFile);
								ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
								// The file is copied in 2048-byte chunks until read returns -1.
								// For example, a 5000-byte file takes reads of 2048, 2048 and 904
								// bytes.
								int bufferSize = 1024 * 2;
								byte[] buffer = new byte[bufferSize];
								int len = 0;
								try {
									while ((len = inputStream.read(buffer)) != -1) {
										byteBuffer.write(buffer, 0, len);
									}
								} finally {
									inputStream.close();
								}
								byte[] woAttachmentContent = byteBuffer.toByteArray();
								// The attachment is added to the work order's list, then its
								// record is written, then its bytes, and only then is the work
								// order queued.
								mWorkOrder.getVoiceAttachments().add(woAttachment);
								woAttachment.write(getActivity());
								woAttachment.writeBytes(getActivity(), woAttachmentContent);

								mWorkOrder.setQueued(getActivity());

								// Clearing _recorder marks the recording as saved. After that,
								// onStop deletes the file and onDestroy leaves it alone.
								_recorder = null;
								voicePlayer = null;

								// setSaveDialogFragmentListener must have been called first; a
								// null listener throws here, and the catch below logs and reports
								// the error.
								mOnSaveDialogFragmentListener.saveDialogFragment(0);

								break;

							default:
								break;

						}
						// After either case the counter is cancelled and the label reset to 0:00.
						tct.cancel(true);
						mStartTime = 0;
						timeLabel.setText(String.format(Locale.US, "%d:%02d", 0, 0));

					} catch (Exception e) {

						Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
					}

					// The buttons are reset outside the try, so they return to idle even after an
					// exception and the user can try again.
					mPlayButton.setFocusable(true);
					mPlayButton.setEnabled(true);

					mRecordButton.setFocusable(true);
					mRecordButton.setEnabled(true);

					mStopButton.setFocusable(false);
					mStopButton.setEnabled(false);

				}
			});

			// At first only Record is usable; Play stays disabled because no file exists yet.
			mPlayButton.setFocusable(false);
			mPlayButton.setEnabled(false);

			mStopButton.setFocusable(false);
			mStopButton.setEnabled(false);

			ad.setView(view);

		} catch (Exception e) {

			// If building the view fails, the error is logged and shown, and the dialog is still
			// returned without its content.
			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}

		return ad;
	}

	@Override
	public void onStop() {
		try {

			// Stopping the fragment deletes the current recording file once it is saved, as its bytes
			// were already passed to writeBytes. A recording not yet saved keeps its file, for Stop
			// to save on return or onDestroy to discard.
			if (_recorder == null && currentFile != null && currentFile.exists()) {

				currentFile.delete();
				currentFile = null;
				mPlayButton.setFocusable(false);
				mPlayButton.setEnabled(false);
			}

			// The player is stopped and released only if it is still playing.
			if (voicePlayer != null && voicePlayer.isPlaying()) {
				voicePlayer.stop();
				voicePlayer.release();
				voicePlayer = null;
			}

		} catch (IllegalStateException ise) {

			voicePlayer = null;

		} catch (Exception e) {

			Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.getMessage()).show();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancelling the task interrupts its sleep, which ends its loop.
		if (tct != null) {
			tct.cancel(true);
		}
		// A recording not saved by Stop is stopped, letting go of the microphone, and discarded.
		if (_recorder != null) {
			try {
				_recorder.stop();
			} catch (Exception e) {
				Common.SaveExceptionToLog(getActivity(), e, LOG_TAG);
			}
			currentFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * The name is built from the work order code and the current time in whole seconds. For
	 * example, code A7 at 1000123 ms gives WO_A7_1000.aac, so two recordings in the same second
	 * get the same name.
	 */
	private File getVoiceFilename() throws Exception {
		String fileName = getActivity().getFilesDir().getAbsolutePath() + File.separator + "WO_" + mWorkOrder.getWorkOrderCode() + "_" + System.currentTimeMillis() / 1000 + VOICE_EXTENSION;

		return new File(fileName);
	}

	// Publishes the elapsed time every half second until cancelled
	private class TimeCounterTask extends AsyncTask<TimeCounter, Long, Void> {

		/**
		 * A new TimeCounter is made for each task, so the elapsed time counts from when the task
		 * starts. The loop runs until the sleep is interrupted, which cancel(true) does.
		 */
		@Override
		protected Void doInBackground(TimeCounter... tc) {

			TimeCounter counter = new TimeCounter();
			while (true) {

				publishProgress(counter.countTime());

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Milliseconds are shown as m:ss. For example, 125000 ms gives 2 minutes and 5
			// seconds, shown as "2:05"; minutes do not roll into hours, so 3600000 ms shows as
			// "60:00".
			int minutes = (int) (values[0] / 1000 / 60);
			int seconds = (int) (values[0] / 1000 % 60);
			String time = String.format(Locale.US, "%d:%02d", minutes, seconds);
			timeLabel.setText(time);

		}

	}

	/**
	 * Captures the time at construction; countTime returns the milliseconds elapsed since then.
	 */
	private static class TimeCounter {
		private long startTime = new Date().getTime();

		public TimeCounter() {
			super();
		}

		public long countTime() {
			return (new Date().getTime() - startTime);
		}

	}

	private TimeCounterTask tct;
	private TextView timeLabel;
	/**
	 * Zero means no counter is running; otherwise it holds the time in milliseconds when the
	 * current counter was started.
	 */
	private long mStartTime = 0;

	ImageButton mRecordButton;
	ImageButton mPlayButton;
	ImageButton mStopButton;
	ImageView mStateLED;
	AlertDialog ad;
}
