/*
 * Base IntentService that sends each intent to protectedOnHandleIntent, and onHandleIntent is
 * final so subclasses cannot bypass this.
 */
package com.amazon.identity.auth.device.framework;

import android.app.IntentService;
import android.content.Intent;

/**
 * An IntentService whose subclasses handle each intent in protectedOnHandleIntent, on the
 * service's worker thread.
 */
public abstract class AmazonIntentService extends IntentService {
    public AmazonIntentService(final String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        protectedOnHandleIntent(intent);
    }

    protected abstract void protectedOnHandleIntent(Intent intent);
}
