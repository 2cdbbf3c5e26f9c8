package com.amazon.imp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.DCPOnlyTokenEncryptor;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.imp.stubs.SignInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the sign-in stand-in and points this program's settings at it. */
    public static SignInServer startServer(final Context context) throws Exception {
        final SignInServer server = SignInServer.start();
        Settings.Secure.putString(context.getContentResolver(), "com.amazon.identity.auth.endpoint", server.baseUrl());
        Settings.Secure.putString(context.getContentResolver(), "com.amazon.kindle.otter.snds.endpoint",
                server.baseUrl() + "/snds/");
        return server;
    }

    /**
     * Registers the login with the stand-in and stores the account with its credentials and
     * tokens: the first one stored becomes the primary account. Returns its directed id.
     */
    public static String addRegisteredAccount(final Context context, final String login) throws Exception {
        final JSONObject registration = new AsyncAmazonWebserviceCaller(context, null, null).postJsonSynchronously(
                "/auth/register", new JSONObject().put("login", login).put("password", "password"), false);
        final String directedId = registration.getString("directed_id");
        final DCPOnlyTokenEncryptor encryptor = new DCPOnlyTokenEncryptor(context);
        final Bundle userData = new Bundle();
        userData.putString("com.amazon.dcp.sso.token.device.adptoken",
                encryptor.encryptToken(registration.getString("adp_token")));
        userData.putString("com.amazon.dcp.sso.token.device.privatekey",
                encryptor.encryptToken(registration.getString("private_key")));
        userData.putString("com.amazon.dcp.sso.property.devicename", registration.getString("device_name"));
        new AmazonAccountManager(context).addAccount(directedId, registration.getString("display_name"), userData,
                false);
        new OAuthTokenManager(context).storeTokens(directedId, registration.getString("access_token"),
                registration.getString("refresh_token"), registration.getLong("expires_in"));
        return directedId;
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
