/*
 * Adapts the local Callback interface to an IRemoteCallback binder and passes each result or error
 * on unchanged. A RemoteException is logged and not rethrown, so the code reporting a result
 * carries on when the remote caller is gone.
 */
package com.amazon.identity.auth.device.callback;

import android.os.Bundle;
import android.os.RemoteException;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.utils.MAPLog;

/**
 * Answers a remote caller's IRemoteCallback. A caller that has gone away is only logged.
 */
public class RemoteCallbackWrapper implements Callback {
    private static final String TAG = RemoteCallbackWrapper.class.getName();

    private final IRemoteCallback mCallback;

    public RemoteCallbackWrapper(final IRemoteCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onSuccess(final Bundle result) {
        try {
            mCallback.onSuccess(result);
        } catch (final RemoteException e) {
            // The result is not delivered, and nothing retries it.
            MAPLog.e(TAG, "Could not deliver the result to the remote caller", e);
        }
    }

    @Override
    public void onError(final Bundle result) {
        try {
            mCallback.onError(result);
        } catch (final RemoteException e) {
            MAPLog.e(TAG, "Could not deliver the error to the remote caller", e);
        }
    }
}
