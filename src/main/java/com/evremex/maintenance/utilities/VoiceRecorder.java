/*
 * Records microphone audio as AAC in an ADTS file at path/name, for at most two minutes. start
 * creates the folder, then configures and starts the MediaRecorder. stop stops and releases the
 * recorder once, whether the owner calls it or the info listener does at the time limit; the
 * released flag guards this. Errors the recorder reports are kept in error and raised later by
 * checkForIssues.
 */
package com.evremex.maintenance.utilities;

import android.media.MediaRecorder;

import java.io.File;
import java.util.Locale;

public class VoiceRecorder {
	String error = "";
	String info = "";
	boolean released = false;

	final MediaRecorder recorder = new MediaRecorder();
	final String path;
	final String name;

	public VoiceRecorder(String path, String name)
	{
		this.path = path;
		this.name = name;
	}

	public void start() throws Exception
	{
		File file = new File(path);
		// If the folder is missing and mkdirs fails, start throws before the recorder is
		// configured.
		if(!file.exists() && !file.mkdirs()){
			throw new Exception("Path to file could not be created.");
		}

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		recorder.setOutputFile(path + File.separator + name);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// 120000 ms is two minutes. At the limit the info listener stops and releases the recorder
		// itself, so a later call to stop() does nothing.
		recorder.setMaxDuration(120000);
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);
		recorder.prepare();
		recorder.start();
	}

	public void stop() 
	{
		if (released)
		{
			return;
		}
		// Set before stopping, so a second call, including the one from infoListener, returns
		// early. The finally block resets and releases the recorder even if recorder.stop throws.
		released = true;
		try
		{
			recorder.stop();
		}
		finally
		{
			recorder.reset();
			recorder.release();
		}
	}

	public void checkForIssues() throws Exception 
	{
		// Only errorListener writes error, and each report overwrites the last, so only the latest
		// error type is reported.
		if (error.equals("") && info.equals(""))
		{
			return;
		}
		
		throw new Exception("Recording issues:" + error + info);
	}

	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() 
	{
		@Override
		public void onError(MediaRecorder mr, int what, int extra) 
		{
			error = String.format(Locale.US, "\nError Type: %d", what);
		}
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() 
	{
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) 
		{
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) 
			{
				stop();
			}
		}
	};
}
