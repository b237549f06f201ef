/*
 * Keeps the app-wide XMPP chat session and routes broadcasts through it. Outgoing broadcasts are
 * built by Utils and sent as one XMPP chat per recipient; if a send fails, the payload is posted
 * to the GCM web service instead. Each sent or received broadcast goes through
 * storeBroadcastsToDb, which updates the broadcast and message tables, the unread count, the
 * DataController and the registered observers. Incoming messages are passed as a local "my-event"
 * broadcast to mMessageReceiver, which appends them to a stored notification list and redraws one
 * inbox notification. The connection and ChatManager sit in static fields shared by every call, so
 * openXMPPConnection must run before any send.
 */
package com.norrorel;

import com.norrorel.utils.Constants;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norrorel.db.DatabaseBroadcastManager;
import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.db.UtilsDatabase;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.utils.DataController;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;

/**
 * Application subclass that is also the AppObservable subject; onCreate stores this instance in
 * appContext so later static lookups return the running application.
 */
public class LeoForceApplication extends Application implements AppObservable {
	public static final String UPDATE_CHAT_INFO = "UPDATE_CHAT_INFO";
	private static DataController _dataController;

	/**
	 * Last payload handed to a chat send, shared across calls; the catch blocks of createChat and
	 * createChatToSend read it to send that payload over GCM.
	 */
	static String broadCastToSent;
	private static LeoForceApplication appContext = null;
	/**
	 * ChatManager of connecton; null means no chat listener is registered yet, which
	 * createChatListner and makeConnectionAvailable check before adding one.
	 */
	public static ChatManager chat;
	private static Context mContext;
	public  Broadcast broadcastSent;
	/**
	 * Shared XMPP connection; it is set to null on logout and when the connection closes on error,
	 * so the next openXMPPConnection builds a new one.
	 */
	public static AbstractXMPPConnection connecton;
	DatabaseBroadcastManager dbBroadcastManger;
	DatabaseBrodcatMessageManager dbBroadcastMessageManger;
	UtilsDatabase utilsDB;
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Returns the instance stored by onCreate; if onCreate has not run yet, it creates and caches
	 * a plain new instance instead.
	 */
	public static LeoForceApplication getAppContxt() {
		if (appContext == null) {
			appContext = new LeoForceApplication();
		}
		return appContext;
	}

	/**
	 * Handles the local "my-event" broadcasts posted by the chat listeners. If the stored user
	 * name, password or auth token is empty, it treats the user as logged out and tears down the
	 * connection; otherwise it records the message and refreshes the notification.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			intent.getStringExtra("broadcastId");
			String userName = Utils.getStringPref(context, "userName");
			String password = Utils.getStringPref(context, "userPassword");
			String authToken = Utils.getStringPref(context, "userAuthToken");

			if (userName.equalsIgnoreCase("") || password.equalsIgnoreCase("") || authToken.equalsIgnoreCase("")) {
				// Logged out: drop the XMPP connection and its chat listeners
				if (connecton != null) {
					connecton.disconnect();
					connecton = null;
					if (chat != null) {
						Set<ChatManagerListener> listeners = chat.getChatListeners();
						Iterator<ChatManagerListener> itr = listeners.iterator();
						while (itr.hasNext()) {
							ChatManagerListener f = itr.next();
							chat.removeChatListener(f);
						}
						chat = null;
					}
				}

			} else {

				// Pending notification texts are kept in one preference, joined by the two
				// characters "/n", and createNotification splits on the same string, so both must
				// change together; e.g. stored "A" plus message "B" gives "A/nB", shown as 2 New
				// Messages.
				String notificationMessages = Utils.getStringPref(context, "notificationMessages");
				if (!notificationMessages.equalsIgnoreCase("")) {
					notificationMessages = notificationMessages + "/n" + message;
				} else {
					notificationMessages = message;
				}

				Utils.saveStringPref(context, "notificationMessages", notificationMessages);
				createNotification(message, context);

				Log.d("receiver", "Got message: " + message);
			}
	
		}

	};

	@Override
	public void onCreate() {
		// Registering with the application context keeps mMessageReceiver active for the life of
		// the process.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));

		appContext = this;
		mContext = getApplicationContext();
		if (_dataController == null) {
			_dataController = new DataController();
		}

		 // Each database manager is fetched from UtilsDatabase; if it is absent, it is initialised
		 // with the application context and then fetched again.
		 utilsDB = UtilsDatabase.getInstance();
		 dbBroadcastManger = utilsDB.getBroadcastDb();
		if (dbBroadcastManger == null) {
			DatabaseBroadcastManager.init(getApplicationContext());
			 dbBroadcastManger =  utilsDB.getBroadcastDb();
		}
		 utilsDB = UtilsDatabase.getInstance();
		 dbBroadcastMessageManger = utilsDB.getBroadcastMessageDB();
		if (dbBroadcastMessageManger == null) {
			DatabaseBrodcatMessageManager.init(getApplicationContext());
			  dbBroadcastMessageManger = utilsDB.getBroadcastMessageDB();
		}

		System.out.println("dbBroadcastManger " + dbBroadcastManger + " dbBroadcastMessageManger " + dbBroadcastMessageManger);
		super.onCreate();

	}

	/**
	 * Returns the shared connection, creating it only when connecton is null, then connects and
	 * logs in through makeConnectionAvailable. Errors are printed and swallowed, so the result may
	 * be unconnected or unauthenticated, or null if building the configuration failed.
	 */
	public AbstractXMPPConnection openXMPPConnection(String userName, String password) throws SmackException, IOException, XMPPException {
		if (connecton == null) {
			try {
				// The JID is the user name plus "@" plus Constants.SERVER; the same value is used
				// as service name and host, on the standard XMPP client port 5222.
				XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(userName + "@" + Constants.SERVER, password).setServiceName(Constants.SERVER).setHost(Constants.SERVER)
						.setPort(5222).setResource("/Smack").build();

				connecton = new XMPPTCPConnection(config);
				System.out.println("connecton ######## " + connecton);

				makeConnectionAvailable(userName, password);

			} catch (Exception e) {
				System.out.println("Exception " + e.getMessage());
				e.printStackTrace();
			}

		} else {

			// An existing connection is reused; makeConnectionAvailable only connects or logs in
			// again if it is not already connected and authenticated.
			makeConnectionAvailable(userName, password);
			
		}
		return connecton;

	}

	/**
	 * Lazily creates the single DataController; onCreate creates it too, so both paths yield the
	 * same static instance.
	 */
	public static DataController getDataController() {
		if (_dataController == null) {
			_dataController = new DataController();
		}
		return _dataController;
	}

	/**
	 * Sends a new broadcast to each contact. Utils.prepareBroadCast returns one payload per
	 * recipient, and payload i goes to receipients.get(i), so the two lists must line up by index.
	 * The local copy is stored after a successful XMPP send, or by the GCM task if that post
	 * succeeds.
	 */
	public void createChat(String message, ArrayList<Contact> receipients, Context ctx, String expiryDate, boolean isGroupMsg, int groupId, String groupName) {
		String[] broadCasts = Utils.prepareBroadCast(message, receipients, ctx, expiryDate, isGroupMsg, groupId, groupName);
		String receipientNum = "";
		for (int i = 0; i < broadCasts.length; i++)

		{

			try {

				receipientNum = receipients.get(i).contactMobileNumber;
				// The JID uses the last 10 characters of the mobile number, e.g. "+14155550123"
				// becomes "4155550123@" plus the server; a number shorter than 10 characters
				// throws here and is handled by the catch block below.
				String jobberId = receipientNum.substring(receipientNum.length() - 10) + "@" + Constants.SERVER;
				// Makes sure the shared ChatManager exists before chat.createChat is called.
				createChatListner();
				// Saved before the send so the catch block can hand the same payload to GCM.
				broadCastToSent = broadCasts[i];
				Chat newChat = chat.createChat(jobberId, new ChatMessageListener() {
					@Override
					public void processMessage(Chat chat, Message message) {
						System.out.println("newChat created *******");
					}
				});

				newChat.sendMessage(broadCasts[i]);
				// Stored with source "local" so the user's own broadcast does not raise the unread
				// count.
				storeBroadcastsToDb(message, broadCastToSent,"local");

			} catch (Exception e) {

				System.out.println("Error Delivering block" + e.getMessage());
				e.printStackTrace();
				// Fall back to delivery through the GCM web service
				sendBroadcastUsingGCM(message, receipientNum, broadCastToSent, ctx);
			}

		}

	}

	/**
	 * Parses a payload into a Broadcast and persists it: a broadcast with the same id gets its
	 * last-message fields updated, otherwise it is inserted, and then the first message in its
	 * list is added to the message table. Returns {preview text, broadcast id} for notifications,
	 * or two nulls when the sender's chat is open or any step throws.
	 */
	public String[] storeBroadcastsToDb(String planeMsg, String broadCastToSent,String messageFrom) {

		// Both slots stay null unless a preview is produced below; callers test data[0] for null
		// to decide whether to notify.
		String[] data = new String[2];

		// Fallbacks for when the lookups in onCreate returned null.
		if (dbBroadcastManger == null) {
			dbBroadcastManger = Utils.getBroadcastManager(getContext());
		}

		if (dbBroadcastMessageManger == null) {
			dbBroadcastMessageManger = Utils.getBroadcastMessageManager(getContext());
		}
		try

		{
			Broadcast broadcast = Utils.parseBroadCast(broadCastToSent, planeMsg);
			System.out.println("broadcast expiery **" + broadcast.getExpiry());
			List<Broadcast> broadcastFromDb = dbBroadcastManger.getBroadcastById(broadcast.getId());
			if (broadcastFromDb != null && broadcastFromDb.size() > 0) {

				Broadcast dbBroadcast = broadcastFromDb.get(0);
				dbBroadcast.setLastMessageUpdated(broadcast.getLastMessageUpdated());
				dbBroadcast.setLastUpdated(broadcast.getLastUpdated());
				dbBroadcastManger.updateBroadcast(dbBroadcast);
				List<Broadcast> broadcasttoSet = new ArrayList<Broadcast>();
				broadcasttoSet.add(broadcast);
				// The DataController receives the freshly parsed broadcast, not the updated
				// database row.
				getDataController().setBroadCastData(broadcasttoSet);

			} else {
				dbBroadcastManger.addBroadcast(broadcast);

				List<Broadcast> broadcasttoSet = new ArrayList<Broadcast>();
				broadcasttoSet.add(broadcast);
				getDataController().setBroadCastData(broadcasttoSet);
			}

			// Only the first message of the parsed broadcast is stored, so each payload is
			// expected to carry one message.
			dbBroadcastMessageManger.addMessage(broadcast.getBroadcastList().get(0));
			// Only messages received from others count as unread
			if(!messageFrom.equalsIgnoreCase("local")){
				// Unread counts are kept per broadcast id in int preferences; e.g. a stored 2
				// becomes 3 for the next remote message.
				int messageCount = Utils.getIntPref(getContext(), broadcast.getId());
				Utils.saveIntPref(getContext(), broadcast.getId(), (messageCount + 1));
			}
			// Observers are notified on whatever thread called this method, which for remote
			// messages is a Smack listener thread.
			notifyObservers(UPDATE_CHAT_INFO);

			String fromName = broadcast.getBroadcastList().get(0).getMessageFrom();
			String chatWith = Utils.getStringPref(getContext(), "CHAT_WITH");

			System.out.println("fromName ***** " + fromName + "chatWith *** " + chatWith);
			// CHAT_WITH is compared with the sender, and a preview is built only when they differ;
			// for contact name "Ann" and last message "Hi" it is "Ann:Hi", and without a contact
			// name the raw sender id is used.
			if (!chatWith.equalsIgnoreCase(fromName)) {
				String lastMessageUpdaed;

				String contactName = Utils.getContactName(getContext(), fromName);
				if (contactName != null && !contactName.equalsIgnoreCase("")) {
					lastMessageUpdaed = contactName + ":" + broadcast.getLastMessageUpdated();
				} else {
					lastMessageUpdaed = fromName + ":" + broadcast.getLastMessageUpdated();
				}

				data[0] = lastMessageUpdaed;
				data[1] = broadcast.getId();

			}

		} catch (Exception e)

		{

			e.printStackTrace();
		}
		return data;

	}

	/**
	 * Sends a reply within an existing broadcast to each recipient number. Message types 1 to 3
	 * use the file payload builder with mediaData, and any other type uses the text builder. A
	 * failed send is retried over GCM with the last assigned payload.
	 */
	public void createChatToSend(String message, List<String> receipients, Broadcast broadcast, Context ctx, int messageType, String mediaData) {

		String messageFrom =Utils.getStringPref(ctx, "userName");

		createChatListner();
		String receipientNum = "";
		for (int i = 0; i < receipients.size(); i++) {
			try {
				String isReplyAll = "false";

				// Reply-all is set only when the current user started the broadcast, compared
				// case-insensitively.
				if (messageFrom.equalsIgnoreCase(broadcast.getSenderUserId())) {
					isReplyAll = "true";
				}
				String broadcastMsg = "";

				switch (messageType) {
				case 1:
				case 2:
				case 3:
					broadcastMsg = Utils.prepareFileSendBroadcast(message, broadcast, messageFrom, receipients.get(i), isReplyAll, messageType, mediaData);
					break;

				default:

					broadcastMsg = Utils.prepareSendBroadcast(message, broadcast, messageFrom, receipients.get(i), isReplyAll);
					break;
				}

				receipientNum = receipients.get(i);
				// Rebinding chat to the ChatManager of the current connection means sends go
				// through connecton even if chat was cleared earlier.
				chat = ChatManager.getInstanceFor(connecton);

				// Same last-10-characters JID rule as createChat, using the createChat overload
				// that takes no listener.
				Chat newChat = chat.createChat(receipientNum.substring(receipientNum.length() - 10) + "@" + Constants.SERVER);
				broadCastToSent = broadcastMsg;
				newChat.sendMessage(broadcastMsg);
				 storeBroadcastsToDb(message, broadCastToSent,"local");

			} catch (Exception e) {
				sendBroadcastUsingGCM(message, receipientNum, broadCastToSent, ctx);
				e.printStackTrace();
				System.out.println("Error Delivering block" + e.getMessage());
			}
		}

	}

	/**
	 * Posts one payload to the server's GCMBroadcast API off the main thread. The auth token is
	 * userName:accessToken:deviceId, e.g. "u1:t1:d1". The plain message and payload go to the task
	 * so it can store the broadcast locally once the server reports success.
	 */
	public void sendBroadcastUsingGCM(String planeMSG, String receipient, String broadCastToSent, Context ctx) {

		String userName = Utils.getStringPref(ctx, "userName");
		String accessToken = Utils.getStringPref(ctx, "userAuthToken");
		String deviceId = Utils.getAndroidId(ctx);

		String authToken = userName + ":" + accessToken + ":" + deviceId;

		try {

			JSONObject postData = new JSONObject();
			postData.put("ReciverUserId", receipient);
			postData.put("SenderUserId", userName);
			postData.put("Message", broadCastToSent);
			
			SendGCMBroadcastAsync sendGCMBroadcastAsync = new SendGCMBroadcastAsync(postData.toString(), authToken);
			sendGCMBroadcastAsync.execute(planeMSG, broadCastToSent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resends messages already stored in the database, one XMPP chat per message to its
	 * getMessageTo number. After each successful send, the stored row is looked up by message id,
	 * given mediaData and marked MSG_SENT; a failed send leaves its row unchanged and has no GCM
	 * retry.
	 */
	public void sendBackgroundBroadcasts(String message, List<BroadcastMessage> messages, Broadcast broadcast,
			Context ctx, int messageType, String mediaData) {
		System.out.println("sendBackgroundBroadcasts" + message);
		Utils.getStringPref(ctx, "userName");
		String receipientNum;
		String broadcastMsg;
		for (int i = 0; i < messages.size(); i++) {
			try {

				System.out.println("messages.get(i) ********** " + messages.get(i).getMessageText());
				 broadcastMsg = Utils.prepareBroadcastFromExistBroadcast(messages.get(i), mediaData, messages.get(i).getIsReplyAll(), broadcast);
				receipientNum = messages.get(i).getMessageTo();
				// Stored recipient numbers go through the same last-10-characters JID rule as
				// createChat.
				receipientNum = receipientNum.substring(receipientNum.length() - 10) + "@" + Constants.SERVER;
				chat = ChatManager.getInstanceFor(connecton);

				Chat newChat = chat.createChat(receipientNum);

				broadCastToSent = broadcastMsg;
				System.out.println("broadcastMsg *** "+broadcastMsg);

				newChat.sendMessage(broadcastMsg);
				if (dbBroadcastMessageManger == null) {
					dbBroadcastMessageManger = Utils.getBroadcastMessageManager(getContext());
				}

				// The row is expected to exist; get(0) on an empty result throws into the catch
				// below, after the XMPP send has already happened.
				BroadcastMessage msg = dbBroadcastMessageManger.getBroadcastMessagesByMessageId(messages.get(i).getMessageID()).get(0);
				msg.setMediaData(mediaData);
				msg.setSentStatus("MSG_SENT");
				int isBroadcastMsgAdded = dbBroadcastMessageManger.updateMessage(msg);
				System.out.println("isBroadcastMsgAdded ***" + isBroadcastMsgAdded);

			} catch (Exception e) {

				e.printStackTrace();
				System.out.println("Error Delivering block" + e.getMessage());
			}

		}

	}

	/**
	 * Creates the shared ChatManager once and registers a listener that, only for chats opened by
	 * other users, stores each incoming message as "remote" and posts a "my-event" local broadcast
	 * with its preview and broadcast id. It does nothing when chat is already set, e.g. by
	 * makeConnectionAvailable.
	 */
	public void createChatListner() {
		if (chat == null) {
			chat = ChatManager.getInstanceFor(connecton);
			chat.addChatListener(new ChatManagerListener() {
				@Override
				public void chatCreated(Chat chatmsg, boolean createdLocally) {

					System.out.println("createdLocally " + createdLocally);
					if (!createdLocally)
						chatmsg.addMessageListener(new ChatMessageListener() {
							@Override
							public void processMessage(Chat chat, Message message) {
								System.out.println("chat thread xcreated  " + message.getBody());
								String str_Message = message.getBody();
								String[] dattArray =  storeBroadcastsToDb("", str_Message,"remote");
								String msg = dattArray[0];
								 String broadCastID = dattArray[1];
								
								Intent intent = new Intent("my-event");
								intent.putExtra("message", msg);
								intent.putExtra("broadcastId", broadCastID);
								// No notification for messages of the chat currently open
								if (msg != null) LocalBroadcastManager.getInstance(LeoForceApplication.this).sendBroadcast(intent);

							}
						});
				}
			});
		}

	}

	/**
	 * Builds the path by string concatenation onto the external storage root, so fileName needs
	 * its own leading separator, e.g. "/a.jpg"; nothing is created on disk.
	 */
	public static File createFile(String description, String fileName) {
		File file = new File(android.os.Environment.getExternalStorageDirectory() + fileName);
		return file;
	}

	/**
	 * Connects and logs in the shared connection as needed, then installs the incoming-message
	 * listener; login uses the credentials set in the connection configuration.
	 */
	public void makeConnectionAvailable(String userName, String password) {
		System.out.println("userName:" + userName);

		try {

			connecton.addConnectionListener(connectionListener);
			if (!connecton.isConnected()) {
				connecton.connect();
				// These SASL settings are global to Smack and must be applied before login: PLAIN
				// is allowed and DIGEST-MD5 is excluded from negotiation.
				SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
				SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
				connecton.login();

			} else if (!connecton.isAuthenticated()) {
				connecton.login();
			}

			// Unlike createChatListner, this listener also handles locally created chats, and it
			// skips the local broadcast when storeBroadcastsToDb returns a null preview.
			if (chat == null) {
				chat = ChatManager.getInstanceFor(connecton);
				chat.addChatListener(new ChatManagerListener() {
					@Override
					public void chatCreated(Chat chatmsg, boolean createdLocally) {

						System.out.println("createdLocally " + createdLocally);
						chatmsg.addMessageListener(new ChatMessageListener() {
							@Override
							public void processMessage(Chat chat, Message message) {
								System.out.println("chat thread xcreated  " + message.getBody());
								String str_Message = message.getBody();
								String[] dattArray =  storeBroadcastsToDb("", str_Message,"remote");
								
								System.out.println("dattArray[0] "+dattArray[0]);
								// No notification for messages of the chat currently open
								if(dattArray[0]!=null){
									String msg = dattArray[0];
									 String broadCastID = dattArray[1];
								
									Intent intent = new Intent("my-event");
									intent.putExtra("message", msg);
									intent.putExtra("broadcastId", broadCastID);
									LocalBroadcastManager.getInstance(LeoForceApplication.this).sendBroadcast(intent);
								}

							}
						});
					}
				});
			}

		} catch (SmackException smackEx) {
			smackEx.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs connection events; when the connection closes with an error, it drops the shared
	 * connection and chat so the next openXMPPConnection builds both again.
	 */
	ConnectionListener connectionListener = new AbstractConnectionListener() {
		public void connected(XMPPConnection connection) {
			System.out.println("connected *****  xmpp openfire");
			super.connected(connection);
		}

		public void connectionClosedOnError(Exception e) {

			if (connecton != null) {
				connecton.disconnect();
			}
			connecton = null;
			chat = null;
			// A stream conflict, sent when another session takes over the same resource, returns
			// before the superclass handler runs.
			if (e instanceof XMPPException.StreamErrorException) {
				XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
				StreamError error = xmppEx.getStreamError();
				System.out.println("1111stream error with conflict *****  " + e.getMessage());
				if (StreamError.Condition.conflict == error.getCondition()) {
					System.out.println("stream error with conflict *****  " + e.getMessage());
					return;
				}
			}

			if (e instanceof SocketException) {
				SocketException exp = (SocketException) e;
				System.out.println("exp ****" + exp.getMessage());

			}

			if (e instanceof SmackException.NoResponseException) {
				SmackException.NoResponseException exp = (SmackException.NoResponseException) e;
				System.out.println("exp ****" + exp.getMessage());

			}

			super.connectionClosedOnError(e);
		}

		public void connectionClosed() {
			System.out.println("connection close for some reason ** *****  ");
			super.connectionClosed();
		}

		public void reconnectingIn(int seconds) {
			System.out.println("connection reconnectingIn ** *****  ");
			super.reconnectingIn(seconds);
		}

		public void reconnectionFailed(Exception e) {
			System.out.println("reconnectionFailed ** *****  ");

			super.reconnectionFailed(e);
		}

		public void reconnectionSuccessful() {
			System.out.println("reconnectionSuccessful ** *****  ");
			super.reconnectionSuccessful();
		}

		public void authenticated(XMPPConnection connection, boolean resumed) {
			System.out.println("authentcated *****  ");
			super.authenticated(connection, resumed);
		}

	};

	/**
	 * Registered observers, each held once and notified in registration order.
	 */
	private List<AppObserver> mObservers = new ArrayList<AppObserver>();
	private int count = 0;

	@Override
	public synchronized void addObserver(AppObserver obs) {
		Log.v("Application Class", "addObserver(" + obs + ")");
		// indexOf uses equals, so an observer equal to one already registered is ignored.
		if (mObservers.indexOf(obs) < 0) {
			mObservers.add(obs);
		}
	}

	@Override
	public synchronized void deleteObserver(AppObserver obs) {
		Log.v("Application Class", "deleteObserver(" + obs + ")");
		mObservers.remove(obs);
	}

	/**
	 * Calls update on each observer with this application as the source, e.g. with
	 * UPDATE_CHAT_INFO after every stored broadcast.
	 */
	public void notifyObservers(Object arg) {
		Log.v("Application Clas", "notifyObservers(" + arg + ")");

		for (AppObserver obs : mObservers) {
			obs.update(this, arg);
		}
	}

	/**
	 * Rebuilds the single notification from all pending texts stored by mMessageReceiver, not from
	 * message alone. The count sets the content text, the notification number and the launcher
	 * badge; e.g. three stored texts show "3 New Messages" and badge 3. Tapping it opens
	 * HomeScreen with its parent stack.
	 */
	public void createNotification(String message,Context ctx){
		 System.out.println("createNotification"+message);
		
		 // An empty preference still splits into one element, so the count is at least 1.
		 String[] notificationMsgArray = Utils.getStringPref(ctx, "notificationMessages").split("/n");
		
		 String cuntString;
		 
		 if(notificationMsgArray.length == 1){
			 cuntString = " New Message";
		 }else{
			 cuntString = " New Messages";
		 }
		   NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(ctx)
			        .setSmallIcon(R.drawable.notificationicon)
			        .setContentTitle("Buni")
			        .setNumber(notificationMsgArray.length)
			        .setContentText(notificationMsgArray.length+cuntString);
			
			   NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			   ShortcutBadger.applyCount(ctx, notificationMsgArray.length);

			    // Newest messages first
			    for(int i=notificationMsgArray.length-1; i>=0; i--)
			    	inboxStyle.addLine(notificationMsgArray[i]);
			    
			    Intent resultIntent = new Intent(ctx, HomeScreen.class);

			    TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
			
			    stackBuilder.addParentStack(HomeScreen.class);
			    stackBuilder.addNextIntent(resultIntent);
			    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
			    // its extras on each call.
			    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
			        0,
			        PendingIntent.FLAG_UPDATE_CURRENT
			    );
			    mBuilder.setContentIntent(resultPendingIntent);
			
			    mBuilder.setStyle(inboxStyle);
			    mBuilder.setAutoCancel(true);
			    mBuilder.setDefaults(Notification.DEFAULT_ALL);
			
			    mBuilder.setPriority(Notification.PRIORITY_MAX);
			    NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			    // The fixed id 1 makes each call replace the previous notification instead of
			    // adding another.
			    mNotificationManager.notify(1, mBuilder.build());
		 
	 }
	
	/**
	 * Background task that posts one payload to the GCM broadcast endpoint; params are {plain
	 * message, payload}, and only a response whose status equals "success", ignoring case, leads
	 * to storing the broadcast.
	 */
	private class SendGCMBroadcastAsync extends AsyncTask {
		String postData = "";
		String authToken = "";

		SendGCMBroadcastAsync(String postData, String authToken) {
			this.authToken = authToken;
			this.postData = postData;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String planeMsg = (String) params[0];

			try {

				// Any network, parse or missing-status error is printed, and the broadcast is then
				// not stored locally.
				String response = ServiceDeligate.getPostRequest(postData.toString(), "http://" + Constants.SERVER + "/MessageApi/api/GCMBroadcast", authToken);
				JSONObject jsonObj = new JSONObject(response);

				if (jsonObj.getString("status").equalsIgnoreCase("success")) {
					
					// Runs on the AsyncTask worker thread, so the storage and observer
					// notification happen there too.
					storeBroadcastsToDb(planeMsg, (String) params[1],"local");					

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}
	}

}
