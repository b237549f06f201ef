/*
 * Robolectric tests that drive the chat-list and broadcasts tabs of HomeScreen against the live
 * API used by TestUsers. Helpers post broadcasts through GCMBroadcast the way the app does,
 * deliver pushes straight to MyGCMListenerService, and poll the main looper until a list shows the
 * expected rows. Each test signs up a fresh user and gets a second user from TestUsers. It then
 * checks what the rows show, what opening, searching and long-pressing do, and what stays in the
 * local tables and in the API's chat history.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrorel.gcm.MyGCMListenerService;
import com.norrorel.model.Broadcast;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends AppTest {

	/** Each test is a new phone: the app keeps its tables' managers and its lists in statics, one set per process. */
	/** This phone's "user:token:device" header. */
	static String me(Context context) {
		// Fields are joined with ':' in the order that post and history split or send them; post
		// takes the user id from the part before the first colon.
		return Utils.getStringPref(context, "userName") + ":" + Utils.getStringPref(context, "userAuthToken") + ":" + Utils.getAndroidId(context);
	}

	/** A broadcast message as the app sends it over XMPP or GCMBroadcast (text base64, not encrypted). */
	static String message(String from, String to, String broadcastId, String title, String text) throws Exception {
		// The send time fills both messageDateTime and lastUpdated, so the two always agree within
		// one message.
		String now = Utils.utcTimeStamp();
		// Expiry is 3 days less 1 hour ahead (259200000 - 3600000 = 255600000 ms, or 71 hours), so
		// a row built from it reads "2 days" rather than "3 days". The pattern with 'Z' writes the
		// local zone offset next to the local time.
		String expiry = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").format(new java.util.Date(System.currentTimeMillis() + 3 * 86400000L - 3600000L));
		// The messageId is built from the receiver and System.nanoTime(), so two messages built in
		// the same millisecond still get different ids.
		return "<broadcast><broadcastID>" + broadcastId + "</broadcastID><broadcastTitle>" + title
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
	}

	/** Posts a broadcast message to the API's GCMBroadcast as SendGCMBroadcastAsync does; returns the broadcast id. */
	static String post(String sender, String to, String broadcastId, String title, String text) throws Exception {
		// The sender is the "user:token:device" string, and its first field is the user id used as
		// SenderUserId and messageFrom.
		String from = sender.split(":")[0];
		JSONObject body = new JSONObject();
		body.put("ReciverUserId", to);
		body.put("SenderUserId", from);
		body.put("Message", message(from, to, broadcastId, title, text));
		String reply = ServiceDeligate.getPostRequest(body.toString(), TestUsers.API + "GCMBroadcast", sender);
		// A reply whose status is not "success" fails the test here, before any screen opens.
		assertEquals("success", new JSONObject(reply).getString("status"));
		return broadcastId;
	}

	/** Delivers a push to MyGCMListenerService as the phone does; extras in pairs. */
	static void push(String... extras) {
		// Each extra name is followed by its value, so an odd number of arguments ends with an
		// index past the end at extras[i + 1].
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGCMListenerService.class).putExtra("from", "gcm");
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// The service is created and given one start command with flags 0 and start id 1. The idle
		// that follows runs whatever the service posted to the main thread.
		Robolectric.buildService(MyGCMListenerService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the list shows the given number of rows. */
	static ListView rows(Fragment fragment, int count) throws InterruptedException {
		ListView list = (ListView) fragment.getView().findViewById(R.id.chatList);
		// Polls for at most 10 seconds, idling the looper and then sleeping 50 ms each round. It
		// stops as soon as the adapter reports the count, and the asserts after the loop fail if
		// the count never came.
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
		// Each row view is built fresh with no view to reuse, just to read its title. The first
		// matching row wins, and a missing title fails the test with the title in the message.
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
		// Idling first lets a pending fragment transaction commit, so the fragment returned is the
		// one now in fragmentContainer.
		shadowOf(Looper.getMainLooper()).idle();
		return home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void chatListTabShowsHistoryFromTheApiFiltersAndOpensAChat() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		// One broadcast is received from the other user and one is sent by this phone. The chat
		// list is expected to show both, two rows in all.
		String received = post(sender, me, other + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		post(me(app), other, me + "_" + System.currentTimeMillis(), "Quarterly report", "draft attached");

		HomeScreen home = home();
		Fragment chats = shown(home);
		assertTrue(chats instanceof ChatListFragment);
		ListView list = rows(chats, 2);
		View lunch = row(list, "Lunch plans");
		assertEquals(other, text(lunch, R.id.displayName));
		assertEquals("see you at one", text(lunch, R.id.messageText));
		assertEquals("Expires in:", text(lunch, R.id.expiresText));
		// 71 hours left shows as whole days, rounded down to "2 days".
		assertEquals("2 days", text(lunch, R.id.expiryTime));
		assertEquals(other, text(row(list, "Quarterly report"), R.id.displayName));
		assertEquals(2, Utils.getBroadcastManager(app).getAllBroadcastLists().size());
		assertEquals(1, Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(received).size());

		((TextView) chats.getView().findViewById(R.id.messageSearch)).setText("LUNCH");
		assertEquals(1, list.getAdapter().getCount());
		chats.getView().findViewById(R.id.cancel).performClick();
		assertEquals(2, list.getAdapter().getCount());

		// Clicks by position with no view. The opened chat must carry the received broadcast's id
		// under "broadCastId".
		list.performItemClick(null, at(list, "Lunch plans"), 0);
		Fragment chat = shown(home);
		assertTrue(chat instanceof OneTwoOneChatDetails);
		assertEquals(received, chat.getArguments().getString("broadCastId"));
	}

	@Test
	public void aFirstHistorySyncThatCannotReachTheApiIsTriedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		post(sender, me, sender.split(":")[0] + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		ProxySelector network = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // no network for HTTP while HomeScreen opens
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getScheme().startsWith("http") ? Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : network.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		HomeScreen home;
		try {
			home = home();
		} finally {
			// Restored in finally, so the tab switch later in this test, and any later test,
			// reaches the API again.
			ProxySelector.setDefault(network);
		}
		// The failed first sync leaves no rows, so the empty-state view is shown.
		assertEquals(View.VISIBLE, shown(home).getView().findViewById(R.id.noActivity).getVisibility());

		// Going to settings and back to chats must run the history sync again; the broadcast
		// posted before the failure then appears as the one row.
		home.findViewById(R.id.settingsLayout).performClick();
		assertTrue(shown(home) instanceof SettignsFragment);
		home.findViewById(R.id.chatLayout).performClick();
		assertEquals("see you at one", text(row(rows(shown(home), 1), "Lunch plans"), R.id.messageText));
	}

	@Test
	public void broadcastsTabPullsHistoryListsOwnBroadcastsAndOpensOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		HomeScreen home = home();
		Fragment chats = shown(home);
		// Waits up to 10 seconds for the "IS_SYNC" pref to read "true", so the first sync is done
		// before anything is posted. The empty history then leaves the empty-state view visible.
		for (long end = System.currentTimeMillis() + 10000; !"true".equals(Utils.getStringPref(app, "IS_SYNC")) && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, chats.getView().findViewById(R.id.noActivity).getVisibility());

		post(sender, me, other + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		String mine = post(me(app), other, me + "_" + System.currentTimeMillis(), "Quarterly report", "draft attached");
		// Both broadcasts were posted after the chat tab synced, so the broadcasts tab must fetch
		// history itself. It is expected to list only the one this user sent.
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

	@Test
	public void pushesMarkRowsUnreadAndLikeCountsOpenTheLikers() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		String mine = post(me(app), other, me + "_" + System.currentTimeMillis(), "Quarterly report", "draft attached");
		HomeScreen home = home();
		Fragment chats = shown(home);
		ListView list = rows(chats, 1);
		// Nothing unread exists for a broadcast this user sent, so its badge is hidden rather than
		// showing zero.
		assertEquals(View.GONE, row(list, "Quarterly report").findViewById(R.id.unreadCount).getVisibility());

		String lunch = other + "_" + System.currentTimeMillis();
		// Both pushes carry the same broadcast id, so they land in one row. The badge counts 2 and
		// the text shows the later message.
		push("messageType", "Broadcast", "message", message(other, me, lunch, "Lunch plans", "see you at one"));
		push("messageType", "Broadcast", "message", message(other, me, lunch, "Lunch plans", "or at two"));
		list = rows(chats, 2);
		View row = row(list, "Lunch plans");
		assertEquals(View.VISIBLE, row.findViewById(R.id.unreadCount).getVisibility());
		assertEquals("2", text(row, R.id.unreadCount));
		assertEquals("or at two", text(row, R.id.messageText));

		String[] likers = { other, TestUsers.newNumber(), TestUsers.newNumber() };
		// likeType 1, 2 and 3 each come from a different user. The three counters (interested,
		// dislike, concider) are each expected to read "1".
		for (int type = 1; type <= 3; type++)
			push("messageType", "BroadcastLike", "userId", likers[type - 1], "broadcastId", mine, "likeType", String.valueOf(type));
		ViewGroup likes = (ViewGroup) row(list, "Quarterly report").findViewById(R.id.likeLayout);
		// Likes arrive through pushes handled on the looper, so this waits up to 5 seconds for all
		// three children to be added.
		for (long end = System.currentTimeMillis() + 5000; likes.getChildCount() < 3 && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, likes.getChildCount());
		assertEquals("1", text(likes, R.id.interested));
		assertEquals("1", text(likes, R.id.dislike));
		assertEquals("1", text(likes, R.id.concider));
		// Tapping the dislike counter is expected to start DisplayBroadcastLikeList, which lists
		// all three likers in the order they liked.
		likes.findViewById(R.id.dislikeLinear).performClick();
		Intent next = LaunchTest.nextStarted(home, 1000);
		assertEquals(DisplayBroadcastLikeList.class.getName(), next.getComponent().getClassName());
		DisplayBroadcastLikeList likeList = Robolectric.buildActivity(DisplayBroadcastLikeList.class, next).setup().get();
		ListView users = likeList.findViewById(R.id.likeUserList);
		assertEquals(3, users.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
			assertEquals(likers[i], text(users.getAdapter().getView(i, null, users), R.id.likeName));

		list.performItemClick(null, at(list, "Lunch plans"), 0);
		assertTrue(shown(home) instanceof OneTwoOneChatDetails);
		// Opening the chat resets the int pref keyed by the broadcast id, which holds the unread
		// count, to 0.
		assertEquals(0, Utils.getIntPref(app, lunch));
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnLikesAndAnHourAndAHalfLeftShowsOneHour() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		// The "_1" and "_2" infixes keep the two ids apart even when both are built in the same
		// millisecond.
		String report = post(me(app), other, me + "_1" + System.currentTimeMillis(), "Quarterly report", "draft attached");
		// Ninety minutes ahead is expected to show as "1 hour", rounded down from 1.5 hours.
		String soon = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").format(new java.util.Date(System.currentTimeMillis() + 90 * 60000L));
		String budget = message(me, other, me + "_2" + System.currentTimeMillis(), "Budget", "numbers inside")
				.replaceFirst("<broadcastExpiry>[^<]*", "<broadcastExpiry>" + soon);
		ServiceDeligate.getPostRequest(new JSONObject().put("ReciverUserId", other).put("SenderUserId", me).put("Message", budget).toString(),
				TestUsers.API + "GCMBroadcast", me(app));
		HomeScreen home = home();
		push("messageType", "BroadcastLike", "userId", other, "broadcastId", report, "likeType", "1");

		// each list, scrolled so that the report's row is drawn again for the budget before the report's likes are counted
		for (int tab : new int[] { R.id.chatLayout, R.id.broadcastLayout }) {
			home.findViewById(tab).performClick();
			ListView list = rows(shown(home), 2);
			int at = at(list, "Quarterly report"), then = at(list, "Budget");
			settle();
			View recycled = list.getAdapter().getView(at, null, list);
			// The report's row view is passed in as the view to reuse for the budget row. After
			// settling, it must hold none of the report's like views and must show the budget's
			// expiry.
			list.getAdapter().getView(then, recycled, list);
			settle();
			assertEquals(0, ((ViewGroup) recycled.findViewById(R.id.likeLayout)).getChildCount());
			assertEquals("1 hour", text(recycled, R.id.expiryTime));
		}
	}

	/** The broadcast ids in the user's history at the API. */
	static String history(Context app) {
		// Returns the raw reply for the first 30 entries of this user's history, sending the same
		// user, token and device as the header.
		return ServiceDeligate.getData(TestUsers.API + "chathistory?username=" + Utils.getStringPref(app, "userName") + "&start=0&count=30",
				Utils.getStringPref(app, "userName"), Utils.getStringPref(app, "userAuthToken"), Utils.getAndroidId(app));
	}

	/** Long-presses the row with the title and answers the dialog with the button. */
	static void longPress(ListView list, String title, int button) {
		int at = at(list, title);
		// The listener is called directly with no view, at the row's position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, 0);
		// BUTTON_NEGATIVE leaves the row in place and BUTTON_POSITIVE deletes it, as the
		// assertions in the test that follows show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressDeletesInTheTablesAndOwnBroadcastsAtTheApi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		String received = post(sender, me, other + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		String report = post(me(app), other, me + "_1" + System.currentTimeMillis(), "Quarterly report", "draft attached");
		String budget = post(me(app), other, me + "_2" + System.currentTimeMillis(), "Budget", "numbers inside");
		HomeScreen home = home();
		Fragment chats = shown(home);
		ListView list = rows(chats, 3);

		longPress(list, "Quarterly report", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, list.getAdapter().getCount());
		longPress(list, "Lunch plans", DialogInterface.BUTTON_POSITIVE);
		longPress(list, "Quarterly report", DialogInterface.BUTTON_POSITIVE);
		// Deleting the received broadcast and this user's report leaves only the budget, both in
		// the list and in the broadcast table.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, Utils.getBroadcastManager(app).getAllBroadcastLists().size());
		// Deletion at the API is not waited on by the click, so this polls the history for up to 5
		// seconds.
		for (long end = System.currentTimeMillis() + 5000; history(app).contains(report) && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		String atApi = history(app);
		// Only the broadcast this user sent is expected to be gone from the API; the received one
		// stays in the history.
		assertFalse(atApi.contains(report));
		assertTrue(atApi.contains(received));
		assertTrue(atApi.contains(budget));
		EditText search = chats.getView().findViewById(R.id.messageSearch);
		search.setText("report");
		// Searching must not bring back the deleted row, and clearing the query shows the one
		// remaining row again.
		assertEquals(0, list.getAdapter().getCount());
		search.setText("");
		assertEquals(1, list.getAdapter().getCount());

		home.findViewById(R.id.broadcastLayout).performClick();
		list = rows(shown(home), 1);
		longPress(list, "Budget", DialogInterface.BUTTON_POSITIVE);
		// Deleting the last own broadcast from the broadcasts tab empties the table and brings up
		// the empty-state view.
		assertEquals(View.VISIBLE, shown(home).getView().findViewById(R.id.noActivity).getVisibility());
		assertEquals(0, Utils.getBroadcastManager(app).getAllBroadcastLists().size());
		for (long end = System.currentTimeMillis() + 5000; history(app).contains(budget) && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertFalse(history(app).contains(budget));
	}

	@Test
	public void historyRepliesWithOneOrSeveralBroadcastsAndMessagesAreParsed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String sender = TestUsers.otherUser(null);
		String me = TestUsers.signUp(app);
		String other = sender.split(":")[0];
		// A new user's history parses to an empty list.
		assertEquals(0, Utils.parseChatHistory(history(app)).size());

		String lunch = post(sender, me, other + "_" + System.currentTimeMillis(), "Lunch plans", "see you at one");
		List<Broadcast> one = Utils.parseChatHistory(history(app));
		assertEquals(1, one.size());
		assertEquals(lunch, one.get(0).getId());
		assertEquals("Lunch plans", one.get(0).getTitle());
		assertEquals(other, one.get(0).getSenderUserId());
		assertEquals(1, one.get(0).getBroadcastList().size());
		assertEquals("see you at one", one.get(0).getLastMessageUpdated());

		// Posting again with the lunch id adds a second message to the same broadcast instead of
		// creating another one.
		post(me(app), other, lunch, "Lunch plans", "one is fine");
		String report = post(me(app), other, me + "_" + System.currentTimeMillis(), "Quarterly report", "draft attached");
		List<Broadcast> several = Utils.parseChatHistory(history(app));
		assertEquals(2, several.size());
		// The order of broadcasts in the history is not relied on, so each one is picked by its
		// id.
		Broadcast both = several.get(0).getId().equals(lunch) ? several.get(0) : several.get(1);
		assertEquals(2, both.getBroadcastList().size());
		assertEquals("see you at one", both.getBroadcastList().get(0).getMessageText());
		assertEquals("one is fine", both.getLastMessageUpdated());
		Broadcast mine = both == several.get(0) ? several.get(1) : several.get(0);
		assertEquals(report, mine.getId());

		// a broadcast that comes with no messages is kept with those after it, and merges alone into the list
		List<Broadcast> emptied = Utils.parseChatHistory(history(app).replaceFirst("<BroadcastMessages>.*?</BroadcastMessages>", "<BroadcastMessages></BroadcastMessages>"));
		// The message-less broadcast is still parsed, and it comes first. The rest of the reply is
		// still parsed after it.
		assertEquals(2, emptied.size());
		assertEquals(0, emptied.get(0).getBroadcastList().size());
		assertEquals(report, emptied.get(0).getId());
		// The full list goes in first, then only the message-less broadcast. The object stored
		// earlier for the report is then expected to show its title as its last message.
		LeoForceApplication.getDataController().setBroadCastData(several);
		LeoForceApplication.getDataController().setBroadCastData(emptied.subList(0, 1));
		assertEquals("Quarterly report", mine.getLastMessageUpdated());
	}
}
