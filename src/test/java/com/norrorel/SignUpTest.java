/*
 * Exercises the sign-up screen against the test API: picking a country code, registering a number,
 * verifying the OTP either typed in or read from an SMS, and the dialogs shown for bad input or
 * API refusals. okDialog polls the main looper until an AlertDialog is showing, presses Ok and
 * returns its message. waitingForOtp registers a number and saves it in preferences, so that a
 * newly built SignUpScreen opens on the OTP page. The tests get the real OTP from TestUsers.otp so
 * that they can type it, change it or put it in an SMS.
 */
package com.norrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.norrorel.model.User;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTest {

	/** Waits for an AlertDialog (not a progress dialog) to show, presses its Ok; returns its message. */
	static String okDialog(long millis) throws InterruptedException {
		// Polls every 50 ms until millis run out, idling the looper each time so a dialog posted
		// from a background answer gets shown.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so spinners are skipped; isShowing skips an
			// older dialog that is still the latest one recorded but already dismissed.
			if (shown != null && !(shown instanceof ProgressDialog) && shown.isShowing()) {
				shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(shown).getMessage().toString();
			}
		}
		throw new AssertionError("no dialog shown");
	}

	/** A number that this phone registered at the API and whose OTP it waits for; returns it. */
	static String waitingForOtp(Context app) throws Exception {
		String number = TestUsers.newNumber();
		// The Android id is phone- plus the number, the same device id the number is registered
		// with on the next lines.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + number);
		Utils.saveStringPref(app, "userName", number);
		// The password is the one the API returned from registration.
		Utils.saveStringPref(app, "userPassword", TestUsers.register(number, "phone-" + number).get("Password"));
		return number;
	}

	@Test
	public void newUserSignsUpWithCountryCodeNumberAndTypedOtp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String number = TestUsers.newNumber();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + number);
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();

		// the country code button opens the list; its pick comes back on the button
		signUp.findViewById(R.id.counTryCode).performClick();
		// The country code button starts CountryCodeActivity for a result.
		Intent pick = shadowOf(signUp).getNextStartedActivity();
		assertEquals(CountryCodeActivity.class.getName(), pick.getComponent().getClassName());
		CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, pick).setup().get();
		((EditText) countries.findViewById(R.id.countryCodeSearch)).setText("+91");
		ListView list = countries.findViewById(R.id.counTryCodeList);
		list.performItemClick(null, 0, 0);
		assertTrue(countries.isFinishing());
		// The result is handed back to the sign-up screen by hand, because the activities are
		// built separately.
		shadowOf(signUp).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("+91", ((Button) signUp.findViewById(R.id.counTryCode)).getText().toString());

		// a good number registers at the API and the OTP page shows
		((EditText) signUp.findViewById(R.id.mobileNumberEdit)).setText(number);
		signUp.findViewById(R.id.submitButton).performClick();
		ViewSwitcher switcher = signUp.findViewById(R.id.switcher);
		// Polls for up to ten seconds until the switcher moves from the number page, child 0, to
		// the OTP page, child 1.
		for (long end = System.currentTimeMillis() + 10000; switcher.getDisplayedChild() == 0 && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals(number, Utils.getStringPref(signUp, "userName"));
		assertFalse(Utils.getStringPref(signUp, "userPassword").isEmpty());
		// a user still waiting for the OTP comes back to the OTP page
		SignUpScreen waiting = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		assertEquals(1, ((ViewSwitcher) waiting.findViewById(R.id.switcher)).getDisplayedChild());

		// the OTP typed is verified: key pair and User row, AuthToken stored, HomeScreen
		((EditText) signUp.findViewById(R.id.otpText)).setText(TestUsers.otp(number));
		signUp.findViewById(R.id.submitOtp).performClick();
		// nextStarted waits up to 20 seconds, since verifying the OTP goes to the API.
		Intent next = LaunchTest.nextStarted(signUp, 20000);
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(signUp.isFinishing());
		assertFalse(Robolectric.buildActivity(HomeScreen.class, next).setup().get().isFinishing());
		assertFalse(Utils.getStringPref(signUp, "userAuthToken").isEmpty());
		List<User> users = Utils.getUserManager(signUp).getUserByName(number);
		assertEquals(1, users.size());
		assertTrue(Utils.getStringPref(signUp, "storeCSR").contains("CERTIFICATE REQUEST"));
		// The API answers StatusCode true for this number's public key, so the key was uploaded
		// during verification.
		assertTrue(ServiceDeligate.getRequest(TestUsers.API + "userpublickey?name=" + number).contains("\"StatusCode\": \"true\""));
		assertNotNull(users.get(0).getCurrentPrivateKey());
	}
	@Test
	public void wrongNumberCountryCodeOrOtpShowsItsDialog() throws Exception {
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		EditText number = signUp.findViewById(R.id.mobileNumberEdit);
		Button submit = signUp.findViewById(R.id.submitButton);
		submit.performClick();
		// An empty number gets the combined message; a ten-digit number with no country code gets
		// the country code message.
		assertEquals("Please enter a valid mobile number and country code", okDialog(1000));
		number.setText("9876543210");
		submit.performClick();
		assertEquals("Please enter a valid country code", okDialog(1000));
		// Sets the country code as a returning pick with request code 100 would.
		signUp.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("countryCodeSelected", "+91"));
		// Nine digits fail the length check that the ten-digit number passed.
		number.setText("987654321");
		submit.performClick();
		assertEquals("Please enter a valid mobile number", okDialog(1000));
		((EditText) signUp.findViewById(R.id.otpText)).setText("1234");
		signUp.findViewById(R.id.submitOtp).performClick();
		assertEquals("Please enter valid password", okDialog(1000));
		// None of these inputs started an activity.
		assertEquals(null, shadowOf(signUp).getNextStartedActivity());

	}

	@Test
	public void wrongOtpShowsTheApiReasonAndResendShowsTheApiAnswer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String number = waitingForOtp(app);
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		String otp = TestUsers.otp(number);
		((EditText) signUp.findViewById(R.id.otpText)).setText((char) ('0' + (otp.charAt(0) - '0' + 1) % 10) + otp.substring(1));
		signUp.findViewById(R.id.submitOtp).performClick();
		assertEquals("Invalid OTP", okDialog(20000));
		// A rejected OTP leaves the auth token preference empty.
		assertEquals("", Utils.getStringPref(app, "userAuthToken"));

		signUp.findViewById(R.id.reSendOtp).performClick();
		assertEquals("OTP has been resent to your mobile number", okDialog(10000));
		// A userName unknown to the API makes the next resend answer User not found.
		Utils.saveStringPref(app, "userName", TestUsers.newNumber());
		signUp.findViewById(R.id.reSendOtp).performClick();
		assertEquals("User not found", okDialog(10000));
		assertEquals(null, shadowOf(signUp).getNextStartedActivity());
	}

	@Test
	public void otpReadFromTheSmsIsVerified() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String number = waitingForOtp(app);
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		// Both texts carry the right OTP; they differ only in whether BUNI appears.
		for (String text : new String[] { "Your code is " + TestUsers.otp(number), "Your BUNI code is " + TestUsers.otp(number) }) {
			// an SMS-DELIVER PDU from 1234 with the text in GSM 7-bit
			byte[] head = { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x52, 0x10, 0x10, 0x12, 0x00, 0x00, 0x00, (byte) text.length() };
			// The packed body takes ceil(7·length/8) bytes; for example, a 16-character text needs
			// (112 + 7) / 8 = 14 bytes.
			byte[] pdu = java.util.Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
			for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
				// Character i begins at bit 7·i: its low bits go into byte bit/8, shifted up by
				// bit%8, and the byte cast drops whatever overflows.
				pdu[head.length + bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
				// With an offset of 0 or 1 all seven bits fit in one byte; a larger offset spills
				// into the next byte. At bit 14, for example, the offset is 6, so 2 bits go into
				// byte 1 and 5 into byte 2.
				if (bit % 8 > 1)
					pdu[head.length + bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
			}
			// The PDU is delivered as the system's SMS_RECEIVED broadcast, with pdus and a 3gpp
			// format.
			app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
					.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// only the SMS with BUNI is taken
		Intent next = LaunchTest.nextStarted(signUp, 20000);
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		assertFalse(Utils.getStringPref(app, "userAuthToken").isEmpty());
		// Verifying from the SMS stores exactly one User row for the number.
		assertEquals(1, Utils.getUserManager(app).getUserByName(number).size());
	}
}
