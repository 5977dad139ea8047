/*
 * An immutable error that can be parceled, built from the public fields of Builder. The
 * constructor keeps the Builder's Bundle object itself, not a copy. writeToParcel and CREATOR must
 * read and write the same order: the domain name, the code, the message, then the extras.
 */
package es.zaltaren.sdk.error;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error reported by the SDK: the domain it comes from, a numeric code, a message and extras
 * (for example the underlying error).
 */
public class Error implements Parcelable {

    public enum Domain {
        LOCATION,
        ROUTE,
        COMMUNICATION,
        INTERNAL
    }

    private final Domain domain;
    private final int code;
    private final String message;
    private final Bundle extras;

    public Error(Builder builder) {
        this.domain = builder.domain;
        this.code = builder.code;
        this.message = builder.message;
        this.extras = builder.extras;
    }

    public Domain getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "Error{domain=" + domain + ", code=" + code + ", message='" + message + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The domain is written as its constant name, or as null, and read back with valueOf, so
        // renaming a constant stops older parcels from being read.
        dest.writeString(domain == null ? null : domain.name());
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeBundle(extras);
    }

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel in) {
            Builder builder = new Builder();
            String domain = in.readString();
            builder.domain = domain == null ? null : Domain.valueOf(domain);
            builder.code = in.readInt();
            builder.message = in.readString();
            // Error's class loader lets the Bundle rebuild parcelable extras whose classes come
            // from the SDK.
            builder.extras = in.readBundle(Error.class.getClassLoader());
            return new Error(builder);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };

    public static class Builder {
        public Domain domain;
        public int code;
        public String message;
        /**
         * Each Builder starts with its own empty Bundle, so extras is only null if a caller
         * assigns null.
         */
        public Bundle extras = new Bundle();
    }
}
