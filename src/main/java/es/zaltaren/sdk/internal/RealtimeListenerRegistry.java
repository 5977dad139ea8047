package es.zaltaren.sdk.internal;

/**
 * Where listeners of the followed devices' realtime positions would be kept. The SDK registers
 * none: it only uploads this device's positions.
 */
public class RealtimeListenerRegistry {
}
