/*
 * Tests the choose-corp flow of CloudMainActivity1 against a local corp server: each test sets up
 * the server's corps or return code on `h.server`, asks the screen to choose "Corp ww2", and
 * checks the alert that results, the stored preferences or the bind screen that starts. setUp
 * builds a fresh Main1WithCorpServer and takes its main screen; tearDown calls its stop().
 */
package com.tencent.wecast.sender.cloud.activity

import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.app.activity.WeCastBindCorpActivity
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient
import com.tencent.wecast.sender.cloud.corpauth.Main1WithCorpServer
import com.tencent.wecast.sender.cloud.corpauth.message
import com.tencent.wecast.sender.cloud.corpauth.press
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Choose corp / bind: CloudMainActivity1.requestChooseCorp, ChooseCorpListener and its runnables. */
@RunWith(RobolectricTestRunner::class)
class ChooseCorpTest {
    private lateinit var h: Main1WithCorpServer
    private lateinit var main: CloudMainActivity1

    @Before
    fun setUp() {
        h = Main1WithCorpServer()
        main = h.main.get()
    }

    @After
    fun tearDown() = h.stop()

    /**
     * Every test asks for the same choice, with token "tok", key "key" and name "Corp ww2", and
     * inspects the alert returned for it.
     */
    private fun choose() = h.alertAfter { main.requestChooseCorp("tok", "key", "Corp ww2") }

    @Test
    fun confirmingAnotherCorpKeepsItAndGetsItsAuthCode() {
        h.server.addCorp("ww2")
        val alert = choose()
        // The confirmation names the corp, so the user sees which one they are switching to.
        assertTrue(alert.message().contains("Corp ww2"))
        alert.press(BUTTON_POSITIVE)
        // The looper keeps running until the new corp's auth code arrives; only then are the corp
        // id and config center URL expected in their preference files.
        h.idleUntil { WeCastInfo.instance.authCode == "auth-ww2" }
        assertEquals("ww2", main.getSharedPreferences("corpId", MODE_PRIVATE).getString("corpId", null))
        assertEquals(h.server.configCenterUrl(),
            main.getSharedPreferences("configCenterUrl", MODE_PRIVATE).getString("configCenterUrl", null))
    }

    @Test
    fun confirmingACorpToBindOpensTheHostsBindScreenWithTheSign() {
        h.server.addCorp("ww2")
        // With this return code set on the server, confirming opens the bind screen instead of
        // fetching an auth code.
        h.server.setChooseRet(340021)
        choose().press(BUTTON_POSITIVE)
        val bind = shadowOf(main).nextStartedActivity
        assertEquals(WeCastBindCorpActivity::class.java.name, bind.component!!.className)
        // The sign handed to the bind screen starts with the chosen corp id, e.g. "sign-ww2-".
        assertTrue(bind.getStringExtra("tokenSign")!!.startsWith("sign-ww2-"))
        assertEquals("ww2", bind.getStringExtra("corpId"))
        assertEquals("tok", bind.getStringExtra("corpToken"))
        // The main screen finishes once the bind screen is started.
        assertTrue(main.isFinishing)
    }

    @Test
    fun theOtherAnswersOnlyInform() {
        // Three requests in a row: with no corp on the server the alert says not found; with only
        // ww1 added it shows the already-bound text formatted with the corp name; with code 340018
        // it shows token expiry.
        assertEquals(main.getString(R.string.wecast_corp_not_fount), choose().message())
        h.server.addCorp("ww1")
        assertEquals(main.getString(R.string.wecast_already_bind_corp).format("Corp ww2"), choose().message())
        h.server.setChooseRet(340018)
        assertEquals(main.getString(R.string.wecast_token_expire), choose().message())
    }

    @Test
    fun aFailedRequestOffersARetryWhoseCancelRestoresTheSavedUrls() {
        // The current URLs are saved before the config center is pointed at an unreachable local
        // port, so they can be restored later.
        CorpAuthClient.getInstance().saveUrls(main)
        CorpAuthClient.getInstance().setConfigCenterUrl("http://127.0.0.1:1")
        val alert = choose()
        assertEquals(main.getString(R.string.wecast_alert_abnormal_net_text), alert.message())
        alert.press(BUTTON_NEGATIVE)
        // Cancelling the retry puts back the saved config center URL, which is the server's own.
        assertEquals(h.server.configCenterUrl(), CorpAuthClient.getInstance().getConfigCenterUrl())
    }
}
