/*
 * Wraps a texture whose properties and drawing state all live in a native peer reached through
 * JNI. The public constructor allocates the peer with nativeInit, while the private one can skip
 * that when the native side owns the peer (nativeFree). Drawing goes through onBind, which
 * attaches the canvas and calls nativeDrawPrepare, and then onUnbind, which calls nativeDrawDone.
 * recycle calls nativeRecycle, then release, then the base recycle, and release skips the base
 * release for peers the native side frees.
 */
package com.tencent.xcast

import android.support.annotation.WorkerThread
import com.tencent.avlab.sdk.Platform
import com.tencent.avlab.sdk.XcastVariant

class NativeTexture : BasicTexture {

    /**
     * When true, the peer's lifetime belongs to the native side, so release never calls the base
     * release.
     */
    private val nativeFree: Boolean

    private external fun nativeInit()
    private external fun nativeDrawPrepare(): Boolean
    private external fun nativeDrawDone()
    private external fun nativeMarkDirty()
    private external fun nativeRecycle()

    private external fun nativeGetTarget(): Int
    private external fun nativeGetTexCount(): Int
    private external fun nativeGetTexId(index: Int): Int
    private external fun nativeGetFormat(): Int
    private external fun nativeGetBlendMode(): Int
    private external fun nativeGetPaddingXY(isX: Boolean): Int
    private external fun nativeGetSize(isWidth: Boolean): Int
    private external fun nativeGetTextureSize(isWidth: Boolean): Int
    private external fun nativeGetRotateDegree(): Int

    companion object {
        private const val TAG = "NativeTexture"
        internal var LOG_TEXTURE_CREATE: Boolean = false
    }

    constructor() : super() {
        nativeFree = false
        nativeInit()
        if (LOG_TEXTURE_CREATE) {
            // Only the low 32 bits of the handle are printed, because of toInt.
            Log.i(TAG, "create.${hashCode()}.native.0x%x".format(native.toInt()))
        }
    }

    /**
     * With freeByNative true, nativeInit is skipped and the log says attach rather than create.
     */
    private constructor(freeByNative: Boolean) : super() {
        nativeFree = freeByNative
        if (!freeByNative) {
            nativeInit()
        }
        if (LOG_TEXTURE_CREATE) {
            Log.i(TAG, "attach.${hashCode()}.native.0x%x".format(native.toInt()))
        }
    }

    override fun isOpaque(): Boolean {
        // The texture counts as opaque only for this one native format value.
        return nativeGetFormat() == 6
    }

    override fun getTarget(): Int {
        return nativeGetTarget()
    }

    override fun getPaddingX(): Int {
        return nativeGetPaddingXY(true)
    }

    override fun getPaddingY(): Int {
        return nativeGetPaddingXY(false)
    }

    override fun getWidth(): Int {
        return nativeGetSize(true)
    }

    override fun getHeight(): Int {
        return nativeGetSize(false)
    }

    override fun getTextureWidth(): Int {
        return nativeGetTextureSize(true)
    }

    override fun getTextureHeight(): Int {
        return nativeGetTextureSize(false)
    }

    override fun getRotateDegree(): Int {
        return nativeGetRotateDegree()
    }

    override fun getFormat(): Int {
        return nativeGetFormat()
    }

    override fun getBlendMode(): Int {
        return nativeGetBlendMode()
    }

    override var associatedCanvas: GLCanvas?
        get() = super.associatedCanvas
        set(canvas) {
            // Compares by reference, so rebinding the same canvas does not mark the native content
            // dirty.
            if (super.associatedCanvas !== canvas) {
                nativeMarkDirty()
            }
            super.associatedCanvas = canvas
        }

    override fun getTexCount(): Int {
        return nativeGetTexCount()
    }

    override fun getTexIdByIndex(index: Int): Int {
        return nativeGetTexId(index)
    }

    @WorkerThread
    override fun onBind(canvas: GLCanvas): Boolean {
        associatedCanvas = canvas
        // If the native library is missing, prepare counts as failed instead of crashing the
        // render thread.
        val prepareResult: Boolean = try {
            nativeDrawPrepare()
        } catch (error: UnsatisfiedLinkError) {
            false
        }
        // Stores 1 on success and 0 on failure; the return value comes from isLoaded after this
        // state is set.
        _state = if (prepareResult) 1 else 0
        return isLoaded()
    }

    @WorkerThread
    override fun onUnbind() {
        try {
            nativeDrawDone()
        } catch (error: UnsatisfiedLinkError) {
            // A missing native method is only logged, so unbinding never throws.
            Platform.logInfo(error.toString())
        }
    }

    /**
     * Only logs, and only in debug builds; the backticks are needed because yield is a reserved
     * word in Kotlin.
     */
    override fun `yield`() {
        if (Platform.isDebugBuild) {
            Platform.logInfo("yield")
        }
    }

    override fun recycle() {
        if (Platform.isDebugBuild) {
            Platform.logInfo("recycle")
        }
        // The native peer is recycled first, then released, then the base class recycles its own
        // state.
        nativeRecycle()
        release()
        super.recycle()
    }

    override fun release() {
        if (LOG_TEXTURE_CREATE) {
            Log.i(TAG, "release.${hashCode()}.native.0x%x.".format(native.toInt()) + "nativeFree.$nativeFree")
        }
        if (!nativeFree) {
            super.release()
        }
    }

    /**
     * Pushes new data into the peer and returns the native result.
     */
    external fun update(data: XcastVariant): Boolean
}
