/*
 * Looks up a string resource of this app by its name at run time, for names that have no compiled
 * resource id at hand.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;

public final class ResourceHelper {
    private static final String TAG = ResourceHelper.class.getName();

    private ResourceHelper() {
    }

    /**
     * The string resource of this package with the given name, or null when there is none.
     */
    public static String getString(final Context context, final String name) {
        final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists, so the miss is logged here.
        if (id == 0) {
            MAPLog.e(TAG, "No string resource named " + name);
            return null;
        }
        return context.getString(id);
    }
}
