/*
 * Asks the SNDS service whether the user's account is linked to the social network named in the
 * activity's input, and moves the activity to one of two steps. complete() reads the directed ID
 * and network from the input and builds the call. It then hands the Boolean result to a
 * ChooseNextStepCallback built from the activity and both steps, so the next step is chosen in the
 * callback and not here.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.AsyncBoundCall;
import com.amazon.identity.snds.SNDSCalls;
import com.amazon.identity.snds.activities.requestpermissions.ChooseNextStepCallback;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.api.SNDSConstants;

public class CheckAccountConnectionAction extends RequestPermissionsAction {
	
	private final RequestPermissionsStep mSuccessStep;
	private final RequestPermissionsStep mFailureStep;
	
	CheckAccountConnectionAction(
		final RequestPermissionsStep successStep,
		final RequestPermissionsStep failureStep,
		final RequestPermissionsActivity activity) {
		super(activity);
		mSuccessStep = successStep;
		mFailureStep = failureStep;
	}

	@Override
	public void complete() {
		final String directedId = getActivity().getInput().getDirectedId();
		final SNDSConstants.SocialNetworkType network = getActivity().getInput().getNetwork();
		final AsyncBoundCall.Call<Boolean> accountLinkedCall = SNDSCalls.isAccountLinkedCall(directedId, network);
		final ChooseNextStepCallback callback = new ChooseNextStepCallback(getActivity(), mSuccessStep, mFailureStep);
		// complete() returns nothing; the next step starts only when the callback is invoked.
		AsyncBoundCall.create(getActivity(), accountLinkedCall).exec(callback);
	}

}
