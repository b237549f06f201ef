/*
 * Checks three things: the key pair that sign-up leaves in the "storeCSR" preference, the XML that
 * Utils.prepareBroadCast writes for each recipient and Utils.parseBroadCast reads back, and how
 * NewBroadcast sets its expiry. Each test signs up first, so the preferences and contact table
 * hold this phone's user and key.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.model.Contact;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.Utils;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest extends AppTest {

	@Test
	public void signUpKeysEncryptForTheUserAndOnlyTheUserDecrypts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestUsers.signUp(app);
		// The key is read back from the stored preference, so this checks what sign-up saved.
		PublicKey mine = Encryption.readPublicKey(Utils.getStringPref(app, "storeCSR"), app);
		// The text mixes non-ASCII letters with XML-special characters, so the round trip covers
		// both UTF-8 encoding and escaping.
		String cipher = Encryption.getInstance().getEncryptedResponse("Grüße <&> 1", mine);
		assertNotEquals("Grüße <&> 1", cipher);
		// decryptMessage takes no key, so it can only use the key the app holds. Getting the text
		// back shows the stored public key pairs with it.
		assertEquals("Grüße <&> 1", Encryption.decryptMessage(cipher.getBytes("UTF-8")));

		// Index 1 of generateCSRFile's result is a public key, here a freshly generated one that
		// is not this user's.
		PublicKey other = (PublicKey) Encryption.getInstance().generateCSRFile(app).get(1);
		try {
			Encryption.decryptMessage(Encryption.getInstance().getEncryptedResponse("not yours", other).getBytes("UTF-8"));
			fail("decrypted a message encrypted for another key");
		} catch (java.security.GeneralSecurityException expected) { // bad padding, or a block too large for this key
		}
	}

	@Test
	public void broadcastXmlIsEncryptedPerRecipientWithAKeyAndParsedBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = TestUsers.signUp(app);
		String stranger = TestUsers.newNumber();
		// Only self carries a public key. The stranger has none stored, so only self's message can
		// be encrypted.
		Contact self = new Contact("Me", "+91" + me, "register", null);
		self.setPublicKey(Encryption.readPublicKey(Utils.getStringPref(app, "storeCSR"), app).getEncoded());
		Utils.getContactManager(app).addContactsAll(Arrays.asList(self, new Contact("Stranger", stranger, "register", null)));

		// Recipients are given with "+91", yet the stranger's message is addressed to the bare
		// number, and the receivers line joins bare numbers with ':'.
		String[] xml = Utils.prepareBroadCast("Tea & cake, isn't it?", new ArrayList<Contact>(Arrays.asList(self, new Contact("", "+91" + stranger, "", null))),
				app, "2099-01-01T00:00:00 +0000", false, 0, "");
		// One XML string comes back per recipient, in the order the recipients were given.
		assertEquals(2, xml.length);
		assertTrue(xml[0].contains("<isEncrypted>true</isEncrypted>") && xml[1].contains("<isEncrypted>false</isEncrypted>"));
		assertTrue(xml[0].contains("<messageId>" + me + "_MSG_") && xml[1].contains("<messageTo>" + stranger + "</messageTo>"));

		// An empty second argument yields the original text, so parseBroadCast decrypts self's
		// message with the phone's own key.
		Broadcast received = Utils.parseBroadCast(xml[0], "");
		BroadcastMessage msg = received.getBroadcastList().get(0);
		assertEquals("Tea & cake, isn't it?", msg.getMessageText());
		assertEquals("true", msg.getIsReplyAll());
		assertEquals(me + ":" + stranger, received.getReceivers());
		assertEquals("2099-01-01T00:00:00 +0000", received.getExpiry());
		assertEquals("Tea & cake, isn't it?", Utils.parseBroadCast(xml[1], "").getBroadcastList().get(0).getMessageText());
		// A non-empty second argument replaces the parsed text.
		assertEquals("kept as typed", Utils.parseBroadCast(xml[0], "kept as typed").getBroadcastList().get(0).getMessageText());
		// Changing contentType from 0 to 1 turns the last-message summary into "Photo".
		assertEquals("Photo", Utils.parseBroadCast(xml[1].replace("<contentType>0<", "<contentType>1<"), "").getLastMessageUpdated());
	}

	@Test
	public void expiryDefaultsToTheSettingAndAPastTimeBecomesNow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestUsers.signUp(app);
		HomeScreen home = home();
		home.findViewById(R.id.newBroadcastNav).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		NewBroadcast newBroadcast = (NewBroadcast) home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
		SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
		// 10080 minutes is one week: 10080 × 60000 ms = 604,800,000 ms. The default expiry must
		// lie that far ahead, within 5 seconds.
		long week = 10080 * 60000L;
		assertEquals(System.currentTimeMillis() + week, zoned.parse(newBroadcast.expiryDate).getTime(), 5000);

		home.findViewById(R.id.datePickerLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Months are zero-based, so this is 1 January 2001, a past date. Confirming it sets the
		// expiry to now, and the label must show that same time.
		newBroadcast.onDateSet(null, 2001, 0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Date now = zoned.parse(newBroadcast.expiryDate);
		assertEquals(System.currentTimeMillis(), now.getTime(), 5000);
		assertEquals(Utils.getCurrentTime(now), ((TextView) home.findViewById(R.id.expirytext)).getText().toString());

		// Month 11 is December, and a future date of 31 December 2099 is kept as chosen.
		newBroadcast.onDateSet(null, 2099, 11, 31);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(newBroadcast.expiryDate, newBroadcast.expiryDate.startsWith("2099-12-31T"));
	}
}
