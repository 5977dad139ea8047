package es.zaltaren.sdk.internal;

import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class PoseMessage extends com.google.protobuf.GeneratedMessageLite<
        PoseMessage, PoseMessage.PoseMessageBuilder> implements
        MessageLiteOrBuilder {

    public static final int X_FIELD_NUMBER = 1;
    private float x_;
    /**
     * <code>float x = 1;</code>
     */
    public float getX() {
        return x_;
    }
    /**
     * <code>float x = 1;</code>
     */
    public static void setX(PoseMessage message, float value) {
        message.x_ = value;
    }

    public static final int Y_FIELD_NUMBER = 2;
    private float y_;
    /**
     * <code>float y = 2;</code>
     */
    public float getY() {
        return y_;
    }
    /**
     * <code>float y = 2;</code>
     */
    public static void setY(PoseMessage message, float value) {
        message.y_ = value;
    }

    public static final int Z_FIELD_NUMBER = 4;
    private float z_;
    /**
     * <code>float z = 4;</code>
     */
    public static void setZ(PoseMessage message, float value) {
        message.z_ = value;
    }

    public static final int YAW_FIELD_NUMBER = 3;
    private float yaw_;
    /**
     * <code>float yaw = 3;</code>
     */
    public float getYaw() {
        return yaw_;
    }
    /**
     * <code>float yaw = 3;</code>
     */
    public static void setYaw(PoseMessage message, float value) {
        message.yaw_ = value;
    }



    public static PoseMessage defaultInstance() {
        return DEFAULT_INSTANCE;
    }



    public static final class PoseMessageBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    PoseMessage, PoseMessageBuilder> implements
            MessageLiteOrBuilder {
        public PoseMessageBuilder() {
            super(PoseMessage.defaultInstance());
        }

        /**
         * <code>float x = 1;</code>
         */
        public PoseMessageBuilder setX(float value) {
            copyOnWrite();
            PoseMessage.setX(instance, value);
            return this;
        }

        /**
         * <code>float y = 2;</code>
         */
        public PoseMessageBuilder setY(float value) {
            copyOnWrite();
            PoseMessage.setY(instance, value);
            return this;
        }



        /**
         * <code>float yaw = 3;</code>
         */
        public PoseMessageBuilder setYaw(float value) {
            copyOnWrite();
            PoseMessage.setYaw(instance, value);
            return this;
        }

        /**
         * <code>float z = 4;</code>
         */
        public PoseMessageBuilder setZ(float value) {
            copyOnWrite();
            PoseMessage.setZ(instance, value);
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
                return new PoseMessage();
            case NEW_BUILDER:
                return new PoseMessageBuilder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "x_",
                        "y_",
                        "yaw_",
                        "z_",
                };
                String info =
                        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0001\u0002\u0001\u0003"  +
                                "\u0001\u0004\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<PoseMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (PoseMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<PoseMessage>(DEFAULT_INSTANCE);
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

    private static final PoseMessage DEFAULT_INSTANCE;

    public static PoseMessageBuilder newBuilder(PoseMessage prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }



    static {
        PoseMessage defaultInstance = new PoseMessage();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                PoseMessage.class, defaultInstance);
    }

    public static PoseMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }



    private static volatile Parser<PoseMessage> PARSER;

    public static PoseMessageBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
}
