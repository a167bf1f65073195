/*
 * Stand-in for the ads SDK's internal class marker (ays), only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.Volley call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

public @interface ays {
}
