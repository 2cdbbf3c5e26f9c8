/*
 * Gives a sub-authenticator access to token storage and the credentials web service, always scoped
 * to the one directed id the helper was built for. Token reads, writes and expiries go straight to
 * DataStorage, keyed by that id. Web requests are refused unless the account still exists and are
 * measured for size. They are then sent through GenericRequestIssuer with a callback wrapper that
 * measures the response and forwards it on a background thread.
 */
package com.amazon.dcp.sso;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.metrics.SSOMetrics;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactory;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ServiceHelper;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.platform.setting.PlatformSettings;
import com.amazon.identity.platform.util.PlatformUtils;

import java.util.Map;
import java.util.Set;

/**
 * The IAmazonAccountAuthenticator that is passed on to SubAuthenticators. It
 * must enforce that all tokens it accesses is specific to the DirectedId
 */
public class SubAuthenticatorHelper extends IAmazonAccountAuthenticator.Stub {
    private static final String TAG = SubAuthenticatorHelper.class.getName();

    private final Context mContext;
    /**
     * Obtained from the factory that the wrapped context returns for the
     * "dcp_data_storage_factory" service name.
     */
    private final DataStorage mDataStorage;
    /**
     * Every storage call on this helper is keyed by this id, so tokens of other accounts cannot be
     * reached through it.
     */
    private final String mDirectedId;
    private final GenericRequestIssuer mGenericRequestIssuer;

    /** Constructs a {@link SubAuthenticatorHelper} */
    public SubAuthenticatorHelper(final Context context,
                                  final String directedId) {
        mContext = ServiceWrappingContext.create(context);
        final DataStorageFactory dataStorageFactory =
            (DataStorageFactory) mContext.getSystemService("dcp_data_storage_factory");
        mDataStorage = dataStorageFactory.getDataStorage();
        mDirectedId = directedId;
        mGenericRequestIssuer = new GenericRequestIssuer(context, mDirectedId);
    }

    /**
     * Make a request to the GetCredentials webservice.
     * @param uri URI to hit.
     * @param method HTTP method, all caps.
     * @param headers Headers for the request.
     * @param postData Data to post.
     * @param responseCallback Response callback provided by the client.
     * @throws RemoteException if something goes wrong with IPC.
     */
    @Override
    public void callGetCredentialsWebservice(final Uri uri,
            final String method,
            final Map headers,
            final byte[] postData,
            final IWebserviceCallback responseCallback) throws RemoteException {

        final Tracer tracer = Tracer.getNewTracer("SubAuthenticator:CallGetCredentialsWebservice");

        // The calling package is resolved from the binder caller for logging and for attributing
        // the size metric.
        final String callingPackageName = ServiceHelper.getPackageNameFromUID(mContext);
        MAPLog.i(TAG, callingPackageName + ": Making request to GetCredentials webservice: " + uri.toString());

        // For a removed account the call ends with onAuthenticationFailed; no request is issued
        // and no size metric is recorded.
        if (!hasAmazonAccount(mContext)) {
            MAPLog.e(TAG, callingPackageName + ": Attempt to submit exchange token request when deregistered.");
            responseCallback.onAuthenticationFailed();
        } else {
            Uri url = uri;
            // The preprod setting defaults to false. When it is on, every occurrence of the host
            // substring anywhere in the full URL string is replaced, not only in the host part.
            if (PlatformSettings.getInstance(mContext).getSettingBoolean("dms.sub.auth.preprod", false)) {
                // Redirect the request to the preprod host when the preprod setting is on.
                final String urlString = url.toString();
                url = Uri.parse(urlString.replace("auth-service.example", "auth-service-preprod.example"));
            }

            // The request size is header characters plus post-data bytes. For example, headers
            // {"Accept": "json"} (6 + 4 = 10) with a 25-byte body record 35.
            final int headerSize = getHeaderSize(headers);
            SSOMetrics.recordExchangeTokenRequestSize(headerSize + postData.length, callingPackageName);

            final SubAuthWebserviceCallbackWrapper callbackWrapper =
                new SubAuthWebserviceCallbackWrapper(responseCallback);
            mGenericRequestIssuer.issueGenericWebRequest(url, method, headers,
                postData, callbackWrapper, tracer);
        }
    }

    /**
     * Stores a new token value.
     */
    @Override
    public void storeToken(final String tokenType, final String tokenValue) throws RemoteException {
        MAPLog.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": storeToken: " + tokenType);

        mDataStorage.setToken(mDirectedId, tokenType, tokenValue);
    }

    /**
     * Given a token type, return the value stored for that token type.
     * @param authTokenType the token type to get the value for.
     * @return The token value, or null if one isn't found.
     * @throws RemoteException if something goes wrong with IPC.
     */
    @Override
    public String peekAuthToken(final String authTokenType) throws RemoteException {
        MAPLog.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": peekAuthToken: " + authTokenType);

        return mDataStorage.getToken(mDirectedId, authTokenType);
    }

    /**
     * Expires a token by its value rather than its type, and only on platforms backed by the
     * Android AccountManager; on other platforms it throws UnsupportedOperationException.
     * invalidateAuthTokenByTokenType has no such platform check.
     */
    @Override
    public void invalidateAuthToken(final String authTokenValue) throws RemoteException {
        MAPLog.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": invalidateAuthToken");

        if (!isBackedByAccountManager()) {
            throw new UnsupportedOperationException(
                    "invalidateAuthToken is not supported on non-account manager backed platforms");
        }

        BackwardsCompatiabilityHelper.expireTokenValue(mContext, mDirectedId, authTokenValue);
    }

    @Override
    public void invalidateAuthTokenByTokenType(final String authTokenType) throws RemoteException {
        MAPLog.i(TAG, ServiceHelper.getPackageNameFromUID(mContext) + ": invalidateAuthTokenByTokenType: " + authTokenType);

        mDataStorage.expireToken(mDirectedId, authTokenType);
    }

    /**
     * Protected so that the account check and the platform check can be overridden. The existence
     * check is always for mDirectedId; the context argument only supplies the context for the
     * lookup.
     */
    protected boolean hasAmazonAccount(final Context context) {
        return new AmazonAccountManager(context).doesAccountExist(mDirectedId);
    }

    protected boolean isBackedByAccountManager() {
        return PlatformUtils.isBackedByAccountManager(mContext);
    }

    /**
     * Error callbacks are forwarded at once on the calling thread. onResponseReceived instead
     * hands off to a background thread, so the response may reach the client after that method has
     * returned.
     */
    public class SubAuthWebserviceCallbackWrapper implements IWebserviceCallback {
        private final IWebserviceCallback mCallback;

        public SubAuthWebserviceCallbackWrapper(final IWebserviceCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onNetworkError() throws RemoteException {
            mCallback.onNetworkError();

        }

        @Override
        public void onAuthenticationFailed() throws RemoteException {
            mCallback.onAuthenticationFailed();
        }

        @Override
        public void onBadResponse() throws RemoteException {
            mCallback.onBadResponse();
        }

        @Override
        public void onResponseReceived(final long httpStatusCode, final Map headers,
                final byte[] responseBody) throws RemoteException {

            // Metrics and the forwarded callback run on a separate thread.
            ThreadUtils.submitToBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    final String callingPackageName = ServiceHelper.getPackageNameFromUID(mContext);
                    final int headerSize = getHeaderSize(headers);
                    SSOMetrics.recordExchangeTokenResponseSize(headerSize + responseBody.length,
                            callingPackageName);

                    try {
                        // A RemoteException cannot propagate out of the Runnable, so it is only
                        // logged here.
                        mCallback.onResponseReceived(httpStatusCode, headers, responseBody);
                    } catch (final RemoteException e) {
                        MAPLog.e(TAG, "Unhandled exception in SubAuthWebserviceCallbackWrapper.onResponseReceived.", e);
                    }
                }

            });
        }

        @Override
        public void onInvalidRequest() throws RemoteException {
            mCallback.onInvalidRequest();
        }

        @Override
        public IBinder asBinder() {
            // unsupported operation
            return null;
        }
    }

    /**
     * String.valueOf turns a null key or value into "null", which counts as 4 characters. An empty
     * map gives 0.
     */
    private int getHeaderSize(final Map headers) {
        int headerSize = 0;
        final Set<Map.Entry> headerEntries = headers.entrySet();
        for (final Map.Entry header : headerEntries) {
            final String name = String.valueOf(header.getKey());
            final String value = String.valueOf(header.getValue());

            headerSize += name.length() + value.length();
            // Size of the headers is the sum of the header name and value
            // string lengths. Separators between entries are not counted.
        }
        return headerSize;
    }
}
