/*
 * Stand-in for the ads SDK's internal request queue, only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.Volley call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

public final class RequestQueue {

    public RequestQueue(DiskBasedCache cache, BasicNetwork network) {
    }

    /** Starts the queue; with no network here there is nothing to start. */
    public final void start() {
    }
}
