// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms:play-services-base);
// the app only declares an unused field of this type.
package com.google.android.gms.common.api;

/**
 * The real GoogleApiClient declares abstract methods such as connect and disconnect; this one
 * declares none.
 */
public abstract class GoogleApiClient {
}
