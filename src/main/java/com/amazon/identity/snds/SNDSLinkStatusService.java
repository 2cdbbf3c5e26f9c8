/*
 * Records, per directed id and social network type, whether an account is linked, and answers link
 * and permission queries through three binder interfaces. Intents handled in
 * protectedOnHandleIntent do one of three things: invalidate the permission cache, set the link
 * status directly, or turn a response string into a link status. After any status write, the ADM
 * registration is recomputed from whether the directed id is linked to any network. Parse results
 * and parse errors are broadcast under a permission. All state lives in the SNDSLinkStatusStorage
 * built in onCreate, which Android calls before any intent or bind reaches the service; the binder
 * stubs and mContext are also set there.
 */
package com.amazon.identity.snds;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.identity.auth.device.framework.AmazonIntentService;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SSOBroadcastIntentFactory;
import com.amazon.identity.auth.device.utils.SecurityHelpers;
import com.amazon.identity.snds.api.IHasPermissions;
import com.amazon.identity.snds.api.IHasPermissionsForDirectedId;
import com.amazon.identity.snds.api.IIsAccountLinked;
import com.amazon.identity.snds.api.ParcelableAccount;
import com.amazon.identity.snds.api.ReturnValueOrError;
import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.identity.snds.messaging.ADMRegistration;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles interactions with MAP regarding SocialNetworkDataSharing (SNDS) feature.
 */
public class SNDSLinkStatusService extends AmazonIntentService {
    private static final String TAG = SNDSLinkStatusService.class.getName();

    /**
     * Set to this service in onCreate; used as the context for broadcasts, for caller checks and
     * for directed id lookups.
     */
    private Context mContext;
    private SNDSLinkStatusStorage mStorage;
    private ADMRegistration mAdmRegistration;
    /**
     * Binder implementations are created once in onCreate and handed out by onBind according to
     * the bound action.
     */
    private HasPermissionsForDirectedId mHasPermissionsForDirectedId;
    private HasPermissions mHasPermissions;
    private IsAccountLinked mIsAccountLinked;

    public SNDSLinkStatusService() {
        super(SNDSLinkStatusService.class.getSimpleName());
    }

    /**
     * Success result whose bundle has hasPermissions true and no missingPermissions entry; used
     * both when every requested permission is cached and when the request list is empty.
     */
    private ReturnValueOrError createNotMissingPermissionsResponse() {
        final Bundle result = new Bundle();
        result.putBoolean("hasPermissions", true);
        return new ReturnValueOrError(result);
    }

    /**
     * Not an error result: it reports hasPermissions false with the missing permissions passed
     * through unchanged, so their order follows the caller's request list.
     */
    private ReturnValueOrError createMissingPermissionsResponse(final String[] missingPermissions) {
        final Bundle result = new Bundle();
        result.putBoolean("hasPermissions", false);
        result.putStringArray("missingPermissions", missingPermissions);
        return new ReturnValueOrError(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The default storage; other code reaches it only through getSNDSStorage, so a subclass
        // can replace it.
        mStorage = new SNDSLinkStatusStorage(this);
        // used to update the registration & un-registration with ADM
        mAdmRegistration = new ADMRegistration(this);

        mContext = this;
        mHasPermissionsForDirectedId = new HasPermissionsForDirectedId();
        mHasPermissions = new HasPermissions();
        mIsAccountLinked = new IsAccountLinked();
    }

    @Override
    protected void protectedOnHandleIntent(final Intent intent) {
        // The action picks one of the three branches below; any other action is only logged.
        final String action = intent.getAction();

        // Either the account or the directed id is passed and the missing directed id is computed.

        // pull out all the extras
        final Account account = intent.getParcelableExtra("SNDS.account");
        String directedId = intent.getStringExtra("SNDS.account.directedID");

        // A missing SNDS.type extra defaults to -1, and if fromValue yields null the handler logs
        // and returns before touching storage.
        final SNDSConstants.SocialNetworkType snType = SNDSConstants.SocialNetworkType.fromValue(intent.getIntExtra("SNDS.type", -1));

        // check the extras
        if (null == snType) {
            Log.e(TAG, "Cannot set SNDS link status because no type specified");
            return;
        } else if (null == account && TextUtils.isEmpty(directedId)) {
            Log.e(TAG, "Cannot set SNDS link status because no account specified");
            return;
        }

        // if only the account is specified, make sure directedId variable is filled out for backward compat
        if(TextUtils.isEmpty(directedId)) {
            // When only the Account is given, the directed id is looked up by account name. The
            // lookup may give null, and storage then skips the write or reports unlinked.
            directedId = getDirectedIdForBackwardCompatibility(account);
        }

        // Invalidation only marks the cache; the next permission refresh then asks the client with
        // NO_CACHE.
        if ("com.amazon.dcp.snds.action.SNDS.invalidate.cache".equals(action)) {
            getSNDSStorage().invalidatePermissionCaches(directedId, snType);
        } else if ("com.amazon.dcp.snds.action.SNDS.link_status.set".equals(action)) {
            // normal use for setting the link status
            final boolean isLinked = intent.getBooleanExtra("SNDS.is.linked", false);
            // update the link status
            getSNDSStorage().setSocialNetworkAccountLinkStatus(directedId, snType, isLinked);

            // Runs whether or not the stored status changed, because registration depends on links
            // to every network for this directed id, not just this one.
            updateADMRegistration(directedId);
        } else if ("com.amazon.dcp.snds.action.SNDS.parse_response".equals(action)) {
            // parse an SNDS response and set the link status from it
            final String response = intent.getStringExtra("SNDS.response");
            // An empty or missing response goes out as an error broadcast that carries no directed
            // id or type.
            if (TextUtils.isEmpty(response)) {
                sendParseSNDSResponseErrorResult("Invalid Parameter");
            } else if (response.contains("NotConnectedException")) {
                getSNDSStorage().setSocialNetworkAccountLinkStatus(directedId, snType, false);
                updateADMRegistration(directedId);
                sendParseSNDSResponseResult(directedId, snType);
            } else {
                try {
                    // Otherwise the text must be a JSON object with isConnected; for example
                    // {"isConnected":true} marks the account linked. Malformed text or a missing
                    // field raises JSONException, leaving storage and ADM untouched and sending
                    // only an error broadcast.
                    final JSONObject res = new JSONObject(response);
                    final boolean isLinked = res.getBoolean("isConnected");
                    // update the link status
                    getSNDSStorage().setSocialNetworkAccountLinkStatus(directedId, snType, isLinked);

                    updateADMRegistration(directedId);
                    sendParseSNDSResponseResult(directedId, snType);
                } catch (JSONException e) {
                    Log.e(TAG, String.format("JSON failed: %s", e.getMessage()));
                    sendParseSNDSResponseErrorResult("JSONException");
                }
            }
        } else {
            Log.e(TAG, String.format("%s action not recongized", action));
        }
    }

    /**
     * ADMRegistration in SNDS responsible for handling the registration (system level).
     * SNDSLinkStatusService is responsible for updating the link and un-link information in DB (account level).
     * Registers with ADM while the account is linked to any social network, unregisters otherwise.
     */
    private void updateADMRegistration(final String directedId) {
        // Any exception from storage or ADM is logged and swallowed, so the intent handling that
        // called this still completes and sends its result broadcast.
        if (mAdmRegistration != null) {
            try {
                if (getSNDSStorage().isLinkedToAnySocialNetwork(directedId)) {
                    mAdmRegistration.register();
                } else {
                    mAdmRegistration.unregister();
                }
            } catch (final Exception e) {
                MAPLog.w(TAG, "Failed to update ADM registration", e);
            }
        } else {
            MAPLog.w(TAG, "onCreate hasn't been called yet. mAdmRegistration is still null!");
        }
    }

    /**
     * Broadcasts the status as re-read from storage after the write rather than the parsed value,
     * so listeners see what was actually stored.
     */
    private void sendParseSNDSResponseResult(final String directedId, final SNDSConstants.SocialNetworkType snType) {
        // check the latest is-linked status
        boolean isLinked = getSNDSStorage().isSocialNetworkAccountLinked(directedId, snType);

        // send the parse result
        final Intent intent = SSOBroadcastIntentFactory.createIntent("com.amazon.dcp.snds.action.SNDS.parse_response_result");
        // SNDS.account extra is mainly for backward compatibility
        intent.putExtra("SNDS.account", new Account("fake name", "com.amazon.account"));
        intent.putExtra("SNDS.account.directedID", directedId);

        intent.putExtra("SNDS.type", snType.value());
        // snType is non-null here because both callers run after the null check in
        // protectedOnHandleIntent; only receivers holding the link_status.changed permission get
        // the broadcast below.
        intent.putExtra("SNDS.is.linked", isLinked);

        // send the broadcast intent
        mContext.sendBroadcast(intent, "com.amazon.dcp.snds.permission.SNDS.link_status.changed");
    }

    /**
     * The error variant carries only the message extra, so receivers cannot tell which account or
     * network type the failed parse was for.
     */
    private void sendParseSNDSResponseErrorResult(final String msg) {
        // send the parse error result
        final Intent intent = SSOBroadcastIntentFactory.createIntent("com.amazon.dcp.snds.action.SNDS.parse_response_result");

        intent.putExtra("SNDS.parse.response.error", msg);

        // send the broadcast intent
        mContext.sendBroadcast(intent, "com.amazon.dcp.snds.permission.SNDS.link_status.changed");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind action maps to exactly one binder; an unknown action throws
        // IllegalArgumentException instead of returning null.
        if (TextUtils.equals(intent.getAction(), "com.amazon.identity.snds.action.SNDS.has_permissions")) {
            return mHasPermissions.asBinder();
        }
        else if (TextUtils.equals(intent.getAction(), "com.amazon.identity.snds.action.SNDS.has_permissions_directedId")) {
            return mHasPermissionsForDirectedId.asBinder();
        }
        else if (TextUtils.equals(intent.getAction(), "com.amazon.dcp.snds.action.SNDS.link_status.get")) {
            return mIsAccountLinked.asBinder();
        }
        else {
            throw new IllegalArgumentException("Unknown action:" +intent.getAction());
        }
    }

    // help for the backward compatible code until all callers can be updated to use directedIds
    private String getDirectedIdForBackwardCompatibility(final Account account){
        // A null account yields null, which storage treats as an unknown directed id.
        return (account==null) ? null : DataStorageFactoryImpl.getInstance(mContext).getDataStorage().getDirectedId(account.name);
    }

    /**
     * Answers whether a directed id is linked to a network type. SecurityHelpers.checkCaller runs
     * before any lookup, and an unknown type or null directed id gives isLinked false, not an
     * error result.
     */
    public class IsAccountLinked extends IIsAccountLinked.Stub {

        @Override
        public ReturnValueOrError isAccountLinked(final String directedId,
                                                  final int snTypeValue)
                throws RemoteException {

            SecurityHelpers.checkCaller(mContext);

            final SNDSConstants.SocialNetworkType snType = SNDSConstants.SocialNetworkType.fromValue(snTypeValue);
            boolean isLinked = false;

            if (null != snType) {
                isLinked = getSNDSStorage().isSocialNetworkAccountLinked(directedId, snType);
            }

            final Bundle data = new Bundle();
            data.putBoolean("isLinked", isLinked);

            return new ReturnValueOrError(data);
        }
    }

    /**
     * Checks order matters: an invalid type returns error code 1, an empty or null list succeeds,
     * and an unlinked account reports every permission missing. Otherwise the cache is checked,
     * and on any miss the permissions are refreshed and checked once more.
     */
    public class HasPermissionsForDirectedId extends IHasPermissionsForDirectedId.Stub {

        @Override
        public ReturnValueOrError hasPermissions(final String directedId, final int snTypeValue, final List<String> permissions) throws RemoteException {

            SecurityHelpers.checkCaller(mContext);

            final SNDSConstants.SocialNetworkType snType = SNDSConstants.SocialNetworkType.fromValue(snTypeValue);

            if (snType == null) {
                return new ReturnValueOrError(1, "Invalid social network type");
            } else if (permissions == null || permissions.isEmpty()) {
                Log.i(TAG, "Provided permissions list is empty, returning true");
                return createNotMissingPermissionsResponse();
            } else {
                // An unlinked account never reads the cache, so stale cached permissions cannot
                // make it look permitted.
                if(!getSNDSStorage().isSocialNetworkAccountLinked(directedId, snType)) {
                    // if not linked to the requested social network, always return all permissions missing.
                    return createMissingPermissionsResponse(permissions.toArray(new String[permissions.size()]));
                }

                // Example: a request of [email, likes] with cached {likes} gives [email], so a
                // refresh follows; if the refreshed cache holds both, the result is hasPermissions
                // true.
                final List<String> missingPermissions = getSNDSStorage().hasCachedPermissions(directedId, snType, permissions);
                if(missingPermissions.isEmpty()) {
                    return createNotMissingPermissionsResponse();
                }
                else {
                    // Cached permissions may be incomplete, so fetch an up-to-date copy and check again.
                    getSNDSStorage().updateSocialNetworkAccountPermissions(directedId, snType);
                    // The refresh is skipped for non-FACEBOOK types, leaving the same misses. If
                    // the client reports not connected, the refresh unlinks the account and clears
                    // the cache, so every permission comes back missing.
                    final List<String> missingPermissionsAfterUpdate = getSNDSStorage().hasCachedPermissions(directedId, snType, permissions);
                    if (missingPermissionsAfterUpdate.isEmpty()) {
                        return createNotMissingPermissionsResponse();
                    } else {
                        return createMissingPermissionsResponse(missingPermissionsAfterUpdate.toArray(new String[missingPermissionsAfterUpdate.size()]));
                    }
                }
            }
        }
    }

    /**
     * Same flow as HasPermissionsForDirectedId, but the caller passes a ParcelableAccount whose
     * account name is first mapped to a directed id.
     */
    public class HasPermissions extends IHasPermissions.Stub {

        @Override
        public ReturnValueOrError hasPermissions(final ParcelableAccount account, final int snTypeValue, final List<String> permissions) throws RemoteException {

            SecurityHelpers.checkCaller(mContext);

            final SNDSConstants.SocialNetworkType snType = SNDSConstants.SocialNetworkType.fromValue(snTypeValue);

            if (snType == null) {
                return new ReturnValueOrError(1, "Invalid social network type");
            } else if (permissions == null || permissions.isEmpty()) {
                Log.i(TAG, "Provided permissions list is empty, returning true");
                return createNotMissingPermissionsResponse();
            } else {
                // If the name maps to no directed id, directedId is null and the link check
                // returns false, so every requested permission is reported missing.
                String directedId = getDirectedIdForBackwardCompatibility(account.getAccount());
                if(!getSNDSStorage().isSocialNetworkAccountLinked(directedId, snType)) {
                    // if not linked to the requested social network, always return all permissions missing.
                    return createMissingPermissionsResponse(permissions.toArray(new String[permissions.size()]));
                }

                final List<String> missingPermissions = getSNDSStorage().hasCachedPermissions(directedId, snType, permissions);
                if(missingPermissions.isEmpty()) {
                    return createNotMissingPermissionsResponse();
                }
                else {
                    // Cached permissions may be incomplete, so fetch an up-to-date copy and check again.
                    getSNDSStorage().updateSocialNetworkAccountPermissions(directedId, snType);
                    final List<String> missingPermissionsAfterUpdate = getSNDSStorage().hasCachedPermissions(directedId, snType, permissions);
                    if (missingPermissionsAfterUpdate.isEmpty()) {
                        return createNotMissingPermissionsResponse();
                    } else {
                        return createMissingPermissionsResponse(missingPermissionsAfterUpdate.toArray(new String[missingPermissionsAfterUpdate.size()]));
                    }
                }
            }
        }
    }

    /**
     * Convenience method for storage that subclasses might need in order to override
     */
    protected SNDSLinkStatusStorage getSNDSStorage() {
        // Every storage access in this class goes through here, including the binder stubs.
        return mStorage;
    }
}
