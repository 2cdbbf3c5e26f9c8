/*
 * Reads an app-scoped Android system property named "<package>.<propertyName>", returning its
 * value or null when it is unset, empty or the lookup throws.
 */
package com.amazon.webview.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

public class WebViewSystemProperties {
    public static String getProperty(String propertyName) {
        String propertyValue = null;
        try {
            Context context = ActivityThread.currentApplication();
            String appPrefix = context.getApplicationContext().getPackageName();
            propertyName = appPrefix + "." + propertyName;
            // A name over 31 characters keeps only its last 31; for example, a 40-character name
            // drops its first 9, which cuts into the package prefix.
            if (propertyName.length() > 31) {
                // If the property name is too long, truncate off the first characters.
                propertyName = propertyName.substring(propertyName.length() - 31);
                Log.w("WebViewSystemProperties", "AWV System Property truncated to: " + propertyName);
            }
            propertyValue = SystemProperties.get(propertyName, "");
            // The "" default makes unset and empty indistinguishable, and both become null.
            if(propertyValue.length() == 0) {
                propertyValue = null;
            } else if(propertyValue.length() == SystemProperties.PROP_VALUE_MAX) {
                Log.w("WebViewSystemProperties", "AWV System Property Value '" + propertyName + "' May Be Too Long");
            }
        } catch (Exception e) {
            // Any failure, including a lookup before an application exists, leaves the result
            // null.
            Log.w("WebViewSystemProperties", "Getting AWV System Property Failed");
        }
        return propertyValue;
    }
}
