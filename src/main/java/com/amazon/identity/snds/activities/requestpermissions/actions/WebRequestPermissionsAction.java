/*
 * Opens an account page that requests the permissions the activity recorded as missing for the
 * input's network, and continues at the success step when the page returns. Like
 * LinkAccountAction, it calls expectReturn before startActivityForResult so the returned result
 * maps back to mSuccessStep.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import android.content.Intent;

import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;
import com.amazon.identity.snds.myaccount.MyAccountClient;

public class WebRequestPermissionsAction extends RequestPermissionsAction {
	
	private final int mRequestCode;
	private final RequestPermissionsStep mSuccessStep;
	private final MyAccountClient mMyAccount;
	
	WebRequestPermissionsAction(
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
		getActivity().expectReturn(mRequestCode, mSuccessStep);
		// This reads the list that CheckPermissionsAction stores before taking its failure step.
		final Intent intent = mMyAccount.requestAdditionalPermissions(
				getActivity().getInput().getNetwork(),
				getActivity().getMissingPermissions());
		getActivity().startActivityForResult(intent, mRequestCode);
	}

}
