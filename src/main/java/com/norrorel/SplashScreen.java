/*
 * Decides, after a short delay, whether to send the user to sign-up or to the home screen, based
 * on the stored name, password and auth token. When online it also starts GetAccessToken, which
 * checks the stored credentials with the server. On success that task saves the new token and
 * finishes this activity. On one of three known errors it closes the home screen and shows a
 * dialog that stops the connection service, clears preferences and opens sign-up. In parallel, a
 * second thread marks certain stored broadcast messages as failed.
 */
package com.norrorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norrorel.db.DatabaseBrodcatMessageManager;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.services.OpenFireConnection;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;
import com.crittercism.app.Crittercism;

import java.util.HashMap;
import java.util.List;

public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		
		/*
		 * if user is registered(userName and password are stored in shared
		 * preference) Home screen called else signup
		 */
		Thread timer = new Thread() {
			public void run() {
				try {
					// This runs on a background thread, so the 1.5 second pause does not block the
					// UI, and the next activity is started from this thread.
					sleep(1500);

					String uName = Utils.getStringPref(SplashScreen.this,
							"userName");
					String uPassword = Utils.getStringPref(SplashScreen.this,
							"userPassword");
					String uAuthToken = Utils.getStringPref(SplashScreen.this,
							"userAuthToken");
					// Any one of the three stored values being empty counts as not registered; for
					// example, a stored name and password with no token still lead to sign-up.
					if (uName.equals("") || uPassword.equals("")
							|| uAuthToken.equals("")) {
						Intent i = new Intent(getBaseContext(),
								SignUpScreen.class);
						startActivity(i);
						finish();
					} else {
						// When online, the splash is not finished here. It stays behind HomeScreen
						// so GetAccessToken can finish it, or close HomeScreen and show its dialog,
						// once the token check returns.
						if (Utils.isConnected(SplashScreen.this)) {
							// The task is started before HomeScreen opens, so the network check
							// runs while the home screen loads; its result is handled on the main
							// thread in onPostExecute.
							GetAccessToken getToken = new GetAccessToken();
							getToken.execute();

							Intent i = new Intent(getBaseContext(),
									HomeScreen.class);
							i.putExtra("from", "splash");
							// Request code 1 is the code GetAccessToken later passes to
							// finishActivity to close this HomeScreen when the check reports an
							// error.
							startActivityForResult(i, 1);
						} else {
							Intent i = new Intent(getBaseContext(),
									HomeScreen.class);
							i.putExtra("from", "splash");
							startActivity(i);
							// Offline there is no token check, so the splash finishes at once and
							// the stored credentials are used as they are.
							finish();
						}
					}
				} catch (Exception e) {
					// Any exception here is only printed, which leaves the splash showing with no
					// next screen.
					e.printStackTrace();

				}
			}
		};
		timer.start();

		/*
		 * all activated status messages set to failed when launching app
		 */
		Thread timer1 = new Thread() {
			// Runs alongside the first thread with no ordering between them. Each message the
			// manager returns by status gets sent status MSG_FAILED and is written back one at a
			// time; a null manager or list changes nothing.
			public void run() {
				System.out.println("new Thread updating database");
				DatabaseBrodcatMessageManager databaseBrodcatMessageManager = Utils
						.getBroadcastMessageManager(SplashScreen.this);
				if (databaseBrodcatMessageManager != null) {
					List<BroadcastMessage> msgList = databaseBrodcatMessageManager
							.getBroadcastMessagesByStatus();
					if (msgList != null) {
						for (int i = 0; i < msgList.size(); i++) {
							BroadcastMessage message = msgList.get(i);
							message.setSentStatus("MSG_FAILED");
							databaseBrodcatMessageManager
									.updateMessage(message);
						}
					}
				}
				super.run();
			}
		};
		timer1.start();

	}

	/*
	 * checking access token verification to check if user have registered from
	 * different device with same user name
	 */
	private class GetAccessToken extends AsyncTask {
		/**
		 * The result is kept in this field rather than returned, because onPostExecute reads the
		 * field and ignores its argument. It stays null when the server response is empty or
		 * parsing throws.
		 */
		HashMap<String, String> parseResponse = null;

		@Override
		protected Object doInBackground(Object... objects) {
			String userName = Utils.getStringPref(SplashScreen.this,
					"userName");
			String password = Utils.getStringPref(SplashScreen.this,
					"userPassword");
			String deviceID = Utils.getAndroidId(SplashScreen.this);
			// The stored name and password checked at startup are sent together with this device's
			// Android id.
			String response = ServiceDeligate.getAccessToken(userName,
					password, deviceID);
			try {
				if (response.equalsIgnoreCase("")) {

					return parseResponse;
				}
				parseResponse = ResponseParser.parseOTPResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			// A null result does nothing and leaves the splash behind HomeScreen; a result that
			// matches none of the cases below is likewise ignored.
			if (parseResponse != null) {
				if (parseResponse.get("StatusCode").equals("OK")
						&& parseResponse.get("Status").equals(
								"User Authenticated")) {
					System.out.println(parseResponse.get("AuthToken"));
					Utils.saveStringPref(SplashScreen.this,
							"userAuthToken",
							parseResponse.get("AuthToken"));
					// On success the new token replaces the stored one and the splash finishes,
					// leaving HomeScreen as the only one of the two still open.
					finish();

				} else if (parseResponse.get("StatusCode").equals(
						"Unauthorized")
						&& parseResponse.get("Status").equals("Error")
						&& parseResponse.get("Reason").equals(
								"Invalid User Name or Password")) {
					// Show dialog reason Invalid User Name or Password
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SplashScreen.this);
					builder.setMessage(parseResponse.get("Reason"))
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											// Tapping Ok stops the OpenFireConnection service,
											// clears every entry in the Preference file and
											// replaces this activity with sign-up.
											stopService(new Intent(
													getBaseContext(),
													OpenFireConnection.class));
											getSharedPreferences("Preference",
													MODE_PRIVATE).edit().clear()
													.commit();
											Intent i = new Intent(
													getBaseContext(),
													SignUpScreen.class);
											startActivity(i);
											finish();
										}
									});
					Dialog dialog = builder.create();
					// HomeScreen, started with request code 1, is closed first, so the dialog
					// shows over this splash activity.
					finishActivity(1);
					dialog.show();

				} else if (parseResponse.get("StatusCode").equals("OK")
						&& parseResponse.get("Status").equals("Error")
						&& parseResponse.get("Reason").equals(
								"Same User Logged in from different device")) {
					// Show dialog reason Same User Logged in from different
					// device
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SplashScreen.this);
					builder.setMessage(parseResponse.get("Reason"))
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											// This is the same reset as in the invalid-credentials
											// dialog.
											stopService(new Intent(
													getBaseContext(),
													OpenFireConnection.class));
											getSharedPreferences("Preference",
													MODE_PRIVATE).edit().clear()
													.commit();
											Intent i = new Intent(
													getBaseContext(),
													SignUpScreen.class);
											startActivity(i);
											finish();
										}
									});
					Dialog dialog = builder.create();
					finishActivity(1);
					dialog.show();
				} else if (parseResponse != null
						&& parseResponse.get("StatusCode").equals("Error")
						&& parseResponse.get("Status").equals("Error")
						&& parseResponse
								.get("Reason")
								.equals("Invalid Activation, Please activate your login first.")) {
					// Show dialog for invalid activation
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SplashScreen.this);
					// Unlike the other two dialogs, this one shows a fixed message instead of the
					// server's Reason.
					builder.setMessage(
							"Something went wrong with access Token verification")
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											stopService(new Intent(
													getBaseContext(),
													OpenFireConnection.class));
											getSharedPreferences("Preference",
													MODE_PRIVATE).edit().clear()
													.commit();
											Intent i = new Intent(
													getBaseContext(),
													SignUpScreen.class);
											startActivity(i);
											finish();
										}
									});
					Dialog dialog = builder.create();
					finishActivity(1);
					dialog.show();
				}
				super.onPostExecute(o);
			}
		}
	}
}
