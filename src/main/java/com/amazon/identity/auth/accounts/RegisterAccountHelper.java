/*
 * Makes sure the device's anonymous ADP token and private key are present in
 * AnonymousCredentialsStore. ensureCredentialsSynchronouslyPopulated holds a static lock while it
 * checks the store and, when needed, fetches the credentials with an unsigned server call. It then
 * reports the outcome through the callback outside the lock. The constructor keeps nothing, and
 * the context is passed to each call.
 */
package com.amazon.identity.auth.accounts;

import android.content.Context;

import com.amazon.identity.auth.device.credentials.AccountCredentials;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.storage.AnonymousCredentialsStore;
import com.amazon.identity.auth.device.utils.MAPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class RegisterAccountHelper {
    private static final String TAG = RegisterAccountHelper.class.getName();
    /**
     * Static, so concurrent callers in a process fetch at most once, and later ones find the
     * stored credentials.
     */
    private static final Object LOCK = new Object();

    public interface FetchCredentialsCallback {
        void success();

        void failure();
    }

    public RegisterAccountHelper(final Context context) {
    }

    /**
     * Makes sure the device's anonymous credentials are stored, fetching them from the server on
     * the calling thread when they are missing, and answers the callback before returning.
     */
    public void ensureCredentialsSynchronouslyPopulated(final Context context,
            final FetchCredentialsCallback callback) {
        final boolean populated;
        synchronized (LOCK) {
            populated = populateAnonymousCredentials(context);
        }

        // The callback runs after the lock is released, so a slow callback does not hold up other
        // callers.
        if (populated) {
            callback.success();
        } else {
            callback.failure();
        }
    }

    private boolean populateAnonymousCredentials(final Context context) {
        final AnonymousCredentialsStore store = new AnonymousCredentialsStore(context);
        // Both parts must be non-null; a token without a key counts as missing and triggers a
        // fetch.
        if (isComplete(store.getCredentials())) {
            return true;
        }

        try {
            // Sent unsigned and with no account or tracer, since no credentials exist yet to sign
            // with.
            final JSONObject answer = new AsyncAmazonWebserviceCaller(context, null, null)
                    .postJsonSynchronously("/auth/anonymous", new JSONObject(), false);
            store.storeCredentials(answer.getString("adp_token"), answer.getString("private_key"));
            // Read back after storing, so success means the store now holds both parts.
            return isComplete(store.getCredentials());
        } catch (final IOException | JSONException e) {
            MAPLog.e(TAG, "Could not fetch the anonymous device credentials", e);
            // Any failure becomes a plain false; the cause is only logged.
            return false;
        }
    }

    private static boolean isComplete(final AccountCredentials credentials) {
        return credentials.getToken() != null && credentials.getPrivateKey() != null;
    }
}
