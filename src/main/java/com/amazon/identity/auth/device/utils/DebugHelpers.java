/*
 * Logs which package and uid called an entry point.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.os.Binder;

public final class DebugHelpers {
    private static final String TAG = DebugHelpers.class.getName();

    private DebugHelpers() {
    }

    /**
     * Logs which package called an entry point, and with which key when there is one.
     */
    public static void printCallingPackage(final Context context, final String api, final String key) {
        // Binder.getCallingUid is the uid of the process sending the current IPC, or this
        // process's own uid outside a binder call.
        final String caller = ServiceHelper.getPackageNameFromUID(context);
        if (key == null) {
            // The key part is left out when the key is null, instead of printing null.
            MAPLog.i(TAG, "%s called by %s (uid %d)", api, caller, Binder.getCallingUid());
        } else {
            MAPLog.i(TAG, "%s called by %s (uid %d) for key %s", api, caller, Binder.getCallingUid(), key);
        }
    }
}
