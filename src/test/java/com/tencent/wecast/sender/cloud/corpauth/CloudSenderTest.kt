/*
 * Calls CloudSender's JNI host functions directly, with no activity involved. @Before clears the
 * native sender, its cache and sticky events, then reruns initModules; each test calls initSender
 * and login and then reads either a Recorder subscribed to EventBus or wecast.log in PathUtil's
 * log dir. The first test drains the main looper before comparing, so events posted there have
 * been delivered. @After unregisters the Recorder.
 */
package com.tencent.wecast.sender.cloud.corpauth

import android.os.Looper
import com.tencent.wecast.DeviceInfo
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.sender.cloud.corpauth.CloudSender.JniSenderHost.JniCalls
import com.tencent.wecast.service.message.CastAuthCodeErrorEvent
import com.tencent.wecast.service.message.ConfigUpdateEvent
import com.tencent.wecast.service.message.LoginFailedEvent
import com.tencent.wecast.service.message.LoginSuccessEvent
import com.tencent.wecast.utils.DeviceInfoUtil
import com.tencent.wecast.utils.LogUtil
import com.tencent.wecast.utils.PathUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The joined path: initModules, then initSender and login through the native stand-in, events to EventBus. */
@RunWith(RobolectricTestRunner::class)
class CloudSenderTest {
    /**
     * Turns each event into one string in arrival order, so a single assertEquals checks both
     * content and order.
     */
    class Recorder {
        val got = mutableListOf<String>()
        @Subscribe fun on(e: ConfigUpdateEvent) { got += "config ${e.castScheme} ${e.uiConfig}" }
        @Subscribe fun on(e: LoginSuccessEvent) { got += "login success" }
        @Subscribe fun on(e: LoginFailedEvent) { got += "login failed ${e.errorCode}" }
        @Subscribe fun on(e: CastAuthCodeErrorEvent) { got += "auth code error" }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val recorder = Recorder()

    @Before
    fun leaveNoSession() {
        CppBridge.callJni("unInitSender")
        CppBridge.callJni("resetLocalCache")
        EventBus.getDefault().removeAllStickyEvents()
        CloudSender.initModules(app)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(recorder)

    @Test
    fun initSenderAndLoginReachSubscribersWithThePassedValues() {
        EventBus.getDefault().register(recorder)
        JniCalls.initSender(4, 6, "corp-1", "auth-1", 0, 1, "", false)
        JniCalls.login("Alice")
        shadowOf(Looper.getMainLooper()).idle()
        // With auth-1 and the last flag false, the expected order is config with scheme 1 and
        // template 1, then login success.
        assertEquals(listOf("""config 1 {"template_id":1,"template_config":[]}""", "login success"), recorder.got)

        recorder.got.clear()
        // This run changes the auth code and the last flag, and expects scheme 2, an auth code
        // error, then login failure 1, in that order.
        JniCalls.initSender(4, 6, "corp-1", "", 0, 1, "", true)
        JniCalls.login("Alice")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""config 2 {"template_id":2,"template_config":[]}""", "auth code error", "login failed 1"),
            recorder.got)
    }

    /** The core asks Java for its log dir, the device id, a nickname and the xcast config; its log shows the answers. */
    @Test
    fun callbacksAnswerTheCore() {
        JniCalls.initSender(4, 6, "corp-1", "auth-1", 0, 1, "", true)
        JniCalls.login("")
        JniCalls.enterCast("1234")
        // The log is read right after the calls without draining the looper, so these lines are
        // expected to be written before the calls return.
        val log = File(PathUtil.getLogDir(app), "wecast.log").readText()
        assertTrue(log, log.contains("device ${DeviceInfo.getInstance().deviceModel}\n"))
        assertTrue(log, log.contains("as ${DeviceInfoUtil.getDeviceName()}\n"))
        assertTrue(log, log.contains("xcast config ${PathUtil.getConfFile(app)}\n"))
    }

    @Test
    fun anExceptionMessageWithAPercentSignIsLoggedAfterTheFormattedText() {
        JniCalls.initSender(4, 6, "corp-1", "auth-1", 0, 1, "", true)
        // The message has a percent sign, so it must be appended after formatting rather than used
        // as a format: n=%d with 5 gives n=5, then e: and the message as written.
        LogUtil.withTag("T").error(Exception("disk 100% full"), "n=%d", 5)
        val log = File(PathUtil.getLogDir(app), "wecast.log").readText()
        assertTrue(log, log.contains("n=5 e:disk 100% full\n"))
    }
}
