/*
 * Covers what happens when the network comes back and what the settings screen does.
 * connectivityChange sets the shadow ConnectivityManager's mobile and wifi state and then delivers
 * the connectivity broadcast; failedMessage seeds a MSG_FAILED message with its broadcast; status
 * reads the stored send status back. The resend test runs the queued ConnectionService before
 * SendFailedMessages, because resending needs an authenticated XMPP connection. The settings test
 * clicks through HomeScreen's views and dialogs and checks preferences, fragments and started
 * intents.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.services.SendFailedMessages;
import com.norrorel.services.SendVideoService;
import com.norrorel.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RecoveryAndSettingsTest extends AppTest {

	Application app;
	String number;

	@Before
	public void signUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		number = TestUsers.signUp(app);
	}


	/** Sets mobile and wifi up or down, then delivers the connectivity change as the phone does. */
	void connectivityChange(boolean mobileUp) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile alone decides whether the phone counts as online; wifi is always set down below.
		NetworkInfo.State mobile = mobileUp ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				mobileUp ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper runs the receiver that handles the connectivity broadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A text message stored MSG_FAILED with its broadcast, as NewBroadcast stores one when offline. */
	BroadcastMessage failedMessage(String to, String text) {
		// nanoTime keeps ids distinct when one test seeds several messages.
		String id = number + "_" + System.nanoTime();
		BroadcastMessage msg = new BroadcastMessage(id, "0", "true", "false", "", Utils.utcTimeStamp(), number,
				to + "_MSG_" + System.nanoTime(), to, number, text);
		// The status is set before the message is stored, so the stored row is the failed one the
		// resend looks for.
		msg.setSentStatus("MSG_FAILED");
		Utils.getBroadcastMessageManager(app).addMessage(msg);
		Utils.getBroadcastManager(app).addBroadcast(new Broadcast(id, null, "2099-01-01T00:00:00 +0000", "1", to, number,
				number, text, "0", "", Utils.utcTimeStamp(), text));
		return msg;
	}

	String status(BroadcastMessage msg) {
		// Reads the first stored row with the message's id; it throws if that message is not
		// stored.
		return Utils.getBroadcastMessageManager(app).getBroadcastMessagesByMessageId(msg.getMessageID()).get(0).getSentStatus();
	}

	@Test
	public void aConnectionResendsFailedMessagesOverXmpp() throws Exception {
		String friend = TestUsers.newNumber();
		BroadcastMessage failed = failedMessage(friend, "Sent when online");

		connectivityChange(true);
		// A connection queues ConnectionService first, then SendVideoService with pending set to
		// pending, and nothing else at once.
		Intent connection = shadowOf(app).getNextStartedService();
		assertEquals(ConnectionService.class.getName(), connection.getComponent().getClassName());
		Intent videos = shadowOf(app).getNextStartedService();
		assertEquals(SendVideoService.class.getName(), videos.getComponent().getClassName());
		assertEquals("pending", videos.getStringExtra("pending"));
		assertNull(shadowOf(app).getNextStartedService());
		// SendFailedMessages is queued only after a delay, so the test sleeps past it.
		Thread.sleep(1200);
		Intent resend = shadowOf(app).getNextStartedService();
		assertEquals(SendFailedMessages.class.getName(), resend.getComponent().getClassName());

		Robolectric.buildIntentService(ConnectionService.class, connection).create().startCommand(0, 1);
		// Polls for up to 15 seconds until the static connection is authenticated as this user,
		// whose address starts with the number.
		waitFor(() -> LeoForceApplication.connecton != null && LeoForceApplication.connecton.isAuthenticated()
				&& LeoForceApplication.connecton.getUser().startsWith(number), 15000);
		Robolectric.buildIntentService(SendFailedMessages.class, resend).create().startCommand(0, 1);
		waitFor(() -> status(failed).equals("MSG_SENT"), 10000);
		assertEquals("MSG_SENT", status(failed));
		// The API writes its state file asynchronously, so the test waits until the message id
		// shows up in it.
		waitFor(() -> Files.readAllLines(Paths.get("/tmp/norrorel-api/state.json")).toString().contains(failed.getMessageID()), 5000);
		JSONObject atApi = new JSONObject(new String(Files.readAllBytes(Paths.get("/tmp/norrorel-api/state.json"))))
				.getJSONObject("messages").getJSONObject(failed.getMessageID());
		assertEquals(number, atApi.getString("MessageFrom"));
		assertEquals(friend, atApi.getString("MessageTo"));
	}

	@Test
	public void withNoNetworkNothingStarts() throws Exception {
		connectivityChange(false);
		Thread.sleep(1200);
		// With both networks down nothing is queued, not even after the delay.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void settingsChangeTheDefaultExpiryOpenAboutAndTellAFriend() throws Exception {
		HomeScreen home = home();
		home.findViewById(R.id.settingsLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The default expiry reads 7 Days before any change.
		assertEquals("7 Days", ((TextView) home.findViewById(R.id.defaultExpiry)).getText().toString());

		home.findViewById(R.id.expiery).performClick();
		AlertDialog times = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 Day", shadowOf(times).getItems()[5].toString());
		// Item 5 is 1 Day, which is stored in defaultExpiryTime as 1440, the minutes in 24 hours.
		shadowOf(times).clickOnItem(5);
		assertEquals("1 Day", ((TextView) home.findViewById(R.id.defaultExpiry)).getText().toString());
		assertEquals("1440", Utils.getStringPref(app, "defaultExpiryTime"));
		long expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").parse(Utils.utcTimeStampByExpiry(home)).getTime();
		// The expiry timestamp must fall within 5 seconds of now plus 86,400,000 ms, which is 24 ×
		// 3600 × 1000.
		assertEquals(System.currentTimeMillis() + 24 * 3600 * 1000L, expiry, 5000);

		home.findViewById(R.id.about).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AboutFragment);
		// Back from About returns to the settings fragment without finishing, and the chosen
		// expiry still shows.
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertTrue(home.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettignsFragment);
		assertEquals("1 Day", ((TextView) home.findViewById(R.id.defaultExpiry)).getText().toString());

		home.findViewById(R.id.tellafriend).performClick();
		// Item 0 starts a chooser wrapping a plain-text ACTION_SEND that carries the invite text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(home.getString(R.string.invite_msg_text), send.getStringExtra(Intent.EXTRA_TEXT));
		home.findViewById(R.id.tellafriend).performClick();
		// Item 1 opens an ACTION_VIEW intent with the invite text as sms_body.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals(home.getString(R.string.invite_msg_text), sms.getStringExtra("sms_body"));

		// Back from settings finishes HomeScreen.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
