/*
 * Stand-in for the ads SDK's internal HTTP-client stack, only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.Volley call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import android.net.http.AndroidHttpClient;

public final class HttpClientStack implements HttpStack {

    public HttpClientStack(AndroidHttpClient client) {
    }
}
