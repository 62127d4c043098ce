/*
 * Shows a native-filled video texture inside a GL view, scaled by the ImageView scale type,
 * rotated by the texture's own angle plus a fixed view angle, and optionally mirrored. Attaching
 * to a GL root creates the texture and registers it with the native engine, under the update and
 * render-thread locks. Detaching releases and recycles it under the same locks. On the render
 * thread, render clips and calls renderContent, which recomputes the cached draw rectangle through
 * configureBounds, draws the texture, and then draws any overlay layers over it with the opposite
 * rotation.
 */
package com.tencent.xcast

import android.graphics.Color
import android.graphics.Rect
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.tencent.avlab.sdk.XcastVariant

/**
 * 视频展示视图；使用OpenGL渲染核心
 */
open class GLVideoView : GLView {
    /**
     * Callbacks arrive on the render thread, so implementations must not touch main-thread-only
     * state directly.
     */
    interface VideoViewEvent {
        @WorkerThread
        fun onDrawBegin(view: GLVideoView)

        @WorkerThread
        fun onDrawEnd(view: GLVideoView)

        /**
         * GL线程对图片大小的回调；在纹理尺寸变化时调用
         */
        @WorkerThread
        fun onImageSizeChange(view: GLVideoView, width: Int, height: Int)
    }

    @get:AnyThread
    @set:AnyThread
    var videoViewEvent: VideoViewEvent? = null

    /**
     * 叠加在视频画面上的纹理图层
     */
    class ViewLayer @MainThread private constructor(private val _parent: GLVideoView,
                                                    private val _texture: BasicTexture?)
        : NativeObject() {
        /**
         * These fields are volatile because they are written from outside the render thread and
         * read in calcPosition during drawing.
         */
        @Volatile
        private var _visible: Boolean = false
        @Volatile
        private var _left: Double = 0.0
        @Volatile
        private var _top: Double = 0.0
        /**
         * The container size is the reference space for _left, _top and the texture size:
         * positions are scaled from it into the parent's video rectangle.
         */
        @Volatile
        private var _containerWidth: Int = 0
        @Volatile
        private var _containerHeight: Int = 0
        private val drawRect = Rect()

        /**
         * 计算此图层的绘制位置；容器宽高无效时不计算
         */
        @WorkerThread
        private fun calcPosition(rotationDegree: Int) {
            // Fields are read once into locals so one calculation uses a consistent pair. A size
            // of zero or less keeps the previous drawRect.
            val containerWidth: Int = _containerWidth
            val containerHeight: Int = _containerHeight
            if (containerWidth <= 0 || containerHeight <= 0) {
                return
            }
            // The parent's drawRect is in the rotated frame. For 90 or 270 degrees its axes are
            // swapped, giving the video rectangle in the view's own upright axes.
            val isRotate90or270 = (rotationDegree % 180 != 0)
            val offsetLeft: Int =  if (isRotate90or270) _parent.drawRect.top else _parent.drawRect.left
            val offsetTop: Int =  if (isRotate90or270) _parent.drawRect.left else _parent.drawRect.top
            val offsetWidth: Int = if (isRotate90or270) _parent.drawRect.height() else _parent.drawRect.width()
            val offsetHeight: Int = if (isRotate90or270) _parent.drawRect.width() else _parent.drawRect.height()
            // For example, with container width 1000, parent rect (0,555,1080,1365), _left 500 and
            // texture width 100: left = 0 + 1080*500/1000 = 540, and width = 1080*100/1000 = 108.
            // Position uses Double math; size uses integer division.
            drawRect.left = offsetLeft + (offsetWidth * _left / containerWidth).toInt()
            drawRect.top = offsetTop + (offsetHeight * _top / containerHeight).toInt()
            // _texture!! relies on render having already returned for a null texture; calcPosition
            // has no other caller.
            drawRect.right = drawRect.left + (offsetWidth * _texture!!.getWidth() / containerWidth)
            drawRect.bottom = drawRect.top + (offsetHeight * _texture.getHeight() / containerHeight)
        }

        @WorkerThread
        internal fun render(canvas: GLCanvas, rotationDegree: Int) {
            if (_texture == null || !_visible) {
                return
            }
            // renderContent has already rotated the canvas by rotationDegree. This block applies
            // 360 minus that angle around the centre (with centre axes swapped for 90/270), so the
            // layer is drawn upright in view coordinates.
            if (rotationDegree != 0) {
                canvas.save()
                val centerX: Int = _parent.width / 2
                val centerY: Int = _parent.height / 2
                if (rotationDegree % 180 == 0) {
                    canvas.translate(centerX.toFloat(), centerY.toFloat())
                } else {
                    canvas.translate(centerY.toFloat(), centerX.toFloat())
                }
                canvas.rotate((360 - rotationDegree).toFloat(), 0f, 0f, 1f)
                canvas.translate(-centerX.toFloat(), -centerY.toFloat())
            }
            calcPosition(rotationDegree)
            _texture.draw(canvas, drawRect.left, drawRect.top, drawRect.width(), drawRect.height())
            if (rotationDegree != 0) {
                canvas.restore()
            }
        }
    }

    /**
     * Created in onAttachToRoot and nulled in onDetachFromRoot; the render path returns early
     * while it is null.
     */
    protected open var imageTexture: BasicTexture? = null
    protected open var layers: Array<ViewLayer>? = null
    /**
     * The video rectangle in the rotated frame that renderContent sets up. It is cached across
     * frames and cleared by onLayout to force configureBounds to recompute.
     */
    protected val drawRect = Rect()
    var mirrorHorizontal = false
    private val _tempRect = Rect()

    @get:MainThread
    @set:MainThread
    var clip: Rect = Rect()
        set(rc) {
            // The rectangle's values are copied into the existing field, so later changes to the
            // caller's Rect do not affect the clip.
            field.set(rc)
        }

    @set:MainThread
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE
        set(value) {
            if (value != field) {
                field = value
                // Resetting the cached width makes the next configureBounds skip its early return
                // and lay out again for the new scale type.
                lastImageWidth = -1
            }
        }
    var rotationDegree: Int
        get() { return _rotationDegree }
        /**
         * 设置固定的旋转角度，按360取模；
         * @param r 旋转角度
         */
        @MainThread
        set(r) {
            // Because Kotlin's % keeps the sign, a negative angle stays negative, for example -90.
            // Layers are counter-rotated for any angle other than zero.
            val i: Int  = r % 360
            if (_rotationDegree != i) {
                _rotationDegree = i
                if (visibility == View.VISIBLE) {
                    invalidate()
                }
            }
        }
    /**
     * A value of -1 means nothing has been laid out yet. These fields cache the texture size and
     * angle last used by configureBounds.
     */
    private var lastImageWidth = -1
    private var lastImageHeight = -1
    // 上次计算绘制区域时纹理的旋转角度
    private var lastImageRotate = -1
    private var _rotationDegree = 0

    constructor() : super() {
        viewId = ""
        setBackgroundColor(Color.BLACK)
    }

    /**
     * 渲染队列上锁
     */
    private fun lockRoot() {
        glRoot?.lockRenderThread()
    }

    /**
     * 渲染队列解锁
     */
    private fun unlockRoot() {
        glRoot?.unlockRenderThread()
    }

    /**
     * 初始化引擎端的渲染视图
     * @param parent 父视频容器；
     * @param viewId 当前唯一标识
     * @param texture 渲染使用的纹理
     */
    @MainThread
    private external fun nativeInit(parent: String, viewId: String, texture: BasicTexture)

    @MainThread
    override fun onAttachToRoot(root: GLRoot) {
        val glRoot: GLRoot? = this.glRoot
        // Attaching again to the same root does nothing, so the native view is not re-initialised
        // and the texture is not replaced.
        if (root == glRoot) {
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "render.${hashCode()}.onAttachToRoot.attached")
            }
            return
        }
        val viewParentId: String = this.parent?.viewId ?: "video-render"
        val glTexture: BasicTexture = NativeTexture()
        // Locks are taken in the order update then render thread, and released in reverse, so the
        // render thread never sees the native view set up while imageTexture still holds the old
        // texture.
        GLRootImpl.lockUpdate(true)
        // 上渲染线程锁，确保下边的操作是同步执行的
        root.lockRenderThread()
        nativeInit(viewParentId, viewId, glTexture)
        // 回收旧的纹理
        imageTexture?.apply {
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "render.${this@GLVideoView.hashCode()}.onAttachToRoot.old.imageTexture.${hashCode()}")
            }
            recycle()
        }
        imageTexture = glTexture
        // 解锁渲染线程加锁
        root.unlockRenderThread()
        GLRootImpl.lockUpdate(false)
        // The super call runs after the texture swap. The glRoot read at the top is therefore the
        // previous root, which is what the same-root check needs.
        super.onAttachToRoot(root)
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "render.${hashCode()}.onAttachToRoot.success.tex.${imageTexture?.hashCode()}")
        }
    }

    @MainThread
    override fun onDetachFromRoot() {
        // glRoot is read before the super call, so the locks below use the root the view was
        // attached to even if that call changes it.
        val glRoot: GLRoot? = this.glRoot
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "render.${hashCode()}.onDetachFromRoot.start.tex.${imageTexture?.hashCode()}")
        }
        super.onDetachFromRoot()
        glRoot?.apply {
            GLRootImpl.lockUpdate(true)
            lockRenderThread()
            if (GLRootImpl.LOG_ATTACH_DETACH) {
                Log.d(TAG, "render.${this@GLVideoView.hashCode()}.onDetachFromRoot.lock")
            }
            // 先销毁引擎层
            this@GLVideoView.release()
            imageTexture?.recycle()
            imageTexture = null
            // Clearing the cached size makes configureBounds run fully after the next attach.
            lastImageWidth = -1
            lastImageHeight = -1
            unlockRenderThread()
            GLRootImpl.lockUpdate(false)
        }
        if (GLRootImpl.LOG_ATTACH_DETACH) {
            Log.d(TAG, "render.${hashCode()}.onDetachFromRoot.end")
        }
    }

    @WorkerThread
    protected fun configureBounds() {
        val videoWidth: Int = imageTexture!!.getWidth()
        val videoHeight: Int = imageTexture!!.getHeight()
        // The bounds are laid out in the frame renderContent rotates to: the texture's own rotation
        // plus the fixed view rotation.
        val rotationDegree: Int = imageTexture!!.getRotateDegree() + this.rotationDegree
        // Returns early when the texture has no size, or when size and angle match the last run
        // and drawRect is still set.
        if (videoWidth <= 0 || videoHeight <= 0
                || lastImageWidth == videoWidth && lastImageHeight == videoHeight
                && lastImageRotate == rotationDegree && !drawRect.isEmpty) {
            return
        }
        var w: Int
        var h: Int = this.width
        var videoW: Int = h
        var videoH: Int = this.height
        val needRotated = rotationDegree % 180 != 0
        // 未旋转时交换宽高，使后续计算在旋转后的坐标系中进行
        if (!needRotated) {
            w = videoW
            videoW = videoH
            videoH = w
        }
        // w is the texture's width when scaled to fill the frame's height, and isNarrow is true
        // when that is wider than the frame. For example, view 1080x1920 with a 640x480 texture at
        // 0 degrees gives w = 1920*640/480 = 2560 > 1080.
        w = videoW * videoWidth / videoHeight
        h = videoH
        var rotatedLeft = 0
        var rotatedTop = 0
        val isNarrow: Boolean = w > videoH
        val actualWidth: Int
        val actualHeight: Int
        when (scaleType) {
            // Fits the whole texture in the frame. Continuing the example: vertical = 1080*480/640
            // = 810, top = (1920-810)/2 = 555, so drawRect = (0,555,1080,1365).
            ImageView.ScaleType.CENTER_INSIDE -> {
                if (isNarrow) {
                    actualWidth = videoH * videoHeight / videoWidth
                    actualHeight = h
                } else {
                    actualHeight = w
                    actualWidth = videoW
                }
                rotatedLeft += (videoH - actualHeight) / 2
                rotatedTop += (videoW - actualWidth) / 2
            }
            // Fills the frame along the other axis, so drawRect can extend past the view; the clip
            // in render cuts off the overflow.
            ImageView.ScaleType.CENTER_CROP -> {
                if (isNarrow) {
                    actualHeight = w
                    actualWidth = videoW
                } else {
                    actualWidth = videoH * videoHeight / videoWidth
                    actualHeight = h
                }
                rotatedLeft += (videoH - actualHeight) / 2
                rotatedTop += (videoW - actualWidth) / 2
            }
            // Draws the texture at native pixel size, centred; offsets go negative when the
            // texture is bigger than the view.
            ImageView.ScaleType.CENTER -> {
                actualWidth = videoHeight
                actualHeight = videoWidth
                rotatedLeft += (videoH - videoWidth) / 2
                rotatedTop += (videoW - videoHeight) / 2
            }
            else -> {
                actualWidth = videoW
                actualHeight = videoH
            }
        }
        drawRect.left = rotatedLeft
        drawRect.top = rotatedTop
        drawRect.right = rotatedLeft + actualHeight
        drawRect.bottom = rotatedTop + actualWidth
        lastImageRotate = rotationDegree
        // The size callback fires only when the texture size changes, not when only the angle
        // changes. For 90 or 270 degrees it reports width and height swapped, matching the upright
        // picture.
        if (lastImageWidth != videoWidth || lastImageHeight != videoHeight) {
            if (needRotated) {
                videoViewEvent?.onImageSizeChange(this, videoHeight, videoWidth)
            } else {
                videoViewEvent?.onImageSizeChange(this, videoWidth, videoHeight)
            }
        }
        lastImageWidth = videoWidth
        lastImageHeight = videoHeight
        Log.i(TAG, "render.configureBounds.${hashCode()}.viewW.${videoH}.viewH.${videoW}" +
                ".w.$actualHeight.h.$actualWidth")
    }

    /**
     * 渲染被拉伸到指定区域
     */
    @WorkerThread
    protected open fun renderContent(canvas: GLCanvas) {
        if (imageTexture == null) {
            return
        }
        configureBounds()
        canvas.save()
        // Mirroring is applied before rotation, so the flip happens along the view's horizontal
        // axis: a 180-degree turn about Y, then a shift back by the view width.
        if (mirrorHorizontal) {
            canvas.rotate(180f, 0f, 1f, 0f)
            canvas.translate(-width.toFloat(), 0f)
        }
        val rotateDegree: Int = imageTexture!!.getRotateDegree() + rotationDegree
        val cx: Int = width / 2
        val cy: Int = height / 2
        if (rotateDegree != 0) {
            // Recenter the GL world to rotate around the center of the View, then
            // recenter to draw from the top-left corner.
            canvas.translate(cx.toFloat(), cy.toFloat())
            canvas.rotate(rotateDegree.toFloat(), 0f, 0f, 1f)
            if (rotateDegree % 180 == 0) {
                canvas.translate(-cx.toFloat(), -cy.toFloat())
            } else {
                canvas.translate(-cy.toFloat(), -cx.toFloat())
            }
        }
        // Clipping to drawRect also bounds the overlay layers to the video rectangle.
        canvas.clip(drawRect.left.toFloat(), drawRect.top.toFloat(), drawRect.right.toFloat(), drawRect.bottom.toFloat())
        imageTexture!!.draw(canvas, drawRect.left, drawRect.top, drawRect.width(), drawRect.height())
        layers?.apply {
            for (v in this) {
                v.render(canvas, rotateDegree)
            }
        }
        canvas.restore()
    }

    @WorkerThread
    override fun render(canvas: GLCanvas) {
        // The listener is read once, so begin and end go to the same object even if another thread
        // replaces it mid-frame.
        val event: VideoViewEvent? = videoViewEvent
        event?.apply {
            onDrawBegin(this@GLVideoView)
        }
        canvas.save()
        // If clip does not overlap bounds, the emptied rectangle clips away the whole frame and
        // nothing is drawn.
        if (!clip.isEmpty) {
            _tempRect.set(bounds)
            if (!_tempRect.intersect(clip)) {
                _tempRect.setEmpty()
            }
            canvas.clip(_tempRect.left.toFloat(), _tempRect.top.toFloat(), _tempRect.right.toFloat(), _tempRect.bottom.toFloat())
        } else {
            canvas.clip(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat())
        }
        renderBackground(canvas)
        renderContent(canvas)
        canvas.restore()
        event?.apply {
            onDrawEnd(this@GLVideoView)
        }
    }

    @WorkerThread
    override fun onLayout(changeSize: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changeSize, left, top, right, bottom)
        // A new layout changes width and height, so the cached rectangle is cleared and rebuilt on
        // the next frame.
        drawRect.setEmpty()
        Log.d(TAG, "render.onLayout.${hashCode()}.w.${this.width}.h.${this.height}")
    }

    @WorkerThread
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, h)
        // 对于wrap_content属性，则使用资源的宽高作为测量的依赖
        var mw: Int = measuredWidth
        var mh: Int = measuredHeight
        // For WRAP_CONTENT, the texture's pixel size is used instead of the measured size, but
        // only once a texture exists.
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                && imageTexture != null) {
            mw = imageTexture!!.getWidth()
        }
        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT
                && imageTexture != null) {
            mh = imageTexture!!.getHeight()
        }
        Log.d(TAG, "render.onMeasure.${hashCode()}.w.$mw.h.$mh")
        setMeasuredSize(mw, mh)
    }

    /**
     * @param data 更新数据
     */
    @MainThread
    external fun update(data: XcastVariant)

    /**
     * 在渲染线程锁内更新视图的位置与大小
     */
    @MainThread
    fun setViewBounds(left: Int, top: Int, right: Int, bottom: Int) {
        // Size and position change under the render-thread lock, so a frame is not drawn between
        // the size and position updates. With no root, no lock is taken.
        glRoot?.lockRenderThread()
        val params: ViewGroup.LayoutParams = layoutParams
        params.width = right - left
        params.height = bottom - top
        setLeft(left)
        setTop(top)
        requestLayout()
        glRoot?.unlockRenderThread()
    }

    companion object {
        private const val TAG = "GLVideoView"
    }
}
