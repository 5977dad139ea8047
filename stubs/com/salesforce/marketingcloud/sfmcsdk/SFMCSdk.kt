// Stand-in for the Marketing Cloud SDK's entry point. No push service is reached: it keeps the
// configuration, reports the initialization status to the callback, and, when a notification carrying a
// URL is opened, hands the context and URL to the configured URL handler.
package com.salesforce.marketingcloud.sfmcsdk

import android.app.Application
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus.Status

object SFMCSdk {

    var config: SFMCSdkModuleConfig? = null
        private set

    fun configure(context: Application, config: SFMCSdkModuleConfig, callback: (InitializationStatus) -> Unit) {
        val push = config.pushModuleConfig
        val missing = listOf("applicationId" to push?.applicationId, "accessToken" to push?.accessToken)
            .filter { it.second.isNullOrBlank() }.map { it.first }
        if (push == null || missing.isNotEmpty()) {
            callback(InitializationStatus(Status.FAILURE, if (push == null) "no push module configuration" else "missing $missing"))
            return
        }
        this.config = config
        callback(InitializationStatus(Status.SUCCESS, "push module configured"))
    }

    /** A push notification carrying [url] was opened. */
    fun openNotification(url: String) {
        val push = checkNotNull(config?.pushModuleConfig) { "SFMCSdk is not configured" }
        push.urlHandler?.handleUrl(push.context, url, "action")
    }
}
