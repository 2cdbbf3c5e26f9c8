/*
 * Static helper with no instances; the broadcast carries no extras and names no package, so every
 * receiver registered for the action gets it.
 */
package com.amazon.identity.auth.accounts;

import android.content.Context;
import android.content.Intent;

public final class AccountStateBroadcasts {

    private AccountStateBroadcasts() {
    }

    /**
     * Tells apps that the account each package should use may have changed.
     */
    public static void sendAccountForPackageChangedBroadcast(final Context context) {
        context.sendBroadcast(new Intent("com.amazon.identity.auth.account.for.package.changed"));
    }
}
