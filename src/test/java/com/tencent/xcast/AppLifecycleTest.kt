/*
 * Checks that AppLifecycle reports going to the background when the only activity stops at cached
 * importance, and coming back when it starts again at foreground importance. It also checks for a
 * background report on a screen-off broadcast. Nothing is reported at observer registration, since
 * the expected list starts with background.
 */
package com.tencent.xcast

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Replaces the shadow ActivityManager's process list with one entry at the given importance:
     * this app's process name with pid 1.
     */
    private fun setImportance(importance: Int) {
        val process = RunningAppProcessInfo(app.applicationInfo.processName, 1, null)
        process.importance = importance
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    @Test
    fun reportsBackgroundAndForeground() {
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        val events = mutableListOf<String>()
        AppLifecycle.create(app, Handler(Looper.getMainLooper())).addObserver(object : AppLifecycle.LifecycleObserver {
            override fun onAppForegrounded() { events += "foreground" }
            override fun onAppBackgrounded() { events += "background" }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        // Importance is lowered before the stop, so the app is no longer in the foreground when
        // the stop happens.
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        activity.pause().stop()
        // The observer was given a main-looper Handler, so idling lets anything posted to it run
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        activity.start()
        shadowOf(Looper.getMainLooper()).idle()
        // The screen-off broadcast gives a second background report even though no activity
        // stopped.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("background", "foreground", "background"), events)
    }
}
