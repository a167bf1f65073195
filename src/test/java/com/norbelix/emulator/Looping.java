package com.norbelix.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Lets the app's AsyncTasks, which run on real background threads, finish: runs the main looper
 * until the condition holds, for 30 s at most.
 */
public final class Looping {

    private Looping() { }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
