package com.tencent.wecast.sender.cloud.activity

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.tencent.wecast.sender.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CloudWebViewActivityTest {
    private val page = "https://docs.example/eula.html"

    private fun open() = Robolectric.buildActivity(CloudWebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CloudWebViewActivity::class.java)
            .putExtra("title", "Bind").putExtra("webUrl", page).putExtra("changeCrop", true)).setup().get()

    private fun CloudWebViewActivity.follow(link: String): Boolean {
        val webView = findViewById<WebView>(R.id.wv_wecast)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
    }

    /** A link parameter as the bind page writes it: URL-encoded, Base64, URL-encoded. */
    private fun p(value: String) = URLEncoder.encode(
        Base64.getEncoder().encodeToString(URLEncoder.encode(value, "UTF-8").toByteArray()), "UTF-8")

    @Test
    fun loadsItsPageUnderItsTitle() {
        val screen = open()
        assertEquals(page, shadowOf(screen.findViewById<WebView>(R.id.wv_wecast)).lastLoadedUrl)
        assertEquals("Bind", screen.findViewById<TextView>(R.id.tv_webview_title)!!.text.toString())
    }

    @Test
    fun aBindLinkHandsTheCorpDataBackToItsCaller() {
        val screen = open()
        // ct, cn, tk, cau and ccu come back as corpToken, corpName, tokenKey, corpAuthUrl and
        // configCenterUrl; pf is sent but not checked.
        assertTrue(screen.follow("wecast://bind?ct=${p("tok")}&cn=${p("Corp ww2")}&tk=${p("key")}&pf=${p("1")}" +
                "&cau=${p("http://127.0.0.1:8/auth")}&ccu=${p("http://127.0.0.1:8")}"))
        assertTrue(screen.isFinishing)
        assertEquals(RESULT_OK, shadowOf(screen).resultCode)
        val data = shadowOf(screen).resultIntent
        assertEquals(listOf("tok", "Corp ww2", "key", "http://127.0.0.1:8/auth", "http://127.0.0.1:8"),
            listOf("corpToken", "corpName", "tokenKey", "corpAuthUrl", "configCenterUrl").map { data.getStringExtra(it) })
        // The changeCrop flag from the opening intent is expected back in the result.
        assertTrue(data.getBooleanExtra("changeCrop", false))
    }

    @Test
    fun aBindLinkWithoutItsTokenIsRefusedAndTheScreenStays() {
        val screen = open()
        assertFalse(screen.follow("wecast://bind?cn=${p("Corp ww2")}&tk=${p("key")}&pf=${p("0")}"))
        assertFalse(screen.isFinishing)
    }
}
