/*
 * Handles queued download requests on the service's worker thread, one intent at a time. Type 3
 * goes through downloadFile, which marks the stored broadcast message as downloading and fetches
 * the file through Utils. It then judges the outcome by whether the file is on disk, records an
 * empty status or "MSG_FAILED", and tells observers to refresh chat info. Type 1 fetches an image
 * over HTTP with downloadBitmap, hands it to Utils.saveBitmap and sends the same notification. Any
 * other type is ignored.
 */
package com.norrorel.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends IntentService 
{
	public DownloadFile() 
	{
		super("");
	}

	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		System.out.println("onHandleIntent ******");
		if(intent != null)
		{
			// The -1 default means an intent without this extra matches neither branch and does
			// nothing.
			int messageType = intent.getIntExtra("messageType", -1);
			if(messageType == 3)
			{
				String messageID = intent.getStringExtra("messageId");
				String s_URL = intent.getStringExtra("url");
				String fileName = intent.getStringExtra("fileName");
				String s_pathToStore = intent.getStringExtra("pathToStore");
				downloadFile(messageType, messageID, s_URL, s_pathToStore, fileName);
			}
			else if(messageType == 1)
			{
				String s_URL = intent.getStringExtra("url");
				String fileName = intent.getStringExtra("fileName");
				String s_pathToStore = intent.getStringExtra("pathToStore");
				// downloadBitmap returns null on any failure or non-200 status; that null is still
				// passed to saveBitmap, and observers are still notified.
				Bitmap bitmap = downloadBitmap(s_URL);
				System.out.println("bitmap***" + bitmap);
				Utils.saveBitmap(s_pathToStore, bitmap, fileName, this);
				LeoForceApplication.getAppContxt().notifyObservers("UPDATE_CHAT_INFO");	
			}
					
		}
		
	}
	
	 public void downloadFile(int messageType, String messageId, String url, String pathToStore, String fileName) 
	 {
		System.out.println("url***"+url+" fileName "+fileName+" pathToStore "+pathToStore+" fileType "+messageType+" messageId"+messageId);
		DatabaseBrodcatMessageManager broadcatMessageManager = Utils.getBroadcastMessageManager(DownloadFile.this);
		// Takes the first row stored for this id; an empty result throws here, before any status
		// is changed.
		BroadcastMessage broadcatMessage = broadcatMessageManager.getBroadcastMessagesByMessageId(messageId).get(0);
		broadcatMessage.setSentStatus("MSG_DOWNLOADING");
		broadcatMessageManager.updateMessage(broadcatMessage);
		
		// No result is read from this call; success is decided only by whether the file exists
		// afterwards.
		Utils.downloadFile(url, pathToStore, fileName, messageType);
		File file = new File(pathToStore+"/"+fileName);
		// The row is read again after the download, so the final update starts from the latest
		// stored state rather than the copy taken before.
		BroadcastMessage mesage = broadcatMessageManager.getBroadcastMessagesByMessageId(messageId).get(0);
		// Only type 3 can succeed; a call with any other type marks the message failed even when
		// the file exists.
		if(messageType == 3 && file.exists())
		{
			System.out.println("file exist ***");
			mesage.setSentStatus("");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{ 
				// KitKat (API 19) and newer: scan the single file
			    Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
			    Uri contentUri = Uri.fromFile(file); 
			    mediaScanIntent.setData(contentUri); 
			    sendBroadcast(mediaScanIntent); 
			} 
			else 
			{ 
			    // Older releases announce the whole external storage as mounted, which prompts a
			    // broad rescan instead of a single-file scan.
			    sendBroadcast(new Intent( Intent.ACTION_MEDIA_MOUNTED,  Uri.parse("file://" +  Environment.getExternalStorageDirectory()))); 
			} 
		}
		else
		{
			System.out.println("file not exist ***");
			mesage.setSentStatus("MSG_FAILED");
		}
		// Runs on both branches, so once this method returns normally the row never stays at
		// MSG_DOWNLOADING.
		broadcatMessageManager.updateMessage(mesage);
		LeoForceApplication.getAppContxt().notifyObservers("UPDATE_CHAT_INFO");
	}
	 
	/**
	 * Returns the decoded image, or null on any failure; an exception never reaches the caller.
	 */
	private Bitmap downloadBitmap(String url)
	{
		System.out.println("url***"+url);
	    //--------------------
	    //   FROM WEB
	    //--------------------
	    try 
	    {
		    URL aURL = new URL(url);
		    URLConnection conn = aURL.openConnection();
		   
		    // A URL that opens a non-HTTP connection, such as a file URL, ends in the outer catch
		    // and returns null.
		    if(!(conn instanceof HttpURLConnection)) 
		    {
				throw new IOException("Not an HTTP connection");
		    }
			try 
			{
			    HttpURLConnection httpConn = (HttpURLConnection) conn;
			    httpConn.setAllowUserInteraction(false);
			    // Redirects are followed, so a 302 that leads to a reachable image still ends as
			    // 200 here.
			    httpConn.setInstanceFollowRedirects(true);
			    httpConn.setRequestMethod("GET");
			    httpConn.connect();
			    int response = httpConn.getResponseCode();
			    System.out.println("response***"+response);
			    // Any status other than 200 skips decoding, runs the finally block and returns
			    // null at the end.
			    if (response == HttpURLConnection.HTTP_OK) 
			    {
			        Bitmap bitmap = BitmapFactory.decodeStream(httpConn.getInputStream());     
			        System.out.println("bitmap***"+bitmap);
			        return bitmap;
			    }
			} 
			catch (Exception ex) 
			{
				// Inner failures become an IOException; the finally block disconnects, then the
				// outer catch prints the trace and null is returned.
				throw new IOException("Error connecting");            
			}
			finally
			{
				((HttpURLConnection) conn).disconnect();
			}
	    } 
	    catch (Exception e) 
	    {
		    e.printStackTrace();
		}
	    return null;      
	}


}
