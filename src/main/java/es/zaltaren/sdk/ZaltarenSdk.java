package es.zaltaren.sdk;

import android.content.Context;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;

import es.zaltaren.sdk.internal.AuthManager;
import es.zaltaren.sdk.internal.BuildingRepository;
import es.zaltaren.sdk.internal.CachedLocationProvider;
import es.zaltaren.sdk.internal.CalibrationManagerImpl;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.internal.CompositeCacheManager;
import es.zaltaren.sdk.internal.DataFetcher;
import es.zaltaren.sdk.internal.DatabaseCache;
import es.zaltaren.sdk.internal.DeviceUtils;
import es.zaltaren.sdk.internal.DirectionsManagerImpl;
import es.zaltaren.sdk.internal.HttpClientWrapper;
import es.zaltaren.sdk.internal.LanguageSettings;
import es.zaltaren.sdk.internal.RealtimePositionUploader;
import es.zaltaren.sdk.internal.LocationTracker;
import es.zaltaren.sdk.internal.NavigationManagerImpl;
import es.zaltaren.sdk.internal.PositioningLocationManager;
import es.zaltaren.sdk.internal.RealtimeLocationCallback;
import es.zaltaren.sdk.internal.RoomConstants;
import es.zaltaren.sdk.internal.SdkEnvironment;
import es.zaltaren.sdk.internal.SdkSettings;
import es.zaltaren.sdk.internal.SdkState;
import es.zaltaren.sdk.internal.SensorRegistration;
import es.zaltaren.sdk.calibration.CalibrationManager;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.navigation.NavigationManager;

/**
 * The SDK's entry point. An app calls, in this order: {@link #init(Context)} once with its
 * Context; {@link #setDashboardURL(String)} when its server isn't the default one; and
 * {@link #setApiKey(String, String)} (or {@link #setUserCredentials(String, String)}) with its
 * account. Then it uses the managers.
 */
public final class ZaltarenSdk {

    public static final String DEFAULT_DASHBOARD_URL = "https://dashboard.sdk.example";

    private static boolean initialized;
    private static String dashboardUrl = DEFAULT_DASHBOARD_URL;
    private static DirectionsManagerImpl directionsManager;
    private static CalibrationManagerImpl calibrationManager;

    private ZaltarenSdk() {
    }

    /**
     * Starts the SDK: its shared state, database, language, server client, caches and managers.
     * A second call does nothing.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SdkState.appContext = appContext;
        SdkState.settings = new SdkSettings();
        SdkState.broadcaster = LocalBroadcastManager.getInstance(appContext);
        SdkEnvironment.INSTANCE.setUserAgentPrefix(appContext.getPackageName());
        HttpRequestExecutor executor = new HttpRequestExecutor();
        SdkState.executor = executor;
        setBaseUrl(dashboardUrl);

        HttpClientWrapper client = new HttpClientWrapper();
        CompositeCacheManager cache = new CompositeCacheManager(appContext);
        cache.setCaches(Collections.singletonList(new DatabaseCache()));
        SdkState.cache = cache;
        BuildingRepository repository = new BuildingRepository(appContext, client, executor, cache,
                new DataFetcher(executor), new DataFetcher(executor));
        SdkState.buildingLoader = repository;
        SdkState.communicationManager = repository;
        cache.initForUser(userKey());

        SdkState.languageSettings = new LanguageSettings(appContext);
        SdkState.INSTANCE.syncLanguage();

        SdkState.positionCache = new CachedLocationProvider();
        SdkState.sensorRegistration = new SensorRegistration(appContext);
        SdkState.realtimeCallback = new RealtimeLocationCallback(new RealtimePositionUploader(repository, executor));
        SdkState.locationTracker = new LocationTracker();
        PositioningLocationManager locationManager = PositioningLocationManager.create(appContext, repository);
        SdkState.locationManager = locationManager;
        SdkState.locationSource = locationManager.getIndoorLocationManager();
        SdkState.navigator = new NavigationManagerImpl();
        directionsManager = new DirectionsManagerImpl(repository);
        calibrationManager = new CalibrationManagerImpl(appContext, repository);
        initialized = true;
    }

    /**
     * The server the SDK talks to, e.g. "http://127.0.0.1:8080" (no trailing slash). The default
     * is {@link #DEFAULT_DASHBOARD_URL}. Each server has its own database and caches.
     */
    public static synchronized void setDashboardURL(String url) {
        dashboardUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        if (initialized) {
            setBaseUrl(dashboardUrl);
            SdkState.cache.initForUser(userKey());
        }
    }

    /**
     * Signs in with the account's email and API key: the token is fetched at the first request.
     */
    public static synchronized void setApiKey(String email, String apiKey) {
        credentials().setApiKey(email, apiKey);
        SdkState.cache.initForUser(userKey());
    }

    /**
     * Signs in with the account's email and password (basic auth).
     */
    public static synchronized void setUserCredentials(String email, String password) {
        credentials().setUserPass(email, password);
        SdkState.cache.initForUser(userKey());
    }

    public static SdkSettings configuration() {
        return SdkState.settings;
    }

    /**
     * This device's identifier, as the SDK sends it with its positions.
     */
    public static long getDeviceID() {
        return DeviceUtils.deviceMacAddress(SdkState.appContext);
    }

    public static CommunicationManager communicationManager() {
        return SdkState.communicationManager;
    }

    public static LocationManager locationManager() {
        return SdkState.locationManager;
    }

    public static NavigationManager navigationManager() {
        return SdkState.navigator;
    }

    public static DirectionsManager directionsManager() {
        return directionsManager;
    }

    public static CalibrationManager calibrationManager() {
        return calibrationManager;
    }

    private static AuthManager credentials() {
        return SdkState.buildingLoader.getClient().credentials;
    }

    private static String userKey() {
        String email = credentials().email;
        return email == null ? "" : email;
    }

    private static void setBaseUrl(String url) {
        SdkState.baseUrl = url;
        // initDatabase rejects a malformed url (IllegalStateException) before it is used.
        SdkState.INSTANCE.initDatabase(url);
        RoomConstants.INSTANCE.setBaseUrl(Uri.parse(url).getEncodedAuthority());
    }
}
