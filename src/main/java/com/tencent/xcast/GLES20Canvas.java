/*
 * Draws the padded-in part of a SurfaceTextureHolder's external OES texture into one rectangle of
 * the canvas, using a single GLES 2.0 program. The constructor links that program on the GL
 * context that is current when it runs. setSize keeps the height for flipping y. Each drawTexture
 * call locks the holder's texture, draws a cropped unit quad and unlocks the texture again.
 * release deletes the program and sets its id to 0.
 */
package com.tencent.xcast;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.tencent.avlab.sdk.Platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class GLES20Canvas implements GLCanvas {

    /**
     * Quad corners run from 0 to 1. They are stretched to clip space -1..1 and, for sampling,
     * cropped by uCrop, which holds the origin (x, y) and the size (width, height) as fractions of
     * the texture, before uTexMatrix is applied.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec4 uCrop;\n"
            + "attribute vec2 aPosition;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(aPosition * 2.0 - 1.0, 0.0, 1.0);\n"
            + "    vTexCoord = (uTexMatrix * vec4(uCrop.xy + aPosition * uCrop.zw, 0.0, 1.0)).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Holds the unit-square corners in triangle-strip order (0,0), (1,0), (0,1), (1,1). put leaves
     * the buffer position at 8, so drawTexture rewinds it to 0 before passing it to GL.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private final float[] mTexMatrix = new float[16];
    private int mProgram;
    private int mHeight;

    // Logs the pending GL error, if any, with op.
    static void checkError(String op) {
        String error = EGLUtil.checkGlError(op);
        if (!error.isEmpty()) {
            Platform.logError(error);
        }
    }

    GLES20Canvas() {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        checkError("GLES20Canvas.glLinkProgram");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void setSize(int width, int height) {
        // Only the height is kept, because drawTexture needs only the height to turn a top-left y
        // into GL's bottom-left viewport origin.
        mHeight = height;
    }

    @Override
    public void drawTexture(ExternalOESTexture texture, int x, int y, int width, int height) {
        SurfaceTextureHolder holder = texture.mHolder;
        // A null holder or a lock result of 0 draws nothing. A texture size of zero or less also
        // returns early, which keeps the crop divisions from dividing by zero, and a texture
        // already locked is unlocked first.
        int textureId = holder != null ? holder.lockTexture() : 0;
        if (textureId == 0 || texture.mTextureWidth <= 0 || texture.mTextureHeight <= 0) {
            if (textureId != 0) {
                holder.unlockTexture();
            }
            return;
        }
        holder.getSurfaceTexture().getTransformMatrix(mTexMatrix);
        // Flips y to GL's bottom-left origin: with a canvas height of 1080, a rectangle at y 100
        // with height 200 gets a viewport y of 1080 - 100 - 200 = 780.
        GLES20.glViewport(x, mHeight - y - height, width, height);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(mProgram, "uCrop"),
                (float) texture.mPaddingX / texture.mTextureWidth, (float) texture.mPaddingY / texture.mTextureHeight,
                (float) texture.mWidth / texture.mTextureWidth, (float) texture.mHeight / texture.mTextureHeight);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mQuad.position(0));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        checkError("GLES20Canvas.drawTexture");
        holder.unlockTexture();
    }

    @Override
    public void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }
}
