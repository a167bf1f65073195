/*
 * Stand-in for Firebase crash reporting: no report is sent; the message is written to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private FirebaseCrash() { }

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
