/*
 * Implements GLId directly on the GLES20 bindings, creating and deleting textures and buffers and
 * ending every method with GLES20Canvas.checkError, labelled with the operation and, where known,
 * the id. setTextureParameters binds a texture on a chosen unit and sets linear filtering, edge
 * clamping and maximum anisotropy. Each method issues GL calls, so it needs a current GL context
 * on the calling thread.
 */
package com.tencent.xcast

import android.opengl.GLES11Ext
import android.opengl.GLES20

internal class GLES20IdImpl : GLId {

    companion object {

        /**
         * Queried once, on first use by setTextureParameters, then reused for every later texture
         * and context; lazy makes that first read synchronized.
         */
        private val MAX_ANISOTROPY: Float by lazy {
            val result = FloatArray(1)
            GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, result, 0)
            result[0]
        }

    }

    /**
     * Scratch slot that receives the id from glGenTextures, reused across calls.
     */
    private val _tempIntArray = IntArray(1)

    override fun generateTexture(): Int {
        GLES20.glGenTextures(1, _tempIntArray, 0)
        GLES20Canvas.checkError("GLES20IdImpl.glGenTextures.${_tempIntArray[0]}")
        return _tempIntArray[0]
    }

    override fun setTextureParameters(tex: Int, target: Int, pos: Int) {
        // pos goes to glActiveTexture, so it is a unit enum such as GL_TEXTURE0 + n; the texture
        // stays bound on that unit afterwards.
        GLES20.glActiveTexture(pos)
        GLES20.glBindTexture(target, tex)
        GLES20Canvas.checkError("GLES20IdImpl.glBindTexture.tex.$tex")
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20Canvas.checkError("GLES20IdImpl.glTexParameter.tex.$tex")
        GLES20.glTexParameterf(target, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, MAX_ANISOTROPY)
        GLES20Canvas.checkError("GLES20IdImpl.glTexParameter.tex.$tex")
    }

    override fun glGenBuffers(n: Int, buffers: IntArray, offset: Int) {
        GLES20.glGenBuffers(n, buffers, offset)
        GLES20Canvas.checkError("GLES20IdImpl.glGenBuffers")
    }

    override fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) {
        GLES20.glDeleteTextures(n, textures, offset)
        GLES20Canvas.checkError("GLES20IdImpl.glDeleteTextures")
    }

    override fun glDeleteBuffers(n: Int, buffers: IntArray, offset: Int) {
        GLES20.glDeleteBuffers(n, buffers, offset)
        GLES20Canvas.checkError("GLES20IdImpl.glDeleteBuffers")
    }

    override fun glDeleteFramebuffers(n: Int, buffers: IntArray, offset: Int) {
        GLES20.glDeleteFramebuffers(n, buffers, offset)
        GLES20Canvas.checkError("GLES20IdImpl.glDeleteFramebuffers")
    }

}
