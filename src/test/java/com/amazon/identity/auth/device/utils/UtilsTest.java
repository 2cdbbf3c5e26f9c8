/*
 * Checks ServiceHelper.getPackageNameFromUID against faked binder caller identities, and checks
 * the join and splitToSet helpers of StringHelpers.
 */
package com.amazon.identity.auth.device.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void packageNameFromUidIsTheFirstPackageOrThePid() {
        final Context context = RuntimeEnvironment.getApplication();
        // A uid with two packages gives the first one. Uid 12346 has no packages registered, so
        // the result falls back to the calling pid as a string, "678".
        ShadowBinder.setCallingUid(12345);
        ShadowBinder.setCallingPid(678);
        shadowOf(context.getPackageManager()).setPackagesForUid(12345, "com.example.first", "com.example.second");
        assertEquals("com.example.first", ServiceHelper.getPackageNameFromUID(context));

        ShadowBinder.setCallingUid(12346);
        assertEquals("678", ServiceHelper.getPackageNameFromUID(context));
    }

    @Test
    public void joinAndSplit() {
        assertEquals("a,b", StringHelpers.join(",", new String[] {"a", "b"}));
        assertEquals("a;b", StringHelpers.join(";", Arrays.asList("a", "b")));
        // A null array gives null, not an empty string.
        assertNull(StringHelpers.join(",", (String[]) null));

        // Splitting "a1b22a" on digit runs gives a, b, a, and the set drops the repeated a. Empty
        // input gives an empty set rather than a set holding one empty string.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), StringHelpers.splitToSet("a1b22a", "[0-9]+"));
        assertTrue(StringHelpers.splitToSet("", ",").isEmpty());
    }
}
