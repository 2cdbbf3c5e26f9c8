/*
 * Broadcasts that account properties changed. The intent carries the given property Bundle plus
 * the account's directed id as extras. sendPropertyChangedBroadcast only sends for the device's
 * primary account, which it reads from AmazonAccountManager on each call.
 * forceSendPropertyChangedBroadcast sends in every case, and both reach only receivers that hold
 * the imported permission.
 */
package com.amazon.identity.auth.attributes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.imp.Manifest;

/**
 * Announces changes of the current user's account properties (device name, device email).
 */
public final class UserProperties {

    private static final String ACTION_PROPERTY_CHANGED = "com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed";
    private static final String EXTRA_DIRECTED_ID = "com.amazon.dcp.sso.extra.account.directed_id";

    private UserProperties() {
    }

    /**
     * The user whose properties the device shows: the current (primary) account, or null.
     */
    public static String getVisibleToolbarUser(final Context context) {
        return new AmazonAccountManager(context).getDevicePrimaryAmazonAccount();
    }

    /**
     * Sends the broadcast only when the account is the visible user, whose properties apps show.
     */
    public static void sendPropertyChangedBroadcast(final Context context, final String directedId,
            final Bundle properties) {
        // equals is called on directedId, so a device with no primary account (null) never
        // matches, and the null check keeps a null id from throwing a NullPointerException.
        if (directedId != null && directedId.equals(getVisibleToolbarUser(context))) {
            forceSendPropertyChangedBroadcast(context, directedId, properties);
        }
    }

    public static void forceSendPropertyChangedBroadcast(final Context context, final String directedId,
            final Bundle properties) {
        final Intent intent = new Intent(ACTION_PROPERTY_CHANGED);
        if (properties != null) {
            intent.putExtras(properties);
        }
        // Put after the property extras, so a property Bundle that holds the same key is
        // overwritten with the real id.
        intent.putExtra(EXTRA_DIRECTED_ID, directedId);
        // Only receivers granted Manifest.permission.changed receive the intent.
        context.sendBroadcast(intent, Manifest.permission.changed);
    }
}
