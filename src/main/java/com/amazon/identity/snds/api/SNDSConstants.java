/*
 * Defines the social networks that SNDS code can link an account to. Each network maps to the int
 * sent as the intent extra and to the user-data key that marks an account as linked. fromValue
 * turns a received int back into a network.
 */
package com.amazon.identity.snds.api;

/**
 * Constants shared by the social network data sharing (SNDS) clients and services.
 */
public final class SNDSConstants {
    /**
     * Private constructor, so nothing outside the class can create an instance.
     */
    private SNDSConstants() {
    }

    /**
     * The supported social networks. The value travels as the int extra "SNDS.type"; the key is
     * the account user-data key that marks the account as linked to the network.
     */
    public enum SocialNetworkType {
        FACEBOOK(0, "Facebook", "com.amazon.dcp.snds.link.facebook"),
        TWITTER(1, "Twitter", "com.amazon.dcp.snds.link.twitter"),
        SINA_WEIBO(2, "Weibo", "com.amazon.dcp.snds.link.sina_weibo");

        private final int mValue;
        private final String mName;
        private final String mKey;

        SocialNetworkType(final int value, final String name, final String key) {
            mValue = value;
            mName = name;
            mKey = key;
        }

        public int value() {
            return mValue;
        }

        public String getName() {
            return mName;
        }

        public String getKeyFromType() {
            return mKey;
        }

        /**
         * Returns null for a value no network has, e.g. -1 for a missing extra.
         */
        public static SocialNetworkType fromValue(final int value) {
            // Scans the three constants in order. For example, 1 gives TWITTER, while 3 matches
            // nothing and falls through to null.
            for (final SocialNetworkType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
