/*
 * Bound service that returns, for every bind, the binder of a new OAuthSubAuthenticator made with
 * this service as its context.
 */
package com.amazon.dcp.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OAuthSubAuthenticatorService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return new OAuthSubAuthenticator(this).getIBinder();
    }
}
