/*
 * Checks the start of the application Robolectric creates first in the JVM: it is a
 * SecurityApplication, its migration reaches the current version, an account added through
 * AmazonAccountManager appears in the platform AccountManager, and CoreSNDSInit logs its
 * initialization.
 */
package com.amazon.imp;

import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.SSOMigration;
import com.amazon.identity.snds.CoreSNDSInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs in a JVM of its own (see pom.xml), so the application Robolectric creates is the first. */
@RunWith(RobolectricTestRunner.class)
public class SecurityApplicationTest {
    @Test
    public void startRunsTheStubberTheSndsInitializerAndMigration() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SecurityApplication);

        // The migration finishes asynchronously, so the version is polled.
        TestSupport.waitFor(() -> SSOMigration.getMAPVersion(app) == SSOMigration.CURRENT_SSO_VERSION);

        new AmazonAccountManager(app).addAccount("amzn1.account.616c696365", "alice", null, false);
        // Polled rather than read once, because the account may be stored asynchronously.
        TestSupport.waitFor(() -> AccountManager.get(app).getAccountsByType("com.amazon.account").length == 1);

        assertTrue(ShadowLog.getLogsForTag(CoreSNDSInit.class.getName()).stream()
                .anyMatch(item -> "SNDSCore initialized.".equals(item.msg)));
    }
}
