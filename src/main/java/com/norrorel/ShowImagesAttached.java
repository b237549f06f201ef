/*
 * Previews one image or video whose path and kind arrive as intent extras "urlPath" and
 * "filetype". An image is scaled and turned upright from its EXIF orientation. A video plays in a
 * VideoView with media controls. On Send the activity returns "filePath" and "jobberId", the
 * stored user name, through setResult and finishes. An imported video (type 4) is first copied
 * into Constants.pathToBUIVideoSent and that copy's path is returned. Cancel finishes with no
 * result data.
 */
package com.norrorel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.norrorel.utils.Constants;
import com.norrorel.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ShowImagesAttached extends Activity{

	ImageView imageView;
	Button cancel,send ;
	List<Bitmap> selectedBitmaps;
	/**
	 * Holds the image shown in the preview. It is replaced by a rotated copy when EXIF calls for
	 * one.
	 */
	private Bitmap scaledBitmapImage = null;

	private MediaController mediaControls;
	private VideoView myVideoView;
	private int position = 0;
	private Uri videoURI;
	File file;
	private GoogleApiClient client;
	String fileName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.showimagesattached);
		selectedBitmaps = new ArrayList<Bitmap>();

		imageView = (ImageView) findViewById(R.id.imageSelected);
		myVideoView = (VideoView) findViewById(R.id.videoview);

		cancel = (Button) findViewById(R.id.cancel);
		send = (Button) findViewById(R.id.send);
		// 1 = image, 3 = recorded video, 4 = imported video
		final int fileType = getIntent().getExtras().getInt("filetype");

		if (fileType == 1) {
			imageView.setVisibility(View.VISIBLE);
			myVideoView.setVisibility(View.GONE);
			String imagePath  = getIntent().getExtras().getString("urlPath");
			System.out.println("imagePath *****" +imagePath);
			file  = new File(imagePath);
			try {
				if (file.exists()) {
					long length = file.length();

					// The size is converted to kilobytes for getScaledBitmap; for example
					// 2,500,000 bytes becomes 2441 after integer division.
					length = length/1024;
					scaledBitmapImage = Utils.getScaledBitmap(file.getAbsolutePath(), length);
					System.out.println("scaledBitmapImage" +scaledBitmapImage);
					
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());
					// The default -1 covers a missing tag.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					System.out.println("image orientation **" +orientation);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						System.out.println("in if **" +orientation);
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						// createBitmap with a rotation matrix returns a new rotated bitmap. For 90
						// and 270 degrees the width and height swap, so a 400×300 source gives a
						// 300×400 result.
						scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0,
								scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						Matrix matrix = new Matrix();
						matrix.postRotate(270);
						scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0,
								scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
					}else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						Matrix matrix = new Matrix();
						matrix.postRotate(180);
						scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage, 0, 0, scaledBitmapImage.getWidth(),
								scaledBitmapImage.getHeight(), matrix, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the file is missing or decoding failed, this still runs, possibly with a null
			// bitmap.
			imageView.setImageBitmap(scaledBitmapImage);

		}else if( (fileType == 3) || (fileType == 4)) {
			FileOutputStream out = null;
			try {

				imageView.setVisibility(View.GONE);
				myVideoView.setVisibility(View.VISIBLE);

				videoURI = Uri.parse(getIntent().getExtras().getString("urlPath"));

				System.out.println("videoURI *****" +videoURI);
				String path = videoURI.getPath();
				// Takes the last path segment, e.g. "/sdcard/DCIM/clip.mp4" gives "clip.mp4". With
				// no slash, lastIndexOf returns -1 and the whole path is kept.
				fileName = path.substring(path.lastIndexOf('/') + 1);
				if (mediaControls == null) {
					mediaControls = new MediaController(this);
				}
				myVideoView.setMediaController(mediaControls);
				myVideoView.setVideoURI(videoURI);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			myVideoView.requestFocus();
			myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Once playback is prepared, jumps to the saved position; a nonzero position
					// leaves the video paused there.
					myVideoView.seekTo(position);
					if (position != 0) {
						myVideoView.pause();
					}
				}
			});
		}

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled first to block repeat taps. For types 3 and 4, if no file ends up
				// existing, the button stays disabled and the activity stays open.
				send.setEnabled(false);
				String jobberId = Utils.getStringPref(ShowImagesAttached.this, "userName");
				if( fileType == 1){
					Intent data = new Intent();
					data.putExtra("filePath", file.getAbsolutePath());
					data.putExtra("jobberId", jobberId);
					setResult(RESULT_OK, data);
					finish();
				}else if(fileType == 3){
					File file=new File(videoURI.getPath());
					System.out.println("videoURI.getPath() **" +videoURI.getPath());
					if (file.exists()) {
						Intent data = new Intent();
						data.putExtra("filePath", videoURI.getPath());
						data.putExtra("jobberId", jobberId);
						setResult(RESULT_OK, data);
						finish();
					}
				}else if(fileType == 4){
					File file=new File(videoURI.getPath());
					System.out.println("videoURI.getPath() **" +videoURI.getPath());

					File path = new File(Constants.pathToBUIVideoSent);
					if (!path.exists()) {
						path.mkdirs();
					}
					File dest = new File(path, fileName);

					try {
						// If a file of the same name is already in the sent folder, the copy is
						// skipped and that existing file is returned. This matches because
						// moveFile names its output f.getName(), the same last segment held in
						// fileName.
						if (!dest.exists()) {
							moveFile(file, path);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// moveFile creates dest before it reads the source: a failed copy leaves no file to send
						dest.delete();
					}
					if (dest.exists()) {
						Intent data = new Intent();
						data.putExtra("filePath", dest.getPath());
						data.putExtra("jobberId", jobberId);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
		});
		super.onCreate(savedInstanceState);
	}
	

	/**
	 * Copies f byte for byte into the directory outFile under its own name, using one channel
	 * transfer. The source file is left in place. Both channels are closed in the finally block
	 * even when the transfer throws.
	 */
	private void moveFile(File f, File outFile) throws IOException {

		File newFile = new File(outFile,f.getName());

		FileChannel outputChannel = null;
		FileChannel inputChannel = null;
		try {
			outputChannel = new FileOutputStream(newFile).getChannel();
			inputChannel = new FileInputStream(f).getChannel();
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			inputChannel.close();
		} finally {
			if (inputChannel != null)
				inputChannel.close();
			if (outputChannel != null)
				outputChannel.close();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	
	/**
	 * Re-encodes pathToBUIVideoSent/fileName with the bundled ffmpeg into pathToBUIVideoSentTemp
	 * under the same name. The output is 320x240 at 25 fps, MPEG-4 video at 900k, and stereo 22050
	 * Hz audio. The -y flag overwrites an existing output file.
	 */
	public void compressVideo(String fileName) {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the native encode runs, even if the
		// screen turns off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");
		Log.d("ffmpeg4android", "Acquire wake lock");
		wl.acquire();

		LoadJNI vk = new LoadJNI();
		try {
			String workFolder = getApplicationContext().getFilesDir().getAbsolutePath();
			String demoVideoFolder = Constants.pathToBUIVideoSent+"/";

			String commandStr = "ffmpeg -y -i "+demoVideoFolder+fileName+" -strict experimental -s 320x240 -r 25 -vcodec mpeg4 -b 900k -ab 48000 -ac 2 -ar 22050 "+Constants.pathToBUIVideoSentTemp+"/"+fileName;
			vk.run(GeneralUtils.utilConvertToComplex(commandStr), workFolder, getApplicationContext());


		} catch (Throwable e) {
			Log.e("ffmpeg4android", "vk run exeption.", e);
		} finally {
			if (wl.isHeld()) {
				wl.release();
			} else {
				Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
			}
		}
	}

}
