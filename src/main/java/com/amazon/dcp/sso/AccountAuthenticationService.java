/*
 * Hosts the account authenticator as a bound Android service. It builds one authenticator when the
 * service is created. It hands out that authenticator's binder only to clients that bind with the
 * account-manager authenticator action. It forwards every bind and unbind so the authenticator can
 * start and stop watching for package changes.
 */
package com.amazon.dcp.sso;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.utils.MAPLog;

public class AccountAuthenticationService extends Service
{
    private static final String TAG = AccountAuthenticationService.class.getName();
    private AccountAuthenticator mAccountAuthenticator;

    @Override
    public void onCreate()
    {
        mAccountAuthenticator = new AccountAuthenticator(ServiceWrappingContext.create(this));
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        MAPLog.i(TAG, "Authenticator bound");

        IBinder retval = null;
        // Any other action still triggers the bind notification below but gets a null binder back.
        if (intent.getAction() != null && intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        {
            retval = mAccountAuthenticator.getIBinder();
        }

        mAccountAuthenticator.onBind();

        return retval;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        MAPLog.i(TAG, "Authenticator unbound");

        mAccountAuthenticator.onUnbind();

        // Returning false tells the system not to call onRebind when clients bind again later.
        return false;
    }
}
