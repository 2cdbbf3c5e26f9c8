/*
 * Base class for each request-permissions action. It holds the activity the action works on, and
 * each subclass does its work in complete().
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;

public abstract class RequestPermissionsAction {

	private final RequestPermissionsActivity mActivity;
	
	protected RequestPermissionsAction(final RequestPermissionsActivity activity) {
		mActivity = activity;
	}

	protected final RequestPermissionsActivity getActivity() {
		return mActivity;
	}
	
	public abstract void complete();
	
}
