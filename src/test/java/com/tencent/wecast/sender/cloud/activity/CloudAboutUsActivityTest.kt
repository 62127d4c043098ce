/*
 * Opens CloudAboutUsActivity with a package versionName set in advance, then checks the version
 * text, that each of the two links opens CloudWebViewActivity with its URL, and that the close
 * button finishes the screen.
 */
package com.tencent.wecast.sender.cloud.activity

import android.view.View
import android.widget.TextView
import com.tencent.wecast.sender.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudAboutUsActivityTest {
    @Test
    fun showsTheAppVersionAndOpensItsLinksInTheWebView() {
        val app = RuntimeEnvironment.getApplication()
        // The version has to be in the package info before the activity is built, because the
        // screen reads it while being created.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1.0"
        val screen = Robolectric.buildActivity(CloudAboutUsActivity::class.java).setup().get()
        assertEquals(screen.getString(R.string.wecast_version).format("3.1.0"),
            screen.findViewById<TextView>(R.id.tv_about_us_version)!!.text.toString())

        // Each link is paired with the URL its page must receive in the "webUrl" extra.
        for ((link, url) in listOf(R.id.tv_about_us_service_agreement to "https://docs.example/eula.html",
                R.id.tv_about_us_privacy_protocol to "https://docs.example/privacypolicy.html")) {
            screen.findViewById<View>(link)!!.performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the page from its own click.
            val page = shadowOf(screen).nextStartedActivity
            assertEquals(CloudWebViewActivity::class.java.name, page.component!!.className)
            assertEquals(url, page.getStringExtra("webUrl"))
        }
        screen.findViewById<View>(R.id.btn_close)!!.performClick()
        assertTrue(screen.isFinishing)
    }
}
