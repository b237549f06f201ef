/*
 * Checks where SplashScreen leads under Robolectric. With no credentials it starts SignUpScreen.
 * With credentials it starts HomeScreen, stores a fresh auth token and marks pending broadcast
 * messages failed. Each kind of token refusal shows its dialog, whose OK empties the stored prefs
 * and starts sign-up again. A later sign-up then logs in to XMPP as the new number. nextStarted is
 * shared across the test package and is how every test observes activity starts, while the main
 * looper runs.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.norrorel.model.BroadcastMessage;
import com.norrorel.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	/** Waits for the next activity that the given one starts, letting the main looper run. */
	static Intent nextStarted(android.app.Activity activity, long millis) throws InterruptedException {
		// Checks, then sleeps 50 ms in the loop's update clause, until millis have passed.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so a second call sees only a
			// later start; the refusal test uses this to see HomeScreen first and SignUpScreen
			// after.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
		}
		// Returns null when nothing was started in time.
		return null;
	}

	@Test
	public void withNoStoredCredentialsSplashLeadsToSignUp() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = nextStarted(splash, 10000);
		assertEquals(SignUpScreen.class.getName(), next.getComponent().getClassName());
	}
	@Test
	public void withStoredCredentialsSplashOpensHomeStoresTheNewTokenAndFailsPendingMessages() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String number = TestUsers.signUp(app);
		// Keeps the token sign-up stored, then overwrites it with old-token, so the assertion
		// below shows that splash stored a token again.
		String token = Utils.getStringPref(app, "userAuthToken");
		Utils.saveStringPref(app, "userAuthToken", "old-token");
		// Stored with status MSG_PENDING under message id m- plus the number, the key later used
		// to look it up.
		BroadcastMessage pending = new BroadcastMessage(null, "text", "true", "false", "", "", number, "m-" + number, "", "", "hi");
		pending.setSentStatus("MSG_PENDING");
		Utils.getBroadcastMessageManager(app).addMessage(pending);

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = nextStarted(splash, 10000);
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		// HomeScreen is told through the from extra that splash opened it.
		assertEquals("splash", next.getStringExtra("from"));
		// Splash finishes some time after starting HomeScreen, so this idles the looper for up to
		// 10 seconds until it does.
		for (long end = System.currentTimeMillis() + 10000; !splash.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertEquals(token, Utils.getStringPref(app, "userAuthToken"));
		assertEquals("MSG_FAILED", Utils.getBroadcastMessageManager(app).getBroadcastMessagesByMessageId("m-" + number).get(0).getSentStatus());
	}

	@Test
	public void eachRefusalOfTheTokenShowsItsDialogWhoseOkClearsThePrefsAndReturnsToSignUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Indexed by refusal: each refusal set up below must produce the dialog text at its index.
		String[] dialogs = { "Invalid User Name or Password", "Same User Logged in from different device",
				"Something went wrong with access Token verification" };
		// Each pass stores new credentials over whatever the previous pass cleared.
		for (int refusal = 0; refusal < 3; refusal++) {
			if (refusal == 0) { // a wrong stored password
				TestUsers.signUp(app);
				Utils.saveStringPref(app, "userPassword", "wrong");
			} else if (refusal == 1) { // the number signed up again on another phone
				String number = TestUsers.signUp(app);
				Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other-" + number);
			} else { // registered, OTP never verified
				String number = TestUsers.newNumber();
				Utils.saveStringPref(app, "userName", number);
				// register returns a map whose Password entry is what the app stores as
				// userPassword.
				Utils.saveStringPref(app, "userPassword", TestUsers.register(number, "phone-" + number).get("Password"));
				Utils.saveStringPref(app, "userAuthToken", "none");
			}
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			// HomeScreen is started even when the token is refused; the refusal shows afterwards
			// as a dialog.
			assertEquals(HomeScreen.class.getName(), nextStarted(splash, 10000).getComponent().getClassName());
			// okDialog returns the dialog's message and presses its OK, which must clear the prefs
			// and start sign-up.
			assertEquals(dialogs[refusal], SignUpTest.okDialog(10000));
			assertEquals("", Utils.getStringPref(app, "userName"));
			assertEquals("", Utils.getStringPref(app, "userAuthToken"));
			// A short 1 second wait, since OK was already pressed and SignUpScreen has been
			// started.
			assertEquals(SignUpScreen.class.getName(), nextStarted(splash, 1000).getComponent().getClassName());
			assertTrue(splash.isFinishing());
		}
	}

	@Test
	public void whoSignsUpAfterARefusalLogsInToXmppWithTheirOwnNumberNotThePreviousOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String before = TestUsers.signUp(app);
		home();
		// The first home() logs in to XMPP as the first number.
		assertTrue(LeoForceApplication.connecton.getUser().startsWith(before));
		Utils.saveStringPref(app, "userPassword", "wrong");
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		nextStarted(splash, 10000);
		SignUpTest.okDialog(10000);
		// Opens the SignUpScreen that splash started, with that intent, before signing up the next
		// number.
		Robolectric.buildActivity(SignUpScreen.class, nextStarted(splash, 1000)).setup();

		String after = TestUsers.signUp(app);
		home();
		assertTrue(LeoForceApplication.connecton.isAuthenticated());
		// The message argument prints the actual user when the assertion fails.
		assertTrue(LeoForceApplication.connecton.getUser(), LeoForceApplication.connecton.getUser().startsWith(after));
	}
}
