package com.norbelix.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norbelix.emulator.memory.MemoryResetTask;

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

    /** Fills memory with 8192 rows of 00 through the app's MemoryResetTask. */
    public static void fillMemory(Context context) throws InterruptedException {
        boolean[] done = {false};
        new MemoryResetTask(context, new MemoryResetTask.ProgressListener() {
            public void onFinish() { done[0] = true; }
            public void onProgress(int i) { }
            public void onStart() { }
        }).execute();
        until(() -> done[0]);
    }
}
