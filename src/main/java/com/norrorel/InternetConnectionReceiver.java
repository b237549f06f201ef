package com.norrorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.norrorel.services.SendFailedMessages;
import com.norrorel.services.SendVideoService;

import java.util.Timer;
import java.util.TimerTask;

public class InternetConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getNetworkInfo(cm.TYPE_MOBILE);
		NetworkInfo activeNetwork_w = cm.getNetworkInfo(cm.TYPE_WIFI);
		// A network that is still connecting counts as online, and null info for a network type
		// counts as offline.
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
		boolean isConnected_w = activeNetwork_w != null
				&& activeNetwork_w.isConnectedOrConnecting();

		// Either mobile or wifi is enough; no other network type is ever checked.
		if (isConnected || isConnected_w) {
			Intent intent1 = new Intent(context, ConnectionService.class);
			context.startService(intent1);
			Intent intent2 = new Intent(context, SendVideoService.class);
			intent2.putExtra("pending", "pending");
			context.startService(intent2);
			final Timer timer = new Timer();
			// Failed messages are resent one second (1000 ms) later, on the timer's own thread,
			// after the other two services have been asked to start.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Intent intent3 = new Intent(context,
							SendFailedMessages.class);
					context.startService(intent3);
					timer.cancel();
				}
			}, 1000);

			Log.i("NET", "connected");
		} else {
			Log.i("NET", "not connected");
		}

	}
}
