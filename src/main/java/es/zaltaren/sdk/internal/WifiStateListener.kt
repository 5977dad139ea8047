package es.zaltaren.sdk.internal

/**
 * Given to the Wi-Fi scanner by the SDK: with one, a throttled or deactivated Wi-Fi scan is told to
 * the running calibration and location request.
 */
interface WifiStateListener
