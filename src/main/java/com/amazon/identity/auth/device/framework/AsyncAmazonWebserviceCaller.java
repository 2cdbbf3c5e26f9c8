/*
 * Performs HTTP calls for WebRequest objects. open is the shared path: it resolves the URL against
 * the endpoint setting, copies the verb and headers, signs when the request asks for it, and
 * writes the body. createCall runs send on a background thread, which reads the status, headers
 * and body, feeds the body to the parser and reports to one listener method. postJsonSynchronously
 * uses open on the caller's thread for JSON exchanges. Signing uses the directed id given at
 * construction, or the anonymous device credentials when that id is null.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.accounts.RegisterAccountHelper;
import com.amazon.identity.auth.device.credentials.AccountCredentials;
import com.amazon.identity.auth.device.credentials.AccountCredentialsHolder;
import com.amazon.identity.auth.device.storage.AnonymousCredentialsStore;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.StreamUtils;
import com.amazon.identity.auth.device.utils.ThreadUtils;
import com.amazon.identity.kcpsdk.auth.IAmazonWebserviceCallListener;
import com.amazon.identity.kcpsdk.auth.RequestSigner;
import com.amazon.identity.kcpsdk.common.HttpVerb;
import com.amazon.identity.kcpsdk.common.IWebResponseParser;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseHeaders;
import com.amazon.identity.platform.setting.PlatformSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Sends WebRequests over HttpURLConnection, signed with one account's credentials (the anonymous
 * device credentials for a null directed id) when the request requires authentication.
 */
public class AsyncAmazonWebserviceCaller {
    private static final String TAG = AsyncAmazonWebserviceCaller.class.getName();
    private static final String SETTING_ENDPOINT = "com.amazon.identity.auth.endpoint";
    /**
     * Used only when the endpoint setting is absent.
     */
    private static final String DEFAULT_ENDPOINT = "https://auth-service.example";

    public interface AsyncCall {
        void call();
    }

    private final Context mContext;
    private final String mDirectedId;
    /**
     * Passed to RequestSigner every time open signs, so it must be set before the call runs.
     */
    private boolean mUseLegacyAuthentication;

    public AsyncAmazonWebserviceCaller(final Context context, final String directedId, final Tracer tracer) {
        mContext = context;
        mDirectedId = directedId;
    }

    public void setUseLegacyAuthentication(final boolean useLegacyAuthentication) {
        mUseLegacyAuthentication = useLegacyAuthentication;
    }

    /**
     * A URL that starts with "/" is taken relative to the server base address setting; any other
     * is used as it is.
     */
    public static String resolveUrl(final Context context, final String urlOrPath) {
        // A path such as "/register" joined to a base ending in "/" has that slash dropped first,
        // so exactly one slash separates them, and a null urlOrPath throws NullPointerException.
        if (!urlOrPath.startsWith("/")) {
            return urlOrPath;
        }
        String base = PlatformSettings.getInstance(context).getSettingString(SETTING_ENDPOINT, DEFAULT_ENDPOINT);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + urlOrPath;
    }

    /**
     * The returned call sends the request on a background thread and reports to the listener
     * there: 401 and 403 as onAuthenticationFailed, an I/O failure as onNetworkFailure, a parser
     * error as onParseError, anything else as onResponseComplete with the parsed response.
     */
    public AsyncCall createCall(final WebRequest request, final IWebResponseParser parser,
            final IAmazonWebserviceCallListener listener) {
        return new AsyncCall() {
            @Override
            public void call() {
                // Nothing is sent until call() is invoked, and each invocation submits a fresh
                // send of the same request.
                ThreadUtils.submitToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        send(request, parser, listener);
                    }
                });
            }
        };
    }

    /**
     * POSTs the JSON body on the calling thread, signed when asked.
     *
     * @return the JSON body of a 2xx answer
     * @throws IOException on an I/O failure, or for any other status, with a message that starts
     *             with the status code
     */
    public JSONObject postJsonSynchronously(final String urlOrPath, final JSONObject body, final boolean signed)
            throws IOException, JSONException {
        final WebRequest request = new WebRequest();
        request.setUrl(urlOrPath);
        request.setVerb(HttpVerb.HttpVerbPost);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        // The body is the UTF-8 bytes of the JSON text, which matches the charset in the header.
        request.setBody(body.toString().getBytes(StandardCharsets.UTF_8));
        request.setAuthenticationRequired(signed);
        final HttpURLConnection connection = open(request);
        try {
            final int status = connection.getResponseCode();
            // The body is read before the status check, so an error answer's text ends up in the
            // exception message, as in "400 " followed by the body.
            final String answer = new String(readBody(connection, status), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException(status + " " + answer);
            }
            return new JSONObject(answer);
        } finally {
            // disconnect in finally releases the connection whether parsing succeeds or throws.
            connection.disconnect();
        }
    }

    private void send(final WebRequest request, final IWebResponseParser parser,
            final IAmazonWebserviceCallListener listener) {
        // Final locals assigned inside try, and since the IOException path returns, they are
        // definitely assigned below.
        final int status;
        final WebResponseHeaders headers;
        final byte[] body;
        HttpURLConnection connection = null;
        try {
            connection = open(request);
            status = connection.getResponseCode();
            headers = new WebResponseHeaders(status);
            for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, and skipping it
                // keeps only real headers.
                if (header.getKey() != null) {
                    for (final String value : header.getValue()) {
                        headers.addHeader(header.getKey(), value);
                    }
                }
            }
            body = readBody(connection, status);
        } catch (final IOException e) {
            MAPLog.e(TAG, "Network failure calling " + request.getUrl(), e);
            // Any IOException, including a failed connect or status read, ends here, and no
            // parsing happens.
            listener.onNetworkFailure();
            return;
        } finally {
            // Released before parsing, since the status, headers and body have already been copied
            // into memory.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Checked before parsing, so the parser never sees a 401 or 403 answer.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            listener.onAuthenticationFailed();
            return;
        }

        parser.beginParse(headers);
        ParseError error = ParseError.ParseErrorNoError;
        // A parser that declines the body still gets beginParse and endParse, and the whole body
        // is passed as one chunk.
        if (parser.shouldParseBody()) {
            error = parser.parseBodyChunk(body, body.length);
        }
        // endParse runs only when the chunk parsed cleanly, so the first error is the one
        // reported.
        if (error == ParseError.ParseErrorNoError) {
            error = parser.endParse();
        }

        if (error != ParseError.ParseErrorNoError) {
            MAPLog.e(TAG, "Could not parse the answer of " + request.getUrl() + ": " + error);
            listener.onParseError(error);
        } else {
            listener.onResponseComplete(parser.getParsedResponse());
        }
    }

    private HttpURLConnection open(final WebRequest request) throws IOException {
        // The resolved URL is written back into the request, so the signer and the log messages
        // see the full address.
        request.setUrl(resolveUrl(mContext, request.getUrl()));
        if (request.getVerb() == HttpVerb.HttpVerbGet) {
            // HttpURLConnection turns a GET with a body into a POST, so the body is dropped before
            // signing.
            request.setBody(null);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(request.getVerb().getValue());
        for (final Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            // setRequestProperty replaces any earlier value, so a signing header set later
            // overrides a request header of the same name.
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Signing happens before the body is written, because once getOutputStream has connected,
        // request headers can no longer be set.
        if (request.isAuthenticationRequired()) {
            sign(request, connection);
        }

        final byte[] body = request.getBody();
        // A null or empty body writes nothing and leaves output off, which also covers every GET
        // after its body was cleared.
        if (body != null && body.length > 0) {
            connection.setDoOutput(true);
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    private void sign(final WebRequest request, final HttpURLConnection connection) {
        final RequestSigner signer = new RequestSigner(getCredentials());
        signer.setUseLegacyAuthentication(mUseLegacyAuthentication);
        final String signature = signer.getAdpSignature(request);
        // Without credentials the request goes out unsigned instead of failing, and if the server
        // rejects it with 401 or 403, the listener gets onAuthenticationFailed.
        if (signature == null) {
            MAPLog.w(TAG, "No credentials to sign " + request.getUrl() + "; sending it unsigned");
            return;
        }

        connection.setRequestProperty(signer.getAdpSignatureHeaderName(), signature);
        connection.setRequestProperty(signer.getAdpTokenHeaderName(), signer.getAdpToken());
        final String algorithmHeaderName = signer.getAdpAlgorithmHeaderName();
        // The algorithm header is sent only when the signer names one.
        if (algorithmHeaderName != null) {
            connection.setRequestProperty(algorithmHeaderName, signer.getAdpAlgorithm());
        }
    }

    private AccountCredentials getCredentials() {
        if (mDirectedId != null) {
            return AccountCredentialsHolder.getCredentialsForAccount(mContext, mDirectedId);
        }

        // For a null directed id, the anonymous credentials are first populated through
        // RegisterAccountHelper; a failure is only logged, and whatever the store then holds is
        // used.
        new RegisterAccountHelper(mContext).ensureCredentialsSynchronouslyPopulated(mContext,
                new RegisterAccountHelper.FetchCredentialsCallback() {
                    @Override
                    public void success() {
                    }

                    @Override
                    public void failure() {
                        MAPLog.e(TAG, "Could not fetch the anonymous device credentials");
                    }
                });
        return new AnonymousCredentialsStore(mContext).getCredentials();
    }

    private static byte[] readBody(final HttpURLConnection connection, final int status) throws IOException {
        // For a status of 400 or more the body comes from the error stream, because getInputStream
        // throws there, and the error stream may be null when the server sent no body.
        final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            // A stream that is absent becomes an empty body, so callers always get an array and
            // body.length never fails.
            return new byte[0];
        }
        try {
            return StreamUtils.readInputStream(in);
        } finally {
            StreamUtils.closeStream(in);
        }
    }
}
