package com.amazon.identity.snds.activities.requestpermissions;

import com.amazon.identity.snds.AsyncBoundCall;

/**
 * Bridges an asynchronous Boolean result to the activity's step machine. True runs the success
 * step and false runs the failure step.
 */
public class ChooseNextStepCallback implements AsyncBoundCall.Callback<Boolean> {
    private final RequestPermissionsActivity mActivity;
    private final RequestPermissionsStep mSuccess;
    private final RequestPermissionsStep mFailure;

    /**
     * @param activity Invokes {@link RequestPermissionsActivity#exec(RequestPermissionsStep)} on this argument with the value of success and failure, based on the value of the conditional expression.
     * @param success The parameter to {@link RequestPermissionsActivity#exec(RequestPermissionsStep)} if the conditional expression evaluates to true.
     * @param failure The parameter to {@link RequestPermissionsActivity#exec(RequestPermissionsStep)} if the conditional expression evaluates to false.
     */
    public ChooseNextStepCallback(RequestPermissionsActivity activity, RequestPermissionsStep success, RequestPermissionsStep failure) {
        mActivity = activity;
        mSuccess = success;
        mFailure = failure;
    }

    @Override
    public void call(Boolean status) {
        // status is unboxed here, so a null result throws NullPointerException instead of choosing
        // a step.
        if (status) {
            mActivity.exec(mSuccess);
        } else {
            mActivity.exec(mFailure);
        }
    }
}
