/*
 * Checks AsyncBoundCall: create takes a Call that names an intent action and works on the bound
 * IBinder, and exec hands the Call's result to a Callback. The first test maps the action to a
 * known Binder and asserts that makeCall runs off the main thread, that the callback runs on it,
 * and that the connection is unbound afterwards. The second makes the action unbindable and
 * asserts the failure is logged under the SNDS.ConnectedService tag instead of escaping as an
 * uncaught exception.
 */
package com.amazon.identity.snds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.amazon.imp.TestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AsyncBoundCallTest {
    @Test
    public void callRunsOffTheMainThreadAndAnswersOnIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Binder binder = new Binder();
        // The shadow answers bindService for this intent with binder, so the identity check in
        // makeCall shows whether that exact binder was passed on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.example.ACTION").setPackage(app.getPackageName()),
                new ComponentName("com.example", "com.example.Service"), binder);
        final AtomicReference<Thread> callThread = new AtomicReference<Thread>();
        final AtomicReference<Thread> callbackThread = new AtomicReference<Thread>();
        final AtomicReference<String> result = new AtomicReference<String>();

        AsyncBoundCall.create(app, new AsyncBoundCall.Call<String>() {
            @Override
            public String getAction() {
                return "com.example.ACTION";
            }

            @Override
            public String makeCall(final IBinder b) {
                callThread.set(Thread.currentThread());
                return b == binder ? "bound" : "wrong binder";
            }
        }).exec(new AsyncBoundCall.Callback<String>() {
            @Override
            public void call(final String value) {
                callbackThread.set(Thread.currentThread());
                result.set(value);
            }
        });

        // The result is set only inside the callback, so waiting for it also waits for the whole
        // bind, call and answer sequence.
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals("bound", result.get());
        assertNotEquals(Looper.getMainLooper().getThread(), callThread.get());
        assertEquals(Looper.getMainLooper().getThread(), callbackThread.get());
        // Exactly one unbound connection shows the service was released once the call finished.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aServiceThatCannotBeBoundLeavesTheProcessRunning() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.example.MISSING");
        final AtomicReference<Throwable> uncaught = new AtomicReference<Throwable>();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped out to catch exceptions escaping from any thread, and the
        // finally block restores it for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        try {
            AsyncBoundCall.create(app, new AsyncBoundCall.Call<String>() {
                @Override
                public String getAction() {
                    return "com.example.MISSING";
                }

                @Override
                public String makeCall(final IBinder b) {
                    return "bound";
                }
            }).exec(value -> { });
            // The test waits until either a crash or a log entry appears, then requires that no
            // crash happened.
            TestSupport.waitFor(() -> uncaught.get() != null || !ShadowLog.getLogsForTag("SNDS.ConnectedService").isEmpty());
            assertNull(uncaught.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
