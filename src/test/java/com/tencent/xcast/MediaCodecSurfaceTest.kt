/*
 * Checks that the two codec surface classes release cleanly when a setup step never ran:
 * MediaCodecEncodeSurface without a canvas and MediaCodecSurface without a holder. Both are built
 * through reflection. Around each test the EGL14 no-object fields and EGLUtil.sGLVersion are given
 * device-like values and then put back.
 */
package com.tencent.xcast

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MediaCodecSurfaceTest {
    private val eglFields = listOf("EGL_NO_CONTEXT" to EGLContext::class.java,
            "EGL_NO_DISPLAY" to EGLDisplay::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java)
    /**
     * Saved in the order of eglFields, so the restore can match them by index.
     */
    private val saved = eglFields.map { ReflectionHelpers.getStaticField<Any?>(EGL14::class.java, it.first) }
    private val savedVersion = ReflectionHelpers.getStaticField<Int>(EGLUtil::class.java, "sGLVersion")

    @Before
    fun deviceEgl() {
        // Robolectric leaves EGL14's no-object handles null and has no GL version, where a device
        // has handle 0 and a version
        for ((field, type) in eglFields) {
            // Each handle type is built through its long constructor with handle 0.
            ReflectionHelpers.setStaticField(EGL14::class.java, field,
                ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L)))
        }
        // 2 shl 16 is 131072 (0x20000), which puts 2 in the high 16 bits.
        ReflectionHelpers.setStaticField(EGLUtil::class.java, "sGLVersion", 2 shl 16)
    }

    @After
    fun restoreEgl() {
        eglFields.forEachIndexed { i, (field, _) -> ReflectionHelpers.setStaticField(EGL14::class.java, field, saved[i]) }
        ReflectionHelpers.setStaticField(EGLUtil::class.java, "sGLVersion", savedVersion)
    }

    @Test
    fun releaseWithoutCanvasReleasesTheSurface() {
        // eglSetup failed or never ran, so no canvas was made
        val surface = Surface(SurfaceTexture(0))
        // Built from the Surface alone, so release runs with no EGL canvas ever made.
        ReflectionHelpers.callConstructor(MediaCodecEncodeSurface::class.java,
                ClassParameter.from(Surface::class.java, surface)).release()
        // An invalid surface afterwards shows that release let go of the Surface it was given.
        assertFalse(surface.isValid)
    }

    @Test
    fun releaseWithoutSurfaceWakesTheWaiter() {
        // createSurface failed or never ran, so there is no holder
        val codecSurface = ReflectionHelpers.callConstructor(MediaCodecSurface::class.java,
                ClassParameter.from(Int::class.javaPrimitiveType, 640), ClassParameter.from(Int::class.javaPrimitiveType, 480))
        codecSurface.release()
        // After release this answers -1 instead of waiting for a frame that will never come.
        assertEquals(-1, codecSurface.getFrameAvailable(0))
    }
}
