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
public class SignUpTest {

	/** Waits for a new AlertDialog (not a progress dialog) to show, letting the main looper run. */
	static AlertDialog nextDialog(long millis) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest != before && !(latest instanceof ProgressDialog) && latest.isShowing())
				return latest;
		}
		throw new AssertionError("no dialog shown");
	}

	@Test
	public void newUserSignsUpWithCountryCodeNumberAndTypedOtp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String number = TestUsers.newNumber();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + number);
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();

		// the country code button opens the list; its pick comes back on the button
		signUp.findViewById(R.id.counTryCode).performClick();
		Intent pick = shadowOf(signUp).getNextStartedActivity();
		assertEquals(CountryCodeActivity.class.getName(), pick.getComponent().getClassName());
		CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, pick).setup().get();
		((EditText) countries.findViewById(R.id.countryCodeSearch)).setText("+91");
		ListView list = countries.findViewById(R.id.counTryCodeList);
		list.performItemClick(null, 0, 0);
		assertTrue(countries.isFinishing());
		shadowOf(signUp).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("+91", ((Button) signUp.findViewById(R.id.counTryCode)).getText().toString());

		// a good number registers at the API and the OTP page shows
		((EditText) signUp.findViewById(R.id.mobileNumberEdit)).setText(number);
		signUp.findViewById(R.id.submitButton).performClick();
		ViewSwitcher switcher = signUp.findViewById(R.id.switcher);
		for (long end = System.currentTimeMillis() + 10000; switcher.getDisplayedChild() == 0 && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals(number, Utils.getStringPref(signUp, "userName"));
		assertFalse(Utils.getStringPref(signUp, "userPassword").isEmpty());

		// the OTP typed is verified: key pair and User row, AuthToken stored, HomeScreen
		((EditText) signUp.findViewById(R.id.otpText)).setText(TestUsers.otp(number));
		signUp.findViewById(R.id.submitOtp).performClick();
		Intent next = LaunchTest.nextStarted(signUp, 20000);
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(signUp.isFinishing());
		assertFalse(Utils.getStringPref(signUp, "userAuthToken").isEmpty());
		List<User> users = Utils.getUserManager(signUp).getUserByName(number);
		assertEquals(1, users.size());
		assertTrue(Utils.getStringPref(signUp, "storeCSR").contains("CERTIFICATE REQUEST"));
		assertTrue(ServiceDeligate.getRequest(TestUsers.API + "userpublickey?name=" + number).contains("\"StatusCode\": \"true\""));
		assertNotNull(users.get(0).getCurrentPrivateKey());
	}
}
