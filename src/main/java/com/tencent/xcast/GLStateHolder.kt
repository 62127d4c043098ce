/*
 * Connects one view's surface lifecycle to a shared GL render thread. Main-thread callbacks
 * (surfaceCreated, surfaceChanged, surfaceDestroyed, pause, resume) set flags under GLThread.lock,
 * call notifyAll, and then block until the render thread acknowledges the change. On the render
 * thread, handleFlags reconciles those flags on each pass: it releases or schedules the EGL
 * surface and context through EGLState and decides whether to draw. performDraw acts only on that
 * decision: it creates the surface lazily, sends the context and size callbacks to rootImpl, draws
 * through DrawStage and swaps. Completion comes back through DrawStage.doRenderNotification, which
 * the next handleFlags turns into renderComplete to release waiting callers.
 */
package com.tencent.xcast

import android.annotation.TargetApi
import android.os.Build
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import android.view.TextureView
import android.view.View
import java.lang.ref.WeakReference
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGL11

/**
 * Every flag shared with the render thread is written under GLThread.lock. Each blocking call
 * loops on that lock until the render thread flips the matching flag or GLThread.exited becomes
 * true.
 */
internal class GLStateHolder constructor(view: ViewCallback) {
    /**
     * Computed once. For a TextureView, losing the surface also destroys the EGL context in
     * handleFlags, while other views keep the context.
     */
    private val isTextureView = view.view is TextureView
    // 通过postOnAnimation投递，在下一帧设置requestRender并唤醒渲染线程
    private var requestRenderOnAnimation = object : Runnable {
        override fun run() {
            synchronized(GLThread.lock) {
                requestRender = true
                GLThread.lock.notifyAll()
            }
        }
    }
    /**
     * Carries the render-notification handshake from performDraw to the next handleFlags pass.
     */
    private val _drawStage = DrawStage()
    // 是否有Surface，在holder的surfaceCreated时置为true，surfaceDestroyed时置为false
    @Volatile
    private var hasSurface = false
    /**
     * Set when EGL surface creation fails or swapBuffers returns an error other than success or
     * context loss. While it is true, readyToDraw is false. It is cleared only when handleFlags
     * sees the surface lost.
     */
    @Volatile
    private var surfaceIsBad = false
    //是否等待。所有等holder surfaceDestroyed后置为true，渲染线程wait，holder surfaceCreated时置为false，渲染线程notify
    @Volatile
    private var waitingForSurface = false
    /**
     * Set by checkSurface after each creation attempt, whether it succeeds or fails.
     * surfaceCreated waits on it.
     */
    @Volatile
    private var finishedCreatingEglSurface = false
    //View宽和高，在holder的surfaceCreated时被初始化，holder的surfaceChanged时被更新
    private var width = 0
    private var height = 0
    /**
     * Starts true, so the first ready pass schedules surface creation at the current size and asks
     * for a render notification.
     */
    private var sizeChanged = true
    // 是否已投递渲染请求，requestRenderNextFrame时置为true，performDraw时置为false
    @Volatile
    private var renderRequested = false
    //请求渲染标志，surfaceCreated, holder的surfaceChanged, resume,
    // 外部发请求requestRenderAndWait及requestRenderNextFrame时都会置为true，GL线程准备绘制时置为false
    @Volatile
    private var requestRender = false
    // 是否需要渲染完成通知，requestRenderAndWait及尺寸变化时置为true，
    // 发送渲染完成通知后置为false
    @Volatile
    private var wantRenderNotification = false
    /**
     * Written by pause and resume on the main thread. handleFlags copies it into paused, and pause
     * waits until the two match.
     */
    @Volatile
    private var requestPaused = false
    // 是否暂停标志，由GL线程在handleFlags中同步为requestPaused
    @Volatile
    private var paused = false
    //渲染是否完成标志，发送渲染完成通知后此标志会被置为true
    @Volatile
    private var renderComplete = false

    /**
     * The decision of the last handleFlags pass. It is read and cleared only by performDraw; both
     * methods are marked for the worker thread.
     */
    private var _performDraw = false
    private var _eglState = EGLState()
    /**
     * Every read tolerates null. Once the view is collected, callbacks and postOnAnimation are
     * skipped instead of failing.
     */
    private val _viewWeakRef = WeakReference(view)
    /**
     * True from surfaceCreated until the end of surfaceDestroyed. pause, resume and
     * requestRenderAndWait ignore calls made outside that window.
     */
    private var _isInHolder = false

    @MainThread
    fun surfaceCreated(w: Int, h: Int) {
        GLThread.addHolder(this)
        synchronized(GLThread.lock) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.surfaceCreated.enter.tid.${Thread.currentThread().id}")
            }

            _isInHolder = true
            width = w
            height = h
            hasSurface = true
            // Reset so that the wait below lasts until checkSurface makes a fresh creation attempt
            // for this surface.
            finishedCreatingEglSurface = false
            requestPaused = false
            requestRender = true
            renderComplete = false
            GLThread.lock.notifyAll()
            // Waits only if the render thread had released an earlier surface. On a first creation
            // waitingForSurface is false, so the method returns without waiting.
            while (waitingForSurface && !finishedCreatingEglSurface && !GLThread.exited) {
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    // Restores the interrupt status and keeps looping, so an interrupt does not
                    // end the wait early.
                    Thread.currentThread().interrupt()
                }
            }

            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.surfaceCreated.leave.tid.${Thread.currentThread().id}")
            }
        }
    }

    @MainThread
    fun surfaceDestroyed() {
        // Unlocked fast path for an already destroyed holder; the check is repeated under the lock
        // below.
        if (!_isInHolder) {
            return
        }

        synchronized(GLThread.lock) {
            if (!_isInHolder) {//Double check避免在GLThread.lock处wait时_isInHolder已经被置为false
                return
            }
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.surfaceDestroyed.enter.tid.${Thread.currentThread().id}")
            }
            hasSurface = false
            GLThread.lock.notifyAll()
            // Waits until handleFlags has seen hasSurface false, released the EGL surface and set
            // waitingForSurface. This keeps the surface from being rendered to after this callback
            // returns.
            while (!waitingForSurface && !GLThread.exited) {
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }

            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.surfaceDestroyed.leave.tid.${Thread.currentThread().id}")
            }
            //清空标记，HOLDER请保证surfaceDestroyed后不再有事件发生（包括post,requestRender等）
            _isInHolder = false
        }
        // Deregistered only after the render thread has released the surface.
        GLThread.removeHolder(this)
    }

    @MainThread
    fun surfaceChanged(w: Int, h: Int) {
        // Unlike pause and resume, which silently return, this call requires a live holder.
        assert(_isInHolder)
        synchronized(GLThread.lock) {
            width = w
            height = h
            sizeChanged = true
            requestRender = true
            renderComplete = false
            //仅当不在GLThread时才需要等待渲染完成,防止死锁
            if (GLThread.isInGLThread()) {
                return
            }
            GLThread.lock.notifyAll()

            // Ends when a frame at the new size has been drawn (renderComplete), or when no frame
            // can come: exited, paused, or no context, surface or readiness. Before the first EGL
            // surface exists, ableToDraw is false, so the loop exits at once.
            while (!GLThread.exited && !paused && !renderComplete && ableToDraw()) {
                if (GLThread.LOG_SURFACE) {
                    Log.i(TAG, "${this.hashCode()}.surfaceChanged.waiting.for.render.complete.from.tid.${Thread.currentThread().id}")
                }
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    @MainThread
    fun pause() {
        if (!_isInHolder) {
            return
        }
        synchronized(GLThread.lock) {
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.i(TAG, "${this.hashCode()}.pause.tid.${Thread.currentThread().id}")
            }
            // handleFlags copies this into paused, releases the EGL surface and possibly the
            // context, and notifies this wait.
            requestPaused = true
            GLThread.lock.notifyAll()
            while (!GLThread.exited && !paused) {
                if (GLThread.LOG_PAUSE_RESUME) {
                    Log.i(TAG, "${this.hashCode()}.pause.waiting.paused")
                }
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    @MainThread
    fun resume() {
        if (!_isInHolder) {
            return
        }
        synchronized(GLThread.lock) {
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.i(TAG, "${this.hashCode()}.resume.tid.${Thread.currentThread().id}")
            }
            requestPaused = false
            requestRender = true
            renderComplete = false
            GLThread.lock.notifyAll()
            // Returns as soon as handleFlags has copied the cleared requestPaused into paused. It
            // does not wait for the frame that resume requested.
            while (!GLThread.exited && paused && !renderComplete) {
                if (GLThread.LOG_PAUSE_RESUME) {
                    Log.i(TAG, "${this.hashCode()}.resume.waiting.!paused")
                }
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /**
     * Must run with GLThread.lock held, since it calls notifyAll on that lock. Returns true when
     * this pass has nothing to draw, and false when performDraw should draw.
     */
    @WorkerThread
    fun handleFlags(): Boolean {
        var relax = true
        _performDraw = false
        var pausing = false
        // pausing is true only on the transition into paused; leaving paused just updates the
        // flag.
        if (paused != requestPaused) {
            pausing = requestPaused
            paused = requestPaused
            GLThread.lock.notifyAll()
            if (GLThread.LOG_PAUSE_RESUME) {
                Log.i(TAG,
                        "${this.hashCode()}.paused.$paused.tid.${Thread.currentThread().id}")
            }
        }
        // Context loss is reported by swapBuffers. Both surface and context are torn down, and the
        // destroyContext override clears lostEglContext so this block runs once. A later ready
        // pass creates a new context.
        if (_eglState.lostEglContext) {
            notifyContextDestroy()
            stopEglSurfaceLocked()
            stopEglContextLocked()
            GLThread.lock.notifyAll()
        }
        if (pausing) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.release.EGL.surface.paused.tid.${Thread.currentThread().id}")
            }
            val view = _viewWeakRef.get()
            // If the view has already been collected, only the surface is released and the context
            // is kept.
            val hasContext = _eglState.hasContext() && null != view
            //暂停时释放EGL Surface,有EGLContext且View仍存在时一并释放EGLContext
            if (hasContext) {
                notifyContextDestroy()
            }
            stopEglSurfaceLocked()
            if (hasContext) {
                stopEglContextLocked()
                GLThread.lock.notifyAll()
                if (GLThread.LOG_SURFACE) {
                    Log.i(TAG, "${this.hashCode()}.releasing.EGL.context.paused.tid.${Thread.currentThread().id}")
                }
            }
        }

        // Runs once per surface loss, because waitingForSurface then stays true. That flag is what
        // surfaceDestroyed waits for. surfaceIsBad is cleared so the next surface gets a fresh
        // creation attempt.
        if (!hasSurface && !waitingForSurface) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.surfaceView.surface.lost.tid.${Thread.currentThread().id}")
            }
            //TEXTURE_VIEW在surface丢失时同时释放EGLContext
            if (isTextureView) {
                notifyContextDestroy()
            }
            stopEglSurfaceLocked()
            waitingForSurface = true
            surfaceIsBad = false
            if (isTextureView) {
                stopEglContextLocked()
            }
            GLThread.lock.notifyAll()
        }

        // A new surface arrived after a loss. Clearing the flag lets surfaceCreated wait for
        // finishedCreatingEglSurface.
        if (hasSurface && waitingForSurface) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.surfaceView.surface.acquired.tid.${Thread.currentThread().id}")
            }
            waitingForSurface = false
            GLThread.lock.notifyAll()
        }

        // The last performDraw drew a frame that someone asked to be told about. Setting
        // renderComplete releases the waits in surfaceChanged and requestRenderAndWait.
        if (_drawStage.doRenderNotification) {
            if (GLThread.LOG_SURFACE) {
                Log.i(TAG, "${this.hashCode()}.sending.render.notification.tid.${Thread.currentThread().id}")
            }
            wantRenderNotification = false
            _drawStage.doRenderNotification = false
            renderComplete = true
            GLThread.lock.notifyAll()
        }

        // readyToDraw includes requestRender, so with no pending request nothing is drawn and this
        // method returns true.
        if (readyToDraw()) {
            // have contexts
            if (!_eglState.hasContext()) {
                // A failed context creation throws out of the pass instead of drawing.
                if (!_eglState.createContext(EGLUtil.offscreenContext, true)) {
                    throw IllegalArgumentException("GLStateHolder: egl.createContext.fail")
                }
                // Defers the onContextCreated callback to checkSurface, which runs outside this
                // pass.
                _eglState.createEglContext = true
                GLThread.lock.notifyAll()
            }

            // A context without a surface only schedules creation at the current size;
            // checkSurface creates the surface later.
            if (_eglState.hasContext() && !_eglState.hasSurface()) {
                _eglState.createEglSurface = true
                _eglState.sizeChanged = true
                _eglState.w = width
                _eglState.h = height
            }

            if (_eglState.hasSurface() || _eglState.createEglSurface) {
                // Example: surfaceChanged(1080, 1920) sets sizeChanged. Here w and h become 1080
                // and 1920, the surface is marked for recreation and a notification is wanted.
                // That surfaceChanged wait is released only after a frame at that size is drawn.
                if (sizeChanged) {
                    _eglState.sizeChanged = true
                    _eglState.w = width
                    _eglState.h = height
                    wantRenderNotification = true

                    if (GLThread.LOG_SURFACE) {
                        Log.i(TAG, "${this.hashCode()}.we.want.render.notification.tid.${Thread.currentThread().id}")
                    }

                    _eglState.createEglSurface = true

                    sizeChanged = false
                }
                // The request is consumed here, so another frame needs a new request.
                requestRender = false
                GLThread.lock.notifyAll()
                // Handed to DrawStage so that completion is marked only after onDrawFrame has run.
                if (wantRenderNotification) {
                    _drawStage.wantRenderNotification = true
                }

                relax = false
                _performDraw = true
            }
        }
        if (relax && GLThread.LOG_THREADS) {
            Log.i(TAG,
                    "${this.hashCode()}.waiting.tid.${Thread.currentThread().id}" +
                            ".finishedCreatingEglSurface.$finishedCreatingEglSurface" + ".paused.$paused" +
                            ".hasSurface.$hasSurface" + ".surfaceIsBad.$surfaceIsBad" +
                            ".waitingForSurface.$waitingForSurface" +
                            ".width.$width.height.$height.requestRender.$requestRender"
            )
        }
        return relax
    }

    @WorkerThread
    fun performDraw() {
        // Runs only when the last handleFlags chose to draw; steps go in the order: surface and
        // context ready, size callback, draw, swap. Without an EGL surface the frame is skipped.
        if(_performDraw){
            // we are about to draw
            // requestRender is no longer requested
            renderRequested = false
            // false means surface creation failed and surfaceIsBad is now set, so the frame is
            // skipped without a size callback or swap.
            if (_eglState.checkSurface()) {
                _eglState.notifySizeChange()
                _drawStage.draw()
                // Its result is classified in the EGLState override, which may set lostEglContext
                // or surfaceIsBad for the next handleFlags.
                _eglState.swapBuffers()
            }
            _performDraw = false
        }
    }
    @WorkerThread
    fun stopEglSurfaceLocked() {
        _eglState.destroySurface()
    }

    @WorkerThread
    fun stopEglContextLocked() {
        _eglState.destroyContext()
    }

    /**
     * The destroy callback runs first, while the context still exists, so rootImpl can still
     * release its GL resources.
     */
    @WorkerThread
    fun releaseContext() {
        notifyContextDestroy()
        _eglState.release()
    }

    @AnyThread
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    fun requestRenderNextFrame() {
        if (DEBUG_INVALIDATE) {
            val stack = Thread.currentThread().stackTrace[4]
            Log.d(TAG, "${this.hashCode()}.invalidate.${stack.fileName}:${stack.lineNumber}")
        }

        // Coalesces requests: once one is pending, further calls return until performDraw clears
        // renderRequested.
        if (renderRequested) {
            return
        } else {
            renderRequested = true
        }

        // 支持postOnAnimation时在下一帧动画时请求渲染,否则直接请求
        if (RenderUtils.HAS_POST_ON_ANIMATION) {
            _viewWeakRef.get()?.view?.postOnAnimation(requestRenderOnAnimation)
        } else {
            requestRenderOnAnimation.run()
        }
    }

    // 请求渲染下一帧并等待直到完成此帧返回
    @AnyThread
    fun requestRenderAndWait() {
        synchronized(GLThread.lock) {
            if (!_isInHolder) { //不在holder中时的渲染请求将被抛弃
                return
            }
            //在GLThread调用wait会自死
            if (GLThread.isInGLThread()) {
                return
            }
            // handleFlags passes this to DrawStage, so renderComplete is set only after the
            // requested frame is drawn.
            wantRenderNotification = true
            requestRender = true
            renderComplete = false
            GLThread.lock.notifyAll()
            // Same exit rules as the wait in surfaceChanged: a drawn frame, or a state in which no
            // frame can be drawn.
            while (!GLThread.exited && !paused && !renderComplete && ableToDraw()) {
                try {
                    GLThread.lock.wait()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    @WorkerThread
    private fun notifyContextDestroy() {
        // With no context there is nothing for rootImpl to release.
        if (!_eglState.hasContext()) {
            Log.e(TAG, this.hashCode().toString() + ".destroy.invalid.context")
            return
        }
        var destroySurface = false
        if (!_eglState.isCurrentContext()) {//一般都是要makeCurrent,回调里面需要调用OPENGL接口
            // destroySurface records whether a temporary surface was made for the callback, so
            // only that one is removed afterwards and an existing surface is left in place.
            destroySurface = !_eglState.hasSurface()
            if (destroySurface) {
                //没有EGL Surface时先创建临时Surface,回调后再销毁
                _eglState.createSurface(null)
            } else {
                _eglState.makeCurrent()
            }
        }
        _viewWeakRef.get()?.rootImpl?.onContextDestroy()
        if (destroySurface) {
            _eglState.destroySurface()
        }
    }

    @AnyThread
    private fun ableToDraw(): Boolean {
        // Used by the waiting loops to stop waiting when no frame can arrive.
        return _eglState.hasContext() && _eglState.hasSurface() && readyToDraw()
    }

    @AnyThread
    private fun readyToDraw(): Boolean
            = !paused && hasSurface && !surfaceIsBad &&
            width > 0 && height > 0 && requestRender

    interface ViewCallback {
        val view: View
        val surface: Any?
        val rootImpl: GLRootImpl
    }
    /**
     * Holds pending actions that handleFlags sets under the lock and that checkSurface and
     * notifySizeChange carry out during performDraw.
     */
    private inner class EGLState : EGLCore() {
        var createEglContext = false
        var createEglSurface = false
        var lostEglContext = false
        var sizeChanged = false
        var w: Int = 0
        var h: Int = 0

        //新建或者Surface或者Context丢失的时候，需要确保Surface或者Context都有效
        @WorkerThread
        fun checkSurface(): Boolean {
            // A failed create sets surfaceIsBad and returns false without makeCurrent; readyToDraw
            // then stays false until the surface is lost and acquired again, which clears it.
            if (createEglSurface) {
                if (GLThread.LOG_SURFACE) {
                    Log.i(TAG, "${this.hashCode()}.egl.createSurface")
                }
                val surface = _viewWeakRef.get()?.surface
                if (!this@GLStateHolder._eglState.createSurface(surface)) {
                    synchronized(GLThread.lock) {
                        finishedCreatingEglSurface = true
                        surfaceIsBad = true
                        GLThread.lock.notifyAll()
                    }
                    return false
                }
                synchronized(GLThread.lock) {
                    finishedCreatingEglSurface = true
                    GLThread.lock.notifyAll()
                }
                createEglSurface = false
            }

            // Runs once per new context, after the surface step has succeeded, and before
            // makeCurrent at the end of this method.
            if (createEglContext) {
                if (GLThread.LOG_RENDERER) {
                    Log.w(TAG, "${this.hashCode()}.onSurfaceCreated")
                }
                val rootImpl = _viewWeakRef.get()?.rootImpl
                rootImpl?.onContextCreated()
                createEglContext = false
            }
            makeCurrent()
            return true
        }

        //当有Surface size变化时候,需要更新相应的Surface size
        @WorkerThread
        fun notifySizeChange() {
            // Delivers the size stored by handleFlags once, then clears it so later frames skip
            // the callback.
            if (sizeChanged) {
                if (GLThread.LOG_RENDERER) {
                    Log.w(TAG, "${this.hashCode()}.onSurfaceChanged($w, $h)")
                }
                val rootImpl = _viewWeakRef.get()?.rootImpl
                rootImpl?.onSizeChanged(w, h)
                sizeChanged = false
            }
        }

        /**
         * Clearing lostEglContext here makes the lost-context teardown in handleFlags a one-time
         * event.
         */
        override fun destroyContext() {
            super.destroyContext()
            lostEglContext = false
        }

        /**
         * Context loss triggers a full teardown in the next handleFlags. Any other error marks the
         * surface bad, which stops drawing until the surface is lost and acquired again.
         */
        override fun swapBuffers(): Int {
            val ret = super.swapBuffers()
            when (ret) {
                EGL10.EGL_SUCCESS -> {
                }
                EGL11.EGL_CONTEXT_LOST -> {
                    if (GLThread.LOG_SURFACE) {
                        Log.i(TAG, "${this.hashCode()}.egl.context.lost.tid.${Thread.currentThread().id}")
                    }
                    lostEglContext = true
                }
                else -> {
                    synchronized(GLThread.lock) {
                        surfaceIsBad = true
                        GLThread.lock.notifyAll()
                    }
                }
            }
            return ret
        }
    }
    /**
     * Marks completion after drawing; handleFlags reports it on its next pass.
     */
    private inner class DrawStage {
        var wantRenderNotification = false
        var doRenderNotification = false

        @WorkerThread
        fun draw() {
            if (GLThread.LOG_RENDERER_DRAW_FRAME) {
                Log.i(TAG, "${this.hashCode()}.onDrawFrame.tid.${Thread.currentThread().id}")
            }
            //如需渲染完成通知,绘制后标记,由下一次handleFlags通知外界当前帧已经绘制完成
            _viewWeakRef.get()?.rootImpl?.onDrawFrame()
            if (wantRenderNotification) {
                doRenderNotification = true
                wantRenderNotification = false
            }
        }
    }

    companion object {
        const val TAG = "GLStateHolder"
        /**
         * When set, requestRenderNextFrame logs the file and line of a caller taken from the stack
         * trace.
         */
        internal var DEBUG_INVALIDATE = false
    }
}
