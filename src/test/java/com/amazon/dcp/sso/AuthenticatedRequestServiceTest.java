/*
 * Runs the IRequestAuthenticationMethod binder of AuthenticatedRequestService against a local
 * SignInServer and one registered account, "alice". setUp must run first because it starts the
 * server, registers the account and binds a fresh service instance. Each test then calls the
 * binder directly and inspects the returned Bundle. Signature headers are checked against the
 * public half of the account's stored key. OAuth tokens are compared with DataStorage and with the
 * server's per-path request counts, and refusals are identified by their errorCode. tearDown stops
 * the server so no later test sees its request counts.
 */
package com.amazon.dcp.sso;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.device.credentials.AccountCredentialsHolder;
import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.snds.api.ReturnValueOrError;
import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatedRequestServiceTest {
    private static final String TYPE = "com.amazon.account";
    /**
     * Storage key of the OAuth access token. Its expiry lives under the same key plus
     * ".expires_at", and the refresh token under a sibling key ending in refresh_token.
     */
    private static final String ACCESS_TOKEN = "com.amazon.dcp.sso.token.oauth.amazon.access_token";
    /**
     * Empty header map passed on every call; nothing here ever puts into it.
     */
    private static final HashMap<String, String> NONE = new HashMap<String, String>();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mAlice;
    private IRequestAuthenticationMethod mMethod;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mContext);
        mAlice = TestSupport.addRegisteredAccount(mContext, "alice");
        // Binds a newly created service and wraps the binder with Stub.asInterface, so each test
        // calls the service's methods without an Intent round trip.
        mMethod = IRequestAuthenticationMethod.Stub.asInterface(
                Robolectric.buildService(AuthenticatedRequestService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signsRequestsForEachAdpAuthenticationType() throws Exception {
        // The query string is kept in the URI so the assertions can show whether each
        // authentication type signs it.
        final Uri uri = Uri.parse(mServer.baseUrl() + "/device/rename?x=1");
        final String body = "{\"device_name\":\"d\"}";

        // The expected signed data is verb, path with query, timestamp, body and token, joined by
        // newlines; assertSigned fills the timestamp in from the header.
        final Bundle adp = params("ADPAuthenticator", mAlice, uri, "POST", body).getResponse();
        assertEquals("SHA256withRSA:1.0", adp.getString("x-adp-alg"));
        assertSigned(adp.getString("x-adp-signature"), adp.getString("x-adp-token"),
                "POST\n/device/rename?x=1\n%s\n" + body);

        // The name-based overload resolves the account from TYPE and "alice". The legacy type uses
        // different header names and sends no algorithm header, but signs the same data.
        final Bundle legacy = mMethod.getAuthenticationParametersForRequest("DeviceAuthenticator", TYPE, "alice",
                uri, "POST", NONE, body.getBytes(UTF_8)).getResponse();
        assertNull(legacy.getString("x-adp-alg"));
        assertSigned(legacy.getString("x-adp-request-digest"), legacy.getString("x-adp-authentication-token"),
                "POST\n/device/rename?x=1\n%s\n" + body);

        // With a null body the data still holds an empty body line, e.g.
        // "GET\n/device/rename\n123\n\n<token>". The expected path also drops "?x=1", so this type
        // signs the path without the query.
        final Bundle busted = params("BustedIdentityADPAuthenticator", mAlice, uri, "GET", null).getResponse();
        assertSigned(busted.getString("x-adp-signature"), busted.getString("x-adp-token"), "GET\n/device/rename\n%s\n");
    }

    @Test
    public void oauthGivesTheStoredAccessTokenAndRefreshesAnExpiredOne() throws Exception {
        // The factory's storage is the one the service reads, so tokens written here steer what
        // the service does.
        final DataStorage storage = DataStorageFactoryImpl.getInstance(mContext).getDataStorage();
        final String stored = storage.getToken(mAlice, ACCESS_TOKEN);
        assertEquals(stored, oauthHeader());
        // No /auth/token request yet shows the unexpired stored token was returned as-is.
        assertEquals(0, mServer.requestCount("/auth/token"));

        // An expiry ten seconds ahead is already treated as due, so the next call refreshes the
        // token and writes the new one back to storage.
        storage.setToken(mAlice, ACCESS_TOKEN + ".expires_at", Long.toString(System.currentTimeMillis() + 10000));
        final String refreshed = oauthHeader();
        assertNotEquals(stored, refreshed);
        assertEquals(refreshed, storage.getToken(mAlice, ACCESS_TOKEN));
        assertEquals(1, mServer.requestCount("/auth/token"));

        // An expired token plus a refresh token of "revoked" makes the refresh fail, and the call
        // reports errorCode 2.
        storage.setToken(mAlice, ACCESS_TOKEN + ".expires_at", "0");
        storage.setToken(mAlice, "com.amazon.dcp.sso.token.oauth.amazon.refresh_token", "revoked");
        assertEquals(2, code(params("OAuth", mAlice, Uri.parse("https://x.example/p"), "GET", null)));

        // An expiry that is not a number is reported through errorMessage rather than treated as
        // expired.
        storage.setToken(mAlice, ACCESS_TOKEN + ".expires_at", "soon");
        assertTrue(params("OAuth", mAlice, Uri.parse("https://x.example/p"), "GET", null).getResponse()
                .getString("errorMessage").startsWith("Invalid 'expire at' token"));
    }

    @Test
    public void refusesUnknownTypesUnknownAccountsAndBlackListedCallers() throws Exception {
        final Uri uri = Uri.parse(mServer.baseUrl() + "/p");
        // An unknown authentication type gives 4. An unknown account gives 2 through both the
        // directed-ID and the name-based overloads.
        assertEquals(4, code(params("Kerberos", mAlice, uri, "GET", null)));
        assertEquals(2, code(params("ADPAuthenticator", "amzn1.account.nobody", uri, "GET", null)));
        assertEquals(2, code(mMethod.getAuthenticationParametersForRequest("ADPAuthenticator", TYPE, "nobody", uri,
                "GET", NONE, null)));

        // From here on, binder calls come from a different uid whose package carries the same
        // signature as this app. That caller is still refused with 3, so a matching signature
        // alone does not admit it.
        callAsOutsidePackage();
        assertEquals(3, code(params("ADPAuthenticator", mAlice, Uri.parse("https://x.example/FirsProxy/get"), "GET",
                null)));
        assertEquals(3, code(mMethod.signCorpusByDirectedId("SHA256withRSA", mAlice, new byte[] {1})));
    }

    @Test
    public void signsCorporaAndGivesAdpTokens() throws Exception {
        // The ADP token the signing methods are expected to hand back unchanged.
        final String token = AccountCredentialsHolder.getCredentialsForAccount(mContext, mAlice).getToken();
        final Bundle signed = mMethod.signCorpus("SHA256withRSA", TYPE, "alice", "corpus".getBytes(UTF_8))
                .getResponse();
        assertEquals(token, signed.getString("token"));
        // The digest is a base64 SHA256withRSA signature over exactly the corpus bytes, with no
        // timestamp or token added.
        assertTrue(verifies(signed.getString("digest"), "corpus"));

        assertEquals(token, mMethod.getAdpToken(TYPE, "alice"));
        assertEquals(token, mMethod.getAdpTokenByDirectedId(mAlice));
        // Unknown accounts give null from both token getters rather than an error bundle.
        assertNull(mMethod.getAdpToken(TYPE, "nobody"));
        assertNull(mMethod.getAdpTokenByDirectedId("amzn1.account.nobody"));

        // A null directed ID still yields a token, fetched with exactly one /auth/anonymous
        // request.
        assertNotNull(mMethod.getAdpTokenByDirectedId(null));
        assertEquals(1, mServer.requestCount("/auth/anonymous"));
    }

    /**
     * Calls the directed-ID overload with no headers. A null body stays null rather than becoming
     * an empty array, which the GET cases rely on.
     */
    private ReturnValueOrError params(final String type, final String directedId, final Uri uri, final String verb,
            final String body) throws Exception {
        return mMethod.getAuthenticationParametersForRequestByDirectedId(type, directedId, uri, verb, NONE,
                body == null ? null : body.getBytes(UTF_8));
    }

    private String oauthHeader() throws Exception {
        return params("OAuth", mAlice, Uri.parse("https://x.example/p"), "GET", null).getResponse()
                .getString("x-amz-access-token");
    }

    /** dataFormat holds %s where the timestamp of the signature header goes. */
    private void assertSigned(final String signatureHeader, final String token, final String dataFormat)
            throws Exception {
        // The header is "<base64 signature>:<timestamp>". For "QUJD:123", the signature is "QUJD"
        // and "123" replaces %s, after which "\n" and the token are appended.
        final int colon = signatureHeader.lastIndexOf(':');
        final String data = String.format(dataFormat, signatureHeader.substring(colon + 1)) + "\n" + token;
        assertTrue(verifies(signatureHeader.substring(0, colon), data));
    }

    /**
     * Rebuilds the public key from the private CRT key's modulus and public exponent. The cast is
     * needed because only the CRT form exposes the public exponent, and a key of another form
     * throws ClassCastException.
     */
    private boolean verifies(final String base64Signature, final String data) throws Exception {
        final RSAPrivateCrtKey key = (RSAPrivateCrtKey) AccountCredentialsHolder
                .getCredentialsForAccount(mContext, mAlice).getPrivateKey();
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        verifier.update(data.getBytes(UTF_8));
        return verifier.verify(Base64.getDecoder().decode(base64Signature));
    }

    /**
     * Gives this app and "com.example.other" the same one-byte signature, maps uid 20001 to the
     * other package and makes it the calling uid. Later binder calls therefore come from a
     * same-signed outside package.
     */
    private void callAsOutsidePackage() {
        final PackageManager packageManager = mContext.getPackageManager();
        final PackageInfo own = shadowOf(packageManager).getInternalMutablePackageInfo(mContext.getPackageName());
        own.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(new byte[] {1})};
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = own.signatures;
        shadowOf(packageManager).installPackage(other);
        shadowOf(packageManager).setPackagesForUid(20001, "com.example.other");
        ShadowBinder.setCallingUid(20001);
    }

    /**
     * Reads errorCode from the response. Bundle.getInt returns 0 when the key is absent, so a
     * success bundle reads as 0.
     */
    private static int code(final ReturnValueOrError result) {
        return result.getResponse().getInt("errorCode");
    }
}
