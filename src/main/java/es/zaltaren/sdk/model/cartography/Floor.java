package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.URL;

/**
 * A floor of a building: its level and the map image.
 */
public class Floor {

    private final String identifier;
    private final String buildingIdentifier;
    private final int level;
    private final URL mapUrl;

    public Floor(String identifier, String buildingIdentifier, int level, URL mapUrl) {
        this.identifier = identifier;
        this.buildingIdentifier = buildingIdentifier;
        this.level = level;
        this.mapUrl = mapUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The level, under the name the building JSON writer reads.
     */
    public int getFloor() {
        return level;
    }

    public URL getMapUrl() {
        return mapUrl;
    }
}
