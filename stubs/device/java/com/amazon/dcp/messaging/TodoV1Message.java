// Stand-in for the device messaging framework client's TODO (version 1) message (outside this
// program): a Message whose topic is the intent's action, with its attributes in the Bundle extra
// "message.attributes" and its text in the extra "message.text".
package com.amazon.dcp.messaging;

import android.content.Intent;
import android.os.Bundle;

public class TodoV1Message extends Message {
    static final String EXTRA_ATTRIBUTES = "message.attributes";
    static final String EXTRA_TEXT = "message.text";

    private final String mTopic;
    private final Bundle mAttributes;
    private final String mTextValue;

    TodoV1Message(final Intent intent) {
        super(intent);
        mTopic = intent.getAction();
        final Bundle attributes = intent.getBundleExtra(EXTRA_ATTRIBUTES);
        mAttributes = attributes == null ? new Bundle() : attributes;
        mTextValue = intent.getStringExtra(EXTRA_TEXT);
    }

    public static TodoV1Message constructMessageFromIntent(final Intent intent) {
        return intent == null ? null : new TodoV1Message(intent);
    }

    public String getTopic() {
        return mTopic;
    }

    public String getAttribute(final String name) {
        return mAttributes.getString(name);
    }

    public String getTextValue() {
        return mTextValue;
    }
}
