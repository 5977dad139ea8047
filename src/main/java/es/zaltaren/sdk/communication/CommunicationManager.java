package es.zaltaren.sdk.communication;

import android.graphics.Bitmap;

import es.zaltaren.sdk.internal.BuildingConfig;
import es.zaltaren.sdk.internal.BuildingGeofence;
import es.zaltaren.sdk.internal.BuildingModel;
import es.zaltaren.sdk.internal.FetchOptions;
import es.zaltaren.sdk.internal.OrganizationThemeRequest;
import es.zaltaren.sdk.internal.StreamParser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.utils.Handler;

import java.util.Collection;
import java.util.List;

/**
 * The SDK's cartography data from the server, cached as each request's options say.
 */
public interface CommunicationManager {

    /**
     * Drops every cached response, image and stored row.
     */
    void invalidateCache();

    void fetchBuildings(FetchOptions fetchOptions, Handler<? super List<Building>> handler);

    void fetchBuildingInfo(String buildingId, FetchOptions fetchOptions, Handler<? super BuildingInfo> handler);

    /**
     * All the POIs of a building, or only the one with poiIdentifier when it is not null.
     */
    void fetchBuildingIndoorPois(String buildingId, String poiIdentifier, FetchOptions fetchOptions,
                                 Handler<? super Collection<Poi>> handler);

    /**
     * The account's categories, or only those with the given identifiers when not null.
     */
    void fetchPoiCategories(Collection<String> identifiers, FetchOptions fetchOptions,
                            Handler<? super Collection<PoiCategory>> handler);

    <T> void loadPoiCategoryIcon(PoiCategory poiCategory, boolean isSelected, FetchOptions fetchOptions,
                                 Handler<? super T> handler, StreamParser<T> parser);

    /**
     * buildings: one element, the building identifiers joined by commas.
     */
    void fetchBuildingSelectorGeofences(String[] buildings, FetchOptions fetchOptions,
                                        Handler<? super List<BuildingGeofence>> handler);

    void fetchInternalGeofences(String buildingId, FetchOptions fetchOptions,
                                Handler<? super List<BuildingGeofence>> handler);

    /**
     * A building's picture or one of its floor maps (Floor.getMapUrl()).
     */
    void fetchBuildingImage(String buildingId, URL url, FetchOptions fetchOptions, Handler<? super Bitmap> handler);

    void fetchPathGraph(String buildingId, FetchOptions fetchOptions, Handler<? super BuildingModel> handler);

    void fetchBuildingModelInfo(String buildingId, FetchOptions fetchOptions, Handler<? super BuildingConfig> handler);

    void fetchOrganizationTheme(Handler<OrganizationTheme> handler, OrganizationThemeRequest request);

    /**
     * The building's positioning model as zip bytes.
     */
    void downloadModel(String buildingId, FetchOptions fetchOptions, Handler<? super byte[]> handler);

    /**
     * Downloads what positioning in the given buildings needs (all the account's when empty); the
     * handler gets "Info downloaded correctly" or the most severe error.
     */
    void prefetchBuildings(List<String> buildingIds, FetchOptions fetchOptions, Handler<String> handler);

    /**
     * Sends the user's click on, or conversion of, an event occurrence; the handler gets the
     * occurrence as the server stored it.
     */
    void uploadEventAction(EventOccurrence occurrence, EventAction action, Handler<? super EventOccurrence> handler);
}
