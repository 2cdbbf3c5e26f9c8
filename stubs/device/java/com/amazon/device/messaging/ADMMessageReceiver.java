// Stand-in for the device messaging SDK's receiver (outside this program): starts the handler
// service with the received intent.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> mHandlerClass;

    public ADMMessageReceiver(final Class<? extends ADMMessageHandlerBase> handlerClass) {
        mHandlerClass = handlerClass;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        context.startService(new Intent(intent).setClass(context, mHandlerClass));
    }
}
