/*
 * Bridges RenameDeviceAction's listener to the caller's Callback. A success event becomes a result
 * bundle holding the reported name. A failure event is turned by toErrorCode into an
 * AccountManager error bundle. Each listener event is forwarded once to the callback, on whichever
 * thread the listener runs.
 */
package com.amazon.identity.auth.accounts;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.amazon.dcp.sso.RenameDeviceAction;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.framework.Tracer;
import com.amazon.identity.auth.device.utils.AccountConstants.DeviceRenameError;

/**
 * Renames the device through the server and answers the callback: on success with the new name
 * under the device name key, else with an AccountManager error code and the DeviceRenameError's
 * name as the message.
 */
public class RenameDevice {
    private final Context mContext;

    public RenameDevice(final Context context) {
        mContext = context;
    }

    public void renameDevice(final String directedId, final String deviceName, final Callback callback,
            final Tracer tracer) {
        new RenameDeviceAction(mContext).process(directedId, deviceName, new RenameDeviceAction.Listener() {
            @Override
            public void success(final String newDeviceName) {
                final Bundle result = new Bundle();
                result.putString("com.amazon.dcp.sso.property.devicename", newDeviceName);
                callback.onSuccess(result);
            }

            @Override
            public void failure(final DeviceRenameError error) {
                // The message is the enum constant's name, so NAME_ALREADY_USED arrives as
                // ERROR_CODE_BAD_ARGUMENTS with the message "NAME_ALREADY_USED".
                callback.onError(AccountsCallbackHelpers.getAccountManagerErrorBundle(toErrorCode(error), error.name()));
            }
        });
    }

    /**
     * Invalid input and a name already taken both become BAD_ARGUMENTS. Any constant not listed
     * falls to the default, INVALID_RESPONSE.
     */
    private static int toErrorCode(final DeviceRenameError error) {
        switch (error) {
        case NETWORK_FAILURE:
            return AccountManager.ERROR_CODE_NETWORK_ERROR;
        case AUTHENTICATION_FAILED:
            return AccountManager.ERROR_CODE_BAD_AUTHENTICATION;
        case NO_AMAZON_ACCOUNT:
            return AccountManager.ERROR_CODE_BAD_REQUEST;
        case INVALID_INPUT:
        case NAME_ALREADY_USED:
            return AccountManager.ERROR_CODE_BAD_ARGUMENTS;
        default:
            return AccountManager.ERROR_CODE_INVALID_RESPONSE;
        }
    }
}
