/*
 * Asks the SNDS service which of the requested permissions the account still lacks, and branches
 * on the answer. complete() passes the directed ID, network and permission list from the
 * activity's input. Before the callback takes the failure step, it stores the missing permissions
 * on the activity. GrantPermissionsAction and WebRequestPermissionsAction read that list back
 * through getMissingPermissions().
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.AsyncBoundCall;
import com.amazon.identity.snds.SNDSCalls;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.api.SNDSConstants;

import java.util.Arrays;
import java.util.List;

public class CheckPermissionsAction extends RequestPermissionsAction {
	
	private final RequestPermissionsStep mSuccessStep;
	private final RequestPermissionsStep mFailureStep;
	
	CheckPermissionsAction(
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
		final List<String> permissions = getActivity().getInput().getPermissions();
		final AsyncBoundCall.Call<String[]> permissionsCall = SNDSCalls.hasPermissionsCall(directedId, network, permissions);
		final AsyncBoundCall.Callback<String[]> callback = new AsyncBoundCall.Callback<String[]>() {
			@Override
			public void call(String[] missingPermissions) {
				// A null result counts as nothing missing, the same as an empty array. Length is
				// never negative, so the second test only catches zero. For example, a result of
				// ["email"] takes the failure branch.
				if (missingPermissions == null || missingPermissions.length <= 0) {
					getActivity().exec(mSuccessStep);
				} else {
					// The list is stored before exec so the failure step can already read it;
					// reversing the two lines would let that step see an older or unset list.
					getActivity().setMissingPermissions(Arrays.asList(missingPermissions));
					getActivity().exec(mFailureStep);
				}
			}
		};
		AsyncBoundCall.create(getActivity(), permissionsCall).exec(callback);
	}

}
