/*
 * Decides whether Wi-Fi scans are throttled from the device API level and, from API 30, the
 * WifiManager setting. ThrottleSupport holds the version checks and maps each level to a
 * ThrottleState, and isScanThrottled combines that state with the caller's flag.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

internal object WifiScanThrottle {

    /**
     * UNKNOWN is returned only for API 29.
     */
    enum class ThrottleState {
        ACTIVATED,
        DEACTIVATED,
        UNKNOWN
    }

    private val support = ThrottleSupport()

    private class ThrottleSupport {

        fun isSdkAtLeast28(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }

        // Strictly above 28, so true from API 29.
        fun isSdkAbove28(): Boolean {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
        }

        fun getThrottleState(context: Context): ThrottleState {
            // API 28 counts as ACTIVATED, API 29 as UNKNOWN, and above 29 the system setting
            // decides.
            return if (!isSdkAtLeast28()) {
                ThrottleState.DEACTIVATED
            } else if (isSdkAtLeast28() && !isSdkAbove28()) ThrottleState.ACTIVATED else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // The API 30 guard matters because isScanThrottleEnabled does not exist on earlier
                // levels.
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifiManager.isScanThrottleEnabled
                ) ThrottleState.ACTIVATED else ThrottleState.DEACTIVATED
            } else {
                ThrottleState.UNKNOWN
            }
        }
    }

    @JvmStatic
    internal fun isScanThrottled(context: Context, checkThrottlingEnabled: Boolean): Boolean {
        // True below API 28 only never; at 28 or 30+ with throttling on; at 29 only when
        // checkThrottlingEnabled is false. getThrottleState runs twice, so the system service
        // is fetched twice on 30+.
        val hasWifiTimeout = support.getThrottleState(context) == ThrottleState.ACTIVATED
                || !(support.isSdkAbove28() && checkThrottlingEnabled)
        return hasWifiTimeout && support.isSdkAtLeast28() && support.getThrottleState(context) != ThrottleState.DEACTIVATED
    }
}
