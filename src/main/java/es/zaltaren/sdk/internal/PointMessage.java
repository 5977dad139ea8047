package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class PointMessage extends GeneratedMessageLite<PointMessage, PointMessage.Builder> implements
    MessageLiteOrBuilder {
  public static final int X_FIELD_NUMBER = 1;
  private float x_;
  public float getX() {
    return x_;
  }
  private void setX(float value) {
    
    x_ = value;
  }

  public static final int Y_FIELD_NUMBER = 2;
  private float y_;
  public float getY() {
    return y_;
  }
  private void setY(float value) {
    
    y_ = value;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        es.zaltaren.sdk.internal.PointMessage, Builder> implements
      MessageLiteOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }


    public Builder setX(float value) {
      copyOnWrite();
      instance.setX(value);
      return this;
    }

    public Builder setY(float value) {
      copyOnWrite();
      instance.setY(value);
      return this;
    }
  }
  @Override
  public final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new es.zaltaren.sdk.internal.PointMessage();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "x_",
            "y_",
          };
          String info =
              "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0001\u0002\u0001";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<es.zaltaren.sdk.internal.PointMessage> parser = PARSER;
        if (parser == null) {
          synchronized (es.zaltaren.sdk.internal.PointMessage.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<es.zaltaren.sdk.internal.PointMessage>(
                      DEFAULT_INSTANCE);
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


  private static final es.zaltaren.sdk.internal.PointMessage DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new PointMessage();
    GeneratedMessageLite.registerDefaultInstance(PointMessage.class, DEFAULT_INSTANCE);
  }

  public static es.zaltaren.sdk.internal.PointMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<PointMessage> PARSER;
}
