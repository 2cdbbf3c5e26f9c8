/*
 * Bridges callback answers and blocking waits. A one-count latch marks that an answer has arrived,
 * and answer and result share the object's lock, so get reads the stored result and error as a
 * consistent pair.
 */
package com.amazon.identity.auth.device.callback;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * A Callback that is also the future of its result. Only the first answer counts; it is also
 * passed on to the inner callback, when there is one.
 */
public class CallbackFuture implements Callback, MAPFuture<Bundle> {
    private static final String TAG = CallbackFuture.class.getName();

    private final Callback mInner;
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private Bundle mResult;
    private Bundle mError;

    public CallbackFuture() {
        this(null);
    }

    public CallbackFuture(final Callback inner) {
        mInner = inner;
    }

    @Override
    public void onSuccess(final Bundle result) {
        if (!answer(result, null)) {
            return;
        }
        if (mInner != null) {
            mInner.onSuccess(result);
        }
    }

    @Override
    public void onError(final Bundle errorBundle) {
        // A null error bundle is stored as an empty Bundle, so result still sees an error and
        // throws, while the inner callback receives the null it was given.
        if (!answer(null, errorBundle == null ? new Bundle() : errorBundle)) {
            return;
        }
        if (mInner != null) {
            mInner.onError(errorBundle);
        }
    }

    @Override
    public Bundle get() throws MAPCallbackErrorException, InterruptedException, ExecutionException {
        // Waits without a timeout, so get blocks until some answer arrives.
        mLatch.await();
        return result();
    }

    private synchronized boolean answer(final Bundle result, final Bundle error) {
        // Checked and counted down under the same lock, so two answers racing each other cannot
        // both pass.
        if (mLatch.getCount() == 0) {
            MAPLog.w(TAG, "Callback answered more than once; the later answer is dropped");
            return false;
        }
        mResult = result;
        mError = error;
        mLatch.countDown();
        return true;
    }

    private synchronized Bundle result() throws MAPCallbackErrorException {
        if (mError != null) {
            throw new MAPCallbackErrorException(mError);
        }
        return mResult;
    }
}
