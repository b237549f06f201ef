// Stand-in for Google Play services' GCM GcmPubSub (com.google.android.gms:play-services-gcm).
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Records subscribed topics in SUBSCRIBED_TOPICS. */
public class GcmPubSub {

	public static final Set<String> SUBSCRIBED_TOPICS = Collections.synchronizedSet(new HashSet<String>());

	private static final GcmPubSub INSTANCE = new GcmPubSub();

	public static GcmPubSub getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * The real subscribe contacts the server, can fail with IOException and rejects a topic not
	 * matching "/topics/..."; this one only records the topic and ignores the token and extras.
	 */
	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		SUBSCRIBED_TOPICS.add(topic);
	}
}
