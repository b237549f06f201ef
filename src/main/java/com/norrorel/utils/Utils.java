/*
 * Static helpers for the app. They lazily fetch the database managers held by UtilsDatabase, build
 * and parse the XML broadcast payloads exchanged with the server, and wrap preferences, phone
 * contacts, bitmaps, dates and downloads. Outgoing text is escaped by replaceSpecialCharsToEscapes
 * and then either RSA-encrypted with a key from getPublicKey or Base64-encoded, before
 * prepareBroadCast or prepareSendBroadcast splice it into a broadcast element. On the way back,
 * parseBroadCast and parseChatHistory undo this with Encryption.decryptMessage or decodeMessage.
 * The "userName" value in the "Preference" shared-preferences file serves as sender and id prefix.
 * Many methods catch exceptions, print them and return an empty or partial result instead of
 * throwing.
 */
package com.norrorel.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norrorel.LeoForceApplication;
import com.norrorel.db.DatabaseBroadcastLikeManager;
import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.db.DatabaseContactManager;
import com.norrorel.db.DatabaseGroupManager;
import com.norrorel.db.DatabaseGroupUserManager;
import com.norrorel.db.DatabaseUserManager;
import com.norrorel.db.UtilsDatabase;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static; apart from selectedContact, state lives in UtilsDatabase and the
 * "Preference" preferences file.
 */
public class Utils {

	/**
	 * One map for the whole process: every caller that reads or writes it shares the same
	 * instance, and nothing here synchronises access.
	 */
	public static HashMap<String, String> selectedContact = new HashMap<String, String>();

	private static final String ns = null;

	/**
	 * Reads the device's secure ANDROID_ID setting through the context's content resolver.
	 */
	public static String getAndroidId(Context c) {
		return Settings.Secure.getString(c.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * get the instance of usermanager
	 */
	public static DatabaseUserManager getUserManager(Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseUserManager dbUserManger = utilsDB.getUserDb();
		// The getter is read a second time after init, so a non-null result depends on init having
		// stored the manager in the UtilsDatabase singleton; otherwise null is returned. All the
		// getXxxManager methods below follow this pattern.
		if (dbUserManger == null) {
			DatabaseUserManager.init(ctx);
			dbUserManger = utilsDB.getUserDb();
		}
		return dbUserManger;
	}

	/**
	 * get the instance of broadcastmanager
	 */
	public static DatabaseBroadcastManager getBroadcastManager(Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseBroadcastManager dbBroadcastManger = utilsDB.getBroadcastDb();
		// Same lazy initialisation as getUserManager, for the broadcast table manager.
		if (dbBroadcastManger == null) {
			DatabaseBroadcastManager.init(ctx);
			dbBroadcastManger = utilsDB.getBroadcastDb();
		}
		return dbBroadcastManger;
	}

	/**
	 * get the instance of like manager
	 */
	public static DatabaseBroadcastLikeManager getLikeManager(Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseBroadcastLikeManager dbBroadcastLikeManger = utilsDB
				.getBroadcastLikeDb();
		// Same lazy initialisation, for the like manager held under getBroadcastLikeDb.
		if (dbBroadcastLikeManger == null) {
			DatabaseBroadcastLikeManager.init(ctx);
			dbBroadcastLikeManger = utilsDB.getBroadcastLikeDb();
		}
		return dbBroadcastLikeManger;
	}

	/**
	 * get the instance of broadcast message manager
	 */
	public static DatabaseBrodcatMessageManager getBroadcastMessageManager(
			Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseBrodcatMessageManager dbBroadcastMessageManger = utilsDB
				.getBroadcastMessageDB();
		// Same lazy initialisation; saveBroadcastAsPending and sendPendingFileBroadcasts reach the
		// message table through this method.
		if (dbBroadcastMessageManger == null) {
			DatabaseBrodcatMessageManager.init(ctx);
			dbBroadcastMessageManger = utilsDB.getBroadcastMessageDB();
		}

		return dbBroadcastMessageManger;

	}

	/**
	 * get the instance of contact manager
	 */
	public static DatabaseContactManager getContactManager(Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseContactManager dbContactManger = utilsDB.getContactDB();
		// Same lazy initialisation; getPublicKey relies on it to look up stored contact keys.
		if (dbContactManger == null) {
			DatabaseContactManager.init(ctx);
			dbContactManger = utilsDB.getContactDB();
		}

		return dbContactManger;

	}

	/**
	 * get the instance of group manager
	 */
	public static DatabaseGroupManager getGroupManager(Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseGroupManager dbGroupManger = utilsDB.getGroupDB();
		// Same lazy initialisation, for the group manager.
		if (dbGroupManger == null) {
			DatabaseGroupManager.init(ctx);
			dbGroupManger = utilsDB.getGroupDB();
		}

		return dbGroupManger;

	}

	/**
	 * get the instance of group user manager
	 */
	public static DatabaseGroupUserManager getGroupUserManager(Context ctx) {

		UtilsDatabase utilsDB = UtilsDatabase.getInstance();

		DatabaseGroupUserManager dbGroupUserManger = utilsDB.getGroupUserDB();
		// Same lazy initialisation, for the group-user manager.
		if (dbGroupUserManger == null) {
			DatabaseGroupUserManager.init(ctx);
			dbGroupUserManger = utilsDB.getGroupUserDB();
		}

		return dbGroupUserManger;

	}

	/**
	 * check app is running in the foreground or not
	 * 
	 * @param context
	 * @return
	 */

	public static boolean isApplicationForeground(Context context) {
		// Stays false unless some running process both matches this package name exactly and has
		// IMPORTANCE_FOREGROUND; a process named with a suffix such as "pkg:remote" does not
		// match.
		boolean processRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		// getRunningAppProcesses may return null, in which case the method reports false.
		if (procInfos != null) {
			final String packageName = context.getPackageName();
			for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& processInfo.processName.equals(packageName)) {

					processRunning = true;
					break;
				}
			}
		}

		return processRunning;
	}

	/**
	 * Returns true only when the single top task's top activity belongs to another package; a null
	 * context, a missing ActivityManager or an empty task list all give false.
	 */
	public static boolean isApplicationInBackground(final Context context) {
		if (context != null) {

			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				final List<ActivityManager.RunningTaskInfo> tasks = am
						.getRunningTasks(1);
				if (tasks != null && !tasks.isEmpty()) {
					final ComponentName topActivity = tasks.get(0).topActivity;
					if (!topActivity.getPackageName().equals(
							context.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Read sign up response
	 * 
	 * @param response
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static HashMap<String, String> parseSignUpResponse(String response)
			throws XmlPullParserException, IOException {

		// Each recognised tag name becomes a key with its text as the value. A tag that is absent,
		// or present but empty, leaves its key out, so get returns null for it; a repeated tag
		// overwrites the earlier value.
		HashMap<String, String> signUpResponse = new HashMap<String, String>();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name without any prefix, so the
		// equality checks match prefixed tags too.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(response));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				if (xpp.getName().equals("Password")) {
					// The parser is advanced by one event to reach the element's text. For an
					// empty element the next event is END_TAG, nothing is stored, and the loop's
					// own next() at the bottom moves past it.
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						signUpResponse.put("Password", xpp.getText());

					}

				} else if (xpp.getName().equals("Reason")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						signUpResponse.put("Reason", xpp.getText());

					}

				} else if (xpp.getName().equals("Status")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						signUpResponse.put("Status", xpp.getText());

					}

				} else if (xpp.getName().equals("StatusCode")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						signUpResponse.put("StatusCode", xpp.getText());

					}

				} else if (xpp.getName().equals("UserName")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						signUpResponse.put("UserName", xpp.getText());

					}

				}
				break;
			}
			// Always advances, even after an inner next(); skipping the END_TAG this way does no
			// harm, because only START_TAG events are acted on.
			eventType = xpp.next();
		}

		return signUpResponse;
	}

	/**
	 * Parse broadcast xml
	 * 
	 * @param broadCast
	 * @param planeMSG
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Broadcast parseBroadCast(String broadCast, String planeMSG)
			throws XmlPullParserException, IOException {

		// planeMSG must be non-null. An empty string means the text is taken from the XML; any
		// other value replaces the parsed messageText after the loop.
		System.out.println("parseBroadCast  ***" + broadCast + " planeMSG **** "
				+ planeMSG);

		// Every field starts as the empty string, so a tag missing from the XML yields "" in the
		// resulting Broadcast rather than null.
		String id = "";
		String expiry = "";
		String color = "";
		String receivers = "";
		String senderDisplayName = "";
		String senderUserId = "";
		String title = "";
		String groupId = "";
		String groupName = "";

		String contentType = "";
		String isBroadcastMessage = "";
		String isReplyAll = "";
		String mediaData = "";
		String messageDateTime = "";
		String messageFrom = "";
		String fromDisplayName = "";
		String messageID = "";

		String isEncrypted = "";
		String messageText = "";

		String messageTo = "";

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(new StringReader(broadCast));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				// Tags are matched one by one in document order, using the same read-next-TEXT
				// pattern as parseSignUpResponse.
				if (xpp.getName().equals("broadcastID")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						id = xpp.getText();

					}

				} else if (xpp.getName().equals("broadcastTitle")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						// Only the title gets entity unescaping here; the other fields keep their
						// text exactly as the parser returns it.
						title = replaceEscapseToSpecialChars(xpp.getText());

					}

				} else if (xpp.getName().equals("messageId")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						messageID = xpp.getText();

					}

				} else if (xpp.getName().equals("isEncrypted")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						isEncrypted = xpp.getText();
					}

				} else if (xpp.getName().equals("messageText")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {

						messageText = xpp.getText();
						try {
							// Decryption depends on isEncrypted having been read already, so the
							// isEncrypted element must come before messageText in the document, as
							// the prepare methods here write it. Otherwise, or when planeMSG is
							// supplied, the text is Base64-decoded instead. If either path throws,
							// messageText keeps its raw XML text.
							if (planeMSG.equalsIgnoreCase("")
									&& !messageText.equalsIgnoreCase("")
									&& isEncrypted.equalsIgnoreCase("true")) {
								byte[] messageTextBytes = messageText
										.getBytes("UTF-8");
								messageText = Encryption
										.decryptMessage(messageTextBytes);
							} else {
								messageText = decodeMessage(messageText);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				} else if (xpp.getName().equals("mediaData")) {

					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						mediaData = xpp.getText();
						// A JSON-style array of media paths is reduced to its first entry: quotes
						// are removed, escaped slashes restored and brackets stripped. For example
						// ["a\/b.jpg","c.jpg"] becomes a/b.jpg.
						if (mediaData.startsWith("[")) {
							mediaData = mediaData.replaceAll("\"", "").replace("\\/", "/")
									.replace("[", "").replace("]", "")
									.split(",")[0];
						}
					}

				} else if (xpp.getName().equals("contentType")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						contentType = xpp.getText();
					}

				} else if (xpp.getName().equals("messageFrom")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						messageFrom = xpp.getText();
					}

				} else if (xpp.getName().equals("isBroadcastMessage")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						isBroadcastMessage = xpp.getText();
					}

				} else if (xpp.getName().equals("isReplyAll")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						isReplyAll = xpp.getText();
						System.out
								.println("isReplyAll text **" + isReplyAll);
					}

				} else if (xpp.getName().equals("messageTo")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						messageTo = xpp.getText();
					}

				} else if (xpp.getName().equals("messageFromDisplayName")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						fromDisplayName = xpp.getText();
					}

				} else if (xpp.getName().equals("messageDateTime")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						messageDateTime = xpp.getText();
					}

				} else if (xpp.getName().equals("broadcastSenderUserID")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						senderUserId = xpp.getText();
					}

				} else if (xpp.getName().equals("broadcastSenderDisplayName")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						senderDisplayName = xpp.getText();
					}

				} else if (xpp.getName().equals("lastUpdated")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						// The lastUpdated text is read but not kept; the Broadcast built below
						// gets the local time of parsing instead.
						xpp.getText();
					}

				} else if (xpp.getName().equals("broadcastExpiry")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						expiry = xpp.getText();
					}

				} else if (xpp.getName().equals("broadcastReceivers")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						receivers = xpp.getText();
					}

				} else if (xpp.getName().equals("groupname")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						groupName = xpp.getText();
					}

				} else if (xpp.getName().equals("groupid")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						groupId = xpp.getText();

					}

				} else if (xpp.getName().equals("broadcastColors")) {
					eventType = xpp.next();
					if (eventType == XmlPullParser.TEXT) {
						color = xpp.getText();

					}

				}
				break;
			}
			eventType = xpp.next();
		}

		// A caller-supplied plain message takes precedence over whatever was decrypted or decoded
		// from the XML.
		if (!planeMSG.equalsIgnoreCase("")) {
			messageText = planeMSG;
		}

		System.out.println("message in parsing *** " + messageText);

		BroadcastMessage broadcastMessage = new BroadcastMessage(id,
				contentType, isBroadcastMessage, isReplyAll, mediaData,
				messageDateTime, messageFrom, messageID, messageTo,
				fromDisplayName, messageText);

		// The resulting Broadcast always carries exactly one message, the one parsed from this
		// element.
		ArrayList<BroadcastMessage> broadCastMsgList = new ArrayList<BroadcastMessage>();
		broadCastMsgList.add(broadcastMessage);

		String lastMessageUpdated = "";

		// The summary line shows "Photo", "Audio" or "Video" for content types 1, 2 and 3, and the
		// text itself for type 0 or an empty type. Any other value leaves it empty.
		if (contentType.equalsIgnoreCase(String.valueOf(1))) {
			lastMessageUpdated = "Photo";
		} else if (contentType.equalsIgnoreCase(String.valueOf(2))) {
			lastMessageUpdated = "Audio";
		} else if (contentType.equalsIgnoreCase(String.valueOf(3))) {
			lastMessageUpdated = "Video";
		} else if (contentType.equalsIgnoreCase("")) {
			lastMessageUpdated = messageText;
		} else if (contentType.equalsIgnoreCase(String.valueOf(0))) {
			lastMessageUpdated = messageText;
		}

		// utcTimeStamp() records when this device parsed the broadcast, not the sender's
		// lastUpdated value.
		Broadcast broadcast = new Broadcast(id, broadCastMsgList, expiry,
				color, receivers, senderDisplayName, senderUserId, title,
				groupId, groupName, utcTimeStamp(), lastMessageUpdated);
		return broadcast;

	}

	/**
	 * Element names looked for in the JSON that org.json's XML.toJSONObject produces from the
	 * chat-history XML.
	 */
	private static final String ArrayOfBroadcast_ARRAY = "ArrayOfBroadcast";
	private static final String Broadcast_ARRAY = "Broadcast";

	/**
	 * Read chat history
	 * 
	 * @param chatHistory
	 * @return
	 */
	public static List<Broadcast> parseChatHistory(String chatHistory) {
		List<Broadcast> broadcastsList = new ArrayList<Broadcast>();
		broadcastsList.clear();
		JSONObject jsonObj;
		try {
			// XML.toJSONObject turns repeated sibling elements into a JSONArray and a single
			// element into a JSONObject, which is why both shapes are handled below.
			jsonObj = XML.toJSONObject(chatHistory);
			if (jsonObj != null) {

				JSONArray broadcastJsonArray = jsonObj.getJSONObject(
						ArrayOfBroadcast_ARRAY).optJSONArray(Broadcast_ARRAY);

				// A history holding exactly one Broadcast arrives as an object, not an array, so
				// it is wrapped in a one-element array to let the loop treat both cases alike.
				if (broadcastJsonArray == null) {
					JSONObject jo = jsonObj.getJSONObject(
							ArrayOfBroadcast_ARRAY).optJSONObject(
							Broadcast_ARRAY);

					broadcastJsonArray = new JSONArray();

					broadcastJsonArray.put(jo);
				}
				for (int i = 0; i < broadcastJsonArray.length(); i++) {

					// getString throws when a key is missing, which aborts the whole parse; the
					// catch below then returns the broadcasts collected so far.
					String BroadcastExpiry = broadcastJsonArray.getJSONObject(i)
							.getString("BroadcastExpiry");
					String BroadcastTitle = broadcastJsonArray.getJSONObject(i)
							.getString("BroadcastTitle");
					String BroadcastId = broadcastJsonArray.getJSONObject(i)
							.getString("BroadcastId");
					String BroadcastReceivers = broadcastJsonArray
							.getJSONObject(i).getString("BroadcastReceivers");
					String BroadcastSenderDisplayName = broadcastJsonArray
							.getJSONObject(i).getString(
									"BroadcastSenderDisplayName");
					String BroadcastSenderUserId = broadcastJsonArray
							.getJSONObject(i)
							.getString("BroadcastSenderUserId");
					String GroupId = broadcastJsonArray.getJSONObject(i)
							.getString("GroupId");
					String GroupName = broadcastJsonArray.getJSONObject(i)
							.getString("GroupName");
					String LastUpdated = broadcastJsonArray.getJSONObject(i)
							.getString("LastUpdated");
					// An empty BroadcastMessages element reads as text, not an object: no messages
					JSONObject broadcastMessages = broadcastJsonArray
							.getJSONObject(i)
							.optJSONObject("BroadcastMessages");
					// Same single-versus-many handling for the messages inside a broadcast: an
					// array is used as is, and a lone object is wrapped into a new array.
					JSONArray messageJsonArray = broadcastMessages == null ? null
							: broadcastMessages.optJSONArray("BroadcastMessage");

					if (messageJsonArray == null && broadcastMessages != null) {
						JSONObject message = broadcastJsonArray
								.getJSONObject(i)
								.getJSONObject("BroadcastMessages")
								.optJSONObject("BroadcastMessage");
						if (message != null) {
							messageJsonArray = new JSONArray();
							messageJsonArray.put(0, message);
						}

					}

					ArrayList<BroadcastMessage> messageList = new ArrayList<BroadcastMessage>();
					messageList.clear();

					if (messageJsonArray != null && messageJsonArray.length() > 0) {

						// Messages are read from last to first, so messageList holds them in the
						// reverse of their XML order.
						for (int j = messageJsonArray.length() - 1; j >= 0; j--) {
							String ContentType = messageJsonArray
									.getJSONObject(j).getString("ContentType");
							String IsBroadcastMessage = messageJsonArray
									.getJSONObject(j).getString(
											"IsBroadcastMessage");
							String IsReplyAll = messageJsonArray
									.getJSONObject(j).getString("IsReplyAll");
							String MediaData = messageJsonArray
									.getJSONObject(j).getString("MediaData");
							// Unlike parseBroadCast, this only strips quotes and brackets and does
							// not turn "\/" back into "/"; the first comma-separated entry is
							// kept.
							if (MediaData.startsWith("[")) {
								MediaData = MediaData.replaceAll("\"", "")
										.replace("[", "").replace("]", "")
										.split(",")[0];
							}
							String MessageDateTime = messageJsonArray
									.getJSONObject(j).getString(
											"MessageDateTime");
							String MessageFrom = messageJsonArray
									.getJSONObject(j).getString("MessageFrom");
							String MessageFromDisplayName = messageJsonArray
									.getJSONObject(j).getString(
											"MessageFromDisplayName");
							String MessageId = messageJsonArray.getJSONObject(j)
									.getString("MessageId");

							String MessageText = messageJsonArray.getJSONObject(
									j).getString("MessageText");

							// Empty text is left as is; anything else goes through Base64 decoding
							// and entity unescaping. The encrypted path of parseBroadCast is never
							// taken here.
							if (!MessageText.equalsIgnoreCase("")) {
								MessageText = decodeMessage(MessageText);
							}

							String MessageTo = messageJsonArray.getJSONObject(j)
									.getString("MessageTo");

							BroadcastMessage bm = new BroadcastMessage(
									BroadcastId, ContentType,
									IsBroadcastMessage, IsReplyAll, MediaData,
									MessageDateTime, MessageFrom, MessageId,
									MessageTo, MessageFromDisplayName,
									MessageText);

							messageList.add(bm);
						}
					}

					String lastUpdatedMessage = "";

					// Because the list was built in reverse, its last element is the first
					// BroadcastMessage in the XML, and that one supplies the summary. A broadcast
					// with no messages falls back to its title.
					if (messageList != null && messageList.size() > 0) {
						String messageType = messageList.get(
								messageList.size() - 1).getContentType();

						if (messageType.equalsIgnoreCase(String.valueOf(1))) {
							lastUpdatedMessage = "Photo";
						} else if (messageType.equalsIgnoreCase(String.valueOf(2))) {
							lastUpdatedMessage = "Audio";
						} else if (messageType.equalsIgnoreCase(String.valueOf(3))) {
							lastUpdatedMessage = "Video";
						} else if (messageType.equalsIgnoreCase("")) {
							lastUpdatedMessage = messageList.get(
									messageList.size() - 1).getMessageText();
						} else if (messageType.equalsIgnoreCase(String.valueOf(0))) {
							lastUpdatedMessage = messageList.get(
									messageList.size() - 1).getMessageText();
						}

					} else {
						lastUpdatedMessage = BroadcastTitle;
					}

					// The colour argument is always null for broadcasts restored from history.
					Broadcast bc = new Broadcast(BroadcastId, messageList,
							BroadcastExpiry, null, BroadcastReceivers,
							BroadcastSenderDisplayName, BroadcastSenderUserId,
							BroadcastTitle, GroupId, GroupName, LastUpdated,
							lastUpdatedMessage);

					broadcastsList.add(bc);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing ArrayOfBroadcast root, ends parsing here, and the
			// list built so far is returned.
			Log.e("JSON exception", e.getMessage());
			e.printStackTrace();
		}

		return broadcastsList;
	}

	/**
	 * Must be called with the parser on a START_TAG, otherwise IllegalStateException. It counts
	 * nesting depth until the matching END_TAG: for <a><b/></a>, depth goes 1, 2 at <b>, 1 at </b>
	 * and 0 at </a>, leaving the parser on </a>.
	 */
	public static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Log.i("skip", "");
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}

	}

	/**
	 * Decode Base64 encoded message
	 * 
	 * @param messageText
	 * @return
	 */
	public static String decodeMessage(String messageText) {
		// Reverses the sending side: Base64 and UTF-8 decoding, then entity unescaping. If an
		// exception escapes, the partly processed text is returned.
		try {

			messageText = base64Decode(messageText);
			messageText = replaceEscapseToSpecialChars(messageText);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageText;
	}

	/**
	 * Prepare string contact request for getting users and removing non app
	 * users
	 * 
	 * @param contacts
	 * @param rigistredUser
	 * @return
	 */
	public static String buildGetContactTypeRequestData(List<Contact> contacts,
			String rigistredUser) {

		// The registered user always comes first, followed by one user element per contact. Values
		// are spliced in without XML escaping.
		String requestData = "<userstovalidate><users><user><username>"
				+ rigistredUser + "</username></user>";

		for (int contact = 0; contact < contacts.size(); contact++) {
			String mobileNumber = contacts.get(contact).getContactMobileNumber();

			// Numbers shorter than 10 characters are dropped, and longer ones keep only their last
			// 10. For example, "0012345678901" becomes "2345678901".
			if (mobileNumber.length() >= 10) {
				mobileNumber = mobileNumber.substring(mobileNumber.length() - 10);
			
				requestData = requestData + "<user><username>" + mobileNumber
						+ "</username></user>";
			}

		}

		return requestData + "</users></userstovalidate>";

	}

	/**
	 * Prepare string contact request for getting users and non app user
	 * 
	 * @param contacts
	 * @param rigistredUser
	 * @return
	 */
	public static String buildUnknownContactRequestData(String[] contacts,
			String rigistredUser) {

		// Same request layout as buildGetContactTypeRequestData, but it takes raw number strings
		// instead of Contact objects.
		String requestData = "<userstovalidate><users><user><username>"
				+ rigistredUser + "</username></user>";

		for (int contact = 0; contact < contacts.length; contact++) {
			String mobileNumber = contacts[contact];
			if (mobileNumber.length() >= 10) {
				mobileNumber = mobileNumber.substring(mobileNumber.length() - 10);
				requestData = requestData + "<user><username>" + mobileNumber
						+ "</username></user>";
			}

		}

		return requestData + "</users></userstovalidate>";

	}

	/**
	 * Base 64 encoding
	 * 
	 * @param encodeMessage
	 * @return
	 */
	public static String base64Encode(String encodeMessage) {
		String encodedString = "";
		try {
			// Base64.DEFAULT wraps output lines, so callers strip "\n" before placing the result
			// in XML. If an exception occurs, the empty string is returned.
			encodedString = Base64.encodeToString(
					encodeMessage.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encodedString;
	}

	/**
	 * Base 64 decoding
	 * 
	 * @param encodedString
	 * @return
	 */

	public static String base64Decode(String encodedString) {
		String decodedString = "";
		try {

			// Base64.decode throws IllegalArgumentException on malformed input, and that is caught
			// here, leaving the result as "".
			byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
			decodedString = new String(data, "UTF-8");
			// Java escape sequences, such as a literal backslash-n, are turned into the characters
			// they stand for after the bytes are read as UTF-8.
			decodedString = StringEscapeUtils.unescapeJava(decodedString);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedString;
	}

	/**
	 * Prepare broadcast xml
	 * 
	 * @param message
	 * @param receipients
	 * @param ctx
	 * @param expiryDate
	 * @param isGroupMsg
	 * @param groupId
	 * @param groupName
	 * @return
	 */
	public static String[] prepareBroadCast(String message,
			List<Contact> receipients, Context ctx, String expiryDate,
			boolean isGroupMsg, int groupId, String groupName) {

		// The message becomes one broadcast XML string per recipient, returned in recipient order.
		// Every recipient number must have at least 10 characters, or substring throws
		// StringIndexOutOfBoundsException.
		String messageText = new String(message);

		String broadCastTitle = "";

		// Either branch leaves broadCastTitle entity-escaped, so it can sit inside the
		// broadcastTitle element.
		if (!messageText.contains("http:")) {
			messageText = replaceSpecialCharsToEscapes(messageText);

			broadCastTitle = messageText;
		} else {
			broadCastTitle = replaceSpecialCharsToEscapes(messageText);
		}

		Date date = new Date();
		String[] broadCast = new String[receipients.size()];
		int count = 0;
		String timeStamp = String.valueOf(date.getTime());
		String messageFrom = Utils.getStringPref(ctx, "userName");
		// The broadcast id is the sender's userName preference plus the current epoch
		// milliseconds, shared by every recipient's copy.
		String broadCastId = messageFrom + "_" + timeStamp;

		// Reply-all is offered only when there is more than one recipient.
		String isReplyAll = receipients.size() > 1 ? "true" : "false";

		String broadcastReceivers = "";
		String colorCodes = "";

		for (int i = 0; i < receipients.size(); i++) {
			// Picks an index from 0 to 7 for getColor, one per recipient.
			int random = (int) (Math.random() * 8 + 0);
			int colorCode = getColor(random);
			String recipNum = receipients.get(i).contactMobileNumber;

			// Receivers and colours become ":"-joined lists in the same order. For recipients
			// ending in 1111111111 and 2222222222, this gives "1111111111:2222222222".
			if (i == 0) {
				colorCodes = String.valueOf(colorCode);
				broadcastReceivers = broadcastReceivers
						+ recipNum.substring(recipNum.length() - 10);
			} else {
				broadcastReceivers = broadcastReceivers + ":"
						+ recipNum.substring(recipNum.length() - 10);
				colorCodes = colorCodes + ":" + String.valueOf(colorCode);
			}

		}

		String groupMessageText = "";
		// The group name is escaped, and the group id is written as the raw int.
		if (isGroupMsg)
			groupMessageText = "<groupname>" + escapeXmlText(groupName)
					+ "</groupname><groupid>" + groupId + "</groupid>";

		for (Contact contact : receipients) {

			String s_messageText = "";

			String receipNum = contact.contactMobileNumber;
			receipNum = receipNum.substring(receipNum.length() - 10);

			// encrypt logic starts
			String isEncrypted = "false";
			// A recipient with a stored RSA key gets the original message encrypted for them.
			// Everyone else gets the escaped text Base64-encoded.
			PublicKey publicKey = getPublicKey(receipNum);

			System.out.println("receipNum ****** " + receipNum);

			if (publicKey != null) {
				try {
					s_messageText = Encryption.getInstance().getEncryptedResponse(message, publicKey);
					isEncrypted = "true";
				} catch (Exception e) {
					e.printStackTrace();
					// not encryptable (longer than the key takes): sent as to a contact without a key
					s_messageText = base64Encode(replaceSpecialCharsToEscapes(message)).replaceAll("\n", "");
				}

			} else {
				// Escape first, then encode, which is the reverse of decodeMessage on the
				// receiving side.
				s_messageText = base64Encode(replaceSpecialCharsToEscapes(message));

				// remove new line characters

				s_messageText = s_messageText.replaceAll("\n", "");
			}

			// Each recipient's message id joins their 10-digit number, "_MSG_" and the shared
			// timestamp, so ids stay distinct within one broadcast.
			String broadCastMessageId = receipNum
					.substring(receipNum.length() - 10) + "_MSG_" + timeStamp;
			String messageTo = receipNum.substring(receipNum.length() - 10);
			String timeStampMessage = Utils.utcTimeStamp();
			// isEncrypted is written before messageText because parseBroadCast reads the flag in
			// document order before it decides how to decode the text.
			String broadcast = "<broadcast><broadcastID>" + broadCastId
					+ "</broadcastID><broadcastTitle>" + broadCastTitle
					+ "</broadcastTitle><broadcastMessage><messageId>"
					+ broadCastMessageId + "</messageId><isEncrypted>"
					+ isEncrypted + "</isEncrypted><messageText>"
					+ s_messageText
					+ "</messageText><mediaData></mediaData><contentType>"
					+ "0" + "</contentType><messageFrom>"
					+ messageFrom
					+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>"
					+ isReplyAll + "</isReplyAll><messageTo>" + messageTo
					+ "</messageTo><messageFromDisplayName>" + messageFrom
					+ "</messageFromDisplayName><messageDateTime>"
					+ timeStampMessage + "</messageDateTime></broadcastMessage>"
					+ "<broadcastSenderUserID>" + messageFrom
					+ "</broadcastSenderUserID><broadcastSenderDisplayName>"
					+ messageTo + "</broadcastSenderDisplayName>"
					+ "<lastUpdated>" + timeStampMessage + "</lastUpdated>"
					+ "<broadcastExpiry>" + expiryDate + "</broadcastExpiry>"
					+ "<broadcastReceivers>" + broadcastReceivers
					+ "</broadcastReceivers>" + groupMessageText
					+ "<broadcastColors>" + colorCodes
					+ "</broadcastColors></broadcast>";
			System.out.println("broadcast " + broadcast);
			broadCast[count] = broadcast;
			count++;
		}

		return broadCast;
	}

	/**
	 * get public key
	 * 
	 * @param receipNum
	 * @return
	 */
	private static PublicKey getPublicKey(String receipNum) {
		// get public key for encryption
		DatabaseContactManager contactManager = getContactManager(LeoForceApplication
				.getContext());

		// Returns null when the number has no stored contact or when the stored bytes fail to form
		// a key.
		PublicKey publicKey = null;
		// Only the first contact matching the number is used.
		List<Contact> contacts = contactManager.getContactByNumber(receipNum);
		if (contacts != null && contacts.size() > 0) {

			Contact cont = contacts.get(0);
			try {
				// The stored bytes are read as an X.509 SubjectPublicKeyInfo encoding of an RSA
				// key.
				publicKey = KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(cont.getPublicKey()));

				System.out.println("publicKey from bytearray from db*** "
						+ publicKey);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return publicKey;
	}

	/**
	 * Get random color
	 * 
	 * @param randomNum
	 * @return
	 */
	public static int getColor(int randomNum) {
		// Indexes Constants.ColorsArray directly. prepareBroadCast passes 0 to 7, so the array
		// needs at least eight entries, or ArrayIndexOutOfBoundsException is thrown.
		return Constants.ColorsArray[randomNum];
	}

	/**
	 * Prepare send broadcast
	 * 
	 * @param message
	 * @param broadcastMessage
	 * @param msgFrom
	 * @param msgTo
	 * @param isReplyAll
	 * @return
	 */
	public static String prepareSendBroadcast(String message,
			Broadcast broadcastMessage, String msgFrom, String msgTo,
			String isReplyAll) {
		// Builds a one-recipient reply inside an existing broadcast. It keeps that broadcast's id,
		// sender, expiry and title, and lists only msgTo as receiver with empty colours.
		String isEncrypted = "false";

		Date date = new Date();
		String timeStamp = String.valueOf(date.getTime());

		String broadCastId = broadcastMessage.getId();

		// The message id uses the recipient and current milliseconds, following the same scheme as
		// prepareBroadCast.
		String broadCastMessageId = msgTo + "_MSG_" + timeStamp;

		String timeStampMessage = Utils.utcTimeStamp();
		String broadCastTitle = broadcastMessage.getTitle();
		broadCastTitle = replaceSpecialCharsToEscapes(broadCastTitle);

		// Encrypts or encodes the message by the same rule as prepareBroadCast, depending on
		// whether msgTo has a stored key.
		PublicKey publicKey = getPublicKey(msgTo);

		if (publicKey != null) {
			try {
				message = Encryption.getInstance().getEncryptedResponse(message, publicKey);
				isEncrypted = "true";
			} catch (Exception e) {
				e.printStackTrace();
				// not encryptable (longer than the key takes): sent as to a contact without a key
				message = base64Encode(replaceSpecialCharsToEscapes(message)).replaceAll("\n", "");
			}

		} else {
			message = replaceSpecialCharsToEscapes(message);
			message = base64Encode(message);
			// remove new line characters

			message = message.replaceAll("\n", "");
		}

		// isEncrypted again comes before messageText so that parseBroadCast sees the flag first.
		String broadcast = "<broadcast><broadcastID>" + broadCastId
				+ "</broadcastID><broadcastTitle>" + broadCastTitle
				+ "</broadcastTitle><broadcastMessage><messageId>"
				+ broadCastMessageId + "</messageId><isEncrypted>" + isEncrypted
				+ "</isEncrypted><messageText>" + message
				+ "</messageText><mediaData></mediaData><contentType>"
				+ "0" + "</contentType><messageFrom>"
				+ msgFrom
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>"
				+ isReplyAll + "</isReplyAll><messageTo>" + msgTo
				+ "</messageTo><messageFromDisplayName>" + msgFrom
				+ "</messageFromDisplayName><messageDateTime>"
				+ timeStampMessage + "</messageDateTime></broadcastMessage>"
				+ "<broadcastSenderUserID>"
				+ broadcastMessage.getSenderUserId()
				+ "</broadcastSenderUserID><broadcastSenderDisplayName>"
				+ msgTo + "</broadcastSenderDisplayName>" + "<lastUpdated>"
				+ timeStampMessage + "</lastUpdated>" + "<broadcastExpiry>"
				+ broadcastMessage.getExpiry() + "</broadcastExpiry>"
				+ "<broadcastReceivers>" + msgTo + "</broadcastReceivers>"
				+ "<broadcastColors></broadcastColors></broadcast>";

		return broadcast;
	}

	/**
	 * Prepare send file broadcast
	 * 
	 * @param message
	 * @param broadcastMessage
	 * @param msgFrom
	 * @param msgTo
	 * @param isReplyAll
	 * @param messageType
	 * @param mediaData
	 * @return
	 */
	public static String prepareFileSendBroadcast(String message,
			Broadcast broadcastMessage, String msgFrom, String msgTo,
			String isReplyAll, int messageType, String mediaData) {

		// Used for media messages: message and mediaData are inserted exactly as given, with no
		// escaping, encoding or encryption, and messageType becomes contentType.
		Date date = new Date();
		String timeStamp = String.valueOf(date.getTime());
		String broadCastId = broadcastMessage.getId();

		String broadCastMessageId = msgTo + "_MSG_" + timeStamp;

		String timeStampMessage = Utils.utcTimeStamp();
		String broadCastTitle = broadcastMessage.getTitle();
		broadCastTitle = replaceSpecialCharsToEscapes(broadCastTitle);

		// No isEncrypted element is written, so parseBroadCast treats the flag as "" and runs
		// messageText through decodeMessage.
		String broadcast = "<broadcast><broadcastID>" + broadCastId
				+ "</broadcastID><broadcastTitle>" + broadCastTitle
				+ "</broadcastTitle><broadcastMessage><messageId>"
				+ broadCastMessageId + "</messageId><messageText>" + message
				+ "</messageText><mediaData>" + mediaData
				+ "</mediaData><contentType>" + messageType
				+ "</contentType><messageFrom>" + msgFrom
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>"
				+ isReplyAll + "</isReplyAll><messageTo>" + msgTo
				+ "</messageTo><messageFromDisplayName>" + msgFrom
				+ "</messageFromDisplayName><messageDateTime>"
				+ timeStampMessage + "</messageDateTime></broadcastMessage>"
				+ "<broadcastSenderUserID>"
				+ broadcastMessage.getSenderUserId()
				+ "</broadcastSenderUserID><broadcastSenderDisplayName>"
				+ msgTo + "</broadcastSenderDisplayName>" + "<lastUpdated>"
				+ timeStampMessage + "</lastUpdated>" + "<broadcastExpiry>"
				+ broadcastMessage.getExpiry() + "</broadcastExpiry>"
				+ "<broadcastReceivers>" + msgTo + "</broadcastReceivers>"
				+ "<broadcastColors></broadcastColors></broadcast>";

		return broadcast;
	}

	/**
	 * Prepare file send broadcast for temporary saved broadcast
	 * 
	 * @param message
	 * @param broadcastMessage
	 * @param msgFrom
	 * @param msgTo
	 * @param isReplyAll
	 * @param messageType
	 * @param mediaData
	 * @param broadCastMessageId
	 * 
	 * @return
	 */
	public static String prepareFileSendBroadcastForTemp(String message,
			Broadcast broadcastMessage, String msgFrom, String msgTo,
			String isReplyAll, int messageType, String mediaData,
			String broadCastMessageId) {

		System.out.println("group BroadCast " + broadcastMessage.getGroupId());

		// Group tags are added only when the stored broadcast has a non-empty group id.
		String groupMesText = "";
		if (broadcastMessage.getGroupId() != null
				&& !broadcastMessage.getGroupId().equalsIgnoreCase("")) {

			groupMesText = "<groupname>"
					+ escapeXmlText(broadcastMessage.getGroupName())
					+ "</groupname><groupid>"
					+ escapeXmlText(broadcastMessage.getGroupId())
					+ "</groupid>";
		}

		// Unlike prepareFileSendBroadcast, the message id comes from the caller, so a temporarily
		// saved message keeps its id when re-sent, and receivers come from the stored broadcast.
		String broadCastId = broadcastMessage.getId();

		String timeStampMessage = Utils.utcTimeStamp();
		String broadCastTitle = broadcastMessage.getTitle();
		broadCastTitle = replaceSpecialCharsToEscapes(broadCastTitle);

		String broadcast = "<broadcast><broadcastID>" + broadCastId
				+ "</broadcastID><broadcastTitle>" + broadCastTitle
				+ "</broadcastTitle><broadcastMessage><messageId>"
				+ broadCastMessageId + "</messageId><messageText>" + message
				+ "</messageText><mediaData>" + mediaData
				+ "</mediaData><contentType>" + messageType
				+ "</contentType><messageFrom>" + msgFrom
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>"
				+ isReplyAll + "</isReplyAll><messageTo>" + msgTo
				+ "</messageTo><messageFromDisplayName>" + msgFrom
				+ "</messageFromDisplayName><messageDateTime>"
				+ timeStampMessage + "</messageDateTime></broadcastMessage>"
				+ "<broadcastSenderUserID>"
				+ broadcastMessage.getSenderUserId()
				+ "</broadcastSenderUserID><broadcastSenderDisplayName>"
				+ msgTo + "</broadcastSenderDisplayName>" + "<lastUpdated>"
				+ timeStampMessage + "</lastUpdated>" + "<broadcastExpiry>"
				+ broadcastMessage.getExpiry() + "</broadcastExpiry>"
				+ "<broadcastReceivers>" + broadcastMessage.getReceivers()
				+ "</broadcastReceivers>" + groupMesText + "<broadcastColors>"
				+ "</broadcastColors></broadcast>";

		return broadcast;
	}

	/**
	 * Preparing broadcast from broadcastmessage and broadcast
	 * 
	 * @param message
	 * @param mediaData
	 * @param isReplyAll
	 * @param broadcast
	 * @return
	 */
	public static String prepareBroadcastFromExistBroadcast(BroadcastMessage message,
			String mediaData, String isReplyAll, Broadcast broadcast) {
		// Rebuilds the XML from stored objects: non-empty text is escaped and Base64-encoded,
		// while empty text stays empty.
		String messageTxt = message.getMessageText();
		if (!messageTxt.equalsIgnoreCase("")) {
			messageTxt = replaceSpecialCharsToEscapes(messageTxt);

			try {
				messageTxt = base64Encode(messageTxt);
				// remove new line characters

				messageTxt = messageTxt.replaceAll("\n", "");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	
		
		
		String groupMessageText = "";
		if (broadcast.getGroupId() != null && !broadcast.getGroupId().equalsIgnoreCase("")) {

			groupMessageText = "<groupname>"
					+ escapeXmlText(broadcast.getGroupName())
					+ "</groupname><groupid>"
					+ escapeXmlText(broadcast.getGroupId())
					+ "</groupid>";
		}
		
		String broadCastTitle =broadcast.getTitle();
		broadCastTitle = replaceSpecialCharsToEscapes(broadCastTitle);

		// Dates come from the stored message rather than the current time, so a re-sent message
		// keeps its original messageDateTime and lastUpdated.
		String broadcastMsg = "<broadcast><broadcastID>" + broadcast.getId()
				+ "</broadcastID><broadcastTitle>"+broadCastTitle+"</broadcastTitle><broadcastMessage><messageId>"
				+ message.getMessageID() + "</messageId><messageText>"
				+ messageTxt + "</messageText><mediaData>" + mediaData
				+ "</mediaData><contentType>" + message.getContentType()
				+ "</contentType><messageFrom>" + message.getMessageFrom()
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>"
				+ isReplyAll + "</isReplyAll><messageTo>" + message.getMessageTo()
				+ "</messageTo><messageFromDisplayName>" + message.getMessageFrom()
				+ "</messageFromDisplayName><messageDateTime>"
				+ message.getMessageDateTime()
				+ "</messageDateTime></broadcastMessage>"
				+ "<broadcastSenderUserID>" + broadcast.getSenderUserId()
				+ "</broadcastSenderUserID><broadcastSenderDisplayName>"
				+ message.getMessageTo() + "</broadcastSenderDisplayName>"
				+ "<lastUpdated>" + message.getMessageDateTime()
				+ "</lastUpdated>" + "<broadcastExpiry>"
				+ broadcast.getExpiry() + "</broadcastExpiry>"
				+ "<broadcastReceivers>" + broadcast.getReceivers()
				+ "</broadcastReceivers>" + groupMessageText + "<broadcastColors>"
				+ "</broadcastColors></broadcast>";
		
		return broadcastMsg;		
	}

	/**
	 * Prepare system date and time
	 * 
	 * @param date
	 * @return
	 */
	public static String getCurrentTime(Date date) {
		// Formats in the device's default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String currentTime = sdf.format(date);
		return currentTime;
	}

	/**
	 * Prepare utc timestamp
	 * 
	 * @return
	 */
	public static String utcTimeStamp() {

		Calendar c = Calendar.getInstance();
		// Despite the name, this uses the default time zone and appends its numeric offset, for
		// example "+0000" or "+0530", so the text still fixes an exact instant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
		String utcTimeStamp = sdf.format(c.getTime());
		return utcTimeStamp;
	}

	/**
	 * Prepare expiry date and time
	 * 
	 * @param ctx
	 * @return
	 */
	public static String utcTimeStampByExpiry(Context ctx) {
		// The preference is a number of minutes added to now. It must hold an integer: an absent
		// key reads as "" and parseInt then throws NumberFormatException. For example, "30" gives
		// a time 30 minutes ahead.
		String expiryTime = getStringPref(ctx, "defaultExpiryTime");

		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, Integer.parseInt(expiryTime));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
		String utcTimeStamp = sdf.format(c.getTime());
		return utcTimeStamp;
	}

	/**
	 * Prepare date and time by given date
	 * 
	 * @param oldFormat
	 * @return
	 */
	public static String getTimeInDDMMYY(String oldFormat) {
		String newStringDate = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss Z");
			// Text that does not match the offset pattern is swallowed, and the result is "".
			Date date = sdf.parse(oldFormat);
			SimpleDateFormat newFormat = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss");
			newStringDate = newFormat.format(date);
		} catch (Exception e) {

		}

		return newStringDate;
	}

	/**
	 * Returns the sign of comparing two timestamps: negative, zero or positive as d1 is before,
	 * equal to or after d2.
	 */
	public static int compareTo(String d1, String d2) {

		// DateFormat.parse(String) stops once the pattern is satisfied, so a trailing " +0530"
		// from utcTimeStamp is ignored. Values are then compared as local wall-clock times, and
		// their offsets play no part.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Date date1 = null, date2 = null;
		try {

			date1 = sdf1.parse(d1);
			date2 = sdf1.parse(d2);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return date1.compareTo(date2);
	}

	/**
	 * Get string from preferences
	 * 
	 * @param ctx
	 * @param key
	 * @return
	 */
	public static String getStringPref(Context ctx, String key) {

		// Every preference helper uses the same private "Preference" file; a missing string reads
		// as "".
		SharedPreferences preferences = ctx.getSharedPreferences(
				"Preference", Context.MODE_PRIVATE);

		String value = preferences.getString(key, "");

		return value;
	}

	/**
	 * Save string in preferences
	 * 
	 * @param ctx
	 * @param key
	 * @param value
	 */
	public static void saveStringPref(Context ctx, String key, String value) {

		SharedPreferences preferences = ctx.getSharedPreferences(
				"Preference", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, and its success flag is ignored.
		editor.commit();

	}

	/**
	 * get int from preferences
	 * 
	 * @param ctx
	 * @param key
	 * @return
	 */
	public static int getIntPref(Context ctx, String key) {

		SharedPreferences preferences = ctx.getSharedPreferences(
				"Preference", Context.MODE_PRIVATE);

		// A missing int reads as 0, which cannot be told apart from a stored 0.
		int value = preferences.getInt(key, 0);

		return value;
	}

	/**
	 * save int to preferences
	 * 
	 * @param ctx
	 * @param key
	 * @param value
	 */
	public static void saveIntPref(Context ctx, String key, int value) {

		SharedPreferences preferences = ctx.getSharedPreferences(
				"Preference", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// Synchronous write, as in saveStringPref.
		editor.commit();

	}

	public static boolean isConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// False when there is no active network as well as when it exists but is not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Hide soft keyboard
	 * 
	 * @param ctx
	 * @param view
	 */
	public static void hideSoftKeyBoard(Context ctx, EditText view) {

		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard attached to the view's window; the view must be attached for its
		// window token to be useful.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	/**
	 * Pairs a display name with its dialling code; instances sort by name using case-sensitive
	 * String ordering.
	 */
	public static class CountryCodes implements Comparable<CountryCodes> {

		private String countryName;
		private String countryCode;

		public CountryCodes(String countryName, String countryCode) {
			super();
			this.countryName = countryName;
			this.countryCode = countryCode;
		}

		public String getCountryName() {
			return countryName;
		}

		public String getCountryCode() {
			return countryCode;
		}

		@Override
		public int compareTo(CountryCodes other) {
			return this.countryName.compareTo(other.countryName);
		}
	}

	/**
	 * Builds the list from every available Locale, named in the default locale. Countries without
	 * a country code, or without an entry in Constants.country2phone, are skipped.
	 */
	public static ArrayList<CountryCodes> getCountries() {
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<CountryCodes> countries = new ArrayList<CountryCodes>();
		for (Locale locale : locales) {
			String country = locale.getDisplayCountry();
			String countryCode = locale.getCountry();
			// countryHasCode removes duplicates by display name, since several locales share one
			// country; each check scans the list built so far.
			if (country.trim().length() > 0 && countryCode.trim().length() > 0
					&& !countryHasCode(country, countries)) {
				if (Constants.country2phone.get(countryCode) != null) {
					countries.add(new CountryCodes(country, Constants.country2phone
							.get(countryCode)));
				}
			}
		}
		CountryCodes[] array = new CountryCodes[countries.size()];
		// The array is sized to fit, so toArray fills and returns that same array, and sorting it
		// sorts the array that then refills the list.
		Arrays.sort(countries.toArray(array));
		countries.clear();
		for (CountryCodes x : array)
			countries.add(x);
		return countries;
	}

	public static boolean countryHasCode(String countryName,
			ArrayList<CountryCodes> countries) {
		boolean hasCode = false;
		// Compares names case-insensitively and always scans the whole list without stopping at
		// the first match.
		for (CountryCodes countryCode : countries) {
			if (countryCode.getCountryName().equalsIgnoreCase(countryName)) {
				hasCode = true;
			}
		}
		System.out.println(hasCode);
		return hasCode;
	}

	/**
	 * Bitmap extract from textview
	 * 
	 * @param view
	 * @return
	 */
	public static Object extractBitmapFromTextView(View view) {

		// An UNSPECIFIED spec lets the view take its natural size, and layout then gives it width
		// and height even when it is not attached to a window.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(c);

		// The drawing cache is copied into a mutable ARGB_8888 bitmap before the cache is
		// destroyed, so the returned image no longer depends on the cache.
		view.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = view.getDrawingCache();
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		view.destroyDrawingCache();

		// The result is a BitmapDrawable returned as Object, so callers must cast it.
		Drawable imgDrawable = new BitmapDrawable(viewBmp);
		return imgDrawable;

	}

	/**
	 * get Phone contacts
	 * 
	 * @param context
	 * @param registeredNumber
	 * @return
	 */
	public static ArrayList<Contact> getContacts(Context context,
			String registeredNumber) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		// Keys are the last 10 digits of each number already added; a second phone row with the
		// same digits is skipped.
		HashMap<String, String> isKeyMap = new HashMap<String, String>();
		try {
			// Reads every phone row with id, display name and number, ordered by row id.
			cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone._ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					null,
					null,
					ContactsContract.CommonDataKinds.Phone._ID
							+ " ASC");

			while (cursor.moveToNext()) {
				String name = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
				String num = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Only spaces are removed; other separators such as dashes remain part of the
				// number.
				num = num.replaceAll(" ", "");

				if (num.length() >= 10) {

					String numWithOutCode = num.substring(num.length() - 10);
					if (!isKeyMap.containsKey(numWithOutCode)) {
						// Rows whose last 10 digits contain registeredNumber are left out, and the
						// stored Contact keeps the full number, country code included.
						if (!numWithOutCode.contains(registeredNumber)) {
							Contact contactToAdd = new Contact(name, num, "",
									null);

							contacts.add(contactToAdd);
							isKeyMap.put(numWithOutCode, "");
						}

					}
				}
			}

			// The final list is ordered by name, ignoring case. An exception at any point returns
			// whatever was collected before it.
			Collections.sort(contacts, new Comparator<Contact>() {
				public int compare(Contact object1, Contact object2) {
					return object1.contactName
							.compareToIgnoreCase(object2.contactName);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contacts;
	}

	/**
	 * Calculating Insampling of Image
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Returns the largest power of two that keeps both halved dimensions above the request.
		// For a 4000x3000 image and a 1000x750 request, the halves are 2000x1500: 2000/1 > 1000
		// and 1500/1 > 750 give 2, and then 1500/2 = 750 fails, so the result is 2.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Both dimensions must stay above the request for another doubling, so the decoded
			// image is never smaller than requested on either side.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Saving file to client phone
	 * 
	 * @param path
	 * @param bitmap
	 * @param fileName
	 * @param ctx
	 */
	public static void saveBitmap(String path, Bitmap bitmap, String fileName,
			Context ctx) {
		// Missing parent directories are created before the file is written.
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		File fileInbox = new File(dir.getAbsolutePath() + "/" + fileName);
		// An existing file with the same name is kept and is not overwritten.
		if (!fileInbox.exists()) {
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(dir.getAbsolutePath() + "/"
						+ fileName);
				// Writes JPEG at quality 70 to the open stream.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The media-scan broadcast runs in finally, so it is sent even if compression
				// failed. The stream is closed after the broadcast.
				try {
					// From KitKat on, only the single file is scanned; older versions get
					// ACTION_MEDIA_MOUNTED for the whole external storage root.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(fileInbox);
						mediaScanIntent.setData(contentUri);
						ctx.sendBroadcast(mediaScanIntent);
					} else {
						ctx.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
										+ Environment
												.getExternalStorageDirectory())));
					}
					if (fOut != null) {
						fOut.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Create thumnail by image
	 * 
	 * @param imagePath
	 * @return
	 */
	public static Bitmap createThumNail(String imagePath) {
		// Crops and scales the decoded image to a fixed 40 by 60 pixel thumbnail.
		Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(
				BitmapFactory.decodeFile(imagePath), 40, 60);

		return ThumbImage;
	}

	/**
	 * Get the contact id using the phone number.
	 * 
	 * @param context
	 * @param phoneNumber
	 * @return contact id
	 */
	public static String getContactId(Context context, String phoneNumber) {

		// Returns null when the query cursor is null, "" when there is no match, and otherwise the
		// id from the last matching row.
		String contactId = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };

		Cursor cursor = contentResolver.query(uri, projection, null, null, null);

		if (cursor != null) {
			contactId = "";
			// Each row overwrites contactId, so with several matches the last one wins.
			while (cursor.moveToNext()) {
				contactId = cursor.getString(cursor
						.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
				Log.d("contact id", "contactMatch id: " + contactId);
			}
			cursor.close();
		}

		return contactId;
	}

	/**
	 * Get the sampled bitmap from the path
	 * 
	 * @param path
	 * @param fileSize
	 * @return
	 */
	public static Bitmap getScaledBitmap(String path, long fileSize) {
		Bitmap bitmap;
		// fileSize selects how far the decode is reduced. At 100 or below, the image's own size is
		// passed as the request, so calculateInSampleSize returns 1 and the full image is decoded.
		if (fileSize <= 100) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// taking only dimensions
			options.inJustDecodeBounds = true;

			// With inJustDecodeBounds set, this call fills outWidth and outHeight without
			// allocating pixels.
			BitmapFactory.decodeFile(path, options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			String outMimeType = options.outMimeType;

			options.inSampleSize = Utils.calculateInSampleSize(options,
					imageWidth, imageHeight);
			options.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(path, options);

		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			String outMimeType = options.outMimeType;

			// The divisor k sets the request to width/k by height/k, and the sample size grows
			// while half the size over it stays above that. So k = 2 gives 1, k = 3 or 4 give 2, k
			// = 5 to 8 give 4, and k = 9 to 11 give 8. For example, a size of 1000 uses k = 4,
			// which decodes a 4000x3000 image at 2000x1500.
			if (fileSize >= 100 && fileSize < 500) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 2, imageHeight / 2);
			} else if (fileSize >= 500 && fileSize <= 800) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 3, imageHeight / 3);
			} else if (fileSize >= 800 && fileSize <= 1200) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 4, imageHeight / 4);
			} else if (fileSize > 1200 && fileSize <= 1600) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 5, imageHeight / 5);
			} else if (fileSize > 1600 && fileSize <= 2000) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 6, imageHeight / 6);
			} else if (fileSize > 2000 && fileSize <= 2400) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 7, imageHeight / 7);
			} else if (fileSize > 2400 && fileSize <= 3000) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 8, imageHeight / 8);
			} else if (fileSize > 3000 && fileSize <= 3500) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 9, imageHeight / 9);
			} else if (fileSize > 3500 && fileSize <= 4000) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 10, imageHeight / 10);
			} else if (fileSize > 4000 && fileSize <= 4500) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 10, imageHeight / 10);
			} else if (fileSize > 4500) {
				options.inSampleSize = Utils.calculateInSampleSize(options,
						imageWidth / 11, imageHeight / 11);
			}
			// The second decode uses the chosen inSampleSize and allocates the actual pixels.
			options.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}

	/**
	 * Get the name of the user using the phone number.
	 * 
	 * @param context
	 * @param phoneNumber
	 * @return contact name
	 */
	public static String getContactName(Context context, String phoneNumber) {

		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		// A null cursor gives null; when the cursor has no rows, the name also stays null.
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		// Only the first matching row's display name is used.
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return contactName;

	}

	/**
	 * Replace special characters by escape characters
	 * 
	 * @param message
	 * @return
	 */
	public static String replaceSpecialCharsToEscapes(String message) {
		// The ampersand is replaced first, so the ampersands introduced by later replacements are
		// not escaped again. For example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b". The
		// patterns contain no regex metacharacters, so replaceAll acts as a literal replace.
		message = message.replaceAll("&", "&amp;");
		message = message.replaceAll("<", "&lt;");
		message = message.replaceAll(">", "&gt;");
		message = message.replaceAll("'", "&apos;");
		message = message.replaceAll("\"", "&quot;");

		return message;
	}

	/**
	 * Passes null through instead of throwing; a non-null value gets the same five entity
	 * replacements.
	 */
	private static String escapeXmlText(String value) {
		return value == null ? null : replaceSpecialCharsToEscapes(value);
	}

	/**
	 * Replace escape characters by special characters
	 * 
	 * @param message
	 * @return
	 */
	public static String replaceEscapseToSpecialChars(String message) {

		// The five entities are turned back into their characters; decodeMessage and the title
		// parsing rely on this.
		message = message.replaceAll("&amp;", "&");
		message = message.replaceAll("&lt;", "<");
		message = message.replaceAll("&gt;", ">");
		message = message.replaceAll("&apos;", "'");
		message = message.replaceAll("&quot;", "\"");

		return message;

	}

	/**
	 * Create alertdialog
	 * 
	 * @param ctx
	 * @param message
	 */

	public static void createDialog(Context ctx, String message) {

		// Shows a message with a single "Ok" button that only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// Add the buttons
		builder.setMessage(message).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

					}
				});

		Dialog dialog = builder.create();
		dialog.show();

	}
	
	/**
	 * get added contacts by comparing from local db to curret contacts list
	 * 
	 * @return
	 * 
	 */
	public static List<Contact> getAddedContacts(
			List<Contact> dbContacts , List<Contact> contactList) {

		// Returns the contacts in contactList whose mobile number, compared ignoring case, appears
		// nowhere in dbContacts. The cost is the product of the two list sizes.
		List<Contact> addedContacts = new ArrayList<Contact>();

		for (int i = 0; i < contactList.size(); i++) {
			boolean isFind = false;
			String mobileNum = contactList.get(i).getContactMobileNumber();
			for (int j = 0; j < dbContacts.size(); j++) {
				if (mobileNum.equalsIgnoreCase(dbContacts.get(j)
						.getContactMobileNumber())) {
					isFind = true;
					break;
				}
			}

			if (isFind == false) {
				addedContacts.add(contactList.get(i));
			}
		}
		return addedContacts;
	}

	/**
	 * get deleted contacts by comparing from local db to curret contacts list
	 * 
	 * @return
	 * 
	 */
	public static List<Contact> getDeletedContacts(
			List<Contact> dbContacts , List<Contact> contactList) {

		// The mirror of getAddedContacts: database contacts whose number is absent from the
		// current list.
		List<Contact> deletedContacts = new ArrayList<Contact>();

		for (int i = 0; i < dbContacts.size(); i++) {
			boolean isFind = false;
			String mobileNum = dbContacts.get(i).getContactMobileNumber();
			for (int j = 0; j < contactList.size(); j++) {
				if (mobileNum.equalsIgnoreCase(contactList.get(j)
						.getContactMobileNumber())) {
					isFind = true;
					break;
				}
			}

			if (isFind == false) {
				deletedContacts.add(dbContacts.get(i));
			}
		}
		return deletedContacts;
	}

	/**
	 * Remove the deleted contacts from db
	 * 
	 * @param deletedContacts
	 * @param dbContactManager
	 */
	public static void removeDeletedContactsFromDB(DatabaseContactManager dbContactManager ,List<Contact> dbContacts,
			List<Contact> deletedContacts) {
		// For each deleted number, only the first database row with that number is deleted; later
		// duplicates stay.
		for (int i = 0; i < deletedContacts.size(); i++) {
			String mobileNum = deletedContacts.get(i).getContactMobileNumber();
			for (int j = 0; j < dbContacts.size(); j++) {
				if (mobileNum.equalsIgnoreCase(dbContacts.get(j)
						.getContactMobileNumber())) {
					dbContactManager.deleteContact(dbContacts.get(j));
					break;
				}
			}

		}
	}
	
	/**
	 * Save broadcast messages as pending status
	 * 
	 * 
	 * @param message
	 * @param recepients
	 * @param broadcast
	 * @param ctx
	 */
	public static void saveBroadcastAsPending(String message,
			List<String> recepients, Broadcast broadcast, Context ctx) {

		Date date = new Date();
		String timeStamp = String.valueOf(date.getTime());
		String timeStampMessage = Utils.utcTimeStamp();
		String loggedInUserName = Utils.getStringPref(ctx, "userName");

		// Reply-all is on only when the logged-in user is the broadcast's original sender.
		String isReplyAll = loggedInUserName
				.equalsIgnoreCase(broadcast.getSenderUserId()) ? "true"
				: "false";

		for (int i = 0; i < recepients.size(); i++) {

			// All ids share one timestamp and differ only by recipient, following the scheme used
			// by the prepare methods.
			String broadCastMessageId = recepients.get(i) + "_MSG_" + timeStamp;

			// The text is stored as given, without escaping or encoding, with content type "0" and
			// an empty media field.
			BroadcastMessage msg = new BroadcastMessage(broadcast.getId(),
					"0", "true",
					isReplyAll, "", timeStampMessage, loggedInUserName,
					broadCastMessageId, recepients.get(i), loggedInUserName,
					message);

			// Each copy is saved as MSG_FAILED, which marks it for a later resend.
			msg.setSentStatus("MSG_FAILED");

			DatabaseBrodcatMessageManager databaseBrodcatMessageManager = getBroadcastMessageManager(ctx);
			if (databaseBrodcatMessageManager != null) {
				int isAdded = databaseBrodcatMessageManager.addMessage(msg);
				System.out.println(" isAdded 88" + isAdded);

			}
		}
		// Observers are told once, after every recipient's copy has been written.
		LeoForceApplication.getAppContxt().notifyObservers(
				"UPDATE_CHAT_INFO");

	}

	/**
	 * Send Pending Broadcasts of media messages
	 * 
	 * @param responseString
	 * @param ctx
	 * @param broadcastIds
	 * @param messageType
	 */
	public static void sendPendingFileBroadcasts(String responseString,
			Context ctx, String broadcastIds, int messageType) {

		try {

			System.out.println("responseString ******" + responseString);
			// The upload response must contain FileUploadResponse, then Files, then a string
			// element; that string becomes the mediaData for every resent message.
			JSONObject responseObject = XML.toJSONObject(responseString)
					.getJSONObject("FileUploadResponse");

			String mediaData = responseObject.getJSONObject("Files").getString(
					"string");

			DatabaseBrodcatMessageManager databaseBrodcatMessageManager = getBroadcastMessageManager(ctx);

			DatabaseBroadcastManager databaseBrodcatManager = getBroadcastManager(ctx);

			// broadcastIds is a comma-separated list of message ids, and each must match at least
			// one stored message, or get(0) throws. In that case nothing is sent and observers are
			// not notified.
			String[] messageIds = broadcastIds.split(",");

			System.out.println("broadcastIds **" + broadcastIds
					+ " messageIds lenght " + messageIds);

			List<BroadcastMessage> tempBroadcastMsg = new ArrayList<BroadcastMessage>();
			Broadcast broadcast = null;

			for (int i = 0; i < messageIds.length; i++) {
				System.out.println("in for loop ******");
				List<BroadcastMessage> messageList = databaseBrodcatMessageManager
						.getBroadcastMessagesByMessageId(messageIds[i]);
				System.out.println("in messageList loop ******"
						+ messageList.size());
				BroadcastMessage message = messageList.get(0);
				System.out.println("message ******" + message.getMessageTo());
				tempBroadcastMsg.add(message);

				// The broadcast is looked up once, from the first message, and reused for all the
				// others.
				if (broadcast == null) {
					broadcast = databaseBrodcatManager.getBroadcastById(
							message.getId()).get(0);
				}
			}

			System.out
					.println("tempBroadcastMsg **** " + tempBroadcastMsg.size());

			// Hands every collected message to the application to be sent with an empty text, the
			// given content type and the uploaded mediaData.
			LeoForceApplication.getAppContxt().sendBackgroundBroadcasts("",
					tempBroadcastMsg, broadcast, ctx, messageType, mediaData);

			LeoForceApplication.getAppContxt().notifyObservers(
					"UPDATE_CHAT_INFO");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param URL
	 *            URL of the file to be downloaded
	 * @param pathtoStore
	 *            Path to store the downloaded file
	 */
	public static void downloadFile(String URL, String pathtoStore,
			String fileName, int fileType) {

		try {
			
			System.out.println("url***" + URL);

			// Streams the URL into pathtoStore/fileName. An existing file of that name is
			// overwritten, and every failure is printed and never rethrown. fileType is not read.
			URL url = new URL(URL);
			URLConnection conn = url.openConnection();
			// HttpsURLConnection extends HttpURLConnection, so HTTPS URLs are accepted as well;
			// any other scheme reaches the IOException below.
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = null;
				int response = 0;
				try {
					httpConn = (HttpURLConnection) conn;
					httpConn.setAllowUserInteraction(false);
					// Redirects are followed, so a 3xx that leads to a 200 still downloads.
					httpConn.setInstanceFollowRedirects(true);
					httpConn.setRequestMethod("GET");
					httpConn.connect();
					response = httpConn.getResponseCode();
					System.out.println("response***" + response);
				} catch (Exception e2) {
					new IOException("Error connecting").printStackTrace();
					return;
				}
				// Only a 200 response writes a file; every other code returns without creating
				// one.
				if (response == HttpURLConnection.HTTP_OK) {

					// opens input stream from the HTTP connection
					InputStream in = null;
					try {

						in = httpConn.getInputStream();

					} catch (Exception e2) {
						new IOException("Error connecting").printStackTrace();
						return;
					}

					OutputStream outputStream = null;
					try {

						// Missing directories in pathtoStore are created before the file is
						// opened.
						File dirTemp = new File(pathtoStore);
						if (!dirTemp.exists())
							dirTemp.mkdirs();

						outputStream = new FileOutputStream(new File(pathtoStore + "/"
								+ fileName));

						// Copies in 1 KB chunks until read returns -1 at end of stream.
						byte[] buffer = new byte[1024];
						int len1 = 0;
						while ((len1 = in.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len1);

						}

						System.out.println("Done!");
					} catch (IOException e2) {
						e2.printStackTrace();
						return;
					} finally {
						// Both streams are closed independently, so a failure closing one still
						// lets the other close.
						try {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (outputStream != null) {
								try {
									outputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}

						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			} else {
				// Thrown inside the outer try, so it is caught and only printed.
				throw new IOException("Not an HTTP connection");
			}
		} catch (Exception e11) {
			e11.printStackTrace();
		}
	}

	/**
	 * Convert instance to byte array
	 * 
	 * @param obj
	 * @return
	 */
	public static byte[] toByteArray(Object obj) {
		// Serialises the object with Java serialization. The result is null if writing fails, for
		// example with NotSerializableException, which is an IOException.
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			// Flushing and closing the object stream before toByteArray makes sure its buffered
			// header and data have reached the byte stream.
			oos.flush();
			oos.close();
			bos.close();
			bytes = bos.toByteArray();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

}
