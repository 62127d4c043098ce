/*
 * Lets GLView content reach its rendering host: rotation and compensation state, render requests,
 * content replacement, render-thread locking and freezing of drawing. Annotations mark which
 * members only the main thread may call.
 */
package com.tencent.xcast

import android.graphics.Matrix
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.view.View

internal interface GLRoot {

    @get:AnyThread
    val displayRotation: Int

    @get:AnyThread
    val compensation: Int

    @get:AnyThread
    val compensationMatrix: Matrix

    @get:AnyThread
    val view: View

    @AnyThread
    fun requestRender()

    @MainThread
    fun requestLayoutContentPane()

    @AnyThread
    fun lockRenderThread()

    @AnyThread
    fun unlockRenderThread()

    @MainThread
    fun setContentPane(content: GLView?)

    @AnyThread
    fun freeze()

    @AnyThread
    fun unfreeze()

}
