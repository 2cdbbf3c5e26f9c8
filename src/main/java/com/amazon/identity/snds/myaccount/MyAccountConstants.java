package com.amazon.identity.snds.myaccount;

import com.amazon.identity.snds.api.SNDSConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants giving the intent extra value for each supported social network account type.
 *
 */
public final class MyAccountConstants {
    /** Action of the account settings screen that links a social network account. */
    public static final String LINK_SN_INTENT = "com.amazon.identity.myaccount.action.LINK_SOCIAL_NETWORK";
    /** Action of the account settings screen that asks the social network for more permissions. */
    public static final String ADD_PERMISSIONS_INTENT = "com.amazon.identity.myaccount.action.ADD_SOCIAL_NETWORK_PERMISSIONS";
    /** String extra naming the network, one of {@link #INTENT_EXTRA_SN_VALS}. */
    public static final String INTENT_EXTRA_SN_TAG = "com.amazon.identity.myaccount.extra.SOCIAL_NETWORK";
    /** Boolean extra asking the screen to answer with a result. */
    public static final String INTENT_EXTRA_RESULT_REQUIRED = "com.amazon.identity.myaccount.extra.RESULT_REQUIRED";
    /** String extra with the comma-separated permissions to ask for. */
    public static final String INTENT_EXTRA_PERMS_TAG = "com.amazon.identity.myaccount.extra.PERMISSIONS";

    /**
     * Keyed by network type. SINA_WEIBO has no entry, so get returns null for it. The map is
     * read-only after class load.
     */
    public static final Map<SNDSConstants.SocialNetworkType, String> INTENT_EXTRA_SN_VALS;

    static {
        final Map<SNDSConstants.SocialNetworkType, String> addSNValsMap = new HashMap<SNDSConstants.SocialNetworkType, String>();
        addSNValsMap.put(SNDSConstants.SocialNetworkType.FACEBOOK, "FACEBOOK_ACCOUNT");
        addSNValsMap.put(SNDSConstants.SocialNetworkType.TWITTER, "TWITTER_ACCOUNT");
        INTENT_EXTRA_SN_VALS = Collections.unmodifiableMap(addSNValsMap);
    }
}
