/*
 * Answers pixel-format and hardware-buffer queries through JNI, turning a missing native library
 * into false or 0 after logging it.
 */
package com.tencent.xcast

import android.os.Build
import android.support.annotation.AnyThread
import android.util.Log
import kotlin.jvm.JvmStatic

object RenderUtils {
    const val TAG = "RenderUtils"

    /**
     * postOnAnimation exists only from API 16.
     */
    val HAS_POST_ON_ANIMATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN

    /**
     * Queried from native code on first access and then cached for the rest of the process.
     */
    val HARDWARE_BUFFER_AVAILABLE: Boolean by lazy {
        nativeHardwareBufferAvailable()
    }

    @JvmStatic
    @AnyThread
    private external fun nativeFormatSupported(fmt: Int): Boolean

    @JvmStatic
    @AnyThread
    private external fun nativeFormatPlaneCount(fmt: Int): Int

    @JvmStatic
    @AnyThread
    private external fun nativeHardwareBufferAvailable(): Boolean

    @AnyThread
    fun isFormatSupported(fmt: Int): Boolean {
        // A missing native method makes every format count as unsupported.
        return try { nativeFormatSupported(fmt) } catch (err: UnsatisfiedLinkError) {
            Log.e(TAG, err.toString())
            false
        }
    }

    @AnyThread
    fun getFormatPlaneCount(fmt: Int): Int {
        // A missing native method reports 0 planes.
        return try { nativeFormatPlaneCount(fmt) } catch (err: UnsatisfiedLinkError) {
            Log.e(TAG, err.toString())
            0
        }
    }
}
