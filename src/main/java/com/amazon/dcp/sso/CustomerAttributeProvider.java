/*
 * Serves customer attribute reads and writes to other apps through the content-provider query
 * call, and rejects every other provider operation. The selection argument carries a JSON command
 * naming the operation, the attribute key and either a directed ID or an account name and type.
 * Query resolves the directed ID, sends the request to the store logic and waits for the result
 * synchronously. Each outcome, including failures, is turned into a Bundle, serialized to a string
 * and returned as the single value of a one-row cursor. onCreate, or a direct setContext call,
 * must run before query, because both fields used there are set only by setContext.
 */
package com.amazon.dcp.sso;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.attributes.AttributeCallbackHelpers;
import com.amazon.identity.auth.attributes.CustomerAttributeStoreLogic;
import com.amazon.identity.auth.device.api.CustomerAttributeStore.GetAttributeOptions;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.BackwardsCompatiabilityHelper;
import com.amazon.identity.auth.device.utils.BundleUtils;
import com.amazon.identity.auth.device.utils.DBHelpers;
import com.amazon.identity.auth.device.utils.DebugHelpers;
import com.amazon.identity.auth.device.utils.JSONHelpers;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ParcelUtils;
import com.amazon.identity.auth.device.utils.SecurityHelpers;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAttributeProvider extends ContentProvider {
    private static final String TAG = CustomerAttributeProvider.class.getName();
    /**
     * Set only in setContext and null before it runs; also passed to the caller check and
     * directed-ID lookup in query.
     */
    private ServiceWrappingContext mContext;

    private CustomerAttributeStoreLogic mCustomerAttributeStoreLogic;

    @Override
    public int delete(Uri uri, String selection, String[] selectionOptions) {
        // Only query is supported, so this and the other write and type operations throw instead
        // of returning a count or URI.
        throw new UnsupportedOperationException("delete not supoprted in CustomerAttributeProvider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("getType not supoprted in CustomerAttributeProvider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert not supoprted in CustomerAttributeProvider");
    }

    @Override
    public boolean onCreate() {
        // Wiring goes through setContext, which can also be called directly to replace the context
        // and store logic together.
        setContext(getContext());
        return true;
    }

    public void setContext(final Context context) {
        mContext = ServiceWrappingContext.create(context);
        // The store logic is built over the wrapped context, so replacing the context without
        // rebuilding it would leave the two out of step.
        mCustomerAttributeStoreLogic = new CustomerAttributeStoreLogic(mContext);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, final String selection, String[] selectionOptions, String sortOrder) {
        // The caller check runs before the selection is parsed or any attribute is touched.
        SecurityHelpers.checkCallerSignatureOrPermission(mContext, "com.amazon.dcp.sso.permission.CUSTOMER_ATTRIBUTE_SERVICE");

        final String command;
        final JSONObject commandInfo;
        Bundle returnBundle;

        final Tracer myTracer = Tracer.getNewTracer("CustomerAttributeProvider:Query");

        try {
            // The selection must be a JSON object such as
            // {"command":"peekAttribute","key":"k","directedId":"d"}; a missing "command" or "key"
            // makes getString throw JSONException, which becomes error code 1 below.
            commandInfo = new JSONObject(selection);
            command = commandInfo.getString("command");

            final String key = commandInfo.getString("key");

            // A directed ID in the command takes priority, and the account fields are read only
            // when it is absent.
            String directedID = JSONHelpers.getStringOrDefault(commandInfo, "directedId", null);

            if (null == directedID) {
                final String accountName = JSONHelpers.getStringOrDefault(commandInfo, "accountName", null);
                final String accountType = JSONHelpers.getStringOrDefault(commandInfo, "accountType", null);

                final Account account;

                // An Account is built only when both fields are present, because Android's Account
                // rejects a missing name or type with IllegalArgumentException.
                if (accountName != null && accountType != null) {
                    account = new Account(accountName, accountType);
                } else {
                    account = null;
                }

                // When either account field is missing, the lookup receives a null account.
                directedID = BackwardsCompatiabilityHelper.getDirectedId(mContext, account);
            }

            DebugHelpers.printCallingPackage(mContext, command, key);

            // Exactly three command strings are handled; any other value falls through to an error
            // bundle with code 1 naming the bad command.
            if ("getAttribute".equals(command)) {
                // For getAttribute, "getOptions" is required and a missing array throws
                // JSONException, while "bundleInfo" is optional and passes null to stringToBundle
                // when absent.
                final JSONArray jsonOptions = commandInfo.getJSONArray("getOptions");

                final EnumSet<GetAttributeOptions> options = GetAttributeOptions.deserializeList(jsonOptions);

                final Bundle getAttributeBundle = ParcelUtils.stringToBundle(JSONHelpers.getStringOrDefault(commandInfo, "bundleInfo", null));

                returnBundle = callGetAttribute(directedID, key, getAttributeBundle, options, myTracer);

            } else if ("peekAttribute".equals(command)) {
                // Peek returns its Bundle directly, with no future to wait on and no tracer.
                returnBundle = mCustomerAttributeStoreLogic.peekAttribute(directedID, key);

            } else if ("setAttribute".equals(command)) {
                // Unlike getAttribute, setAttribute requires "bundleInfo", so omitting it is
                // reported as invalid command info.
                final String bundleString = commandInfo.getString("bundleInfo");
                final Bundle setAttributeBundle = ParcelUtils.stringToBundle(bundleString);

                returnBundle = callSetAttribute(directedID, key, setAttributeBundle);
            } else {
                final String errorMsg = String.format("%s is an invalid command type", command);
                MAPLog.e(TAG, errorMsg);
                returnBundle = AttributeCallbackHelpers.createErrorResult(1, errorMsg);
            }
        } catch (final JSONException je) {
            MAPLog.e(TAG, "Incorrect Command Info sent", je);

            // There is an error so returnBundle is created from error results
            returnBundle = AttributeCallbackHelpers.createErrorResult(1, "Invalid Command Info given.");
        }

        final Cursor cursor;

        // A null result from a handler gives the caller a null cursor rather than a row holding an
        // empty value.
        if (null == returnBundle) {
            cursor = null;
        } else {
            // This will contain all the results
            final Map<String, String> element = new HashMap<String, String>();

            // Bundle must be converted to a string because it's being sent via curosr
            final String serializedBundle = ParcelUtils.bundleToString(returnBundle);

            // We then store the string in the map
            element.put("bundle_value", serializedBundle);

            // populate it with the appropriate results
            cursor = DBHelpers.populateCursor(columns, element);
        }

        return cursor;
    }

    /**
     * Helper method to call setAttribute
     */
    private Bundle callSetAttribute(final String directedID, final String key, final Bundle setAttributeBundle) {
        final Bundle returnBundle;
        // The value written is read from the supplied bundle under the same name as the attribute
        // key, so for key "k" it is setAttributeBundle.getString("k"), and null if that entry is
        // absent.
        final MAPFuture<Bundle> setAttribute = mCustomerAttributeStoreLogic.setAttribute(directedID, key, setAttributeBundle.getString(key), null);

        try {
            // get blocks until the store finishes, so query does not return until the write
            // completes or fails.
            returnBundle = setAttribute.get();
        } catch (final MAPCallbackErrorException mcee) {
            final Bundle errorResult = mcee.getErrorBundle();
            MAPLog.e(TAG, "Issue calling set Attribute: Bundle: " + BundleUtils.toString(errorResult));
            return mcee.getErrorBundle();
        } catch (final InterruptedException ie) {
            MAPLog.e(TAG, "Set Attribute Interrupted", ie);
            return AttributeCallbackHelpers.createErrorResult(1, "Set Attribute Interrupted");
        } catch (final ExecutionException e) {
            MAPLog.e(TAG, "Unexpected exception while calling setAttribute", e);
            return AttributeCallbackHelpers.createErrorResult(1, "Unexpected exception while calling setAttribute");
        }

        return returnBundle;
    }

    /**
     * Helper Method to call getAttribute.
     */
    private Bundle callGetAttribute(final String directedID, final String key, final Bundle getAttributeBundle, final EnumSet<GetAttributeOptions> options,
            final Tracer myTracer) {
        // The try also covers creating the future, so an exception thrown while it is created is
        // handled here too, unlike in callSetAttribute.
        try {
            // Call getAttribute From CustomerAttributeLogic
            final MAPFuture<Bundle> getAttribute = mCustomerAttributeStoreLogic.getAttribute(directedID, key, null, getAttributeBundle, options, myTracer);

            return getAttribute.get();
        } catch (final MAPCallbackErrorException mcee) {
            final Bundle errorResult = mcee.getErrorBundle();
            MAPLog.e(TAG, "Issue calling get Attribute: Bundle: " + BundleUtils.toString(errorResult));
            return mcee.getErrorBundle();
        } catch (final InterruptedException ie) {
            MAPLog.e(TAG, "Get Attribute Interrupted", ie);
            return AttributeCallbackHelpers.createErrorResult(1, "Get Attribute Interrupted");
        } catch (final ExecutionException e) {
            MAPLog.e(TAG, "Unexpected exception while calling getAttribute", e);
            return AttributeCallbackHelpers.createErrorResult(1, "Unexpected exception while calling getAttribute");
        } finally {
            // The tracer is finished on every exit, including the error returns above, and only on
            // the getAttribute path.
            myTracer.finishTrace();
        }

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionOptions) {
        // Updates are rejected like the other write operations; attribute changes go through the
        // setAttribute command in query.
        throw new UnsupportedOperationException("update not supoprted in CustomerAttributeProvider");
    }
}
