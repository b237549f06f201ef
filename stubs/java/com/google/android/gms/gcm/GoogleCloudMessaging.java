// Stand-in for Google Play services' GCM GoogleCloudMessaging (com.google.android.gms:play-services-gcm).
package com.google.android.gms.gcm;

/**
 * Only INSTANCE_ID_SCOPE is kept; none of the real class's methods exist here.
 */
public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
