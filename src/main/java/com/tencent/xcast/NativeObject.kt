package com.tencent.xcast

abstract class NativeObject {
    // Handle of the native peer; the field name is used by native code.
    private var native_: Long = 0L

    protected var native: Long
        get() = native_
        set(value) {
            native_ = value
        }

    /**
     * Frees the native peer; subclasses may skip this when native code owns the peer.
     */
    open fun release() {
        nativeRelease()
    }

    private external fun nativeRelease()
}
