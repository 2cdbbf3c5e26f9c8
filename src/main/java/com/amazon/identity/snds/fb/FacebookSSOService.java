/*
 * Bound service that carries out FacebookSSOCalls requests. Each transaction holds one Bundle;
 * onTransact checks the interface token, dispatches on "method_name" and checks the caller. It
 * then reads the per-account device token from DeviceTokenStorage and posts form-encoded requests
 * to Facebook endpoints through makePostCall. The typed result goes back in a reply Bundle. A
 * SecurityException is returned to the client as an exception, while any other failure is logged
 * and answered with whatever keys were already set. A successful grant also sends a
 * cache-invalidation intent for the current account.
 */
package com.amazon.identity.snds.fb;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SecurityHelpers;
import com.amazon.identity.auth.device.utils.StreamUtils;
import com.amazon.identity.snds.api.SNDSConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookSSOService extends Service {
    private static final String TAG = FacebookSSOService.class.getName();

    /**
     * 15 minutes, or 900000 ms, after which a stored token is checked against the server again
     * even when the caller does not force it.
     */
    private static final long TOKEN_VALIDATE_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(15);

    @Override
    public IBinder onBind(final Intent intent) {
        return new FacebookSSOBinder();
    }

    /**
     * Sends params as a UTF-8 form body and returns the response text. When getInputStream throws,
     * as it does for HTTP error statuses, the error stream is read instead, so error JSON from the
     * server reaches the callers' parsers. Returns null when neither stream exists or reading
     * fails. Callers parse the result directly, so a null makes them throw, which onTransact logs
     * as a failed method.
     */
    private String makePostCall(final String urlStr, final String params) throws IOException {
        final HttpsURLConnection urlConnection = openConnection(urlStr);

        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        OutputStream out = null;
        try {
            out = urlConnection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        String result = null;
        InputStream is = null;
        try {
            try {
                is = urlConnection.getInputStream();
            } catch (final IOException e) {
                is = urlConnection.getErrorStream();
            }

            if (is != null) {
                try {
                    final byte[] responseBytes = StreamUtils.readInputStream(is);

                    // Decodes with the platform default charset.
                    result = new String(responseBytes);
                } catch (final IOException e) {
                    MAPLog.e(TAG, "Could not parse response because of network issue", e);
                    result = null;
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    MAPLog.e(TAG, "IOException thrown closing input stream");
                }
            }
            // Disconnects only after the input stream is closed; this runs on both the success and
            // the failure path.
            urlConnection.disconnect();
        }

        return result;
    }

    /**
     * The cast throws ClassCastException for a non-https URL; every caller here passes an https
     * endpoint.
     */
    HttpsURLConnection openConnection(final String urlStr) throws IOException, MalformedURLException {
        return (HttpsURLConnection) new URL(urlStr).openConnection();
    }

    /**
     * A new storage object is built on each call, bound to whichever account getDirectedId returns
     * at that moment.
     */
    DeviceTokenStorage getDeviceTokenStorage() {
        return new DeviceTokenStorage(this, getDirectedId());
    }

    String getDirectedId() {
        return new MAPAccountManager(this).getAccount();
    }

    /**
     * Called only after a successful grant. The intent is limited to this app's package and names
     * the account and the Facebook network type whose cache is affected.
     */
    void invalidatePermissionsCache() {
        final Intent invalidateCacheIntent = new Intent("com.amazon.dcp.snds.action.SNDS.invalidate.cache");
        invalidateCacheIntent.setPackage(getPackageName());
        invalidateCacheIntent.putExtra("SNDS.account.directedID", getDirectedId());
        invalidateCacheIntent.putExtra("SNDS.type", SNDSConstants.SocialNetworkType.FACEBOOK.value());

        startService(invalidateCacheIntent);
    }

    class FacebookSSOBinder extends Binder {
        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            boolean returnStatus;
            // Descriptor queries are answered with the interface token without reading any
            // arguments.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.amazon.FacebookSSOService");
                returnStatus = true;
            } else {
                // A token mismatch throws here, outside the try, so it is not turned into a reply
                // by the catch blocks below.
                data.enforceInterface("com.amazon.FacebookSSOService");
                final Bundle args = data.readBundle();

                // A missing method name matches no branch and goes to super.onTransact, as an
                // unknown name does.
                final String methodName = args.getString("method_name");
                final Bundle result = new Bundle();
                try {
                    if ("getFBAccessToken".equals(methodName)) {
                        // This branch checks the caller by signing certificate instead of by
                        // SecurityHelpers. It then authorizes against a fixed key hash, which is
                        // the same value assertPackageIsSignedByFacebook compares with.
                        assertCallerIsFacebook();
                        authorizeProxiedApp(args.getLong("app_id"), "ijxLJi1yGs1JpL+X1SExmchvork", args, result);
                    } else if ("authorizeProxiedApp".equals(methodName)) {
                        SecurityHelpers.checkCaller(FacebookSSOService.this);
                        final long appId = args.getLong("app_id");
                        // Only one app id is accepted here; any other id throws and returns to the
                        // client as a SecurityException.
                        if (appId != 2415071772L) {
                            throw new SecurityException("Invalid app_id");
                        }
                        authorizeProxiedApp(appId, "AZUKyjW0fDBOLVgqIdq1rGa51SY", args, result);
                    } else if ("setDeviceToken".equals(methodName)) {
                        SecurityHelpers.checkCaller(FacebookSSOService.this);
                        getDeviceTokenStorage().setDeviceToken(args.getString("device_token"));
                    } else if ("authorizeAmazonApp".equals(methodName)) {
                        // Grants extra permissions to the device token. Without a token it replies
                        // with error 190, and "success" is not set.
                        SecurityHelpers.checkCaller(FacebookSSOService.this);
                        final String deviceToken = getDeviceTokenStorage().getDeviceToken();
                        if (TextUtils.isEmpty(deviceToken)) {
                            populateMissingDeviceTokenError(result);
                        } else {
                            final StringBuilder sb = new StringBuilder("format=json");
                            appendParameter(sb, "access_token", deviceToken);
                            final String perms = args.getString("permissions");
                            if (perms != null) {
                                appendParameter(sb, "perm", perms);
                            }
                            appendParametersFromBundle(sb, args, "privacy");
                            String response = makePostCall("https://api.facebook.com/method/auth.grantextendedpermission", sb.toString());
                            // Only the literal body "true" counts as success. Any other body is
                            // parsed as a JSON error. "success" is set to false before parsing, so
                            // a body that is not JSON still leaves a false result after the
                            // catch-all logs it.
                            response = response.trim();

                            if ("true".equals(response)) {
                                result.putBoolean("success", true);
                                invalidatePermissionsCache();
                            } else {
                                result.putBoolean("success", false);
                                final JSONObject errorJson = new JSONObject(response);
                                copyFacebookErrorCodeToResult(errorJson, result);
                            }
                        }
                    } else if ("getProxyDescription".equals(methodName)) {
                        SecurityHelpers.checkCaller(FacebookSSOService.this);
                        final String deviceToken = getDeviceTokenStorage().getDeviceToken();
                        if (TextUtils.isEmpty(deviceToken)) {
                            populateMissingDeviceTokenError(result);
                        } else {
                            final StringBuilder sb = new StringBuilder("format=json");
                            appendParameter(sb, "access_token", deviceToken);
                            appendParametersFromBundle(sb, args, "permissions", "privacy", "locale");

                            final String paramsString = sb.toString();

                            final String resultBody = makePostCall("https://api.facebook.com/method/permissions.getandroiddescription", paramsString);
                            // The reply body is read as one JSON value. A JSON string becomes the
                            // description. An object means an error, so the description is set to
                            // "" and the error code is copied. Any other value type leaves
                            // "description" unset.
                            final Object val = new JSONTokener(resultBody).nextValue();
                            if (val instanceof String) {
                                result.putString("description", (String) val);
                            } else if (val instanceof JSONObject) {
                                result.putString("description", "");
                                copyFacebookErrorCodeToResult((JSONObject) val, result);
                            }
                        }
                    } else if ("hasDeviceToken".equals(methodName)) {
                        SecurityHelpers.checkCaller(FacebookSSOService.this);
                        final String deviceToken = getDeviceTokenStorage().getDeviceToken();
                        result.putBoolean("hasToken", !TextUtils.isEmpty(deviceToken));
                    } else if ("isDeviceTokenValid".equals(methodName)) {
                        SecurityHelpers.checkCaller(FacebookSSOService.this);
                        // A missing token is invalid straight away and makes no request.
                        boolean isValid = true;
                        final boolean forceValidate = args.getBoolean("forceValidateToken");
                        DeviceTokenStorage devTokenStorage = getDeviceTokenStorage();
                        final String deviceToken = devTokenStorage.getDeviceToken();
                        if (TextUtils.isEmpty(deviceToken)) {
                            isValid = false;
                        }
                        // Set before the request, so a check that fails leaves the stored token's answer.
                        result.putBoolean("isDeviceTokenValid", isValid);

                        // Example: a token saved 20 minutes ago has millis below now minus 900000,
                        // so it is revalidated. One saved 5 minutes ago skips the network unless
                        // forceValidate is set.
                        final boolean shouldRevalidate = devTokenStorage.getDeviceTokenMillis() < System.currentTimeMillis() - TOKEN_VALIDATE_DELAY_MILLIS;
                        if (isValid && (forceValidate || shouldRevalidate)) {
                            final StringBuilder sb = new StringBuilder("format=json");
                            appendParameter(sb, "access_token", deviceToken);
                            appendParameter(sb, "client_id", String.valueOf(164734381262L));

                            final JSONObject resultJSON = new JSONObject(makePostCall("https://graph.facebook.com/oauth/access_token_info", sb.toString()));
                            if (resultJSON.has("error")) {
                                final JSONObject errorObject = resultJSON.getJSONObject("error");
                                final int errorCode = errorObject.getInt("code");
                                result.putInt("error_code", errorCode);
                                result.putString("error_msg", errorObject.getString("message"));
                                // Only code 190, the same code used for a missing token, marks the
                                // token invalid. Other codes keep it valid but add "error_code",
                                // which the client adapter turns into an exception.
                                isValid = errorCode != 190;
                            }
                        }
                        // Overwrites the value set before the request with the result of the
                        // check.
                        result.putBoolean("isDeviceTokenValid", isValid);
                    } else {
                        return super.onTransact(code, data, reply, flags);
                    }
                } catch (final SecurityException s) {
                    // Caller-check failures go back as an exception parcel, which the client's
                    // readException rethrows.
                    reply.writeException(s);
                    return true;
                } catch (final Exception e) {
                    MAPLog.e(TAG, methodName + " failed", e);
                }
                // Any other exception is logged and still gets a normal reply, so the result Bundle
                // may hold only some keys.
                reply.writeNoException();
                reply.writeBundle(result);
                returnStatus = true;
            }
            return returnStatus;
        }

        /**
         * Posts the token, the app id and the key hash, copies any error code first, then reads
         * the token, the permissions and the expiry. The JSON getters throw when a key is absent.
         * For example, an error reply copies error_code, then getString throws, and onTransact
         * logs it and replies with only the error keys.
         */
        private void authorizeProxiedApp(final long appId, final String keyHash, final Bundle args, final Bundle result) throws Exception {
            final String deviceToken = getDeviceTokenStorage().getDeviceToken();
            if (TextUtils.isEmpty(deviceToken)) {
                populateMissingDeviceTokenError(result);
            } else {
                final StringBuilder sb = new StringBuilder("format=json");
                appendParameter(sb, "access_token", deviceToken);
                appendParameter(sb, "proxied_app_id", String.valueOf(appId));
                appendParameter(sb, "remote_app_id", keyHash);
                appendParametersFromBundle(sb, args, "permissions", "privacy");
                final String paramsString = sb.toString();

                final JSONObject resultObj = new JSONObject(makePostCall("https://api.facebook.com/method/auth.authorizeproxiedapp", paramsString));
                copyFacebookErrorCodeToResult(resultObj, result);
                final String val = resultObj.getString("access_token");
                if (val != null) {
                    result.putString("access_token", val);
                }
                final JSONArray perms = resultObj.getJSONArray("permissions");
                if (perms != null) {
                    // Copies the permission list into a String[] because a Bundle cannot hold a
                    // JSONArray.
                    final String[] array = new String[perms.length()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = perms.getString(i);
                    }
                    result.putStringArray("permissions", array);
                }
                final long expires = resultObj.getLong("expires");
                result.putLong("expires", expires);
            }
        }

        /**
         * Does nothing when "error_code" is absent. When it is present, "error_msg" must also be
         * there, or getString throws JSONException.
         */
        private void copyFacebookErrorCodeToResult(final JSONObject resultObj, final Bundle result) throws JSONException {
            if (resultObj.has("error_code")) {
                result.putInt("error_code", resultObj.getInt("error_code"));
                result.putString("error_msg", resultObj.getString("error_msg"));
            }
        }

        /**
         * Uses 190, the code that isDeviceTokenValid treats as an invalid token, so a missing
         * token and a rejected token look the same to clients.
         */
        private void populateMissingDeviceTokenError(final Bundle result) {
            result.putInt("error_code", 190);
            result.putString("error_msg", "missing device token");
        }

        /**
         * Absent Bundle strings are skipped, and parameters appear in the order the names are
         * given.
         */
        private void appendParametersFromBundle(final StringBuilder sb, final Bundle args, final String... parameterNames) throws UnsupportedEncodingException {
            for (final String parameterName : parameterNames) {
                final String val = args.getString(parameterName);
                if (val != null) {
                    appendParameter(sb, parameterName, val);
                }
            }
        }

        /**
         * Always begins with "&" because every caller starts the builder with "format=json". For
         * example, ("perm", "email,publish") appends "&perm=email%2Cpublish".
         */
        private void appendParameter(final StringBuilder sb, final String parameterName, final String val) throws UnsupportedEncodingException {
            sb.append('&');
            sb.append(parameterName);
            sb.append('=');
            sb.append(URLEncoder.encode(val, "UTF-8"));
        }

        /**
         * Every package that shares the caller's uid must pass the signature check, and one
         * failure is enough to reject the call. A uid with no packages, a package that cannot be
         * found, or a missing SHA-1 implementation all end in SecurityException.
         */
        private void assertCallerIsFacebook() {
            final PackageManager packageManager = FacebookSSOService.this.getPackageManager();
            final String[] packageNames = packageManager.getPackagesForUid(this.getCallingUid());
            if (packageNames == null || packageNames.length == 0) {
                throw new SecurityException();
            }
            for (final String packageName : packageNames) {
                try {
                    final PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    assertPackageIsSignedByFacebook(info);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new SecurityException();
                } catch (NoSuchAlgorithmException e) {
                    MAPLog.e(TAG, "Couldn't find SHA1 implementation!");
                    throw new SecurityException();
                }
            }
        }

        /**
         * Hashes each signing certificate with SHA-1, encodes it in Base64 without padding or line
         * breaks, and compares it with the fixed hash. One matching signature is enough; if none
         * matches, it throws.
         */
        private void assertPackageIsSignedByFacebook(PackageInfo info) throws NoSuchAlgorithmException {
            for (Signature sig : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(sig.toByteArray());
                final String keyHash = Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
                if ("ijxLJi1yGs1JpL+X1SExmchvork".equals(keyHash)) {
                    return;
                }
            }

            throw new SecurityException();
        }
    }
}
