/*
 * Asks Facebook SSO to grant the permissions the activity has recorded as missing, then moves to a
 * success or failure step on the Boolean result. The network is never read from the input, and
 * FacebookSSOCalls is used unconditionally. The missing-permission list must already be set on the
 * activity, which CheckPermissionsAction does in its failure branch.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.AsyncBoundCall;
import com.amazon.identity.snds.activities.requestpermissions.ChooseNextStepCallback;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.fb.FacebookSSOCalls;

public class GrantPermissionsAction extends RequestPermissionsAction {
	
	private final RequestPermissionsStep mSuccessStep;
	private final RequestPermissionsStep mFailureStep;
	
	GrantPermissionsAction(
		final RequestPermissionsStep successStep,
		final RequestPermissionsStep failureStep,
		final RequestPermissionsActivity activity) {
		super(activity);
		mSuccessStep = successStep;
		mFailureStep = failureStep;
	}

	@Override
	public void complete() {
		
		final AsyncBoundCall.Call<Boolean> grantPermissionsCall = FacebookSSOCalls.grantPermissionsCall(getActivity().getMissingPermissions());
		final ChooseNextStepCallback callback = new ChooseNextStepCallback(getActivity(), mSuccessStep, mFailureStep);
		AsyncBoundCall.create(getActivity(), grantPermissionsCall).exec(callback);
	}

}
