package es.zaltaren.sdk.location;

/**
 * A pose from the app's augmented-reality session, as JSON:
 * {"message": {"position": {x, y, z}, "eulerRotation": {y}, "timestamp": millis}}.
 */
public class ExternalArData {

    private final String rawJsonString;

    public ExternalArData(String rawJsonString) {
        this.rawJsonString = rawJsonString;
    }

    public String getRawJsonString() {
        return rawJsonString;
    }
}
