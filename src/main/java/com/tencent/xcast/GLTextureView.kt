/*
 * Hosts GL rendering on a TextureView by registering itself as the SurfaceTextureListener and
 * passing surface, touch, layout, pause/resume and attach/detach events to a GLRootImpl built
 * around this view. Unlike the SurfaceView variant, the size is already known when the texture
 * becomes available. The root reads the current SurfaceTexture back as its surface, which
 * TextureView reports as null until the texture is available.
 */
package com.tencent.xcast

import android.content.Context
import android.graphics.SurfaceTexture
import android.support.annotation.MainThread
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View

open class GLTextureView : TextureView, TextureView.SurfaceTextureListener, GLStateHolder.ViewCallback {
	private val root: GLRootImpl

	override val surface: Any?
		get() = surfaceTexture

	override val rootImpl: GLRootImpl
		get() = root

	override val view: View
		get() = this

	constructor(context: Context) : super(context) {
		root = GLRootImpl(this)
		initialize()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		root = GLRootImpl(this)
		initialize()
	}

	@MainThread
	private fun initialize() {
		surfaceTextureListener = this
	}

	override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) {
		root.onSurfaceAvailable(w, h)
	}

	override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
		root.onSurfaceDestroyed()
		// Returning true lets the TextureView release the SurfaceTexture itself once this callback
		// returns.
		return true
	}

	override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) {
		root.onSurfaceSizeChanged(w, h)
	}

	override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

	override fun dispatchTouchEvent(evt: MotionEvent): Boolean {
		return root.dispatchTouchEvent(evt)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		root.onLayout(changed)
	}

	fun setContentPane(content: GLView?) {
		root.setContentPane(content)
	}

	@MainThread
	open fun onPause() {
		root.onPause()
	}

	@MainThread
	open fun onResume() {
		root.onResume()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		root.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		root.onDetachedFromWindow()
		super.onDetachedFromWindow()
	}

	protected fun finalize() {
		// Runs on the finalizer thread when the view is collected, so the root can get this call
		// again after the listener's destroyed callback.
		root.onSurfaceDestroyed()
	}
}
