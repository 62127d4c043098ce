/*
 * Checks what CorpAuthClient.requestAuthCode leads to for a corp the server knows and for one it
 * does not. Main1WithCorpServer supplies the screen through main.get() and the corp server through
 * server; a new one is made before each test and stopped after it. Outcomes are awaited with
 * idleUntil and then read from WeCastInfo, the screen's intent, started activities and shared
 * preferences.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.content.Context.MODE_PRIVATE
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity1
import com.tencent.wecast.sender.cloud.app.activity.WeCastBindCorpActivity
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Corp auth: CorpAuthClient's ticket request, and CloudMainActivity1's answer to its RequestAuthCodeEvent. */
@RunWith(RobolectricTestRunner::class)
class CorpAuthTest {
    private lateinit var h: Main1WithCorpServer

    @Before
    fun setUp() {
        h = Main1WithCorpServer()
    }

    @After
    fun tearDown() = h.stop()

    @Test
    fun aKnownCorpsAuthCodeReinitsTheSenderWhichLogsInAndReopensTheScreen() {
        h.server.addCorp("ww2")
        val first = h.main.get()
        // ww2 is added to the server first, so the request is answered with auth-ww2.
        CorpAuthClient.getInstance().requestAuthCode("ww2", true)
        // jump() recreates the screen once the login with the new auth code succeeded
        h.idleUntil { first.isDestroyed }
        assertEquals("auth-ww2", WeCastInfo.instance.authCode)
        assertEquals("ww2", WeCastInfo.instance.corpId)
        assertTrue(first.intent.getBooleanExtra(CloudMainActivity1.SHOW_BIND_CORP_SUCCESS, false))
    }

    @Test
    fun anUnknownCorpIsRefusedWith30006AndTheUserIsSentToBindACorp() {
        val main = h.main.get()
        // A corpId preference is stored first, so the test can check that a refused corp removes
        // it.
        main.getSharedPreferences("corpId", MODE_PRIVATE).edit().putString("corpId", "nope").apply()
        CorpAuthClient.getInstance().requestAuthCode("nope", true)
        h.idleUntil { main.isFinishing }
        // The bind screen is opened by class name, with clickChangeCorp set, and the main screen
        // is finishing.
        val bind = shadowOf(main).nextStartedActivity
        assertEquals(WeCastBindCorpActivity::class.java.name, bind.component!!.className)
        assertTrue(bind.getBooleanExtra("clickChangeCorp", false))
        assertFalse(main.getSharedPreferences("corpId", MODE_PRIVATE).contains("corpId"))
    }
}
