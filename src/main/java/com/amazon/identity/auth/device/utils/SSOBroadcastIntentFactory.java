/*
 * Builds broadcast intents for a given action, adding FLAG_INCLUDE_STOPPED_PACKAGES so that
 * packages in the stopped state are delivered the broadcast as well.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Intent;

public final class SSOBroadcastIntentFactory {
    private SSOBroadcastIntentFactory() {
    }

    /**
     * An intent for a broadcast to other apps on the device; apps that have not run yet receive it
     * too.
     */
    public static Intent createIntent(final String action) {
        final Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return intent;
    }
}
