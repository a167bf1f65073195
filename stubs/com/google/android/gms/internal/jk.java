/*
 * Stand-in for the ads SDK's internal HTTP-client stack (jk), only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.ll call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import android.net.http.AndroidHttpClient;

public final class jk implements lg {

    public jk(AndroidHttpClient client) {
    }
}
