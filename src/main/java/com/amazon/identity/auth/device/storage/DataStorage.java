/*
 * Declares the storage that the rest of the program reads accounts, user data and tokens through.
 * DataStorageFactoryImpl supplies the one instance, a CentralLocalDataStorage, and callers such as
 * OAuthTokenManager and BackwardsCompatiabilityHelper address every value by directed id and key.
 */
package com.amazon.identity.auth.device.storage;

import java.util.Set;

/**
 * The program's accounts, their user data and their tokens, each keyed by the account's directed
 * id. Device-level values live under the pseudo directed id
 * AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT, which is never an account.
 */
public abstract class DataStorage {

    public abstract void initialize();

    public abstract void setup();

    /** Directed ids of the accounts. */
    public abstract Set<String> getAccounts();

    /** Display names of the accounts. */
    public abstract Set<String> getAccountNames();

    public abstract String getDisplayName(String directedId);

    /**
     * Callers treat a null result as a display name that belongs to no account, and
     * BackwardsCompatiabilityHelper passes that null on.
     */
    public abstract String getDirectedId(String displayName);

    public abstract void addAccount(String directedId, String displayName);

    /** Removes the account together with all its user data and tokens. */
    public abstract void removeAccount(String directedId);

    public abstract String getUserData(String directedId, String key);

    /** A null value deletes the entry. */
    public abstract void setUserData(String directedId, String key, String value);

    /**
     * A null result means no token is stored under the key, and OAuthTokenManager then refreshes
     * or fails.
     */
    public abstract String getToken(String directedId, String key);

    /** A null value deletes the entry. */
    public abstract void setToken(String directedId, String key, String value);

    public abstract void expireToken(String directedId, String key);
}
