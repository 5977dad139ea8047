package es.zaltaren.sdk.model;

/**
 * A resource address as the server gives it.
 */
public class URL {

    public static final URL EMPTY = new URL("");

    private final String value;

    public URL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String asStringURL() {
        return value;
    }

    /**
     * The part after the last slash, e.g. "icon.png" for "https://h/a/icon.png".
     */
    public String getLastTerm() {
        return value.substring(value.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URL && value.equals(((URL) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
