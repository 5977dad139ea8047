package es.zaltaren.sdk.internal

import android.content.Context
import android.net.ConnectivityManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Facts about this device: its identifier, its connectivity, and the formats the SDK sends them in.
 */
internal object DeviceUtils {
    private const val PREFERENCES = "zaltaren_sdk_device"
    private const val DEVICE_ID_KEY = "device_id"

    /**
     * Dates sent to the engine and the server: ISO 8601 in UTC.
     */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The device's identifier, 48 bits like a MAC address (apps can't read the real one): made at
     * random on the first call and kept in the app's preferences, so it stays for the install.
     */
    @JvmStatic
    @Synchronized
    fun deviceMacAddress(context: Context): Long {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var id = preferences.getLong(DEVICE_ID_KEY, 0L)
        if (id == 0L) {
            id = (UUID.randomUUID().mostSignificantBits and 0xFFFFFFFFFFFFL).coerceAtLeast(1L)
            preferences.edit().putLong(DEVICE_ID_KEY, id).apply()
        }
        return id
    }

    @JvmStatic
    fun makeSHA256Hash(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}

/**
 * What the device's Wi-Fi can do: MAC randomization per network comes with Android 10.
 */
internal object DeviceCapabilities {
    val virtualMacSupport: Boolean
        get() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
}
