// Stand-in for the device messaging framework client's helper (outside this program): answers a
// message with a broadcast "com.amazon.dcp.messaging.action.RESPONSE" carrying the extras
// "message.id", "response.status" (int) and "response.description".
package com.amazon.dcp.messaging;

import android.content.Context;
import android.content.Intent;

public final class MessagingHelper {
    private static final String ACTION_RESPONSE = "com.amazon.dcp.messaging.action.RESPONSE";
    private static final String EXTRA_STATUS = "response.status";
    private static final String EXTRA_DESCRIPTION = "response.description";

    private MessagingHelper() {
    }

    public static void respondTo(final Context context, final Response response) {
        final Intent intent = new Intent(ACTION_RESPONSE);
        intent.putExtra(Message.EXTRA_ID, response.mMessageId);
        intent.putExtra(EXTRA_STATUS, response.mStatus);
        intent.putExtra(EXTRA_DESCRIPTION, response.mDescription);
        context.sendBroadcast(intent);
    }
}
