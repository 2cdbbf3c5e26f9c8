/*
 * Every public method either counts one event through increment, which writes a single log line,
 * or builds a PlatformMetricsTimer named after the operation with the package name or property
 * appended. Counter names are the operation plus, for failures, the reason's enum name after a
 * colon. The package name, property or error code goes in as the detail. AccountManagerFailure
 * turns AccountManager error codes into names for those failure counters.
 */
package com.amazon.identity.auth.device.metrics;

import android.accounts.AccountManager;

import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.platform.metric.PlatformMetricsTimer;

/**
 * The program's named metrics. The device's metrics service is not available to this program, so
 * every metric goes to the log.
 */
public final class SSOMetrics {
    private static final String TAG = SSOMetrics.class.getName();
    /**
     * Component name put on every metric line and timer.
     */
    private static final String COMPONENT = "SSO";

    public enum CredentialActionFailureReason {
        RequestTimeOut,
        DidnotReturnAuthToken
    }

    /**
     * The error codes that AccountManager answers with.
     */
    public enum AccountManagerFailure {
        RemoteException(AccountManager.ERROR_CODE_REMOTE_EXCEPTION),
        NetworkError(AccountManager.ERROR_CODE_NETWORK_ERROR),
        Canceled(AccountManager.ERROR_CODE_CANCELED),
        InvalidResponse(AccountManager.ERROR_CODE_INVALID_RESPONSE),
        UnsupportedOperation(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION),
        BadArguments(AccountManager.ERROR_CODE_BAD_ARGUMENTS),
        BadRequest(AccountManager.ERROR_CODE_BAD_REQUEST),
        BadAuthentication(AccountManager.ERROR_CODE_BAD_AUTHENTICATION),
        /**
         * The fallback, whose own code the lookup never compares.
         */
        Unknown(0);

        private final int mErrorCode;

        AccountManagerFailure(final int errorCode) {
            mErrorCode = errorCode;
        }

        /**
         * A code that AccountManager does not define gives Unknown.
         */
        public static AccountManagerFailure getFromAccountManagerErrorCode(final int errorCode) {
            for (final AccountManagerFailure failure : values()) {
                // Skipping Unknown keeps it a fallback only. For example, ERROR_CODE_BAD_REQUEST
                // returns BadRequest, and a code that no constant carries falls through the loop
                // to Unknown.
                if (failure != Unknown && failure.mErrorCode == errorCode) {
                    return failure;
                }
            }
            return Unknown;
        }
    }

    public enum AccountProperties {
        General,
        DeviceName,
        DeviceEmail
    }

    public enum SetAccountPropertiesFailureReason {
        InvalidRequest,
        NoAmazonAccount
    }

    private SSOMetrics() {
    }

    public static void getAuthTokenSuccess(final String packageName) {
        increment("GetAuthTokenSuccess", packageName);
    }

    public static void getAuthTokenFailure(final String packageName, final CredentialActionFailureReason reason) {
        // String concatenation uses the enum's name, so RequestTimeOut gives the counter
        // GetAuthTokenFailure:RequestTimeOut. Both overloads share the prefix, so either kind of
        // reason lands in one family of counters.
        increment("GetAuthTokenFailure:" + reason, packageName);
    }

    public static void getAuthTokenFailure(final String packageName, final AccountManagerFailure reason) {
        increment("GetAuthTokenFailure:" + reason, packageName);
    }

    public static PlatformMetricsTimer getAuthTokenTimer(final String packageName) {
        // The package name is part of the timer name, so each caller package gets its own timer.
        return new PlatformMetricsTimer(COMPONENT, "GetAuthTokenTime:" + packageName);
    }

    public static PlatformMetricsTimer getAuthTokenSuccessTimer(final String packageName) {
        return new PlatformMetricsTimer(COMPONENT, "GetAuthTokenSuccessTime:" + packageName);
    }

    public static void updateCredentialsSuccess(final String packageName) {
        increment("UpdateCredentialsSuccess", packageName);
    }

    public static void updateCredentialsFailure(final String packageName, final CredentialActionFailureReason reason) {
        increment("UpdateCredentialsFailure:" + reason, packageName);
    }

    public static void updateCredentialsFailure(final String packageName, final AccountManagerFailure reason) {
        increment("UpdateCredentialsFailure:" + reason, packageName);
    }

    public static PlatformMetricsTimer updateCredentialsTimer(final String packageName) {
        return new PlatformMetricsTimer(COMPONENT, "UpdateCredentialsTime:" + packageName);
    }

    public static PlatformMetricsTimer updateCredentialsSuccessTimer(final String packageName) {
        return new PlatformMetricsTimer(COMPONENT, "UpdateCredentialsSuccessTime:" + packageName);
    }

    public static void setAccountPropertiesSuccess(final AccountProperties property) {
        // The property is the detail. The failure counter below also puts the reason in the name,
        // for example SetAccountPropertiesFailure:NoAmazonAccount with the detail DeviceName.
        increment("SetAccountPropertiesSuccess", property.name());
    }

    public static void setAccountPropertiesFailure(final AccountProperties property,
            final SetAccountPropertiesFailureReason reason) {
        increment("SetAccountPropertiesFailure:" + reason, property.name());
    }

    public static PlatformMetricsTimer setAccountPropertiesTimer(final AccountProperties property) {
        // For this enum, toString and name() agree, so the timer name matches the counters'
        // detail.
        return new PlatformMetricsTimer(COMPONENT, "SetAccountPropertiesTime:" + property);
    }

    public static void renameDeviceFailure(final int errorCode) {
        // The numeric error code becomes the detail as a decimal string.
        increment("RenameDeviceFailure", String.valueOf(errorCode));
    }

    public static void stateChanged(final String state, final String value) {
        // State changes and sizes bypass increment because they record a value, not a count.
        MAPLog.i(TAG, "Metric %s: state %s = %s", COMPONENT, state, value);
    }

    public static void recordExchangeTokenRequestSize(final int bytes, final String packageName) {
        MAPLog.i(TAG, "Metric %s: ExchangeTokenRequestSize:%s = %d bytes", COMPONENT, packageName, bytes);
    }

    public static void recordExchangeTokenResponseSize(final int bytes, final String packageName) {
        MAPLog.i(TAG, "Metric %s: ExchangeTokenResponseSize:%s = %d bytes", COMPONENT, packageName, bytes);
    }

    public static void couldnotFindSubAuth() {
        // With no detail, increment writes the counter without a colon suffix.
        increment("CouldNotFindSubAuthenticator", null);
    }

    public static void signatureCheckFailure() {
        increment("SubAuthenticatorSignatureCheckFailure", null);
    }

    /**
     * A null detail is left off; otherwise the counter and detail are joined with a colon. For
     * example, counter GetAuthTokenSuccess and detail pkg give GetAuthTokenSuccess:pkg +1 under
     * component SSO.
     */
    private static void increment(final String counter, final String detail) {
        if (detail == null) {
            MAPLog.i(TAG, "Metric %s: %s +1", COMPONENT, counter);
        } else {
            MAPLog.i(TAG, "Metric %s: %s:%s +1", COMPONENT, counter, detail);
        }
    }
}
