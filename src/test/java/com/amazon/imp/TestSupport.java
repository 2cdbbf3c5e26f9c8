/*
 * Gives tests a working setup and a way to wait on asynchronous work. startServer first waits out
 * the migration the application may run at start, then starts SignInServer and writes its address
 * into two Settings.Secure endpoints. It must therefore precede addRegisteredAccount, whose
 * registration goes to that server. waitFor polls a condition while idling the main looper, and
 * Answers.next and the tests build on it. Answers turns authenticator callbacks into a queue of
 * Bundles.
 */
package com.amazon.imp;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.identity.auth.accounts.AccountRegistrar;
import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.callback.CallbackFuture;
import com.amazon.identity.auth.device.framework.SSOMigration;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.imp.stubs.SignInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the sign-in stand-in and points this program's settings at it, once the migration
     * that the application may have started is done.
     */
    public static SignInServer startServer(final Context context) throws Exception {
        awaitStartMigration((Application) context.getApplicationContext());
        final SignInServer server = SignInServer.start();
        // Both endpoints point at the same server: the auth endpoint at its base URL, and the SNDS
        // endpoint at the base URL plus /snds/.
        Settings.Secure.putString(context.getContentResolver(), "com.amazon.identity.auth.endpoint", server.baseUrl());
        Settings.Secure.putString(context.getContentResolver(), "com.amazon.kindle.otter.snds.endpoint",
                server.baseUrl() + "/snds/");
        return server;
    }

    /**
     * Registers the login with the stand-in and stores the account as registration does: the
     * first one stored becomes the primary account. Returns its directed id.
     */
    public static String addRegisteredAccount(final Context context, final String login) throws Exception {
        final CallbackFuture registered = new CallbackFuture();
        new AccountRegistrar(context).register(RegistrationType.WITH_LOGIN_CREDENTIALS,
                bundle(AccountManager.KEY_ACCOUNT_NAME, login, AccountManager.KEY_PASSWORD, "password"), registered, null);
        // Blocks until registration calls back, so the account is stored before its directed id is
        // looked up.
        registered.get();
        return BackwardsCompatiabilityHelper.getDirectedId(context, "com.amazon.account", login);
    }

    /**
     * The application migrates at start when it is the first in this JVM (the migration is one per
     * process): waits until that is done.
     */
    public static void awaitStartMigration(final Application app) throws Exception {
        // mContext is private, so reflection reads it; its base context equals app only when the
        // singleton was made for this application, and only then is the migration awaited.
        final Field context = SSOMigration.class.getDeclaredField("mContext");
        context.setAccessible(true);
        if (((ContextWrapper) context.get(SSOMigration.getInstance(app))).getBaseContext() == app) {
            waitFor(() -> SSOMigration.getMAPVersion(app) == SSOMigration.CURRENT_SSO_VERSION);
        }
    }

    /**
     * The broadcasts of the action sent so far, from a copy: background threads may still be
     * sending more.
     */
    public static List<Intent> broadcasts(final Context context, final String action) {
        return new ArrayList<Intent>(shadowOf((Application) context.getApplicationContext()).getBroadcastIntents())
                .stream().filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /** A Bundle of the given string keys and values. */
    public static Bundle bundle(final String... keysAndValues) {
        final Bundle bundle = new Bundle();
        // Pairs are read two at a time: bundle("a", "1", "b", "2") gives a=1 and b=2; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /**
     * Collects an authenticator's answers; an error becomes an error bundle. The platform's
     * Transport reports the null that addAccount returns before its answer as "null bundle
     * returned"; that notice is left out.
     */
    public static class Answers extends IAccountAuthenticatorResponse.Stub {
        /**
         * A thread-safe queue, since answers may arrive on a thread other than the one calling
         * next.
         */
        public final BlockingQueue<Bundle> mAnswers = new LinkedBlockingQueue<Bundle>();

        @Override
        public void onResult(final Bundle result) {
            mAnswers.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(final int errorCode, final String errorMessage) {
            if (!"null bundle returned".equals(errorMessage)) {
                // The error is queued as a bundle like any other answer, so callers read both
                // kinds from next.
                mAnswers.add(AccountsCallbackHelpers.getAccountManagerErrorBundle(errorCode, errorMessage));
            }
        }

        public Bundle next() throws InterruptedException {
            waitFor(() -> !mAnswers.isEmpty());
            // Returns the oldest answer; each call consumes one.
            return mAnswers.poll();
        }
    }

    /** Waits up to ten seconds for the condition, running the main looper between polls. */
    public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that is already true returns at once;
        // otherwise each poll idles the main looper and sleeps 20 ms, about 500 polls in ten
        // seconds.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // Idling runs main looper work the condition may depend on, such as posted callbacks
            // and dialogs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
