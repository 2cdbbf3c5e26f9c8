/*
 * Talks to a remote social-network data service over authenticated HTTPS. Each public method
 * builds a JSON request, execute posts it through an OAuth connection opened for the stored
 * directed ID, and the parsed JSON reply is read back. Operation-style calls post to the endpoint
 * root and name the operation in an x-amz-target header, while device registration posts to a
 * sub-path with no such header. Transport and parse failures inside execute are logged and turned
 * into a null reply, so each caller decides what null means: no permission set, not connected, or
 * a dropped registration.
 */
package com.amazon.identity.snds;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.utils.JSONHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for talking with the external SNDS endpoint using an OAuth authentication method.
 */
public class ExternalSNDSClient {

    /**
     * Thrown by getFacebookPermissions when the reply carries an errorcode of
     * NotConnectedException, so callers can tell an unlinked account apart from a failed request,
     * which returns null instead.
     */
    static class NotConnectedException extends Exception {
        private static final long serialVersionUID = 8300823510247201956L;
    }
    
    /**
     * Selects whether getFacebookPermissions may accept a cached answer: NO_CACHE adds a max-age=0
     * cacheControl entry to the request, and CACHE adds nothing.
     */
    public enum CacheControl {
        NO_CACHE,
        CACHE
    }
    
    /**
     * The directed ID is not used until connectToSNDS, which builds a fresh OAuth authentication
     * method for it on every request.
     */
    public ExternalSNDSClient(Context context, String directedId) {
        mContext = context;
        mDirectedId = directedId;
    }

    /**
     * Synchronously get the Facebook permissions.
     * 
     * @param cacheControl whether to get the permissions from cache.
     */
    public Set<String> getFacebookPermissions(CacheControl cacheControl) throws JSONException, NotConnectedException {
        // Stays null when the request failed or the reply has no data, so null means unknown
        // rather than an empty permission set.
        Set<String> result = null;

        JSONObject snRequest = new JSONObject();
        snRequest.put("__type", "com.amazon.identity.socialnetworkdataimportservice#FBGraphBasicRequest");
        JSONArray fields = new JSONArray();
        fields.put("permissions");
        snRequest.put("fields", fields);
        if (cacheControl == CacheControl.NO_CACHE) {
            snRequest.put("cacheControl", "max-age=0");
        }
        JSONObject request = new JSONObject();
        // The federation context names Facebook and the fixed internal app, with no external
        // app-name field because externalApp is null.
        request.put("context", createFederationContext("Facebook", "Amazon", null));
        request.put("snRequest", snRequest);
        JSONObject response = executeOperation("getSocialNetworkData", request);
        if(response != null) {
            // A not-connected error is raised before data is looked at, even if the reply also
            // carries data.
            if (response.has("errorcode") && response.getString("errorcode").equals("NotConnectedException")) {
                throw new NotConnectedException();
            }
            if (response.has("data")) {
                result = new HashSet<String>();
                // Only the first entry of data.map is read, and its properties value is itself a
                // JSON string that has to be parsed a second time.
                JSONObject map = response.getJSONObject("data").getJSONObject("map");
                String firstKey = map.keys().next();
                JSONObject firstValue = map.getJSONObject(firstKey);
                String properties = firstValue.getString("properties");
                JSONObject propertiesJson = new JSONObject(properties);
                JSONObject permissions = propertiesJson.getJSONObject("permissions");
                // Permissions arrive as the first object of permissions.data, mapping names to
                // integers; only names set to 1 are kept, so {"email":1,"user_likes":0} yields
                // {email}.
                JSONObject dataPermissions = permissions.getJSONArray("data").getJSONObject(0);
                for (Iterator<String> iterator = dataPermissions.keys(); iterator.hasNext();) {
                    String permission = iterator.next();
                    if (dataPermissions.getInt(permission) == 1) {
                        result.add(permission);
                    }
                }
            }
        }
        
        return result;
    }

    public boolean getConnectionStatus(String socialNetwork, String internalApp, String externalApp) {
        boolean result = false;
        try {
            JSONObject request = new JSONObject();
            JSONObject context = createFederationContext(socialNetwork, internalApp, externalApp);
            request.put("context", context);
            JSONObject response = executeOperation("getConnectionStatus", request);
            // A reply without optIn throws JSONException, which is caught below, so a null reply,
            // a malformed reply and an opted-out user all give false.
            if (response != null) {
                result = response.getBoolean("optIn");
            }
        } catch (JSONException e) {
            // treated as not connected
        }
        return result;
    }

    public void registerDevice(String registrationId) {
        try {
            final JSONObject requestPayload = new JSONObject();
            requestPayload.put("registrationId", registrationId);
            // A null operation makes execute skip the x-amz-target header and post to the
            // device/register path instead; the reply is discarded.
            execute("device/register", null, requestPayload);
        } catch (JSONException e) {
            // registration is skipped if the payload cannot be built
        }
    }
    
    public void unregisterDevice(String registrationId) {
        try {
            final JSONObject requestPayload = new JSONObject();
            requestPayload.put("registrationId", registrationId);
            // Same path-based form as registerDevice; any transport failure is only logged inside
            // execute.
            execute("device/unregister", null, requestPayload);
        } catch (JSONException e) {
            // unregistration is skipped if the payload cannot be built
        }
    }

    /**
     * Generic method to execute a JSON operation with SNDS.
     */
    private JSONObject executeOperation(String operation, JSONObject request) {
        // An empty path posts to the endpoint root, and the operation name picks the service
        // method through the x-amz-target header.
        return execute("", operation, request);
    }

    private JSONObject execute(String path, String operation, JSONObject request) {
        JSONObject result = null;
        HttpURLConnection connection = null;
        try {

            // If connectToSNDS throws, connection stays null, the exception is caught below, and
            // the finally block skips disconnect.
            connection = connectToSNDS(path);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("connection", "keep-alive");
            connection.setRequestProperty("x-requested-with", "XMLHttpRequest");
            if (operation != null) {
                connection.setRequestProperty("x-amz-target", "com.amazon.identity.socialnetworkdataimportserviceexternal.SocialNetworkDataImportServiceExternal." + operation);
            }
            connection.setRequestProperty("accept", "application/json, text/javascript, */*");
            connection.setRequestProperty("content-encoding", "amz-1.0");

            String data = request.toString();
            // The body must be written before JSONHelpers.toJson reads the reply, because an
            // HttpURLConnection cannot take output once its response has been read.
            connection.getOutputStream().write(data.getBytes());

            result = JSONHelpers.toJson(connection);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success and on every caught
                // failure alike.
                connection.disconnect();
            }
        }
        return result;
    }

    protected HttpURLConnection connectToSNDS(String path) throws IOException {
        AuthenticationMethodFactory methodFactory = new AuthenticationMethodFactory(mContext, mDirectedId);
        AuthenticationMethod authenticationMethod = methodFactory.newAuthenticationMethod(AuthenticationType.OAuth);
        // use the endpoint from the secure settings, falling back to the default one
        String endpoint = Settings.Secure.getString(mContext.getContentResolver(), "com.amazon.kindle.otter.snds.endpoint");
        // An unset or empty secure setting falls back to the built-in endpoint. The path is
        // appended with no separator, so the endpoint must end in a slash, as the default does;
        // the default plus device/register gives its register URL.
        if (TextUtils.isEmpty(endpoint)) {
            endpoint = "https://identity-snds.example/snds/";
        }
        URL url = new URL(endpoint + path);
        // The connection is authenticated with the OAuth method built above for the stored
        // directed ID.
        return AuthenticatedURLConnection.openConnection(url, authenticationMethod);
    }

    private JSONObject createFederationContext(String socialNetwork, String internalApp, String externalApp) throws JSONException {
        JSONObject appScope = new JSONObject();
        appScope.put("domain", "store.example");
        appScope.put("app", internalApp);
        JSONObject context = new JSONObject();
        // The type name is derived from the network name, so Facebook gives a type ending in
        // #FacebookFederationContext.
        context.put("__type", "com.amazon.identity.socialnetwork.common#" + socialNetwork + "FederationContext");
        context.put("appScope", appScope);
        if (externalApp != null) {
            // Only the first letter is lower-cased to form the app-name field, so Facebook with an
            // external app gives facebookAppName; this requires a non-empty network name.
            String field = socialNetwork.substring(0, 1).toLowerCase() + socialNetwork.substring(1);
            context.put(field + "AppName", externalApp);
        }
        return context;
    }

    private final Context mContext;
    private final String mDirectedId;

    private static final String TAG = ExternalSNDSClient.class.getName();
}
