/*
 * Creates a decoder output Surface backed by a SurfaceTextureHolder and lets callers wait, with a
 * timeout, for decoded frames. createSurface builds a temporary EGL context shared with the
 * offscreen context and hands it to the holder, which retains it. It then takes the holder's
 * Surface. Every frame notification from the holder adds a permit to a semaphore that
 * getFrameAvailable consumes. release clears the Surface and adds one more permit, so a blocked
 * waiter wakes and gets -1.
 */
package com.tencent.xcast;

import android.graphics.SurfaceTexture;
import android.support.annotation.AnyThread;
import android.support.annotation.WorkerThread;
import android.view.Surface;

import com.tencent.avlab.sdk.Platform;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MediaCodecSurface {

    private final static String TAG = "MediaCodecSurface";

    private SurfaceTextureHolder mDecoderTextureHolder;
    private int mWidth;
    private int mHeight;
    private Surface mSurface;

    /**
     * Starts with no permits. Permits pile up when frames arrive faster than they are waited for,
     * so after three frames the next three waits return 0 at once.
     */
    private final Semaphore mSemaphore = new Semaphore(0);

    @AnyThread
    private MediaCodecSurface(int width, int height) {

        mWidth = width;
        mHeight = height;
    }

    @WorkerThread
    public int createSurface(){

        EGLCore eglCore = new EGLCore();

        try {
            if (!eglCore.createContext(EGLUtil.getOffscreenContext(),true)) {
                throw new IllegalArgumentException("createContext.failed");
            }

            if (!eglCore.createSurface(null)) {
                throw new IllegalArgumentException("createSurface.failed");
            }

            mDecoderTextureHolder = new SurfaceTextureHolder(mWidth, mHeight, new SurfaceHolderEvent(mSemaphore), eglCore);
            mSurface = mDecoderTextureHolder.getSurface();

        } catch (IllegalArgumentException e) {
            Platform.logError("createMediaCodecSurface.failed");
            return -1;
        } finally {
            // Runs on both success and failure and drops this method's reference; on success the
            // holder keeps the context alive through its own retain.
            eglCore.release();
        }

        return 0;
    }

    @AnyThread
    public Surface getSurface() {
        return mSurface;
    }

    @AnyThread
    public SurfaceTextureHolder getSurfaceHolder() {
        return mDecoderTextureHolder;
    }

    /**
     * Only affects a later createSurface, which reads these fields.
     */
    @AnyThread
    public void setSize(int width,int height){
        mWidth = width;
        mHeight = height;
    }

    @AnyThread
    public int getFrameAvailable(long timeout) {

        boolean acquired = false;
        try {
            // The timeout is in microseconds.
            acquired = mSemaphore.tryAcquire(timeout, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Keeps the interrupt and tells the caller to stop, as for a released surface.
            Thread.currentThread().interrupt();
            return -1;
        }

        // 0: frame available, -2: try again, -1: surface released or waiting interrupted
        int result = acquired ? 0 : -2;

        // Checked after waiting, so the permit added by release yields -1 rather than 0.
        if(mSurface == null ){
            result = -1;
        }

        return result;
    }

    @AnyThread
    public void release(){

        mSurface = null;
        // The holder is null if createSurface failed or never ran.
        if (mDecoderTextureHolder != null) {
            mDecoderTextureHolder.release();
            mDecoderTextureHolder = null;
        }
        mSemaphore.release();
    }

    private static class SurfaceHolderEvent implements SurfaceTextureHolder.EventCallback {

        private final Semaphore mParentSemaphore;

        SurfaceHolderEvent(Semaphore semaphore) {
            mParentSemaphore = semaphore;
        }

        @Override
        public void onFrameAvailable(SurfaceTextureHolder textureHolder, SurfaceTexture surfaceTexture) {
            mParentSemaphore.release();
        }

        @Override
        public void onRelease(SurfaceTextureHolder textureHolder) {}
    }

}
