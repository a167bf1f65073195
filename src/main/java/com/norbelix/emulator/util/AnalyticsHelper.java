/*
 * Sends app events and crash-log lines to Firebase. getInstance creates one FirebaseAnalytics on
 * the first call and shares it with every helper, but returns a new helper per call, each bound to
 * the given Context. logCrash is static and needs no instance, so code without a helper, such as
 * the provider, can report errors.
 */
package com.norbelix.emulator.util;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

public class AnalyticsHelper {
  private final String TAG = AnalyticsHelper.class.getSimpleName();
  private Context context;
  private static FirebaseAnalytics analytics;

  private AnalyticsHelper() { }

  public static AnalyticsHelper getInstance(Context context) {
    if (analytics == null) {
      analytics = FirebaseAnalytics.getInstance(context);
    }

    AnalyticsHelper analyticsHelper = new AnalyticsHelper();
    analyticsHelper.context = context;

    return analyticsHelper;
  }

  public static void logCrash(String tag, int level, String origin, String message) {
    FirebaseCrash.logcat(level, origin, tag + ":" + message);
  }

  /**
   * Loads an ad into the view, then logs a view_item event whose source is the simple class name
   * of the bound Context.
   */
  public void logAdView(AdView adView) {
    adView.loadAd(new AdRequest.Builder().build());

    Bundle bundle = new Bundle();
    bundle.putString("source", context.getClass().getSimpleName());
    bundle.putString("content_type", "ad_view");

    logEvent("view_item", bundle);
  }

  public void logEvent(String name, Bundle bundle) {
    analytics.logEvent(name, bundle);
  }
}
