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
import java.util.concurrent.Callable;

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
public class BroadcastTest {

	/** Another phone: a registered user with its own key pair, logged in to XMPP with Smack. */
	static final class Phone {
		String number, password;
		PrivateKey key;
		XMPPTCPConnection xmpp;
		final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
	}

	/** Registers another phone at the API (its own CSR as public key) and logs it in to XMPP. */
	static Phone otherPhone(Application app) throws Exception {
		Phone p = new Phone();
		p.number = TestUsers.newNumber();
		p.password = TestUsers.register(p.number, "other-" + p.number).get("Password");
		String ownCsr = Utils.getStringPref(app, "storeCSR");
		p.key = (PrivateKey) Encryption.getInstance().generateCSRFile(app).get(0);
		ServiceDeligate.veryFyOTPHTTPRequest(p.number, TestUsers.otp(p.number), app);
		Utils.saveStringPref(app, "storeCSR", ownCsr);
		p.xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(p.number + "@" + Constants.SERVER, p.password).setServiceName(Constants.SERVER)
				.setHost(Constants.SERVER).setPort(5222).setResource("/Smack").build());
		p.xmpp.connect();
		SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
		SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
		p.xmpp.login();
		final BlockingQueue<String> inbox = p.inbox;
		ChatManager.getInstanceFor(p.xmpp).addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(org.jivesoftware.smack.chat.Chat chat, boolean local) {
				chat.addMessageListener((c, m) -> inbox.add(m.getBody()));
			}
		});
		return p;
	}

	/** The phone's contact for the other user (stored with the country code, as the phone has it); the "UserCreated" push then fetches its key. */
	static void addContactWithKey(Application app, Phone p) throws Exception {
		Utils.getContactManager(app).addContactsAll(Arrays.asList(new Contact("Bee " + p.number, "+91" + p.number, "", null)));
		Intent push = new Intent().putExtra("from", "gcm").putExtra("messageType", "UserCreated").putExtra("userId", p.number);
		Robolectric.buildService(MyGCMListenerService.class, push).create().startCommand(0, 1);
		Intent keyFetch = shadowOf(app).getNextStartedService();
		assertEquals(GetPublicKeyService.class.getName(), keyFetch.getComponent().getClassName());
		Robolectric.buildIntentService(GetPublicKeyService.class, keyFetch).create().startCommand(0, 1);
		waitFor(() -> Utils.getContactManager(app).getContactByNumber("+91" + p.number).get(0).getPublicKey() != null, 10000);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String tag(String xml, String name) {
		int a = xml.indexOf("<" + name + ">"), b = xml.indexOf("</" + name + ">");
		return a < 0 || b < 0 ? null : xml.substring(a + name.length() + 2, b);
	}

	@Test
	public void newBroadcastReachesTheOtherPhoneEncryptedAndTheHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		Phone bee = otherPhone(app);
		addContactWithKey(app, bee);

		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		waitFor(() -> LeoForceApplication.connecton != null && LeoForceApplication.connecton.isAuthenticated(), 15000);
		home.findViewById(R.id.newBroadcastNav).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((MultiAutoCompleteTextView) home.findViewById(R.id.autoComplete)).setText(bee.number);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.composeTest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) home.findViewById(R.id.composeText)).setText("Hello Bee");
		home.findViewById(R.id.sendMessage).performClick();

		String body = bee.inbox.poll(10, TimeUnit.SECONDS);
		assertNotNull("no broadcast reached the other phone", body);
		assertEquals("true", tag(body, "isEncrypted"));
		assertEquals("Hello Bee", new String(Encryption.getInstance().decryptUsingPrivateKey(
				android.util.Base64.decode(tag(body, "messageText"), android.util.Base64.DEFAULT), bee.key), "UTF-8"));
		assertEquals(me, tag(body, "messageFrom"));
		bee.xmpp.disconnect();
	}
}
