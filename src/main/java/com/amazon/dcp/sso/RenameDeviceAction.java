/*
 * Renames the device for one account by sending a rename request through an asynchronous
 * web-service caller and turning the outcome into a Listener callback. process checks the directed
 * ID and the new name locally, then builds a callback that maps network, authentication, parse and
 * server-reported errors to DeviceRenameError values. It stores the directed ID and hands the
 * request, parser and callback to invokeWebRequest. On success the returned name is saved as
 * account user data before the listener is told.
 */
package com.amazon.dcp.sso;

import android.content.Context;

import com.amazon.identity.auth.accounts.AmazonAccountManager;
import com.amazon.identity.auth.device.framework.AsyncAmazonWebserviceCaller;
import com.amazon.identity.auth.device.framework.ServiceWrappingContext;
import com.amazon.identity.auth.device.utils.AccountConstants.DeviceRenameError;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.kcpsdk.auth.DefaultAmazonWebserviceCallListener;
import com.amazon.identity.kcpsdk.auth.IAmazonWebserviceCallListener;
import com.amazon.identity.kcpsdk.auth.RenameDeviceError;
import com.amazon.identity.kcpsdk.auth.RenameDeviceRequest;
import com.amazon.identity.kcpsdk.auth.RenameDeviceResponse;
import com.amazon.identity.kcpsdk.auth.RenameDeviceResponseParser;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

public class RenameDeviceAction
{
    /**
     * Listener which should be implemented
     */
    public static interface Listener
    {
        /**
         * Receives the name returned by the service, which has already been written to the
         * account's user data by then.
         */
        void success(String deviceName);

        /**
         * Receives the local validation failures as well as each error that process maps from the
         * web call's outcome.
         */
        void failure(DeviceRenameError error);
    }

    private static final String TAG = RenameDeviceAction.class.getName();
    private final AmazonAccountManager mAmazonAccountManager;
    private Context mContext;
    /**
     * Account the web call runs under. process writes it just before invokeWebRequest reads it, so
     * it always holds the ID of the latest call.
     */
    private String mDirectedId;

    /**
     * Create a rename device action.
     *
     * @param context Context in which we are running
     */
    public RenameDeviceAction(final Context context)
    {
        // The context is the only argument, so a null fails here rather than later at
        // getSystemService.
        if(null == context)
        {
            throw new IllegalArgumentException("One or more arguments are null");
        }

        // Later service lookups and the web call go through this wrapped context rather than the
        // caller's context.
        mContext = ServiceWrappingContext.create(context);
        mAmazonAccountManager =
                (AmazonAccountManager)mContext.getSystemService("dcp_amazon_account_man");
    }

    /**
     * Call to rename the device for an account.
     *
     * @param directedId
     *            The directed ID for the user's account
     * @param deviceName
     *            The new device name to set
     * @param listener
     *            The listener to notify on completion
     */
    public void process(final String directedId, String deviceName, final Listener listener)
    {
        MAPLog.i(TAG, "Start to process rename device request");

        // A missing account is reported through the listener rather than thrown, and no request is
        // built. The listener is dereferenced here, so it must be non-null.
        if(null == directedId)
        {
            MAPLog.e(TAG, "No amazon Account.");
            listener.failure(DeviceRenameError.NO_AMAZON_ACCOUNT);
            return;
        }

        final RenameDeviceRequest request = new RenameDeviceRequest();
        // A name the request rejects ends the call with INVALID_INPUT before any network traffic.
        if(!request.setDeviceName(deviceName))
        {
            MAPLog.e(TAG, "The device name is invalid.");
            listener.failure(DeviceRenameError.INVALID_INPUT);
            return;
        }

        final IAmazonWebserviceCallListener webserviceCallListener =
                new DefaultAmazonWebserviceCallListener()
                {
                    @Override
                    public void onNetworkFailure()
                    {
                        MAPLog.e(TAG, "Network failure performing rename device request");
                        listener.failure(DeviceRenameError.NETWORK_FAILURE);
                    }

                    @Override
                    public void onAuthenticationFailed()
                    {
                        MAPLog.e(TAG, "Authentication failure performing rename device request");
                        listener.failure(DeviceRenameError.AUTHENTICATION_FAILED);
                    }

                    @Override
                    public void onParseError(ParseError error)
                    {
                        MAPLog.e(TAG, "Parsing failure performing rename device request");
                        listener.failure(DeviceRenameError.PARSE_ERROR);
                    }

                    @Override
                    public void onResponseComplete(Object response)
                    {
                        MAPLog.i(TAG, "Complete the rename device request");
                        // The cast relies on RenameDeviceResponseParser producing a
                        // RenameDeviceResponse. A null result is reported as UNRECOGNIZED.
                        RenameDeviceResponse renameDeviceResponse =
                                (RenameDeviceResponse)response;
                        if(renameDeviceResponse == null)
                        {
                            MAPLog.e(TAG, "Rename device Error: Unrecognized response");
                            listener.failure(DeviceRenameError.UNRECOGNIZED);
                        }
                        else
                        {
                            if(renameDeviceResponse.getError() != null)
                            {
                                RenameDeviceError error = renameDeviceResponse.getError();
                                // Only two server error types get their own codes. Any other type
                                // becomes UNRECOGNIZED.
                                switch(error.getType())
                                {
                                case RenameDeviceErrorTypeAlreadyUsed:
                                    MAPLog.e(TAG, "Error: The name is already used.");
                                    listener.failure(DeviceRenameError.NAME_ALREADY_USED);
                                    break;
                                case RenameDeviceErrorTypeInvalidInput:
                                    MAPLog.e(TAG, "Error: The name is invalid.");
                                    listener.failure(DeviceRenameError.INVALID_INPUT);
                                    break;
                                default:
                                    MAPLog.e(TAG, "Error: Unrecognized response");
                                    listener.failure(DeviceRenameError.UNRECOGNIZED);
                                    break;
                                }
                            }
                            else
                            {
                                MAPLog.i(TAG, "Successfully completed the rename device request");
                                // The name stored is the one the service returned, not the one the
                                // caller passed in, and it is written before success fires.
                                mAmazonAccountManager.setUserData(directedId,
                                        "com.amazon.dcp.sso.property.devicename",
                                        renameDeviceResponse.getDeviceName());
                                listener.success(renameDeviceResponse.getDeviceName());
                            }
                        }
                    }
                };

        // This must come before invokeWebRequest, which takes the account from this field rather
        // than from a parameter.
        mDirectedId = directedId;
        invokeWebRequest(request.getWebRequest(), new RenameDeviceResponseParser(),
                webserviceCallListener, mContext);
    }

    /**
     * Protected so a subclass can replace the network call. The callback must still receive the
     * outcome for the listener to hear anything.
     */
    protected void invokeWebRequest(final WebRequest webRequest,
            final WebResponseParser responseParser,
            final IAmazonWebserviceCallListener listener,
            final Context context)
    {
        // Builds a caller bound to the context and the account stored in mDirectedId, then creates
        // the call and starts it. Results arrive only through the listener.
        new AsyncAmazonWebserviceCaller(context, mDirectedId, null).createCall(webRequest, responseParser, listener)
                .call();
    }
}
