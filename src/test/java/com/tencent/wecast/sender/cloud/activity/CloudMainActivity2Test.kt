/*
 * Drives CloudMainActivity2 under Robolectric from the state set up in @Before: native sender and
 * sticky events reset, a Wi-Fi network, modules initialised, mirroring on, cast scheme 2, and
 * corp-1 logged in. Each test builds the screen, clicks its views or posts EventBus events, and
 * checks views, dialogs, toasts and WeCastInfo. Work posted to the main looper runs only when
 * idle() drains it, so a call to idle() follows every click and post. A cast needs start, then a
 * confirmed PIN, then the capture result fed back through answerCapture, in that order; cast()
 * does all three.
 */
package com.tencent.wecast.sender.cloud.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.sender.cloud.R
import com.tencent.wecast.sender.cloud.WeCast
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.sender.cloud.corpauth.CloudSender
import com.tencent.wecast.sender.cloud.corpauth.CorpAuthClient
import com.tencent.wecast.service.message.BoolMessage
import com.tencent.wecast.service.message.C2CMessageEvent
import com.tencent.wecast.service.message.CanRecoverEvent
import com.tencent.wecast.service.message.DisconnectPopupEvent
import com.tencent.wecast.service.message.NetWorkStateTipsEvent
import com.tencent.wecast.service.message.RequestAuthCodeEvent
import com.tencent.wecast.service.message.ShowTipsEvent
import com.tencent.wecast.service.message.StreamReconnectEvent
import com.tencent.wecast.stub.CorpAuthServer
import com.tencent.wecast.utils.CaptureAuthHelper
import com.tencent.wecast.WeCastConfigManager
import com.tencent.xcast.grantedProjection
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The scheme-2 main screen, started as the splash leaves it: modules up, sender initialised and logged in. */
@RunWith(RobolectricTestRunner::class)
class CloudMainActivity2Test {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CloudMainActivity2>
    /**
     * Read through the controller on every access rather than kept, so the corp-change test can
     * compare the activity before and after the screen is recreated.
     */
    private val a get() = controller.get()

    /**
     * Advances the main looper clock by the given seconds and runs what falls due by then; with 0
     * it runs only what is already due, while idle(3) is what lets the addCast alert disappear.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * The !! throws as soon as the id is missing from the current layout, so a wrong layout fails
     * at the lookup rather than at a later assertion.
     */
    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun alertText(id: Int) = v<View>(id).findViewById<TextView>(R.id.tv_alert_text)!!.text.toString()
    /**
     * Error codes start at 1 and the array at 0, so errorText(3) reads element 2 of
     * wecast_error_arr.
     */
    private fun errorText(code: Int) = a.resources.getStringArray(R.array.wecast_error_arr)[code - 1]
    /**
     * The cast throws if the latest dialog is not the support AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The events that follow initSender and login are delivered by the idle() call before the
     * caller continues.
     */
    private fun login(corp: String) {
        CloudSender.JniSenderHost.initSender(4, 6, corp, "auth-1", 0, 1, "", true)
        CloudSender.JniSenderHost.login("Alice")
        idle()
    }

    @Before
    fun startLoggedIn() {
        // Clears native sender state, its cache and sticky events left by an earlier test, so no
        // earlier login or CanRecoverEvent is seen by this one.
        CppBridge.callJni("unInitSender")
        CppBridge.callJni("resetLocalCache")
        EventBus.getDefault().removeAllStickyEvents()
        CaptureAuthHelper.setAuthResult(0, null)
        // WeCastInfo is a single shared instance, so its flags, listener and ids are reset for
        // every test.
        WeCastInfo.instance.apply { isCasting = false; isRunning = false; mStateChangeListener = null; corpId = "corp-1"; authCode = "auth-1" }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network Wi-Fi transport capabilities, so any NetworkCapabilities lookup
        // finds a Wi-Fi connection.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        CloudSender.initModules(app)
        WeCastInfo.instance.usingMirror = true
        WeCastConfigManager.getInstance().setCastScheme(2)
        login("corp-1")
    }

    /** A screen left registered would take the next test's events. */
    @After
    fun destroy() {
        // Skips tests that never built a screen and screens a test already destroyed itself, which
        // would otherwise be destroyed twice.
        if (::controller.isInitialized && !a.isDestroyed) controller.pause().stop().destroy()
    }

    private fun start() {
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        controller = Robolectric.buildActivity(CloudMainActivity2::class.java).setup()
        idle()
    }

    private fun confirm(pin: String) {
        // The PIN text enables the confirm button, so the looper is drained before the click, and
        // again after it so the click's work has run.
        v<EditText>(R.id.et_pin_code).setText(pin)
        idle()
        v<View>(R.id.btn_confirm).performClick()
        idle()
    }

    /** Answers the screen-capture request as Android does. */
    private fun answerCapture(result: Int = Activity.RESULT_OK, data: Intent = Intent()) {
        // Throws on request.intent if no activity was started for a result; the capture intent is
        // then compared with filterEquals, which ignores extras.
        val request = shadowOf(a).nextStartedActivityForResult
        val capture = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
        assertTrue(request.intent.filterEquals(capture))
        // Returning the result through the request's own intent lets Robolectric match it to the
        // request code the activity used.
        shadowOf(a).receiveResult(request.intent, result, data)
        idle()
    }

    /**
     * An empty Intent is the default capture data; tests that check real capture pass
     * grantedProjection().
     */
    private fun cast(pin: String, data: Intent = Intent()) {
        start()
        confirm(pin)
        answerCapture(data = data)
    }

    /**
     * Capture counts as running while DisplayManager lists a display whose name starts with
     * ScreenCapture.
     */
    private fun capturing() = app.getSystemService(DisplayManager::class.java)!!.displays.any { it.name.startsWith("ScreenCapture") }

    private fun receivers(): List<String> {
        val list = v<ListView>(R.id.lv_user_list)
        // The ListView wraps its adapter, so names are read from the wrapped adapter and the
        // wrapper's extra rows are left out; each row is built with getView.
        val members = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        return (0 until members.count).map {
            members.getView(it, null, list).findViewById<TextView>(R.id.tv_show_user_name)!!.text.toString()
        }
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls up to 500 times, draining the looper and then sleeping 10 ms, so work on other
        // threads gets at least about five seconds to finish; it returns on the first true and
        // otherwise fails.
        repeat(500) { idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    @Test
    fun pinConfirmedWithCapturePermissionCastsAndListsTheReceiver() {
        start()
        assertFalse(v<View>(R.id.btn_confirm).isEnabled)
        v<EditText>(R.id.et_pin_code).setText("1234")
        idle()
        assertTrue(v<View>(R.id.btn_confirm).isEnabled)

        v<View>(R.id.btn_confirm).performClick()
        // answerCapture also asserts that the click asked for screen capture before it cancels.
        answerCapture(Activity.RESULT_CANCELED)
        assertEquals(a.getString(R.string.wecast_screen_permission_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.id.layout_input_pin))

        confirm("1234")
        answerCapture()
        // The second attempt is granted, which is expected to swap PIN input for the room layout
        // and set isCasting.
        assertTrue(shown(R.id.layout_in_room) && !shown(R.id.layout_input_pin))
        assertTrue(WeCastInfo.instance.isCasting)
        assertEquals(listOf("Receiver 1234"), receivers())
    }

    @Test
    fun addCastJoinsAnotherReceiverOrAlertsWhyNot() {
        cast("1234")
        val list = v<ListView>(R.id.lv_user_list)
        // The wrapper's last row lies outside the member rows that receivers() reads; clicking it
        // is expected to reopen PIN input with a close button.
        list.adapter.getView(list.adapter.count - 1, null, list).performClick()
        assertTrue(shown(R.id.layout_input_pin) && shown(R.id.btn_close))

        confirm("5678")
        assertTrue(shown(R.id.layout_in_room))
        assertEquals(listOf("Receiver 1234", "Receiver 5678"), receivers())

        // Adding PIN 5678 again is expected to show error 3 in wca_alert, and three seconds of
        // looper time later the alert is hidden.
        list.adapter.getView(list.adapter.count - 1, null, list).performClick()
        confirm("5678")
        assertEquals(errorText(3), alertText(R.id.wca_alert))
        idle(3)
        assertFalse(shown(R.id.wca_alert))
    }

    @Test
    fun disconnectPopupStaysUntilTheStreamReconnects() {
        cast("1234")
        EventBus.getDefault().post(DisconnectPopupEvent())
        idle()
        // The popup is kept so that, after the reconnect, isShowing is read on this dialog rather
        // than on whichever dialog is latest by then.
        val popup = dialog()
        assertEquals(a.getString(R.string.wecast_check_net_tips), message(popup))

        EventBus.getDefault().post(StreamReconnectEvent())
        idle()
        assertFalse(popup.isShowing)
        assertEquals(a.getString(R.string.wecast_cast_reconnected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOpenKeyboardPutsTheWelcomeUnderTheToolbar() {
        start()
        val content = a.findViewById<View>(android.R.id.content)!!
        content.layout(content.left, content.top, content.right, content.bottom + 500) // a keyboard covers 500 px
        // The global layout callback is dispatched by hand; the expected top margin is the
        // keyboard margin plus the toolbar height, both read from dimens.
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(a.resources.getDimensionPixelSize(R.dimen.wecast_main_welcome_margin_top_with_keyboard) +
            a.resources.getDimensionPixelSize(R.dimen.wecast_toolbar_height), (v<View>(R.id.tv_welcome).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun confirmingTheNetworkDialogLeavesTheFailureDialogUp() {
        start()
        EventBus.getDefault().post(RequestAuthCodeEvent().apply { corpId = "corp-1" }) // the auth code request failed
        idle()
        // The failure dialog is kept here, because dialog() returns the network popup once that is
        // posted on top.
        val failed = dialog()
        EventBus.getDefault().post(DisconnectPopupEvent())
        idle()
        // Confirming the network popup above must not dismiss the failure dialog under it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(failed.isShowing)
    }

    /** The cast is cut as when the process dies: the core keeps it, the new screen learns of it at login. */
    private fun castCutThenStartAgain(secondsAgo: Long, data: Intent = Intent()) {
        cast("1234", data)
        controller.pause().stop().destroy()
        CloudSender.JniSenderHost.unInitSender()
        // The old cast state is cleared as a dead process would lose it, while the sticky state
        // from the new login carries the cast.
        WeCastInfo.instance.isCasting = false
        CaptureAuthHelper.setAuthResult(0, null)
        login("corp-1")
        // Moves the recorded exit back by secondsAgo * 1000 ms, so 20 gives 20000 ms; if login
        // left no sticky CanRecoverEvent, getStickyEvent returns null and this line throws.
        EventBus.getDefault().getStickyEvent(CanRecoverEvent::class.java).lastExitTime -= secondsAgo * 1000
        start()
    }

    @Test
    fun castCutAtMost25sAgoRecoversByItself() {
        castCutThenStartAgain(20)
        // The new screen asks for capture by itself, and answerCapture only grants that request.
        answerCapture()
        assertTrue(shown(R.id.layout_in_room))
        assertEquals(listOf("Receiver 1234"), receivers())
    }

    @Test
    fun endingACastStopsItsScreenCaptureAndARecoveredCastCapturesAgain() {
        cast("1234", grantedProjection())
        assertTrue(capturing())
        v<View>(R.id.btn_exit).performClick()
        idle()
        assertFalse(capturing())
        controller.pause().stop().destroy()

        castCutThenStartAgain(20, grantedProjection())
        // A recovered cast is not capturing until the fresh grant below is answered.
        assertFalse(capturing())
        answerCapture(data = grantedProjection())
        assertTrue(capturing() && shown(R.id.layout_in_room))
    }

    @Test
    fun castCutLongerAgoAsksBeforeRecovering() {
        castCutThenStartAgain(30)
        // Thirty seconds is past the limit, so no capture request is made until the recovery
        // dialog naming the receiver is confirmed; twenty seconds recovers at once.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        val ask = dialog()
        assertTrue(message(ask).contains("Receiver 1234"))

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        answerCapture()
        assertTrue(shown(R.id.layout_in_room))
    }

    @Test
    fun exitEndsTheCastAndCloseLeavesTheScreen() {
        val states = mutableListOf<Int>()
        // Registered before the cast, so the list holds every state change: READY, CASTING, then
        // READY again after exit.
        WeCast.setCastStateChangeListener(object : WeCastInfo.OnCastStateChangeListener {
            override fun onChanged(state: Int) { states += state }
        })
        cast("1234")
        v<View>(R.id.btn_exit).performClick()
        idle()
        assertTrue(shown(R.id.layout_input_pin))
        assertFalse(WeCastInfo.instance.isCasting)
        assertEquals(listOf(WeCast.CAST_STATE_READY, WeCast.CAST_STATE_CASTING, WeCast.CAST_STATE_READY), states)

        v<View>(R.id.btn_close).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun errorAndNetworkEventsShowTheirAlerts() {
        cast("12AB")
        // PIN 12AB is expected to show error 2 while PIN input stays open, so the same screen then
        // takes 1234.
        assertEquals(errorText(2), alertText(R.id.wca_alert))

        confirm("1234")
        answerCapture()
        EventBus.getDefault().post(NetWorkStateTipsEvent().apply { isDisconnected = true })
        idle()
        assertEquals(a.getString(R.string.wecast_alert_abnormal_net_text), alertText(R.id.wca_alert_in_room))
        EventBus.getDefault().post(NetWorkStateTipsEvent().apply { isDisconnected = false })
        idle()
        assertFalse(shown(R.id.wca_alert_in_room))
    }

    @Test
    fun nativeTipsFillTheDiagnosisTipsOpenedByFiveTaps() {
        cast("1234")
        // Five taps on the in-room logo open the tips panel; only the start of the tips text is
        // checked, so later lines may follow the posted one.
        repeat(5) { v<View>(R.id.iv_in_room_logo).performClick() }
        assertTrue(shown(R.id.sv_tips))
        EventBus.getDefault().post(ShowTipsEvent().apply { tips = "rtt 40ms" })
        idle()
        assertTrue(v<TextView>(R.id.tv_quality_tips).text.startsWith("rtt 40ms\n"))
    }

    @Test
    fun receiverPauseMessageTogglesXcastPauseOnlyOnChange() {
        cast("1234")
        fun receiverSays(paused: String): Boolean {
            // Each C2C message has code 2 and the text 1 or 0; the sticky BoolMessage read back
            // shows the paused state that results.
            EventBus.getDefault().post(C2CMessageEvent().apply { code = 2; message = paused })
            idle()
            return EventBus.getDefault().getStickyEvent(BoolMessage::class.java).paused
        }
        assertTrue(receiverSays("1"))
        // Repeating 1 keeps the state true.
        assertTrue(receiverSays("1"))
        assertFalse(receiverSays("0"))
    }

    @Test
    fun weCastStopClosesTheScreen() {
        start()
        WeCast.stop()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun choosingAnotherCorpReauthorisesAndLogsInToIt() {
        // CorpAuthClient is pointed at a local CorpAuthServer that knows ww2; its answers come on
        // other threads, which is why waitFor is used.
        val server = CorpAuthServer()
        try {
            server.addCorp("ww2")
            CorpAuthClient.getInstance().setCorpAuthUrl(server.corpAuthUrl())
            CorpAuthClient.getInstance().setConfigCenterUrl(server.configCenterUrl())
            start()
            a.requestChooseCorp("token", "key", "Corp ww2")
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(a.getString(R.string.wecast_confirm_change_corp, "", "Corp ww2"), message(dialog()))

            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // After confirming, the new auth code and corp id arrive, and a second of looper time
            // later the controller holds a new activity.
            waitFor { WeCastInfo.instance.authCode == "auth-ww2" }
            assertEquals("ww2", WeCastInfo.instance.corpId)
            val beforeLogin = a
            idle(1)
            assertTrue("logged in, the screen is recreated", a !== beforeLogin)
        } finally {
            server.stop()
            // Runs even when an assertion fails, so the shared CorpAuthClient does not keep the
            // stopped server's URLs for later tests.
            CorpAuthClient.getInstance().setCorpAuthUrl(null)
            CorpAuthClient.getInstance().setConfigCenterUrl(null)
        }
    }
}
