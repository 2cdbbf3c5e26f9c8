/*
 * Holds the full names of Android permissions used by this package as string constants. The nested
 * permission class lets callers write Manifest.permission.NAME, as with
 * android.Manifest.permission. The values mix the com.amazon.dcp, com.amazon.dcp.sso,
 * com.amazon.dcp.snds, com.amazon.identity and com.amazon.imp prefixes.
 */
package com.amazon.imp;

/** Permission names used by this package. */
public final class Manifest {
	/**
	 * Each field is named after the last dot-separated segment of its value and keeps that
	 * segment's case. That is why changed and request_permissions are lower-case.
	 */
	public static final class permission {
		public static final String AMAZON_ACCOUNT_PROPERTY =
			"com.amazon.dcp.sso.permission.AMAZON_ACCOUNT_PROPERTY";
		public static final String AMAZON_UPDATE_CREDENTIAL =
			"com.amazon.dcp.sso.permission.AMAZON_UPDATE_CREDENTIAL";
		public static final String CAN_CALL_MAP_INFORMATION_PROVIDER =
			"com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";
		public static final String MANAGE_DEVICE_AND_USER_DATA =
			"com.amazon.dcp.sso.permission.MANAGE_DEVICE_AND_USER_DATA";
		/**
		 * The value ends in property.changed, and the field name takes only the final segment.
		 */
		public static final String changed =
			"com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";
		public static final String GENERIC_IPC =
			"com.amazon.identity.permission.GENERIC_IPC";
		public static final String CHANGE_SESSION_USERS =
			"com.amazon.dcp.sso.permission.CHANGE_SESSION_USERS";
		public static final String USE_AMAZON_ACCOUNT_REGISTRAR =
			"com.amazon.dcp.permission.USE_AMAZON_ACCOUNT_REGISTRAR";
		/**
		 * This is the only value under the package's own com.amazon.imp prefix.
		 */
		public static final String RECEIVE_ADM_MESSAGE =
			"com.amazon.imp.permission.RECEIVE_ADM_MESSAGE";
		public static final String CHANGE_SNDS_LINK_STATUS =
			"com.amazon.dcp.snds.permission.CHANGE_SNDS_LINK_STATUS";
		/**
		 * The value ends in SNDS.request_permissions, and the field name keeps just the final
		 * segment.
		 */
		public static final String request_permissions =
			"com.amazon.dcp.snds.permission.SNDS.request_permissions";
		public static final String MULTIPLE_PROFILE_AWARE =
			"com.amazon.identity.permission.MULTIPLE_PROFILE_AWARE";
		public static final String EXPIRE_ACCESS_TOKEN =
			"com.amazon.dcp.sso.permission.EXPIRE_ACCESS_TOKEN";
		public static final String CUSTOMER_ATTRIBUTE_SERVICE =
			"com.amazon.dcp.sso.permission.CUSTOMER_ATTRIBUTE_SERVICE";
		public static final String AUTH_SDK =
			"com.amazon.identity.auth.device.perm.AUTH_SDK";
		public static final String MANAGE_COR_PFM =
			"com.amazon.dcp.sso.permission.MANAGE_COR_PFM";
		public static final String COR_PFM_STATE =
			"com.amazon.identity.internal.permission.COR_PFM_STATE";
		public static final String USE_DEVICE_CREDENTIALS =
			"com.amazon.dcp.sso.permission.USE_DEVICE_CREDENTIALS";
	}
}
