package es.zaltaren.sdk.internal

import android.app.Notification

/**
 * The foreground-service notification of the running location request, null without one.
 */
object ForegroundNotificationHolder {
    @JvmField var notification: Notification? = null
}
