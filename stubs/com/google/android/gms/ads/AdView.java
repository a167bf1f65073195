/*
 * Stand-in for the ads SDK's banner view. No ad service is reached: the view stays empty, and a
 * load request is only written to the log.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd: no ad service in this build");
    }
}
