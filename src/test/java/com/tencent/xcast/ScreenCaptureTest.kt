package com.tencent.xcast

import android.app.Activity
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import com.tencent.avlab.sdk.Xcast
import com.tencent.avlab.sdk.XcastVariant
import com.tencent.wecast.utils.CaptureAuthHelper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/** The projection the system would grant, as the permission intent carries it; its calls go into [calls]. */
fun grantedProjection(calls: MutableList<String> = mutableListOf()): Intent {
    val binder = Binder()
    val projection = Proxy.newProxyInstance(ScreenCaptureTest::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
        calls += m.name
        when {
            m.name == "asBinder" -> binder
            m.name == "applyVirtualDisplayFlags" -> args[0]
            m.returnType == Boolean::class.javaPrimitiveType -> true
            m.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    }
    binder.attachInterface(projection as IInterface, IMediaProjection.Stub.DESCRIPTOR)
    return Intent().putExtras(Bundle().apply {
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
    })
}

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val setting = "device.screen-capture.${Xcast.getProperty("device.screen-capture").strAt(0)}.setting"

    @After
    fun stopCapture() {
        Xcast.setProperty(setting, XcastVariant())
    }

    @Test
    fun permissionResultStartsCaptureOnAVirtualDisplay() {
        val calls = mutableListOf<String>()
        val data = grantedProjection(calls)

        // handed on as the native side's setCaptureProperty does
        CaptureAuthHelper.setAuthResult(Activity.RESULT_OK, data)
        CaptureAuthHelper.applyScreenCaptureSetting()

        assertTrue(calls.contains("start"))
        val displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!.displays
        assertTrue(displays.any { it.name == "ScreenCapture-0" })
    }
}
