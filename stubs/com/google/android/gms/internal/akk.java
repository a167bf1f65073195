/*
 * Stand-in for the ads SDK's internal ad view state (akk), only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.ll call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class akk {
    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;

    public final AdListener b() {
        return adListener;
    }

    public final AdSize c() {
        return adSizes == null ? null : adSizes[0];
    }

    public final String e() {
        return adUnitId;
    }

    public final void a(AdListener adListener) {
        this.adListener = adListener;
    }

    public final void a(AdSize[] adSizes) {
        this.adSizes = adSizes;
    }

    public final void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
