/*
 * Declares a broadcast receiver whose onReceive takes no action for any intent.
 */
package com.norrorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CreateNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
