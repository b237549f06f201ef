package com.norrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norrorel.gcm.GCMRegistrationIntentService;
import com.norrorel.gcm.MyGCMListenerService;
import com.norrorel.model.Contact;
import com.norrorel.model.LikeModel;
import com.norrorel.services.GetPublicKeyService;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.ServiceDeligate;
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
public class PushTest {

	Application app;
	String number;
	final List<Object> updates = new ArrayList<Object>();

	@Before
	public void signUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		number = TestUsers.signUp(app);
		LeoForceApplication.getAppContxt().addObserver(new AppObserver() {
			public void update(AppObservable o, Object arg) {
				updates.add(arg);
			}
		});
	}

	/** The next started service of the given class (others before it are skipped), or null. */
	static Intent started(Application app, Class<?> service) {
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			if (next.getComponent().getClassName().equals(service.getName()))
				return next;
		return null;
	}

	/** Delivers a push as the phone does: the listener service started with the push's data. */
	static void push(String... keyValues) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGCMListenerService.class);
		intent.putExtra("from", "/topics/global");
		for (int i = 0; i < keyValues.length; i += 2)
			intent.putExtra(keyValues[i], keyValues[i + 1]);
		Robolectric.buildService(MyGCMListenerService.class, intent).create().startCommand(0, 1);
	}

	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeScreenRegistersThePushTokenAtTheApi() throws Exception {
		Robolectric.buildActivity(HomeScreen.class).setup();
		Intent registration = started(app, GCMRegistrationIntentService.class);
		assertNotNull(registration);
		Robolectric.buildIntentService(GCMRegistrationIntentService.class, registration).create().startCommand(0, 1);
		waitFor(() -> Utils.getStringPref(app, "REGISTRATION_COMPLETE").equals("yes"));

		assertEquals("yes", Utils.getStringPref(app, "REGISTRATION_COMPLETE"));
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcmSenderId),
				GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		JSONObject state = new JSONObject(new String(Files.readAllBytes(Paths.get("/tmp/norrorel-api/state.json"))));
		assertEquals(token, state.getJSONObject("users").getJSONObject(number).getString("gcm"));
		assertTrue(GcmPubSub.SUBSCRIBED_TOPICS.contains("/topics/global"));

		// once registered, the next home screen does not register again
		Robolectric.buildActivity(HomeScreen.class).setup();
		assertNull(started(app, GCMRegistrationIntentService.class));
	}

	@Test
	public void userCreatedMarksTheContactRegisteredAndStoresItsKey() throws Exception {
		String friend = TestUsers.newNumber();
		TestUsers.register(friend, "phone-" + friend);
		String csr = Utils.getStringPref(app, "storeCSR");
		ServiceDeligate.getPostRequest(new JSONObject().put("UserName", friend).put("OTP", TestUsers.otp(friend))
				.put("DeviceId", "phone-" + friend).put("PublicKey", csr).toString(), TestUsers.API + "VerifyOTP", "");
		Utils.getContactManager(app).addContactsAll(Arrays.asList(new Contact("Friend", "+91" + friend, "unregister", null)));

		push("messageType", "UserCreated", "userId", friend);
		Contact contact = Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0);
		assertEquals("register", contact.getContactType());
		assertTrue(updates.contains("UPDATE_CHAT_INFO"));

		Intent getKey = started(app, GetPublicKeyService.class);
		assertEquals(friend, getKey.getStringExtra("userName"));
		Robolectric.buildIntentService(GetPublicKeyService.class, getKey).create().startCommand(0, 1);
		waitFor(() -> Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0).getPublicKey() != null);
		assertArrayEquals(Encryption.readPublicKey(csr, app).getEncoded(),
				Utils.getContactManager(app).getContactByNumber("+91" + friend).get(0).getPublicKey());
	}
}
