/*
 * Handles Amazon Device Messaging callbacks and pushed messages for the social network data
 * service on behalf of the current account. Registration and unregistration callbacks pass the ADM
 * registration id to an SNDS client built for that account. Pushed messages are dispatched on
 * their "type" extra. Link status and permission updates are written to the link status storage,
 * and only when the message names the default app for its network. The account manager and the
 * storage are created lazily on first use and then reused for the life of the handler instance.
 */
package com.amazon.identity.snds.messaging;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.utils.BundleUtils;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.snds.ExternalSNDSClient;
import com.amazon.identity.snds.SNDSLinkStatusStorage;
import com.amazon.identity.snds.api.SNDSConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SNDSDeviceMessageHandler receives the messages from the Social Network Data Service (SNDS) that are
 * used to provide push notifications to the externally linked Social Network Accounts.
 *
 */
public class SNDSDeviceMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = SNDSDeviceMessageHandler.class.getName();

    /**
     * Created by getMAP on first use; read it through that getter rather than directly.
     */
    private MAPAccountManager mMAP;
    private SNDSLinkStatusStorage mStorage;
    /**
     * Maps each supported network to the single app name whose messages are acted on; a network
     * not in the map has no default app.
     */
    private static final Map<SNDSConstants.SocialNetworkType, String> DEFAULT_APPS;

    static {
        final Map<SNDSConstants.SocialNetworkType, String> defaultAppsMap = new HashMap<SNDSConstants.SocialNetworkType, String>();
        defaultAppsMap.put(SNDSConstants.SocialNetworkType.FACEBOOK, "Kindle");
        defaultAppsMap.put(SNDSConstants.SocialNetworkType.TWITTER, "Kindle");
        defaultAppsMap.put(SNDSConstants.SocialNetworkType.SINA_WEIBO, "Amazon");
        // Wrapped as unmodifiable so the lookups in hasDefaultApp always see these three entries.
        DEFAULT_APPS = Collections.unmodifiableMap(defaultAppsMap);
    }

    public SNDSDeviceMessageHandler() {
        // The handler's class name is passed to the base class as its name.
        super(SNDSDeviceMessageHandler.class.getName());
    }

    /**
     * Registers the supplied registration id with SNDS for the current account.
     */
    @Override
    protected void onRegistered( final String newRegistrationId ) {
        MAPLog.i(TAG, "SNDSDeviceMessageHandler:onRegistered");
        MAPLog.i(TAG, "ADM Registration ID: " + newRegistrationId);

        // The client is built with the account MAP reports at this moment, so the id is registered
        // for whichever account is current.
        final ExternalSNDSClient client = this.createSNDSClient();
        client.registerDevice(newRegistrationId);
    }

    /**
     * Unregisters the supplied registration id from SNDS for the current account.
     */
    @Override
    protected void onUnregistered( final String oldRegistrationId ) {
        MAPLog.i(TAG, "SNDSDeviceMessageHandler:onUnregistered");
        MAPLog.i(TAG, "ADM Registration ID: " + oldRegistrationId);

        final ExternalSNDSClient client = this.createSNDSClient();
        client.unregisterDevice(oldRegistrationId);
    }

    /**
     * Handles link status, permission and registration messages pushed to the device.
     */
    @Override
    protected void onMessage( final Intent intent ) {
        MAPLog.i(TAG, "SNDSDeviceMessageHandler:onMessage");
        final Bundle extras = intent.getExtras();
        MAPLog.i(TAG, "Message Intent Extras: "+ BundleUtils.toString(extras));
        // The value of "type" selects the branch below; a missing or unrecognised type only logs a
        // warning.
        final String messageType = extras.getString("type");

        if ("NewLinkStatus".equals(messageType)) {
            final String socialNetwork = extras.getString("socialNetwork");
            final String socialNetworkApp = extras.getString("socialNetworkApp");
            // Null when the network name is not recognised; hasDefaultApp then returns false, so
            // the message is ignored.
            final SNDSConstants.SocialNetworkType snType = getSocialNetworkType(socialNetwork);

            // Only messages for the default app of the social network are handled
            if (hasDefaultApp(snType, socialNetworkApp)) {
                final ExternalSNDSClient client = this.createSNDSClient();
                // The status is fetched from SNDS rather than read from the message, and the
                // result is stored for the current account.
                final boolean status = client.getConnectionStatus(socialNetwork, socialNetworkApp, socialNetworkApp);
                final String userId  = this.getMAP().getAccount();
                this.getStorage().setSocialNetworkAccountLinkStatus(userId, snType, status);
            }
        } else if ("NewPermissions".equals(messageType)) {
            final String socialNetwork = extras.getString("socialNetwork");
            final String socialNetworkApp = extras.getString("socialNetworkApp");
            final SNDSConstants.SocialNetworkType snType = getSocialNetworkType(socialNetwork);

            if (hasDefaultApp(snType, socialNetworkApp)) {
                final String userId  = this.getMAP().getAccount();
                this.getStorage().updateSocialNetworkAccountPermissions(userId, snType);
            }
        } else if ("Register".equals(messageType)) {
            final String registrationId = extras.getString("registrationId");
            MAPLog.i(TAG, "Received Register for " + registrationId);
            // Server-pushed registration changes reuse the ADM callbacks, so they take the same
            // path as ADM's own registration events.
            this.onRegistered(registrationId);
        } else if ("Unregister".equals(messageType)) {
            final String registrationId = extras.getString("registrationId");
            MAPLog.i(TAG, "Received Unregister for " + registrationId);
            this.onUnregistered(registrationId);
        } else {
            MAPLog.w(TAG, "Unknown message type: '" + messageType + "' does not match 'NewLinkStatus' or 'NewPermissions'");
        }
    }

    /**
     * Logs a registration error reported by ADM.
     */
    @Override
    protected void onRegistrationError( final String error ) {
        MAPLog.i(TAG, "SNDSDeviceMessageHandler:onRegistrationError");
        MAPLog.i(TAG, "ADM Error ID: " + error);
    }

    /**
     * True only when the network has a default app and it equals app exactly, case included; a
     * null network or a null app gives false.
     */
    private boolean hasDefaultApp(final SNDSConstants.SocialNetworkType sn, final String app) {
        final String defaultApp = DEFAULT_APPS.get(sn);
        if ((defaultApp != null) && defaultApp.equals(app)) {
            return true;
        }
        return false;
    }

    /**
     * Names are matched exactly, so "facebook" in lower case is unknown and yields null.
     */
    private SNDSConstants.SocialNetworkType getSocialNetworkType(final String socialNetwork) {
        SNDSConstants.SocialNetworkType snType = null;

        if ("Facebook".equals(socialNetwork)) {
            snType = SNDSConstants.SocialNetworkType.FACEBOOK;
        } else if ("Twitter".equals(socialNetwork)) {
            snType = SNDSConstants.SocialNetworkType.TWITTER;
        } else if ("Weibo".equals(socialNetwork)) {
            snType = SNDSConstants.SocialNetworkType.SINA_WEIBO;
        } else {
            MAPLog.w(TAG, "Received unknown SocialNetwork " + socialNetwork
                    + " returning null.");
        }

        return snType;
    }

    /**
     * Builds a new client on every call; it is protected, so a subclass can supply a different
     * client.
     */
    protected ExternalSNDSClient createSNDSClient() {
        final String maid = this.getMAP().getAccount();
        return new ExternalSNDSClient(this, maid);
    }

    /**
     * Synchronized, so concurrent callers get one shared instance; the handler itself is passed as
     * the context.
     */
    protected synchronized MAPAccountManager getMAP() {
        if (this.mMAP == null) {
            this.mMAP = new MAPAccountManager(this);
        }

        return this.mMAP;
    }

    /**
     * Same lazy, synchronized creation as getMAP, so all branches of onMessage write to one
     * storage instance.
     */
    protected synchronized SNDSLinkStatusStorage getStorage() {
        if (this.mStorage == null) {
            this.mStorage = new SNDSLinkStatusStorage(this);
        }

        return this.mStorage;
    }

    /**
     * Broadcast receiver through which ADM delivers intents to this handler class.
     */
    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            super(SNDSDeviceMessageHandler.class);
        }

    }
}
