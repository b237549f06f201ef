/*
 * End-to-end tests of broadcasts against the live API and XMPP server. The app under Robolectric
 * is one phone, and Phone objects registered through the same API and logged in with Smack play
 * the other users. Tests sign up, add contacts whose public keys arrive through the push path,
 * drive HomeScreen views by id, then check what the other phone's XMPP inbox received, what the
 * server history holds, what the local database stored and what the chat list shows. Some tests
 * force the fallback paths by pointing the connection at port 1 or clearing the active network.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import org.robolectric.RuntimeEnvironment;

import com.norrorel.gcm.MyGCMListenerService;
import com.norrorel.model.Contact;
import com.norrorel.services.GetPublicKeyService;
import com.norrorel.utils.Constants;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest extends AppTest {

	/** Another phone: a registered user with its own key pair, logged in to XMPP with Smack. */
	static final class Phone {
		/**
		 * Filled by otherPhone: number and password come from registration, token from OTP
		 * verification, key is the private half of the phone's own key pair.
		 */
		String number, password, token;
		PrivateKey key;
		XMPPTCPConnection xmpp;
		final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
	}

	/** Registers another phone at the API (its own CSR as public key) and logs it in to XMPP. */
	static Phone otherPhone(Application app) throws Exception {
		Phone p = new Phone();
		p.number = TestUsers.newNumber();
		p.password = TestUsers.register(p.number, "other-" + p.number).get("Password");
		// veryFyOTPHTTPRequest sends whatever storeCSR holds as the public key, so this phone's
		// value is set aside here and written back after the other phone's verification, leaving
		// this phone's registration untouched.
		String ownCsr = Utils.getStringPref(app, "storeCSR");
		// Element 0 of the result is kept as the other phone's private key; tests use it to
		// decrypt what this phone sends.
		p.key = (PrivateKey) Encryption.getInstance().generateCSRFile(app).get(0);
		p.token = com.norrorel.utils.ResponseParser.parseOTPVerifyResponse(
				ServiceDeligate.veryFyOTPHTTPRequest(p.number, TestUsers.otp(p.number), app)).get("AuthToken");
		Utils.saveStringPref(app, "storeCSR", ownCsr);
		p.xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(p.number + "@" + Constants.SERVER, p.password).setServiceName(Constants.SERVER)
				.setHost(Constants.SERVER).setPort(5222).setResource("/Smack").build());
		p.xmpp.connect();
		// PLAIN is allowed and DIGEST-MD5 blocked before login so SASL uses PLAIN; these are
		// static Smack settings and also hold for later connections in the same JVM.
		SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
		SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
		p.xmpp.login();
		final BlockingQueue<String> inbox = p.inbox;
		ChatManager.getInstanceFor(p.xmpp).addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(org.jivesoftware.smack.chat.Chat chat, boolean local) {
				// Every chat the other phone takes part in, whether opened by it or by the peer,
				// adds its message bodies to the same inbox, which tests poll with a timeout.
				chat.addMessageListener((c, m) -> inbox.add(m.getBody()));
			}
		});
		return p;
	}

	/** The phone's contact for the other user (stored with the country code, as the phone has it); the "UserCreated" push then fetches its key. */
	static void addContactWithKey(Application app, Phone p) throws Exception {
		// The contact is stored with a +91 prefix while the push carries the bare number; the wait
		// below shows the fetched key still lands on the +91 entry.
		Utils.getContactManager(app).addContactsAll(Arrays.asList(new Contact("Bee " + p.number, "+91" + p.number, "", null)));
		Intent push = new Intent().putExtra("from", "gcm").putExtra("messageType", "UserCreated").putExtra("userId", p.number);
		// Runs the push handler directly with a gcm-style Intent; Robolectric only records the
		// service it starts, so that Intent is then run by hand.
		Robolectric.buildService(MyGCMListenerService.class, push).create().startCommand(0, 1);
		Intent keyFetch = shadowOf(app).getNextStartedService();
		assertEquals(GetPublicKeyService.class.getName(), keyFetch.getComponent().getClassName());
		Robolectric.buildIntentService(GetPublicKeyService.class, keyFetch).create().startCommand(0, 1);
		// Only the first contact with that number is checked, and it must gain a key within 10 s.
		waitFor(() -> Utils.getContactManager(app).getContactByNumber("+91" + p.number).get(0).getPublicKey() != null, 10000);
	}


	/** The other phone sends this one a broadcast as the app writes it, its text encrypted with this phone's key from the API. */
	static String sendFrom(Phone p, String to, String text) throws Exception {
		// Fetches the recipient's key from the API without credentials: the publickey field is
		// base64 of text that Encryption.readPublicKey parses.
		String key = new org.json.JSONObject(ServiceDeligate.getRequest(TestUsers.API + "UserPublicKey?name=" + to)).getString("publickey");
		java.security.PublicKey publicKey = Encryption.readPublicKey(new String(android.util.Base64.decode(key, android.util.Base64.DEFAULT), "UTF-8"), null);
		// The broadcast id is the sender's number, an underscore and the current milliseconds,
		// e.g. 5551234_ followed by the millis, and the message id is the recipient, "_MSG_" and
		// millis.
		String bid = p.number + "_" + System.currentTimeMillis(), now = Utils.utcTimeStamp();
		// Only messageText is encrypted; the title carries the plain text. Text is placed into the
		// XML as it is, without escaping, so callers pass texts free of markup characters.
		String xml = "<broadcast><broadcastID>" + bid + "</broadcastID><broadcastTitle>" + text + "</broadcastTitle><broadcastMessage><messageId>"
				+ to + "_MSG_" + System.currentTimeMillis() + "</messageId><isEncrypted>true</isEncrypted><messageText>"
				+ Encryption.getInstance().getEncryptedResponse(text, publicKey) + "</messageText><mediaData></mediaData><contentType>0</contentType><messageFrom>"
				+ p.number + "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>false</isReplyAll><messageTo>" + to
				+ "</messageTo><messageFromDisplayName>" + p.number + "</messageFromDisplayName><messageDateTime>" + now
				+ "</messageDateTime></broadcastMessage><broadcastSenderUserID>" + p.number + "</broadcastSenderUserID><broadcastSenderDisplayName>" + to
				+ "</broadcastSenderDisplayName><lastUpdated>" + now + "</lastUpdated><broadcastExpiry>2099-01-01T00:00:00 +0000</broadcastExpiry><broadcastReceivers>"
				+ to + "</broadcastReceivers><broadcastColors>1</broadcastColors></broadcast>";
		// Goes over the other phone's Smack connection to this phone's JID at the same server.
		ChatManager.getInstanceFor(p.xmpp).createChat(to + "@" + Constants.SERVER).sendMessage(xml);
		return bid;
	}

	/** This phone logged in to XMPP by ConnectionService, as the phone starts it. */
	static void connectThisPhone(Application app) throws Exception {
		// ConnectionService is only created, not started with an Intent; the wait relies on its
		// creation setting LeoForceApplication.connecton and logging in within 15 s.
		Robolectric.buildIntentService(ConnectionService.class).create();
		waitFor(() -> LeoForceApplication.connecton != null && LeoForceApplication.connecton.isAuthenticated(), 15000);
	}

	/** Waits until the broadcast's messages stored on this phone number at least count. */
	static java.util.List<com.norrorel.model.BroadcastMessage> stored(Application app, String bid, int count) throws Exception {
		// Polls the database for up to 10 s, so the returned list can hold more than count
		// messages.
		waitFor(() -> Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(bid).size() >= count, 10000);
		return Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(bid);
	}


	/** The row of the chat list that shows the broadcast, waiting up to 5 s for the list to refresh; -1 when it does not. */
	static int listed(HomeScreen home, String bid) throws Exception {
		// Looks the list up anew each round and tolerates a missing list or adapter, since the
		// chat list may not exist yet; items are cast to Broadcast and matched by id.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			ListView chats = (ListView) home.findViewById(R.id.chatList);
			for (int i = 0; chats != null && chats.getAdapter() != null && i < chats.getAdapter().getCount(); i++)
				if (bid.equals(((com.norrorel.model.Broadcast) chats.getAdapter().getItem(i)).getId()))
					return i;
		}
		return -1;
	}

	/** Sends a new broadcast from HomeScreen as the user does: each number typed into the recipients, then the text. */
	static void sendNewBroadcast(HomeScreen home, String text, String... numbers) {
		// Each step idles the main looper so fragment switches and text handling run before the
		// next view is looked up by id.
		home.findViewById(R.id.newBroadcastNav).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) home.findViewById(R.id.autoComplete);
		for (String number : numbers) {
			// Numbers are appended to the current text one at a time, with an idle after each so
			// the field handles every entry before the next.
			to.setText(to.getText() + number);
			shadowOf(Looper.getMainLooper()).idle();
		}
		home.findViewById(R.id.composeTest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) home.findViewById(R.id.composeText)).setText(text);
		home.findViewById(R.id.sendMessage).performClick();
	}

	/**
	 * Finds only the first open and first close tag of that name; e.g. tag("<a>x</a>", "a") starts
	 * at 0 + 1 + 2 = 3 and ends at 4, giving "x", and either tag missing gives null.
	 */
	static String tag(String xml, String name) {
		int a = xml.indexOf("<" + name + ">"), b = xml.indexOf("</" + name + ">");
		return a < 0 || b < 0 ? null : xml.substring(a + name.length() + 2, b);
	}

	/**
	 * Sends through HomeScreen over a live XMPP session and checks that the other phone gets a
	 * body its private key decrypts, that the sender is this user, that the chat list shows it and
	 * that the server history holds its message id.
	 */
	@Test
	public void newBroadcastReachesTheOtherPhoneEncryptedAndTheHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		Phone bee = otherPhone(app);
		addContactWithKey(app, bee);

		HomeScreen home = home();
		waitFor(() -> LeoForceApplication.connecton != null && LeoForceApplication.connecton.isAuthenticated(), 15000);
		sendNewBroadcast(home, "Hello Bee", bee.number);

		// Waits up to 10 s for the first message body to reach the other phone.
		String body = bee.inbox.poll(10, TimeUnit.SECONDS);
		assertNotNull("no broadcast reached the other phone", body);
		// isEncrypted true together with a base64 messageText that the other phone's private key
		// decrypts shows the app used the public key it fetched.
		assertEquals("true", tag(body, "isEncrypted"));
		assertEquals("Hello Bee", new String(Encryption.getInstance().decryptUsingPrivateKey(
				android.util.Base64.decode(tag(body, "messageText"), android.util.Base64.DEFAULT), bee.key), "UTF-8"));
		assertEquals(me, tag(body, "messageFrom"));
		assertTrue("the chat list does not show the broadcast", listed(home, tag(body, "broadcastID")) >= 0);
		String history = ServiceDeligate.getData(TestUsers.API + "chathistory?username=" + bee.number + "&start=0&count=30",
				bee.number, bee.token, Utils.getAndroidId(app));
		assertTrue("not in the other user's history", history.contains(tag(body, "messageId")));

		// a text longer than the key encrypts still reaches the other phone, as to a user without a key
		String longer = String.join(" ", java.util.Collections.nCopies(12, "Tea & cake, isn't it?"));
		// Twelve copies of a 21-character text joined by spaces make 12 × 21 + 11 = 263
		// characters, with & and an apostrophe in each copy.
		sendNewBroadcast(home, longer, bee.number);
		String sent = bee.inbox.poll(10, TimeUnit.SECONDS);
		// Parsing the received body back through Utils.parseBroadCast checks that the text, markup
		// characters included, arrives intact.
		assertEquals(longer, Utils.parseBroadCast(sent, "").getBroadcastList().get(0).getMessageText());
		bee.xmpp.disconnect();
	}

	/**
	 * Both contacts have keys, but this phone's XMPP connection points at port 1, so the send has
	 * to take the API path; the server history and local copies are checked instead of the inbox.
	 */
	@Test
	public void whenXmppCannotBeReachedTheBroadcastGoesThroughGCMBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		Phone bee = otherPhone(app), dee = otherPhone(app);
		addContactWithKey(app, bee);
		addContactWithKey(app, dee);
		// the phone's XMPP connection as LeoForceApplication configures it, to a server that does not answer
		LeoForceApplication.connecton = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(me + "@" + Constants.SERVER, Utils.getStringPref(app, "userPassword")).setServiceName(Constants.SERVER)
				.setHost(Constants.SERVER).setPort(1).setResource("/Smack").build());

		HomeScreen home = home();
		sendNewBroadcast(home, "Hello Bee", bee.number, dee.number);

		String history = TestUsers.API + "chathistory?username=" + bee.number + "&start=0&count=30";
		// The history is polled for 10 s because the send finishes in the background; the entry is
		// recognised by MessageFrom naming this user.
		waitFor(() -> ServiceDeligate.getData(history, bee.number, bee.token, Utils.getAndroidId(app)).contains("<MessageFrom>" + me + "<"), 10000);
		String stored = ServiceDeligate.getData(history, bee.number, bee.token, Utils.getAndroidId(app));
		assertEquals("Hello Bee", new String(Encryption.getInstance().decryptUsingPrivateKey(
				android.util.Base64.decode(tag(stored, "MessageText"), android.util.Base64.DEFAULT), bee.key), "UTF-8"));
		assertTrue("the chat list does not show the broadcast", listed(home, tag(stored, "BroadcastId")) >= 0);
		java.util.Set<String> storedTo = new java.util.HashSet<String>();
		// Waits for at least two stored messages of the broadcast and collects whom each one is
		// addressed to.
		for (com.norrorel.model.BroadcastMessage m : stored(app, tag(stored, "BroadcastId"), 2))
			storedTo.add(m.getMessageTo());
		// Exactly one copy per recipient: the set must equal the two numbers, no more, no fewer.
		assertEquals("one stored copy per recipient", new java.util.HashSet<String>(Arrays.asList(bee.number, dee.number)), storedTo);
		// Polled without waiting; an XMPP delivery would have arrived during the history wait
		// above.
		assertEquals(null, bee.inbox.poll());
		bee.xmpp.disconnect();
		dee.xmpp.disconnect();
	}

	/**
	 * The group is created by ContactsTest.addGroup and reaches HomeScreen through the data
	 * controller; the broadcast is then sent with no active network.
	 */
	@Test
	public void aNewBroadcastToAGroupWhileOfflineIsKeptAsFailedForItsMember() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		ContactsTest.addGroup(app, me, "Team");
		HomeScreen home = home();
		waitFor(() -> LeoForceApplication.getDataController().getGroupsDTO() != null
				&& LeoForceApplication.getDataController().getGroupsDTO().getGroupsList().size() == 1, 10000);
		// Picks the group user who is not this user; with several other members the last one in
		// the list wins.
		String member = null;
		for (com.norrorel.model.GroupUser user : LeoForceApplication.getDataController().getGroupsDTO().getGroupsList().get(0).getGropUsers())
			if (!user.getUserName().equals(me))
				member = user.getUserName();
		home.findViewById(R.id.newBroadcastNav).performClick();
		waitFor(() -> home.findViewById(R.id.contactList) != null && ((ListView) home.findViewById(R.id.contactList)).getAdapter() != null, 10000);
		((ListView) home.findViewById(R.id.contactList)).performItemClick(null, 0, 0); // the group, listed first
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.composeTest).performClick();
		((EditText) home.findViewById(R.id.composeText)).setText("Meeting at ten");
		// Clearing the active network makes the app see itself offline at the send click.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.sendMessage).performClick();

		// The database is read right after the click, without idling or waiting, so the kept
		// broadcast is expected to be written during the click itself.
		com.norrorel.model.Broadcast kept = Utils.getBroadcastManager(app).getAllBroadcastLists().get(0);
		// The receivers hold the member's number, not the group, so the group is expanded into its
		// members before storing.
		assertEquals(member, kept.getReceivers());
		java.util.List<com.norrorel.model.BroadcastMessage> messages = Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(kept.getId());
		assertEquals(1, messages.size());
		assertEquals(member, messages.get(0).getMessageTo());
		assertEquals("MSG_FAILED", messages.get(0).getSentStatus());
	}

	/**
	 * Picks one gallery item that no longer resolves, then a real photo, and sends offline; the
	 * kept message must point at the real photo.
	 */
	@Test
	public void aNewBroadcastPhotoSentOfflineIsKeptAndAPickWithNoPathIsNoCrash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestUsers.signUp(app);
		String bee = TestUsers.newNumber();
		HomeScreen home = home();
		home.findViewById(R.id.newBroadcastNav).performClick();
		waitFor(() -> home.findViewById(R.id.contactList) != null && ((ListView) home.findViewById(R.id.contactList)).getAdapter() != null, 10000);
		((MultiAutoCompleteTextView) home.findViewById(R.id.autoComplete)).setText(bee);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.composeTest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Fragment compose = home.getFragmentManager().findFragmentById(R.id.fragmentContainer);

		// a pick that the gallery no longer has, then a photo that it has
		Robolectric.setupContentProvider(GroupTest.EmptyGallery.class, "gallery");
		// Request code 1 with a content URI that the empty provider cannot resolve must be
		// absorbed without a crash.
		compose.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://gallery/images/7")));
		java.io.File photo = new java.io.File(app.getCacheDir(), "new photo.jpg");
		// Uses the host's ffmpeg to write a 320x240 JPEG from a test pattern; exit code 0 is
		// required, so the test needs /usr/bin/ffmpeg.
		assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240",
				"-frames:v", "1", photo.getAbsolutePath()).start().waitFor());
		// A file URI for the real photo; the space in its name checks that the stored path is the
		// decoded absolute path.
		compose.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));

		// sent with the phone offline: the photo's message is kept for B
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) home.findViewById(R.id.composeText)).setText("our photo");
		home.findViewById(R.id.sendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		com.norrorel.model.Broadcast kept = Utils.getBroadcastManager(app).getAllBroadcastLists().get(0);
		com.norrorel.model.BroadcastMessage message = Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(kept.getId()).get(0);
		// For this photo message contentType is "1" and mediaData holds the local absolute path.
		assertEquals("1", message.getContentType());
		assertEquals(photo.getAbsolutePath(), message.getMediaData());
		assertEquals(bee, message.getMessageTo());
	}

	/**
	 * Replies to all from the chat details while XMPP points at port 1, and expects the reply in
	 * each recipient's server history.
	 */
	@Test
	public void aReplyToAllWhenXmppCannotBeReachedGoesThroughGCMBroadcastToEachRecipient() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// otherUser returns colon-separated fields; index 0 is the number and indexes 1 and 2 go
		// to getData below as token and device id.
		String[] bee = TestUsers.otherUser(null).split(":"), dee = TestUsers.otherUser(null).split(":");
		String me = TestUsers.signUp(app);
		// Both contacts are stored as registered without any public key, unlike those added by
		// addContactWithKey.
		Utils.getContactManager(app).addContactsAll(Arrays.asList(new Contact("Bee", bee[0], "register", null), new Contact("Dee", dee[0], "register", null)));
		LeoForceApplication.connecton = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(me + "@" + Constants.SERVER, Utils.getStringPref(app, "userPassword")).setServiceName(Constants.SERVER)
				.setHost(Constants.SERVER).setPort(1).setResource("/Smack").build());
		HomeScreen home = home();
		sendNewBroadcast(home, "Picnic on Sunday", bee[0], dee[0]);
		waitFor(() -> Utils.getBroadcastManager(app).getAllBroadcastLists().size() == 1, 10000);
		String bid = Utils.getBroadcastManager(app).getAllBroadcastLists().get(0).getId();
		// Opening the broadcast's row shows its chat details, whose compose field and button send
		// the reply.
		int row = listed(home, bid);
		((ListView) home.findViewById(R.id.chatList)).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) home.findViewById(R.id.composeMessage)).setText("Bring a blanket");
		home.findViewById(R.id.composeButton).performClick();

		// With no keys, the reply is expected in each history as plain base64 of its UTF-8 bytes,
		// without line wrapping.
		String reply = android.util.Base64.encodeToString("Bring a blanket".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		for (String[] to : new String[][] { bee, dee }) {
			String history = TestUsers.API + "chathistory?username=" + to[0] + "&start=0&count=30";
			// to is a fresh variable on each loop pass, so the lambda can capture it.
			waitFor(() -> ServiceDeligate.getData(history, to[0], to[1], to[2]).contains(reply), 10000);
		}
	}

	/**
	 * A broadcast sent by the other phone over XMPP must be decrypted, stored, listed and raise a
	 * notification.
	 */
	@Test
	public void receivedBroadcastIsDecryptedStoredListedAndNotified() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		Phone bee = otherPhone(app);
		connectThisPhone(app);
		HomeScreen home = home();
		java.util.List<String> started = new ArrayList<String>();
		// Drains the services Robolectric recorded as started and checks OpenFireConnection was
		// among them.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			started.add(i.getComponent().getClassName());
		assertTrue(started.contains(com.norrorel.services.OpenFireConnection.class.getName()));
		String bid = sendFrom(bee, me, "Hi from Bee");

		// The stored copy holds the decrypted text, not the base64 cipher.
		assertEquals("Hi from Bee", stored(app, bid, 1).get(0).getMessageText());
		assertTrue("the chat list does not show the broadcast", listed(home, bid) >= 0);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// One unread message gives notification id 1 with number 1, and the notificationMessages
		// preference keeps its text.
		android.app.Notification note = shadowOf(nm).getNotification(1);
		assertNotNull("no notification", note);
		assertEquals(1, note.number);
		assertTrue(Utils.getStringPref(app, "notificationMessages").contains("Hi from Bee"));
		bee.xmpp.disconnect();
	}

	/**
	 * Opens a received broadcast, replies to it, likes it, checks that the open chat suppresses
	 * notifications and sends a longer reply.
	 */
	@Test
	public void chatDetailsShowRepliesAndLikes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		Phone bee = otherPhone(app);
		addContactWithKey(app, bee);
		connectThisPhone(app);
		HomeScreen home = home();
		String bid = sendFrom(bee, me, "Lunch at one?");
		stored(app, bid, 1);
		int row = listed(home, bid);
		((ListView) home.findViewById(R.id.chatList)).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		ListView details = (ListView) home.findViewById(R.id.chatDetailList);
		// The details list holds only the one received message, and CHAT_WITH names the open
		// chat's peer.
		assertEquals(1, details.getAdapter().getCount());
		assertEquals(bee.number, Utils.getStringPref(app, "CHAT_WITH"));

		// The apostrophe and & check that the reply survives XML and encryption unchanged.
		String typed = "Count me in! I'll bring lemonade & cups";
		((EditText) home.findViewById(R.id.composeMessage)).setText(typed);
		home.findViewById(R.id.composeButton).performClick();
		String reply = bee.inbox.poll(10, TimeUnit.SECONDS);
		assertNotNull("the reply did not reach the other phone", reply);
		assertEquals(bid, tag(reply, "broadcastID"));
		assertEquals(typed, new String(Encryption.getInstance().decryptUsingPrivateKey(
				android.util.Base64.decode(tag(reply, "messageText"), android.util.Base64.DEFAULT), bee.key), "UTF-8"));
		// Two rows now: the received message and this reply, the reply stored with the text as
		// typed.
		java.util.List<com.norrorel.model.BroadcastMessage> mine = stored(app, bid, 2);
		assertEquals(2, mine.size());
		assertTrue("the sender's chat does not show the reply as typed", mine.stream().anyMatch(m -> typed.equals(m.getMessageText())));
		// The details list refreshes in the background, so it is polled for up to 5 s.
		waitFor(() -> details.getAdapter().getCount() == 2, 5000);

		android.widget.ImageView like = (android.widget.ImageView) home.findViewById(R.id.likeImage);
		like.performClick();
		waitFor(() -> Utils.getLikeManager(app).isLikeExist(bid, me) != null, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		// The like icon's background must come from R.drawable.liked, and the stored like has type
		// 1.
		assertEquals(R.drawable.liked, shadowOf(like.getBackground()).getCreatedFromResId());
		assertEquals(1, Utils.getLikeManager(app).isLikeExist(bid, me).getLikeType());

		// while Bee's chat is open a new message from Bee is stored but raises no notification
		String notified = Utils.getStringPref(app, "notificationMessages");
		stored(app, sendFrom(bee, me, "And coffee?"), 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The preference is unchanged, so the new message added no notification text.
		assertEquals(notified, Utils.getStringPref(app, "notificationMessages"));

		// Eight copies of the 39-character reply joined by spaces make 8 × 39 + 7 = 319
		// characters, which must reach the other phone intact.
		String longer = String.join(" ", java.util.Collections.nCopies(8, typed));
		((EditText) home.findViewById(R.id.composeMessage)).setText(longer);
		home.findViewById(R.id.composeButton).performClick();
		assertEquals(longer, Utils.parseBroadCast(bee.inbox.poll(10, TimeUnit.SECONDS), "").getBroadcastList().get(0).getMessageText());
		bee.xmpp.disconnect();
	}

	/**
	 * With no XMPP connection at all the reply is kept as MSG_FAILED; then switching tabs must
	 * unregister the chat's FILE_SEND_COMPLETE receiver.
	 */
	@Test
	public void chatDetailsKeepAReplyWithNoXmppConnectionAsFailedAndLeaveNoReceiverBehind() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		// ChatListTest.post puts a broadcast from the other user to this one on the server before
		// HomeScreen loads, so the start-up history sync lists it.
		String bid = ChatListTest.post(sender, me, sender.split(":")[0] + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		HomeScreen home = home();
		waitFor(() -> LeoForceApplication.connecton != null && LeoForceApplication.connecton.isAuthenticated(), 15000);
		int row = listed(home, bid);
		((ListView) home.findViewById(R.id.chatList)).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();

		// the XMPP session closed on an error (connectionClosedOnError leaves no connection), the network is up
		LeoForceApplication.connecton.disconnect();
		// Nulling the static connection leaves the reply with no XMPP route while the network is
		// still up.
		LeoForceApplication.connecton = null;
		((EditText) home.findViewById(R.id.composeMessage)).setText("running late");
		home.findViewById(R.id.composeButton).performClick();
		assertTrue("the reply is lost", stored(app, bid, 2).stream()
				.anyMatch(m -> "running late".equals(m.getMessageText()) && "MSG_FAILED".equals(m.getSentStatus())));

		// another tab replaces the chat: its receiver goes with it
		home.findViewById(R.id.broadcastLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads LocalBroadcastManager's private action map; a null entry for FILE_SEND_COMPLETE
		// means no receiver is left for that action.
		java.util.Map<String, ?> actions = org.robolectric.util.ReflectionHelpers.getField(
				android.support.v4.content.LocalBroadcastManager.getInstance(app), "mActions");
		assertEquals(null, actions.get("FILE_SEND_COMPLETE"));
	}

	/**
	 * Covers the details header for a known and an unknown sender, and copying and deleting a
	 * message by long press.
	 */
	@Test
	public void chatDetailsCopyAndDeleteAMessageAndTheHeaderOpensTheContact() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		Phone bee = otherPhone(app), cat = otherPhone(app);
		Robolectric.setupContentProvider(ContactsTest.PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
		// The fake contacts provider lists the first other phone with a spaced +91 number, which
		// the header still matches to the bare number.
		ContactsTest.addContact(app.getContentResolver(), "Bee", "+91 " + bee.number);
		connectThisPhone(app);
		HomeScreen home = home();
		// Two chats: one from a number in the contacts and one from a number that is not.
		String fromCat = sendFrom(cat, me, "Who is this?"), bid = sendFrom(bee, me, "Lunch at one?");
		String messageId = stored(app, bid, 1).get(0).getMessageID();
		stored(app, fromCat, 1);
		int row = listed(home, bid);
		((ListView) home.findViewById(R.id.chatList)).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();

		// the header names the known contact and opens ContactInfo with its name and number
		home.findViewById(R.id.userName).performClick();
		Intent info = shadowOf(home).getNextStartedActivity();
		assertEquals(ContactInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("Bee", info.getStringExtra("name"));
		assertEquals(bee.number, info.getStringExtra("number"));

		// a long press on the message offers copy and delete
		ListView details = (ListView) home.findViewById(R.id.chatDetailList);
		// The message view of the first row is long-pressed twice, since each choice closes its
		// dialog: first copy, then delete.
		View message = details.getChildAt(0).findViewById(R.id.message);
		message.performLongClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.copySelected).performClick();
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("Lunch at one?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		message.performLongClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deleteSelected).performClick();
		// settle lets the delete task finish, both locally and on the server.
		settle();
		assertEquals(0, Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(bid).size());
		assertEquals(0, details.getAdapter().getCount());
		String history = ServiceDeligate.getData(TestUsers.API + "chathistory?username=" + me + "&start=0&count=30",
				me, Utils.getStringPref(app, "userAuthToken"), Utils.getAndroidId(app));
		// Deletion reaches the server: the other sender's broadcast stays in history while the
		// deleted message id is gone.
		assertTrue(history.contains(fromCat) && !history.contains(messageId));

		// an unknown number in the header opens the phone's new contact, with the number
		home.onBackPressed();
		// Back returns to the chat list, from which the unknown sender's chat is opened.
		shadowOf(Looper.getMainLooper()).idle();
		row = listed(home, fromCat);
		((ListView) home.findViewById(R.id.chatList)).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.userName).performClick();
		Intent add = shadowOf(home).getNextStartedActivity();
		// An unknown number opens the system insert-contact screen with that number prefilled.
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(cat.number, add.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
		bee.xmpp.disconnect();
		cat.xmpp.disconnect();
	}

	/**
	 * Sending with no text, to a number that is not registered, must first ask for text and then
	 * offer to invite the number by SMS.
	 */
	@Test
	public void newBroadcastWithoutTextOrToAnUnregisteredNumberAsksAndInvites() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestUsers.signUp(app);
		HomeScreen home = home();
		home.findViewById(R.id.newBroadcastNav).performClick();
		waitFor(() -> home.findViewById(R.id.contactList) != null && ((ListView) home.findViewById(R.id.contactList)).getAdapter() != null, 10000);
		String stranger = TestUsers.newNumber();
		((MultiAutoCompleteTextView) home.findViewById(R.id.autoComplete)).setText(stranger);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.composeTest).performClick();
		// Waits until the latest dialog, a progress dialog raised by composing, stops showing.
		waitFor(() -> !((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).isShowing(), 10000);

		home.findViewById(R.id.sendMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Two alerts stack up: the next-to-last one asks for text, the last one offers to invite
		// the 1 unregistered number.
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		assertEquals("Enter text", shadowOf((android.app.AlertDialog) shown.get(shown.size() - 2)).getMessage().toString());
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 " + app.getString(R.string.alert_new_contact), shadowOf(ask).getMessage().toString());
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting opens an SMS view with the number as address and the invite text as body.
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals(stranger, sms.getStringExtra("address"));
		assertEquals(app.getString(R.string.invite_msg_text), sms.getStringExtra("sms_body"));
	}
}
