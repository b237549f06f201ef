// Stand-in for the Crittercism crash-reporting SDK (com.crittercism:crittercism-android-agent).
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	/** Does nothing: no crash reports are sent. */
	public static void initialize(Context context, String appId) {
	}
}
