// Stand-in for Google Play services' GCM GcmListenerService (com.google.android.gms:play-services-gcm).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A push is delivered by starting the service with the message's data as extras ("from" names
 * the sender); they are handed to onMessageReceived on the calling thread.
 */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, android.os.Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// The real GcmListenerService calls onMessageReceived on a background thread; here it
			// runs on the thread calling onStartCommand, the main thread for a started service.
			onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
