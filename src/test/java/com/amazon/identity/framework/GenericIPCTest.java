/*
 * Tests two entry points that run account commands named by fully qualified class name:
 * GenericIPCService's IGenericIPC binder and the content provider at URI. The service answers
 * through an IRemoteCallback, which Recorder captures. The provider takes the serialized request
 * bundle as its selection string and answers in a single row whose bundle_value column holds the
 * serialized answer. Before each test one account is stored under ID, and both account commands
 * return it in value_key. Missing classes, classes that are not commands, unparsable requests and
 * unaccepted callers all come back as errors.
 */
package com.amazon.identity.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.accounts.CentralAccountManagerCommunication;
import com.amazon.identity.auth.device.callback.IGenericIPC;
import com.amazon.identity.auth.device.callback.IRemoteCallback;
import com.amazon.identity.auth.device.utils.ParcelUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class GenericIPCTest {
    private static final String ID = "amzn1.account.ipc";
    private static final Uri URI = Uri.parse("content://com.amazon.identity.framework.GenericIPCContentProvider");

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void addAccount() {
        new AmazonAccountManager(mContext).addAccount(ID, "ipc-user", null, false);
    }

    @Test
    public void serviceAnswersAccountCommandsOnTheBinderThread() throws Exception {
        // The binder comes straight from onBind in the same process, so calls run on the test
        // thread.
        final IGenericIPC ipc = bindService();
        for (final Class<?> command : new Class<?>[] {CentralAccountManagerCommunication.GetAccountAction.class,
                CentralAccountManagerCommunication.GetPrimaryAccountAction.class}) {
            final Recorder recorder = new Recorder();
            // The success is polled without a timeout because the callback ran on the calling
            // thread before call returned, as assertSame shows. Null parameters are accepted for
            // these commands.
            ipc.call(command.getName(), null, recorder);
            assertSame(Thread.currentThread(), recorder.mThread);
            assertEquals(ID, recorder.mSuccesses.poll().getString("value_key"));
        }
    }

    @Test
    public void serviceAnswersTheErrorCallbackForMissingAndNonCommandClasses() throws Exception {
        final IGenericIPC ipc = bindService();
        for (final String name : new String[] {"com.example.NoSuchCommand", String.class.getName()}) {
            final Recorder recorder = new Recorder();
            ipc.call(name, new Bundle(), recorder);
            // The error is polled with a timeout, and the class name becomes the failure message
            // when nothing arrives.
            final Bundle error = recorder.mErrors.poll(10, TimeUnit.SECONDS);
            assertNotNull(name, error);
            // A class that does not exist and String, which exists but is no command, both map to
            // ERROR_CODE_BAD_REQUEST.
            assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, error.getInt(AccountManager.KEY_ERROR_CODE));
        }
    }

    @Test
    public void providerReturnsTheCommandAnswerOrTheErrorBundleInOneRow() {
        final Bundle request = new Bundle();
        request.putString("command", CentralAccountManagerCommunication.GetAccountAction.class.getName());
        request.putBundle("parameters", new Bundle());
        assertEquals(ID, query(request).getString("value_key"));

        // An empty bundle has no command, so parsing fails and the provider returns an error
        // bundle in its row instead of throwing.
        final Bundle answer = query(new Bundle());
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, answer.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals("Error parsing IPC request", answer.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void providerRefusesAnUntrustedCaller() {
        // The caller's uid maps only to an unknown package, so the query throws SecurityException.
        ShadowBinder.setCallingUid(54321);
        shadowOf(mContext.getPackageManager()).setPackagesForUid(54321, "com.example.untrusted");
        final Bundle request = new Bundle();
        request.putString("command", CentralAccountManagerCommunication.GetAccountAction.class.getName());
        assertThrows(SecurityException.class, () -> query(request));
    }

    private IGenericIPC bindService() {
        return IGenericIPC.Stub.asInterface(
                Robolectric.buildService(GenericIPCService.class).create().get().onBind(new Intent()));
    }

    private Bundle query(final Bundle request) {
        // The request travels as the selection string. moveToFirst is needed because the answer is
        // the only row, and try-with-resources closes the cursor.
        try (Cursor cursor = mContext.getContentResolver().query(URI, null, ParcelUtils.bundleToString(request), null, null)) {
            cursor.moveToFirst();
            return ParcelUtils.stringToBundle(cursor.getString(cursor.getColumnIndexOrThrow("bundle_value")));
        }
    }

    /**
     * Blocking queues hold each answer until a test reads it, and mThread keeps the thread that
     * ran the latest callback.
     */
    private static final class Recorder extends IRemoteCallback.Stub {
        final BlockingQueue<Bundle> mSuccesses = new LinkedBlockingQueue<>();
        final BlockingQueue<Bundle> mErrors = new LinkedBlockingQueue<>();
        volatile Thread mThread;

        @Override
        public void onSuccess(final Bundle result) {
            mThread = Thread.currentThread();
            mSuccesses.add(result);
        }

        @Override
        public void onError(final Bundle result) {
            mThread = Thread.currentThread();
            mErrors.add(result);
        }
    }
}
