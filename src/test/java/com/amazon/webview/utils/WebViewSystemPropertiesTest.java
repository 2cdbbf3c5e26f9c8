/*
 * Checks how WebViewSystemProperties maps a name to a system property, using Robolectric's
 * overridable properties.
 */
package com.amazon.webview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class WebViewSystemPropertiesTest {
    @Test
    public void propertyIsPrefixedWithThePackageAndCutToItsLast31Characters() {
        // com.amazon.imp.zoom has 19 characters, within 31, so it is kept whole.
        ShadowSystemProperties.override("com.amazon.imp.zoom", "2");
        assertEquals("2", WebViewSystemProperties.getProperty("zoom"));

        // "com.amazon.imp.a.rather.long.property.name" has 42 characters: the first 11 go.
        ShadowSystemProperties.override("imp.a.rather.long.property.name", "long");
        assertEquals("long", WebViewSystemProperties.getProperty("a.rather.long.property.name"));

        // A property that was never set gives null.
        assertNull(WebViewSystemProperties.getProperty("unset"));
    }
}
