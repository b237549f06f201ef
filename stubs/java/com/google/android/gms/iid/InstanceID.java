// Stand-in for Google Play services' InstanceID (com.google.android.gms:play-services-iid).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Tokens are random UUIDs made on first request and kept in the app's SharedPreferences, one per
 * sender and scope, so they last for this app install.
 */
public class InstanceID {

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * The real getToken registers over the network, blocks, must not run on the main thread and
	 * throws IOException on failure; this one never throws and ignores extras.
	 */
	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
			throws IOException {
		// The key joins sender and scope, so each pair gets its own token.
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
