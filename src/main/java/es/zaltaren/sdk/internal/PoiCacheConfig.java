package es.zaltaren.sdk.internal;

/**
 * The backend's endpoints. Each path is a String.format template under the configured base URL;
 * its %s are the path arguments in the callers' order. Queries that the callers add are noted.
 */
public final class PoiCacheConfig {
    /** POST, X-API-EMAIL and X-API-KEY or basic auth. */
    public static final Endpoint AUTH = new Endpoint("/api/v1/auth/token.json");
    public static final Endpoint LOGOUT = new Endpoint("/api/v1/auth/logout.json");
    public static final Endpoint BUILDINGS = new Endpoint("/api/v1/buildings.json");
    /** Building id; view=compact for the building info, no query for its model info. */
    public static final Endpoint BUILDING_INFO = new Endpoint("/api/v1/buildings/%s/building_info.json");
    public static final Endpoint PATH_GRAPH = new Endpoint("/api/v1/buildings/%s/paths.json");
    /** Building id; view=compact. */
    public static final Endpoint BUILDING_POIS = new Endpoint("/api/v1/buildings/%s/points_of_interest.json");
    /** base64_enabled=true. */
    public static final Endpoint POI_CATEGORIES = new Endpoint("/api/v1/poi_categories.json");
    /** One building id, or the building selector's ids joined by commas. */
    public static final Endpoint GEOFENCES = new Endpoint("/api/v1/buildings/%s/geofences.json");
    public static final Endpoint MODEL_APS = new Endpoint("/api/v1/scans_mapping.json");
    public static final Endpoint MODEL = new Endpoint("/api/v1/buildings/%s/model.zip");
    /** If-Modified-Since; 304 when unchanged. */
    public static final Endpoint CONFIGURATIONS = new Endpoint("/api/v1/configuration.json");
    /** Theme id. */
    public static final Endpoint ORGANIZATION_THEME = new Endpoint("/api/v1/organization_themes/%s.json");
    /** Building id; GET, and PUT {"rail_width": f}. */
    public static final Endpoint RAIL_WIDTH = new Endpoint("/api/v1/buildings/%s/rail_width.json");
    /** Building id; PATCH {"building_id", "version", "marked"}. */
    public static final Endpoint MARKED = new Endpoint("/api/v1/buildings/%s/marked.json");
    /** Building id; POST multipart, part sim_file[attachment]. */
    public static final Endpoint SIM_FILE = new Endpoint("/api/v1/buildings/%s/sim_files");
    /** Floor id. */
    public static final Endpoint WIFI_SCANS = new Endpoint("/api/v1/floors/%s/wifi_scans.json");
    /** Floor id. */
    public static final Endpoint BLE_SCANS = new Endpoint("/api/v1/floors/%s/ble_scans.json");
    /** Floor id. */
    public static final Endpoint CALIBRATED_AREAS = new Endpoint("/api/v1/floors/%s/calibrated_areas.json");
    /** Floor id and scans type name. */
    public static final Endpoint CALIBRATION_SCANS = new Endpoint("/api/v1/floors/%s/gt_scans.json?type=%s");
    /** POST; the argument is the building filter, e.g. b=1&b=2. */
    public static final Endpoint REALTIME_BATCH = new Endpoint("/api/v1/realtime/positions.json?%s");
    /** Occurrence id; PUT {"occurrence": {...}}. */
    public static final Endpoint EVENT_OCCURRENCE_CLICK = new Endpoint("/api/v1/event_occurrences/%s/click.json");
    /** Occurrence id; PUT {"occurrence": {...}}. */
    public static final Endpoint EVENT_OCCURRENCE_CONVERSION = new Endpoint("/api/v1/event_occurrences/%s/conversion.json");

    public static String dashboardUrl() {
        return SdkState.baseUrl;
    }

    public static final class Endpoint {
        public final String path;

        Endpoint(String path) {
            this.path = path;
        }

        /** The base URL and the path, its %s not yet filled. */
        public String url() {
            return dashboardUrl() + path;
        }

        public String buildUrl(String... args) {
            return String.format(url(), (Object[]) args);
        }

        public String buildForId(String id, String... args) {
            String[] all = new String[args.length + 1];
            all[0] = id;
            System.arraycopy(args, 0, all, 1, args.length);
            return buildUrl(all);
        }
    }
}
