/*
 * Uploads a recorded video for one or more broadcast messages, then passes the server's media
 * reference on for delivery. An intent either names one file with a jobber id and comma-separated
 * message ids, or carries a "pending" flag. The flag makes the service rebuild such id lists from
 * failed messages in the database. Each upload goes through sendVideo, which first calls
 * compressVideo to re-encode the file from the sent folder into the temp folder under the same
 * name, then posts that temp copy. Work runs on the IntentService worker thread, one intent at a
 * time.
 */
package com.norrorel.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.utils.Constants;
import com.norrorel.utils.Utils;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.XML;

public class SendVideoService extends IntentService {

	public SendVideoService() {
		super("");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Pending mode retries failed messages in groups, so each distinct video is uploaded once
		// for all messages of one broadcast that share it.
		if(intent!=null && intent.hasExtra("pending")) {
			System.out.println("pending $$$$$$$$$$$$$$$$$$");
			
			// The jobber id for the upload comes from the stored user name preference, not from
			// the intent.
			String jobberId = Utils.getStringPref(SendVideoService.this, "userName");
			
			DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(SendVideoService.this);
			
			List<String> msgIdsList = new ArrayList<String>();
			
			List<BroadcastMessage> msgList = databaseBrodcatMessageManager.getFailedBroadcastsMessages();
			
			if(null != databaseBrodcatMessageManager && msgList != null) {
				// Group failed messages by broadcast id and media into comma separated id lists
				while (msgList != null && msgList.size() > 0) {
					
					// Each pass takes the first remaining message as the key and removes every
					// message with the same broadcast id and media path, ignoring case. The key
					// always matches itself, so the list shrinks and the loop ends. Walking a copy
					// keeps the removals from shifting the indexes. Example: (b1, a.mp4, m1), (b1,
					// a.mp4, m2), (b2, a.mp4, m3) yields "m1,m2", then "m3".
					List<BroadcastMessage> tempList = new ArrayList<BroadcastMessage>();
					tempList.addAll(msgList);
					
					String mediaData = msgList.get(0).getMediaData();
					String broadcastId = msgList.get(0).getId();
					
					String msgids = "";
					for(int i=0;i<tempList.size();i++) {
						if(tempList.get(i).getId().equalsIgnoreCase(broadcastId) && tempList.get(i).getMediaData().equalsIgnoreCase(mediaData)) {
							msgList.remove(tempList.get(i));
							// An empty msgids marks the first match, so ids are joined without a
							// leading comma.
							if(msgids.equalsIgnoreCase("")) {
								msgids = tempList.get(i).getMessageID();
							} else {
								msgids = msgids+","+tempList.get(i).getMessageID();
							}
						}
					}
					
					System.out.println("msgids *****  "+msgids);
					
					msgIdsList.add(msgids);
					
				}
				
				for(int i=0;i<msgIdsList.size();i++) {
					
					// Only the first id of a group is looked up; all messages in the group share
					// one media path, so its file name stands for the whole group.
					List<BroadcastMessage> broadcastMessages = databaseBrodcatMessageManager.getBroadcastMessagesByMessageId(msgIdsList.get(i).split(",")[0]);
					if(broadcastMessages.size()>0) {
						String filePath = broadcastMessages.get(0).getMediaData();
						// The file name is the text after the last slash; a path with no slash is
						// used whole, since lastIndexOf returns -1.
						String fileName =filePath.substring(filePath.lastIndexOf('/')+1);
						File dir = new File(Constants.pathToBUIVideoSent);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						
						// The copy with that name in the sent folder is what gets uploaded;
						// sendVideo does nothing if that file is absent.
						File fileInSent = new File(dir.getAbsolutePath()
								+ "/" + fileName);
						sendVideo(fileInSent,jobberId,msgIdsList.get(i));
						
					}
					
				}
			}
		} else if(intent.hasExtra("filePath")) {
			System.out.println("filePath $$$$$$$$$$$$");
			// In direct mode the caller supplies the path, the jobber id and the comma-separated
			// message ids under "messageids".
			String filePath = intent.getStringExtra("filePath");
			String jobberId = intent.getStringExtra("jobberId");
			String broadcastIds = intent.getStringExtra("messageids");
			String fileName =filePath.substring(filePath.lastIndexOf('/')+1);
			System.out.println("filePath ******"+filePath);
			File dir = new File(Constants.pathToBUIVideoSent);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			File fileInSent = new File(dir.getAbsolutePath()
					+ "/" + fileName);
			sendVideo(fileInSent,jobberId,broadcastIds);
		}
	}
	
	private void getMessageIDs() {
		
	}
	
	public void sendVideo(File fileInSent,String jobberId,String broadcastIds) {
		String url = "";
		if (fileInSent != null) {
			if (fileInSent.exists()) {
				// compressVideo writes its output under the same name in the temp folder, and the
				// reference is switched to that copy before posting.
				compressVideo(fileInSent.getName());
				fileInSent = new File(Constants.pathToBUIVideoSentTemp + "/" + fileInSent.getName());
				url = "http://" + Constants.SERVER + "/MessageApi/api/File?userid="+jobberId+"&filetype=3";
				
				System.out.println("url ******"+url);
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				HttpEntity r_entity = null;
				try {
					
					FileBody bin = new FileBody(fileInSent);
					MultipartEntity entity = new MultipartEntity(); 
					entity.addPart("image", bin);
					httppost.setEntity(entity);

					// Making server call
					HttpResponse response = httpclient.execute(httppost);
					r_entity = response.getEntity();
					int statusCode = response.getStatusLine().getStatusCode();

					String responseString = "";
					System.out.println("statusCode ******"+statusCode);
					// Only status 200 leads to parsing and delivery; any other status is only
					// logged, and nothing else happens to the messages here.
					if (statusCode == 200) {
						// From KitKat on, a single-file scan request puts the uploaded copy into
						// the media store; older releases get a media-mounted broadcast for the
						// whole external storage root.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

							Intent mediaScanIntent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(fileInSent);
							mediaScanIntent.setData(contentUri);
							sendBroadcast(mediaScanIntent);

						} else {
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_MOUNTED,
									Uri.parse("file://"
											+ Environment
													.getExternalStorageDirectory())));
						}
						responseString = EntityUtils.toString(r_entity);
						System.out.println("responseString ******"+responseString);
						// The XML reply is converted to JSON, and the stored file reference is
						// read from FileUploadResponse, then Files, then string. A missing element
						// throws, the generic catch swallows it, and nothing is delivered.
						JSONObject jsonObject = XML.toJSONObject(responseString);
						
						JSONObject responseObject = jsonObject.getJSONObject("FileUploadResponse");
						
						JSONObject filesUpladedObject =  responseObject.getJSONObject("Files");
						
						String mediaData = filesUpladedObject.getString("string");
						
						DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils.getBroadcastMessageManager(SendVideoService.this); 
						DatabaseBroadcastManager databaseBrodcatManager = Utils.getBroadcastManager(SendVideoService.this);
						
						Broadcast broadcast = null;
						List<BroadcastMessage> tempBroadcastMsg=new ArrayList<BroadcastMessage>();
						// Messages keep the order of the id list; the broadcast is loaded once
						// from the first message, so all ids are expected to belong to one
						// broadcast, as the pending grouping ensures.
						String[] messageIds = broadcastIds.split(",");
						System.out.println("broadcastIds **"+broadcastIds+" messageIds lenght "+messageIds.length);
						
						for(int i=0;i<messageIds.length;i++) {
							System.out.println("in for loop ******");
							List<BroadcastMessage> messageList = databaseBrodcatMessageManager.getBroadcastMessagesByMessageId(messageIds[i]);
							System.out.println("in messageList loop ******"+messageList.size());
							BroadcastMessage message = messageList.get(0);
							System.out.println("message ******" + message.getMessageTo());
							tempBroadcastMsg.add(message);
							if (broadcast == null) {
								broadcast = databaseBrodcatManager.getBroadcastById(message.getId()).get(0);
							}
						}
						System.out.println("tempBroadcastMsg **** "+tempBroadcastMsg.size());
						// The messages, their broadcast, type 3 and the server media reference are
						// handed on for sending, then observers are told to refresh chat info.
						LeoForceApplication.getAppContxt().sendBackgroundBroadcasts("",
								tempBroadcastMsg, broadcast, SendVideoService.this,
								3, mediaData);
						LeoForceApplication.getAppContxt().notifyObservers("UPDATE_CHAT_INFO");
					
					} else {
						responseString = "Error occurred! Http Status Code: "
								+ statusCode;
						System.out.println("responseString ******"+responseString);
						
					}

				} catch (ClientProtocolException e) {
						e.printStackTrace();
						String exe= e.toString();
				} catch (IOException e) {
						String exe= e.toString();
				} catch (Exception e) {
					String exe= e.toString();
				}
				// Every exception is caught above, so this shutdown runs after both success and
				// failure.
				httpclient.getConnectionManager().shutdown();

			}
		}
	}
	
	public void compressVideo(String fileName) {
		// A partial wake lock keeps the CPU running during the transcode even if the screen turns
		// off; finally releases it.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK"); 
		Log.d("ffmpeg4android", "Acquire wake lock");
		wl.acquire();
		LoadJNI vk = new LoadJNI();
		
	        try {

			String workFolderStr = getApplicationContext().getFilesDir().getAbsolutePath();
                
		// The command re-encodes to 320x240 at 25 frames per second, MPEG-4 video at 900k, and
		// audio at 48000 bit rate, 2 channels, 22050 Hz. -y overwrites an earlier output of the
		// same name.
		String[] complexCommand = new String[] { "ffmpeg", "-y", "-i",
				Constants.pathToBUIVideoSent + "/" + fileName,
				"-strict", "experimental", "-s", "320x240", "-r", "25",
				"-vcodec", "mpeg4", "-b", "900k", "-ab", "48000", "-ac", "2",
				"-ar", "22050",
				Constants.pathToBUIVideoSentTemp + "/" + fileName };
		vk.run(complexCommand, workFolderStr, getApplicationContext());
	         
	} 
		catch (Throwable e) { 
			// Catching Throwable keeps a native or linkage error from ending the service;
			// sendVideo then posts whatever is at the temp path.
			Log.e("ffmpeg4android", "vk run exeption.", e);                
	} 
	finally { 
		if (wl.isHeld()) 
			wl.release(); 
		else {
			Log.i("ffmpeg4android", "Wake lock is already released, doing nothing");
		}
	}
}

}
