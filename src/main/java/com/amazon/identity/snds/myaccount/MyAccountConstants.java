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
