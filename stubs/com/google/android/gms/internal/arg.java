/*
 * Stand-in for the ads SDK's internal request queue (arg), only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.ll call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

public final class arg {

    public arg(fg cache, ce network) {
    }

    /** Starts the queue; with no network here there is nothing to start. */
    public final void a() {
    }
}
