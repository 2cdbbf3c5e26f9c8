/*
 * Factory that creates request-permissions actions bound to one activity. The action constructors
 * shown are package-private, so code outside this package can only create them through these
 * methods. Each call returns a new instance. The steps passed in decide where the flow continues
 * once the action reports its result.
 */
package com.amazon.identity.snds.activities.requestpermissions.actions;

import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsActivity;
import com.amazon.identity.snds.activities.requestpermissions.RequestPermissionsStep;

public class RequestPermissionsActions {
	
	private final RequestPermissionsActivity mActivity;
	
	public RequestPermissionsActions(final RequestPermissionsActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * Each check action takes two steps, one for a positive result and one for a negative result.
	 */
	public CheckAccountConnectionAction checkAccountConnection(
			final RequestPermissionsStep successStep, 
			final RequestPermissionsStep failureStep) {
		return new CheckAccountConnectionAction(successStep, failureStep, mActivity);
	}

	public CheckDeviceTokenAction checkDeviceToken(
			final RequestPermissionsStep successStep,
			final RequestPermissionsStep failureStep) {
		return new CheckDeviceTokenAction(successStep, failureStep, mActivity);
	}
	
	public CheckPermissionsAction checkPermissions(
			final RequestPermissionsStep successStep,
			final RequestPermissionsStep failureStep) {
		return new CheckPermissionsAction(successStep, failureStep, mActivity);
	}
	
	public CheckValidDeviceTokenAction checkValidDeviceToken(
			final RequestPermissionsStep successStep,
			final RequestPermissionsStep failureStep) {
		return new CheckValidDeviceTokenAction(successStep, failureStep, mActivity);
	}
	
	public GrantPermissionsAction grantPermissions(
			final RequestPermissionsStep successStep,
			final RequestPermissionsStep failureStep) {
		return new GrantPermissionsAction(successStep, failureStep, mActivity);
	}
	
	/**
	 * This action and requestPermissionsWebView take a request code instead of a failure step.
	 * They launch another activity and continue only through expectReturn on that code.
	 */
	public LinkAccountAction linkAccount(
			final int requestCode,
			final RequestPermissionsStep successStep) {
		return new LinkAccountAction(requestCode, successStep, mActivity);
	}

	/**
	 * Unlike the other factory methods, this one takes no steps or request code.
	 */
	public NativeRequestPermissionsAction requestPermissionsNatively() {
		return new NativeRequestPermissionsAction(mActivity);
	}

	public WebRequestPermissionsAction requestPermissionsWebView(
			final int requestCode,
			final RequestPermissionsStep successStep) {
		return new WebRequestPermissionsAction(requestCode, successStep, mActivity);
	}

}
