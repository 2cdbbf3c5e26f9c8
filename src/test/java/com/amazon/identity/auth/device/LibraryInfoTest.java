/*
 * Checks that LibraryInfo reports its library name and that doesIdentitySSOExist follows whether
 * the central app's package is installed. The answer turns false as soon as the shadow package
 * manager deletes that package.
 */
package com.amazon.identity.auth.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryInfoTest {
    @Test
    public void identitySsoExistsOnlyWhileTheCentralAppIsInstalled() {
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals("MAPClientLib", LibraryInfo.getLibraryName());
        assertTrue(LibraryInfo.doesIdentitySSOExist(context));

        shadowOf(context.getPackageManager()).deletePackage("com.amazon.imp");
        assertFalse(LibraryInfo.doesIdentitySSOExist(context));
    }
}
