/*
 * Hosts a full-screen GL content pane that holds video views, each keyed by a source string.
 * create builds a GLSurfaceView, makes this helper its content pane and adds it to the caller's
 * FrameLayout. pause and resume are forwarded to that surface view, and destroy removes all
 * components and detaches the surface. Video views are kept as ordinary components and found by a
 * linear scan over their viewId. The companion's debugFlags bitmask turns the logging switches of
 * the render classes on and off.
 */
package com.tencent.xcast

import android.graphics.Color
import android.support.annotation.MainThread
import android.view.ViewGroup
import android.widget.FrameLayout

open class GLViewHelper @MainThread constructor() : GLView() {

    companion object {
        /**
         * Each flag is a distinct power of two, so flags can be OR-ed together; for example
         * DEBUG_FPS or DEBUG_CANVAS gives 0x11.
         */
        const val DEBUG_FPS = 0x0001

        const val DEBUG_INVALIDATE = 0x0002

        const val DEBUG_DRAWING_STAT = 0x0004

        const val DEBUG_PROFILE_SLOW_ONLY = 0x0008

        const val DEBUG_CANVAS = 0x0010

        const val DEBUG_SURFACE = 0x0020

        const val DEBUG_THREADS = 0x0040

        const val DEBUG_RENDERING = 0x0080

        const val DEBUG_VIEW_ATTACH = 0x0100

        const val DEBUG_PAUSE_RESUME = 0x0200

        const val DEBUG_TEXTURE_CREATE = 0x0400

        const val DEBUG_EGL_CREATE = 0x0800

        // Propagates each debug bit to the matching logging switch of the render classes.
        var debugFlags: Int = 0
            set(newValue) {
                field = newValue
                GLRootImpl.DEBUG_FPS = (newValue and DEBUG_FPS) != 0
                GLStateHolder.DEBUG_INVALIDATE = (newValue and DEBUG_INVALIDATE) != 0
                GLRootImpl.DEBUG_DRAWING_STAT = (newValue and DEBUG_DRAWING_STAT) != 0
                GLRootImpl.DEBUG_PROFILE_SLOW_ONLY = (newValue and DEBUG_PROFILE_SLOW_ONLY) != 0
                GLRootImpl.LOG_ATTACH_DETACH = (newValue and DEBUG_VIEW_ATTACH) != 0

                GLES20Canvas.DEBUG_LOG = (newValue and DEBUG_CANVAS) != 0

                EGLCore.LOG_EGL = (newValue and DEBUG_EGL_CREATE) != 0

                NativeTexture.LOG_TEXTURE_CREATE = (newValue and DEBUG_TEXTURE_CREATE) != 0

                GLThread.LOG_PAUSE_RESUME = (newValue and DEBUG_PAUSE_RESUME) != 0
                GLThread.LOG_SURFACE = (newValue and DEBUG_SURFACE) != 0
                GLThread.LOG_THREADS = (newValue and DEBUG_THREADS) != 0
                GLThread.LOG_RENDERER = (newValue and DEBUG_RENDERING) != 0
                // Draw-frame logging has no bit of its own and follows DEBUG_RENDERING, so setting
                // 0x0081 enables FPS logging and both renderer logs.
                GLThread.LOG_RENDERER_DRAW_FRAME = GLThread.LOG_RENDERER
            }
    }

    /**
     * Stays null until create runs and again after destroy, so pause and resume return null at
     * those times.
     */
    protected open var rootView: GLSurfaceView? = null
    protected open var rootViewParent: FrameLayout? = null

    init {
        // Makes the helper fill the GLSurfaceView it is drawn in.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @MainThread
    fun create(view: FrameLayout): Boolean {
        val context = view.context
        setBackgroundColor(Color.BLACK)
        // The surface view renders this helper as its content pane, which is why the helper must
        // exist before create is called.
        rootView = GLSurfaceView(context).apply {
            setContentPane(this@GLViewHelper)
        }
        rootViewParent = view
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootViewParent!!.addView(rootView!!, params)
        return true
    }

    @MainThread
    fun destroy() {
        // Components are removed, then the GLSurfaceView is taken out of the parent layout, before
        // the references are dropped.
        removeAllView()
        rootView?.let { rootViewParent?.removeView(it) }
        rootView = null
        rootViewParent = null
    }

    @MainThread
    fun pause(): Unit? {
        // Returns null instead of Unit when create has not run.
        return rootView?.onPause()
    }

    @MainThread
    fun resume(): Unit? {
        return rootView?.onResume()
    }

    @MainThread
    fun addViewWithSource(src: String): GLVideoView {
        // Returns the existing view for a source already present, so each source gets at most one
        // view through this method.
        getViewWithSource(src)?.let { return it }

        val sourceView = GLVideoView().apply {
            viewId = src
        }
        addComponent(sourceView)
        return sourceView
    }

    @MainThread
    open fun removeViewWithSource(src: String) {
        // Does nothing when no view matches, and removes only the first match.
        getViewWithSource(src)?.let {
            removeComponent(it)
        }
    }

    @MainThread
    fun removeAllView() {
        removeAllComponents()
    }

    @MainThread
    fun getViewWithSource(src: String): GLVideoView? {
        // Scans components in index order; components that are not GLVideoView cast to null, and
        // their null viewId never equals the non-null src.
        for (i in 0 until componentCount) {
            val componentView = getComponent(i) as? GLVideoView
            if (componentView?.viewId == src) return componentView
        }
        return null
    }
}
