/*
 * Drives the camera capture classes against Robolectric's Camera and CameraManager shadows. It
 * does this either through Xcast.setProperty with a device.camera.<id>.setting variant, or by
 * building VideoCapture and VideoCapture2 with reflection and calling their methods. Calls that
 * could block run in withoutHang. Before each test the EGL14 no-object fields and GL version get
 * device-like values. After each test both camera settings are emptied, so Xcast stops what it
 * started.
 */
package com.tencent.xcast

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Size
import com.tencent.avlab.sdk.Xcast
import com.tencent.avlab.sdk.XcastVariant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Runs [block] on its own thread and gives its result; one still blocked after a few seconds is interrupted and fails. */
fun withoutHang(block: () -> Any?): Any? {
    var result: Any? = null
    val thread = Thread { result = block() }.apply { start(); join(5000) }
    // This is sampled before the interrupt, so a block that has not ended by now counts as hung
    // even if the interrupt then ends it.
    val hung = thread.isAlive
    thread.interrupt()
    // This join has no limit, so it returns only once the block has ended. It also makes the
    // block's write to result visible to this thread.
    thread.join()
    // The assert is made here, on the calling thread, because a failure thrown inside the worker
    // thread would not fail the test.
    assertFalse("hangs", hung)
    return result
}

@RunWith(RobolectricTestRunner::class)
class VideoCaptureTest {
    /**
     * XcastVariant.set changes and returns this same object, so the camera2 test's set("camera2",
     * true) adds to this field rather than to a copy. Each test gets a new instance.
     */
    private val setting = XcastVariant().set("width", 640).set("height", 480).set("fps", 15)

    @Before
    fun deviceEgl() {
        // Robolectric leaves EGL14's no-object handles null and GL_VERSION empty, where a device has
        // handle 0 and a version string; the capture thread's EGL context needs both
        for ((field, type) in listOf("EGL_NO_CONTEXT" to EGLContext::class.java,
                "EGL_NO_DISPLAY" to EGLDisplay::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java)) {
            ReflectionHelpers.setStaticField(EGL14::class.java, field,
                ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L)))
        }
        ReflectionHelpers.setStaticField(EGLUtil::class.java, "sGLVersion", 2 shl 16)
    }

    @After
    fun stopCameras() {
        // An empty variant makes Xcast stop the capture it started under that key and start
        // nothing.
        Xcast.setProperty("device.camera.0.setting", XcastVariant())
        Xcast.setProperty("device.camera.1.setting", XcastVariant())
    }

    @Test
    fun cameraStartOpensTheCameraAndStartsPreview() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Xcast answers 0 only when the capture's start("0") returned true.
        assertEquals(0, Xcast.setProperty("device.camera.0.setting", setting))
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun camera2IsSupportedAndStartOpensACaptureSession() {
        addCamera2("1", ImageFormat.YUV_420_888)
        assertTrue(ReflectionHelpers.callStaticMethod<Boolean>(VideoCapture2::class.java, "isSupportCamera2", ClassParameter.from(Context::class.java, app)))
        // camera2 = true makes Xcast build VideoCapture2 instead of VideoCapture.
        assertEquals(0, Xcast.setProperty("device.camera.1.setting", setting.set("camera2", true)))
    }

    private val app = RuntimeEnvironment.getApplication()
    private val int = Int::class.javaPrimitiveType

    /** A full camera2 device with the given preview format at 640x480 and 1280x720. */
    private fun addCamera2(id: String, format: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(format, Size(640, 480)).addOutputSize(format, Size(1280, 720)).build())
        // Registered with the shadow CameraManager under id, so the capture classes find it by
        // that id.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    private fun <T> newCapture(type: Class<T>): T = ReflectionHelpers.callConstructor(type, ClassParameter.from(Context::class.java, app),
        ClassParameter.from(Long::class.javaPrimitiveType, 0L), ClassParameter.from(Boolean::class.javaPrimitiveType, false))

    /**
     * Int arguments become int parameters and everything else becomes a String parameter, so only
     * such methods can be called. For example, call(c, "config", 640, 480, 15) finds config(int,
     * int, int), and call(c, "start", "0") finds start(String).
     */
    private fun call(capture: Any, name: String, vararg args: Any): Any? = ReflectionHelpers.callInstanceMethod(capture, name,
        *args.map { if (it is Int) ClassParameter.from(int, it) else ClassParameter.from(String::class.java, it) }.toTypedArray())

    @Test
    fun cameraRestartWithAnotherIdTakesThatCamerasInfo() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val capture = newCapture(VideoCapture::class.java)
        call(capture, "config", 640, 480, 15)
        assertEquals(true, call(capture, "start", "0"))
        call(capture, "stop")
        assertEquals(true, call(capture, "start", "1"))
        call(capture, "stop")
        // mCameraInfo holds camera 1's front-facing info after the second stop, so restarting with
        // another id replaced camera 0's info.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ReflectionHelpers.getField<Camera.CameraInfo>(capture, "mCameraInfo").facing)
    }

    @Test
    fun camera2FailuresReturnInsteadOfHanging() {
        // an NV21-only camera: ImageReader refuses NV21, so no capture session can be requested
        addCamera2("2", ImageFormat.NV21)
        val nv21 = newCapture(VideoCapture2::class.java)
        call(nv21, "config", 640, 480, 15)
        // start must return false within withoutHang's limit rather than wait for a session that
        // cannot be made.
        assertEquals(false, withoutHang { call(nv21, "start", "2") })
        call(nv21, "stop")

        // a camera with no preview format is refused before the capture thread exists; stop still returns
        addCamera2("3", ImageFormat.RAW_SENSOR)
        val raw = newCapture(VideoCapture2::class.java)
        // config is never called here, and start still returns false.
        assertEquals(false, call(raw, "start", "3"))
        call(raw, "stop")

        // a resize that cannot be posted to the capture thread
        addCamera2("1", ImageFormat.YUV_420_888)
        val capture = newCapture(VideoCapture2::class.java)
        call(capture, "config", 640, 480, 15)
        assertEquals(true, call(capture, "start", "1"))
        // After the looper quits, posts to the capture thread's handler no longer run.
        ReflectionHelpers.getField<VideoCaptureContext>(capture, "mCaptureCtx").handler.looper.quitSafely()
        // The resize to 1280x720 must then answer false within withoutHang's limit.
        assertEquals(false, withoutHang { call(capture, "config", 1280, 720, 15) })
        call(capture, "stop")
    }
}
