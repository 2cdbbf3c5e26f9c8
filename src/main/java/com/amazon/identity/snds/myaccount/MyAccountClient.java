/*
 * Each method looks up the string extra for the given network type in a shared constants map,
 * builds an intent around a fixed action, and returns it without launching it. Starting the
 * activity, and reading any result it sends back, is left to the caller.
 */
package com.amazon.identity.snds.myaccount;

import android.content.Intent;
import android.text.TextUtils;

import com.amazon.identity.snds.api.SNDSConstants.SocialNetworkType;

import java.util.Collection;

/**
 *
 * Builds intents for the Kindle settings screens that link social networks
 * and add social network permissions.
 *
 */

public class MyAccountClient {
	/**
	 * Unlike the permissions intent, this one also sets the result-required extra to true.
	 */
	public Intent linkSocialNetwork(final SocialNetworkType snType) {
		final String intentSnVal = MyAccountConstants.INTENT_EXTRA_SN_VALS.get(snType);
		final Intent intent = new Intent(MyAccountConstants.LINK_SN_INTENT);
		intent.putExtra(MyAccountConstants.INTENT_EXTRA_SN_TAG, intentSnVal);
		intent.putExtra(MyAccountConstants.INTENT_EXTRA_RESULT_REQUIRED, true);
		return intent;
	}

	public Intent requestAdditionalPermissions(final SocialNetworkType snType,
			final Collection<String> permissions) {
		final String intentSnVal = MyAccountConstants.INTENT_EXTRA_SN_VALS.get(snType);
		final Intent intent = new Intent(MyAccountConstants.ADD_PERMISSIONS_INTENT);
		intent.putExtra(MyAccountConstants.INTENT_EXTRA_SN_TAG, intentSnVal);
		// The permission names travel as one comma-joined string, so ["a", "b"] becomes "a,b" and
		// an empty collection gives an empty string.
		intent.putExtra(MyAccountConstants.INTENT_EXTRA_PERMS_TAG,
				TextUtils.join(",", permissions));
		return intent;
	}

}
