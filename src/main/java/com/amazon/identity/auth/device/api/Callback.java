/*
 * Receives a request's outcome, either through onSuccess with the result or through onError with
 * an error Bundle.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/**
 * The answer to an asynchronous request. An error Bundle holds int "errorCode" and String
 * "errorMessage".
 */
public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle errorBundle);
}
