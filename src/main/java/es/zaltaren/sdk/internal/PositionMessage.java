package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * A location fix with its pose in the building's frame (PositionMapper.buildPositionMessage).
 */
public final class PositionMessage extends GeneratedMessageLite<
        PositionMessage, PositionMessage.PositionMessageBuilder> implements
        MessageLiteOrBuilder {
    private LocationMessage location_;
    private PoseMessage pose_;

    public static final class PositionMessageBuilder extends
            GeneratedMessageLite.Builder<PositionMessage, PositionMessageBuilder> implements
            MessageLiteOrBuilder {
        public PositionMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }

        public PositionMessageBuilder setLocation(LocationMessage.LocationMessageBuilder builderForValue) {
            copyOnWrite();
            instance.location_ = builderForValue.build();
            return this;
        }

        public PositionMessageBuilder setPose(PoseMessage.PoseMessageBuilder builderForValue) {
            copyOnWrite();
            instance.pose_ = builderForValue.build();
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
                return new PositionMessage();
            case NEW_BUILDER:
                return new PositionMessageBuilder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "location_",
                        "pose_",
                };
                String info = "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\t";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<PositionMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (PositionMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<PositionMessage>(DEFAULT_INSTANCE);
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

    private static final PositionMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new PositionMessage();
        GeneratedMessageLite.registerDefaultInstance(PositionMessage.class, DEFAULT_INSTANCE);
    }

    private static volatile Parser<PositionMessage> PARSER;

    public static PositionMessageBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
}
