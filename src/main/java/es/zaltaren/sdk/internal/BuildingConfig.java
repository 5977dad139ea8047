/*
 * Pairs a building identifier with its model name and download URL, and parcels them as three
 * strings in that order, which CREATOR reads back in the same order.
 */
package es.zaltaren.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.URL;

/**
 * The positioning model of a building: its name and where to download it (URL.EMPTY while the
 * building is not calibrated).
 */
public class BuildingConfig implements Parcelable {

    private final String buildingId;
    public final String modelName;
    private final URL url;

    public BuildingConfig(String buildingId, String modelName, URL url) {
        this.buildingId = buildingId;
        this.modelName = modelName;
        this.url = url;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(buildingId);
        dest.writeString(modelName);
        // url must not be null here, because getValue is called on it; a building with no model
        // uses URL.EMPTY instead.
        dest.writeString(url.getValue());
    }

    public static final Creator<BuildingConfig> CREATOR = new Creator<BuildingConfig>() {
        @Override
        public BuildingConfig createFromParcel(Parcel in) {
            String buildingId = in.readString();
            String modelName = in.readString();
            String url = in.readString();
            // An empty string is read back as the shared URL.EMPTY, and any other string is
            // wrapped in a new URL; a null string would throw at isEmpty.
            return new BuildingConfig(buildingId, modelName, url.isEmpty() ? URL.EMPTY : new URL(url));
        }

        @Override
        public BuildingConfig[] newArray(int size) {
            return new BuildingConfig[size];
        }
    };
}
