package es.zaltaren.sdk.internal;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class WifiSample extends com.google.protobuf.GeneratedMessageLite<
        WifiSample, WifiSample.Builder> implements
        MessageLiteOrBuilder {

    public static final int MAC_FIELD_NUMBER = 1;
    private long mac_;

    /**
     * <code>uint64 mac = 1;</code>
     */
    public static void setMac(WifiSample message, long value) {
        message.mac_ = value;
    }

    public static final int RSSI_FIELD_NUMBER = 2;
    private int rssi_;

    /**
     * <code>uint32 rssi = 2;</code>
     */
    public static void setRssi(WifiSample message, int value) {
        message.rssi_ = value;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    WifiSample, Builder> implements
            MessageLiteOrBuilder {
        public Builder() {
            super(WifiSample.getDefaultInstance());
        }


        /**
         * <code>uint32 rssi = 2;</code>
         */
        public Builder setRssi(int value) {
            copyOnWrite();
            WifiSample.setRssi(instance, value);
            return this;
        }

        /**
         * <code>uint64 mac = 1;</code>
         */
        public Builder setMac(long value) {
            copyOnWrite();
            WifiSample.setMac(instance, value);
            return this;
        }
    }

    private static final WifiSample DEFAULT_INSTANCE;

    static {
        WifiSample defaultInstance = new WifiSample();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                WifiSample.class, defaultInstance);
    }

    public static WifiSample getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<WifiSample> PARSER;

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new WifiSample();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "mac_",
                        "rssi_",
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0003\u0002\u000b";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<WifiSample> parser = PARSER;
                if (parser == null) {
                    synchronized (WifiSample.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<WifiSample>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }
}
