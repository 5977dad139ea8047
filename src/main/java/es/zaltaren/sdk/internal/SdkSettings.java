package es.zaltaren.sdk.internal;

/**
 * The SDK's configuration, as ZaltarenSdk.configuration() gives it: set by the app before it
 * starts locating, read by the SDK at each use.
 */
public class SdkSettings {

    private boolean useRemoteConfig = false;
    private boolean useExternalLocations = false;
    private long cacheMaxAge = 24 * 60 * 60 * 1000L;

    /**
     * Whether the organization's remote configuration is fetched (after each sign-in) and
     * applied to location requests.
     */
    public boolean isUseRemoteConfig() {
        return useRemoteConfig;
    }

    public void setUseRemoteConfig(boolean useRemoteConfig) {
        this.useRemoteConfig = useRemoteConfig;
    }

    /**
     * Whether positions come from the app (LocationManager.addExternalLocation) instead of the
     * device's sensors.
     */
    public boolean getUseExternalLocaltions() {
        return useExternalLocations;
    }

    public void setUseExternalLocations(boolean useExternalLocations) {
        this.useExternalLocations = useExternalLocations;
    }

    /**
     * How long, in milliseconds, a cached server response counts as fresh.
     */
    public long getCacheMaxAge() {
        return cacheMaxAge;
    }

    public void setCacheMaxAge(long cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
    }

    /**
     * The email of the credentials the SDK signs in with; null when none are set.
     */
    public String currentEmailAccount() {
        AuthManager credentials = SdkState.buildingLoader.getClient().credentials;
        return credentials.isAuthenticated() ? credentials.email : null;
    }
}
