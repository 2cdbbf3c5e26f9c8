/*
 * Keeps SNDS state as per-directed-id user data: a link flag under the network type's key, where
 * any value means linked and null means unlinked, and a permission cache under that key plus
 * ".permissions". The cache holds a Base64 serialized Set, the "*invalidated*" marker, or nothing.
 * Changing the link flag triggers a permission refresh and a link-status broadcast. The refresh
 * asks ExternalSNDSClient for Facebook permissions, bypassing the client cache after invalidation,
 * stores the result and broadcasts a permissions-changed intent. A not-connected reply flips the
 * link to false, which in turn clears the cache.
 */
package com.amazon.identity.snds;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.amazon.identity.auth.device.storage.DataStorage;
import com.amazon.identity.auth.device.storage.DataStorageFactoryImpl;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.SSOBroadcastIntentFactory;
import com.amazon.identity.snds.api.SNDSConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Storage used by MAP SNDS feature to store SNDS link states with user DB.
 */
public class SNDSLinkStatusStorage {

    private static final String TAG = SNDSLinkStatusStorage.class.getName();

    private final Context mContext;
    /**
     * Fetched once in the constructor and shared by every read and write in this class.
     */
    private final DataStorage mDataStorage;

    public SNDSLinkStatusStorage(final Context context) {
        mContext = context;
        mDataStorage = DataStorageFactoryImpl.getInstance(mContext).getDataStorage();
    }

    /**
     * Check if given account is linked to given SocialNetworkType.
     * NPE safe.
     */
    public boolean isSocialNetworkAccountLinked(final String directedId, final SNDSConstants.SocialNetworkType snType) {
        // Any non-null stored value counts as linked; this class only ever writes "true" to link
        // and null to unlink.
        return (directedId != null) && (snType != null) && mDataStorage.getUserData(directedId, snType.getKeyFromType()) != null;
    }

    /**
     * Check if given account is linked to any supported social network type.
     */
    public boolean isLinkedToAnySocialNetwork(final String directedId) {
        // ORs over every SocialNetworkType without short-circuiting, so every type is queried; a
        // null directed id gives false for all of them.
        boolean isLinkedToAnySocialNetwork = false;
        for (final SNDSConstants.SocialNetworkType snType : SNDSConstants.SocialNetworkType.values()) {
            isLinkedToAnySocialNetwork |= isSocialNetworkAccountLinked(directedId, snType);
        }

        return isLinkedToAnySocialNetwork;
    }

    /**
     * Set the link status of an account to a type of social network.
     */
    public void setSocialNetworkAccountLinkStatus(final String directedId, final SNDSConstants.SocialNetworkType snType, final boolean isLinked) {
        // verify data is valid
        if (directedId == null) {
            MAPLog.w(TAG, "Unknown account when setting social network account permissions.");
            return;
        }
        if (snType == null) {
            MAPLog.w(TAG, "Unknown social network type setting social network account permissions.");
            return;
        }

        // Writes and broadcasts only when the status actually changes, so setting the same status
        // twice sends nothing.
        boolean isLinkedOld = isSocialNetworkAccountLinked(directedId, snType);
        if (isLinkedOld != isLinked) {
            // state bit changed
            if (isLinked) {
                mDataStorage.setUserData(directedId, snType.getKeyFromType(), "true");
                Log.i(TAG, String.format("Set SNDS %s account as linked", snType.getName()));
            } else {
                mDataStorage.setUserData(directedId, snType.getKeyFromType(), null);
                Log.i(TAG, String.format("Set SNDS %s account as unlinked", snType.getName()));
            }
            // Runs after the flag is written, so on link it fetches permissions and on unlink it
            // clears them; it sends its own permissions-changed broadcast before the link-status
            // one below.
            updateSocialNetworkAccountPermissions(directedId, snType);

            // send the linked status changed
            final Intent intent = SSOBroadcastIntentFactory.createIntent("com.amazon.dcp.snds.action.SNDS.link_status.changed");
            // SNDS.account extra is mainly for backward compatibility
            final Account account = getAccountForBackwardCompatibility(directedId);
            // The Account extra is added only when the directed id has a display name.
            if (null != account) {
                intent.putExtra("SNDS.account", account);
            }
            intent.putExtra("SNDS.account.directedID", directedId);

            intent.putExtra("SNDS.type", snType.value());
            intent.putExtra("SNDS.is.linked", isLinked);
            // send the broadcast intent
            mContext.sendBroadcast(intent, "com.amazon.dcp.snds.permission.SNDS.link_status.changed");
        }
    }

    /**
     * Invalidate any cache permissions for a social network type.
     */
    public void invalidatePermissionCaches(final String directedId, final SNDSConstants.SocialNetworkType snType) {
        // mark the cached permissions as invalidated
        mDataStorage.setUserData(directedId, getSocialNetworkTypePermissionsKey(snType), "*invalidated*");
    }

    /**
     * Given a list of permissions, return any not found for this account/type.
     * Permission list may be incomplete.
     * Empty list returned if all in cache.
     */
    public List<String> hasCachedPermissions(final String directedId, final SNDSConstants.SocialNetworkType snType, final List<String> permissions) {
        // Returns a copy of the request with every cached entry removed, keeping request order and
        // duplicates; an absent or invalidated cache counts as empty. Example: a request of
        // [email, email, likes] with cached {likes} gives [email, email].
        Set<String> cachedPermissions;
        final String permissionsCache = mDataStorage.getUserData(directedId, getSocialNetworkTypePermissionsKey(snType));
        if (permissionsCache == null || "*invalidated*".equals(permissionsCache)) {
            cachedPermissions = Collections.emptySet();
        } else {
            cachedPermissions = decodePermissions(permissionsCache);
        }

        // Copying keeps the caller's list unchanged by removeAll.
        final List<String> missingPermissionsList = new ArrayList<String>(permissions);
        missingPermissionsList.removeAll(cachedPermissions);

        return missingPermissionsList;
    }

    /**
     * Update user account with permissions it has for its linked social network type.
     * Updated list can be fetched using {@link SNDSLinkStatusStorage#hasCachedPermissions(String, SNDSConstants.SocialNetworkType, List)}
     */
    public void updateSocialNetworkAccountPermissions(final String directedId, final SNDSConstants.SocialNetworkType snType) {
        // A null directed id returns before any write or broadcast.
        if (directedId == null) {
            MAPLog.w(TAG, "Unknown account when updating social network account permissions.");
            return;
        }

        // Only FACEBOOK is refreshed; any other type, null included, returns before any write or
        // broadcast, so its cache stays as it was.
        if(snType != SNDSConstants.SocialNetworkType.FACEBOOK) {
            // skip null as well
            MAPLog.w(TAG, "Unknown social network type updating social network account permissions: " + snType);
            return;
        }

        // if account not linked, then all permissions are invalid. if linked, refresh the cached permissions.
        final boolean isLinked = isSocialNetworkAccountLinked(directedId, snType);
        final String permissionsDBKey = getSocialNetworkTypePermissionsKey(snType);
        // Checked after the link flag was written, so a just-unlinked account lands in this branch
        // and loses its cache.
        if (!isLinked) {
            // clear any stored permissions since there's no link now
            mDataStorage.setUserData(directedId, permissionsDBKey, null);
        } else {
            // make the request for the social network permissions

            // use the cache unless the cached permissions have been invalidated
            ExternalSNDSClient.CacheControl cacheControl = ExternalSNDSClient.CacheControl.CACHE;
            // The marker is read before the fetch; a successful fetch overwrites it, while a
            // failed one leaves it in place for the next attempt.
            final String currentCachedValue = mDataStorage.getUserData(directedId, permissionsDBKey);
            if ("*invalidated*".equals(currentCachedValue)) {
                cacheControl = ExternalSNDSClient.CacheControl.NO_CACHE;
            }

            try {
                // delegate to the external module to make the SNDS calls
                final Set<String> permissionsSet = createSNDSClient(directedId).getFacebookPermissions(cacheControl);

                // A null result from the client clears the cache, so later checks report every
                // permission missing.
                if(permissionsSet == null) {
                    mDataStorage.setUserData(directedId, permissionsDBKey, null);
                } else {
                    // stash the user permissions for quick back-end lookups
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Java serialization of the set, Base64 encoded, is the exact form that
                    // decodePermissions reads back.
                    final ObjectOutputStream oos = new ObjectOutputStream(bos);
                    oos.writeObject(permissionsSet);
                    // Closing flushes the object stream's buffer into bos; otherwise toByteArray
                    // could miss buffered bytes.
                    oos.close(); // flush the output
                    final String permissionsSerializedBase64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

                    // set user permissions in DB to non-empty value
                    mDataStorage.setUserData(directedId, permissionsDBKey, permissionsSerializedBase64);
                }
            } catch (ExternalSNDSClient.NotConnectedException e) {
                // Unlinking writes null to the flag and calls this method again. That inner call
                // takes the unlinked branch and clears the cache, so permissions-changed is
                // broadcast twice on this path.
                setSocialNetworkAccountLinkStatus(directedId, snType, false);
            } catch (final IOException e) {
                // On an IOException or JSONException the cache is left as it was, and the
                // broadcast below still goes out.
                Log.e(TAG, "IOException while serializing and encoding permissions map to be cached", e);
            } catch (final JSONException e) {
                Log.e(TAG, "JSONException when fetching social network account permissions.", e);
            }
        }

        // Sent on every path that passes the two guards above, including after fetch failures.
        final Intent intent = SSOBroadcastIntentFactory.createIntent("com.amazon.dcp.snds.action.SNDS.permissions.changed");
        // SNDS.account extra is mainly for backward compatibility
        final Account account = getAccountForBackwardCompatibility(directedId);
        if (null != account) {
            intent.putExtra("SNDS.account", account);
        }
        intent.putExtra("SNDS.account.directedID", directedId);

        intent.putExtra("SNDS.type", snType.value());
        // send the broadcast intent
        mContext.sendBroadcast(intent, "com.amazon.dcp.snds.permissions.SNDS.permissions.changed");
    }

    /**
     * Decode a String containing the Base64 encoded form of a Serialized Java Object and return it if it is a Set.
     * The set is expected to contain Strings, but this method does not explicitly check for that condition.
     *
     * @param serializedPermissionsBase64 The serialized representation in String format, encoded with Base64
     * @return A Set object or an empty Set if anything goes wrong or the object is not a Set
     */
    public static Set<String> decodePermissions(final String serializedPermissionsBase64) {
        // Any unreadable stream or non-Set object yields an empty set, which makes
        // hasCachedPermissions report every requested permission missing.
        final byte[] serializedPermissionsBytes = Base64.decode(serializedPermissionsBase64, Base64.DEFAULT);
        try {
            final ByteArrayInputStream bis = new ByteArrayInputStream(serializedPermissionsBytes);
            final ObjectInputStream ois = new ObjectInputStream(bis);
            final Object permissions = ois.readObject();

            if(permissions instanceof Set<?>) {
                // Note this allows empty sets and sets of Objects that are not Strings.
                @SuppressWarnings("unchecked")
                final Set<String> permissionsSet = (Set<String>)permissions;
                return permissionsSet;
            }

        } catch (StreamCorruptedException e) {
            Log.e(TAG, "StreamCorruptedException while retrieving cached permissions", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException while retrieving cached permissions", e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException while retrieving cached permissions", e);
        }
        return Collections.emptySet();
    }

    /**
     * Get the key name for a social network type property for SNDS permissions.
     */
    public static String getSocialNetworkTypePermissionsKey(final SNDSConstants.SocialNetworkType snType) {
        // The permissions key is the link flag key with ".permissions" appended, so both entries
        // for one type sit under related keys of the same directed id.
        return snType.getKeyFromType() + ".permissions";
    }

    /**
     * Convenience method to allow subclass injection into the external SNDS client
     */
    protected ExternalSNDSClient createSNDSClient(final String directedId) {
        // A new client is built for each refresh and bound to that one directed id.
        return new ExternalSNDSClient(mContext, directedId);
    }

    // helper in case the account is needed; returns null when no account can be built
    private Account getAccountForBackwardCompatibility(String directedId) {
        // Builds an Account of type com.amazon.account from the directed id's display name; a null
        // directed id or a missing name gives null, and callers then omit the extra.
        final String accountName = (directedId==null) ? null : mDataStorage.getDisplayName(directedId);
        if (accountName==null) { return null; }
        else { return new Account(accountName, "com.amazon.account"); }
    }
}
