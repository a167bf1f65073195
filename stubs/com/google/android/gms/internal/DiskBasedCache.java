/*
 * Stand-in for the ads SDK's internal disk cache, only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.Volley call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import java.io.File;

public final class DiskBasedCache {

    public DiskBasedCache(File directory) {
    }
}
