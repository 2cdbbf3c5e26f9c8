/*
 * Adds no behaviour of its own: passing the anonymous account to AccountTokenEncryptor fixes which
 * account every inherited operation works with.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.utils.AccountConstants;

/**
 * Encrypts the tokens that only this program may read (the device ADP token and private key) with
 * the device key, kept under the anonymous account's pseudo directed id.
 */
public class DCPOnlyTokenEncryptor extends AccountTokenEncryptor {

    public DCPOnlyTokenEncryptor(final Context context) {
        super(context, AccountConstants.AmazonAccountInformation.ANONYMOUS_ACCOUNT);
    }
}
