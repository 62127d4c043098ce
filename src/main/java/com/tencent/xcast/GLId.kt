/*
 * Abstracts GL object ids: texture creation and setup, and generating or deleting buffers,
 * textures and framebuffers in caller-supplied arrays.
 */
package com.tencent.xcast

internal interface GLId {

    fun generateTexture(): Int

    fun setTextureParameters(tex: Int, target: Int, pos: Int)

    fun glGenBuffers(n: Int, buffers: IntArray, offset: Int)

    fun glDeleteTextures(n: Int, textures: IntArray, offset: Int)

    fun glDeleteBuffers(n: Int, buffers: IntArray, offset: Int)

    fun glDeleteFramebuffers(n: Int, buffers: IntArray, offset: Int)
}
