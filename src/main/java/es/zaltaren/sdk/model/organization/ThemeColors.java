/*
 * Holds seven named colour strings, passed to the one constructor in the order primary, secondary,
 * success, warning, danger, info, default, and returned by the getters unchanged.
 */
package es.zaltaren.sdk.model.organization;

/**
 * An organization's colours, as "#rrggbb" strings (null when not set).
 */
public class ThemeColors {

    private final String primary;
    private final String secondary;
    private final String success;
    private final String warning;
    private final String danger;
    private final String info;
    private final String defaultColor;

    /**
     * No format check is made, so any string, or null, is stored as given; swapping two arguments
     * compiles because all seven share one type.
     */
    public ThemeColors(String primary, String secondary, String success, String warning, String danger, String info,
                       String defaultColor) {
        this.primary = primary;
        this.secondary = secondary;
        this.success = success;
        this.warning = warning;
        this.danger = danger;
        this.info = info;
        this.defaultColor = defaultColor;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public String getSuccess() {
        return success;
    }

    public String getWarning() {
        return warning;
    }

    public String getDanger() {
        return danger;
    }

    public String getInfo() {
        return info;
    }

    public String getDefaultColor() {
        return defaultColor;
    }
}
