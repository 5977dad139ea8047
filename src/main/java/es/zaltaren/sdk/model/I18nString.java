package es.zaltaren.sdk.model;

/**
 * A text as the server gives it for the current language.
 */
public class I18nString {

    private final String value;

    private I18nString(Builder builder) {
        this.value = builder.value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static class Builder {
        private final String value;

        public Builder(String value) {
            this.value = value;
        }

        public I18nString build() {
            return new I18nString(this);
        }
    }
}
