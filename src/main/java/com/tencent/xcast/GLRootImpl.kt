/*
 * Hosts a GLView tree inside an Android View. Main-thread callbacks for the surface, pause, resume
 * and attachment go to a GLStateHolder, and the @WorkerThread methods create and release the
 * GLES20Canvas and draw each frame. One ReentrantLock serializes touch dispatch, layout requests,
 * canvas replacement and drawing, and outside code can hold it through lockRenderThread. Layout is
 * deferred: a request sets FLAG_NEED_LAYOUT and asks for a render, and the next frame measures and
 * lays out the content before drawing it under an optional rotation compensation. freeze blocks
 * drawing at the start of the next frame until unfreeze.
 */
package com.tencent.xcast

import android.graphics.Matrix
import android.os.Build
import android.os.SystemClock
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal open class GLRootImpl(viewCallback: GLStateHolder.ViewCallback) : GLRoot {

    companion object {

        private const val TAG = "GLRootImpl"

        internal var LOG_ATTACH_DETACH = false
        internal var DEBUG_FPS = false
        internal var DEBUG_DRAWING_STAT = false
        internal var DEBUG_PROFILE_SLOW_ONLY = false

        /**
         * Bits of _flags: INITIALIZED is set once in init; NEED_LAYOUT marks a pending layout and
         * starts set, so the first frame lays out the content.
         */
        private const val FLAG_INITIALIZED = 1
        private const val FLAG_NEED_LAYOUT = 2

        @JvmStatic
        @MainThread
        external fun nativeLockUpdate(lock: Boolean)

        /**
         * Wraps nativeLockUpdate so that an UnsatisfiedLinkError from a missing native library or
         * symbol is only logged and touch dispatch goes on.
         */
        internal fun lockUpdate(lock: Boolean) {
            try {
                nativeLockUpdate(lock)
            } catch (e: UnsatisfiedLinkError) {
                Log.d(TAG, "onDetachedFromWindow.$e")
            }
        }

    }

    final override val view: View = viewCallback.view

    private val _stateHolder = GLStateHolder(viewCallback)

    private var _frameCount = 0
    private var _frameCountingStart = 0L
    private var _canvas: GLCanvas? = null
    private var _contentView: GLView? = null
    private var _flags = FLAG_NEED_LAYOUT
    private val _renderLock = ReentrantLock()
    /**
     * onDrawFrame waits on this while _freeze is true; unfreeze signals it.
     */
    private val _freezeCondition = _renderLock.newCondition()
    private var _freeze = false
    private var _lastDrawFinishTime = 0L
    private var _inDownState = false
    private var _firstDraw = true

    override var compensation: Int = 0

    override val compensationMatrix = Matrix()

    override var displayRotation: Int = 0

    init {
        _flags = _flags or FLAG_INITIALIZED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Removes the view background, using setBackground on API 16 and later and the
            // deprecated setter below that.
            view.background = null
        } else {
            @Suppress("DEPRECATION")
            view.setBackgroundDrawable(null)
        }
    }

    fun onLayout(changed: Boolean) {
        if (changed) {
            requestLayoutContentPane()
        }
    }

    @WorkerThread
    private fun layoutContentPane() {
        // The flag is cleared first, so a pass skipped below for zero size is not retried until
        // requestLayoutContentPane is called again.
        _flags = _flags and FLAG_NEED_LAYOUT.inv()
        var width = view.measuredWidth
        var height = view.measuredHeight
        val compensation = 0
        val displayRotation = 0
        // The matrix is rebuilt only when the compensation changes: for 90 or 270 degrees it moves
        // the view centre to the origin, rotates, then moves to the swapped centre; otherwise it
        // rotates about the view centre.
        if (this.compensation != compensation) {
            this.compensation = compensation
            if (this.compensation % 180 != 0) { // swap
                compensationMatrix.setRotate(this.compensation.toFloat())
                compensationMatrix.preTranslate((-width / 2).toFloat(), (-height / 2).toFloat())
                compensationMatrix.postTranslate((height / 2).toFloat(), (width / 2).toFloat())
            } else {
                compensationMatrix.setRotate(this.compensation.toFloat(), (width / 2).toFloat(),
                        (height / 2).toFloat())
            }
        }
        this.displayRotation = displayRotation

        // The swap here and the argument order below cancel out: for a 1080x1920 view with
        // compensation 0, measure gets (1080, 1920); with a 90 degree compensation there is no
        // swap and the content is measured 1920x1080.
        if (this.compensation % 180 == 0) {
            height = width.also { width = height }
        }

        Log.i(TAG, "render.layout.content.pane." + height + 'x' + width
                + ".compensation." + this.compensation)

        // Skipped until the view has been measured with a nonzero size.
        if (height != 0 && width != 0) {
            _contentView?.measure(height, width)
            _contentView?.layout(0, 0, height, width)
        }
    }

    @WorkerThread
    private fun rotateCanvas(degrees: Int) {
        // Rotates about the view centre; for 90 or 270 degrees the translation back uses swapped
        // offsets so content laid out with the swapped size ends up centred.
        if (degrees == 0) {
            return
        }
        val w = view.measuredWidth
        val h = view.measuredHeight
        val cx = w / 2
        val cy = h / 2
        _canvas!!.translate(cx.toFloat(), cy.toFloat())
        _canvas!!.rotate(degrees.toFloat(), 0f, 0f, 1f)
        if (degrees % 180 != 0) { // swap
            _canvas!!.translate((-cy).toFloat(), (-cx).toFloat())
        } else {
            _canvas!!.translate((-cx).toFloat(), (-cy).toFloat())
        }
    }

    override fun setContentPane(content: GLView?) {
        if (_contentView === content) {
            return
        }
        if (_contentView != null) {
            // A gesture the old content is tracking is ended with a synthetic ACTION_CANCEL, since
            // its UP would otherwise go to the new content.
            if (_inDownState) {
                // send TOUCH_CANCEL
                val now = SystemClock.uptimeMillis()
                val cancelEvent = MotionEvent.obtain(
                        now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                _contentView!!.dispatchTouchEvent(cancelEvent)
                cancelEvent.recycle()
                _inDownState = false
            }
            _contentView!!.detachFromRoot()
            // All textures are yielded through the current canvas, which may be null, once the old
            // content is detached.
            BasicTexture.yieldAllTextures(_canvas)
        }
        _contentView = content
        if (content != null) {
            content.attachToRoot(this)
            requestLayoutContentPane()
        }
    }

    override fun requestLayoutContentPane() {
        _renderLock.withLock {
            // Returning while NEED_LAYOUT is set merges repeated requests into one layout on the
            // next frame.
            if (_contentView == null || _flags and FLAG_NEED_LAYOUT != 0) {
                return
            }

            if (_flags and FLAG_INITIALIZED == 0) {
                return
            }

            // The layout itself runs on the render thread in onDrawFrameLocked.
            _flags = _flags or FLAG_NEED_LAYOUT
            requestRender()
        }
    }

    @WorkerThread
    fun onContextCreated() {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, hashCode().toString() + ".onContextCreated")
        }
        _renderLock.withLock {
            // Old textures are invalidated and the old canvas released before a fresh GLES20Canvas
            // is made, all under the lock so no frame sees a half-replaced canvas.
            BasicTexture.invalidateAllTextures(_canvas)
            _canvas?.release()
            _canvas = GLES20Canvas()
        }
    }

    @WorkerThread
    fun onContextDestroy() {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, hashCode().toString() + ".onContextDestroy")
        }
        _renderLock.withLock {
            // Leaves _canvas null; onDrawFrameLocked dereferences it with !!, so frames may only
            // be drawn between onContextCreated and onContextDestroy.
            BasicTexture.invalidateAllTextures(_canvas)
            _canvas?.release()
            _canvas = null
        }
    }

    @WorkerThread
    fun onSizeChanged(width: Int, height: Int) {
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, hashCode().toString() + ".onSurfaceChanged."
                    + width + 'x' + height)
        }
        // Runs without the render lock and does nothing while no canvas exists.
        _canvas?.setSize(width, height)
    }

    @WorkerThread
    fun onDrawFrame() {
        val startTime = if (DEBUG_PROFILE_SLOW_ONLY) System.nanoTime() else 0L
        _renderLock.withLock {
            // awaitUninterruptibly releases the lock while waiting, so unfreeze can take it, and
            // ignores interrupts; the loop rechecks _freeze after each wakeup.
            while (_freeze) {
                _freezeCondition.awaitUninterruptibly()
            }

            onDrawFrameLocked()
        }
        if (_firstDraw) {
            _firstDraw = false
        }
        if (DEBUG_PROFILE_SLOW_ONLY) {
            val finishTime = System.nanoTime()
            // Gap since the previous frame finished, in ms: with the last finish at 100 ms and
            // this one at 150 ms, 50 > 34 logs this frame's own time and the gap.
            val slowCheck = (finishTime - _lastDrawFinishTime) / 1000000
            if (slowCheck > 34) {
                val totalTime = (finishTime - startTime) / 1000000
                Log.v(TAG, "----- SLOW (" + totalTime + '/' + slowCheck
                        + ") -----")
            }
            _lastDrawFinishTime = finishTime
        }
    }

    @WorkerThread
    private fun onDrawFrameLocked() {
        if (DEBUG_FPS) {
            outputFps()
        }

        // Recycled GL resources are deleted and any pending layout runs before anything is drawn.
        _canvas!!.deleteRecycledResources()

        if (_flags and FLAG_NEED_LAYOUT != 0) {
            layoutContentPane()
        }
        // save all state
        _canvas!!.save(-1)

        rotateCanvas(-compensation)

        // clear buffer
        _canvas!!.clearBuffer()
        _contentView?.render(_canvas!!)

        _canvas!!.restore()
        if (DEBUG_DRAWING_STAT) {
            _canvas!!.dumpStatisticsAndClear()
        }
    }

    @WorkerThread
    private fun outputFps() {
        val now = System.nanoTime()
        if (_frameCountingStart == 0L) {
            _frameCountingStart = now
        } else if (now - _frameCountingStart > 4000000000L) {
            Log.d(TAG, "fps."
                    + _frameCount * 1000000000L / (now - _frameCountingStart))
            _frameCountingStart = now
            _frameCount = 0
        }
        _frameCount++
    }

    fun dispatchTouchEvent(evt: MotionEvent): Boolean {
        var event = evt

        if (!view.isEnabled) {
            return false
        }
        val action = event.action
        // UP and CANCEL end the gesture but are still dispatched; any other non-DOWN event outside
        // a gesture whose DOWN was handled is dropped.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            _inDownState = false
        } else if (!_inDownState && action != MotionEvent.ACTION_DOWN) {
            return false
        }
        if (compensation != 0) {
            // Compensated coordinates go into a copy, leaving the caller's event untouched.
            event = MotionEvent.obtain(event)
            event.transform(compensationMatrix)
        }

        // The native update lock is released in finally even if the content throws, and the render
        // lock keeps dispatch from running during a frame.
        lockUpdate(true)
        return try {
            _renderLock.withLock {
                val handled = _contentView?.dispatchTouchEvent(event) ?: false
                if (action == MotionEvent.ACTION_DOWN && handled) {
                    _inDownState = true
                }
                handled
            }
        } finally {
            lockUpdate(false)
        }
    }

    @AnyThread
    override fun requestRender() {
        _stateHolder.requestRenderNextFrame()
    }

    /**
     * Must be paired with unlockRenderThread on the same thread; the lock is reentrant, so nesting
     * is allowed.
     */
    override fun lockRenderThread() {
        _renderLock.lock()
    }

    override fun unlockRenderThread() {
        _renderLock.unlock()
    }

    override fun freeze() {
        // Takes effect at the start of the next onDrawFrame; a frame already drawing holds the
        // lock and finishes first.
        _renderLock.withLock {
            _freeze = true
        }
    }

    override fun unfreeze() {
        _renderLock.withLock {
            _freeze = false
            _freezeCondition.signalAll()
        }
    }

    @MainThread
    fun onSurfaceRedrawNeeded() {
        _stateHolder.requestRenderAndWait()
    }

    @MainThread
    fun onSurfaceAvailable(width: Int, height: Int) {
        // This callback, like the other surface callbacks, onPause and onDetachedFromWindow,
        // unfreezes first, so a render thread parked in onDrawFrame is released before the state
        // holder reacts.
        unfreeze()
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "onSurfaceAvailable." + hashCode() + ".w." + width + ".h." + height)
        }
        _stateHolder.surfaceCreated(width, height)
    }

    @MainThread
    fun onSurfaceSizeChanged(width: Int, height: Int) {
        unfreeze()
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "onSurfaceSizeChanged." + hashCode() + ".w." + width + ".h." + height)
        }
        _stateHolder.surfaceChanged(width, height)
    }

    @MainThread
    fun onSurfaceDestroyed() {
        unfreeze()
        if (GLThread.LOG_SURFACE) {
            Log.i(TAG, "onSurfaceDestroyed." + hashCode())
        }
        _stateHolder.surfaceDestroyed()
    }

    @MainThread
    fun onPause() {
        unfreeze()
        _stateHolder.pause()
    }

    @MainThread
    fun onResume() {
        // Does not unfreeze; a freeze is lifted by onPause, the surface callbacks or detachment.
        _stateHolder.resume()
    }

    @MainThread
    fun onAttachedToWindow() {
        if (LOG_ATTACH_DETACH) {
            Log.d(TAG, "onAttachedToWindow." +
                    hashCode() + ".holder." + _stateHolder.hashCode())
        }
    }

    @MainThread
    fun onDetachedFromWindow() {
        if (LOG_ATTACH_DETACH) {
            Log.d(TAG, "onDetachedFromWindow." +
                    hashCode() + ".holder." + _stateHolder.hashCode())
        }
        unfreeze()
    }
}
