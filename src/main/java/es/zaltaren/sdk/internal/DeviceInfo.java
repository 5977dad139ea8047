package es.zaltaren.sdk.internal;

import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class DeviceInfo extends com.google.protobuf.GeneratedMessageLite<
        DeviceInfo, DeviceInfo.Builder> implements
        MessageLiteOrBuilder {

    public DeviceInfo() {
        deviceVendor_ = "";
        sdkVersion_ = "";
        osVersion_ = "";
        beaconFilters_ = emptyProtobufList();
    }

    private static volatile Parser<DeviceInfo> PARSER;

    public static final int USEWIFI_FIELD_NUMBER = 1;
    private boolean useWifi_;

    /**
     * <code>bool useWifi = 1;</code>
     */
    public static void setUseWifi(DeviceInfo message, boolean value) {
        message.useWifi_ = value;
    }

    public static final int USEBLE_FIELD_NUMBER = 2;
    private boolean useBle_;

    /**
     * <code>bool useBle = 2;</code>
     */
    public static void setUseBle(DeviceInfo message, boolean value) {
        message.useBle_ = value;
    }

    public static final int ENABLEWIFIVIRTUALMACSUPPORT_FIELD_NUMBER = 8;
    private boolean enableWifiVirtualMacSupport_;

    /**
     * <code>bool enableWifiVirtualMacSupport = 8;</code>
     */
    public static void setEnableWifiVirtualMacSupport(DeviceInfo message, boolean value) {
        message.enableWifiVirtualMacSupport_ = value;
    }

    public static final int USEACCELEROMETER_FIELD_NUMBER = 7;
    private boolean useAccelerometer_;

    /**
     * <code>bool useAccelerometer = 7;</code>
     */
    public static void setUseAccelerometer(DeviceInfo message, boolean value) {
        message.useAccelerometer_ = value;
    }

    public static final int DEVICEID_FIELD_NUMBER = 9;
    private long deviceId_;

    /**
     * <code>uint64 deviceId = 9;</code>
     */
    public static void setDeviceId(DeviceInfo message, long value) {
        message.deviceId_ = value;
    }

    public static final int BEACONFILTERS_FIELD_NUMBER = 6;
    private Internal.ProtobufList<BeaconFilter2> beaconFilters_;

    private void ensureBeaconFiltersIsMutable() {
        if (!beaconFilters_.isModifiable()) {
            beaconFilters_ =
                    com.google.protobuf.GeneratedMessageLite.mutableCopy(beaconFilters_);
        }
    }

    public static void addBeaconFilters(DeviceInfo message, BeaconFilter2 value) {
        value.getClass();
        message.ensureBeaconFiltersIsMutable();
        message.beaconFilters_.add(value);
    }

    public static final int DEVICEVENDOR_FIELD_NUMBER = 3;
    private String deviceVendor_;

    /**
     * <code>string deviceVendor = 3;</code>
     */
    public static void setDeviceVendor(
            DeviceInfo message, String value) {
        value.getClass();
        message.deviceVendor_ = value;
    }

    public static final int SDKVERSION_FIELD_NUMBER = 4;
    private String sdkVersion_;

    /**
     * <code>string sdkVersion = 4;</code>
     */
    public static void setSdkVersion(
            DeviceInfo message, String value) {
        value.getClass();
        message.sdkVersion_ = value;
    }

    public static final int OSVERSION_FIELD_NUMBER = 5;
    private String osVersion_;

    /**
     * <code>string osVersion = 5;</code>
     */
    public static void setOsVersion(
            DeviceInfo message, String value) {
        value.getClass();
        message.osVersion_ = value;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static DeviceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceInfo();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "useWifi_",
                        "useBle_",
                        "deviceVendor_",
                        "sdkVersion_",
                        "osVersion_",
                        "beaconFilters_",
                        BeaconFilter2.class,
                        "useAccelerometer_",
                        "enableWifiVirtualMacSupport_",
                        "deviceId_",
                };
                String info =
                        "\u0000\t\u0000\u0000\u0001\t\t\u0000\u0001\u0000\u0001\u0007\u0002\u0007\u0003\u0208\u0004\u0208\u0005\u0208\u0006" +
                                "\u001b\u0007\u0007\b\u0007\t\u0003";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<DeviceInfo> parser = PARSER;
                if (parser == null) {
                    synchronized (DeviceInfo.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<DeviceInfo>(DEFAULT_INSTANCE);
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

    private static final DeviceInfo DEFAULT_INSTANCE;

    static {
        DeviceInfo defaultInstance = new DeviceInfo();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                DeviceInfo.class, defaultInstance);
    }

    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    DeviceInfo, Builder> implements
            MessageLiteOrBuilder {
        public Builder() {
            super(DeviceInfo.getDefaultInstance());
        }


        /**
         * <code>uint64 deviceId = 9;</code>
         */
        public Builder setDeviceId(long value) {
            copyOnWrite();
            DeviceInfo.setDeviceId(instance, value);
            return this;
        }

        public Builder addBeaconFilters(BeaconFilter2 value) {
            copyOnWrite();
            DeviceInfo.addBeaconFilters(instance, value);
            return this;
        }

        /**
         * <code>string deviceVendor = 3;</code>
         */
        public Builder setDeviceVendor(
                String value) {
            copyOnWrite();
            DeviceInfo.setDeviceVendor(instance, value);
            return this;
        }


        /**
         * <code>bool enableWifiVirtualMacSupport = 8;</code>
         */
        public Builder setEnableWifiVirtualMacSupport(boolean value) {
            copyOnWrite();
            DeviceInfo.setEnableWifiVirtualMacSupport(instance, value);
            return this;
        }

        /**
         * <code>string osVersion = 5;</code>
         */
        public Builder setOsVersion(
                String value) {
            copyOnWrite();
            DeviceInfo.setOsVersion(instance, value);
            return this;
        }

        /**
         * <code>bool useAccelerometer = 7;</code>
         */
        public Builder setUseAccelerometer(boolean value) {
            copyOnWrite();
            DeviceInfo.setUseAccelerometer(instance, value);
            return this;
        }

        /**
         * <code>string sdkVersion = 4;</code>
         */
        public Builder setSdkVersion(
                String value) {
            copyOnWrite();
            DeviceInfo.setSdkVersion(instance, value);
            return this;
        }

        /**
         * <code>bool useBle = 2;</code>
         */
        public Builder setUseBle(boolean value) {
            copyOnWrite();
            DeviceInfo.setUseBle(instance, value);
            return this;
        }

        /**
         * <code>bool useWifi = 1;</code>
         */
        public Builder setUseWifi(boolean value) {
            copyOnWrite();
            DeviceInfo.setUseWifi(instance, value);
            return this;
        }
    }

}
