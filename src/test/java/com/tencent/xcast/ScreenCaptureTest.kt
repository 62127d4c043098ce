/*
 * Drives ScreenCapture two ways. One is through CaptureAuthHelper with a permission result. The
 * other is through Xcast.setProperty with a screen-capture setting, which makes a ScreenCapture by
 * reflection and keeps it in Xcast's static captures map under that key. grantedProjection builds
 * the permission Intent around a proxy IMediaProjection, so the platform MediaProjection runs
 * without a system service. After each test the setting is emptied, which makes Xcast stop and
 * uninit the capture it made for this application.
 */
package com.tencent.xcast

import android.app.Activity
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import com.tencent.avlab.sdk.Xcast
import com.tencent.avlab.sdk.XcastVariant
import com.tencent.wecast.utils.CaptureAuthHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

/** The projection the system would grant, as the permission intent carries it; its calls go into [calls]. */
fun grantedProjection(calls: MutableList<String> = mutableListOf()): Intent {
    val binder = Binder()
    // Each call is recorded by method name. asBinder returns the carrying binder, and
    // applyVirtualDisplayFlags gives back its flags unchanged. Boolean calls answer true, int
    // calls 0, and anything else null.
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
    // Attached as the local interface, so IMediaProjection.Stub.asInterface on this binder returns
    // the proxy itself in-process.
    binder.attachInterface(projection as IInterface, IMediaProjection.Stub.DESCRIPTOR)
    return Intent().putExtras(Bundle().apply {
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
    })
}

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    /**
     * Xcast lists one screen-capture device, "screen", so this is
     * device.screen-capture.screen.setting. Its four dot-separated parts, ending in setting, are
     * what make setProperty act on it.
     */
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

        // The proxy saw start, so the projection itself was started.
        assertTrue(calls.contains("start"))
        val displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!.displays
        assertTrue(displays.any { it.name == "ScreenCapture-0" })
    }

    /** Starts a capture as the core does and hands back the ScreenCapture made for it. */
    private fun startCapture(): ScreenCapture {
        Xcast.setProperty(setting, XcastVariant().set("auth_result_code", Activity.RESULT_OK)
            .set("auth_result_data", grantedProjection()))
        // Xcast.create puts the capture in this map before init runs, so it is found here even if
        // a later step failed.
        return ReflectionHelpers.getStaticField<Map<String, ScreenCapture>>(Xcast::class.java, "captures")[setting]!!
    }

    private fun ScreenCapture.config(width: Int, height: Int): Int = ReflectionHelpers.callInstanceMethod(this, "config",
        ClassParameter.from(Int::class.javaPrimitiveType, width), ClassParameter.from(Int::class.javaPrimitiveType, height))

    private fun ScreenCapture.projection() = ReflectionHelpers.getField<MediaProjection>(this, "mMediaProjection")

    @Test
    fun restartsAfterStopAndReportsAFailedRebuild() {
        val capture = startCapture()

        // stop, then config and start again on the same permission
        capture.stop()
        assertEquals(0, capture.config(320, 480))
        assertEquals(0, capture.start())

        // a resize whose new display the projection refuses: without a callback it throws
        ReflectionHelpers.getField<MutableMap<*, *>>(capture.projection(), "mCallbacks").clear()
        // -3 is what config returns when rebuilding the display fails.
        assertEquals(-3, capture.config(480, 320))
    }

    @Test
    fun stopEndsWhileAnExternalProjectionStopWaitsOnTheImageThread() {
        val capture = startCapture()
        val imageThread = ReflectionHelpers.getField<Thread>(capture, "mImageHandlerThread")
        withoutHang {
            // This thread holds the capture's monitor through stop(). withoutHang fails the test
            // if the block is still running after its limit.
            synchronized(capture) {
                // the projection ends from outside while stop() is under way
                ReflectionHelpers.getField<Map<Any, MediaProjection.Callback>>(capture.projection(), "mCallbacks").values.forEach { it.onStop() }
                // BLOCKED means the image thread is waiting to enter a monitor, and stop() is
                // called only once it is. The loop has no limit of its own; withoutHang bounds it.
                while (imageThread.state != Thread.State.BLOCKED) Thread.sleep(1)
                capture.stop()
            }
        }
    }
}
