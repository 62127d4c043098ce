/*
 * Walks the SDK's screens from the host activity onward. Each pass settles the current activity
 * and prints its visible texts and any dialog that is showing. It then takes the next started
 * intent that names a component, pauses the current screen, and builds and sets up that activity.
 * When no such intent is left, the loop ends and every controller built along the way is closed.
 */
package com.tencent.wecast.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start: runs ExampleHostActivity under Robolectric with the native core stand-in and prints each
 * screen it reaches and the texts it shows, following the activities started. A permission the SDK asks
 * for is granted as a user would. `mvn -B -q test -Dtest=ExampleHostRun -Dcorp=ww1 -Dauth=code -Duser=me`
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Each value can be overridden by a system property; without one, the default given here
        // is used.
        val corp = System.getProperty("corp", "ww-example")
        val auth = System.getProperty("auth", "example-auth-code")
        val user = System.getProperty("user", "example-user")
        println("host: WeCast.run(activity, \"$corp\", \"$auth\", \"$user\")")
        val intent = Intent(app, ExampleHostActivity::class.java)
            .putExtra("corpId", corp).putExtra("authCode", auth).putExtra("userName", user)
        var screen: ActivityController<out Activity> = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup()
        val screens = mutableListOf(screen)
        while (true) {
            val activity = screen.get()
            settle(activity)
            println("screen: ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
            println("  shows: ${texts(activity.window.decorView)}")
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("  dialog: ${texts(it.window!!.decorView)}") }
            // Drains the started-activity queue until an intent with an explicit component turns
            // up. Intents without a component are consumed and skipped, and an empty queue ends
            // the walk.
            val next = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null } ?: break
            println("  starts: ${next.component!!.className}")
            screen.pause()
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
            screens += screen
        }
        screens.forEach { it.close() }
    }

    /** Lets native events and delayed steps arrive; answers a permission request once, granting it. */
    private fun settle(activity: Activity) {
        var answered: Any? = null
        // Runs at most five one-second idles, so delayed steps within about five seconds of looper
        // time get to run. Each new permission request is granted in the app before the activity
        // hears the result, and a request seen again is not answered twice.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val asked = shadowOf(activity).lastRequestedPermission
            if (asked == null || asked === answered) return@repeat
            answered = asked
            println("  asks for: ${asked.requestedPermissions.joinToString()} -> granted")
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views and everything under them add nothing. Groups are walked depth first in
        // child order, and only TextViews with non-blank text are kept.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
