/*
 * Stand-in for the ads SDK's internal logger, only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.Volley call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import android.util.Log;

public final class AdsLog {

    private AdsLog() { }

    public static void error(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
