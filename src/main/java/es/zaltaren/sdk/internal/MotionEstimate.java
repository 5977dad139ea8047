package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public  final class MotionEstimate extends
        GeneratedMessageLite<MotionEstimate,MotionEstimate.Builder> implements
        MessageLiteOrBuilder {
  public static final int MOTIONPROB_FIELD_NUMBER = 1;
  private float motionProb_;
  /**
   * <code>float motionProb = 1;</code>
   * @param value The motionProb to set.
   */
  private void setMotionProb(float value) {
    
    motionProb_ = value;
  }

  public static final int X_FIELD_NUMBER = 2;
  private float x_;
  /**
   * <code>float x = 2;</code>
   * @param value The x to set.
   */
  private void setX(float value) {
    
    x_ = value;
  }

  public static final int Y_FIELD_NUMBER = 3;
  private float y_;
  /**
   * <code>float y = 3;</code>
   * @param value The y to set.
   */
  private void setY(float value) {
    
    y_ = value;
  }

  public static final int YAW_FIELD_NUMBER = 4;
  private float yaw_;
  /**
   * <code>float yaw = 4;</code>
   * @param value The yaw to set.
   */
  private void setYaw(float value) {
    
    yaw_ = value;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        MotionEstimate, Builder> implements
      MessageLiteOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>float motionProb = 1;</code>
     * @param value The motionProb to set.
     * @return This builder for chaining.
     */
    public Builder setMotionProb(float value) {
      copyOnWrite();
      instance.setMotionProb(value);
      return this;
    }

    /**
     * <code>float x = 2;</code>
     * @param value The x to set.
     * @return This builder for chaining.
     */
    public Builder setX(float value) {
      copyOnWrite();
      instance.setX(value);
      return this;
    }

    /**
     * <code>float y = 3;</code>
     * @param value The y to set.
     * @return This builder for chaining.
     */
    public Builder setY(float value) {
      copyOnWrite();
      instance.setY(value);
      return this;
    }

    /**
     * <code>float yaw = 4;</code>
     * @param value The yaw to set.
     * @return This builder for chaining.
     */
    public Builder setYaw(float value) {
      copyOnWrite();
      instance.setYaw(value);
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new MotionEstimate();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "motionProb_",
            "x_",
            "y_",
            "yaw_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0001\u0002" +
              "\u0001\u0003\u0001\u0004\u0001";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<MotionEstimate> parser = PARSER;
        if (parser == null) {
          synchronized (MotionEstimate.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<MotionEstimate>(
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


  private static final MotionEstimate DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MotionEstimate();
    GeneratedMessageLite.registerDefaultInstance(
      MotionEstimate.class, DEFAULT_INSTANCE);
  }

  public static MotionEstimate getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<MotionEstimate> PARSER;
}
