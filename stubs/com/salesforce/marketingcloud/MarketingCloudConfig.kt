// Stand-in for the Salesforce Marketing Cloud SDK's push configuration (the SDK is not served by any
// registry reached here): it keeps what the app sets, including the handler for URLs in opened notifications.
package com.salesforce.marketingcloud

import android.app.PendingIntent
import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(builder: Builder, val context: Context) {

    val applicationId = builder.applicationId
    val accessToken = builder.accessToken
    val senderId = builder.senderId
    val marketingCloudServerUrl = builder.marketingCloudServerUrl
    val mid = builder.mid
    val notificationCustomizationOptions = builder.notificationCustomizationOptions
    val urlHandler = builder.urlHandler

    fun interface UrlHandler {
        fun handleUrl(context: Context, url: String, urlSource: String): PendingIntent?
    }

    class Builder {
        internal var applicationId: String? = null
        internal var accessToken: String? = null
        internal var senderId: String? = null
        internal var marketingCloudServerUrl: String? = null
        internal var mid: String? = null
        internal var notificationCustomizationOptions: NotificationCustomizationOptions? = null
        internal var urlHandler: UrlHandler? = null

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setAccessToken(value: String) = apply { accessToken = value }
        fun setSenderId(value: String) = apply { senderId = value }
        fun setMarketingCloudServerUrl(value: String) = apply { marketingCloudServerUrl = value }
        fun setMid(value: String) = apply { mid = value }
        fun setNotificationCustomizationOptions(value: NotificationCustomizationOptions) = apply { notificationCustomizationOptions = value }
        fun setUrlHandler(value: UrlHandler) = apply { urlHandler = value }
        /**
         * Checks nothing, unlike the Marketing Cloud SDK's build, which rejects missing required
         * values; here a missing application ID or access token surfaces only as
         * SFMCSdk.configure's FAILURE.
         */
        fun build(context: Context) = MarketingCloudConfig(this, context)
    }

    companion object {
        fun builder() = Builder()
    }
}
