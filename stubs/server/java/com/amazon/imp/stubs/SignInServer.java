/*
 * Stand-in for the sign-in web service this program talks to: registration (login, access token,
 * device secret or a given URL), deregistration, anonymous device credentials, OAuth token refresh,
 * device rename, customer attributes, COR/PFM, the DMS token exchange, the sign-in page and the SNDS
 * operations. The service itself is not rebuilt; this is a plain stand-in HTTP server on 127.0.0.1
 * for the tests and the start command. Every answer is computed from the request and the state below.
 */
package com.amazon.imp.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInServer {

    private static final String PROPERTY = "com.amazon.dcp.sso.property.";
    private static final int EXPIRES_IN = 3600;
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";

    private static final class Registration {
        final String mDirectedId;
        final String mToken;
        final PublicKey mPublicKey;
        final String mDeviceEmail;
        String mDeviceName;

        Registration(final String login, final String token, final PublicKey key, final int number) {
            mDirectedId = login == null ? null : directedIdOf(login);
            mToken = token;
            mPublicKey = key;
            mDeviceName = login == null ? null : login + "'s device";
            mDeviceEmail = login == null ? null
                    : login.replaceAll("[^A-Za-z0-9]", "_") + "_" + number + "@devices.example";
        }
    }

    private record Reply(int status, String type, String body, String location) {
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Registration> mRegistrations = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, Map<String, String>> mAttributes = new HashMap<>();
    private final Map<String, List<String>> mSndsLinks = new HashMap<>();
    private final Set<String> mAdmRegistrations = new HashSet<>();
    private final Map<String, Integer> mRequestCounts = new HashMap<>();
    private int mCounter;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;

    private SignInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "SignInServer");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static SignInServer start() throws IOException {
        return new SignInServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized String issueAccessToken(final String login) {
        final String token = randomToken();
        mAccessTokens.put(token, login);
        return token;
    }

    public JSONObject register(final String login) {
        final KeyPair pair;
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, mRandom);
            pair = generator.generateKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        final String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        synchronized (this) {
            final String token = randomToken();
            final Registration registration = new Registration(login, token, pair.getPublic(), ++mCounter);
            mRegistrations.put(token, registration);
            if (login == null) {
                return json("adp_token", token, "private_key", privateKey);
            }
            final String refreshToken = randomToken();
            mRefreshTokens.put(refreshToken, login);
            return json("directed_id", registration.mDirectedId, "display_name", login,
                    "device_name", registration.mDeviceName, "adp_token", token, "private_key", privateKey,
                    "refresh_token", refreshToken, "access_token", issueAccessToken(login),
                    "expires_in", EXPIRES_IN);
        }
    }

    public synchronized void setSndsLink(final String directedId, final String... permissions) {
        mSndsLinks.put(directedId, List.of(permissions));
    }

    public synchronized Set<String> admRegistrations() {
        return new HashSet<>(mAdmRegistrations);
    }

    public synchronized int requestCount(final String path) {
        return mRequestCounts.getOrDefault(path, 0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            final String path = exchange.getRequestURI().getRawPath();
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                mRequestCounts.merge(path, 1, Integer::sum);
            }
            reply = route(exchange, path, body);
        } catch (final JSONException e) {
            reply = error(400, "InvalidInput");
        } catch (final RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        final byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.location() != null) {
            exchange.getResponseHeaders().set("Location", reply.location());
        }
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(final HttpExchange exchange, final String path, final String body) throws JSONException {
        if ("/signin".equals(path)) {
            return signIn(exchange, body);
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            return error(405, "MethodNotAllowed");
        }
        if ("/snds".equals(path) || path.startsWith("/snds/")) {
            return snds(exchange, path, params(exchange, body));
        }
        final JSONObject request = params(exchange, body);
        switch (path) {
            case "/auth/anonymous":
                return ok(register(null));
            case "/auth/register":
                return register(exchange, body, request);
            case "/auth/token":
                return refresh(request);
            case "/auth/deregister":
            case "/device/rename":
            case "/customer/attribute/get":
            case "/customer/attribute/set":
            case "/corpfm":
            case "/dms/token":
                final Registration registration = verify(exchange, body);
                return registration == null ? error(401, "Unauthorized") : signed(path, registration, request);
            default:
                return error(404, "NotFound");
        }
    }

    private Reply register(final HttpExchange exchange, final String body, final JSONObject request) {
        String login = text(request, "login");
        final String accessToken = text(request, "access_token") != null
                ? text(request, "access_token") : text(request, "atmain");
        if (login == null && accessToken != null) {
            synchronized (this) {
                login = mAccessTokens.get(accessToken);
            }
            if (login == null) {
                return error(401, "Unauthorized");
            }
        }
        if (login == null && request.optBoolean("device_secret")) {
            final Registration device = verify(exchange, body);
            if (device == null) {
                return error(401, "Unauthorized");
            }
            login = "device-" + device.mToken.substring(0, 8);
        }
        return login == null || login.isEmpty() ? error(400, "InvalidInput") : ok(register(login));
    }

    private synchronized Reply refresh(final JSONObject request) {
        final String login = mRefreshTokens.get(text(request, "refresh_token"));
        if (login == null) {
            return error(400, "invalid_grant");
        }
        return ok(json("access_token", issueAccessToken(login), "expires_in", EXPIRES_IN));
    }

    private synchronized Reply signed(final String path, final Registration registration, final JSONObject request) {
        final Map<String, String> attributes = mAttributes.computeIfAbsent(
                registration.mDirectedId == null ? "" : registration.mDirectedId, k -> new HashMap<>());
        switch (path) {
            case "/auth/deregister":
                mRegistrations.remove(registration.mToken);
                return ok(new JSONObject());
            case "/device/rename":
                final String name = text(request, "device_name");
                if (name == null || name.trim().isEmpty()) {
                    return error(400, "InvalidInput");
                }
                for (final Registration other : mRegistrations.values()) {
                    if (other != registration && name.equals(other.mDeviceName)) {
                        return error(409, "AlreadyUsed");
                    }
                }
                registration.mDeviceName = name;
                return ok(json("device_name", name));
            case "/customer/attribute/get":
                final String key = text(request, "key");
                if (key == null) {
                    return error(400, "InvalidInput");
                }
                final String bareKey = key.substring(key.lastIndexOf('/') + 1);
                if ((PROPERTY + "devicename").equals(bareKey)) {
                    return ok(json("value", registration.mDeviceName));
                }
                if ((PROPERTY + "deviceemail").equals(bareKey)) {
                    return ok(json("value", registration.mDeviceEmail));
                }
                return ok(json("value", attributes.get(key)));
            case "/customer/attribute/set":
                if (text(request, "key") == null) {
                    return error(400, "InvalidInput");
                }
                attributes.put(text(request, "key"), text(request, "value"));
                return ok(new JSONObject());
            case "/corpfm":
                final String cor = attributes.get(PROPERTY + "account.cor");
                final String pfm = attributes.get(PROPERTY + "account.pfm");
                return ok(json("cor", cor == null ? "US" : cor, "pfm", pfm == null ? "ATVPDKIKX0DER" : pfm,
                        "confidence", cor == null && pfm == null ? "COMPUTED" : "CUSTOMER_PROVIDED"));
            default:
                final String type = text(request, "token_type");
                if (type == null) {
                    return error(400, "InvalidInput");
                }
                final String owner = registration.mDirectedId == null ? "device" : registration.mDirectedId;
                return ok(json("token", type + ":" + owner + ":" + ++mCounter));
        }
    }

    private synchronized Reply snds(final HttpExchange exchange, final String path, final JSONObject request)
            throws JSONException {
        final String login = mAccessTokens.get(exchange.getRequestHeaders().getFirst("x-amz-access-token"));
        if (login == null) {
            return error(401, "Unauthorized");
        }
        final String directedId = directedIdOf(login);
        if (path.equals("/snds/device/register") || path.equals("/snds/device/unregister")) {
            final String registrationId = text(request, "registrationId");
            if (registrationId == null) {
                return error(400, "InvalidInput");
            }
            if (path.endsWith("/register")) {
                mAdmRegistrations.add(registrationId);
            } else {
                mAdmRegistrations.remove(registrationId);
            }
            return ok(new JSONObject());
        }
        if (!path.equals("/snds") && !path.equals("/snds/")) {
            return error(404, "NotFound");
        }
        final String target = String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-target"));
        final List<String> permissions = mSndsLinks.get(directedId);
        if (target.endsWith(".getConnectionStatus")) {
            return ok(json("optIn", permissions != null));
        }
        if (!target.endsWith(".getSocialNetworkData")) {
            return error(400, "UnknownOperation");
        }
        if (permissions == null) {
            return ok(json("errorcode", "NotConnectedException"));
        }
        final JSONObject granted = new JSONObject();
        for (final String permission : permissions) {
            granted.put(permission, 1);
        }
        final String properties = json("permissions", json("data", new JSONArray().put(granted))).toString();
        return ok(json("data", json("map", json("Facebook", json("properties", properties)))));
    }

    private Reply signIn(final HttpExchange exchange, final String body) {
        final Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
        form.putAll(form(body));
        final String returnTo = form.get("return_to");
        final String login = form.get("login");
        if (returnTo == null) {
            return new Reply(400, HTML, "<html><body>Missing return_to</body></html>", null);
        }
        if ("POST".equals(exchange.getRequestMethod()) && login != null && !login.trim().isEmpty()) {
            final String token = URLEncoder.encode(issueAccessToken(login.trim()), StandardCharsets.UTF_8);
            return new Reply(302, HTML, "",
                    returnTo + (returnTo.contains("?") ? "&" : "?") + "access_token=" + token);
        }
        final String page = "<html><body><form method='post' action='/signin'>"
                + "<input type='hidden' name='return_to' value='" + escapeHtml(returnTo) + "'>"
                + "<input name='login'><input type='password' name='password'><input type='submit'></form></body></html>";
        return new Reply("POST".equals(exchange.getRequestMethod()) ? 400 : 200, HTML, page, null);
    }

    /** The registration whose key signed this request per the signing scheme, or null. */
    private Registration verify(final HttpExchange exchange, final String body) {
        final Headers headers = exchange.getRequestHeaders();
        String token = headers.getFirst("x-adp-token");
        String signature = headers.getFirst("x-adp-signature");
        final String algorithm = headers.getFirst("x-adp-alg");
        if (token == null) {
            token = headers.getFirst("x-adp-authentication-token");
            signature = headers.getFirst("x-adp-request-digest");
        } else if (algorithm != null && !algorithm.startsWith("SHA256withRSA")) {
            return null;
        }
        final Registration registration;
        synchronized (this) {
            registration = token == null ? null : mRegistrations.get(token);
        }
        final int colon = signature == null ? -1 : signature.lastIndexOf(':');
        if (registration == null || colon < 0) {
            return null;
        }
        final URI uri = exchange.getRequestURI();
        // The path with its query, or without it (the busted-identity signature).
        final Set<String> signedPaths = new LinkedHashSet<>();
        if (uri.getRawQuery() != null) {
            signedPaths.add(uri.getRawPath() + "?" + uri.getRawQuery());
        }
        signedPaths.add(uri.getRawPath());
        try {
            final byte[] signatureBytes = Base64.getMimeDecoder().decode(signature.substring(0, colon));
            for (final String signedPath : signedPaths) {
                final String data = exchange.getRequestMethod() + "\n" + signedPath + "\n"
                        + signature.substring(colon + 1) + "\n" + body + "\n" + token;
                final Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(registration.mPublicKey);
                verifier.update(data.getBytes(StandardCharsets.UTF_8));
                if (verifier.verify(signatureBytes)) {
                    return registration;
                }
            }
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /** The JSON body with the query's parameters added where the body lacks them. */
    private static JSONObject params(final HttpExchange exchange, final String body) throws JSONException {
        final String trimmed = body.trim();
        final JSONObject result = trimmed.isEmpty() ? new JSONObject() : new JSONObject(trimmed);
        for (final Map.Entry<String, String> entry : form(exchange.getRequestURI().getRawQuery()).entrySet()) {
            if (!result.has(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static Map<String, String> form(final String encoded) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (final String pair : encoded.split("&")) {
            final int equals = pair.indexOf('=');
            final String name = equals < 0 ? pair : pair.substring(0, equals);
            final String value = equals < 0 ? "" : pair.substring(equals + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String text(final JSONObject object, final String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    private static String directedIdOf(final String login) {
        return "amzn1.account." + hex(login.getBytes(StandardCharsets.UTF_8));
    }

    private String randomToken() {
        final byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        for (final byte b : bytes) {
            result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }

    private static String escapeHtml(final String text) {
        return text.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

    private static JSONObject json(final Object... namesAndValues) {
        final JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                final Object value = namesAndValues[i + 1];
                result.put((String) namesAndValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Reply ok(final JSONObject body) {
        return new Reply(200, JSON, body.toString(), null);
    }

    private static Reply error(final int status, final String code) {
        return new Reply(status, JSON, json("error", code).toString(), null);
    }
}
