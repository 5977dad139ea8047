/*
 * An immutable NetworkOptions that only its Builder can create: each setter stores one value, and
 * build copies both values into a new instance, so later Builder calls don't change an instance
 * already built.
 */
package es.zaltaren.sdk.configuration.network;

public class NetworkOptionsImpl implements NetworkOptions {

    private final CacheStrategy cacheStrategy;
    /**
     * This stays null unless setPreloadImages was called, and cacheStrategy stays null unless its
     * setter was called, which, as NetworkOptions says, leaves the SDK's default in force.
     */
    private final Boolean preloadImages;

    private NetworkOptionsImpl(Builder builder) {
        this.cacheStrategy = builder.cacheStrategy;
        this.preloadImages = builder.preloadImages;
    }

    @Override
    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    @Override
    public Boolean getPreloadImages() {
        return preloadImages;
    }

    public static class Builder {
        private CacheStrategy cacheStrategy;
        private Boolean preloadImages;

        public Builder setCacheStrategy(CacheStrategy cacheStrategy) {
            this.cacheStrategy = cacheStrategy;
            return this;
        }

        public Builder setPreloadImages(boolean preloadImages) {
            this.preloadImages = preloadImages;
            return this;
        }

        public NetworkOptionsImpl build() {
            return new NetworkOptionsImpl(this);
        }
    }
}
