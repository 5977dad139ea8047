package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * An Android location fix as the engine reads it (PositionMapper).
 */
public final class LocationMessage extends GeneratedMessageLite<
        LocationMessage, LocationMessage.LocationMessageBuilder> implements
        MessageLiteOrBuilder {
    private float latitude_;
    private float longitude_;
    private float accuracy_;
    private float bearing_;
    private float speed_;
    private double altitude_;
    private long time_;
    private float bearingAccuracy_;
    private float speedAccuracy_;
    private float verticalAccuracy_;

    public static final class LocationMessageBuilder extends
            GeneratedMessageLite.Builder<LocationMessage, LocationMessageBuilder> implements
            MessageLiteOrBuilder {
        public LocationMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public LocationMessageBuilder setLatitude(float value) {
            copyOnWrite();
            instance.latitude_ = value;
            return this;
        }

        public LocationMessageBuilder setLongitude(float value) {
            copyOnWrite();
            instance.longitude_ = value;
            return this;
        }

        public LocationMessageBuilder setAccuracy(float value) {
            copyOnWrite();
            instance.accuracy_ = value;
            return this;
        }

        public LocationMessageBuilder setBearing(float value) {
            copyOnWrite();
            instance.bearing_ = value;
            return this;
        }

        public LocationMessageBuilder setSpeed(float value) {
            copyOnWrite();
            instance.speed_ = value;
            return this;
        }

        public LocationMessageBuilder setAltitude(double value) {
            copyOnWrite();
            instance.altitude_ = value;
            return this;
        }

        public LocationMessageBuilder setTime(long value) {
            copyOnWrite();
            instance.time_ = value;
            return this;
        }

        public LocationMessageBuilder setBearingAccuracy(float value) {
            copyOnWrite();
            instance.bearingAccuracy_ = value;
            return this;
        }

        public LocationMessageBuilder setSpeedAccuracy(float value) {
            copyOnWrite();
            instance.speedAccuracy_ = value;
            return this;
        }

        public LocationMessageBuilder setVerticalAccuracy(float value) {
            copyOnWrite();
            instance.verticalAccuracy_ = value;
            return this;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new LocationMessage();
            case NEW_BUILDER:
                return new LocationMessageBuilder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "latitude_",
                        "longitude_",
                        "accuracy_",
                        "bearing_",
                        "speed_",
                        "altitude_",
                        "time_",
                        "bearingAccuracy_",
                        "speedAccuracy_",
                        "verticalAccuracy_",
                };
                String info =
                        "\u0000\n\u0000\u0000\u0001\n\n\u0000\u0000\u0000\u0001\u0001\u0002\u0001\u0003\u0001" +
                                "\u0004\u0001\u0005\u0001\u0006\u0000\u0007\u0003\b\u0001\t\u0001\n\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<LocationMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (LocationMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<LocationMessage>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
        }
        throw new UnsupportedOperationException();
    }

    private static final LocationMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new LocationMessage();
        GeneratedMessageLite.registerDefaultInstance(LocationMessage.class, DEFAULT_INSTANCE);
    }

    private static volatile Parser<LocationMessage> PARSER;

    public static LocationMessageBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
}
