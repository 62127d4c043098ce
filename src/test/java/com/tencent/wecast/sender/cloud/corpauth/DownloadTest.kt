/*
 * Sends the system's download-complete broadcast to the application and checks that its receiver
 * posts no InstallResultEvent and starts no activity. InstallResults records what the default
 * EventBus delivers while it is registered, and the main looper is idled so the receiver has run
 * before the asserts.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import com.tencent.wecast.service.message.InstallResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app update: only UpdateAppReceiver is reached, by the system's download-complete broadcast. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    class InstallResults {
        val events = mutableListOf<InstallResultEvent>()

        @Subscribe
        fun on(event: InstallResultEvent) {
            events += event
        }
    }

    @Test
    fun aCompletedDownloadThatIsNotOursInstallsNothingAndClosesNoScreen() {
        val app = RuntimeEnvironment.getApplication()
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Without a registered receiver the broadcast would reach nothing, and the asserts below
        // would pass for no reason.
        assertTrue(shadowOf(app).hasReceiverForIntent(complete))
        val results = InstallResults()
        EventBus.getDefault().register(results)
        try {
            app.sendBroadcast(complete)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // This is in finally because the default bus outlives the test, and a subscriber left
            // on it would collect other tests' events.
            EventBus.getDefault().unregister(results)
        }
        assertTrue(results.events.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
