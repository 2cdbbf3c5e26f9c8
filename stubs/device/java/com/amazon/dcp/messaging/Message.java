// Stand-in for the device messaging framework client's Message (outside this program): a message
// delivered as an Intent whose action is the topic and whose extras "message.id" and
// "message.account.id" carry the message id and the directed id it concerns.
package com.amazon.dcp.messaging;

import android.content.Intent;

public class Message {
    static final String EXTRA_ID = "message.id";
    static final String EXTRA_ACCOUNT_ID = "message.account.id";

    private final String mId;
    private final String mAccountId;

    Message(final Intent intent) {
        mId = intent.getStringExtra(EXTRA_ID);
        mAccountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
    }

    /**
     * Null for a null intent only: an intent without message extras gives a message with null id
     * and account.
     */
    public static Message constructMessageFromIntent(final Intent intent) {
        return intent == null ? null : new Message(intent);
    }

    public String getId() {
        return mId;
    }

    public String getAccountId() {
        return mAccountId;
    }
}
