/*
 * Holds notification settings that the nested Builder fixes at build time. Any setter left
 * uncalled keeps the Builder's starting value: tapping launches the app, no stop action is shown,
 * and the texts stay null. The class is Serializable, so a LocationRequest can write it to a
 * Parcel as a single value.
 */
package es.zaltaren.sdk.location;

import java.io.Serializable;

/**
 * How the notification of the foreground positioning service looks and what tapping it does. Null
 * texts take the SDK's strings.
 */
public class ForegroundServiceNotificationOptions implements Serializable {

    /**
     * The choices for what tapping the notification does; LAUNCH_APP is the Builder's starting
     * value.
     */
    public enum TapAction {
        LAUNCH_APP,
        DO_NOTHING,
        LAUNCH_SETTINGS
    }

    private final TapAction tapAction;
    private final String title;
    private final String message;
    private final boolean showStopAction;
    private final String stopActionText;

    /**
     * Copies each Builder value into final fields, so later Builder calls don't change an instance
     * that is already built.
     */
    private ForegroundServiceNotificationOptions(Builder builder) {
        this.tapAction = builder.tapAction;
        this.title = builder.title;
        this.message = builder.message;
        this.showStopAction = builder.showStopAction;
        this.stopActionText = builder.stopActionText;
    }

    public TapAction getTapAction() {
        return tapAction;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShowStopAction() {
        return showStopAction;
    }

    public String getStopActionText() {
        return stopActionText;
    }

    public static class Builder {
        /**
         * Starts as LAUNCH_APP, so options built without calling tapAction still launch the app;
         * passing null stores null.
         */
        private TapAction tapAction = TapAction.LAUNCH_APP;
        private String title;
        private String message;
        /**
         * Starts false, so the stop action is shown only when this is set explicitly.
         */
        private boolean showStopAction;
        private String stopActionText;

        public Builder tapAction(TapAction tapAction) {
            this.tapAction = tapAction;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder showStopAction(boolean showStopAction) {
            this.showStopAction = showStopAction;
            return this;
        }

        public Builder stopActionText(String stopActionText) {
            this.stopActionText = stopActionText;
            return this;
        }

        /**
         * Each call makes a new instance from the Builder's current values, so one Builder can
         * produce several variants in turn.
         */
        public ForegroundServiceNotificationOptions build() {
            return new ForegroundServiceNotificationOptions(this);
        }
    }
}
