/*
 * Signs up throwaway users at the test API for tests. newNumber makes a unique phone number,
 * register posts the SignUp XML for it, and otp reads the API's log file for the code it "sent" to
 * that number. otherUser and signUp chain these calls, so an OTP is only looked up after register
 * has made the API log one. signUp also leaves the prefs and User row that the app reads as this
 * phone's signed-in user.
 */
package com.norrorel;

import android.content.Context;
import android.provider.Settings;

import com.norrorel.model.User;
import com.norrorel.utils.Constants;
import com.norrorel.utils.Encryption;
import com.norrorel.utils.ResponseParser;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Test fixture: users signed up at the API stand-in (stubs/start.sh) the way SignUpScreen does it. */
final class TestUsers {

	/**
	 * Base URL that every request here appends its endpoint to.
	 */
	static final String API = "http://" + Constants.API_SERVER + "/MessageApi/api/";

	/** A fresh 10-digit number. */
	static String newNumber() {
		// Math.random() is below 1, so the cast gives 0 to 999999999, padded to nine digits;
		// 0.0000421 gives "9000042100", always ten digits.
		return "9" + String.format("%09d", (long) (Math.random() * 1e9));
	}

	/** The last OTP that the API stand-in sent by "SMS" (its log) to the number. */
	static String otp(String number) throws Exception {
		List<String> log = Files.readAllLines(Paths.get("/tmp/norrorel-api.log"));
		// Scans from the end so the newest OTP wins when a number was registered more than once.
		for (int i = log.size() - 1; i >= 0; i--)
			if (log.get(i).startsWith("OTP for " + number + ": "))
				return log.get(i).substring(("OTP for " + number + ": ").length()).trim();
		// Fails the test instead of returning null when the API logged no code for this number.
		throw new AssertionError("no OTP logged for " + number);
	}

	/** Registers the number at the API as SignUpScreen does; returns the API's reply (Password, Status ...). */
	static HashMap<String, String> register(String number, String deviceId) throws Exception {
		// The country code is fixed at +91, so the number is sent bare in UserName.
		String postData = "<SignUp xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><CountryCode>+91</CountryCode><DeviceId>"
				+ deviceId + "</DeviceId><UserName>" + number + "</UserName></SignUp>";
		return Utils.parseSignUpResponse(ServiceDeligate.postDataMethod(API + "chatuser?", postData, "", "", ""));
	}

	/**
	 * Another phone's user: a fresh number registered from its own device and verified with its
	 * OTP, with the given public key (a CSR) or none. Returns its "user:token:device" header.
	 */
	static String otherUser(String publicKey) throws Exception {
		String number = newNumber(), device = "phone-" + number;
		register(number, device);
		// A null publicKey leaves PublicKey out of the body, since JSONObject.put with a null
		// value removes the key.
		JSONObject reply = new JSONObject(ServiceDeligate.getPostRequest(new JSONObject().put("UserName", number).put("OTP", otp(number))
				.put("DeviceId", device).put("PublicKey", publicKey).toString(), API + "VerifyOTP", ""));
		// Joins the number, the returned AuthToken and the device with colons, e.g.
		// "9000042100:<token>:phone-9000042100".
		return number + ":" + reply.getString("AuthToken") + ":" + device;
	}

	/**
	 * Signs this phone up as a new user the way SignUpScreen's tasks do: the stored userName and
	 * userPassword, the key pair in a User row, the verified OTP and the stored userAuthToken.
	 * Returns the number.
	 */
	static String signUp(Context context) throws Exception {
		String number = newNumber();
		// The ANDROID_ID is set per number before Utils.getAndroidId reads it on the next line, so
		// each signed-up user registers from its own device.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + number);
		HashMap<String, String> reply = register(number, Utils.getAndroidId(context));
		Utils.saveStringPref(context, "userName", reply.get("UserName"));
		Utils.saveStringPref(context, "userPassword", reply.get("Password"));
		// Index 0 of the returned list is stored as the private key and index 1 as the public key.
		ArrayList<Object> keyPair = Encryption.getInstance().generateCSRFile(context);
		User user = new User();
		user.setCurrentPrivateKey(Utils.toByteArray(keyPair.get(0)));
		user.setPublicKey(Utils.toByteArray(keyPair.get(1)));
		user.setUserId(number);
		Utils.getUserManager(context).addUser(user);
		// otp(number) depends on register above having made the API log this number's code.
		HashMap<String, String> verified = ResponseParser.parseOTPVerifyResponse(
				ServiceDeligate.veryFyOTPHTTPRequest(number, otp(number), context));
		Utils.saveStringPref(context, "userAuthToken", verified.get("AuthToken"));
		return number;
	}
}
