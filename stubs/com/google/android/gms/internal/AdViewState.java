/*
 * Stand-in for the ads SDK's internal ad view state, only what com.google.android.gms.ads.d.b and
 * com.google.android.gms.internal.Volley call. No ad or network service is reached.
 */
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class AdViewState {
    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;

    public final AdListener getAdListener() {
        return adListener;
    }

    public final AdSize getAdSize() {
        return adSizes == null ? null : adSizes[0];
    }

    public final String getAdUnitId() {
        return adUnitId;
    }

    public final void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public final void setAdSizes(AdSize[] adSizes) {
        this.adSizes = adSizes;
    }

    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
