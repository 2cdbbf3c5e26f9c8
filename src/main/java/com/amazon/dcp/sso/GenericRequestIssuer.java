package com.amazon.dcp.sso;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ServiceHelper;
import com.amazon.identity.kcpsdk.auth.DefaultAmazonWebserviceCallListener;
import com.amazon.identity.kcpsdk.auth.IAmazonWebserviceCallListener;
import com.amazon.identity.kcpsdk.common.HttpVerb;
import com.amazon.identity.kcpsdk.common.IWebResponseParser;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseHeaders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Sends a caller-built HTTP request, authenticated for the given directed ID, and reports the
 * outcome through an IWebserviceCallback.
 */
public class GenericRequestIssuer {
    private static final String TAG = GenericRequestIssuer.class.getName();

    private final Context mContext;

    private final String mDirectedId;

    public GenericRequestIssuer(final Context context, final String directedId) {
        mContext = ServiceWrappingContext.create(context);

        mDirectedId = directedId;
    }

    /**
     * Generates a generic web request given an URL, body (if it's a post), and headers and send it on its way, no "cooking" required!
     * 
     * @param url
     *            The URI of the web service.
     * @param verb
     *            HTTP verb ("GET" or "POST")
     * @param headers
     *            headers of of the request.
     * @param blob
     *            The data submitted by POST method, or null in all other circumstances.
     * @param callback
     *            Callback to call if the calls fails or succeeds
     * @param tracer
     *            Tracer object that keeps track of timings of any web requests made
     * @throws RemoteException
     */
    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    public void issueGenericWebRequest(final Uri url, final String verb, final Map headers, final byte[] blob, final IWebserviceCallback callback,
            final Tracer tracer) throws RemoteException {
        MAPLog.i(TAG, "Making a request to webservice: " + url.toString());

        // Responses are delivered through the wrapper, so a RuntimeException from the caller's
        // implementation is logged rather than thrown into the web service listener.
        final WebserviceCallbackWrapper callbackWrapper = new WebserviceCallbackWrapper(callback);
        final WebRequest request = generateWebRequest(url, verb, headers, blob, callbackWrapper);

        // A null request means onInvalidRequest has already been sent to the callback, so nothing
        // is sent over the network.
        if (request != null) {
            // The same parser instance goes to both the caller and the listener, so the listener
            // can read the status and headers this parser collected.
            final GenericWebResponseParser responseParser = new GenericWebResponseParser();
            final GetCredentialsWebserviceListener getCredentialsWebserviceListener = new GetCredentialsWebserviceListener(callbackWrapper,
                    responseParser);
            invokeWebRequest(request, responseParser, getCredentialsWebserviceListener, tracer);
        }

    }

    /**
     * Given the parameters to a web request, generate the actual web request object, returns null if the web request cannot be created.
     * 
     * @param url
     *            The URI of the web service.
     * @param verb
     *            HTTP verb ("GET" or "POST")
     * @param headers
     *            headers of of the request.
     * @param blob
     *            The data submitted by POST method, or null in all other circumstances.
     * @param callback
     *            Callback to call if the calls fails or succeeds
     * @return WebRequest if the request can be generated, null otherwise.
     * @throws RemoteException
     */
    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    private WebRequest generateWebRequest(final Uri url, final String verb, final Map headers, final byte[] blob, final IWebserviceCallback callback)
            throws RemoteException {

        WebRequest returnWebRequest = null;

        final WebRequest request = new WebRequest();
        // Every generic request is marked as needing authentication, so it is always sent for
        // mDirectedId.
        request.setAuthenticationRequired(true);
        request.setUrl(url.toString());

        // The verb match ignores case, so "post" or "Get" are accepted. Any other value, including
        // null, is rejected.
        if ("POST".equalsIgnoreCase(verb)) {
            request.setVerb(HttpVerb.HttpVerbPost);
        } else if ("GET".equalsIgnoreCase(verb)) {
            request.setVerb(HttpVerb.HttpVerbGet);
        } else {
            MAPLog.e(TAG, String.format("Generate WebRequest failed because %s is an unrecongized verb", verb));

            callback.onInvalidRequest();

            return returnWebRequest;
        }

        // headers must not be null. It is an untyped Map, so every key and value is checked before
        // use.
        final Set<Map.Entry> headerSet = headers.entrySet();
        boolean allHeadersValid = true;

        for (final Iterator iterator = headerSet.iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry) iterator.next();

            if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
                MAPLog.e(TAG, "Generate WebRequest failed because the key is or value is not a String");

                callback.onInvalidRequest();

                allHeadersValid = false;
                // Stops at the first bad entry, so onInvalidRequest is sent only once. Headers
                // already copied onto the discarded request have no effect, because null is
                // returned.
                break;
            }

            request.setHeader((String) entry.getKey(), (String) entry.getValue());
        }

        if (allHeadersValid) {
            // The body is attached for GET as well as POST, exactly as given. A null blob gives a
            // request with no body.
            request.setBody(blob);
            returnWebRequest = request;
        }

        return returnWebRequest;
    }

    /**
     * Invokes a web request to the web service.
     * 
     * @param webRequest
     *            WebRequest to send to the web service
     * @param responseParser
     *            A parser that'll parse the response from the web service
     * @param listener
     *            Listener notified of the result of the request.
     * @param tracer
     *            The tracer that will track the data for the request.
     * 
     */
    protected void invokeWebRequest(final WebRequest webRequest, final IWebResponseParser responseParser, final IAmazonWebserviceCallListener listener,
            final Tracer tracer) {
        // A new caller is created for each request, and it is bound to this issuer's directed ID.
        final AsyncAmazonWebserviceCaller caller = new AsyncAmazonWebserviceCaller(mContext, mDirectedId, tracer);

        caller.setUseLegacyAuthentication(true);
        caller.createCall(webRequest, responseParser, listener).call();
    }

    // Listener that is called when the web request to the web service is complete.
    private static class GetCredentialsWebserviceListener extends DefaultAmazonWebserviceCallListener {
        // The listener that passed in if the request fails or succeeds.
        private final IWebserviceCallback mCallback;

        /**
         * Parses the response body; its headers are read once the response is complete.
         */
        private final GenericWebResponseParser mResponseParser;

        public GetCredentialsWebserviceListener(final IWebserviceCallback callback, final GenericWebResponseParser responseParser) {
            mCallback = callback;
            mResponseParser = responseParser;
        }

        @Override
        public void onAuthenticationFailed() {

            try {
                // A RemoteException from the caller's callback is logged and dropped. No listener
                // method rethrows.
                mCallback.onAuthenticationFailed();
            } catch (RemoteException e) {
                MAPLog.e(TAG, "Failed to notify the sub-authenticator of exchange token's authentication failure");
            }
        }

        @Override
        public void onParseError(final ParseError error) {
            try {
                mCallback.onBadResponse();
            } catch (RemoteException e) {
                MAPLog.e(TAG, "Failed to notify the sub-authenticator of exchange token's parsing failure");
            }
        }

        @Override
        public void onResponseComplete(final Object parsedResponse) {

            // The body arrives as raw bytes from GenericWebResponseParser and is handed to the
            // callback unparsed.
            final byte[] response = (byte[]) parsedResponse;
            final WebResponseHeaders webResponseHeaders = mResponseParser.getWebResponseHeaders();

            MAPLog.i(TAG, "Successfully completed request to generated web request");

            // Convert the response headers into a map that can be passed to the callback
            final Map<String, String> map = new HashMap<String, String>();
            // Header names become HashMap keys, so a repeated name keeps only its last value. For
            // example, "Set-Cookie: a" followed by "Set-Cookie: b" leaves only "b" in the map.
            for (int x = 0; x < webResponseHeaders.getNumHeaders(); x++) {
                map.put(webResponseHeaders.getHeaderName(x), webResponseHeaders.getHeaderValue(x));
            }

            try {
                mCallback.onResponseReceived(webResponseHeaders.getStatusCode(), map, response);
            } catch (RemoteException e) {
                MAPLog.e(TAG, "On response received remote callback failed");
            }
        }

        @Override
        public void onNetworkFailure() {
            try {
                mCallback.onNetworkError();
            } catch (RemoteException e) {
                MAPLog.e(TAG, "On network error remote callback failed");
            }
        }
    }

    /**
     * Wraps a caller's callback so that runtime exceptions thrown by the caller's implementation are logged instead of propagated.
     */
    public class WebserviceCallbackWrapper implements IWebserviceCallback {
        private final IWebserviceCallback mCallback;
        private final String mCallingPackageName;

        // Constructor
        WebserviceCallbackWrapper(final IWebserviceCallback callback) {
            mCallback = callback;

            // The package name is looked up once, when the wrapper is built, and is used only in
            // the log messages below.
            mCallingPackageName = ServiceHelper.getPackageNameFromUID(mContext);
        }

        @Override
        public IBinder asBinder() {
            // No binder is provided for this local wrapper.
            return null;
        }

        @Override
        public void onResponseReceived(long statusCode, Map headers, byte[] body) throws RemoteException {

            // Only RuntimeException is caught here. A RemoteException still propagates to the
            // listener, which logs it.
            try {
                mCallback.onResponseReceived(statusCode, headers, body);
            } catch (RuntimeException ex) {
                MAPLog.e(TAG, mCallingPackageName + " caused the following exception in it's onResponseReceived implementation", ex);
            }
        }

        @Override
        public void onNetworkError() throws RemoteException {
            try {
                mCallback.onNetworkError();
            } catch (RuntimeException ex) {
                MAPLog.e(TAG, mCallingPackageName + " caused the following exception in it's onNetworkError implementation", ex);
            }
        }

        @Override
        public void onAuthenticationFailed() throws RemoteException {
            try {
                mCallback.onAuthenticationFailed();
            } catch (RuntimeException ex) {
                MAPLog.e(TAG, mCallingPackageName + " caused the following exception in it's onAuthenticationFailed implementation", ex);
            }
        }

        @Override
        public void onBadResponse() throws RemoteException {
            try {
                mCallback.onBadResponse();
            } catch (RuntimeException ex) {
                MAPLog.e(TAG, mCallingPackageName + " caused the following exception in it's onBadResponse implementation", ex);
            }
        }

        @Override
        public void onInvalidRequest() throws RemoteException {
            try {
                mCallback.onInvalidRequest();
            } catch (RuntimeException ex) {
                MAPLog.e(TAG, mCallingPackageName + " caused the following exception in it's onInvalidRequest implementation", ex);
            }
        }
    }
}
