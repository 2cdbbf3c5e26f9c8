/*
 * Builds AsyncBoundCall.Call objects that carry one request Bundle to the SSO service's binder and
 * turn its reply Bundle into a typed value. Each public factory puts its arguments into a fresh
 * Bundle. createCall then wraps the Bundle with an adapter, and the FacebookSSOCall constructor
 * stamps the method name that the service's onTransact dispatches on. makeCall does the
 * transaction itself, and the adapter picks out the one field that the matching service branch
 * writes.
 */
package com.amazon.identity.snds.fb;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.amazon.identity.snds.AsyncBoundCall;

import java.util.List;

public final class FacebookSSOCalls {
    /**
     * Defaults to false when "success" is missing, which happens when the service hit an exception
     * and replied with only part of the Bundle.
     */
    private static final BundleTypeAdapter<Boolean> GRANT_PERMISSIONS_ADAPTER = new BundleTypeAdapter<Boolean>() {
        public Boolean getField (final Bundle b) {
            return b.getBoolean("success", false);
        }
    };

    private static final BundleTypeAdapter<Boolean> HAS_DEVICE_TOKEN_ADAPTER = new BundleTypeAdapter<Boolean>() {
        public Boolean getField (final Bundle b) {
            return b.getBoolean("hasToken", false);
        }
    };

    private static final BundleTypeAdapter<String> DESCRIBE_PERMISSIONS_ADAPTER = new BundleTypeAdapter<String>() {
        // Returns null when the service left "description" out, for instance when the reply body
        // was neither a JSON string nor an object.
        public String getField (final Bundle b) {return b.getString("description");}
    };

    /**
     * The order of the checks matters. A false flag is returned before any error is looked at, so
     * the service's error 190 (which it turns into invalid) reads as FALSE. A true flag that still
     * has "error_code" throws, so an error with any other code, say 4, surfaces as a
     * RuntimeException carrying that code.
     */
    private static final BundleTypeAdapter<Boolean> IS_DEVICE_TOKEN_VALID_ADAPTER = new BundleTypeAdapter<Boolean>() {
        public Boolean getField (final Bundle b) {
            if (!b.getBoolean("isDeviceTokenValid")) {
                return Boolean.FALSE;
            } else if (b.containsKey("error_code")) {
                throw new RuntimeException("Error " + b.getInt("error_code") + " from Facebook: " + b.getString("error_msg", "no message"));
            } else {
                return Boolean.TRUE;
            }
        }
    };

    public static AsyncBoundCall.Call<Boolean> grantPermissionsCall(final List<String> permissions) {
        final Bundle args = new Bundle();
        // The list is joined with commas, so ["email", "publish"] becomes "email,publish". The
        // service passes this on as the "perm" form field.
        args.putString("permissions", TextUtils.join(",", permissions));
        return createCall("authorizeAmazonApp", args, GRANT_PERMISSIONS_ADAPTER);
    }

    public static AsyncBoundCall.Call<Boolean> hasDeviceTokenCall() {
        final Bundle args = new Bundle();
        return createCall("hasDeviceToken", args, HAS_DEVICE_TOKEN_ADAPTER);
    }

    public static AsyncBoundCall.Call<String> describePermissionsCall(final List<String> permissions, final String writePrivacy, final Context context) {
        final Bundle args = new Bundle();
        args.putString("permissions", TextUtils.join(",", permissions));
        // Uses the locale from the app's resources when it is defined, otherwise the system
        // default.
        args.putString("locale", FacebookLocale.get(context));
        // Privacy is sent only when it is non-empty, because the service appends only Bundle
        // strings that are present.
        if (!TextUtils.isEmpty(writePrivacy)) {
            args.putString("privacy", writePrivacy);
        }
        return createCall("getProxyDescription", args, DESCRIBE_PERMISSIONS_ADAPTER);
    }

    public static AsyncBoundCall.Call<Boolean> isDeviceTokenValidCall(final boolean forceValidateToken) {
        final Bundle args = new Bundle();
        args.putBoolean("forceValidateToken", forceValidateToken);
        return createCall("isDeviceTokenValid", args, IS_DEVICE_TOKEN_VALID_ADAPTER);
    }

    private static interface BundleTypeAdapter<T> {
        T getField(final Bundle b);
    }

    /**
     * Every call shares one transaction shape, and only the method name, the arguments and the
     * result adapter differ.
     */
    private static <T> FacebookSSOCall<T> createCall(final String methodName, final Bundle args,
                                                     final BundleTypeAdapter<T> adapter) {
        return new FacebookSSOCall<T>(methodName, args, adapter);
    }

    private static final class FacebookSSOCall<T> implements AsyncBoundCall.Call<T> {
        private final Bundle mArgs;

        private final BundleTypeAdapter<T> mAdapter;

        /**
         * Adds "method_name" to the caller's Bundle rather than a copy, which is why each factory
         * passes a newly made Bundle.
         */
        private FacebookSSOCall(final String methodName, final Bundle args, final BundleTypeAdapter<T> adapter) {
            args.putString("method_name", methodName);
            mArgs = args;
            mAdapter = adapter;
        }

        /**
         * Writes the interface token that the service checks with enforceInterface, then the
         * argument Bundle, and sends it as FIRST_CALL_TRANSACTION. readException rethrows a
         * SecurityException the service wrote back, so a denied caller gets an exception instead
         * of a result. A RemoteException becomes an unchecked failure. Both parcels are recycled
         * in finally on every path.
         */
        public T makeCall(final IBinder binder) {
            final Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.amazon.FacebookSSOService");
            data.writeBundle(mArgs);
            final Parcel reply = Parcel.obtain();
            try {
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
                final Bundle result = reply.readBundle();
                return mAdapter.getField(result);
            } catch (final RemoteException e) {
                throw new RuntimeException("FacebookSSO service unreachable.");
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * Same name as the interface token written in makeCall and checked by the service.
         */
        public String getAction() {
            return "com.amazon.FacebookSSOService";
        }
    }
}
