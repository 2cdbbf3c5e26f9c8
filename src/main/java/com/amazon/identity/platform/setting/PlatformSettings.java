/*
 * Reads named settings from Settings.Secure through the context's ContentResolver, with a default
 * for a missing value, and turns text into booleans.
 */
package com.amazon.identity.platform.setting;

import android.content.Context;
import android.provider.Settings;

/**
 * The program's settings, kept as text in Settings.Secure.
 */
public final class PlatformSettings {
    private final Context mContext;

    private PlatformSettings(final Context context) {
        mContext = context;
    }

    /**
     * Settings are read afresh on every call, so an instance holds nothing but the context.
     */
    public static PlatformSettings getInstance(final Context context) {
        return new PlatformSettings(context);
    }

    public String getSettingString(final String name, final String defaultValue) {
        final String value = Settings.Secure.getString(mContext.getContentResolver(), name);
        // Settings.Secure.getString returns null for an unset name, which selects the default.
        return value == null ? defaultValue : value;
    }

    /**
     * Text other than "true" or "false" (any case) gives the default.
     */
    public boolean getSettingBoolean(final String name, final boolean defaultValue) {
        // Passing null as the default lets a missing setting fall through both tests to
        // defaultValue, as text like "1" or "yes" does.
        final String value = getSettingString(name, null);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
