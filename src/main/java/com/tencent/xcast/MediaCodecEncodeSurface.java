/*
 * Draws an external OES texture into an encoder input Surface through its own EGL context, created
 * as shared with the offscreen context. eglSetup must succeed first: it creates the context and a
 * window surface on the given Surface, makes the context current and builds the canvas that
 * drawing uses. Each frame then goes through drawOnEncodeSurface, which crops the padding and
 * draws, followed by eglSwapBuffers with the frame time. release tears everything down.
 */
package com.tencent.xcast;

import android.opengl.EGL14;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

public class MediaCodecEncodeSurface {

    private final static String TAG = "MediaCodecEncodeCapture";

    private EGLCoreContext mEGLCoreContext;
    private Surface mSurface;
    private GLCanvas mCanvas;
    private ExternalOESTexture mExternalOESTexture;
    private int mTextureWidth;
    private int mTextureHeight;

    private MediaCodecEncodeSurface(Surface surface) {
        mSurface = surface;
        mEGLCoreContext = new EGLCore();
        mExternalOESTexture = new ExternalOESTexture();
    }

    public int eglSetup() {

        try {
            // A false result is turned into an exception only so it shares the logging and -1
            // return in the catch below.
            if (!mEGLCoreContext.createContext(EGLUtil.getOffscreenContext(),true)) {
                throw new IllegalArgumentException("createContext.failed");
            }
        } catch (IllegalArgumentException e) {
            Platform.logError("createMediaCodecSurface.failed");
            return -1;
        }

        // Returns -1 without logging; the context already created stays until release.
        if (!mEGLCoreContext.createSurface(mSurface)) {
            return -1;
        }
        mEGLCoreContext.makeCurrent();
        mCanvas = new GLES20Canvas();
        return 0;
    }

    public int eglSwapBuffers(long presentationTimeUs){

        // Microseconds become nanoseconds, so 33333 us is passed as 33333000; any result other
        // than EGL_SUCCESS maps to -1.
        return mEGLCoreContext.swapBuffers(presentationTimeUs*1000) == EGL14.EGL_SUCCESS ? 0 : -1;
    }

    public void setSurfaceTextureHolder(SurfaceTextureHolder holder){
        mExternalOESTexture.setSurfaceTextureHolder(holder);
    }

    public void setParameters(int textureWidth, int textureHeight,int paddingX,int paddingY){

        mCanvas.setSize(mTextureWidth, mTextureHeight);

        // The texture is given both its full size and the cropped drawing size, then the pad
        // offsets.
        mExternalOESTexture.setSize(textureWidth, textureHeight, mTextureWidth,mTextureHeight);
        mExternalOESTexture.setPadding(paddingX, paddingY);
    }

    public void drawOnEncodeSurface(int textureWidth, int textureHeight,int paddingX,int paddingY) {

        // Pads are removed on both sides, so a 1280x720 texture with paddingX 8 and paddingY 4 draws
        // a 1264x712 area; this must run before setParameters, which reads these fields.
        mTextureWidth = textureWidth-2*paddingX;
        mTextureHeight = textureHeight-2*paddingY;
        setParameters(textureWidth,textureHeight,paddingX,paddingY);
        mCanvas.drawTexture(mExternalOESTexture, 0,0,mTextureWidth,mTextureHeight);

    }

    public void release(){

        // Canvas (when eglSetup made one), surface, texture and context are released in this
        // order and nulled, so a second call throws NullPointerException.
        if (mCanvas != null) {
            mCanvas.release();
            mCanvas = null;
        }
        mSurface.release();
        mSurface = null;
        mExternalOESTexture.release();
        mExternalOESTexture = null;
        mEGLCoreContext.release();
        mEGLCoreContext = null;
    }
}
