/*
 * Wraps android.accounts.Account so it can be written into and read from a Parcel, and converts
 * whole arrays between the two types. The parcel form is exactly the Account's own parcel form,
 * which CREATOR reads back through Account's Parcel constructor.
 */
package com.amazon.identity.snds.api;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An Android Account that crosses binder calls.
 */
public class ParcelableAccount implements Parcelable {

    public static final Parcelable.Creator<ParcelableAccount> CREATOR = new Parcelable.Creator<ParcelableAccount>() {
        @Override
        public ParcelableAccount createFromParcel(final Parcel source) {
            // Reading through new Account(Parcel) mirrors writeToParcel, so both sides must keep
            // using Account's own format.
            return new ParcelableAccount(new Account(source));
        }

        @Override
        public ParcelableAccount[] newArray(final int size) {
            return new ParcelableAccount[size];
        }
    };

    private final Account mAccount;

    public ParcelableAccount(final Account account) {
        mAccount = account;
    }

    public Account getAccount() {
        return mAccount;
    }

    public static Account[] toAccounts(final ParcelableAccount[] parcelableAccounts) {
        // A null array maps to null in both directions; elements are converted one at a time, so a
        // null element here throws NullPointerException.
        if (parcelableAccounts == null) {
            return null;
        }
        final Account[] accounts = new Account[parcelableAccounts.length];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = parcelableAccounts[i].getAccount();
        }
        return accounts;
    }

    public static ParcelableAccount[] fromAccounts(final Account[] accounts) {
        if (accounts == null) {
            return null;
        }
        final ParcelableAccount[] parcelableAccounts = new ParcelableAccount[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            parcelableAccounts[i] = new ParcelableAccount(accounts[i]);
        }
        return parcelableAccounts;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        mAccount.writeToParcel(dest, flags);
    }
}
