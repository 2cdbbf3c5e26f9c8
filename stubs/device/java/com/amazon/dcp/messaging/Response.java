// Stand-in for the device messaging framework client's Response (outside this program): the status
// and description with which a handled message is answered, sent by MessagingHelper.respondTo.
package com.amazon.dcp.messaging;

public class Response {
    final String mMessageId;
    final int mStatus;
    final String mDescription;

    public Response(final String messageId, final int status, final String description) {
        mMessageId = messageId;
        mStatus = status;
        mDescription = description;
    }
}
