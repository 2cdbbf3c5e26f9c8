/*
 * Asks FacebookSSOCalls whether the stored Facebook device token is valid and moves to a success
 * or failure step on the Boolean result. The force-validate flag from the activity's input is
 * passed to the call. As in CheckDeviceTokenAction, networks other than Facebook skip the call and
 * go straight to the failure step.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.AsyncBoundCall;
import com.amazon.identity.snds.activities.requestpermissions.ChooseNextStepCallback;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.identity.snds.fb.FacebookSSOCalls;

public class CheckValidDeviceTokenAction extends RequestPermissionsAction {
	
	private final RequestPermissionsStep mSuccessStep;
	private final RequestPermissionsStep mFailureStep;
	
	CheckValidDeviceTokenAction(
		final RequestPermissionsStep successStep,
		final RequestPermissionsStep failureStep,
		final RequestPermissionsActivity activity) {
		super(activity);
		mSuccessStep = successStep;
		mFailureStep = failureStep;
	}

	@Override
	public void complete() {
		if (getActivity().getInput().getNetwork() == SNDSConstants.SocialNetworkType.FACEBOOK) {
			// The flag is read from the input each time complete() runs, not kept in the action.
			final AsyncBoundCall.Call<Boolean> deviceTokenCall = FacebookSSOCalls.isDeviceTokenValidCall(getActivity().getInput().getForceValidateToken());
			final ChooseNextStepCallback callback = new ChooseNextStepCallback(getActivity(), mSuccessStep, mFailureStep);
			AsyncBoundCall.create(getActivity(), deviceTokenCall).exec(callback);
		} else {
			getActivity().exec(mFailureStep);
		}	
	}

}
