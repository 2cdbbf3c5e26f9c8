// Stand-in for the device messaging framework client's contract (outside this program): the topic
// names under which messages of a type and action are delivered.
package com.amazon.dcp.messaging;

public final class MessagingContract {
    private MessagingContract() {
    }

    /**
     * ("CPFM", "DOWNLOAD") gives "com.amazon.dcp.messaging.topic.V1.DOWNLOAD.CPFM".
     */
    public static String convertTypeActionToTopic(final String type, final String action) {
        return "com.amazon.dcp.messaging.topic.V1." + action + "." + type;
    }
}
