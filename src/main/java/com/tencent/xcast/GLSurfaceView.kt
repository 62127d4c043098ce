/*
 * Hosts GL rendering on a SurfaceView by handing every surface, touch, layout, pause/resume and
 * attach/detach event to a GLRootImpl built around this view. The holder's callbacks drive the
 * surface lifecycle: created, then changed with the real size, then destroyed. Through
 * GLStateHolder.ViewCallback the root reads back the holder as its surface, and this view and the
 * root itself.
 */
package com.tencent.xcast

import android.content.Context
import android.graphics.PixelFormat
import android.support.annotation.MainThread
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

open class GLSurfaceView : SurfaceView, SurfaceHolder.Callback2, GLStateHolder.ViewCallback {
	private val root: GLRootImpl

	/**
	 * The root receives the SurfaceHolder here, not a Surface object.
	 */
	override val surface: Any?
		get() = holder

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
		holder?.addCallback(this)
		holder?.setFormat(PixelFormat.RGB_888)
	}

	override fun surfaceCreated(holder: SurfaceHolder) {
		// The holder gives no size on creation, so zeros are passed; the real width and height
		// arrive through surfaceChanged.
		root.onSurfaceAvailable(0, 0)
	}

	override fun surfaceDestroyed(holder: SurfaceHolder) {
		root.onSurfaceDestroyed()
	}

	override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
		root.onSurfaceSizeChanged(w, h)
	}

	override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
		root.onSurfaceRedrawNeeded()
	}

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
		// The root is told after the platform attach and before the platform detach, so it always
		// sees the view attached.
		root.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		root.onDetachedFromWindow()
		super.onDetachedFromWindow()
	}
}
