/*
 * Prints either the authenticator's error code and message or the added account's name and type,
 * then the device name stored for the account MAPAccountManager reports. The sign-in server is
 * stopped in finally, even when a step throws.
 */
package com.amazon.imp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.dcp.sso.AccountAuthenticationService;
import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.imp.stubs.SignInServer;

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
            // Calls through the authenticator's binder are made the way the platform's account
            // service makes them, by a caller holding ACCOUNT_MANAGER.
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            // The binder is wrapped as an IAccountAuthenticator, so the call takes the same binder
            // interface the platform uses.
            final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(AccountAuthenticationService.class).create().get()
                            .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
            final TestSupport.Answers answers = new TestSupport.Answers();
            // The login comes from -Dlogin, or user when that is unset; the password is always
            // password.
            authenticator.addAccount(answers, "com.amazon.account", null, null, TestSupport.bundle(
                    AccountManager.KEY_ACCOUNT_NAME, System.getProperty("login", "user"), AccountManager.KEY_PASSWORD, "password"));
            // Waits up to ten seconds for the first answer that is not the null-bundle notice.
            final Bundle result = answers.next();
            // An answer holding KEY_ERROR_CODE is an error; otherwise it names the added account.
            final String answer = result.containsKey(AccountManager.KEY_ERROR_CODE)
                    ? "error " + result.getInt(AccountManager.KEY_ERROR_CODE) + ": "
                            + result.getString(AccountManager.KEY_ERROR_MESSAGE)
                    : "account " + result.getString(AccountManager.KEY_ACCOUNT_NAME) + " ("
                            + result.getString(AccountManager.KEY_ACCOUNT_TYPE) + ")";

            final String directedId = new MAPAccountManager(app).getAccount();
            System.out.println("Added " + answer + " with device name "
                    + new AmazonAccountManager(app).getUserData(directedId, "com.amazon.dcp.sso.property.devicename"));
        } finally {
            server.stop();
        }
    }
}
