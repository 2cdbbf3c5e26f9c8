/*
 * Checks whether a Facebook device token exists and moves the activity to a success or failure
 * step. Only Facebook is checked, through FacebookSSOCalls. For any other network complete() runs
 * the failure step at once without making a call, so the failure step given here must also make
 * sense for non-Facebook flows.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.AsyncBoundCall;
import com.amazon.identity.snds.activities.requestpermissions.ChooseNextStepCallback;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.identity.snds.fb.FacebookSSOCalls;

public class CheckDeviceTokenAction extends RequestPermissionsAction {
	
	private final RequestPermissionsStep mSuccessStep;
	private final RequestPermissionsStep mFailureStep;
	
	CheckDeviceTokenAction(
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
			final AsyncBoundCall.Call<Boolean> deviceTokenCall = FacebookSSOCalls.hasDeviceTokenCall();
			final ChooseNextStepCallback callback = new ChooseNextStepCallback(getActivity(), mSuccessStep, mFailureStep);
			AsyncBoundCall.create(getActivity(), deviceTokenCall).exec(callback);
		} else {
			// Other networks have no device token check here, so they follow the same path as a
			// missing token.
			getActivity().exec(mFailureStep);
		}
		
	}

}
