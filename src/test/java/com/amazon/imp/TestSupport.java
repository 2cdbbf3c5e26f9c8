package com.amazon.imp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The broadcasts sent so far, copied: background threads may still be sending more. */
    public static List<Intent> broadcasts(final Context context) {
        return new ArrayList<Intent>(shadowOf((Application) context.getApplicationContext()).getBroadcastIntents());
    }

    /** Waits up to ten seconds for the condition, running the main looper between polls. */
    public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
