package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrorel.db.UtilsDatabase;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import org.json.JSONObject;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

	/** Each test is a new phone: the app keeps its tables' managers and its lists in statics, one set per process. */
	@Before
	public void newPhone() throws Exception {
		for (String name : new String[] { "BroadcastLikeManager", "BroadcastManager", "BrodcatMessageManager", "ContactManager",
				"GroupManager", "GroupUserManager", "UserManager" })
			setField(Class.forName("com.norrorel.db.Database" + name), null, "instance", null);
		setField(UtilsDatabase.class, null, "utils", null);
		setField(LeoForceApplication.class, null, "_dataController", null);
		for (String name : new String[] { "utilsDB", "dbBroadcastManger", "dbBroadcastMessageManger" })
			setField(LeoForceApplication.class, RuntimeEnvironment.getApplication(), name, null);
	}

	static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Registers another user at the API (on another phone); returns its "user:token:device" header. */
	static String otherUser() throws Exception {
		String number = TestUsers.newNumber();
		TestUsers.register(number, "phone-" + number);
		String verify = "{\"UserName\":\"" + number + "\",\"OTP\":\"" + TestUsers.otp(number) + "\",\"DeviceId\":\"phone-" + number + "\"}";
		JSONObject reply = new JSONObject(ServiceDeligate.getPostRequest(verify, TestUsers.API + "VerifyOTP", ""));
		return number + ":" + reply.getString("AuthToken") + ":phone-" + number;
	}

	/** This phone's "user:token:device" header. */
	static String me(Context context) {
		return Utils.getStringPref(context, "userName") + ":" + Utils.getStringPref(context, "userAuthToken") + ":" + Utils.getAndroidId(context);
	}

	/** Posts a broadcast message to the API's GCMBroadcast as SendGCMBroadcastAsync does; returns the broadcast id. */
	static String post(String sender, String to, String broadcastId, String title, String text) throws Exception {
		String from = sender.split(":")[0];
		String now = Utils.utcTimeStamp();
		String expiry = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").format(new java.util.Date(System.currentTimeMillis() + 3 * 86400000L));
		String message = "<broadcast><broadcastID>" + broadcastId + "</broadcastID><broadcastTitle>" + title
				+ "</broadcastTitle><broadcastMessage><messageId>" + to + "_MSG_" + System.nanoTime()
				+ "</messageId><isEncrypted>false</isEncrypted><messageText>"
				+ Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP)
				+ "</messageText><mediaData></mediaData><contentType>0</contentType><messageFrom>" + from
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>false</isReplyAll><messageTo>" + to
				+ "</messageTo><messageFromDisplayName>" + from + "</messageFromDisplayName><messageDateTime>" + now
				+ "</messageDateTime></broadcastMessage><broadcastSenderUserID>" + from
				+ "</broadcastSenderUserID><broadcastSenderDisplayName>" + to + "</broadcastSenderDisplayName><lastUpdated>" + now
				+ "</lastUpdated><broadcastExpiry>" + expiry + "</broadcastExpiry><broadcastReceivers>" + to
				+ "</broadcastReceivers><broadcastColors></broadcastColors></broadcast>";
		JSONObject body = new JSONObject();
		body.put("ReciverUserId", to);
		body.put("SenderUserId", from);
		body.put("Message", message);
		String reply = ServiceDeligate.getPostRequest(body.toString(), "http://127.0.0.1/MessageApi/api/GCMBroadcast", sender);
		assertEquals("success", new JSONObject(reply).getString("status"));
		return broadcastId;
	}

	/** Idles the main looper until the list shows the given number of rows. */
	static ListView rows(Fragment fragment, int count) throws InterruptedException {
		ListView list = (ListView) fragment.getView().findViewById(R.id.chatList);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (list.getAdapter() != null && list.getAdapter().getCount() == count)
				break;
		}
		assertNotNull(list.getAdapter());
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	/** The position of the list's row whose title is the given one. */
	static int at(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.title)))
				return i;
		throw new AssertionError("no row " + title);
	}

	static View row(ListView list, String title) {
		return list.getAdapter().getView(at(list, title), null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static Fragment shown(HomeScreen home) {
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void chatListTabShowsHistoryFromTheApiFiltersAndOpensAChat() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = otherUser();
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		String received = post(sender, me, other + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		post(me(app), other, me + "_" + System.currentTimeMillis(), "Quarterly report", "draft attached");

		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Fragment chats = shown(home);
		assertTrue(chats instanceof ChatListFragment);
		ListView list = rows(chats, 2);
		View lunch = row(list, "Lunch plans");
		assertEquals(other, text(lunch, R.id.displayName));
		assertEquals("see you at one", text(lunch, R.id.messageText));
		assertEquals("Expires in:", text(lunch, R.id.expiresText));
		assertEquals("2 days", text(lunch, R.id.expiryTime));
		assertEquals(other, text(row(list, "Quarterly report"), R.id.displayName));
		assertEquals(2, Utils.getBroadcastManager(app).getAllBroadcastLists().size());
		assertEquals(1, Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(received).size());

		((TextView) chats.getView().findViewById(R.id.messageSearch)).setText("LUNCH");
		assertEquals(1, list.getAdapter().getCount());
		chats.getView().findViewById(R.id.cancel).performClick();
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, at(list, "Lunch plans"), 0);
		Fragment chat = shown(home);
		assertTrue(chat instanceof OneTwoOneChatDetails);
		assertEquals(received, chat.getArguments().getString("broadCastId"));
	}

	@Test
	public void broadcastsTabPullsHistoryListsOwnBroadcastsAndOpensOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = otherUser();
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Fragment chats = shown(home);
		for (long end = System.currentTimeMillis() + 10000; !"true".equals(Utils.getStringPref(app, "IS_SYNC")) && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, chats.getView().findViewById(R.id.noActivity).getVisibility());

		post(sender, me, other + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		String mine = post(me(app), other, me + "_" + System.currentTimeMillis(), "Quarterly report", "draft attached");
		home.findViewById(R.id.broadcastLayout).performClick();
		Fragment broadcasts = shown(home);
		assertTrue(broadcasts instanceof BroadcastFragment);
		ListView list = rows(broadcasts, 1);
		View row = row(list, "Quarterly report");
		assertEquals(other, text(row, R.id.displayName));
		assertEquals("draft attached", text(row, R.id.messageText));

		list.performItemClick(null, 0, 0);
		Fragment chat = shown(home);
		assertTrue(chat instanceof OneTwoOneChatDetails);
		assertEquals(mine, chat.getArguments().getString("broadCastId"));
	}
}
