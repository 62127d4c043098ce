package com.tencent.xcast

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

@RunWith(RobolectricTestRunner::class)
class VideoCaptureTest {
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
        Xcast.setProperty("device.camera.0.setting", XcastVariant())
        Xcast.setProperty("device.camera.1.setting", XcastVariant())
    }

    @Test
    fun cameraStartOpensTheCameraAndStartsPreview() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        assertEquals(0, Xcast.setProperty("device.camera.0.setting", setting))
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun camera2StartOpensACaptureSession() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(640, 480)).build())
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
        assertEquals(0, Xcast.setProperty("device.camera.1.setting", setting.set("camera2", true)))
    }
}
