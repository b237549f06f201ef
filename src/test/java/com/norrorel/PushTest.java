/*
 * Drives the push path end to end: push builds MyGCMListenerService with a push's extras and
 * starts it, then the tests read back what the handler changed in the contact, broadcast and like
 * stores, the int preferences, the queue of started services, local broadcasts and notifications.
 * signUp creates a fresh user before each test and adds an observer that records every update
 * argument in updates, so tests check refreshes by content or by count. started consumes the
 * shadow application's queue of started services, so a test must trigger a start before it looks
 * for it.
 */
package com.norrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norrorel.gcm.GCMRegistrationIntentService;
import com.norrorel.gcm.MyGCMListenerService;
import com.norrorel.model.Contact;
import com.norrorel.model.LikeModel;
import com.norrorel.services.GetPublicKeyService;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	Application app;
	String number;
	/**
	 * Filled only by the observer added in signUp; tests compare its size, so every notify that
	 * happens during a test counts.
	 */
	final List<Object> updates = new ArrayList<Object>();

	@Before
	public void signUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		number = TestUsers.signUp(app);
		// The observer is added after sign-up, so updates raised while signing up are not
		// recorded.
		LeoForceApplication.getAppContxt().addObserver(new AppObserver() {
			public void update(AppObservable o, Object arg) {
				updates.add(arg);
			}
		});
	}

	/** The next started service of the given class (others before it are skipped), or null. */
	static Intent started(Application app, Class<?> service) {
		// Each getNextStartedService call removes an intent from the shadow queue, so intents of
		// other classes polled before the match are gone for later calls; an empty queue ends the
		// loop.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			if (next.getComponent().getClassName().equals(service.getName()))
				return next;
		// The intents are only queued, never run; callers build and start the service themselves.
		return null;
	}

	/** Delivers a push as the phone does: the listener service started with the push's data. */
	static void push(String... keyValues) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGCMListenerService.class);
		// Every push is made to come from the global topic, as a topic message would.
		intent.putExtra("from", "/topics/global");
		// keyValues is read in pairs, key then value, so ("messageType", "UserCreated", "userId",
		// "5") gives two extras; an odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		// Starting the built service hands it the push intent with flags 0 and start id 1.
		Robolectric.buildService(MyGCMListenerService.class, intent).create().startCommand(0, 1);
	}


	@Test
	public void homeScreenRegistersThePushTokenAtTheApi() throws Exception {
		Robolectric.buildActivity(HomeScreen.class).setup();
		// Setting up HomeScreen only queues the registration service; it runs on the next line.
		Intent registration = started(app, GCMRegistrationIntentService.class);
		assertNotNull(registration);
		Robolectric.buildIntentService(GCMRegistrationIntentService.class, registration).create().startCommand(0, 1);
		// Registration reaches the API asynchronously, so the test polls the preference for up to
		// ten seconds.
		waitFor(() -> Utils.getStringPref(app, "REGISTRATION_COMPLETE").equals("yes"), 10000);

		assertEquals("yes", Utils.getStringPref(app, "REGISTRATION_COMPLETE"));
		// The token is fetched again with the same sender id and scope, so it can be compared with
		// what the API stored.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcmSenderId),
				GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		JSONObject state = new JSONObject(new String(Files.readAllBytes(Paths.get("/tmp/norrorel-api/state.json"))));
		// The API's state file keeps users under their number, each with the token in gcm.
		assertEquals(token, state.getJSONObject("users").getJSONObject(number).getString("gcm"));
		assertTrue(GcmPubSub.SUBSCRIBED_TOPICS.contains("/topics/global"));

		// once registered, the next home screen does not register again
		Robolectric.buildActivity(HomeScreen.class).setup();
		// The second home screen must queue no registration, because the stored
		// REGISTRATION_COMPLETE flag is now yes.
		assertNull(started(app, GCMRegistrationIntentService.class));
	}

	@Test
	public void userCreatedMarksTheContactRegisteredAndStoresItsKey() throws Exception {
		String csr = Utils.getStringPref(app, "storeCSR");
		// otherUser returns text whose part before the first colon is the new user's number.
		String friend = TestUsers.otherUser(csr).split(":")[0];
		// The contact is stored with a +91 prefix while the push carries the bare number, so the
		// handler has to match across that prefix.
		Utils.getContactManager(app).addContactsAll(Arrays.asList(new Contact("Friend", "+91" + friend, "unregister", null)));

		push("messageType", "UserCreated", "userId", friend);
		Contact contact = Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0);
		assertEquals("register", contact.getContactType());
		assertTrue(updates.contains("UPDATE_CHAT_INFO"));

		// UserCreated also queues GetPublicKeyService, with the bare number as userName.
		Intent getKey = started(app, GetPublicKeyService.class);
		assertEquals(friend, getKey.getStringExtra("userName"));
		Robolectric.buildIntentService(GetPublicKeyService.class, getKey).create().startCommand(0, 1);
		waitFor(() -> Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0).getPublicKey() != null, 10000);
		// The key fetched must be, byte for byte, the public key read from the CSR the friend was
		// created with.
		assertArrayEquals(Encryption.readPublicKey(csr, app).getEncoded(),
				Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0).getPublicKey());
	}
	@Test
	public void broadcastIsStoredAndNotifiedUnlessItsChatIsOpen() throws Exception {
		final List<String> events = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Each my-event broadcast is recorded as message|broadcastId, so one string checks
				// both extras.
				events.add(intent.getStringExtra("message") + "|" + intent.getStringExtra("broadcastId"));
			}
		}, new IntentFilter("my-event"));
		// The broadcast id is the sender's number, an underscore and the current time, which keeps
		// it unique across runs.
		String friend = TestUsers.newNumber(), id = friend + "_" + System.currentTimeMillis();
		push("messageType", "Broadcast", "message", broadcast(id, friend, "m1", "Lunch at one"));
		// Idling the main looper delivers the local broadcast and any work the handler posted to
		// it.
		shadowOf(Looper.getMainLooper()).idle();

		// The stored message id is the messageId joined to the broadcast id, as broadcast builds
		// it: m1 followed by id.
		assertEquals("Lunch at one", Utils.getBroadcastMessageManager(app).getBroadcastMessagesByMessageId("m1" + id).get(0).getMessageText());
		assertEquals("Lunch", Utils.getBroadcastManager(app).getBroadcastById(id).get(0).getTitle());
		// An int preference keyed by the broadcast id counts its messages: 1 here, 2 after the
		// second push.
		assertEquals(1, Utils.getIntPref(app, id));
		assertTrue(updates.contains("UPDATE_CHAT_INFO"));
		// The local broadcast's message is the sender's number, a colon and the decoded text.
		assertEquals(Arrays.asList(friend + ":Lunch at one|" + id), events);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// the open chat's messages are stored and counted, but raise no notification
		Utils.saveStringPref(app, "CHAT_WITH", friend);
		push("messageType", "Broadcast", "message", broadcast(id, friend, "m2", "Or two"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(id).size());
		assertEquals(2, Utils.getIntPref(app, id));
		// Still one event: the message to the open chat sent no local broadcast.
		assertEquals(1, events.size());
	}

	/** A broadcast from the sender to this phone, as the app's XML carries it, its text base64. */
	String broadcast(String id, String from, String messageId, String text) {
		// The text is base64 with line breaks removed so it stays inside one element; the message
		// id is messageId plus id, and this phone's number is both messageTo and the only
		// receiver, with an expiry far in the future.
		return "<broadcast><broadcastID>" + id + "</broadcastID><broadcastTitle>Lunch</broadcastTitle><broadcastMessage><messageId>"
				+ messageId + id + "</messageId><messageText>" + Utils.base64Encode(text).replaceAll("\n", "")
				+ "</messageText><mediaData></mediaData><contentType>0</contentType><messageFrom>" + from
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>false</isReplyAll><messageTo>" + number
				+ "</messageTo><messageFromDisplayName>" + from + "</messageFromDisplayName><messageDateTime>" + Utils.utcTimeStamp()
				+ "</messageDateTime></broadcastMessage><broadcastSenderUserID>" + from + "</broadcastSenderUserID><broadcastSenderDisplayName>"
				+ from + "</broadcastSenderDisplayName><lastUpdated>" + Utils.utcTimeStamp() + "</lastUpdated><broadcastExpiry>"
				+ "2099-01-01T00:00:00 +0000</broadcastExpiry><broadcastReceivers>" + number
				+ "</broadcastReceivers><broadcastColors>1</broadcastColors></broadcast>";
	}

	@Test
	public void broadcastLikeIsStoredThenUpdated() throws Exception {
		// The broadcast id starts with this user's number, making it one of this phone's own
		// broadcasts that the friend likes.
		String friend = TestUsers.newNumber(), id = number + "_" + System.currentTimeMillis();
		push("messageType", "BroadcastLike", "userId", friend, "broadcastId", id, "likeType", "1");
		assertEquals(1, Utils.getLikeManager(app).isLikeExist(id, friend).getLikeType());
		assertTrue(updates.contains("UPDATE_CHAT_INFO"));

		// A second like from the same user on the same broadcast replaces the first: one row, now
		// of type 2.
		push("messageType", "BroadcastLike", "userId", friend, "broadcastId", id, "likeType", "2");
		List<LikeModel> likes = Utils.getLikeManager(app).getLikeListById(id);
		assertEquals(1, likes.size());
		assertEquals(2, likes.get(0).getLikeType());
	}

	@Test
	public void userCreatedOfAnUnknownNumberOrAnUnknownTypeOnlyRefreshes() throws Exception {
		String friend = TestUsers.newNumber(), stranger = TestUsers.newNumber();
		Utils.getContactManager(app).addContactsAll(Arrays.asList(new Contact("Friend", "+91" + friend, "unregister", null)));

		// The push names a stranger rather than the stored contact.
		push("messageType", "UserCreated", "userId", stranger);
		assertEquals("unregister", Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0).getContactType());
		// GetPublicKeyService is queued even for a number that is not a contact.
		Intent getKey = started(app, GetPublicKeyService.class);
		assertEquals(stranger, getKey.getStringExtra("userName"));
		// One update for the push, and no other change.
		assertEquals(1, updates.size());

		push("messageType", "SomethingElse");
		// An unknown message type still raises exactly one more update.
		assertEquals(2, updates.size());
	}
}
