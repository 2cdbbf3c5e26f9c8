/*
 * Launches a separate account screen that links the input's social network, and continues at the
 * success step when that screen returns. The request code matches the returned result to this
 * action. There is no failure step here.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import android.content.Intent;

import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.myaccount.MyAccountClient;

public class LinkAccountAction extends RequestPermissionsAction {

	private final int mRequestCode;
	private final RequestPermissionsStep mSuccessStep;
	private final MyAccountClient mMyAccount;
	
	LinkAccountAction(
			final int requestCode,
			final RequestPermissionsStep successStep,
			final RequestPermissionsActivity activity) {
		super(activity);
		mRequestCode = requestCode;
		mSuccessStep = successStep;
		mMyAccount = new MyAccountClient();
	}
	
	@Override
	public void complete() {
		// The step is registered before the launch, so the activity is already expecting this
		// request code when the result arrives.
		getActivity().expectReturn(mRequestCode, mSuccessStep);
		final Intent intent = mMyAccount.linkSocialNetwork(getActivity().getInput().getNetwork());
		getActivity().startActivityForResult(intent, mRequestCode);	
	}

}
