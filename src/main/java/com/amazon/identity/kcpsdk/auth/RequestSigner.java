/*
 * Produces the ADP authentication values for a WebRequest from AccountCredentials: the token, the
 * header names and the signature header value. getAdpSignature builds the signed data and passes
 * it to signBufferAsBase64, which signs with the account's private key. Two flags, set before
 * signing, pick the legacy header names and whether the query is signed. A null from either
 * signing method means there is no signature, and callers must send none.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.credentials.AccountCredentials;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.kcpsdk.common.WebRequest;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs requests with an account's ADP token and private key. The signed data is
 * VERB \n PATH_AND_QUERY \n TIMESTAMP_MS \n BODY \n ADP_TOKEN, and the signature header value is
 * Base64(SHA256withRSA signature) + ":" + TIMESTAMP_MS. Legacy authentication sends the same value
 * under the legacy header names and no algorithm header; the busted-identity behaviour signs the
 * path without its query.
 */
public class RequestSigner {
    private static final String TAG = RequestSigner.class.getName();
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Sent in the algorithm header, which legacy mode leaves out.
     */
    private static final String ADP_ALGORITHM = SIGNATURE_ALGORITHM + ":1.0";

    private final AccountCredentials mCredentials;
    /**
     * Both flags start false and are read on each call, so changing them affects only later
     * signatures.
     */
    private boolean mUseLegacyAuthentication;
    private boolean mUseBustedIdentityBehavior;

    public RequestSigner(final AccountCredentials credentials) {
        mCredentials = credentials;
    }

    public void setUseLegacyAuthentication(final boolean useLegacyAuthentication) {
        mUseLegacyAuthentication = useLegacyAuthentication;
    }

    public void setUseBustedIdentityBehavior(final boolean useBustedIdentityBehavior) {
        mUseBustedIdentityBehavior = useBustedIdentityBehavior;
    }

    public String getAdpAlgorithm() {
        return ADP_ALGORITHM;
    }

    public String getAdpToken() {
        return mCredentials.getToken();
    }

    public String getAdpTokenHeaderName() {
        return mUseLegacyAuthentication ? "x-adp-authentication-token" : "x-adp-token";
    }

    public String getAdpSignatureHeaderName() {
        return mUseLegacyAuthentication ? "x-adp-request-digest" : "x-adp-signature";
    }

    public String getAdpAlgorithmHeaderName() {
        return mUseLegacyAuthentication ? null : "x-adp-alg";
    }

    /**
     * @return the signature header value for the request (whose URL must be absolute), or null
     *         without a token or key, or when signing fails.
     */
    public String getAdpSignature(final WebRequest request) {
        final String token = getAdpToken();
        if (token == null || request.getVerb() == null) {
            return null;
        }

        final URL url;
        try {
            // A relative URL such as /device/rename fails here, so it must be resolved against the
            // server before signing.
            url = new URL(request.getUrl());
        } catch (final MalformedURLException e) {
            MAPLog.e(TAG, "Cannot sign a request with a malformed URL", e);
            return null;
        }
        // getFile keeps the query and getPath drops it: for path /a with query b=1, getFile gives
        // /a?b=1 and getPath gives /a.
        String pathAndQuery = mUseBustedIdentityBehavior ? url.getPath() : url.getFile();
        // A URL with only a host has no leading slash in its path, so one is added and the signed
        // path becomes /.
        if (!pathAndQuery.startsWith("/")) {
            pathAndQuery = "/" + pathAndQuery;
        }

        // The same timestamp is signed and appended to the header value, so the server can rebuild
        // the signed data.
        final String timestamp = Long.toString(System.currentTimeMillis());
        final byte[] body = request.getBody();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        write(data, (request.getVerb().getValue() + "\n" + pathAndQuery + "\n" + timestamp + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // For a GET of /a at timestamp 1000 with no body, the signed text is GET, /a, 1000, an
        // empty line and the token, joined by newlines.
        if (body != null) {
            write(data, body);
        }
        write(data, ("\n" + token).getBytes(StandardCharsets.UTF_8));

        final String signature = signBufferAsBase64(data.toByteArray());
        // With signature text S, the header value here is S:1000.
        return signature == null ? null : signature + ":" + timestamp;
    }

    private static void write(final ByteArrayOutputStream out, final byte[] bytes) {
        // Writing through this overload avoids the IOException declared by write(byte[]), which a
        // ByteArrayOutputStream never throws.
        out.write(bytes, 0, bytes.length);
    }

    /**
     * @return Base64 of the SHA256withRSA signature over the bytes, or null without a key or when
     *         signing fails.
     */
    public String signBufferAsBase64(final byte[] buffer) {
        if (mCredentials.getPrivateKey() == null) {
            return null;
        }

        try {
            // A new Signature is created per call, so concurrent signing shares no signer state.
            final Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(mCredentials.getPrivateKey());
            // A null buffer is signed as zero bytes rather than failing.
            signer.update(buffer == null ? new byte[0] : buffer);
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (final GeneralSecurityException e) {
            MAPLog.e(TAG, "Signing failed", e);
            return null;
        }
    }
}
