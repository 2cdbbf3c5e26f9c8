// Stand-in for the device messaging SDK's manifest check (outside this program): the app must
// declare a receiver for the registration broadcast.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;

public final class ADMManifest {
    private ADMManifest() {
    }

    public static void checkManifestAuthoredProperly(final Context context) {
        final Intent registration = new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + registration.getAction() + " in the manifest");
        }
    }
}
