package com.tencent.xcast

import android.content.Context
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.util.AttributeSet
import android.view.ViewGroup
import java.util.WeakHashMap

/**
 * A texture view that shows one GLVideoView filling a content pane, with a shared pause and resume
 * for all instances.
 */
class GLSingleVideoView : GLTextureView {
	val videoView = GLVideoView()
	private val contentView = GLView()
	var viewId: String
		@MainThread get() = videoView.getViewId()
		@MainThread set(value) {
			if (GLRootImpl.LOG_ATTACH_DETACH)
				Log.d(TAG, "setViewId.${hashCode()}.old.${videoView.getViewId()}.new.$value")
			// Re-adding the same id is skipped, so the view is not removed and re-added to
			// contentView needlessly.
			if (value != videoView.getViewId()) {
				contentView.removeComponent(videoView)
				videoView.setViewId(value)
				// An empty id leaves videoView detached from contentView, so nothing is drawn for
				// it.
				if (value != "")
					contentView.addComponent(videoView)
			}
		}

	@MainThread
	fun setVideoViewBounds(left: Int, top: Int, right: Int, bottom: Int) {
		videoView.setViewBounds(left, top, right, bottom)
	}

	var videoViewEvent: GLVideoView.VideoViewEvent?
		@AnyThread get() = videoView.getVideoViewEvent()
		@AnyThread set(value) = videoView.setVideoViewEvent(value)

	@MainThread
	constructor(context: Context) : super(context) {
		initialize()
	}

	@MainThread
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		initialize()
	}

	@MainThread
	private fun initialize() {
		// The value is unused; only the weak key matters, so a collected view drops out of onPause
		// and onResume without explicit removal.
		sViews[this] = null
		videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT
		videoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT
		setContentPane(contentView)
	}

	@MainThread
	override fun onAttachedToWindow() {
		if (GLRootImpl.LOG_ATTACH_DETACH)
			Log.d(TAG, "onAttachedToWindow.${hashCode()}")
		super.onAttachedToWindow()
		// The pane is cleared on detach and temporary detach, so it is set again on every attach
		// and at the end of a temporary detach.
		setContentPane(contentView)
	}

	@MainThread
	override fun onDetachedFromWindow() {
		if (GLRootImpl.LOG_ATTACH_DETACH)
			Log.d(TAG, "onDetachedFromWindow.${hashCode()}")
		// The pane is cleared before the superclass detaches, while the root still has its
		// surface.
		setContentPane(null)
		super.onDetachedFromWindow()
	}

	@MainThread
	override fun onStartTemporaryDetach() {
		if (GLRootImpl.LOG_ATTACH_DETACH)
			Log.d(TAG, "onStartTemporaryDetach.${hashCode()}")
		setContentPane(null)
		super.onStartTemporaryDetach()
	}

	@MainThread
	override fun onFinishTemporaryDetach() {
		if (GLRootImpl.LOG_ATTACH_DETACH)
			Log.d(TAG, "onFinishTemporaryDetach.${hashCode()}")
		super.onFinishTemporaryDetach()
		// A parent that only detached the view for a while calls this instead of the attach hook.
		setContentPane(contentView)
	}

	companion object {
		const val TAG = "GLSingleVideoView"

		// Weakly tracks every live instance so pause/resume can be broadcast to all of them
		private val sViews = WeakHashMap<GLSingleVideoView, Any?>()

		@MainThread
		fun onPause() {
			if (GLThread.LOG_PAUSE_RESUME)
				Log.d(TAG, "onPause.count.${sViews.keys.size}")
			// Only views not yet garbage collected are visited; views created but never attached
			// are included too.
			for (view in sViews.keys)
				view.onPause()
		}

		@MainThread
		fun onResume() {
			if (GLThread.LOG_PAUSE_RESUME)
				Log.d(TAG, "onResume.count.${sViews.keys.size}")
			for (view in sViews.keys)
				view.onResume()
		}
	}
}
