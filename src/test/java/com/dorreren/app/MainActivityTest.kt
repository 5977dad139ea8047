/*
 * Opens a notification from a background thread and checks that its URL reaches the Dart side
 * once, as clickCallback on channel INAPPCLICK, and on the main thread.
 */
package com.dorreren.app

import android.os.Looper
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun openedNotificationUrlReachesDartOnTheMainThread() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val received = mutableListOf<Triple<String, Any?, Boolean>>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler("INAPPCLICK") { method, arguments ->
            received += Triple(method, arguments, Looper.myLooper() == Looper.getMainLooper())
        }

        // join makes the open finish before the looper is idled, so anything it posts to the main
        // thread is already queued.
        Thread { SFMCSdk.openNotification("https://dorreren.example/offer") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(Triple("clickCallback", "https://dorreren.example/offer", true)), received)
    }
}
