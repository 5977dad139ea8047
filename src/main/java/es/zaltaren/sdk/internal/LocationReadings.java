package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class LocationReadings extends GeneratedMessageLite<LocationReadings, LocationReadings.Builder>
        implements MessageLiteOrBuilder {
    public static final class Builder extends GeneratedMessageLite.Builder<LocationReadings, Builder>
            implements MessageLiteOrBuilder {
        public Builder() {
            super(LocationReadings.DEFAULT_INSTANCE);
        }

        public Builder addReadings(WifiSample.Builder builder) {
            copyOnWrite();
            LocationReadings.addReadings((LocationReadings) this.instance, (WifiSample) builder.build());
            return this;
        }
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new LocationReadings();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"readings_", WifiSample.class};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<LocationReadings> parser = PARSER;
                if (parser == null) {
                    synchronized (LocationReadings.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    private static final LocationReadings DEFAULT_INSTANCE = new LocationReadings();
    public static final int READINGS_FIELD_NUMBER = 1;
    private static volatile Parser<LocationReadings> PARSER;
    private Internal.ProtobufList<WifiSample> readings_ = emptyProtobufList();

    public static LocationReadings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void addReadings(LocationReadings instance, WifiSample value) {
        value.getClass();
        if (!instance.readings_.isModifiable()) instance.readings_ = GeneratedMessageLite.mutableCopy(instance.readings_);
        instance.readings_.add(value);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(LocationReadings.class, DEFAULT_INSTANCE);
    }
}
