/*
 * Prepares a picture and uploads it to the message API. sendImageToServer scales the file with
 * Utils.getScaledBitmap and rotates it to match its EXIF orientation. saveBitmapLowerSize then
 * writes it as JPEG into Constants.pathToBUISent, and that copy is posted as the multipart part
 * "image". A usable reply is passed to Utils.sendPendingFileBroadcasts with the message ids. The
 * fields carry state between these steps and are reused by later intents, which the worker thread
 * handles one at a time.
 */
package com.norrorel.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norrorel.utils.Constants;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SendImageService extends IntentService 
{

	/**
	 * Shared between sendImageToServer and saveBitmapLowerSize, and overwritten on every intent.
	 */
	Bitmap scaledBitmapImage = null;
	File  fileInSent = null;
	String responseString = "";
	
	public SendImageService() 
	{
		super("SendImageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String filePath = intent.getStringExtra("filePath");
		String jobberId = intent.getStringExtra("jobberId");
		String messageIds = intent.getStringExtra("messageIds");
		System.out.println("filePath : " + filePath + "jobberId" +")) " +jobberId + "messageIds " + messageIds );
		sendImageToServer(jobberId, filePath, messageIds);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	public void sendImageToServer(String jobberId, String filePath, String messageIds)
	{
		System.out.println("jobberId :" +jobberId + "  filePath: " + filePath) ;
		String filename = filePath.substring(filePath.lastIndexOf("/")+1);
		File file = new File(filePath);
		// Reset first so that a missing file leaves null, and the upload is skipped instead of
		// resending the previous image.
		scaledBitmapImage = null;
		try 
		{
			if(file.exists())
			{
				System.out.println("file.exists() **");
				// Whole kibibytes rounded down, e.g. 2,600,000 bytes gives 2539, which is passed
				// to getScaledBitmap.
				long kilobytes = (file.length()/1024);
				scaledBitmapImage = Utils.getScaledBitmap(file.getAbsolutePath(), kilobytes);
				System.out.println("scaledBitmapImage ***** " + scaledBitmapImage);
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				// A missing tag reads as NORMAL, and no rotation is applied; flipped orientations
				// are also left as they are.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				System.out.println("image orientation **" + orientation);
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) 
				{
					System.out.println("in if **" + orientation);
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// Rotating by 90 or 270 swaps the dimensions, e.g. 800x600 becomes 600x800.
					scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage , 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
				} 
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) 
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(270);
					scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage , 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) 
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(180);
					scaledBitmapImage = Bitmap.createBitmap(scaledBitmapImage , 0, 0, scaledBitmapImage.getWidth(), scaledBitmapImage.getHeight(), matrix, true);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		// Runs even after an exception above; a null image gives a null file, and the upload is
		// skipped.
		fileInSent = saveBitmapLowerSize(filePath, scaledBitmapImage);
		System.out.println("fileInSent path *** :"+  fileInSent);
		if(fileInSent != null && fileInSent.exists())
		{
			
				// filetype=1 matches the type later passed to sendPendingFileBroadcasts.
				String url = "http://" + Constants.SERVER + "/MessageApi/api/File?userid=" +jobberId + "&filetype=1";
			
				System.out.println("url ******" + url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				try 
				{
				     MultipartEntity entity = new MultipartEntity();
				     FileBody file_image = new FileBody(fileInSent);
				     entity.addPart("image",file_image);
				     httppost.setEntity(entity);
				     HttpResponse response = httpclient.execute(httppost);
				     HttpEntity r_entity = response.getEntity();

				     int statusCode = response.getStatusLine().getStatusCode();
				     // Only 200 leads to a media scan and to reading the body; any other status is
				     // kept as error text in responseString.
				     if (statusCode == 200) 
					 {
						 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
						 { 
							// KitKat (API 19) and newer: scan the single file
							 Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
						     Uri contentUri = Uri.fromFile(fileInSent); 
						     mediaScanIntent.setData(contentUri); 
						     sendBroadcast(mediaScanIntent); 
						 } 
						else 
						{ 
						     sendBroadcast(new Intent( Intent.ACTION_MEDIA_MOUNTED,  Uri.parse("file://" +  Environment.getExternalStorageDirectory()))); 
						} 
			             responseString = EntityUtils.toString(r_entity);
			             if(responseString != null && !responseString.equalsIgnoreCase(""))
			             {
			            	 // Any other non-empty body is passed on unchanged with the message
			            	 // ids; an empty body does nothing.
			            	 if(!responseString.equalsIgnoreCase("not valid size"))
				         		{
			            		 Utils.sendPendingFileBroadcasts(responseString, SendImageService.this, messageIds, 1);
				         		} 
					         	else if(responseString.equalsIgnoreCase("not valid size"))
				     		{
					     		// A service has no window for a dialog: the user is told by a toast on the main thread
					     		new Handler(Looper.getMainLooper()).post(new Runnable()
					     		{
					     			public void run()
					     			{
					     				Toast.makeText(SendImageService.this, "Video size is more than 10 mb", Toast.LENGTH_LONG).show();
					     			}
					     		});
			        		}
			             	
			             }
			         }
				     else 
				     {
				          responseString = "Error occurred! Http Status Code: "
				                    + statusCode;
				     }
				}
				catch (ClientProtocolException e) 
				{
					 e.printStackTrace();
					 responseString = e.toString();
				}
				catch (IOException e) 
				{ 
					 responseString = e.toString();
				}
				catch (Exception e) 
				{
					 responseString = e.toString();
				}
				// Reached after every catch, so the client's connections are released whether the
				// upload worked or not.
				httpclient.getConnectionManager().shutdown();
		 }
		 
		System.out.println("responseString ******" + responseString);
		
	}
	/**
	 * Saves the image under its original name with spaces removed, e.g. "/x/My Pic.jpg" becomes
	 * "MyPic.jpg" in the sent folder, overwriting any file of that name. It always writes JPEG at
	 * quality 50 and returns null only for a null image.
	 */
	private File saveBitmapLowerSize(String fileName, Bitmap image)
	{
		if (image == null)
		{
			return null;
		}
		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		String fileNameWithoutSpaces = fileName.replace(" ","");
		File dir = new File(Constants.pathToBUISent);
		
		// If the folder cannot be made, the stream below throws, the trace is printed, and the
		// returned file does not exist, so the caller skips the upload.
		if(dir.exists()==false)
		{
			 dir.mkdirs();
		}
		// The File is built before writing, so the caller must check exists() rather than rely on
		// a non-null return.
		File fileInSent = new File(dir.getAbsolutePath() +"/"+fileNameWithoutSpaces);
		System.out.println("fileInSent exist "+fileNameWithoutSpaces);
		FileOutputStream out =  null;
		try
		{
			out = new FileOutputStream(dir.getAbsolutePath() +"/"+fileNameWithoutSpaces);
			image.compress(Bitmap.CompressFormat.JPEG, 50, out);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return fileInSent;
	}

}
