/*
 * Configures the Marketing Cloud push SDK while the Flutter engine is being set up, and passes the
 * URLs of tapped notifications on to Dart. The SDK's URL handler moves to the UI thread and sends
 * each URL as a "clickCallback" call on the "INAPPCLICK" method channel, using the engine given to
 * configureFlutterEngine. The SDK reports its setup result to one shared InitStatusCallback.
 */
package com.dorreren.app

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.InitializationStatus
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private fun sendClickCallback(flutterEngine: FlutterEngine, url: String) {
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "INAPPCLICK");
        Log.d("mainap.kt", "before invoking method")
        // Flutter requires channel calls to be made on the platform's main thread, which is why
        // the URL handler wraps this in runOnUiThread.
        methodChannel.invokeMethod("clickCallback", url);

        Log.d("mainap.kt", "after invoking method")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The URL handler closure captures this flutterEngine, so clicks go to the engine that was
        // current when configure ran.
        SFMCSdk.configure(applicationContext as Application, SFMCSdkModuleConfig.build {
            pushModuleConfig = MarketingCloudConfig.builder().apply {
                setApplicationId("YOUR_APPLICATION_ID")
                setAccessToken("YOUR_ACCESS_TOKEN")
                setSenderId("YOUR_SENDER_ID")
                setMarketingCloudServerUrl("YOUR_MARKETING_CLOUD_SERVER_URL")
                setMid("YOUR_MID")
                // The launcher drawable is used as the notification icon.
                setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.drawable.ic_launcher))
                // Forward notification URL clicks to Flutter on the UI thread; no PendingIntent is returned.
                setUrlHandler({ context: Context, url: String, _: String ->
                    runOnUiThread {
                        sendClickCallback(flutterEngine, url)
                    }
                    null
                })
            }.build(applicationContext)
        }, InitStatusCallback.instance)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Implementing Function1 lets this class be passed where the SDK expects an
     * (InitializationStatus) -> Unit callback, and invoke hands the status to handleStatus.
     */
    private class InitStatusCallback : Function1<InitializationStatus, Unit> {
        override fun invoke(p1: InitializationStatus) {
            handleStatus(p1)
        }

        fun handleStatus(status: InitializationStatus) {
        }

        companion object {
            val instance = InitStatusCallback()
        }
    }
}
