/*
 * Wraps HttpURLConnection so every API call goes through one private request method that sends an
 * optional body and optional headers, then reads the whole reply as UTF-8 text. The public methods
 * only choose the HTTP method, URL, body format and Token header; some build their URL from
 * Constants.SERVER through api, others take a full URL from the caller. Failures are logged and
 * turned into an empty string rather than thrown, so callers must treat "" as no answer.
 */
package com.norrorel.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The HTTP calls to the message API. Each returns the server's reply body as it came (XML, JSON
 * or plain text, as each caller parses it), or "" when the server could not be reached.
 * Authenticated calls carry the header "Token: userName:authToken:deviceID".
 */
public class ServiceDeligate {

	private static final String TAG = "ServiceDeligate";
	private static final String XML = "application/xml; charset=utf-8";
	private static final String JSON = "application/json; charset=utf-8";

	private static String api(String path) {
		return "http://" + Constants.SERVER + "/MessageApi/api/" + path;
	}

	/*
	 * Checks the stored credentials of this device and hands back the current auth token (XML:
	 * StatusCode, Status, Reason, AuthToken)
	 */
	public static String getAccessToken(String userName, String password, String deviceID) {
		// Credentials travel as request headers of a GET, not in a body or query string.
		return request("GET", api("AccessToken"), null, null,
				new String[] { "UserName", userName, "Password", password, "DeviceId", deviceID });
	}

	/*
	 * Verifies the OTP and registers this device with the public key (the CSR made at sign-up)
	 * (JSON: AuthToken, Reason, Status, StatusCode)
	 */
	public static String veryFyOTPHTTPRequest(String userName, String otp, Context context) {
		// A put failure is only printed; the request still goes out with the keys already added.
		JSONObject postData = new JSONObject();
		try {
			postData.put("UserName", userName);
			postData.put("Password", Utils.getStringPref(context, "userPassword"));
			postData.put("OTP", otp);
			postData.put("DeviceId", String.valueOf(Utils.getAndroidId(context)));
			postData.put("PublicKey", Utils.getStringPref(context, "storeCSR"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request("POST", api("VerifyOTP"), postData.toString(), JSON, null);
	}

	/*
	 * Asks for a new OTP (XML: Status, StatusCode, Reason)
	 */
	public static String resendOTP(String url) {
		return request("GET", url, null, null, null);
	}

	/*
	 * Posts XML with the caller's credentials
	 */
	public static String postDataMethod(String url, String postData, String accessToken, String deviceID, String userName) {
		// The Token value joins user, auth token and device id with colons in that order, e.g.
		// "5551234:abc:dev1".
		return request("POST", url, postData, XML, token(userName + ":" + accessToken + ":" + deviceID));
	}

	/*
	 * GET with the caller's credentials
	 */
	public static String getData(String url, String userName, String accessToken, String deviceID) {
		return request("GET", url, null, null, token(userName + ":" + accessToken + ":" + deviceID));
	}

	/*
	 * GET without credentials
	 */
	public static String getRequest(String url) {
		return request("GET", url, null, null, null);
	}

	/*
	 * Posts JSON with a ready "user:token:device" header
	 */
	public static String getPostRequest(String json, String url, String authToken) {
		return request("POST", url, json, JSON, token(authToken));
	}

	/*
	 * DELETE with a ready "user:token:device" header
	 */
	public static String deleteBroadcastOrMessage(String url, String tokenHeader) {
		return request("DELETE", url, null, null, token(tokenHeader));
	}

	/*
	 * Stores the push registration id of the user (XML: StatusCode, Status)
	 */
	public static String updateGCMId(String userName, String token) {
		JSONObject postData = new JSONObject();
		try {
			postData.put("UserName", userName);
			postData.put("GCMId", token);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request("POST", api("GCMId"), postData.toString(), JSON, null);
	}

	/**
	 * Header arrays are flat name/value pairs, matching the step-by-two loop in request.
	 */
	private static String[] token(String value) {
		return new String[] { "Token", value };
	}

	/**
	 * One connection per call: headers are set first, then the body is written, and only then is
	 * the response code read, since HttpURLConnection accepts no request changes once the response
	 * has been asked for.
	 */
	private static String request(String method, String url, String body, String contentType, String[] headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Connecting waits at most 15 s and each read at most 30 s; a timeout lands in the
			// catch below and yields "".
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			for (int i = 0; headers != null && i < headers.length; i += 2) {
				// String.valueOf turns a null header value into the text "null" instead of
				// throwing.
				conn.setRequestProperty(headers[i], String.valueOf(headers[i + 1]));
			}
			if (body != null) {
				conn.setDoOutput(true);
				// Content-Type is sent only with a body; bodyless calls pass null for it.
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Refusals (4xx) carry their reason in the body, so the error stream is read too
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			// getErrorStream can return null when the server sent no error body; that case also
			// comes back as "".
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads in 4 KB chunks until end of stream and decodes once at the end, so a
			// multi-byte UTF-8 character split across two chunks still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				reply.write(buffer, 0, len);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, from a malformed URL to a refused connection, is logged with its method
			// and URL and reported as "", the same as an empty reply.
			Log.e(TAG, method + " " + url + " failed: " + e);
			return "";
		} finally {
			// disconnect runs on every path, including the early return for a null stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
