/*
 * Carries a binder call's result as one Bundle that is written to and read from a Parcel; the
 * error constructor builds that Bundle with AccountsCallbackHelpers, so success and failure share
 * one type on the wire.
 */
package com.amazon.identity.snds.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.identity.auth.accounts.AccountsCallbackHelpers;

/**
 * The answer of a binder call: a response Bundle, or an error whose code and message travel in the
 * response Bundle under "errorCode" and "errorMessage".
 */
public class ReturnValueOrError implements Parcelable {

    public static final Parcelable.Creator<ReturnValueOrError> CREATOR = new Parcelable.Creator<ReturnValueOrError>() {
        @Override
        public ReturnValueOrError createFromParcel(final Parcel source) {
            // The class's own class loader is passed so that Parcelable values inside the Bundle
            // can be rebuilt on the reading side.
            return new ReturnValueOrError(source.readBundle(ReturnValueOrError.class.getClassLoader()));
        }

        @Override
        public ReturnValueOrError[] newArray(final int size) {
            return new ReturnValueOrError[size];
        }
    };

    private final Bundle mResponse;

    public ReturnValueOrError(final Bundle response) {
        mResponse = response;
    }

    public ReturnValueOrError(final int errorCode, final String errorMessage) {
        this(AccountsCallbackHelpers.getAccountManagerErrorBundle(errorCode, errorMessage));
    }

    public Bundle getResponse() {
        return mResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the Bundle is written, which matches what CREATOR reads back.
        dest.writeBundle(mResponse);
    }
}
