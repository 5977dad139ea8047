package es.zaltaren.sdk.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf type {@code SensorEvent2}
 */
public final class SensorEvent2 extends
        GeneratedMessageLite<SensorEvent2, SensorEvent2.Builder> implements
        MessageLiteOrBuilder {
  public SensorEvent2() {
  }
  private int eventInfoCase_ = 0;
  private Object eventInfo_;
  public enum EventInfoCase {
    GT(2),
    WIFI(3),
    BLE(4),
    MAG(5),
    INERTIAL(6),
    GNSSSATELLITES(7),
    GNSSLOCATION(8),
    ACCEVENT(9),
    GYROEVENT(10),
    COARSELOCATION(11),
    COMPASS(12),
    GNSSGLOBALLOCATION(13),
    COARSEGLOBALLOCATION(14),
    BAROMETER(15),
    EVENTINFO_NOT_SET(0);
    EventInfoCase(int value) {
    }

    public static EventInfoCase forNumber(int value) {
      switch (value) {
        case 2: return GT;
        case 3: return WIFI;
        case 4: return BLE;
        case 5: return MAG;
        case 6: return INERTIAL;
        case 7: return GNSSSATELLITES;
        case 8: return GNSSLOCATION;
        case 9: return ACCEVENT;
        case 10: return GYROEVENT;
        case 11: return COARSELOCATION;
        case 12: return COMPASS;
        case 13: return GNSSGLOBALLOCATION;
        case 14: return COARSEGLOBALLOCATION;
        case 15: return BAROMETER;
        case 0: return EVENTINFO_NOT_SET;
        default: return null;
      }
    }
  };

  public EventInfoCase
  getEventInfoCase() {
    return EventInfoCase.forNumber(
        eventInfoCase_);
  }

  public static final int TIMESTAMP_FIELD_NUMBER = 1;
  private long timestamp_;
  /**
   * <code>uint64 timestamp = 1;</code>
   * @param value The timestamp to set.
   */
  public static void setTimestamp(SensorEvent2 instance, long value) {

    instance.timestamp_ = value;
  }

  public static final int GT_FIELD_NUMBER = 2;
  /**
   * <code>.PointMessage gt = 2;</code>
   * @return The gt.
   */
  public PointMessage getGt() {
    if (eventInfoCase_ == 2) {
       return (PointMessage) eventInfo_;
    }
    return PointMessage.getDefaultInstance();
  }
  /**
   * <code>.PointMessage gt = 2;</code>
   */
  public static void setGt(SensorEvent2 instance,
      PointMessage value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 2;
  }

  public static final int WIFI_FIELD_NUMBER = 3;
  /**
   * <code>.LocationReadings wifi = 3;</code>
   */
  public static void setWifi(SensorEvent2 instance,
      LocationReadings value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 3;
  }

  public static final int BLE_FIELD_NUMBER = 4;
  /**
   * <code>.BleEvent ble = 4;</code>
   */
  public static void setBle(SensorEvent2 instance, BleEvent value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 4;
  }

  public static final int MAG_FIELD_NUMBER = 5;
  /**
   * <code>.MagEvent mag = 5;</code>
   */
  public static void setMag(SensorEvent2 instance, MagEvent value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 5;
  }

  public static final int INERTIAL_FIELD_NUMBER = 6;
  /**
   * <code>.MotionEstimate inertial = 6;</code>
   */
  public static void setInertial(SensorEvent2 instance, MotionEstimate value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 6;
  }

  public static final int GNSSSATELLITES_FIELD_NUMBER = 7;

  public static final int GNSSLOCATION_FIELD_NUMBER = 8;

  public static final int ACCEVENT_FIELD_NUMBER = 9;
  /**
   * <code>.AccEvent accEvent = 9;</code>
   */
  public static void setAccEvent(SensorEvent2 instance, AccEvent value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 9;
  }

  public static final int GYROEVENT_FIELD_NUMBER = 10;
  /**
   * <code>.GyroEvent gyroEvent = 10;</code>
   */
  public static void setGyroEvent(SensorEvent2 instance,
      GyroEvent value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 10;
  }

  public static final int COARSELOCATION_FIELD_NUMBER = 11;

  public static final int COMPASS_FIELD_NUMBER = 12;

  public static final int GNSSGLOBALLOCATION_FIELD_NUMBER = 13;

  public static final int COARSEGLOBALLOCATION_FIELD_NUMBER = 14;

  public static final int BAROMETER_FIELD_NUMBER = 15;
  /**
   * <code>.BarometerEvent barometer = 15;</code>
   */
  public static void setBarometer(SensorEvent2 instance,
      BarometerEvent value) {
    value.getClass();
  instance.eventInfo_ = value;
    instance.eventInfoCase_ = 15;
  }


  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }

  /**
   * Protobuf type {@code SensorEvent2}
   */
  public static final class Builder extends
          GeneratedMessageLite.Builder<
                  SensorEvent2, Builder> implements
          MessageLiteOrBuilder {
    public Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <code>uint64 timestamp = 1;</code>
     * @param value The timestamp to set.
     * @return This builder for chaining.
     */
    public Builder setTimestamp(long value) {
      copyOnWrite();
      SensorEvent2.setTimestamp(instance, value);
      return this;
    }

    /**
     * <code>.PointMessage gt = 2;</code>
     */
    public Builder setGt(
        PointMessage.Builder builderForValue) {
      copyOnWrite();
      SensorEvent2.setGt(instance, builderForValue.build());
      return this;
    }

    /**
     * <code>.LocationReadings wifi = 3;</code>
     */
    public Builder setWifi(LocationReadings.Builder builderForValue) {
      copyOnWrite();
      SensorEvent2.setWifi(instance, builderForValue.build());
      return this;
    }

    /**
     * <code>.BleEvent ble = 4;</code>
     */
    public Builder setBle(BleEvent builderForValue) {
      copyOnWrite();
      SensorEvent2.setBle(instance, builderForValue);
      return this;
    }

    /**
     * <code>.MagEvent mag = 5;</code>
     */
    public Builder setMag(MagEvent.Builder builderForValue) {
      copyOnWrite();
      SensorEvent2.setMag(instance, builderForValue.build());
      return this;
    }

    /**
     * <code>.MotionEstimate inertial = 6;</code>
     */
    public Builder setInertial(MotionEstimate.Builder builderForValue) {
      copyOnWrite();
      SensorEvent2.setInertial(instance, builderForValue.build());
      return this;
    }

    /**
     * <code>.AccEvent accEvent = 9;</code>
     */
    public Builder setAccEvent(AccEvent.Builder builderForValue) {
      copyOnWrite();
      SensorEvent2.setAccEvent(instance, builderForValue.build());
      return this;
    }

    /**
     * <code>.GyroEvent gyroEvent = 10;</code>
     */
    public Builder setGyroEvent(GyroEvent builderForValue) {
      copyOnWrite();
      SensorEvent2.setGyroEvent(instance, builderForValue);
      return this;
    }

    /**
     * <code>.BarometerEvent barometer = 15;</code>
     */
    public Builder setBarometer(BarometerEvent builderForValue) {
      copyOnWrite();
      SensorEvent2.setBarometer(instance, builderForValue);
      return this;
    }


  }

  /** @noinspection rawtypes*/
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  public final Object dynamicMethod(
          MethodToInvoke method,
          Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new SensorEvent2();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[]{
            "eventInfo_",
            "eventInfoCase_",
            "timestamp_",
            PointMessage.class,
            LocationReadings.class,
            BleEvent.class,
            MagEvent.class,
            MotionEstimate.class,
            GnssSatellitesEvent.class,
            LocationEvent.class,
            AccEvent.class,
            GyroEvent.class,
            LocationEvent.class,
            CompassEvent.class,
            PositionMessage.class,
            PositionMessage.class,
            BarometerEvent.class,
     };
        String info =
            "\u0000\u000f\u0001\u0000\u0001\u000f\u000f\u0000\u0000\u0000\u0001\u0003\u0002"+
                "<\u0000\u0003<\u0000\u0004<\u0000\u0005<\u0000\u0006<\u0000\u0007<\u0000\b<"+
            "\u0000\t<\u0000\n<\u0000\u000b<\u0000\f<\u0000\r<\u0000\u000e<\u0000\u000f"+
                "<\u0000";
        return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<SensorEvent2> parser = PARSER;
        if (parser == null) {
          synchronized (SensorEvent2.class) {
            parser = PARSER;
            if (parser == null) {
              PARSER =
                  parser =
                      new DefaultInstanceBasedParser<SensorEvent2>(
                          DEFAULT_INSTANCE);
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


  // @@protoc_insertion_point(class_scope:SensorEvent2)
  private static final SensorEvent2 DEFAULT_INSTANCE;
  static {
    SensorEvent2 defaultInstance = new SensorEvent2();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      SensorEvent2.class, defaultInstance);
  }

  public static SensorEvent2 getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<SensorEvent2> PARSER;
}
