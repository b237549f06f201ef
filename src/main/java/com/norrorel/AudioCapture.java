/*
 * One-button activity that records microphone audio as AMR-NB in a 3GP file. The recorder field
 * doubles as the state: null means idle, so the same button starts a recording and, on the next
 * click, stops it, sets RESULT_OK with the file name and finishes. onDestroy releases any
 * recording that is still running when the activity goes away, so the microphone is never left
 * held.
 */
package com.norrorel;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norrorel.utils.Constants;

import java.io.File;

/**
 * Records a voice message to Constants.pathToBUIVoiceSent/<fileName>.3gp. Record starts, Stop
 * ends it and returns "fileName" (without ".3gp") as the result; Back returns no result.
 */
public class AudioCapture extends Activity {

	private MediaRecorder recorder;
	private String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Button record = new Button(this);
		record.setText("Record");
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					// The label changes only when prepare and start both succeed; on failure
					// recorder is back to null, so the next click tries to start again.
					if (startRecording()) {
						record.setText("Stop");
					}
				} else {
					stopRecording();
					setResult(RESULT_OK, new Intent().putExtra("fileName", fileName));
					finish();
				}
			}
		});
		setContentView(record);
	}

	private boolean startRecording() {
		File dir = new File(Constants.pathToBUIVoiceSent);
		dir.mkdirs();
		// The current epoch milliseconds keep names apart between recordings, giving e.g. voice_
		// followed by that number, and the same base name is returned without its extension.
		fileName = "voice_" + System.currentTimeMillis();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(dir + "/" + fileName + ".3gp");
		try {
			recorder.prepare();
			recorder.start();
			return true;
		} catch (Exception e) {
			Log.e("AudioCapture", "recording failed", e);
			recorder.release();
			recorder = null;
			return false;
		}
	}

	private void stopRecording() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() throws: nothing was recorded
			Log.e("AudioCapture", "stop failed", e);
		}
		// Release runs even when stop fails, and nulling recorder returns the activity to its idle
		// state so onDestroy does not stop it twice.
		recorder.release();
		recorder = null;
	}

	@Override
	protected void onDestroy() {
		if (recorder != null) {
			stopRecording();
		}
		super.onDestroy();
	}
}
