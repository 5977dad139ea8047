package es.zaltaren.sdk.navigation;

import java.util.Map;

/**
 * A change in a navigation that the map page runs, with the page's payload.
 */
public class ExternalNavigation {

    public enum MessageType {
        NAVIGATION_STARTED,
        NAVIGATION_CANCELLED,
        NAVIGATION_UPDATED,
        OUTSIDE_ROUTE,
        DESTINATION_REACHED
    }

    private final MessageType messageType;
    private final Map<String, Object> payload;

    public ExternalNavigation(MessageType messageType, Map<String, Object> payload) {
        this.messageType = messageType;
        this.payload = payload;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
