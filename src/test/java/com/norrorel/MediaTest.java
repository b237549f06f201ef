/*
 * Sends photo, voice and video from user A, this app, to user B, who is logged in straight through
 * Smack. B then sends each file back, and the test checks the upload, the XML body B gets, the
 * download into the inbox folders and the viewer intent a tap starts. Setup registers B, signs up
 * A, stores a broadcast between them, waits for HomeScreen's XMPP login and puts
 * OneTwoOneChatDetails for that broadcast in the fragment container. Tests drive the chat through
 * onActivityResult and run the services it starts by hand with buildIntentService. ffmpeg makes
 * the media and ffprobe measures it. Other tests cover picks that send nothing, pending videos
 * after a restart and upload replies.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norrorel.model.BroadcastMessage;
import com.norrorel.services.DownloadFile;
import com.norrorel.services.SendImageService;
import com.norrorel.services.SendVideoService;
import com.norrorel.utils.Constants;
import com.norrorel.utils.Utils;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Photo, voice and video from this phone (user A) to user B and back, through the app's classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTest {

	Application app;
	String a, b;
	/**
	 * B's own XMPP connection, opened in setup and disconnected after each test.
	 */
	XMPPTCPConnection bPhone;
	/**
	 * Filled by Smack's listener thread and drained by receivedByB on the test thread, hence a
	 * blocking queue.
	 */
	final LinkedBlockingQueue<String> toB = new LinkedBlockingQueue<String>();
	HomeScreen home;
	OneTwoOneChatDetails chat;
	/**
	 * A's number plus the current milliseconds, so every run stores a new broadcast.
	 */
	String broadcastId;
	/**
	 * Set by receivedFromB to the list position of B's row, and read again by shownAgain and the
	 * long-press check.
	 */
	int rowPosition;

	@Before
	public void twoUsersAndAChat() throws Exception {
		app = RuntimeEnvironment.getApplication();
		b = TestUsers.newNumber();
		String bPassword = TestUsers.register(b, "phone-" + b).get("Password");
		a = TestUsers.signUp(app);
		// B logs in to the same server as the app, on port 5222 with resource test.
		bPhone = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(b + "@" + Constants.SERVER, bPassword).setServiceName(Constants.SERVER)
				.setHost(Constants.SERVER).setPort(5222).setResource("test").build());
		// These mechanism lists are static in SASLAuthentication, so PLAIN instead of DIGEST-MD5
		// holds for every connection in the JVM, the app's included.
		SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
		SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
		bPhone.connect().login();
		// Only chat-type stanzas reach the listener, so the cast to Message holds; only their
		// bodies are kept.
		bPhone.addAsyncStanzaListener(s -> toB.add(((Message) s).getBody()), MessageTypeFilter.CHAT);
		// A broadcast from A to B, stored as NewBroadcast stores what it sent
		broadcastId = a + "_" + System.currentTimeMillis();
		// Stores A's broadcast through the app's own storeBroadcastsToDb, so the chat has a
		// broadcast id, a receiver and a sender to work with.
		LeoForceApplication.getAppContxt().storeBroadcastsToDb("Media", "<broadcast><broadcastID>" + broadcastId
				+ "</broadcastID><broadcastTitle>Media</broadcastTitle><broadcastMessage><messageId>" + b + "_MSG_1"
				+ "</messageId><messageText></messageText><mediaData></mediaData><contentType>0</contentType><messageFrom>" + a
				+ "</messageFrom><isBroadcastMessage>true</isBroadcastMessage><isReplyAll>false</isReplyAll><messageTo>" + b
				+ "</messageTo><messageFromDisplayName>" + a + "</messageFromDisplayName><messageDateTime>" + Utils.utcTimeStamp()
				+ "</messageDateTime></broadcastMessage><broadcastSenderUserID>" + a + "</broadcastSenderUserID>"
				+ "<broadcastSenderDisplayName>" + b + "</broadcastSenderDisplayName><lastUpdated>" + Utils.utcTimeStamp()
				+ "</lastUpdated><broadcastExpiry>2099-01-01T00:00:00</broadcastExpiry><broadcastReceivers>" + b
				+ "</broadcastReceivers><broadcastColors></broadcastColors></broadcast>", "local");
		// HomeScreen logs in to XMPP; the broadcast's details open as the chat list opens them
		home = home();
		// Polls up to 10 seconds until the app's static connection exists and is authenticated,
		// since media can only go out after login.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (LeoForceApplication.connecton == null || !LeoForceApplication.connecton.isAuthenticated()); Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		chat = new OneTwoOneChatDetails();
		Bundle args = new Bundle();
		args.putString("broadCastId", broadcastId);
		chat.setArguments(args);
		FragmentManager fm = home.getFragmentManager();
		fm.beginTransaction().replace(R.id.fragmentContainer, chat).commit();
		// Runs the replace at once so the chat's view exists before tests look up its list and
		// buttons.
		fm.executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void logOut() {
		// Null when setup failed before B's connection was made.
		if (bPhone != null)
			bPhone.disconnect();
	}

	/** The last start of a service of the class that the app asked for. */
	Intent started(Class<?> cls) {
		Intent last = null;
		// Drains every started service, keeping the last one of the class. The drain means a later
		// call sees only services started after this one.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			if (i.getComponent().getClassName().equals(cls.getName()))
				last = i;
		assertNotNull(cls.getSimpleName() + " not started", last);
		return last;
	}

	/** B's phone sends the media back to A as the app sends a file; returns A's list row for it. */
	View receivedFromB(int type, String url) throws Exception {
		// The stored broadcast is what prepareFileSendBroadcast builds B's file message from.
		com.norrorel.model.Broadcast broadcast = Utils.getBroadcastManager(app).getBroadcastById(broadcastId).get(0);
		ChatManager.getInstanceFor(bPhone).createChat(a + "@" + Constants.SERVER)
				.sendMessage(Utils.prepareFileSendBroadcast("", broadcast, b, a, "false", type, url));
		ListView list = (ListView) chat.getView().findViewById(R.id.chatDetailList);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (((BroadcastMessage) list.getAdapter().getItem(i)).getMessageFrom().equals(b)) {
					rowPosition = i;
					// A null convertView makes the adapter build a fresh row, so the state shown
					// is current.
					return list.getAdapter().getView(i, null, list);
				}
		}
		throw new AssertionError("A received nothing");
	}

	/** The row drawn again, after the chat was told of a change. */
	View shownAgain() {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) chat.getView().findViewById(R.id.chatDetailList);
		// Built fresh after idling, so it shows changes such as a finished download.
		return list.getAdapter().getView(rowPosition, null, list);
	}

	/** Waits for the body that B's phone receives, idling the main looper. */
	String receivedByB() throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			// The 50 ms poll timeout also serves as the wait between looper idles.
			String body = toB.poll(50, TimeUnit.MILLISECONDS);
			if (body != null)
				return body;
		}
		throw new AssertionError("B received nothing");
	}

	static String tag(String xml, String name) {
		// Takes the text of the first element with that name. For tag("<a><b>x</b></a>", "b"):
		// "<b>" is at 3, 3 + 1 + 2 = 6, "</b>" is at 7, giving "x".
		return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
	}

	@Test
	public void photoGoesToBAndComesBackDownloaded() throws Exception {
		File photo = new File(app.getCacheDir(), "picked photo.jpg");
		// ffmpeg writes one 640x480 test-pattern frame as the picked photo.
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=640x480", "-frames:v", "1", photo.getAbsolutePath()).start();
		assertEquals(0, p.waitFor());
		// picked from the gallery: previewed in ShowImagesAttached, then Send
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent preview = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(1, preview.getIntExtra("filetype", 0));
		ShowImagesAttached show = Robolectric.buildActivity(ShowImagesAttached.class, preview).setup().get();
		show.findViewById(R.id.send).performClick();
		// The preview's result, under request code 101, makes the chat start SendImageService.
		chat.onActivityResult(101, Activity.RESULT_OK, shadowOf(show).getResultIntent());
		// handleIntent runs the upload and send on the test thread. The service instance is kept
		// so the second photo goes through the same one.
		SendImageService images = Robolectric.buildIntentService(SendImageService.class, started(SendImageService.class)).create().handleIntent().get();
		String body = receivedByB();
		String url = tag(body, "mediaData");
		assertEquals("1", tag(body, "contentType"));
		// a next photo whose file is gone, handled by the same running service: nothing is uploaded or sent
		chat.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("filePath", app.getCacheDir() + "/gone.jpg").putExtra("jobberId", a));
		Intent next = started(SendImageService.class);
		// Called directly, with the path and message ids from the start intent the chat just made.
		images.sendImageToServer(a, next.getStringExtra("filePath"), next.getStringExtra("messageIds"));
		// Waits 300 ms to give any message time to reach B, then expects none.
		Thread.sleep(300);
		assertEquals(null, toB.poll());
		try (InputStream in = new URL(url).openStream()) {
			// The uploaded URL must serve a decodable image.
			assertNotNull(BitmapFactory.decodeStream(in));
		}
		// B sends it back; the list shows it, a tap downloads it into the inbox and opens it
		View row = receivedFromB(1, url);
		row.findViewById(R.id.realImage).performClick();
		// The tap starts DownloadFile, which is run here to write the file into the inbox.
		Robolectric.buildIntentService(DownloadFile.class, started(DownloadFile.class)).create().handleIntent();
		// The inbox file is named by the URL's last path segment.
		String name = url.substring(url.lastIndexOf('/') + 1);
		assertNotNull(BitmapFactory.decodeFile(Constants.pathToBUIInbox + "/" + name));
		// Once downloaded, the same tap opens a viewer instead of downloading again.
		shownAgain().findViewById(R.id.realImage).performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		// a long press on it offers delete alone, and lifting the finger opens no viewer
		ListView list = (ListView) chat.getView().findViewById(R.id.chatDetailList);
		// Selecting the row lays it out, and getChildAt counts only laid-out children, hence the
		// offset by the first visible position.
		list.setSelection(rowPosition);
		shadowOf(Looper.getMainLooper()).idle();
		View image = list.getChildAt(rowPosition - list.getFirstVisiblePosition()).findViewById(R.id.realImage);
		shadowOf(home).clearNextStartedActivities();
		long down = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advances the looper past the long-press timeout so the long press fires before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		image.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// copySelected is hidden, leaving delete as the only action on an image.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.copySelected).getVisibility());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void voiceGoesToBAndComesBackDownloaded() throws Exception {
		// The compose-audio button starts AudioCapture for a result.
		chat.getView().findViewById(R.id.composeAudio).performClick();
		AudioCapture capture = Robolectric.buildActivity(AudioCapture.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		// The first child of the content view is taken as the record button: the first click
		// starts recording, the second stops it and sets the result.
		View record = ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		record.performClick();
		record.performClick();
		Intent recorded = shadowOf(capture).getResultIntent();
		// Known bytes are written where the chat reads the recording, named by the fileName extra
		// plus .3gp, so the upload and download can be compared with them.
		Files.write(new File(Constants.pathToBUIVoiceSent, recorded.getStringExtra("fileName") + ".3gp").toPath(),
				"AMR voice".getBytes()); // what the microphone recorded
		// Request code 104 hands the recording to the chat, which uploads and sends it with
		// content type 2.
		chat.onActivityResult(104, Activity.RESULT_OK, recorded);
		String body = receivedByB();
		String url = tag(body, "mediaData");
		assertEquals("2", tag(body, "contentType"));
		try (InputStream in = new URL(url).openStream()) {
			assertEquals("AMR voice", new String(in.readAllBytes()));
		}
		// B sends it back: the list downloads it into the inbox, and a tap plays it
		View voice = ((ViewGroup) receivedFromB(2, url).findViewById(R.id.messageContainer)).getChildAt(0);
		// Waits up to 5 seconds until the voice view has a click listener, after which the
		// downloaded file is expected in the inbox without any tap.
		for (long end = System.currentTimeMillis() + 5000; !voice.hasOnClickListeners() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		File inbox = new File(Constants.pathToBUIVoiceInbox, url.substring(url.lastIndexOf('/') + 1));
		assertEquals("AMR voice", new String(Files.readAllBytes(inbox.toPath())));
		voice.performClick();
		assertEquals("audio/*", shadowOf(home).getNextStartedActivity().getType());
	}

	@Test
	public void videoGoesCompressedToBAndComesBackDownloaded() throws Exception {
		File clip = new File(app.getCacheDir(), "clip.mp4");
		// A one-second 640x480 test clip.
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=1:size=640x480", clip.getAbsolutePath()).start();
		assertEquals(0, p.waitFor());
		// picked from the gallery: previewed, copied into the sent folder, compressed and uploaded
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		Intent preview = shadowOf(home).getNextStartedActivityForResult().intent;
		// The preview is given filetype 4 for a video, unlike 1 for the photo.
		assertEquals(4, preview.getIntExtra("filetype", 0));
		ShowImagesAttached show = Robolectric.buildActivity(ShowImagesAttached.class, preview).setup().get();
		show.findViewById(R.id.send).performClick();
		// Request code 103 makes the chat start SendVideoService.
		chat.onActivityResult(103, Activity.RESULT_OK, shadowOf(show).getResultIntent());
		Robolectric.buildIntentService(SendVideoService.class, started(SendVideoService.class)).create().handleIntent();
		String body = receivedByB();
		String url = tag(body, "mediaData");
		assertEquals("3", tag(body, "contentType"));
		// The uploaded clip is 320x240, compressed from the 640x480 that was picked.
		assertEquals("320x240", size(download(url)));
		// B sends it back: a tap downloads it into the inbox, the next tap plays it
		View row = receivedFromB(3, url);
		row.findViewById(R.id.realImage).performClick();
		Robolectric.buildIntentService(DownloadFile.class, started(DownloadFile.class)).create().handleIntent();
		File inbox = new File(Constants.pathToBUIVideoInbox, url.substring(url.lastIndexOf('/') + 1));
		assertEquals("320x240", size(inbox));
		shownAgain().findViewById(R.id.realImage).performClick();
		assertEquals("video/*", shadowOf(home).getNextStartedActivity().getType());
	}

	@Test
	public void aPickOfNoKnownTypeOrAVideoGoneBeforeSendSendsNothing() throws Exception {
		// a picked file whose name gives no known type, or a pick that the gallery no longer has: nothing to preview
		File notes = new File(app.getCacheDir(), "notes");
		Files.write(notes.toPath(), "a note".getBytes());
		// A file name with no extension gives no type.
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		// An empty provider under the gallery authority, so the content URI below points at no
		// row.
		Robolectric.setupContentProvider(GroupTest.EmptyGallery.class, "gallery");
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
		// Neither pick started a preview.
		assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
		// a picked video deleted before Send: no result, and no empty copy in the sent folder
		File clip = new File(app.getCacheDir(), "gone" + System.nanoTime() + ".mp4");
		Files.write(clip.toPath(), "video".getBytes());
		chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		Intent preview = shadowOf(home).getNextStartedActivityForResult().intent;
		// The clip is deleted after the preview started but before Send.
		assertTrue(clip.delete());
		ShowImagesAttached show = Robolectric.buildActivity(ShowImagesAttached.class, preview).setup().get();
		show.findViewById(R.id.send).performClick();
		assertEquals(null, shadowOf(show).getResultIntent());
		assertTrue(!new File(Constants.pathToBUIVideoSent, clip.getName()).exists());
	}

	static String size(File video) throws Exception {
		// ffprobe prints each stream's size as width x height, e.g. 320x240; trim drops the
		// trailing newline.
		Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "stream=width,height",
				"-of", "csv=s=x:p=0", video.getAbsolutePath()).start();
		return new String(p.getInputStream().readAllBytes()).trim();
	}

	@Test
	public void afterARestartPendingVideosGoOutOnceAndFailedTextIsLeftToItsService() throws Exception {
		// Created in the sent folder, where ShowImagesAttached copies picked videos.
		File clip = new File(Constants.pathToBUIVideoSent, "clip.mp4"); // as ShowImagesAttached leaves it
		clip.getParentFile().mkdirs();
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=duration=1:size=640x480", clip.getAbsolutePath()).start();
		assertEquals(0, p.waitFor());
		Intent sent = new Intent().putExtra("filePath", clip.getAbsolutePath()).putExtra("jobberId", a);
		chat.onActivityResult(103, Activity.RESULT_OK, sent);
		// Separates the two sends in time; the test later expects two distinct message ids for the
		// same clip.
		Thread.sleep(5);
		chat.onActivityResult(103, Activity.RESULT_OK, sent); // the same clip twice, before the upload ran
		// A text message saved as pending, which after the restart must end up failed and not be
		// sent.
		Utils.saveBroadcastAsPending("offline text", java.util.Arrays.asList(b),
				Utils.getBroadcastManager(app).getBroadcastById(broadcastId).get(0), app);
		// the phone restarts: SplashScreen marks pending messages failed, HomeScreen sends pending videos
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Waits up to 5 seconds until getBroadcastMessagesByStatus returns nothing, once splash
		// has marked the pending messages.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !Utils
				.getBroadcastMessageManager(app).getBroadcastMessagesByStatus().isEmpty(); Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		// The pending extra makes SendVideoService send the pending videos rather than a given
		// file.
		Robolectric.buildIntentService(SendVideoService.class, new Intent().putExtra("pending", "pending")).create()
				.handleIntent();
		String first = receivedByB(), second = receivedByB();
		// Both messages carry the same uploaded file, each under its own message id.
		assertEquals(tag(first, "mediaData"), tag(second, "mediaData"));
		assertTrue(!tag(first, "messageId").equals(tag(second, "messageId")));
		assertEquals("320x240", size(download(tag(first, "mediaData"))));
		// A 300 ms grace period shows that no third message, text or video, goes to B.
		Thread.sleep(300);
		assertEquals(null, toB.poll());
		for (BroadcastMessage m : Utils.getBroadcastMessageManager(app).getBroadcastMessagesById(broadcastId))
			if (!m.getMessageText().equals("Media"))
				assertEquals(m.getContentType().equals("3") ? tag(first, "mediaData") + " MSG_SENT" : "offline text MSG_FAILED",
						(m.getContentType().equals("3") ? m.getMediaData() : m.getMessageText()) + " " + m.getSentStatus());
	}

	@Test
	public void uploadRepliesDecideWhatThePendingPhotoCarries() throws Exception {
		// /sdcard/p.jpg does not exist, and the service is never run here; only the message ids
		// from its start intent are used.
		chat.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("filePath", "/sdcard/p.jpg").putExtra("jobberId", a));
		String ids = started(SendImageService.class).getStringExtra("messageIds");
		BroadcastMessage pending = Utils.getBroadcastMessageManager(app).getBroadcastMessagesByMessageId(ids).get(0);
		// an error instead of the upload's reply: nothing goes out, the photo stays pending
		Utils.sendPendingFileBroadcasts("Error occurred! Http Status Code: 400", app, ids, 1);
		Thread.sleep(300);
		assertEquals(null, toB.poll());
		assertEquals("MSG_PENDING", Utils.getBroadcastMessageManager(app).getBroadcastMessagesByMessageId(ids).get(0).getSentStatus());
		// a reply naming two files: the message carries them, the receiver takes the first
		Utils.sendPendingFileBroadcasts("<FileUploadResponse><Files><string>http://h/File/1.jpg</string>"
				+ "<string>http://h/File/2.jpg</string></Files></FileUploadResponse>", app, ids, 1);
		String body = receivedByB();
		assertEquals(ids, tag(body, "messageId"));
		assertEquals("MSG_SENT", Utils.getBroadcastMessageManager(app).getBroadcastMessagesByMessageId(ids).get(0).getSentStatus());
		// Parses B's body the way a receiving phone does.
		com.norrorel.model.Broadcast received = Utils.parseBroadCast(body, "");
		assertEquals("http://h/File/1.jpg", received.getBroadcastList().get(0).getMediaData());
		// The last message of a photo reads Photo.
		assertEquals("Photo", received.getLastMessageUpdated());
		// The sent message keeps the time it was saved with as pending.
		assertEquals(pending.getMessageDateTime(), received.getBroadcastList().get(0).getMessageDateTime());
		// a single file is taken as it stands
		assertEquals("http://h/File/3.3gp", Utils.parseBroadCast(body.replace(tag(body, "mediaData"),
				"http://h/File/3.3gp").replace("<contentType>1", "<contentType>2"), "").getBroadcastList().get(0).getMediaData());
	}

	static File download(String url) throws Exception {
		// The temp file keeps the URL's extension, e.g. .mp4, so ffprobe can read it.
		File file = File.createTempFile("download", url.substring(url.lastIndexOf('.')));
		try (InputStream in = new URL(url).openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}
}
