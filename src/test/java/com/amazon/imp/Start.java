package com.amazon.imp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.dcp.sso.AccountAuthenticationService;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.imp.stubs.SignInServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README.md): Robolectric creates the app, the sign-in stand-in starts, and
 * an account with the login given as -Dlogin is added the way Android's AccountManagerService adds
 * one, through the authenticator's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void addAccount() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SignInServer server = TestSupport.startServer(app);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(AccountAuthenticationService.class).create().get()
                            .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
            final Bundle options = new Bundle();
            options.putString(AccountManager.KEY_ACCOUNT_NAME, System.getProperty("login", "user"));
            options.putString(AccountManager.KEY_PASSWORD, "password");
            final AtomicReference<String> answer = new AtomicReference<String>();
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(final Bundle result) {
                    answer.set("account " + result.getString(AccountManager.KEY_ACCOUNT_NAME) + " ("
                            + result.getString(AccountManager.KEY_ACCOUNT_TYPE) + ")");
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    // Android answers "null bundle returned" at once when the authenticator will answer later.
                    if (!"null bundle returned".equals(errorMessage)) {
                        answer.set("error " + errorCode + ": " + errorMessage);
                    }
                }
            }, "com.amazon.account", null, null, options);
            TestSupport.waitFor(() -> answer.get() != null);

            final String directedId = new MAPAccountManager(app).getAccount();
            System.out.println("Added " + answer.get() + " with device name "
                    + new AmazonAccountManager(app).getUserData(directedId, "com.amazon.dcp.sso.property.devicename"));
        } finally {
            server.stop();
        }
    }
}
