/*
 * Stand-in for Facebook's REST and Graph API, which this program reaches through FacebookSSOService.
 * Facebook is not rebuilt; FacebookSSOService's openConnection is answered in memory. A grant records
 * the granted permissions for the access token it was sent; a description is built from the
 * permissions, privacy and locale it was sent; token info answers for a granted token with its expiry
 * and refuses an unknown or revoked one with code 190. Requests are logged as "path?body".
 */
package com.amazon.identity.snds.fb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FacebookStandInService extends FacebookSSOService {
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    /** Access token to its granted permissions and the time it expires. */
    private static final Map<String, Set<String>> GRANTS = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public static void reset() {
        REQUESTS.clear();
        GRANTS.clear();
        EXPIRES.clear();
    }

    public static void revoke(final String accessToken) {
        GRANTS.remove(accessToken);
        EXPIRES.remove(accessToken);
    }

    static String answer(final String path, final String body) {
        REQUESTS.add(path + "?" + body);
        final Map<String, String> params = new HashMap<>();
        for (final String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        final String token = params.get("access_token");
        if (path.endsWith("/auth.grantextendedpermission")) {
            GRANTS.computeIfAbsent(token, t -> new TreeSet<>()).addAll(List.of(params.get("perm").split(",")));
            EXPIRES.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
            return "true";
        }
        if (path.endsWith("/permissions.getandroiddescription")) {
            final String privacy = params.get("privacy");
            return JSONObject.quote("use " + params.get("permissions").replace(",", ", ")
                    + (privacy == null ? "" : " and share with " + privacy) + " (" + params.get("locale") + ")");
        }
        if (path.endsWith("/oauth/access_token_info")) {
            final Long expires = EXPIRES.get(token);
            if (expires == null || expires < System.currentTimeMillis()) {
                return "{\"error\":{\"code\":190,\"message\":\"Invalid OAuth access token.\"}}";
            }
            return "{\"access_token\":" + JSONObject.quote(token) + ",\"expires_in\":"
                    + TimeUnit.MILLISECONDS.toSeconds(expires - System.currentTimeMillis()) + "}";
        }
        return "{\"error_code\":3,\"error_msg\":\"Unknown method " + path + "\"}";
    }

    @Override
    HttpsURLConnection openConnection(final String urlStr) throws java.net.MalformedURLException {
        // No status line or headers are set, so the inherited getResponseCode gives -1 instead of
        // the server's status.
        return new HttpsURLConnection(new URL(urlStr)) {
            private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

            @Override
            public OutputStream getOutputStream() {
                // Writing is allowed without setDoOutput(true), which HttpsURLConnection requires
                // (it throws ProtocolException otherwise).
                return mBody;
            }

            @Override
            public InputStream getInputStream() {
                // Each call answers and logs the request again, whereas HttpsURLConnection returns
                // the one response's stream.
                return new ByteArrayInputStream(answer(url.getPath(), mBody.toString(StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                // Null here, where a real connection gives the server's certificate chain.
                return null;
            }
        };
    }
}
