/*
 * Public entry point for reading customer attributes. getAttribute starts a Tracer, wraps the
 * callback with it through MetricsHelper, and hands everything to CustomerAttributeStoreLogic. One
 * instance is cached per application context, and the logic it owns is built on a
 * ServiceWrappingContext of that context. GetAttributeOptions holds flags that can be read from a
 * JSON array of names.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.attributes.CustomerAttributeStoreLogic;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.platform.metric.MetricsHelper;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The customer attributes of the device's accounts (see CustomerAttributeStoreLogic).
 */
public class CustomerAttributeStore {
    public enum GetAttributeOptions {
        /** Fetch the value from the server even when one is stored. */
        ForceRefresh;

        /**
         * The array holds constant names; an unknown name is a JSONException, as malformed input.
         */
        public static EnumSet<GetAttributeOptions> deserializeList(final JSONArray names) throws JSONException {
            // Starts empty, so an empty array gives no options and duplicate names collapse into
            // one.
            final EnumSet<GetAttributeOptions> options = EnumSet.noneOf(GetAttributeOptions.class);
            for (int i = 0; i < names.length(); i++) {
                final String name = names.getString(i);
                try {
                    options.add(valueOf(name));
                } catch (final IllegalArgumentException e) {
                    // valueOf is case-sensitive, so "forcerefresh" fails here and stops the whole
                    // list.
                    throw new JSONException("Unknown GetAttributeOptions value " + name);
                }
            }
            return options;
        }
    }

    private static CustomerAttributeStore sInstance;

    private final Context mAppContext;
    private final CustomerAttributeStoreLogic mLogic;

    private CustomerAttributeStore(final Context appContext) {
        mAppContext = appContext;
        mLogic = new CustomerAttributeStoreLogic(ServiceWrappingContext.create(appContext));
    }

    public static synchronized CustomerAttributeStore getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        // The comparison is by identity, so a different application context replaces the cached
        // store together with its logic.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new CustomerAttributeStore(appContext);
        }
        return sInstance;
    }

    /**
     * The answer goes to the callback, possibly before this returns.
     */
    public void getAttribute(final String directedId, final String key, final Callback callback,
            final Bundle options, final EnumSet<GetAttributeOptions> getOptions) {
        final Tracer tracer = Tracer.getNewTracer("CustomerAttributeStore:getAttribute");
        // Each call gets a new tracer named for this method.
        mLogic.getAttribute(directedId, key, MetricsHelper.wrapCallback(tracer, callback), options, getOptions, tracer);
    }
}
