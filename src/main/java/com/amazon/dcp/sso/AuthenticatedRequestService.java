/*
 * Android bound service that hands each binding client the binder of a fresh
 * AuthenticatedRequestHandler built on this service.
 */
package com.amazon.dcp.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatedRequestService extends Service
{
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new AuthenticatedRequestHandler(this).getIBinder();
    }
}
