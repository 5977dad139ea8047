package com.dorreren.app

import android.os.Looper
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The app's start: MainActivity created and resumed under Robolectric with the Flutter and Marketing
 * Cloud stand-ins. Prints the push configuration it set up; given a URL, opens a notification carrying
 * it and prints what the Dart side received on channel INAPPCLICK.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler("INAPPCLICK") { method, arguments ->
            println("Dart side received on INAPPCLICK: $method($arguments)")
        }
        val push = SFMCSdk.config!!.pushModuleConfig!!
        println("Push configuration: applicationId=${push.applicationId} accessToken=${push.accessToken} " +
            "senderId=${push.senderId} serverUrl=${push.marketingCloudServerUrl} mid=${push.mid} " +
            "notificationIcon=${activity.resources.getResourceEntryName(push.notificationCustomizationOptions!!.smallIconResId)} " +
            "urlHandler=${if (push.urlHandler != null) "set" else "none"}")
        val url = System.getProperty("app.url")
        if (!url.isNullOrEmpty()) {
            println("Opening a notification carrying $url")
            Thread { SFMCSdk.openNotification(url) }.apply { start(); join() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("app.url", args.firstOrNull().orEmpty())
            val result = JUnitCore().run(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
