// Stand-in for the Marketing Cloud SDK's notification options: the small icon that push notifications show.
package com.salesforce.marketingcloud.notifications

class NotificationCustomizationOptions private constructor(val smallIconResId: Int) {
    companion object {
        fun create(smallIconResId: Int) = NotificationCustomizationOptions(smallIconResId)
    }
}
