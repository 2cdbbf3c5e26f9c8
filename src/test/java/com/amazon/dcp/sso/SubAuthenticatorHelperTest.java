/*
 * Exercises SubAuthenticatorHelper, the IAmazonAccountAuthenticator built for one registered
 * account, against a sign-in stub server that each test starts fresh. Each exchange posts a small
 * JSON body through the helper's credential webservice call and records the result in a Callback,
 * which notes which of its five methods fired and keeps the response parts. setUp must run first
 * because the helper is bound to the account id it creates there. tearDown stops the server, and
 * the first test also stops it early to cause a network error.
 */
package com.amazon.dcp.sso;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.amazon.imp.TestSupport;
import com.amazon.imp.stubs.SignInServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubAuthenticatorHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private SignInServer mServer;
    private String mAlice;
    private IAmazonAccountAuthenticator mAuthenticator;

    /**
     * The fields are volatile because the response test reads them on the test thread after the
     * helper has answered, possibly from another thread.
     */
    private static final class Callback extends IWebserviceCallback.Stub {
        volatile String mOutcome;
        volatile long mStatus;
        volatile Map mHeaders;
        volatile byte[] mBody;

        @Override
        public void onResponseReceived(final long statusCode, final Map headers, final byte[] body) {
            mStatus = statusCode;
            mHeaders = headers;
            mBody = body;
            // mOutcome is written last, so once a waiting test sees it non-null, the volatile
            // write order guarantees the status, headers and body are visible too.
            mOutcome = "response";
        }

        @Override public void onNetworkError() { mOutcome = "network"; }
        @Override public void onAuthenticationFailed() { mOutcome = "authentication"; }
        @Override public void onBadResponse() { mOutcome = "bad"; }
        @Override public void onInvalidRequest() { mOutcome = "invalid"; }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer(mContext);
        mAlice = TestSupport.addRegisteredAccount(mContext, "alice");
        mAuthenticator = new SubAuthenticatorHelper(mContext, mAlice);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sendsTheSignedRequestAndHandsTheAnswerToTheCallback() throws Exception {
        // The answer arrives later, so the test waits for an outcome. A token that starts with
        // "dms:" plus the account id ties the answer to alice's request.
        final Callback callback = exchange(mAuthenticator, "POST");
        TestSupport.waitFor(() -> callback.mOutcome != null);
        assertEquals("response", callback.mOutcome);
        assertEquals(200, callback.mStatus);
        assertTrue(String.valueOf(callback.mHeaders.get("Content-type")).startsWith("application/json"));
        assertTrue(new JSONObject(new String(callback.mBody, UTF_8)).getString("token")
                .startsWith("dms:" + mAlice + ":"));

        // With the server stopped, the same call fails at the network layer and is reported as
        // "network", not as a bad response.
        mServer.stop();
        final Callback offline = exchange(mAuthenticator, "POST");
        TestSupport.waitFor(() -> offline.mOutcome != null);
        assertEquals("network", offline.mOutcome);
    }

    @Test
    public void refusesUnknownVerbsAndUnknownAccountsAndSendsNothing() throws Exception {
        // There is no wait here, so a PUT verb and an unknown account must both be reported before
        // callGetCredentialsWebservice returns.
        assertEquals("invalid", exchange(mAuthenticator, "PUT").mOutcome);

        final Callback unknown = exchange(new SubAuthenticatorHelper(mContext, "amzn1.account.nobody"), "POST");
        assertEquals("authentication", unknown.mOutcome);
        // A zero request count on the token path proves neither refused call reached the server.
        assertEquals(0, mServer.requestCount("/dms/token"));
    }

    @Test
    public void storesPeeksAndInvalidatesTheAccountsTokens() throws Exception {
        mAuthenticator.storeToken("dms.token", "t1");
        assertEquals("t1", mAuthenticator.peekAuthToken("dms.token"));
        // Tokens are kept per account, so a helper for another id sees none.
        assertNull(new SubAuthenticatorHelper(mContext, "amzn1.account.other").peekAuthToken("dms.token"));

        mAuthenticator.invalidateAuthTokenByTokenType("dms.token");
        assertNull(mAuthenticator.peekAuthToken("dms.token"));
    }

    /**
     * Sends a JSON content type, the body {"token_type":"dms"} and the stub's /dms/token URL, then
     * returns without waiting so that each caller decides whether to wait.
     */
    private Callback exchange(final IAmazonAccountAuthenticator authenticator, final String verb) throws Exception {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        final Callback callback = new Callback();
        authenticator.callGetCredentialsWebservice(Uri.parse(mServer.baseUrl() + "/dms/token"), verb, headers,
                "{\"token_type\":\"dms\"}".getBytes(UTF_8), callback);
        return callback;
    }
}
