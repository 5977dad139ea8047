package es.zaltaren.sdk.internal

import java.text.SimpleDateFormat
import java.util.Locale

internal object DateFormats {
    /**
     * Dates in file names, e.g. "20240131_235959".
     */
    val fileDate = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /**
     * Dates sent to the server: ISO 8601 in UTC.
     */
    @JvmField
    val API_DATE_FORMAT = DeviceUtils.dateFormat
}
