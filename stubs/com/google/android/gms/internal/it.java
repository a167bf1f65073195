/*
 * Stand-in for the ads SDK's internal logger (it), only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.ll call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import android.util.Log;

public final class it {

    private it() { }

    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
