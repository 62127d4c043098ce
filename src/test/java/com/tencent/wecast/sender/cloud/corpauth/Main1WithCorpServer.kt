package com.tencent.wecast.sender.cloud.corpauth

import android.app.Dialog
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.tencent.wecast.jni.CppBridge
import com.tencent.wecast.sender.cloud.activity.CloudMainActivity1
import com.tencent.wecast.sender.cloud.bean.WeCastInfo
import com.tencent.wecast.stub.CorpAuthServer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** CloudMainActivity1, where the corp flows run, with corp "ww1" and CorpAuthClient pointed at the stand-in. */
class Main1WithCorpServer {
    val server = CorpAuthServer()
    val main: ActivityController<CloudMainActivity1>

    init {
        CppBridge.callJni("unInitSender")
        CppBridge.callJni("resetLocalCache")
        EventBus.getDefault().removeAllStickyEvents()
        WeCastInfo.instance.apply { usingMirror = false; corpId = "ww1"; authCode = "" }
        CloudSender.initModules(RuntimeEnvironment.getApplication())
        CorpAuthClient.getInstance().setCorpAuthUrl(server.corpAuthUrl())
        CorpAuthClient.getInstance().setConfigCenterUrl(server.configCenterUrl())
        main = Robolectric.buildActivity(CloudMainActivity1::class.java).setup()
    }

    /**
     * Also drops the callbacks initModules registered, so a later test's own ones are called, and leaves the
     * core stand-in in its default xcast mode (isUsingXCast answers the last initSender's flag).
     */
    fun stop() {
        main.destroy()
        server.stop()
        listOf("postEvent", "runOnUIThread", "GetDirByType", "GetUserInfo", "GetXcastConfig", "getDeviceInfo",
            "isPackageNameExist", "setCaptureProperty", "showToast").forEach(CppBridge::unregisterCallback)
        CloudSender.JniSenderHost.initSender(4, 6, "", "", 0, 1, "", true)
    }

    /** Answers come on JsonPostTask's thread; the screens' work on the main looper, some of it delayed. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** The next alert shown after [action]. */
    fun alertAfter(action: () -> Unit): AlertDialog {
        val before: Dialog? = ShadowDialog.getLatestDialog()
        action()
        idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it is AlertDialog } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** A button's click reaches the dialog's listener through the main looper. */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
